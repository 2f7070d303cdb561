/*
 * Keeps the game's drawable objects and redraws only what changed. Sprites sit in up to 15 slots
 * of 75, each slot with its own star list, and up to 50 actors sit in one list. Changes call
 * mergeRegion to record non-overlapping dirty rectangles and set needsRepaint. paint then draws
 * the slots in order, places the actors according to currentAni, and empties the region list. Key
 * presses become action ids posted to KeyState, which processEvents drains to each listener's
 * handleControl, and hideNotify and showNotify pause and resume sound and timers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas 
{
	/**
	 * Single shared canvas, created by the first getInstance call.
	 */
	public static GameCanvas instance;
	/**
	 * Indexed [slot][position]; only the first spriteCounts[slot] entries of a slot are painted or
	 * flagged by markAllDirty.
	 */
	public static Sprite[][] sprites;
	/**
	 * Per slot, the first starCounts[slot] entries are the control ids marked as stars; getStar
	 * uses such an entry as a position in that slot's sprites.
	 */
	public static byte[][] controlIds;
	public static int[] starCounts;
	public static int[] spriteCounts;
	/**
	 * Sprites kept outside the slots; addActor gives each its list position as control id and -1
	 * as ani index.
	 */
	public static Sprite[] actors;
	public static int actorCount;
	/**
	 * Where paint puts the actors: before every slot when 9999, right after the slot with this
	 * index, or after all slots when -1.
	 */
	public static int currentAni = -1;
	/**
	 * Time of the last hide; showNotify turns it into the time spent hidden and then zeroes it.
	 */
	public static long pauseStart = 0;
	public static long frameStart = 0;
	public static boolean paused = true;
	public static int savedTimerMask = 0;
	public static boolean altKeys = false;
	public static boolean needsRepaint = false;
	public static boolean exiting = false;
	public static HudPanel hud;
	public static boolean firstShow = true;
	// regions[0] holds the count; each of up to 150 entries is left, top, right, bottom, ani index, layer
	private static final short[] regions = new short[901];
	/**
	 * While set, mergeRegion records nothing.
	 */
	public static boolean frozen = false;
	public static boolean inputLocked = false;
	/**
	 * Set by each key press that maps to an action; keyPressed ignores every key while it stays
	 * set.
	 */
	public static boolean keyBusy = false;
	public static boolean clearScreen = false;
	public static boolean showMessage = false;
	public static String message = "";

	// Adds a dirty rectangle, clipping or splitting the stored regions it overlaps
	public static final void mergeRegion(Rect rect, short aniIndex, short layer) 
	{
		// A full list or a frozen canvas drops the rectangle without setting needsRepaint.
		if (regions[0] >= 150 || frozen) 
		{
			return;
		}
		boolean absorbed = false;
		// The count is read once, so pieces split off during this call are appended past it and
		// are not compared with the new rectangle again.
		short regionCount = regions[0];
		int newLeft = 0;
		int newRight = 0;
		int newTop = 0;
		int newBottom = 0;
		boolean splitNeeded = false;
		int splitLeft = 0;
		int splitRight = 0;
		int splitTop = 0;
		short splitBottom = 0;
		// Each stored region the new rectangle overlaps either gives up the overlap, shrinking to
		// one piece plus a second appended piece when the rest is L-shaped, or the new rectangle
		// is trimmed instead. Example: stored (0,0,100,100) and new (50,50,150,150) turn the
		// stored one into (0,0,100,50), append (0,50,50,100), then append (50,50,150,150) whole.
		for (int regionIndex = 0; regionIndex < regionCount; regionIndex++) 
		{
			int base = 1 + regionIndex * 6;
			short oLeft = regions[base];
			short oTop = regions[base + 1];
			short oRight = regions[base + 2];
			short oBottom = regions[base + 3];
			if (oLeft != rect.left || oTop != rect.top || oRight != rect.right 
					|| oBottom != rect.bottom) 
			{
				boolean changed = false;
				// Reset for each region so a split chosen for an earlier region is not applied
				// again here.
				splitNeeded = false;
				if (rect.intersectsRect(oLeft, oTop, oRight, oBottom)) 
				{
					// Whether rect starts left of and above the stored region, and whether it ends
					// before that region's bottom and right edges, picks which part of the stored
					// region survives.
					if (rect.left < oLeft) 
					{
						if (rect.top < oTop) 
						{
							if (rect.bottom < oBottom) 
							{
								if (rect.right < oRight) 
								{
									newLeft = rect.right;
									newTop = oTop;
									newRight = oRight;
									newBottom = rect.bottom;
									splitLeft = oLeft;
									splitRight = oRight;
									splitTop = rect.bottom;
									splitBottom = oBottom;
									changed = true;
									splitNeeded = true;
								}
								else 
								{
									newLeft = oLeft;
									newTop = rect.bottom;
									newRight = oRight;
									newBottom = oBottom;
									changed = true;
								}
							}
							else if (rect.right < oRight) 
							{
								newLeft = rect.right;
								newTop = oTop;
								newRight = oRight;
								newBottom = oBottom;
								changed = true;
							}
							else 
							{
								// The new rectangle covers the stored one, so that entry is
								// overwritten with it; absorbed stops it from being appended again
								// after the loop.
								newLeft = rect.left;
								newTop = rect.top;
								newRight = rect.right;
								newBottom = rect.bottom;
								changed = true;
								absorbed = true;
							}
						} 
						else if (rect.bottom < oBottom) 
						{
							if (rect.right < oRight) 
							{
								// Rect crosses only the stored region's left edge within its
								// height, so rect is cut to the part left of oLeft; later regions
								// and the final append see the trimmed rect.
								rect = new Rect(rect.left, rect.top, oLeft, rect.bottom);
							}
							else 
							{
								newLeft = oLeft;
								newTop = oTop;
								newRight = oRight;
								newBottom = rect.top;
								splitLeft = oLeft;
								splitRight = oRight;
								splitTop = rect.bottom;
								splitBottom = oBottom;
								changed = true;
								splitNeeded = true;
							}
						}
						else if (rect.right < oRight) 
						{
							newLeft = oLeft;
							newTop = oTop;
							newRight = oRight;
							newBottom = rect.top;
							splitLeft = rect.right;
							splitRight = oRight;
							splitTop = rect.top;
							splitBottom = oBottom;
							changed = true;
							splitNeeded = true;
						}
						else 
						{
							newLeft = oLeft;
							newTop = oTop;
							newRight = oRight;
							newBottom = rect.top;
							changed = true;
						}
					}
					else if (rect.top < oTop) 
					{
						if (rect.bottom < oBottom) 
						{
							if (rect.right < oRight) 
							{
								// Rect crosses only the top edge within the stored width, so it
								// keeps only the part above oTop.
								rect = new Rect(rect.left, rect.top, rect.right, oTop);
							}
							else 
							{
								newLeft = oLeft;
								newTop = oTop;
								newRight = rect.left;
								newBottom = rect.bottom;
								splitLeft = oLeft;
								splitRight = oRight;
								splitTop = rect.bottom;
								splitBottom = oBottom;
								changed = true;
								splitNeeded = true;
							}
						}
						else if (rect.right < oRight) 
						{
							newLeft = oLeft;
							newTop = oTop;
							newRight = rect.left;
							newBottom = oBottom;
							splitLeft = rect.right;
							splitRight = oRight;
							splitTop = oTop;
							splitBottom = oBottom;
							changed = true;
							splitNeeded = true;
						}
						else 
						{
							newLeft = oLeft;
							newTop = oTop;
							newRight = rect.left;
							newBottom = oBottom;
							changed = true;
						}
					}
					else if (rect.bottom < oBottom) 
					{
						if (rect.right < oRight) 
						{
							// Rect lies inside the stored region: nothing is added, the region's
							// ani index and layer stay, and needsRepaint is not set.
							return;
						}
						// Rect sticks out only to the right, so it is cut to start at oRight.
						rect = new Rect(oRight, rect.top, rect.right, rect.bottom);
					}
					else if (rect.right < oRight) 
					{
						// Rect sticks out only below, so it is cut to start at oBottom.
						rect = new Rect(rect.left, oBottom, rect.right, rect.bottom);
					}
					else 
					{
						newLeft = oLeft;
						newTop = oTop;
						newRight = oRight;
						newBottom = rect.top;
						splitLeft = oLeft;
						splitRight = rect.left;
						splitTop = rect.top;
						splitBottom = oBottom;
						changed = true;
						splitNeeded = true;
					}
					// A piece with zero width or height is not written, and the stored region
					// keeps its old edges.
					if (changed
							&& newLeft != newRight && newTop != newBottom) 
					{
						regions[base] = (short) newLeft;
						regions[base + 1] = (short) newTop;
						regions[base + 2] = (short) newRight;
						regions[base + 3] = (short) newBottom;
						// The shrunk region keeps the larger of the two ani indexes and layers,
						// which overlapsRegion compares against each sprite.
						if (regions[base + 4] < aniIndex)
						{
							regions[base + 4] = aniIndex;
						}
						if (regions[base + 5] < layer)
						{
							regions[base + 5] = layer;
						}
					}
					if (splitNeeded
							&& splitLeft != splitRight 
							&& splitTop != splitBottom
							&& regions[0] + 1 < 150) 
					{
						int newBase = 1 + regions[0] * 6;
						regions[newBase] = (short) splitLeft;
						regions[newBase + 1] = (short) splitTop;
						regions[newBase + 2] = (short) splitRight;
						regions[newBase + 3] = (short) splitBottom;
						regions[newBase + 4] = regions[base + 4];
						regions[newBase + 5] = regions[base + 5];
						regions[0]++;
					}
				}
			}
			else 
			{
				// An exact match only raises the stored ani index and layer and returns, without
				// appending or setting needsRepaint.
				if (regions[base + 4] < aniIndex) 
				{
					regions[base + 4] = aniIndex;
				}
				if (regions[base + 5] < layer) 
				{
					regions[base + 5] = layer;
				}
				return;
			}
		}
		// The rectangle, possibly trimmed above, is appended unless it replaced a stored region.
		if (!absorbed && regions[0] < 150) 
		{
			int appendBase = 1 + regions[0] * 6;
			regions[appendBase] = (short) rect.left;
			regions[appendBase + 1] = (short) rect.top;
			regions[appendBase + 2] = (short) rect.right;
			regions[appendBase + 3] = (short) rect.bottom;
			regions[appendBase + 4] = aniIndex;
			regions[appendBase + 5] = layer;
			regions[0]++;
		}
		needsRepaint = true;
	}

	public static final void clearRegions() 
	{
		regions[0] = 0;
	}

	/**
	 * A sprite is redrawn in a region only if the region was recorded with a higher ani index or a
	 * higher layer than the sprite's and their rectangles meet. Regions recorded with layer 50 or
	 * 75 therefore match any sprite on a lower layer.
	 */
	public static final boolean overlapsRegion(Sprite sprite, int index) 
	{
		int base = 1 + index * 6;
		return (regions[base + 4] > sprite.aniIndex
				|| regions[base + 5] > sprite.layer)
				&& sprite.bounds.intersectsRect(regions[base],
						regions[base + 1], regions[base + 2],
						regions[base + 3]);
	}

	public static final Rect getRegion(int index) 
	{
		int base = 1 + index * 6;
		return new Rect(regions[base], regions[base + 1],
				regions[base + 2], regions[base + 3]);
	}

	/**
	 * The constructor resets all the static state, so creating a second canvas would wipe the
	 * sprites, actors and HUD of the first.
	 */
	public static final GameCanvas getInstance() 
	{
		if (instance == null) 
		{
			instance = new GameCanvas();
		}
		return instance;
	}

	public GameCanvas() 
	{
		Dialog.init();
		Rng.init();
		// Each slot's controlIds row is as long as its sprite row, so a slot holds at most 75
		// stars.
		sprites = new Sprite[15][];
		spriteCounts = new int[15];
		controlIds = new byte[15][];
		starCounts = new int[15];
		for (int i = 0; i < 15; i++) 
		{
			sprites[i] = new Sprite[75];
			controlIds[i] = new byte[75];
			starCounts[i] = 0;
		}
		for (int i = 0; i < 15; i++) 
		{
			spriteCounts[i] = 0;
		}
		actors = new Sprite[50];
		actorCount = 0;
		currentAni = -1;
		hud = new HudPanel((short) 0, (short) 300, (short) 240, (short) 20,
				(byte) 0);
		hud.setState(-1, (byte) -1, -1, (byte) -1, -1, (byte) -1);
		// Both repaint flags are cleared after setup, so nothing is painted until a change marks
		// something dirty.
		needsRepaint = false;
		hud.needsRedraw = false;
		detectPlatform();
	}

	/**
	 * Sets a GameConfig flag for each of two platform-name prefixes; any other platform leaves
	 * both flags as they were.
	 */
	public final void detectPlatform() 
	{
		String platform = System.getProperty("microedition.platform");
		if (platform.startsWith("NokiaE50")) 
		{
		}
		else if (platform.startsWith("NokiaN73")) 
		{
		}
		if (platform.startsWith("NokiaN93")) 
		{
			GameConfig.isNokiaN93 = true;
		}
		if (platform.startsWith("NokiaN95")) 
		{
			GameConfig.isNokiaN95 = true;
		}
	}

	/**
	 * Appends at actorCount, with room for 50, and hands the sprite its list position as control
	 * id; setControl also queues its area through refresh.
	 */
	public static final void addActor(Sprite sprite) 
	{
		actors[actorCount] = sprite;
		sprite.setControl(actorCount, -1);
		actorCount++;
	}

	public static final void removeLastActor() 
	{
		// The actor's area is queued before it is dropped, so its last position is redrawn on the
		// next paint.
		actors[actorCount - 1].refresh((byte) 50);
		actors[actorCount - 1] = null;
		actorCount--;
	}

	public static final void clearActors() 
	{
		for (int i = actorCount - 1; i >= 0; i--) 
		{
			actors[i].refresh((byte) 50);
			actors[i] = null;
		}
		actorCount = 0;
	}

	public static final void removeActor(int index) 
	{
		// The removed actor's area is queued for repaint first, then shifting the later actors down
		// queues a repaint of each one's old area before the list shrinks.
		actors[index].refresh((byte) 50);
		for (int i = index + 1; i < actorCount; i++) 
		{
			actors[i - 1] = actors[i];
			actors[i - 1].refresh((byte) 50);
		}
		actors[actorCount - 1].refresh((byte) 50);
		actors[actorCount - 1] = null;
		actorCount--;
	}

	/**
	 * Truncates slot ani to its first from entries; each removed non-null sprite queues its area
	 * with layer 75 before it is dropped.
	 */
	public static final void clearSpritesFrom(int from, int ani) 
	{
		for (int i = from; i < spriteCounts[ani]; i++) 
		{
			if (sprites[ani][i] != null) 
			{
				sprites[ani][i].refresh((byte) 75);
				sprites[ani][i] = null;
			}
		}
		spriteCounts[ani] = from;
	}

	/**
	 * Appends the sprite's control id to its slot's star list and returns its position there; with
	 * two stars already stored, the return is 2.
	 */
	public static final byte addStar(Sprite sprite) 
	{
		controlIds[sprite.aniIndex][starCounts[sprite.aniIndex]] = sprite.controlId;
		starCounts[sprite.aniIndex]++;
		// debug text; built but not output
		String debugText = "CONTROL " + sprite.controlId + " IN ANI "
				+ sprite.aniIndex + " ADDED AS STAR #"
				+ (starCounts[sprite.aniIndex] - 1);
		return (byte) (starCounts[sprite.aniIndex] - 1);
	}

	public static final void removeStar(Sprite sprite) 
	{
		boolean removed = false;
		byte ani = sprite.aniIndex;
		byte controlId = sprite.controlId;
		// The count is lowered first so that the shift loop reads j+1 no further than the last
		// valid entry, which the search still includes; if the id is not found, the count is raised
		// back again.
		starCounts[ani]--;
		for (int i = 0; i <= starCounts[ani]; i++) 
		{
			if (controlIds[ani][i] != controlId)
			{
				continue;
			}
			for (int j = i; j < starCounts[ani]; j++) 
			{
				controlIds[ani][j] = controlIds[ani][j + 1];
			}
			removed = true;
			// debug text; built but not output
			String debugText = "CONTROL " + controlId + " IN ANI " + ani
					+ " is not a star anymore.";
			break;
		}
		if (!removed) 
		{
			starCounts[ani]++;
		}
	}

	/**
	 * Drops the last count star entries of the slot by lowering the count; a negative count is
	 * ignored.
	 */
	public static final void releaseStars(int aniIndex, int count) 
	{
		if (count < 0) 
		{
			return;
		}
		starCounts[aniIndex] -= count;
	}

	/**
	 * Resolves type to a slot through SlotBoard and returns null when there is none; the stored
	 * star entry is then used directly as a position in that slot's sprites.
	 */
	public static final Sprite getStar(int type, int index) 
	{
		int slot;
		if ((slot = SlotBoard.indexOfType(type)) < 0) 
		{
			return null;
		}
		return sprites[slot][controlIds[slot][index]];
	}

	/**
	 * Drops sprites and actors without calling refresh, so no dirty regions are queued and
	 * needsRepaint is set instead. Only the first SlotBoard.slotCount slots are emptied, and star
	 * counts are not changed here.
	 */
	public static final void resetAll() 
	{
		for (int i = 0; i < SlotBoard.slotCount; i++) 
		{
			for (int j = 0; j < spriteCounts[i]; j++) 
			{
				sprites[i][j] = null;
			}
			spriteCounts[i] = 0;
		}
		for (int i = 0; i < actorCount; i++) 
		{
			actors[i] = null;
		}
		actorCount = 0;
		currentAni = -1;
		SlotBoard.clearAll();
		needsRepaint = true;
		inputLocked = false;
	}

	public final synchronized void processEvents() 
	{
		// The HUD's current events are written into KeyState before the queue is drained.
		syncHud();
		byte eventType;
		while ((eventType = (byte) KeyState.nextEvent()) != -1) 
		{
			// Listeners are copied first, so a handler that changes the listener list during
			// dispatch does not change who gets the current event.
			Sprite[] affected = new Sprite[KeyState.listenerCounts[eventType]];
			for (int i = 0; i < KeyState.listenerCounts[eventType]; i++) 
			{
				affected[i] = KeyState.getListener(eventType, i);
			}
			for (int i = 0; i < affected.length; i++) 
			{
				if (affected[i] != null) 
				{
					affected[i].handleControl(eventType);
				}
			}
		}
	}

	/**
	 * 16, 17 and 18 are the actions mapKey returns for key codes -6, -7 and -5, so KeyState holds
	 * the HUD event each of them now triggers.
	 */
	public static final void syncHud() 
	{
		KeyState.setValue(17, hud.rightEvent);
		KeyState.setValue(16, hud.leftEvent);
		KeyState.setValue(18, hud.fireEvent);
	}

	/**
	 * Always sleeps 20 ms, then yields until millis have passed since frameStart. Example: with
	 * frameStart 5 ms ago and millis 50, the sleep is followed by about 25 ms of yielding. The
	 * loop ends at once if the clock is not past frameStart or is already past millis.
	 */
	public static final void waitFrame(long millis) 
	{
		try 
		{
			Thread.sleep(20L);
		}
		catch (Exception ex) 
		{
		}
		while (System.currentTimeMillis() - frameStart > 0L 
				&& System.currentTimeMillis() - frameStart < millis) 
		{
			Thread.yield();
		}
	}

	public final void updateHud(int leftLabel, byte leftEvent, int rightLabel, byte rightEvent) 
	{
		// The left event also goes to the middle (select) key; the middle label is -1.
		hud.setState(leftLabel, leftEvent, -1, leftEvent, rightLabel, rightEvent);
	}

	/**
	 * keyPressed ignores every key while input is locked, and the HUD text is hidden for that
	 * time.
	 */
	public static final void setInputLocked(boolean isLocked) 
	{
		inputLocked = isLocked;
		hud.setTextVisible(!isLocked);
	}

	/**
	 * Draws back to front: actors first when currentAni is 9999, then each visible slot followed
	 * by the actors if currentAni names that slot, actors last when currentAni is -1, and then the
	 * HUD. Sprites flagged needsRedraw are drawn whole, and the rest are drawn only inside each
	 * dirty region that overlapsRegion matches.
	 */
	public final synchronized void paint(Graphics graphics) 
	{
		if (!needsRepaint)
		{
			return;
		}
		needsRepaint = false;
		if (exiting)
		{
			return;
		}
		// A white fill over the whole 240 by 320 area, done before anything else is drawn.
		if (clearScreen) 
		{
			graphics.setColor(16777215);
			graphics.setClip(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
			clearScreen = false;
		}
		if (currentAni == 9999 && actorCount > 0) 
		{
			for (int i = 0; i < actorCount; i++) 
			{
				if (actors[i].needsRedraw) 
				{
					actors[i].draw(graphics, actors[i].bounds);
					actors[i].needsRedraw = false;
				}
				else 
				{
					for (int j = 0; j < regions[0]; j++) 
					{
						if (overlapsRegion(actors[i], j)) 
						{
							actors[i].draw(graphics, getRegion(j));
						}
					}
				}
			}
		}
		for (int ani = 0; ani < SlotBoard.slotCount; ani++) 
		{
			if (SlotBoard.isVisible(ani)) 
			{
				// Layers run from spriteCounts[ani]-1 down to 0, so a higher layer number is
				// painted first and lies underneath. A sprite whose layer is outside that range is
				// not drawn. A full slot is rescanned once per layer, which comes to 75 by 75
				// checks.
				for (int depth = spriteCounts[ani] - 1; depth >= 0; depth--) 
				{
					for (int slot = 0; slot < spriteCounts[ani]; slot++) 
					{
						if (sprites[ani][slot] == null || sprites[ani][slot].layer != depth)
						{
							continue;
						}
						if (sprites[ani][slot].needsRedraw) 
						{
							sprites[ani][slot].draw(graphics, sprites[ani][slot].bounds);
							sprites[ani][slot].needsRedraw = false;
						}
						else 
						{
							for (int k = 0; k < regions[0]; k++) 
							{
								if (overlapsRegion(sprites[ani][slot], k)) 
								{
									sprites[ani][slot].draw(graphics, getRegion(k));
								}
							}
						}
					}
				}
			}
			if (currentAni == ani) 
			{
				for (int i = 0; i < actorCount; i++) 
				{
					if (actors[i].needsRedraw) 
					{
						actors[i].draw(graphics, actors[i].bounds);
						actors[i].needsRedraw = false;
					}
					else 
					{
						for (int j = 0; j < regions[0]; j++) 
						{
							if (overlapsRegion(actors[i], j)) 
							{
								actors[i].draw(graphics, getRegion(j));
							}
						}
					}
				}
			}
		}
		if (currentAni == -1 && actorCount > 0) 
		{
			for (int i = 0; i < actorCount; i++) 
			{
				if (actors[i].needsRedraw) 
				{
					actors[i].draw(graphics, actors[i].bounds);
					actors[i].needsRedraw = false;
				}
				else 
				{
					for (int j = 0; j < regions[0]; j++) 
					{
						if (overlapsRegion(actors[i], j)) 
						{
							actors[i].draw(graphics, getRegion(j));
						}
					}
				}
			}
		}
		// The HUD is drawn whole whenever it is flagged, except in GameScreen state 1; its flag is
		// not cleared here.
		if (hud.needsRedraw && GameScreen.getInstance().state != 1) 
		{
			hud.draw(graphics, ((Sprite) hud).bounds);
		}
		// Regions are emptied only after every object has had its chance to redraw in them.
		clearRegions();
		needsRepaint = false;
		// The banner covers the top 20 pixel strip and is drawn after everything else, but only on
		// paints that got past the needsRepaint check.
		if (showMessage) 
		{
			graphics.setClip(0, 0, 240, 20);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 20);
			graphics.setColor(0);
			// The anchor is top right, so the message ends at x=175.
			graphics.drawString(message, 175, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Flags every slot sprite in use and every actor for a whole redraw; showNotify calls it when
	 * the canvas returns.
	 */
	public final void markAllDirty() 
	{
		for (int ani = 0; ani < SlotBoard.slotCount; ani++) 
		{
			for (int slot = 0; slot < spriteCounts[ani]; slot++) 
			{
				sprites[ani][slot].needsRedraw = true;
			}
		}
		for (int i = 0; i < actorCount; i++) 
		{
			actors[i].needsRedraw = true;
		}
		needsRepaint = true;
	}

	/**
	 * On menu screens, states 25 and 40, nothing is paused. Otherwise sound stops, both key-repeat
	 * timers are paused, and the hide time and Dialog's state mask are saved for showNotify.
	 */
	public final void hideNotify() 
	{
		if (isMenuScreen()) 
		{
			return;
		}
		paused = true;
		if (SoundManager.curMidi != -1) 
		{
			int resumeId = -1;
			// Only a track whose loop value is -1 stays in curMidi after stopping; any other track
			// leaves curMidi at -1.
			if (SoundManager.curMidiLoop == -1) 
			{
				resumeId = SoundManager.curMidi;
			}
			SoundManager.stopSound();
			SoundManager.curMidi = resumeId;
			SoundManager.curMidiLoop = -1;
		}
		if (GameConfig.keyRepeatDelayTimer != -1) 
		{
			Dialog.pause(GameConfig.keyRepeatDelayTimer);
		}
		if (GameConfig.keyRepeatTimer != -1) 
		{
			Dialog.pause(GameConfig.keyRepeatTimer);
		}
		pauseStart = System.currentTimeMillis();
		// The mask is taken before the blanket pause below, so it reflects the timers as they were
		// at hide time.
		savedTimerMask = Dialog.getStateMask();
		Dialog.pause(-1000);
		if (GameState2.instance != null) 
		{
			GameState2.instance.markStart();
		}
	}

	public final void showNotify() 
	{
		paused = false;
		if (isMenuScreen()) 
		{
			markAllDirty();
			repaint();
			serviceRepaints();
			Thread.yield();
			return;
		}
		// The first showNotify only clears firstShow and skips the resume steps and the repaint.
		if (firstShow) 
		{
			firstShow = false;
			paused = false;
			return;
		}
		// pauseStart becomes the time spent hidden and goes to Dialog.pauseDuration when positive;
		// a start of zero, with no hide recorded, stays zero.
		if (pauseStart != 0L) 
		{
			pauseStart = System.currentTimeMillis() - pauseStart;
		}
		if (pauseStart > 0L) 
		{
			Dialog.pauseDuration = pauseStart;
		}
		pauseStart = 0L;
		// Only the first matching case runs: enter the pause state, fall back to the default
		// state, or in state 39 restart the last track when its loop value is -1.
		if (GameScreen.getInstance().canPause()) 
		{
			GameScreen.getInstance().tryEnterState();
		}
		else if (GameScreen.getInstance().canInterrupt()) 
		{
			GameScreen.getInstance().enterDefaultState();
		}
		else if (GameScreen.getInstance().state == 39 
				&& SoundManager.lastMidi != -1 
				&& SoundManager.lastMidiLoop == -1) 
		{
			SoundManager.playSound(SoundManager.lastMidi, SoundManager.lastMidiLoop);
		}
		// Timers whose bit was clear in the saved mask are started. Example: a mask of 5 has bits
		// 0 and 2 set, so timers 0 and 2 stay stopped while 1 and 3 through 19 start.
		for (int i = 0; i < 20; i++) 
		{
			if ((savedTimerMask & 1 << i) == 0) 
			{
				Dialog.start(i);
			}
		}
		markAllDirty();
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	/**
	 * Keys are dropped while input is locked, while keyBusy is set, or while rowRevealStep is not
	 * -1 and the pause menu is closed.
	 */
	public final synchronized void keyPressed(int keyCode) 
	{
		if (inputLocked
				|| keyBusy
				|| (GameConfig.rowRevealStep != -1 && !GameScreen.getInstance()
						.isPauseMenuOpen())) 
		{
			return;
		}
		// Key codes listed in GameTables.ignoredKeyCodes are ignored completely.
		for (int k = 0; k < GameTables.ignoredKeyCodes.length; k++) 
		{
			if (keyCode == GameTables.ignoredKeyCodes[k]) 
			{
				return;
			}
		}
		int action;
		// The mapped action is posted even when it is -1; the follow-up events 44 and, for the
		// pound key, 68 are posted only for keys that map to an action.
		KeyState.post(action = mapKey(keyCode));
		if (action != -1) 
		{
			keyBusy = true;
			KeyState.post(44);
			if (keyCode == Canvas.KEY_POUND) 
			{
				KeyState.post(68);
			}
			// In state 33 outside the pause menu, a fresh action 14 or 15 restarts the
			// repeat-delay timer and records the key; any other action pauses both repeat timers.
			if (!GameScreen.getInstance().isPauseMenuOpen() 
					&& GameScreen.getInstance().state == 33) 
			{
				if (action == 14
						|| action == 15) 
				{
					// GameConfig.heldDirectionKey holds the last direction key code pressed, so pressing
					// the same key again while keyRepeatTimer is running stops both.
					if (keyCode == GameConfig.heldDirectionKey
							&& Dialog
									.isRunning(GameConfig.keyRepeatTimer)) 
					{
						Dialog
								.pause(GameConfig.keyRepeatDelayTimer);
						Dialog.pause(GameConfig.keyRepeatTimer);
					}
					else 
					{
						Dialog.reset(
								GameConfig.keyRepeatDelayTimer);
						Dialog.start(
								GameConfig.keyRepeatDelayTimer);
						GameConfig.heldDirectionKey = keyCode;
					}
				}
				else 
				{
					Dialog.pause(GameConfig.keyRepeatDelayTimer);
					Dialog.pause(GameConfig.keyRepeatTimer);
				}
			}
			// The star key enters the pause flow when GameScreen allows it, pausing both repeat
			// timers first; in state 34 it also calls markStart.
			if (keyCode == Canvas.KEY_STAR 
					&& GameScreen.getInstance().canPause()) 
			{
				if (GameScreen.getInstance().state == 34)
				{
					GameState2.instance.markStart();
				}
				if (GameConfig.keyRepeatDelayTimer != -1)
				{
					Dialog.pause(GameConfig.keyRepeatDelayTimer);
				}
				if (GameConfig.keyRepeatTimer != -1)
				{
					Dialog.pause(GameConfig.keyRepeatTimer);
				}
				GameScreen.getInstance().tryEnterState();
			}
		}
	}

	public final boolean isMenuScreen() 
	{
		if (GameScreen.getInstance().state != 25
				&& GameScreen.getInstance().state != 40) 
		{
			return false;
		}
		return true;
	}

	/**
	 * Platform repeats are ignored; held direction keys are handled by the keyRepeatDelayTimer and
	 * keyRepeatTimer that keyPressed sets up.
	 */
	public final void keyRepeated(int keyCode) 
	{
	}

	/**
	 * Releasing the held direction key in state 33 pauses the delay timer if it is running,
	 * otherwise the repeat timer; any other release does nothing.
	 */
	public final void keyReleased(int keyCode) 
	{
		int action;
		if (GameScreen.getInstance().state == 33) 
		{
			action = mapKey(keyCode);
			if (action == 14
					|| action == 15) 
			{
				if (keyCode == GameConfig.heldDirectionKey) 
				{
					if (Dialog
							.isRunning(GameConfig.keyRepeatDelayTimer)) 
					{
						Dialog.pause(GameConfig.keyRepeatDelayTimer);
					}
					else if (Dialog
							.isRunning(GameConfig.keyRepeatTimer)) 
					{
						Dialog.pause(GameConfig.keyRepeatTimer);
					}
				}
			}
		}
	}

	/**
	 * Negative codes -1 to -9 map to actions 12 to 20, star and pound to 10 and 11, and digit keys
	 * to 0 to 9 through keys, so KEY_NUM7 (55) gives keys[7] = 7. With altKeys set, digits 2, 4,
	 * 5, 6 and 8 give the actions of codes -1, -3, -5, -4 and -2. Any other code returns -1.
	 */
	public static final int mapKey(int keyCode) 
	{
		int[] keys = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		switch (keyCode) 
		{
		case -9:
			return 20;
		case -8:
			return 19;
		}
		switch (keyCode) 
		{
		case -6:
			return 16;
		case -7:
			return 17;
		}
		switch (keyCode) 
		{
		case -2:
			return 13;
		case -5:
			return 18;
		case -3:
			return 14;
		}
		switch (keyCode) 
		{
		case -1:
			return 12;
		case -4:
			return 15;
		case Canvas.KEY_POUND:
			return 11;
		case Canvas.KEY_STAR:
			return 10;
		}
		if (altKeys) 
		{
			switch (keyCode) 
			{
			case Canvas.KEY_NUM2:
				return 12;
			case Canvas.KEY_NUM4:
				return 14;
			case Canvas.KEY_NUM5:
				return 18;
			case Canvas.KEY_NUM6:
				return 15;
			case Canvas.KEY_NUM8:
				return 13;
			}
		}
		if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) 
		{
			return -1;
		}
		return keys[keyCode - Canvas.KEY_NUM0];
	}
}
