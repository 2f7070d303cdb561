/*
 * Draws one sprite taken either from a ResourceLoader image or from a given Image, with an
 * optional opacity that is baked into a private ARGB pixel copy. A frameInfo value picks the image
 * through ResourceLoader.lowWord and the frame through ResourceLoader.highWord, where 0 means the
 * whole image and n means frame n-1. With frameIndex -1, draw goes to paintRgb, which uses drawRGB
 * on the pixel copy or drawRegion when there is none. Otherwise draw paints the frame's bit-packed
 * parts with drawRegion and ignores the pixel copy. setOpacity, setFrame and the reset methods
 * keep opacity, pixels and bounds in step and request a redraw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends Sprite {
	public Image image;
	/**
	 * -1 means no resource image, so the Image in image is used instead.
	 */
	public short imageIndex=-1;
	/**
	 * -1 means no opacity is applied; any other value becomes the alpha byte of the pixel copy.
	 */
	public byte opacity;
	public short frameIndex;
	/**
	 * Private ARGB copy used by paintRgb; when null, paintRgb draws the image directly.
	 */
	public int[] pixels;

	public FrameSprite() {
		// Starts with empty bounds and no image, so nothing has a size until reset or setFrame
		// runs.
		super(new Rect(0,0,0,0));
		this.imageIndex=-1;
		this.frameIndex=-1;
		this.layer=0;
		flags=3;
		frame=(byte)frameIndex;
	}

	/** animated */
	public FrameSprite(short x,short y,int frameInfo,byte layer) {
		// Bounds first take the whole image size and are narrowed to the frame size below when a
		// frame is given.
		super(new Rect(x,y,x+ResourceLoader.images[ResourceLoader.lowWord(frameInfo)].getWidth(),y+ResourceLoader.images[ResourceLoader.lowWord(frameInfo)].getHeight()));
		this.layer=layer;
		this.imageIndex=(short)ResourceLoader.lowWord(frameInfo);
		this.frameIndex=(short)ResourceLoader.highWord(frameInfo);
		if(frameIndex==0)frameIndex=-1;
		else {
			// A high word of 3 gives frameIndex 2; the bounds keep x,y and take that frame's width
			// and height.
			frameIndex-=1;
			bounds.setSize(ResourceLoader.getSpriteWidth(imageIndex,frameIndex),ResourceLoader.getSpriteHeight(imageIndex,frameIndex));
		}
		// Set directly without loading pixels, so paintRgb draws with drawRegion.
		opacity=-1;
		flags=3;
		frame=(byte)frameIndex;
	}

	/** searchable */
	public FrameSprite(short x,short y,int frameInfo,byte opacity,byte layer) {
		super(new Rect(x,y,x+ResourceLoader.images[ResourceLoader.lowWord(frameInfo)].getWidth(),y+ResourceLoader.images[ResourceLoader.lowWord(frameInfo)].getHeight()));
		this.layer=layer;
		this.imageIndex=(short)ResourceLoader.lowWord(frameInfo);
		this.frameIndex=(short)ResourceLoader.highWord(frameInfo);
		if(frameIndex==0)frameIndex=-1;
		else {
			frameIndex-=1;
			bounds.setSize(ResourceLoader.getSpriteWidth(imageIndex,frameIndex),ResourceLoader.getSpriteHeight(imageIndex,frameIndex));
		}
		// loadPixels leaves opacity at -1, so setOpacity(-1) releases the new copy again, while
		// any other value rewrites its alpha.
		this.loadPixels();
		this.setOpacity(opacity);
		flags=3;
		frame=(byte)frameIndex;
	}

	/** system image */
	public FrameSprite(short x,short y,Image img,byte opacity,byte layer) {
		super(new Rect(x,y,x+img.getWidth(),y+img.getHeight()));
		this.layer=layer;
		// With imageIndex -1, loadPixels reads the pixels from img through getRGB.
		this.imageIndex=-1;
		this.frameIndex=-1;
		this.image=img;
		this.loadPixels();
		this.setOpacity(opacity);
		flags=3;
		frame=(byte)frameIndex;
	}

	public final void reset (short x,short y,int frameInfo,byte layer) {
		this.bounds=new Rect(x,y,x+ResourceLoader.images[ResourceLoader.lowWord(frameInfo)].getWidth(),y+ResourceLoader.images[ResourceLoader.lowWord(frameInfo)].getHeight());
		this.layer=layer;
		this.imageIndex=(short)ResourceLoader.lowWord(frameInfo);
		this.frameIndex=(short)ResourceLoader.highWord(frameInfo);
		// A system image set by the constructor gives way to the resource image.
		this.image=null;
		if(frameIndex==0)frameIndex=-1;
		else {
			frameIndex-=1;
			bounds.setSize(ResourceLoader.getSpriteWidth(imageIndex,frameIndex),ResourceLoader.getSpriteHeight(imageIndex,frameIndex));
		}
		// Releases any pixel copy, or only resets opacity when there is none.
		this.setOpacity((byte)-1);
		flags=3;
		frame=(byte)frameIndex;
	}

	public final void resetWithOpacity (short x,short y,int frameInfo,byte opacity,byte layer) {
		this.bounds=new Rect(x,y,x+ResourceLoader.images[ResourceLoader.lowWord(frameInfo)].getWidth(),y+ResourceLoader.images[ResourceLoader.lowWord(frameInfo)].getHeight());
		this.layer=layer;
		this.imageIndex=(short)ResourceLoader.lowWord(frameInfo);
		this.frameIndex=(short)ResourceLoader.highWord(frameInfo);
		if(frameIndex==0)frameIndex=-1;
		else {
			frameIndex-=1;
			bounds.setSize(ResourceLoader.getSpriteWidth(imageIndex,frameIndex),ResourceLoader.getSpriteHeight(imageIndex,frameIndex));
		}
		// Cleared before loadPixels so the copy comes from ResourceLoader.pixelData.
		this.image=null;
		this.loadPixels();
		this.setOpacity(opacity);
		flags=3;
		frame=(byte)frameIndex;
	}

	public final void setOpacity (byte newOpacity){
		// Returns early when nothing changes, so calling again with the same value costs no pixel
		// pass and no refresh. Pixels just loaded (opacity -1) are still released by -1.
		if(opacity==newOpacity&&(newOpacity!=-1||pixels==null))return;
		// Applying an opacity needs a pixel copy, so one is made on demand.
		if(pixels==null && newOpacity!=-1){
			loadPixels();
		}
		this.opacity=newOpacity;
		// -1 drops the copy, and paintRgb then falls back to drawRegion.
		if(newOpacity==-1 && pixels!=null){
			pixels=null;
			needsRedraw=true;
			refresh((byte)50);
			return;
		}
		if(pixels!=null){
			for(int i=0;i<pixels.length;i++){
				// Pixels with alpha 0 (a palette's 0x00FF00FF, or any colour read from a system
				// image) are skipped so that they stay transparent after the change.
				if((pixels[i]&0xFF000000)==0) continue;// dont affect transparent color
				// Keeps RGB and replaces alpha with the unsigned value of newOpacity, so (byte)-128
				// gives alpha 128.
				pixels[i]=(pixels[i]&0x00FFFFFF)|((255&newOpacity)<<24);
			}
		}
		needsRedraw=true;
		refresh((byte)50);
		return;
	}
	private final void loadPixels(){
		// The resource data is copied so that rewriting alpha never touches the shared array in
		// ResourceLoader.pixelData.
		if(imageIndex > -1 && ResourceLoader.pixelData[imageIndex] != null){
			pixels= new int[ResourceLoader.pixelData[imageIndex].length];
			System.arraycopy(ResourceLoader.pixelData[imageIndex], 0, pixels, 0, pixels.length);
		}else if(image!=null){
			pixels=new int[image.getWidth()*image.getHeight()];
			// Fills the array row by row with a scan length equal to the image width.
			image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		}
		// Marks the fresh copy as holding unaltered alpha.
		opacity=-1;
	}

	public final void handleControl(byte eventId) {
		// eventId is ignored; every event only marks the sprite for redrawing.
		needsRedraw=true;
	}


	public final void setFrame(int newImageIndex,int newFrameIndex,boolean maintainCenter) {
		// Same image and frame returns at once, with no refresh and no bounds change.
		if(imageIndex==newImageIndex && frameIndex==newFrameIndex)
			return;
		// The old bounds are copied before resizing so that maintainCenter can center the new size
		// on them.
		Rect oldBounds=new Rect(this.bounds);
		this.imageIndex=(short)newImageIndex;
		this.frameIndex=(short)newFrameIndex;
		this.frame=(byte)frameIndex;
		opacity=-1;
		// A new frame drops any pixels made with opacity for the old frame, and opacity goes back
		// to -1 to match; a system image gives way to the resource image.
		pixels=null;
		image=null;
		needsRedraw=true;
		refresh((byte)50);
		// Frame -1 takes the whole image size, and any other frame takes that frame's size.
		if(frameIndex!=-1)
			bounds.setSize(ResourceLoader.getSpriteWidth(imageIndex,frameIndex),ResourceLoader.getSpriteHeight(imageIndex,frameIndex));
		else
			bounds.setSize(ResourceLoader.images[imageIndex].getWidth(),ResourceLoader.images[imageIndex].getHeight());
		if(maintainCenter)
			this.bounds.centerIn(oldBounds,false);
	}

	public final void setImage(int frameInfo,boolean maintainCenter) {
		final short imageIndex=(short)ResourceLoader.lowWord(frameInfo);
		short frameIndex;
		// Decodes frameInfo as the constructors do: high word 0 gives -1, and 5 gives frame 4.
		if((frameIndex=(short)ResourceLoader.highWord(frameInfo))==0)frameIndex=-1;
		else frameIndex-=1;
		this.setFrame(imageIndex,frameIndex,maintainCenter);
	}

	public final void draw(Graphics g,Rect clip) {
		if(!visible)return;
		// The clip is the sprite's bounds, narrowed by clip when one is given and by target when
		// followsTarget is set.
		g.setClip(bounds.left,bounds.top,bounds.width(),bounds.height());
		if(clip!=null)
			g.clipRect(clip.left,clip.top,clip.width(),clip.height());
		if(followsTarget)
			g.clipRect(target.left,target.top,target.width(),target.height());
		if(frameIndex==-1) {
			this.paintRgb(g,bounds.left,bounds.top,0);
			return;
		}
		// bit-packed part records start at bit 32: six 10-bit values and a 4-bit transform code
		byte[] data=ResourceLoader.frameData[imageIndex][frameIndex];
		int bitOffset=32;
		// data[0] holds the part count; after the first 32 bits, each part takes 64 bits, so the
		// second part starts at bit 96.
		int partCount=data[0];
		for(int i=0;i<partCount;i++) {
			int clipX=BitmapFont.readBits(10,data,bitOffset);
			bitOffset+=10;
			int clipY=BitmapFont.readBits(10,data,bitOffset);
			bitOffset+=10;
			int clipX2=BitmapFont.readBits(10,data,bitOffset);
			bitOffset+=10;
			int clipY2=BitmapFont.readBits(10,data,bitOffset);
			bitOffset+=10;
			int drawX=BitmapFont.readBits(10,data,bitOffset);
			bitOffset+=10;
			int drawY=BitmapFont.readBits(10,data,bitOffset);
			bitOffset+=10;
			int type=BitmapFont.readBits(4,data,bitOffset);
			bitOffset+=4;
			int trans=ResourceLoader.mapTransform(type);
			try{
				// Corners are inclusive, so clipX 0 and clipX2 15 give a width of 16; a failing
				// part is printed and the rest still draw.
				g.drawRegion(image!=null?image:ResourceLoader.images[imageIndex],clipX,clipY,clipX2-clipX+1,clipY2-clipY+1,trans,bounds.left+drawX,bounds.top+drawY,Graphics.TOP|Graphics.LEFT);
			}catch(Exception e){System.out.println("ERRRRRRRR_____"+imageIndex);e.printStackTrace();}
		}
	}

	private final void paintRgb(Graphics g,int x,int y,int trans) {
		// An empty clip means nothing would show, so no drawing is done.
		if(g.getClipWidth()==0||g.getClipHeight()==0)return;
		int w=image!=null?image.getWidth():ResourceLoader.images[imageIndex].getWidth();
		int h=image!=null?image.getHeight():ResourceLoader.images[imageIndex].getHeight();
		if(pixels==null){
			// trans only takes effect on this path; drawRGB below takes no transform.
			g.drawRegion(image!=null?image:ResourceLoader.images[imageIndex],0,0,w,h,trans,x,y,Graphics.TOP|Graphics.LEFT);
			return;
		}
		if(imageIndex<0){
			w=image.getWidth();
			h=image.getHeight();
		}
		// keep the drawn area within the 240x320 screen
		int drawWidth=(x+w>240?240-x:w);
		int drawHeight=(y+h>320?320-y:h);
		g.drawRGB(pixels,0,w,x,y,drawWidth,drawHeight,true);
	}

	public final String toString() {
		// Debug text with the image, the frame, the opacity, whether pixels exist, and the bounds.
		return ("adr: "+this.hashCode()+"; type: "+this.getClass()+"; img: "+imageIndex+"; sprite: "+frameIndex+"; opacity: "+opacity+"; rgbData: "+pixels+"; bounds: "+bounds);
	}

}
