import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helper for bitmap fonts: glyph tables are loaded once per font slot and then read by
 * every measure and draw call, which take a font index in the range 0 to 9.
 */
public final class BitmapFont
{
	/**
	 * Image slot in ResourceLoader.images for each font index; several font indices can draw from
	 * one image.
	 */
	public static final int[] textureIndex = { 0, 1, 2, 3, 105, 106, 107, 4, 108, 5 };
	/**
	 * Font indices that share a slot share one character map, height and glyph table, so loading
	 * any one of them loads all of them.
	 */
	public static final byte[] fontSlot = { 0, 1, 2, 3, 2, 0, 3, 4, 4, 5 };
	
	/**
	 * Space advance in pixels per font index; the last entry of -1 makes each space move the pen
	 * one pixel left.
	 */
	public static final byte[] spaceWidths = new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, -1 };
	
	public static final int[] fontHeights = new int[6];

	/**
	 * A null entry means that slot has not been loaded yet; indexOfChar catches the exception this
	 * causes and reports the glyph as missing.
	 */
	public static final Hashtable[] charMaps = new Hashtable[6];
	private static byte[][][] glyphData = new byte[6][][];

	/**
	 * Reads a font from fontFile starting at offset. The first byte is the glyph count and the
	 * second the line height, then the glyph records follow. A slot that is already filled is left
	 * unchanged and true is still returned.
	 */
	public static final boolean loadFont(final byte[] fontFile, final int fontIndex, final int offset)
	{
		// No need to load if already loaded one of same type
		if(BitmapFont.charMaps[BitmapFont.fontSlot[fontIndex]] != null)
			return true;
		
		int cursor = offset;

		// Get character count
		final byte charCount = fontFile[cursor++];

		BitmapFont.charMaps[BitmapFont.fontSlot[fontIndex]] = new Hashtable(charCount);
		BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]] = new byte[charCount][];

		BitmapFont.fontHeights[BitmapFont.fontSlot[fontIndex]] = fontFile[cursor++];

		// Builds a debug string and discards it, so it has no effect.
		new StringBuffer().append("font: ").append(fontIndex).append(" height: ").append(BitmapFont.fontHeights[BitmapFont.fontSlot[fontIndex]]).toString();
		
		for(int i = 0; i < charCount; i++)
		{
			int leadingOffset = 0, trailingOffset = 0;
			int advance, rows;

			// A set first bit marks the long header that also holds the leading and trailing offsets
			if(readBits(1, fontFile, cursor * 8) > 0)
			{
				// Long header: 1 flag bit, 7-bit advance, 5-bit leading and trailing offsets,
				// 6-bit row count, which is 24 bits or 3 bytes.
				advance = readBits(7, fontFile, cursor * 8 + 1);

				leadingOffset = readBits(5, fontFile, cursor * 8 + 8);
				trailingOffset = readBits(5, fontFile, cursor * 8 + 13);

				rows = readBits(6, fontFile, cursor * 8 + 18);

				cursor += 3;
			}
			else
			{
				// Short header: 1 flag bit, 9-bit advance, 6-bit row count in 2 bytes, with both
				// offsets left at 0. Advances from 128 to 511 fit here but become negative after
				// the byte cast below.
				advance = readBits(9, fontFile, cursor * 8 + 1);
				rows = readBits(6, fontFile, cursor * 8 + 10);

				cursor += 2;
			}

			// Character code stored big-endian across two bytes, each made unsigned. For example,
			// bytes 0x00 0x41 give 0x41.
			final int ch = ((fontFile[cursor] > 0) ? fontFile[cursor] << 8 : (fontFile[cursor] + 256) << 8) + ((fontFile[cursor + 1] > 0) ? fontFile[cursor + 1] : fontFile[cursor + 1] + 256);
			cursor += 2;

			BitmapFont.charMaps[BitmapFont.fontSlot[fontIndex]].put(new Character((char)ch), new Integer(i));

			// Glyph layout: row count, advance, leading offset, trailing offset, then 5 bytes per row
			final int size = rows * 5;

			// Each stored glyph is a 4-byte header followed by rows*5 bytes of packed image
			// regions, 40 bits per row.
			BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][i] = new byte[size + 4];

			BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][i][0] = (byte)rows;
			BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][i][1] = (byte)advance;
			BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][i][2] = (byte)leadingOffset;
			BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][i][3] = (byte)trailingOffset;

			System.arraycopy(fontFile, cursor, BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][i], 4, size);

			// Skips past the region bytes just copied so the cursor lands on the next glyph
			// header.
			cursor += rows * 5;
		}

		return true;
	}

	/**
	 * Returns the glyph position within the slot, or -1 when it is not found. Fonts 0, 3, 5, 6, 7
	 * and 8 are looked up in upper case, so these fonts match either case.
	 */
	public static final int indexOfChar(char ch, final int fontIndex)
	{
		if(fontIndex == 3 || fontIndex == 6 || fontIndex == 7 || fontIndex == 8 || fontIndex == 0 || fontIndex == 5)
			ch = Character.toUpperCase(ch);

		Object glyphIndex;

		try
		{
			if((glyphIndex = BitmapFont.charMaps[BitmapFont.fontSlot[fontIndex]].get(new Character(ch))) == null)
				return -1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		
		return ((Integer)glyphIndex).intValue();
	}

	public static final int measureText(final byte[] text, final int fontIndex)
	{
		return BitmapFont.measureRange(text, 0, text.length, fontIndex);
	}

	/**
	 * Pixel width of text from start up to but not including end. The leading offset of the first
	 * glyph and the trailing offset of the last are taken off so the string is measured tightly.
	 */
	public static final int measureRange(final byte[] text, final int start, final int end, final int fontIndex)
	{
		char ch;

		int width = 0;

		for(int i = start; i < end; i++)
		{
			if((ch = BitmapFont.charAt(text, i)) == ' ')
				width += BitmapFont.spaceWidths[fontIndex];
			else
			{
				final int glyphIndex;

				if((glyphIndex = BitmapFont.indexOfChar(ch, fontIndex)) == -1)
				{
					// Missing glyphs count 5 pixels, newlines count nothing
					if(ch != '\n')
					{
						width += 5;

						new StringBuffer().append("!!! Char not found: ").append(ch).append(" !!!").toString();
					}
				}
				else
				{
					width += BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][glyphIndex][1];

					// Take off the x offsets at beginning and end of string
					if(i == start) width -= BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][glyphIndex][2];
					// A range holding one glyph has both offsets taken off.
					if(i == end - 1) width -= BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][glyphIndex][3];
				}
			}
		}

		return width;
	}

	public static final int getFontHeight(final int fontIndex)
	{
		return BitmapFont.fontHeights[BitmapFont.fontSlot[fontIndex]];
	}

	/**
	 * Returns the indices where line breaks fall, starting with 0. When the last pass sees the
	 * rest of the text fit, the final entry is text.length. A word too long for its line is split
	 * at the last character that fits. indices is sized to text.length with a minimum of 2, so
	 * text holding more break points than that throws.
	 */
	public static final int[] wrapText(final byte[] text, final int width, final int fontIndex)
	{
		int[] indices;

		if(text.length < 2)
			indices = new int[2];
		else
			indices = new int[text.length];

		int wrapIndex = -1;
		int lastWrapIndex = 0;

		indices[++wrapIndex] = 0;

		for(int i = 0; i < text.length; i++)
		{
			if(BitmapFont.charAt(text, i) == '\n')
			{
				if(BitmapFont.measureRange(text, indices[wrapIndex], i, fontIndex) <= width)
				{
					indices[++wrapIndex] = i;
				}
				// Check to see if theres an existing wrap point in text
				else if(lastWrapIndex <= indices[wrapIndex])
				{
					// If not, find first character we can fit in on this line

					i = indices[wrapIndex] + 1;

					while(BitmapFont.measureRange(text, indices[wrapIndex], i, fontIndex) < width) i++;
					// Moves back by one, since the loop stopped at the first width that did not
					// fit. The i-- that follows balances the loop's i++ so the scan resumes here.
					indices[++wrapIndex] = --i;
					
					i--;
				}
				else
				{
					indices[++wrapIndex] = lastWrapIndex;
					// Jumps back so the outer loop's i++ resumes the scan right at the break.
					i = lastWrapIndex - 1;
				}
			}
			else if(BitmapFont.charAt(text, i) == ' ')
			{
				// If doesnt fit on line, wrap at last wrap point
				if(BitmapFont.measureRange(text, indices[wrapIndex], i, fontIndex) > width)
				{
					// Check to see if theres an existing wrap point in text
					if(lastWrapIndex <= indices[wrapIndex])
					{
						// If not, find first character we can fit in on this line

						i = indices[wrapIndex] + 1;

						while(BitmapFont.measureRange(text, indices[wrapIndex], i, fontIndex) < width) i++;
						indices[++wrapIndex] = --i;
						i--;
					}
					else
					{
						indices[++wrapIndex] = lastWrapIndex;
						i = lastWrapIndex - 1;
					}
				}

				// Records the space as the break to fall back on when a later word overflows the
				// line.
				lastWrapIndex = i;
			}

			// Check to see if we have to make last wrap point from remaining text

			if(i == text.length - 1)
			{
				if(BitmapFont.measureRange(text, indices[wrapIndex], text.length, fontIndex) > width)
				{
					// Check to see if theres an existing wrap point in text
					if(lastWrapIndex <= indices[wrapIndex])
					{
						// If not, find first character we can fit in on this line

						i = indices[wrapIndex] + 1;

						while(BitmapFont.measureRange(text, indices[wrapIndex], i, fontIndex) < width) i++;
						indices[++wrapIndex] = --i;
						i--;
					}
					else
					{
						indices[++wrapIndex] = lastWrapIndex;
						i = lastWrapIndex - 1;
					}
				}
				else
				{
					indices[++wrapIndex] = text.length;
				}
			}
		}

		final int[] smallIndices = new int[wrapIndex + 1];
		System.arraycopy(indices, 0, smallIndices, 0, smallIndices.length);

		return smallIndices;
	}

	// Avoid reading signed bytes
	public static final char charAt(final byte[] text, final int index)
	{
		if(text[index] < 0)
			return (char)(text[index] + 256);
		return (char)text[index];
	}

	// Stores a character as a single byte
	public static final void setCharAt(final byte[] text, final char ch, final int index)
	{
		text[index] = (byte)ch;
	}

	/**
	 * A negative index draws a red 4-pixel-wide bar as a placeholder for a missing glyph.
	 */
	public static final void drawGlyph(final int index, final int x, final int y, final Graphics g, final int fontIndex)
	{
		if(index < 0)
		{
			g.setColor(0xFF0000);
			g.fillRect(x, y, 4, BitmapFont.getFontHeight(fontIndex));
			return;
		}

		for(int i = 0; i < BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][index][0]; i++)
		{
			// Each 40-bit row holds source x and y of 10 bits each, width-1 and height-1 of 5 bits
			// each, then x and y offsets of 5 bits each. Row data starts at bit 32, right after
			// the 4-byte header.
			g.drawRegion(ResourceLoader.images[BitmapFont.textureIndex[fontIndex]], readBits(10, BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][index], 32 + i * 40), readBits(10, BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][index], 42 + i * 40), readBits(5, BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][index], 52 + i * 40) + 1, readBits(5, BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][index], 57 + i * 40) + 1, Sprite.TRANS_NONE, x + readBits(5, BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][index], 62 + i * 40), y + readBits(5, BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][index], 67 + i * 40), Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void drawText(final byte[] text, final int x, final int y, final Graphics g, final int fontIndex)
	{
		BitmapFont.drawTextAt(text, 0, text.length, x, y, g, fontIndex);
	}

	/**
	 * Draws text on one line. Newlines are skipped without moving the pen, so callers must split
	 * the text into lines with wrapText first.
	 */
	public static final void drawTextAt(final byte[] text, final int start, final int end, final int x, final int y, final Graphics g, final int fontIndex)
	{
		if(ResourceLoader.images[BitmapFont.textureIndex[fontIndex]] == null)
		{
			g.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}

		int offset = 0, glyphIndex;

		for(int i = start; i < end; i++)
		{
			if(BitmapFont.charAt(text, i) == '\n')
			{
				continue;
			}
			else if(BitmapFont.charAt(text, i) == ' ')
			{
				offset += BitmapFont.spaceWidths[fontIndex];
				continue;
			}
			else if((glyphIndex = BitmapFont.indexOfChar(BitmapFont.charAt(text, i), fontIndex)) == -1)
			{
				BitmapFont.drawGlyph(glyphIndex, x + offset, y, g, fontIndex);

				// Matches the 5-pixel width that measureRange gives a missing glyph.
				offset += 5;
			}
			else
			{
				BitmapFont.drawGlyph(glyphIndex, x + offset, y, g, fontIndex);

				offset += (BitmapFont.glyphData[BitmapFont.fontSlot[fontIndex]][glyphIndex][1]);
			}
		}
	}

	// Bit-level reading utility - reads up to 32 bits in a given buffer
	public static final int readBits(final int numBits, final byte[] buffer, final int startOffset)
	{
		int i, result = 0;

		for(i = startOffset; i < startOffset + numBits; i++)
		{
			if((buffer[i >> 3] & (1 << (7 - (i & 7)))) != 0)
				result |= 1 << (numBits - 1 - (i - startOffset));
		}

		return result;
	}

}
