/*
 * Wraps one java.util.Random seeded from the clock by init, which must run before nextInt, plus an
 * abs helper.
 */
import java.util.Random;

public final class Rng 
{
	private static Random random;

	public static final void init() 
	{
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * @return a value of any sign
	 */
	public static final int nextInt() 
	{
		return random.nextInt();
	}

	public static final int abs(int value) 
	{
		// Integer.MIN_VALUE comes back unchanged, since its negation overflows to itself.
		return value < 0 ? -value : value;
	}
}
