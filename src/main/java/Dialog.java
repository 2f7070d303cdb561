/**
 * Twenty timers that raise a KeyState event when their duration has passed. A freed entry keeps
 * its event id and duration, so start can revive it. An owner that keeps a one-shot's handle
 * rewinds it when it fires, which takes the entry back before create can hand it to another.
 */
public final class Dialog 
{
	public static long pauseDuration;
	/**
	 * Each array is indexed by handle 0..19.
	 */
	private static final int[] durations = new int[20];
	private static final int[] elapsed = new int[20];
	private static final int[] events = new int[20];
	private static final boolean[] repeating = new boolean[20];
	private static final boolean[] allocated = new boolean[20];
	private static final boolean[] running = new boolean[20];
	private static long lastTick;

	public static final void init() 
	{
		for (int i = 0; i < 20; i++) 
		{
			allocated[i] = false;
			running[i] = false;
			elapsed[i] = 0;
			events[i] = -1;
		}
		pauseDuration = 0;
		lastTick = System.currentTimeMillis();
	}

	/**
	 * Takes the lowest free entry; it is not running until start.
	 * 
	 * @return the handle, or -1 when all 20 are taken
	 */
	public static final synchronized int create(int ms, int event, boolean repeat) 
	{
		for (int i = 0; i < 20; i++) 
		{
			if (!allocated[i]) 
			{
				allocated[i] = true;
				running[i] = false;
				durations[i] = ms;
				events[i] = event;
				repeating[i] = repeat;
				elapsed[i] = 0;
				return i;
			}
		}
		return -1;
	}

	private static final boolean valid(int id) 
	{
		return id >= 0 && id < 20;
	}

	public static final synchronized void start(int id) 
	{
		if (valid(id)) 
		{
			// This takes the entry again even if a one-shot freed it, so a kept handle can restart
			// it.
			allocated[id] = true;
			running[id] = true;
		}
	}

	/**
	 * Stops the timer without freeing it; -1000 pauses every timer.
	 */
	public static final synchronized void pause(int id) 
	{
		if (id == -1000) 
		{
			for (int i = 0; i < 20; i++) 
			{
				running[i] = false;
			}
		}
		else if (valid(id)) 
		{
			running[id] = false;
		}
	}

	public static final synchronized void stop(int id) 
	{
		if (valid(id)) 
		{
			running[id] = false;
			allocated[id] = false;
			elapsed[id] = 0;
		}
	}

	public static final synchronized void stopAll() 
	{
		for (int i = 0; i < 20; i++) 
		{
			stop(i);
		}
	}

	/**
	 * Rewinds the timer and holds its entry, leaving it running or stopped.
	 */
	public static final synchronized void reset(int id) 
	{
		if (valid(id)) 
		{
			allocated[id] = true;
			elapsed[id] = 0;
		}
	}

	public static final boolean isRunning(int id) 
	{
		return valid(id) && running[id];
	}

	/**
	 * @return the event id the timer raises, or -1 for an invalid handle
	 */
	public static final int getId(int handle) 
	{
		return valid(handle) ? events[handle] : -1;
	}

	/**
	 * Bit i is set when timer i is not running.
	 */
	public static final int getStateMask() 
	{
		int mask = 0;
		for (int i = 0; i < 20; i++) 
		{
			if (!running[i]) 
			{
				// Free entries also count as not running, and bit 19 is the highest.
				mask |= 1 << i;
			}
		}
		return mask;
	}

	/**
	 * Adds the time since the last tick, less any pause, to every running timer. An expired timer
	 * posts its event; a repeating one starts over and a one-shot frees itself.
	 */
	public static final synchronized void tick() 
	{
		long now = System.currentTimeMillis();
		// pauseDuration is taken off once, then cleared. A clock that goes backwards gives 0, so
		// no timer loses time.
		long dt = now - lastTick - pauseDuration;
		pauseDuration = 0;
		lastTick = now;
		if (dt < 0) 
		{
			dt = 0;
		}
		for (int i = 0; i < 20; i++) 
		{
			if (!running[i]) 
			{
				continue;
			}
			// A timer fires at most once per tick, and time past its duration is dropped. For
			// example, a 100 ms timer with dt 250 fires once and starts again from 0.
			elapsed[i] += (int) dt;
			if (elapsed[i] >= durations[i]) 
			{
				elapsed[i] = 0;
				if (!repeating[i]) 
				{
					running[i] = false;
					allocated[i] = false;
				}
				KeyState.post(events[i]);
			}
		}
	}
}
