import javax.microedition.lcdui.Image;

/**
 * Decodes a gfx chunk: four parts, each a u32 little-endian length followed by that many bytes
 * (length 0 = absent): the PNG, a second PNG variant, the frame table and the font table. The
 * parts of the last decoded chunk stay available until release.
 */
public final class ImageDecoder 
{
	private static byte[] chunk;
	private static final int[] partStart = new int[4];
	private static final int[] partLength = new int[4];
	private static Image image;

	public static final Image decode(byte[] data, int variant, int bits, boolean paletted) 
	{
		if (data == null) 
		{
			return null;
		}
		// The cached first variant belongs to the previous array, so a new array drops it.
		if (data != chunk) 
		{
			image = null;
		}
		chunk = data;
		int offset = 0;
		for (int i = 0; i < 4; i++) 
		{
			// A header that would run past the end reads as length 0.
			partLength[i] = offset + 4 <= data.length ? BitReader.read(data, offset, false) : 0;
			offset += 4;
			partStart[i] = offset;
			offset += partLength[i];
		}
		// Variant 1 falls back to the first PNG when the second is absent. Only the first PNG is
		// cached for readPixels.
		int part = variant == 1 && partLength[1] > 0 ? 1 : 0;
		Image decoded = Image.createImage(data, partStart[part], partLength[part]);
		if (part == 0) 
		{
			image = decoded;
		}
		return decoded;
	}

	/**
	 * @return the ARGB pixels of the first variant, with fully transparent pixels set to
	 *         0x00FF00FF
	 */
	public static final int[] readPixels() 
	{
		if (image == null) 
		{
			if (chunk == null) 
			{
				return null;
			}
			image = Image.createImage(chunk, partStart[0], partLength[0]);
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) 
		{
			if ((pixels[i] & 0xFF000000) == 0) 
			{
				// A pixel with zero alpha becomes 0x00FF00FF whatever its colour, for example
				// 0x00123456.
				pixels[i] = 0x00FF00FF;
			}
		}
		return pixels;
	}

	public static final byte[] readFontTable() 
	{
		return readPart(3);
	}

	public static final byte[] readFrameTable() 
	{
		return readPart(2);
	}

	private static final byte[] readPart(int part) 
	{
		if (chunk == null || partLength[part] == 0) 
		{
			return null;
		}
		byte[] result = new byte[partLength[part]];
		System.arraycopy(chunk, partStart[part], result, 0, partLength[part]);
		return result;
	}

	public static final void release() 
	{
		chunk = null;
		image = null;
		for (int i = 0; i < 4; i++) 
		{
			partStart[i] = 0;
			partLength[i] = 0;
		}
	}
}
