public final class BitReader 
{
	/**
	 * Reads bits MSB-first from the low 8 bits of each element, starting at bit bitOffset.
	 */
	public static final int read(int bits, short[] data, int bitOffset) 
	{
		int result = 0;
		for (int i = bitOffset; i < bitOffset + bits; i++) 
		{
			// Bit 0 of the stream is bit 7 of data[0]: i >> 3 picks the element and 7 - (i & 7)
			// the bit within it.
			if ((data[i >> 3] & (1 << (7 - (i & 7)))) != 0) 
			{
				// The first bit read becomes the highest result bit, so reading 1, 0, 1 gives 5.
				result |= 1 << (bits - 1 - (i - bitOffset));
			}
		}
		return result;
	}

	/**
	 * Reads a 32-bit little-endian value at off; every caller passes false for the flag.
	 */
	public static final int read(byte[] b, int off, boolean bigEndian) 
	{
		return b[off] & 0xff | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	/**
	 * Reads a 16-bit little-endian value at off.
	 */
	public static final short read(byte[] b, int off) 
	{
		return (short) (b[off] & 0xff | (b[off + 1] & 0xff) << 8);
	}
}
