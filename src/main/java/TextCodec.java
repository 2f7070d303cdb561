public final class TextCodec 
{
	/**
	 * Parses an ASCII decimal with an optional leading '-', stopping at the first other byte.
	 * Leading spaces are skipped; text without digits gives 0.
	 */
	public static final int decode(byte[] text) 
	{
		if (text == null) 
		{
			return 0;
		}
		int i = 0;
		while (i < text.length && text[i] == ' ') 
		{
			i++;
		}
		boolean negative = false;
		if (i < text.length && text[i] == '-') 
		{
			negative = true;
			i++;
		}
		int value = 0;
		// A lone '-' or a '+' reads no digits and gives 0. More than nine digits can wrap past the
		// int range.
		for (; i < text.length && text[i] >= '0' && text[i] <= '9'; i++) 
		{
			value = value * 10 + (text[i] - '0');
		}
		return negative ? -value : value;
	}
}
