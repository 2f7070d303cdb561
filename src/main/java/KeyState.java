/**
 * Event flags 0..127 raised by keys and timers, the queue that feeds the listeners, the listener
 * table with up to three saved levels, and the soft-key map that turns keys into HUD events.
 */
public final class KeyState 
{
	public static int[] listenerCounts = new int[128];
	private static Sprite[][] listeners = new Sprite[128][];
	private static final boolean[] flags = new boolean[128];
	/**
	 * Key to HUD event, or -1 for none.
	 */
	private static final byte[] map = new byte[128];
	/**
	 * Once 64 events are waiting, further ones are left out of the queue, but their flags are
	 * still set.
	 */
	private static final byte[] queue = new byte[64];
	private static int queueLength;
	private static final int[][] savedCounts = new int[3][];
	private static final Sprite[][][] savedListeners = new Sprite[3][][];
	private static int savedDepth;

	static 
	{
		for (int i = 0; i < 128; i++) 
		{
			map[i] = -1;
		}
	}

	/**
	 * Raises id and, when the soft-key map names an event for id, that event too. Ids below 0 are
	 * ignored.
	 */
	public static final synchronized void post(int id) 
	{
		if (id < 0 || id >= 128) 
		{
			return;
		}
		if (GameCanvas.hud != null) 
		{
			GameCanvas.syncHud();
		}
		raise(id);
		if (map[id] >= 0) 
		{
			// The mapped event is raised directly and not looked up again, so mappings never
			// chain.
			raise(map[id]);
		}
	}

	private static final void raise(int id) 
	{
		flags[id] = true;
		if (queueLength < queue.length) 
		{
			queue[queueLength++] = (byte) id;
		}
	}

	public static final boolean isSet(int id) 
	{
		return id >= 0 && id < 128 && flags[id];
	}

	public static final void clear(int id) 
	{
		if (id >= 0 && id < 128) 
		{
			flags[id] = false;
		}
	}

	public static final synchronized void clearEvents() 
	{
		for (int i = 0; i < 128; i++) 
		{
			flags[i] = false;
		}
		queueLength = 0;
	}

	public static final boolean hasInput() 
	{
		for (int i = 0; i < 128; i++) 
		{
			if (flags[i]) 
			{
				return true;
			}
		}
		return false;
	}

	public static final boolean hasQueuedEvents() 
	{
		return queueLength > 0;
	}

	public static final synchronized void clearQueue() 
	{
		queueLength = 0;
	}

	/**
	 * @return the oldest queued event, or -1 when the queue is empty
	 */
	public static final synchronized int nextEvent() 
	{
		if (queueLength == 0) 
		{
			return -1;
		}
		// Oldest first; the rest shift down one place.
		int id = queue[0];
		queueLength--;
		System.arraycopy(queue, 1, queue, 0, queueLength);
		return id;
	}

	public static final Sprite getListener(byte event, int i) 
	{
		// Only slots below listenerCounts[event] hold listeners; the rest are null.
		return listeners[event][i];
	}

	public static final void register(Sprite sprite, byte event) 
	{
		Sprite[] list = listeners[event];
		int count = listenerCounts[event];
		for (int i = 0; i < count; i++) 
		{
			if (list[i] == sprite) 
			{
				return;
			}
		}
		// A sprite already listed is not added twice. The list grows by 4 slots at a time.
		if (list == null || count == list.length) 
		{
			Sprite[] grown = new Sprite[count + 4];
			if (list != null) 
			{
				System.arraycopy(list, 0, grown, 0, count);
			}
			listeners[event] = list = grown;
		}
		list[count] = sprite;
		listenerCounts[event] = count + 1;
	}

	public static final void unregister(Sprite sprite, byte event) 
	{
		Sprite[] list = listeners[event];
		int count = listenerCounts[event];
		for (int i = 0; i < count; i++) 
		{
			if (list[i] == sprite) 
			{
				// The remaining listeners keep their order.
				System.arraycopy(list, i + 1, list, i, count - i - 1);
				list[--count] = null;
				listenerCounts[event] = count;
				return;
			}
		}
	}

	public static final void resetListeners() 
	{
		// Saved levels are kept, so restoreState can still bring them back.
		listeners = new Sprite[128][];
		listenerCounts = new int[128];
	}

	/**
	 * Pushes a copy of the listener table; a fourth level is dropped.
	 */
	public static final void saveState() 
	{
		// A save past depth 3 is dropped, so the matching restore pops the level below it.
		if (savedDepth >= 3) 
		{
			return;
		}
		Sprite[][] copy = new Sprite[128][];
		for (int i = 0; i < 128; i++) 
		{
			if (listeners[i] != null) 
			{
				// Only the lists are copied, not the sprites, so every level sees the same sprite
				// objects.
				copy[i] = new Sprite[listeners[i].length];
				System.arraycopy(listeners[i], 0, copy[i], 0, listenerCounts[i]);
			}
		}
		int[] counts = new int[128];
		System.arraycopy(listenerCounts, 0, counts, 0, 128);
		savedListeners[savedDepth] = copy;
		savedCounts[savedDepth] = counts;
		savedDepth++;
	}

	public static final void restoreState() 
	{
		if (savedDepth == 0) 
		{
			return;
		}
		savedDepth--;
		// The saved arrays become the live ones; they are not copied.
		listeners = savedListeners[savedDepth];
		listenerCounts = savedCounts[savedDepth];
		savedListeners[savedDepth] = null;
		savedCounts[savedDepth] = null;
	}

	/**
	 * Maps key to event, so posting key also raises event; -1 removes the mapping.
	 */
	public static final void setValue(int key, byte event) 
	{
		if (key >= 0 && key < 128) 
		{
			map[key] = event;
		}
	}
}
