import javax.microedition.lcdui.Graphics;

/**
 * Text box drawn in a bitmap font, left aligned (0) or centred (1). A box less than two lines
 * high shows one line, which a selected box scrolls sideways on event 67 when it is too wide. A
 * taller box wraps its text and, after setTarget, scrolls it by a line on keys 12 and 13.
 */
public final class Box extends Sprite 
{
	/**
	 * One-shot substitution for the next text load. Set both before setText or a text-id
	 * constructor. load clears them whether or not a match was found.
	 */
	public static byte[] argKey;
	public static byte[] argValue;
	/**
	 * Handle of the one Dialog timer that all scrolling boxes share, or -1 when there is none. A
	 * freed handle can be reused for another event, so its event id is checked before each use.
	 */
	private static int marqueeTimer = -1;
	public byte[] text = new byte[0];
	public byte font;
	public byte align;
	private boolean selected;
	private int scrollX;
	private int firstLine;
	private FrameSprite thumb;
	private int trackTop;
	private int trackBottom;
	private int[] lines;
	private int linesWidth;
	private byte linesFont;

	public Box(short x, short y, short w, short h, int textId, byte font, byte align, byte layer) 
	{
		this(new Rect(x, y, x + w, y + h), textId, font, align, layer);
	}

	public Box(Rect rect, byte[] text, byte font, byte align, byte layer) 
	{
		super(rect);
		this.text = text == null ? new byte[0] : text;
		this.font = font;
		this.align = align;
		this.layer = layer;
		flags = 5;
	}

	public Box(Rect rect, int textId, byte font, byte align, byte layer) 
	{
		this(rect, textId < 0 ? null : load(textId), font, align, layer);
	}

	/**
	 * Re-places the box as the first constructor does. A textId of -1 keeps the current text.
	 */
	public final void setBounds(short x, short y, short w, short h, int textId, byte font, byte align, byte layer) 
	{
		this.bounds = new Rect(x, y, x + w, y + h);
		this.font = font;
		this.align = align;
		this.layer = layer;
		thumb = null;
		endMarquee();
		if (textId >= 0) 
		{
			setText(textId);
		}
		needsRedraw = true;
	}

	/**
	 * Loads text textId (-1 = empty), replacing argKey with argValue when argKey is set; both are
	 * cleared afterwards.
	 */
	public final void setText(int textId) 
	{
		if (textId < 0) 
		{
			argKey = null;
			argValue = null;
			setText((byte[]) null);
			return;
		}
		setText(load(textId));
	}

	private static final byte[] load(int textId) 
	{
		byte[] value = ResourceLoader.getBytes(textId);
		if (argKey != null) 
		{
			// A null argValue removes every occurrence of argKey.
			value = replace(value, argKey, argValue == null ? new byte[0] : argValue);
		}
		argKey = null;
		argValue = null;
		return value;
	}

	public final void setText(byte[] text) 
	{
		this.text = text == null ? new byte[0] : text;
		lines = null;
		firstLine = 0;
		scrollX = 0;
		moveThumb();
		refresh((byte) 50);
	}

	public final void setAlign(byte align) 
	{
		this.align = align;
		refresh((byte) 50);
	}

	public final void setColor(byte font) 
	{
		if (this.font != font) 
		{
			this.font = font;
			refresh((byte) 50);
		}
	}

	/**
	 * @return src with every occurrence of key replaced by replacement
	 */
	public static final byte[] replace(byte[] src, byte[] key, byte[] replacement) 
	{
		int[] found = Utf8.indexesOf(src, key);
		// With no match or an empty key, src itself is returned, not a copy.
		if (found.length == 0 || key.length == 0) 
		{
			return src;
		}
		// found must be ascending and must not overlap, or an arraycopy length below goes
		// negative. Each match changes the length by the size difference: 20 bytes with two 3-byte
		// keys replaced by 5 bytes gives 24.
		byte[] result = new byte[src.length + found.length * (replacement.length - key.length)];
		int from = 0;
		int to = 0;
		for (int i = 0; i < found.length; i++) 
		{
			System.arraycopy(src, from, result, to, found[i] - from);
			to += found[i] - from;
			System.arraycopy(replacement, 0, result, to, replacement.length);
			to += replacement.length;
			from = found[i] + key.length;
		}
		System.arraycopy(src, from, result, to, src.length - from);
		return result;
	}

	/**
	 * Marks the box selected: a single line that is too wide then starts at its left edge.
	 */
	public final void select() 
	{
		selected = true;
		scrollX = 0;
		refresh((byte) 50);
	}

	/**
	 * Selects the box and, when its line is too wide, scrolls it sideways on event 67.
	 */
	public final void startScroll() 
	{
		select();
		// Only a single-line box whose text is wider than the box takes the event, so a fitting
		// line stays put.
		if (!isSingleLine() || BitmapFont.measureText(text, font) <= bounds.width()) 
		{
			return;
		}
		KeyState.register(this, (byte) 67);
		// Reuse the shared timer unless it was freed and handed to another event.
		if (marqueeTimer < 0 || Dialog.getId(marqueeTimer) != 67) 
		{
			marqueeTimer = Dialog.create(100, 67, true);
		}
		Dialog.start(marqueeTimer);
	}

	public final void stopScroll() 
	{
		endMarquee();
		refresh((byte) 50);
	}

	/**
	 * Deselects the box; the shared event-67 timer stops once no box listens to it.
	 */
	private final void endMarquee() 
	{
		selected = false;
		scrollX = 0;
		KeyState.unregister(this, (byte) 67);
		// While another box still listens to event 67, the timer keeps running.
		if (KeyState.listenerCounts[67] == 0 && marqueeTimer >= 0 && Dialog.getId(marqueeTimer) == 67) 
		{
			Dialog.stop(marqueeTimer);
			marqueeTimer = -1;
		}
	}

	/**
	 * @return true when the text does not fit the box, so it needs scroll arrows
	 */
	public final boolean needsScrolling() 
	{
		if (text.length == 0) 
		{
			return false;
		}
		if (isSingleLine()) 
		{
			return BitmapFont.measureText(text, font) > bounds.width();
		}
		return maxFirstLine() > 0;
	}

	/**
	 * Lets keys 12 and 13 scroll the text by a line, moving thumb over the track from top to
	 * bottom.
	 */
	public final void setTarget(FrameSprite thumb, int top, int bottom) 
	{
		this.thumb = thumb;
		this.trackTop = top;
		this.trackBottom = bottom;
		KeyState.register(this, (byte) 12);
		KeyState.register(this, (byte) 13);
		moveThumb();
	}

	public final void handleControl(byte eventId) 
	{
		switch (eventId) 
		{
			case 12:
				if (firstLine > 0) 
				{
					firstLine--;
					moveThumb();
				}
				break;
			case 13:
				if (firstLine < maxFirstLine()) 
				{
					firstLine++;
					moveThumb();
				}
				break;
			case 67:
				// Runs 24 px past both ends, which holds the line still there for a moment.
				scrollX += 2;
				// For example, 150 px of text in a 100 px box gives scrollX -24..74. draw clamps
				// this to 0..50, so the line rests for 12 events at each end.
				if (scrollX > BitmapFont.measureText(text, font) - bounds.width() + 24) 
				{
					scrollX = -24;
				}
				break;
			default:
				break;
		}
		refresh((byte) 50);
	}

	private final boolean isSingleLine() 
	{
		// Anything under two font heights is one line, centred vertically.
		return bounds.height() < 2 * BitmapFont.getFontHeight(font);
	}

	/**
	 * @return the wrap points of the text for the current width and font
	 */
	private final int[] lines() 
	{
		// The wrap points are cached and rebuilt when the width or font changes. setText clears
		// them for new text.
		if (lines == null || linesWidth != bounds.width() || linesFont != font) 
		{
			linesWidth = bounds.width();
			linesFont = font;
			// A lone break at 0 forms no line pair, so nothing is drawn.
			lines = text.length == 0 || linesWidth <= 0 ? new int[] { 0 } : BitmapFont.wrapText(text, linesWidth, font);
		}
		return lines;
	}

	private final int maxFirstLine() 
	{
		int height = BitmapFont.getFontHeight(font);
		if (height <= 0) 
		{
			return 0;
		}
		// n lines have n + 1 break points. For example, 9 breaks (8 lines) in a box 3 lines high
		// gives 5.
		int hidden = lines().length - 1 - bounds.height() / height;
		return hidden > 0 ? hidden : 0;
	}

	private final void moveThumb() 
	{
		if (thumb == null) 
		{
			return;
		}
		int max = maxFirstLine();
		// The thumb travels the track less its own height. For example, track 100, thumb 20,
		// firstLine 2 of 4 gives offset 40.
		int offset = max == 0 ? 0 : (trackBottom - trackTop - thumb.bounds.height()) * firstLine / max;
		thumb.moveTo(thumb.bounds.left, trackTop + offset);
	}

	public final void draw(Graphics g, Rect clip) 
	{
		// The clip only narrows: the box first, then the caller's clip, then the target.
		g.setClip(bounds.left, bounds.top, bounds.width(), bounds.height());
		if (clip != null) 
		{
			g.clipRect(clip.left, clip.top, clip.width(), clip.height());
		}
		if (followsTarget) 
		{
			g.clipRect(target.left, target.top, target.width(), target.height());
		}
		if (!visible || text.length == 0) 
		{
			return;
		}
		int height = BitmapFont.getFontHeight(font);
		if (isSingleLine()) 
		{
			int width = BitmapFont.measureText(text, font);
			int x = bounds.left;
			if (width > bounds.width() && selected) 
			{
				int overflow = width - bounds.width();
				// Clamping makes the overshoot below 0 and past overflow hold the line still at
				// its ends.
				x -= scrollX < 0 ? 0 : scrollX > overflow ? overflow : scrollX;
			}
			else if (align == 1) 
			{
				x += (bounds.width() - width) / 2;
			}
			BitmapFont.drawText(text, x, bounds.top + (bounds.height() - height) / 2, g, font);
			return;
		}
		int[] breaks = lines();
		// Starting firstLine lines above the top puts the first shown line at bounds.top.
		int y = bounds.top - firstLine * height;
		for (int i = 0; i + 1 < breaks.length && y < bounds.bottom; i++, y += height) 
		{
			int start = breaks[i];
			int end = breaks[i + 1];
			// A line after a break starts with the space or newline it broke at.
			while (start < end && (text[start] == ' ' || text[start] == '\n')) 
			{
				start++;
			}
			// Lines fully above the box are skipped, while a partly visible line is drawn clipped.
			if (y + height <= bounds.top) 
			{
				continue;
			}
			int x = bounds.left;
			if (align == 1) 
			{
				x += (bounds.width() - BitmapFont.measureRange(text, start, end, font)) / 2;
			}
			BitmapFont.drawTextAt(text, start, end, x, y, g, font);
		}
	}
}
