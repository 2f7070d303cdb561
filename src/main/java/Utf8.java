/**
 * Helpers for display text, which holds one byte per character (ISO-8859-1 style).
 */
public final class Utf8 
{
	public static final byte[] copy(byte[] b) 
	{
		// Null gives an empty array, not null.
		if (b == null) 
		{
			return new byte[0];
		}
		byte[] result = new byte[b.length];
		System.arraycopy(b, 0, result, 0, b.length);
		return result;
	}

	public static final byte[] toBytes(String s) 
	{
		byte[] result = new byte[s.length()];
		for (int i = 0; i < result.length; i++) 
		{
			// The cast keeps only the low 8 bits, so chars above U+00FF do not survive a round
			// trip through toText.
			result[i] = (byte) s.charAt(i);
		}
		return result;
	}

	public static final String toText(byte[] b) 
	{
		char[] chars = new char[b.length];
		for (int i = 0; i < b.length; i++) 
		{
			// The & 0xff maps negative bytes to 128..255, e.g. (byte) 0xE9 becomes U+00E9.
			chars[i] = (char) (b[i] & 0xff);
		}
		return new String(chars);
	}

	public static final byte[] concat(byte[] a, byte[] b) 
	{
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * @return the first index of pattern in b at or after from, or -1
	 */
	private static final int find(byte[] b, byte[] pattern, int from) 
	{
		for (int i = from; i + pattern.length <= b.length; i++) 
		{
			int j = 0;
			while (j < pattern.length && b[i + j] == pattern[j]) 
			{
				j++;
			}
			if (j == pattern.length) 
			{
				return i;
			}
		}
		return -1;
	}

	public static final int indexOf(byte[] b, byte[] pattern) 
	{
		return find(b, pattern, 0);
	}

	/**
	 * @return the start of every non-overlapping occurrence of pattern, in order
	 */
	public static final int[] indexesOf(byte[] b, byte[] pattern) 
	{
		// Each match advances the search by at least one, so b.length entries are enough for any
		// non-empty pattern.
		int[] found = new int[b.length];
		int count = 0;
		int i = find(b, pattern, 0);
		while (i != -1) 
		{
			found[count++] = i;
			// Skipping the whole match keeps occurrences non-overlapping: "aa" in "aaaa" gives 0
			// and 2, not 0, 1 and 2.
			i = find(b, pattern, i + Math.max(pattern.length, 1));
		}
		int[] result = new int[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}

	public static final byte[] slice(byte[] b, int start, int length) 
	{
		byte[] result = new byte[length];
		System.arraycopy(b, start, result, 0, length);
		return result;
	}

	public static final byte[] tail(byte[] b, int from) 
	{
		return slice(b, from, b.length - from);
	}

	/**
	 * Returns a copy without leading and trailing spaces, tabs and line breaks.
	 */
	public static final byte[] normalize(byte[] b) 
	{
		int start = 0;
		int end = b.length;
		// Every byte 0..32 counts as padding, including all control codes.
		while (start < end && (b[start] & 0xff) <= ' ') 
		{
			start++;
		}
		while (end > start && (b[end - 1] & 0xff) <= ' ') 
		{
			end--;
		}
		return slice(b, start, end - start);
	}

	/**
	 * Compares two names, ignoring case and the padding around them.
	 */
	public static final boolean same(String a, String b) 
	{
		if (a == null || b == null) 
		{
			// Two nulls are the same; one null never matches.
			return a == b;
		}
		return a.trim().equalsIgnoreCase(b.trim());
	}
}
