/*
 * Base for screen objects that repaint through GameCanvas's dirty regions. Moving, resizing,
 * hiding or clipping first queues the old bounds through refresh, then makes the change and queues
 * the new bounds. Subclasses supply draw and handleControl.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite 
{
	public Rect bounds;
	public boolean visible;
	public boolean needsRedraw;
	public byte layer;
	public byte controlId;
	public byte aniIndex;
	public byte frame;
	public byte flags;
	public boolean followsTarget;
	public Rect target;

	public Sprite(Rect rect) 
	{
		if (rect != null) 
		{
			this.bounds = new Rect(rect);
		}
		else 
		{
			this.bounds = null;
		}
		this.visible = true;
		this.needsRedraw = true;
	}

	public abstract void handleControl(byte eventId);

	public final void shiftBy(int dx, int dy) 
	{
		refresh((byte) 50);
		bounds.translate(dx, dy);
		needsRedraw = true;
		// The second queue uses the sprite's own layer, whereas moveTo and setSize use 50 both
		// times.
		refresh(layer);
	}

	public final void moveTo(int x, int y) 
	{
		refresh((byte) 50);
		bounds.moveTo(x, y);
		needsRedraw = true;
		refresh((byte) 50);
	}

	public final void setSize(int width, int height) 
	{
		refresh((byte) 50);
		bounds.setSize(width, height);
		needsRedraw = true;
		refresh((byte) 50);
	}

	public final void setVisible(boolean visible) 
	{
		if (visible) 
		{
			if (!this.visible) 
			{
				needsRedraw = true;
				// Showing queues no region; needsRedraw makes the next paint draw the sprite
				// whole.
				GameCanvas.needsRepaint = true;
				this.visible = true;
			}
		}
		else if (this.visible) 
		{
			refresh((byte) 50);
			this.visible = false;
		}
	}

	public final void refresh(byte layer) 
	{
		// Only bounds that touch the 240 by 320 screen are queued, and when followsTarget is set
		// they must also touch target.
		if (bounds.intersectsRect(0, 0, 240, 320)
				&& (!followsTarget || bounds.intersects(target))) 
		{
			needsRedraw = true;
			GameCanvas.mergeRegion(new Rect(bounds), aniIndex, layer);
		}
	}

	public final void setControl(int controlId, int aniIndex) 
	{
		this.controlId = (byte) controlId;
		this.aniIndex = (byte) aniIndex;
		refresh((byte) 50);
	}

	public final void setClip(Rect clip) {
		followsTarget=true;
		target=new Rect(clip);
		needsRedraw=true;
		refresh((byte)50);
	}
	public final Rect getClip() {
		return target;
	}
	public final void clearClip() {
		followsTarget=false;
		target=null;
		needsRedraw=true;
		refresh((byte)50);
	}

	public abstract void draw(Graphics graphics, Rect clip);
}
