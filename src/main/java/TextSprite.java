import javax.microedition.lcdui.Graphics;

/**
 * Calendar day number drawn in a bitmap font over an optional marker image.
 */
public final class TextSprite extends Sprite 
{
	public byte[] text;
	public byte font;
	public byte align;
	private FrameSprite marker;

	/**
	 * The marker is set later with setColor; the caller passes -1 for none.
	 */
	public TextSprite(Rect rect, byte[] text, byte font, byte align, byte layer, byte marker) 
	{
		super(rect);
		this.text = text;
		this.font = font;
		this.align = align;
		this.layer = layer;
		flags = 7;
	}

	/**
	 * Sets the marker drawn with the number: frameInfo = image | (frame + 1) << 16, high word 0 =
	 * whole image.
	 */
	public final void setColor(int frameInfo) 
	{
		marker = new FrameSprite((short) bounds.left, (short) bounds.top, frameInfo, layer);
		refresh((byte) 50);
	}

	public final void handleControl(byte eventId) 
	{
		needsRedraw = true;
	}

	public final void draw(Graphics g, Rect clip) 
	{
		if (!visible) 
		{
			return;
		}
		if (marker != null) 
		{
			// Re-centred on every draw, so the marker follows later moves of this sprite's bounds.
			// It also takes this sprite's follow-target clip.
			marker.bounds.centerIn(bounds, false);
			marker.followsTarget = followsTarget;
			marker.target = target;
			marker.draw(g, clip);
		}
		// setClip replaces whatever clip the marker's draw left. The clipRect calls below only
		// narrow it, so the text is clipped to bounds, clip and target together.
		g.setClip(bounds.left, bounds.top, bounds.width(), bounds.height());
		if (clip != null) 
		{
			g.clipRect(clip.left, clip.top, clip.width(), clip.height());
		}
		if (followsTarget) 
		{
			g.clipRect(target.left, target.top, target.width(), target.height());
		}
		int x = bounds.left;
		if (align == 1) 
		{
			// Example: width 40 and text 24 wide gives x = left + 8. Any other align value stays
			// left-aligned. The vertical position is always centred.
			x += (bounds.width() - BitmapFont.measureText(text, font)) / 2;
		}
		BitmapFont.drawText(text, x, bounds.top + (bounds.height() - BitmapFont.getFontHeight(font)) / 2, g, font);
	}
}
