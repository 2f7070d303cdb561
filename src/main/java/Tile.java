/*
 * Fills the sprite's rectangle with one colour, limited to its bounds, the caller's clip and, when
 * followsTarget is set, the target's area. setRegion and setColor change what the next draw
 * paints.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Filled rectangle. 0xFF00FF is the transparent key and draws nothing; a colour with an alpha
 * byte is drawn translucent.
 */
public final class Tile extends Sprite 
{
	public int color;
	/**
	 * Shared by every Tile and only ever grown, so one buffer serves the widest clip drawn so far.
	 */
	private static int[] row = new int[0];

	public Tile(short x, short y, short w, short h, int color) 
	{
		super(new Rect(x, y, x + w, y + h));
		this.color = color;
		flags = 4;
	}

	public final void setRegion(short x, short y, short w, short h, int color) 
	{
		this.bounds = new Rect(x, y, x + w, y + h);
		this.color = color;
		needsRedraw = true;
	}

	public final void setColor(int color) 
	{
		this.color = color;
		refresh((byte) 50);
	}

	public final void handleControl(byte eventId) 
	{
		needsRedraw = true;
	}

	public final void draw(Graphics g, Rect clip) 
	{
		bounds.clipTo(g);
		if (clip != null) 
		{
			g.clipRect(clip.left, clip.top, clip.width(), clip.height());
		}
		if (followsTarget) 
		{
			g.clipRect(target.left, target.top, target.width(), target.height());
		}
		if (!visible || color == 0xFF00FF) 
		{
			return;
		}
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		if (w <= 0 || h <= 0) 
		{
			return;
		}
		// With no alpha byte fillRect is enough: 0x00336699 fills solid, while 0x80336699 goes
		// through drawRGB with alpha processing on.
		if ((color & 0xFF000000) == 0) 
		{
			g.setColor(color);
			g.fillRect(x, y, w, h);
			return;
		}
		if (row.length < w) 
		{
			row = new int[w];
		}
		for (int i = 0; i < w; i++) 
		{
			row[i] = color;
		}
		// One drawRGB call per clipped row reuses a single w-wide buffer instead of allocating w*h
		// ints.
		for (int i = 0; i < h; i++) 
		{
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
		}
	}
}
