/**
 * Runs a fixed table of up to 15 animation slots. Each slot shows one resource type whose cells
 * are stepped by Dialog timers, and its sprite row in GameCanvas.sprites is rebuilt whenever its
 * cell changes. Per-slot state sits in parallel static arrays indexed by slot, plus short bit
 * masks that use bit 1 << slot, so init must run before any other call. insertSlot, reached
 * through the addSlot variants, claims the first free entry, starts a timer from the cell's
 * duration and builds the widgets; updateSlots polls each timer's id through KeyState, moves the
 * cell with advanceSlot and rebuilds. rebuildSlot records button, panel and label indices in
 * shared link lists, then calls dispatchType, whose per-type draw routine colours labels, sets
 * text, registers stars, pauses the slot at chosen cells, or adds and removes other slots. Focused
 * slots keep GameCanvas input locked until no focused, unpaused slot is left.
 */
public final class SlotBoard {

	/**
	 * Marker kept in slotTypes and slotHandles for a free entry or no timer, and in slotFallbacks
	 * for "finish instead of wrapping". indexOfType returns it when a type has no slot; it fits
	 * the byte arrays.
	 */
	public static final int SLOT_NONE = -10;

	/**
	 * Slot capacity; with one bit per slot, the 15 slots use bits 0 to 14 of the short masks.
	 */
	private static final int MAX_SLOTS = 15;

	/**
	 * Owning screen, set by init; draw routines read its state field to choose layouts and call
	 * its methods to change state.
	 */
	public static GameScreen game;

	/**
	 * Current cell of each slot. advanceSlot steps it, and setSlotValue overwrites it without a
	 * rebuild, so a draw routine that stores -1 makes the next forward advance land on cell 0.
	 */
	public static short[] slotValues;
	/**
	 * Number of cells of the slot's type, from ResourceLoader.getGroupCount; valid cells are 0 to
	 * limit - 1, and a limit of 1 or less gets no timer.
	 */
	public static short[] slotLimits;
	/**
	 * Dialog handle of the slot's running timer, or SLOT_NONE; code checks for a value of 0 or
	 * more before stopping, pausing or restarting it.
	 */
	public static byte[] slotHandles;
	/**
	 * Cell to jump to when an advance leaves the range 0..limit - 1; SLOT_NONE makes the slot
	 * finish through finishSlot instead.
	 */
	public static short[] slotFallbacks;
	/**
	 * Type shown by each entry; SLOT_NONE marks the entry free, and insertSlot reuses the lowest
	 * free one.
	 */
	public static byte[] slotTypes;
	/**
	 * Per-slot position offset, applied with shiftBy to each sprite rebuildSlot builds; setOffset
	 * also moves existing sprites by the change.
	 */
	public static short[] slotOffsetX;
	/**
	 * Vertical counterpart of slotOffsetX, handled the same way.
	 */
	public static short[] slotOffsetY;
	/**
	 * Amount added to the cell on each advance, or subtracted in reverse mode; insertSlot sets it
	 * to 1.
	 */
	public static byte[] slotSteps;

	/* flags by slot index (1 << slot) */
	public static short reverseMask, pausedMask, doneMask, activeMask, handleMask, hiddenMask, focusMask, flagMask;
	/**
	 * Link list of sprites with flags 5 in the slot rebuilt last, read by getButton. Entry 0 is
	 * the count and entries from 1 hold row indices (controlId), so the n-th button is entry n +
	 * 1. The 76 entries fit a count plus a full 75-sprite row.
	 */
	private static byte[] slotLinksA;
	/**
	 * Same layout for sprites with flags 3, read by getPanel.
	 */
	private static byte[] slotLinksB;
	/**
	 * Same layout for sprites with flags 4, read by getLabel.
	 */
	private static byte[] slotLinksC;
	/**
	 * Same layout for sprites with flags 2.
	 */
	private static byte[] slotLinksD;

	/**
	 * Number of occupied slots. Loops over slots run from 0 to slotCount - 1, and removeSlot
	 * shifts later entries down, so the occupied indices stay at the bottom of the table.
	 */
	public static int slotCount;
	/**
	 * One bit per slot (1 << slot); all slots are marked while the widgets
	 * of a slot are rebuilt.
	 */
	public static int dirtyMask = 0;

	/**
	 * Allocates every per-slot array, clears the state masks and marks every type and handle as
	 * SLOT_NONE. Call it before any other method here, since they all index these arrays.
	 */
	public static final void init(GameScreen owner) {
		game = owner;
		slotValues = new short[MAX_SLOTS];
		slotLimits = new short[MAX_SLOTS];
		slotHandles = new byte[MAX_SLOTS];
		slotFallbacks = new short[MAX_SLOTS];
		slotTypes = new byte[MAX_SLOTS];
		slotOffsetX = new short[MAX_SLOTS];
		slotOffsetY = new short[MAX_SLOTS];
		slotSteps = new byte[MAX_SLOTS];
		slotLinksA = new byte[76];
		slotLinksB = new byte[76];
		slotLinksC = new byte[76];
		slotLinksD = new byte[76];
		// Entry 0 of each link list is its length, so the lists start empty.
		slotLinksA[0] = 0;
		slotLinksB[0] = 0;
		slotLinksC[0] = 0;
		slotLinksD[0] = 0;
		reverseMask = 0;
		pausedMask = 0;
		hiddenMask = 0;
		focusMask = 0;
		doneMask = 0;
		activeMask = 0;
		handleMask = 0;
		// A free entry is one whose type is SLOT_NONE; insertSlot and indexOfType rely on this.
		for (int i = 0; i < MAX_SLOTS; i++) {
			slotTypes[i] = SLOT_NONE;
			slotHandles[i] = SLOT_NONE;
		}
		slotCount = 0;
	}

	/**
	 * Starts at the given cell, forward, with focus requested, so a multi-cell type locks input
	 * while it runs.
	 */
	public static final int addSlot(byte type, int cell) {
		return insertSlot(type, cell, false, true);
	}

	/**
	 * Starts at cell 0, forward, without focus.
	 */
	public static final int addSlot(byte type) {
		return insertSlot(type, 0, false, false);
	}

	/**
	 * The fallback is stored after insertSlot has already built the first cell, so it only affects
	 * later advances; passing 0 makes the slot loop back to cell 0 instead of finishing.
	 */
	public static final int addSlotWithValue(byte type, int cell, int fallback,
			boolean needFocus) {
		int slot = insertSlot(type, cell, false, needFocus);
		slotFallbacks[slot] = (short) fallback;
		return slot;
	}

	/**
	 * Same as insertSlot in forward mode; the two-argument form below starts at cell 0.
	 */
	public static final int addSlot(byte type, int cell, boolean needFocus) {
		return insertSlot(type, cell, false, needFocus);
	}

	public static final int addSlot(byte type, boolean needFocus) {
		return insertSlot(type, 0, false, needFocus);
	}

	/**
	 * @return the slot index, or -1 when all slots are taken
	 */
	public static final int insertSlot(byte type, int cell, boolean reverse,
			boolean needFocus) {
		// Takes the lowest free index, so with compacted slots a new slot lands at index
		// slotCount.
		int slot = 0;
		while (slot < MAX_SLOTS && slotTypes[slot] != SLOT_NONE) {
			slot++;
		}
		if (slot >= MAX_SLOTS) {
			return -1;
		}
		slotSteps[slot] = 1;
		slotTypes[slot] = type;
		// The cell count bounds advanceSlot; cells past it finish the slot or jump to its
		// fallback.
		slotLimits[slot] = (short) ResourceLoader.getGroupCount(type);
		slotValues[slot] = (short) cell;
		// No fallback by default, so running past either end finishes the slot.
		slotFallbacks[slot] = -10;
		// Every addSlot variant passes false; reverse mode makes advanceSlot count down and makes
		// drawChoice read the saved page.
		if (!reverse) {
			reverseMask &= ~(1 << slot);
		} else {
			reverseMask |= 1 << slot;
		}
		// A reused entry may still carry old bits, so pause and done are cleared and the slot is
		// marked active.
		pausedMask &= ~(1 << slot);
		doneMask &= ~(1 << slot);
		activeMask |= 1 << slot;
		// Single-cell types get neither focus nor a timer; they draw once at insert and change
		// only when relaid out.
		if (slotLimits[slot] > 1) {
			if (needFocus) {
				focusMask |= 1 << slot;
				// Input stays locked until setPaused, finishSlot or a slot removal finds no
				// focused slot still running.
				GameCanvas.setInputLocked(true);
			} else {
				focusMask &= ~(1 << slot);
			}
			short duration;
			// A cell whose duration reads 0 or less gets no timer, so the slot stays on that cell
			// until something sets it.
			if ((duration = readDuration(slot, cell)) > 0) {
				// The timer id is 50 + slot, e.g. 53 for slot 3; updateSlots watches that id in
				// KeyState to know the cell has elapsed.
				slotHandles[slot] = (byte) Dialog.create(duration, 50 + slot, false);
				Dialog.start(slotHandles[slot]);
				handleMask |= 1 << slot;
			} else {
				slotHandles[slot] = SLOT_NONE;
			}
		} else {
			slotHandles[slot] = SLOT_NONE;
		}
		// Counted before rebuildSlot, because the rebuild marks and clears dirty bits for
		// indices below slotCount.
		slotCount++;
		// Builds the sprites for the starting cell and runs the type's draw routine, which may
		// pause the slot or add further slots before this returns.
		rebuildSlot(slot, slotValues[slot]);
		return slot;
	}

	/**
	 * Looks up the slot by type and does nothing for an absent type or an unchanged state;
	 * otherwise it flips the hidden bit and refreshes the slot's sprites through clearWidgets.
	 */
	public static final void setHidden(int type, boolean hidden) {
		int slot;
		if ((slot = indexOfType(type)) == SLOT_NONE) {
			return;
		}
		if (hidden == ((hiddenMask & 1 << slot) != 0)) {
			return;
		}
		if (hidden) {
			hiddenMask |= 1 << slot;
		} else {
			hiddenMask &= ~(1 << slot);
		}
		clearWidgets(type);
	}

	/**
	 * @return false when the slot is hidden
	 */
	public static final boolean isVisible(int index) {
		// Takes a slot index, not a type as setHidden does; any index whose bit is clear counts as
		// visible.
		if ((hiddenMask & 1 << index) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Pausing pauses the timer and may release input; resuming restarts the timer from full
	 * length. A negative index is ignored, so callers pass indexOfType results directly, even for
	 * absent types.
	 */
	public static final void setPaused(int index, boolean paused) {
		if (index < 0) {
			return;
		}
		if (paused) {
			pausedMask |= 1 << index;
			// The check reads the duration of cell 0, not of the current cell, and only a live
			// handle is paused.
			if (slotLimits[index] > 1 && readDuration(index, 0) > 0) {
				if (slotHandles[index] >= 0) {
					Dialog.pause(slotHandles[index]);
					handleMask &= ~(1 << index);
				}
			}
			// Collects the focus bits of other slots that are not paused. For example, focusMask
			// 0b101 with slot 2 already paused leaves 0 when slot 0 pauses, which unlocks input.
			short focusBits = (short) (SlotBoard.focusMask & ~(1 << index));
			for (int i = 0; i < slotCount; i++) {
				if (i != index && (pausedMask & 1 << i) != 0) {
					focusBits &= ~(1 << i);
				}
			}
			if (focusBits == 0) {
				GameCanvas.setInputLocked(false);
			}
			return;
		}
		// Resuming resets the timer before starting it, so it runs its full length again rather
		// than the remainder.
		pausedMask &= ~(1 << index);
		if (slotLimits[index] > 1) {
			if (readDuration(index, 0) > 0) {
				if (slotHandles[index] >= 0) {
					Dialog.reset(slotHandles[index]);
					Dialog.start(slotHandles[index]);
					handleMask |= 1 << index;
				}
			}
			// Only a focused multi-cell slot locks input again on resume.
			if ((focusMask & 1 << index) != 0) {
				GameCanvas.setInputLocked(true);
			}
		}
	}

	/**
	 * The index-th button of the slot rebuilt last: index 0 reads slotLinksA[1]. The link lists
	 * are shared, so after any nested rebuild, such as an addSlot inside a draw routine, they
	 * describe the new slot.
	 */
	private static final Box getButton(int slot, int index) {
		return (Box) GameCanvas.sprites[slot][slotLinksA[index + 1]];
	}

	/**
	 * The index-th label of the slot rebuilt last, through slotLinksC.
	 */
	private static final Tile getLabel(int slot, int index) {
		return (Tile) GameCanvas.sprites[slot][slotLinksC[index + 1]];
	}

	/**
	 * The index-th panel of the slot rebuilt last, through slotLinksB.
	 */
	private static final FrameSprite getPanel(int slot, int index) {
		return (FrameSprite) GameCanvas.sprites[slot][slotLinksB[index + 1]];
	}

	/**
	 * Rebuilds the widgets of a slot for the given cell.
	 */
	public static final void rebuildSlot(int slot, int cell) {
		// Empties the shared link lists; the loop below refills them from this slot's sprites in
		// row order, so entries rise with controlId.
		slotLinksA[0] = 0;
		slotLinksB[0] = 0;
		slotLinksC[0] = 0;
		slotLinksD[0] = 0;
		// Every occupied slot is marked dirty while the rebuild runs and cleared at its end; a
		// nested rebuild clears them early as well.
		for (int i = 0; i < slotCount; i++) {
			markDirty(i);
		}
		// The entry value is the number of sprites in this cell; sprite indices run from 0 to
		// count - 1.
		int count = ResourceLoader.getEntryValue(slotTypes[slot], cell);
		int index;
		for (index = 0; index < count; index++) {
			int[] decodedData = ResourceLoader.decodeFrame(slotTypes[slot], cell, index);
			Sprite sprite;
			// A sprite already at this index is reused when its flags equal the mapped kind of the
			// decoded element; otherwise a new one takes its place. Indices past the current row
			// length are appended.
			if (index < GameCanvas.spriteCounts[slot]) {
				Sprite oldSprite;
				if ((oldSprite = GameCanvas.sprites[slot][index]).flags == ResourceLoader
						.mapDirection(decodedData[0])) {
					// The existing object is refreshed with 75, updated from the decoded data,
					// offset, made visible and refreshed with 50, and it stays in the same row
					// entry.
					oldSprite.refresh((byte) 75);
					ResourceLoader.updateElement(oldSprite, decodedData);
					sprite = oldSprite;
					if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
						sprite.shiftBy(getOffsetX(slot), getOffsetY(slot));
					}
					sprite.visible = true;
					sprite.refresh((byte) 50);
				} else {
					sprite = ResourceLoader.createElement(decodedData);
					if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
						sprite.shiftBy(getOffsetX(slot), getOffsetY(slot));
					}
					// replaceWidget keeps the row index and group of the old sprite, so the link
					// list entry recorded below matches.
					replaceWidget(oldSprite, sprite, false);
				}
			} else {
				sprite = ResourceLoader.createElement(decodedData);
				if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
					sprite.shiftBy(getOffsetX(slot), getOffsetY(slot));
				}
				addWidget(slot, sprite);
			}
			// Sorts the sprite into a link list by its flags; other flags values are not listed.
			switch (sprite.flags) {
				case 2: {
					slotLinksD[++slotLinksD[0]] = sprite.controlId;
					break;
				}
				case 3: {
					slotLinksB[++slotLinksB[0]] = sprite.controlId;
					break;
				}
				case 4: {
					slotLinksC[++slotLinksC[0]] = sprite.controlId;
					break;
				}
				case 5: {
					slotLinksA[++slotLinksA[0]] = sprite.controlId;
					break;
				}
				default:
					break;
			}
		}
		// index equals count here, so sprites left from a longer previous cell are dropped: with
		// 10 old sprites and 6 new ones, it clears from index 6.
		GameCanvas.clearSpritesFrom(index, slot);
		// The slot's stars are released before the draw routine, which registers again the ones it
		// needs.
		GameCanvas.releaseStars(slot, GameCanvas.starCounts[slot]);
		dispatchType(slot, cell);
		for (int i = 0; i < slotCount; i++) {
			clearDirty(i);
		}
	}

	/**
	 * @return the slot index, or -10 when no slot has this type
	 */
	public static final int indexOfType(int type) {
		// Scans all 15 entries rather than slotCount, and the first match wins, so a duplicated
		// type resolves to its lowest slot.
		for (int i = 0; i < MAX_SLOTS; i++) {
			if (slotTypes[i] == type) {
				return i;
			}
		}
		return SLOT_NONE;
	}

	/**
	 * Returns 0 for a negative index such as SLOT_NONE, so getOffsetX(indexOfType(t)) works for an
	 * absent type.
	 */
	public static final int getOffsetX(int index) {
		if (index < 0) {
			return 0;
		}
		return slotOffsetX[index];
	}

	/**
	 * Same rule as getOffsetX.
	 */
	public static final int getOffsetY(int index) {
		if (index < 0) {
			return 0;
		}
		return slotOffsetY[index];
	}

	/**
	 * Reads a 16-bit little-endian duration from the first two bytes of the group entry, with the
	 * low byte at 0 and the high byte at 1: bytes 44 and 1 give 256 + 44 = 300. As a short, values
	 * of 32768 or more come out negative and count as no timer.
	 */
	public static final short readDuration(int slot, int group) {
		byte type = slotTypes[slot];
		return (short) ((short) ((ResourceLoader.groups[type][group][1] & 255) << 8)
				| (short) (ResourceLoader.groups[type][group][0] & 255));
	}

	/**
	 * Polls every occupied slot. A slot that is not paused, has a handle and has its timer id set
	 * in KeyState advances one cell and is rebuilt, with a new timer for the new cell.
	 */
	public static final void updateSlots() {
		for (int i = 0; i < slotCount; i++) {
			int slotIndex = i;
			if (i >= 0 && (pausedMask & 1 << slotIndex) == 0 && slotHandles[slotIndex] != SLOT_NONE
					&& KeyState.isSet(Dialog.getId(slotHandles[slotIndex]))) {
				// The handle is cleared first, so when advanceSlot finishes the slot, the
				// setPaused call in finishSlot finds no handle to pause.
				slotHandles[slotIndex] = SLOT_NONE;
				// -10 means the slot finished; no new timer or rebuild follows.
				if (advanceSlot(slotIndex) != -10) {
					// A focused slot sets the input lock again on each advance.
					if ((focusMask & 1 << slotIndex) != 0) {
						GameCanvas.setInputLocked(true);
					}
					short duration;
					// The new timer uses the duration of the cell just reached; a duration of 0 or
					// less leaves the slot without a timer, so it stops ticking.
					if ((duration = readDuration(slotIndex, slotValues[slotIndex])) > 0) {
						slotHandles[slotIndex] = (byte) Dialog.create(duration, 50 + slotIndex, false);
						Dialog.start(slotHandles[slotIndex]);
						handleMask |= 1 << slotIndex;
					} else {
						slotHandles[slotIndex] = SLOT_NONE;
						handleMask &= ~(1 << slotIndex);
					}
					rebuildSlot(slotIndex, slotValues[slotIndex]);
				}
			}
		}
	}

	/**
	 * Moves the cell by the step, downward in reverse mode. Out of range with no fallback, it
	 * calls finishSlot with the out-of-range value and returns -10; with a fallback, the cell
	 * jumps there. For example, with limit 8, cell 7 and fallback 0, the step to 8 is out of
	 * range, so the cell becomes 0.
	 */
	public static final int advanceSlot(int index) {
		if ((reverseMask & 1 << index) == 0) {
			slotValues[index] += slotSteps[index];
		} else {
			slotValues[index] -= slotSteps[index];
		}
		if (slotValues[index] >= slotLimits[index] || slotValues[index] < 0) {
			if (slotFallbacks[index] == -10) {
				finishSlot(slotTypes[index], slotValues[index]);
				return -10;
			}
			slotValues[index] = slotFallbacks[index];
		}
		return 0;
	}

	/**
	 * With no slots it returns before touching anything. Otherwise it empties and releases every
	 * occupied sprite row, frees all 15 types and stops live timers. It then resets the hidden,
	 * focus, paused, done, active and handle masks and all offsets, and shows the hud text.
	 */
	public static final void clearAll() {
		if (slotCount <= 0) {
			return;
		}
		int index;
		for (index = 0; index < slotCount; index++) {
			for (int i = 0; i < GameCanvas.spriteCounts[index]; i++) {
				GameCanvas.sprites[index][i] = null;
			}
			GameCanvas.spriteCounts[index] = 0;
		}
		for (index = 0; index < slotCount; index++) {
			GameCanvas.releaseStars(index, GameCanvas.starCounts[index]);
		}
		for (index = 0; index < MAX_SLOTS; index++) {
			slotTypes[index] = SLOT_NONE;
		}
		for (index = 0; index < slotCount; index++) {
			if (slotHandles[index] >= 0) {
				Dialog.stop(slotHandles[index]);
				slotHandles[index] = SLOT_NONE;
			}
		}
		slotCount = 0;
		hiddenMask = 0;
		focusMask = 0;
		pausedMask = 0;
		doneMask = 0;
		activeMask = 0;
		handleMask = 0;
		GameCanvas.hud.setTextVisible(true);
		// Offsets are reset across the full array, including one that setOffset stored for a type
		// not yet added.
		for (index = 0; index < slotOffsetX.length; index++) {
			slotOffsetX[index] = 0;
			slotOffsetY[index] = 0;
		}
	}

	/**
	 * Removes a sprite from its row and closes the gap. Sprites on higher layers drop one layer,
	 * later sprites move down one index with their controlId reduced, and the count falls by one:
	 * in a row of 5, removing controlId 2 moves sprites 3 and 4 to 2 and 3. A negative aniIndex
	 * means the sprite lives in GameCanvas.actors rather than a slot row.
	 */
	public static final void removeWidget(Sprite actor) {
		if (actor == null) {
			return;
		}
		byte layer = actor.layer;
		byte aniIndex = actor.aniIndex;
		byte controlId = actor.controlId;
		Sprite[] actors;
		int actorsCount;
		if (aniIndex < 0) {
			actors = GameCanvas.actors;
			actorsCount = GameCanvas.actorCount;
		} else {
			actors = GameCanvas.sprites[aniIndex];
			actorsCount = GameCanvas.spriteCounts[aniIndex];
		}
		for (int i = 0; i < actorsCount; i++) {
			if (actors[i].layer > layer) {
				actors[i].layer--;
			}
			if (i > controlId) {
				actors[i - 1] = actors[i];
				actors[i - 1].controlId--;
			}
		}
		// After the shift, the last entry duplicates the one below it, so it is cleared.
		actors[actorsCount - 1] = null;
		if (aniIndex < 0) {
			GameCanvas.actorCount--;
			return;
		}
		// Only sprites from a slot row are removed from the stars here.
		GameCanvas.removeStar(actor);
		GameCanvas.spriteCounts[aniIndex]--;
	}

	/**
	 * Puts the replacement at the old sprite's group and index, first refreshing whatever occupies
	 * that entry; the layer is copied only when keepLayer is set. The old sprite must sit in a
	 * slot row, since its aniIndex is used as a row index.
	 */
	public static final void replaceWidget(Sprite actor, Sprite replacement, boolean keepLayer) {
		byte group = actor.aniIndex;
		byte index = actor.controlId;
		if (GameCanvas.sprites[group][index] != null) {
			GameCanvas.sprites[group][index].refresh((byte) 50);
		}
		GameCanvas.sprites[group][index] = replacement;
		if (keepLayer) {
			replacement.layer = actor.layer;
		}
		replacement.setControl(index, group);
	}

	/**
	 * Appends a sprite to the slot's row and hands setControl its new index and the slot. A null
	 * sprite or a full row is ignored without notice. Appended sprites are not in the link lists,
	 * so getButton, getLabel and getPanel do not reach them.
	 */
	public static final void addWidget(int slot, Sprite actor) {
		if (actor == null) {
			return;
		}
		if (GameCanvas.spriteCounts[slot] >= GameCanvas.sprites[slot].length) {
			return;
		}
		GameCanvas.sprites[slot][GameCanvas.spriteCounts[slot]] = actor;
		actor.setControl(GameCanvas.spriteCounts[slot], slot);
		GameCanvas.spriteCounts[slot]++;
	}

	/**
	 * Drops the rowsCount highest slots: with 5 slots and rowsCount 2, it frees indices 3 and 4.
	 * Zero does nothing, and a count of slotCount or more clears everything through clearAll.
	 */
	public static final void removeSlots(int rowsCount) {
		if (rowsCount == 0) {
			return;
		}
		if (rowsCount >= slotCount) {
			clearAll();
			return;
		}
		// For each freed index it clears the type and offsets, stops a live timer, drops its state
		// bits and empties its stars and sprite row.
		for (int index = slotCount - rowsCount; index < slotCount; index++) {
			slotTypes[index] = SLOT_NONE;
			slotOffsetX[index] = 0;
			slotOffsetY[index] = 0;
			if (slotHandles[index] >= 0) {
				Dialog.stop(slotHandles[index]);
			}
			activeMask &= ~(1 << index);
			doneMask &= ~(1 << index);
			pausedMask &= ~(1 << index);
			hiddenMask &= ~(1 << index);
			focusMask &= ~(1 << index);
			handleMask &= ~(1 << index);
			GameCanvas.releaseStars(index, GameCanvas.starCounts[index]);
			GameCanvas.clearSpritesFrom(0, index);
		}
		slotCount -= rowsCount;
		// Input stays locked only while some remaining slot is focused and not paused.
		if (GameCanvas.inputLocked) {
			boolean hasFocus = false;
			for (int index = 0; index < slotCount; index++) {
				// focused and not paused
				if ((focusMask & 1 << index) != 0 && (pausedMask & 1 << index) == 0) {
					hasFocus = true;
					break;
				}
			}
			if (!hasFocus) {
				GameCanvas.setInputLocked(false);
			}
		}
	}

	/**
	 * Removes the slot of a type and moves every later slot down one index, together with its
	 * sprite row and mask bits, so indices stay contiguous. An absent type is ignored.
	 */
	public static final void removeSlot(int type) {
		int slot;
		if ((slot = indexOfType(type)) == MAX_SLOTS || slot == SLOT_NONE) {
			return;
		}
		if (slotHandles[slot] >= 0) {
			Dialog.stop(slotHandles[slot]);
			slotHandles[slot] = SLOT_NONE;
			handleMask &= ~(1 << slot);
		}
		// The removed slot's stars and sprites go before the shift overwrites its row.
		GameCanvas.releaseStars(slot, GameCanvas.starCounts[slot]);
		GameCanvas.clearSpritesFrom(0, slot);
		// Per-slot values and sprite rows are copied down one index; the masks are compacted
		// separately below.
		if (slot < slotCount - 1) {
			for (int i = slot; i < slotCount - 1; i++) {
				slotTypes[i] = slotTypes[i + 1];
				slotHandles[i] = slotHandles[i + 1];
				GameCanvas.sprites[i] = GameCanvas.sprites[i + 1];
				GameCanvas.spriteCounts[i] = GameCanvas.spriteCounts[i + 1];
				slotSteps[i] = slotSteps[i + 1];
				slotLimits[i] = slotLimits[i + 1];
				slotValues[i] = slotValues[i + 1];
				slotFallbacks[i] = slotFallbacks[i + 1];
				slotOffsetX[i] = slotOffsetX[i + 1];
				slotOffsetY[i] = slotOffsetY[i + 1];
			}
			// Clears the offset of the last used index, which the shift has vacated.
			slotOffsetX[slotCount - 1] = 0;
			slotOffsetY[slotCount - 1] = 0;
		} else {
			slotOffsetX[slot] = 0;
			slotOffsetY[slot] = 0;
		}
		// drop the removed slot's bit and move the higher bits down by one
		activeMask = (short) ((activeMask & ~((1 << slot + 1) - 1)) >> 1 | activeMask & (1 << slot) - 1);
		// Worked example for slot 1 and mask 0b1011: the part above bit 1 is 0b1000, which shifts
		// to 0b100, and the part below is 0b1, giving 0b101.
		handleMask = (short) ((handleMask & ~((1 << slot + 1) - 1)) >> 1 | handleMask & (1 << slot) - 1);
		doneMask = (short) ((doneMask & ~((1 << slot + 1) - 1)) >> 1 | doneMask & (1 << slot) - 1);
		reverseMask = (short) ((reverseMask & ~((1 << slot + 1) - 1)) >> 1 | reverseMask & (1 << slot) - 1);
		pausedMask = (short) ((pausedMask & ~((1 << slot + 1) - 1)) >> 1 | pausedMask & (1 << slot) - 1);
		flagMask = (short) ((flagMask & ~((1 << slot + 1) - 1)) >> 1 | flagMask & (1 << slot) - 1);
		dirtyMask = (short) ((dirtyMask & ~((1 << slot + 1) - 1)) >> 1 | dirtyMask & (1 << slot) - 1);
		focusMask = (short) ((focusMask & ~((1 << slot + 1) - 1)) >> 1 | focusMask & (1 << slot) - 1);
		hiddenMask = (short) ((hiddenMask & ~((1 << slot + 1) - 1)) >> 1 | hiddenMask & (1 << slot) - 1);

		// After the shift, the last two indices share one sprite array, so the vacated top index
		// gets a fresh empty 75-entry row. Without it, later writes to one slot would show in the
		// other.
		slotCount--;
		slotTypes[slotCount] = SLOT_NONE;
		slotHandles[slotCount] = SLOT_NONE;
		GameCanvas.spriteCounts[slotCount] = 0;
		GameCanvas.sprites[slotCount] = null;
		GameCanvas.sprites[slotCount] = new Sprite[75];
		// Same input release rule as removeSlots.
		if (GameCanvas.inputLocked) {
			boolean hasFocus = false;
			for (int index = 0; index < slotCount; index++) {
				if ((focusMask & 1 << index) != 0 && (pausedMask & 1 << index) == 0) {
					hasFocus = true;
					break;
				}
			}
			if (!hasFocus) {
				GameCanvas.setInputLocked(false);
			}
		}
	}

	/**
	 * Sets a slot's offset by type. If the type has no slot, the offset is stored at index
	 * slotCount, where the next insert lands when slots are contiguous, so it applies to that
	 * slot's first rebuild. Otherwise every sprite already in the row moves by the change (from
	 * (10,20) to (30,20) shifts by (20,0)), and the widgets are refreshed.
	 */
	public static final void setOffset(int type, int x, int y) {
		int slot;
		if ((slot = indexOfType(type)) < 0) {
			slot = slotCount;
		} else {
			for (int i = 0; i < GameCanvas.sprites[slot].length; i++) {
				if (GameCanvas.sprites[slot][i] != null) {
					GameCanvas.sprites[slot][i].shiftBy(x - slotOffsetX[slot], y - slotOffsetY[slot]);
				}
			}
			clearWidgets(type);
		}
		slotOffsetX[slot] = (short) x;
		slotOffsetY[slot] = (short) y;
	}

	/////MARK: - drawer
	private static final void finishSlot(int type, int cell) {
		// Handles a slot that ran past its last cell with no fallback, looking it up by type. Type
		// 3 only starts an extra timer and keeps its value; the default resets the cell to 0 and
		// pauses. Afterwards the slot is marked done and loses focus, and input unlocks when no
		// focused slot remains unpaused.
		int slot = indexOfType(type);
		switch (type) {
			case 3:
				playAlert(slot, cell);
				break;
			// Types 12 and 41 remove their own slot, so slot may now be another slot's index and
			// nothing below is done; removeSlot has already released the input.
			case 12:
				finishPage(slot, cell);
				return;
			case 41:
				drawQuit(slot, cell);
				return;
			default:
				slotValues[slot] = 0;
				setPaused(slot, true);
				break;
		}
		doneMask |= 1 << slot;
		focusMask &= ~(1 << slot);
		short focusBits = focusMask;
		for (int i = 0; i < slotCount; i++) {
			if ((pausedMask & 1 << i) != 0) {
				focusBits &= ~(1 << i);
			}
		}
		if (focusBits == 0) {
			GameCanvas.setInputLocked(false);
		}
	}

	/**
	 * Chooses the draw routine from the slot's type. Types with no case here, such as 3, 11, 13,
	 * 21 to 27 and 51 to 53, and type 36, show only the sprites rebuildSlot built.
	 */
	private static final void dispatchType(int slot, int cell) {
		switch (slotTypes[slot]) {
			case 0:
				drawProgress(slot, cell);
				return;
			case 1:
				drawBlank(slot, cell);
				return;
			case 2:
				drawVolumeBar(slot, cell);
				return;
			case 4:
				drawDone(slot, cell);
				return;
			case 5:
				drawStatus(slot, cell);
				return;
			case 6:
				drawGuard(slot, cell);
				return;
			case 7:
				drawToggle(slot, cell);
				return;
			case 8:
				drawSpinner(slot, cell);
				return;
			case 9:
				drawChoice(slot, cell);
				return;
			case 10:
				drawSelected(slot, cell);
				return;
			case 12:
				drawPage(slot, cell);
				return;
			case 14:
				drawDialog(slot, cell);
				return;
			case 15:
				drawItems(slot, cell);
				return;
			case 16:
				drawMap(slot, cell);
				return;
			case 17:
				drawSelect(slot, cell);
				return;
			case 18:
				drawBackground(slot, cell);
				return;
			case 19:
				drawFrame(slot, cell);
				return;
			case 20:
				drawConfirm(slot, cell);
				return;
			case 28:
				drawWaitOne(slot, cell);
				return;
			case 29:
				drawWaitTwo(slot, cell);
				return;
			case 30:
				drawWaitThree(slot, cell);
				return;
			case 31:
				drawWaitFour(slot, cell);
				return;
			case 32:
				drawWaitFive(slot, cell);
				return;
			case 33:
				drawWaitSix(slot, cell);
				return;
			case 34:
				drawWaitSeven(slot, cell);
				return;
			case 35:
				drawLabel(slot, cell);
				return;
			case 36:
				return;
			case 37:
				drawFooter(slot, cell);
				return;
			case 38:
				drawCalendar(slot, cell);
				return;
			case 39:
				drawLabelText(slot, cell);
				return;
			case 40:
				drawCharacterSelect(slot, cell);
				return;
			case 41:
				drawHint(slot, cell);
				return;
			case 42:
				drawEmpty(slot, cell);
				return;
			case 43:
				drawCategory(slot, cell);
				return;
			case 44:
				drawSlots(slot, cell);
				return;
			case 45:
				drawPickRow(slot, cell);
				return;
			case 46:
				drawOkButton(slot, cell);
				return;
			case 47:
				drawCancelButton(slot, cell);
				return;
			case 48:
				drawMessageBox(slot, cell);
				return;
			case 49:
				drawQuestion(slot, cell);
				return;
			case 50:
				drawLoop(slot, cell);
				return;
			case 54:
				drawResults(slot, cell);
				return;
			case 55:
				drawRecord(slot, cell);
				return;
			case 56:
				drawRating(slot, cell);
				return;
			case 57:
				drawLink(slot, cell);
				return;
			case 58:
				drawInfo(slot, cell);
				return;
			case 59:
				drawPlayerInfo(slot, cell);
				return;
			case 60:
				drawScores(slot, cell);
				return;
			case 61:
				drawSetup(slot, cell);
				return;
			case 62:
				drawTarget(slot, cell);
				return;
			case 63:
				drawTimer(slot, cell);
				return;
			case 64:
				drawBattleOne(slot, cell);
				return;
			case 65:
				drawBattleTwo(slot, cell);
				return;
			case 66:
				drawBattleThree(slot, cell);
				return;
			case 67:
				drawBattleFour(slot, cell);
				return;
			case 68:
				drawBattleFive(slot, cell);
				return;
			case 69:
				drawBattleSix(slot, cell);
				return;
			case 70:
				drawColors(slot, cell);
				return;
			case 71:
				drawGrid(slot, cell);
				return;
			case 72:
				drawFields(slot, cell);
				return;
			case 73:
				drawCounter(slot, cell);
				return;
			case 74:
				drawPanel(slot, cell);
				return;
			case 75:
				drawHeader(slot, cell);
				return;
			case 76:
				drawPickedSkill(slot, cell);
				return;
			case 77:
				drawSkillSlot(slot, cell);
				return;
			case 78:
				drawPrompt(slot, cell);
				return;
			case 79:
				drawIntro(slot, cell);
				break;
			default:
				break;
		}
	}

	/**
	 * An absent type reads as not paused.
	 */
	public static final boolean isPaused(byte type) {
		int slot;
		if ((slot = indexOfType(type)) < 0) {
			return false;
		}
		if ((pausedMask & 1 << slot) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * An absent type reads as done, so waiting code treats a removed slot as finished.
	 */
	public static final boolean isDone(byte type) {
		int slot;
		if ((slot = indexOfType(type)) < 0) {
			return true;
		}
		if ((doneMask & 1 << slot) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * An absent type reads as inactive, which drawStatus and drawPrompt use to add a slot only
	 * once.
	 */
	public static final boolean isActive(byte type) {
		int slot;
		if ((slot = indexOfType(type)) < 0) {
			return false;
		}
		if ((activeMask & 1 << slot) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes every sprite in the slot's row with 50; the type must have a slot, since the
	 * looked-up index is used unchecked.
	 */
	public static final void clearWidgets(int type) {
		int slot = indexOfType(type);
		for (int i = 0; i < GameCanvas.spriteCounts[slot]; i++) {
			GameCanvas.sprites[slot][i].refresh((byte) 50);
		}
	}

	/**
	 * Overwrites the cell without rebuilding or touching the timer, so the next advance steps from
	 * here; storing -1 makes the next forward step land on cell 0. The type must have a slot.
	 */
	public static final void setSlotValue(int type, int value) {
		int slot = indexOfType(type);
		slotValues[slot] = (short) value;
	}

	/**
	 * Sets the cell and rebuilds at once while the timer keeps running; an absent type is ignored.
	 */
	public static final void setSlotValueAndRelayout(int type, int value) {
		int slot;
		if ((slot = indexOfType(type)) < 0) {
			return;
		}
		slotValues[slot] = (short) value;
		rebuildSlot(slot, value);
	}

	public static final void markDirty(int index) {
		dirtyMask |= 1 << index;
	}

	public static final void clearDirty(int index) {
		dirtyMask &= ~(1 << index);
	}

	/////MARK: drawer
	private static final void drawProgress(int slot, int cell) {
		// Shows loading progress as a percentage: 3 of 12 loaded gives 3 * 100 / 12 = 25, shown as
		// "25%". The slot pauses once every pending item has loaded.
		getLabel(slot, 0).setColor(16777215);
		getLabel(slot, 1).setColor(3953575);
		int percent = ResourceLoader.loadedCount * 100 / ResourceLoader.pendingCount;
		if (ResourceLoader.loadedCount == ResourceLoader.pendingCount) {
			setPaused(slot, true);
		}
		getButton(slot, 0).setText(
				Utf8.toBytes(new StringBuffer().append(percent).append("").append('%').toString()));
	}

	private static final void drawBlank(int slot, int cell) {
		// Label 1 is hidden but still registered as a star.
		getLabel(slot, 0).setColor(16777215);
		getLabel(slot, 1).setVisible(false);
		GameCanvas.addStar(getLabel(slot, 1));
	}

	/**
	 * Pauses on every fifth cell of each half and at the end of each half.
	 */
	private static final void drawVolumeBar(int slot, int cell) {
		// With a limit of 21, the half point is (21 - 1) / 2 = 10: the first half pauses at cells
		// 0, 5 and 10, and the second half at 15 and 20. Each stop posts key 94.
		if (cell <= (slotLimits[slot] - 1) / 2) {
			if (cell % 5 == 0 || cell == (slotLimits[slot] - 1) / 2) {
				setPaused(slot, true);
				KeyState.post(94);
				return;
			}
		} else if ((cell - (slotLimits[slot] - 1) / 2) % 5 == 0 || cell == slotLimits[slot] - 1) {
			setPaused(slot, true);
			KeyState.post(94);
		}
	}

	private static final void playAlert(int slot, int cell) {
		// Starts a new timer of 500 with id 94 and keeps no handle to it.
		Dialog.start(Dialog.create(500, 94, false));
	}

	private static final void drawSelected(int slot, int cell) {
		Sprite area;
		// Label 0 serves only as an area: it is removed, and its bounds give the top of the row
		// list.
		removeWidget(area = getLabel(slot, 0));
		buildRow(slot, area.bounds);
	}

	private static final void buildRow(int slot, Rect rect) {
		// Builds one frame and one text box per entry of the current page menu, stacked downward
		// by the height of sprite (27, 1). The row equal to menuRow gets image 65563 instead of
		// 131099, and each text box uses the frame's bounds resized by -8, 0.
		short top = (short) rect.top;
		for (int i = 0; i < GameTables.menuTextIds[GameConfig.pageIndex].length; i++) {
			int selected = i == GameConfig.menuRow ? 1 : 0;
			int image = selected != 0 ? 65563 : 131099;
			byte[] text = Utf8.copy(ResourceLoader.getBytes(GameTables.menuTextIds[GameConfig.pageIndex][i]));
			Sprite frame = new FrameSprite((short) 0, top, image, (byte) 0);
			addWidget(slot, frame);
			GameCanvas.addStar(frame);
			top += ResourceLoader.getSpriteHeight(27, 1) + 0;
			Rect textRect;
			(textRect = new Rect(frame.bounds)).resize(-8, 0);
			Box box = new Box(textRect, text, (byte) 6, (byte) 1, (byte) 0);
			addWidget(slot, box);
			GameCanvas.addStar(box);
		}
	}

	public static final void bindImages(int slot, int base) {
		// Registers panels base + 2 to base + 4 as the scroll thumb and the two arrows.
		GameConfig.scrollThumbStar = GameCanvas.addStar(getPanel(slot, base + 2));
		GameConfig.arrowUpStar = GameCanvas.addStar(getPanel(slot, base + 3));
		GameConfig.arrowDownStar = GameCanvas.addStar(getPanel(slot, base + 4));
	}

	public static final void bindButtons(int kind, Box button, int slot, int base) {
		// Hides the five panels base to base + 4 when the button's text fits. Otherwise panel base
		// + 2 moves as the thumb between the bottom of panel base + 3 and the top of panel base +
		// 4. The arrow timer is created once and restarted on later calls, and the arrow stars go
		// to up/down for kind 0 or left/right for kind 1.
		if (!button.needsScrolling()) {
			for (int i = 0; i < 5; i++) {
				getPanel(slot, base + i).setVisible(false);
			}
			return;
		}
		button.setTarget(getPanel(slot, base + 2), getPanel(slot, base + 3).bounds.bottom,
				getPanel(slot, base + 4).bounds.top);
		byte leftStar = GameCanvas.addStar(getPanel(slot, base + 3));
		byte rightStar = GameCanvas.addStar(getPanel(slot, base + 4));
		if (GameConfig.arrowTimer != -1) {
			Dialog.start(GameConfig.arrowTimer);
		} else {
			GameConfig.arrowTimer = Dialog.create(5300, 92, true);
			Dialog.start(GameConfig.arrowTimer);
		}
		switch (kind) {
			case 0:
				GameConfig.arrowUpStar = leftStar;
				GameConfig.arrowDownStar = rightStar;
				return;
			case 1:
				GameConfig.arrowLeftStar = leftStar;
				GameConfig.arrowRightStar = rightStar;
				break;
			default:
				break;
		}
	}

	private static final void drawMessageBox(int slot, int cell) {
		int light;
		int dark;
		// Return states 33 and 34 share one palette; the others use another and also set the
		// frames of panels 0 and 1. The slot then pauses, and the cell picks the content; cells
		// above 3 get only the palette.
		switch (GameConfig.returnState) {
			case 33:
			case 34:
				light = 10451629;
				dark = 4597076;
				break;
			default:
				light = 15894449;
				dark = 14953291;
				getPanel(slot, 0).setFrame(104, 1, true);
				getPanel(slot, 1).setFrame(104, 3, true);
				break;
		}
		getLabel(slot, 0).setColor(light);
		getLabel(slot, 1).setColor(dark);
		getLabel(slot, 2).setColor(light);
		getLabel(slot, 3).setColor(dark);
		setPaused(slot, true);
		switch (cell) {
			case 0:
				drawOptionOne(slot, cell);
				return;
			case 1:
				drawSettingsText(slot, cell);
				return;
			case 2:
				drawText(slot, cell);
				return;
			case 3:
				drawText(slot, cell);
				break;
			default:
				break;
		}
	}

	private static final void drawOptionOne(int slot, int cell) {
		Box button = getButton(slot, 0);
		// For message type 9, Box.argKey and Box.argValue are set to the hash sign and the bytes
		// of the selected app property before setText; the text itself is set the same way in both
		// branches.
		if (GameConfig.messageType == 9) {
			Box.argKey = GameTables.hashSign;
			Box.argValue = GameScreen.appProperties[GameConfig.menuRow].getBytes();
			button.setText(GameConfig.messageText);
		} else {
			button.setText(GameConfig.messageText);
		}
		bindButtons(1, button, slot, 2);
	}

	private static final void drawRating(int slot, int cell) {
		Box label = getButton(slot, 0);
		byte[] text;
		// The slot counts up in tens until the cell equals Stats.percent() / 10 (47% stops at cell
		// 4), then shows the final percent and pauses. Above cell 1 it also adds slot 57 at panel
		// 3.
		if (cell == Stats.percent() / 10) {
			text = Utf8.concat(Utf8.toBytes(new StringBuffer().append(Stats.finalPercent).append("").toString()),
					Utf8.toBytes("%"));
			setPaused(slot, true);
			if (cell > 1) {
				GameCanvas.addStar(getPanel(slot, 4));
				addSlot((byte) 57);
				setOffset(57, (short) getPanel(slot, 3).bounds.left, (short) getPanel(slot, 3).bounds.top);
			}
		} else {
			// statsCounter is not reset here, so the first shown value is its value on entry plus
			// 10.
			GameConfig.statsCounter += 10;
			text = Utf8.concat(
					Utf8.toBytes(new StringBuffer().append(GameConfig.statsCounter).append("").toString()),
					Utf8.toBytes("%"));
		}
		label.setText(text);
	}

	private static final void drawRecord(int slot, int cell) {
		byte[] times = Utf8.concat(Utf8.toBytes(" "), Utf8.toBytes("x"));
		getLabel(slot, 0).setColor(15198191);
		getLabel(slot, 1).setColor(14079711);
		getLabel(slot, 2).setColor(0);
		getLabel(slot, 3).setColor(16777215);
		// The summary is filled only on the last cell.
		if (cell == slotLimits[slot] - 1) {
			Box title = getButton(slot, 0);
			if (Stats.percent() == 0) {
				title.setText(ResourceLoader.getBytes(627));
			} else {
				// Inserts the percent number at the '%' position of text 626; text 627 is used
				// when the percent is 0.
				byte[] template = Utf8.copy(ResourceLoader.getBytes(626));
				byte split = (byte) Utf8.indexOf(template, Utf8.toBytes("%"));
				title.setText(Utf8.concat(
						Utf8.concat(Utf8.slice(template, 0, split),
								Utf8.toBytes(new StringBuffer().append(Stats.percent()).append("").toString())),
						Utf8.tail(template, split)));
			}
			title.setAlign((byte) 1);
			title.select();
			// Each count line is the count followed by " x", and each gets a slot 51, 52 or 53
			// placed at panel 5, 6 or 7.
			byte count = Stats.countOf((byte) 2);
			getButton(slot, 1).setText(
					Utf8.concat(Utf8.toBytes(new StringBuffer().append(count).append("").toString()), times));
			Rect firstRect = getPanel(slot, 5).bounds;
			addSlotWithValue((byte) 51, 0, 0, false);
			setOffset(51, firstRect.left, firstRect.top);
			count = Stats.countOf((byte) 1);
			getButton(slot, 2).setText(
					Utf8.concat(Utf8.toBytes(new StringBuffer().append(count).append("").toString()), times));
			Rect secondRect = getPanel(slot, 6).bounds;
			addSlotWithValue((byte) 52, 0, 0, false);
			setOffset(52, secondRect.left, secondRect.top);
			count = Stats.countOf((byte) 0);
			getButton(slot, 3).setText(
					Utf8.concat(Utf8.toBytes(new StringBuffer().append(count).append("").toString()), times));
			Rect thirdRect = getPanel(slot, 7).bounds;
			addSlotWithValue((byte) 53, 0, 0, false);
			setOffset(53, thirdRect.left, thirdRect.top);
			// Removes the highest index first, so each removal shifts only sprites above those
			// still to be removed.
			removeWidget(getPanel(slot, 7));
			removeWidget(getPanel(slot, 6));
			removeWidget(getPanel(slot, 5));
			Sprite ratingArea = getLabel(slot, 4);
			// Slot 56 is added with focus at label 4's position, and the label itself is removed.
			addSlot((byte) 56, true);
			setOffset(56, (short) ratingArea.bounds.left, (short) ratingArea.bounds.top);
			removeWidget(ratingArea);
		}
	}

	private static final void drawSettingsText(int slot, int cell) {
		Box button;
		(button = getButton(slot, 0)).setText(GameConfig.messageText);
		bindButtons(1, button, slot, 2);
		// Text 101 and a space, followed by the score for return state 33 or the high score for
		// 34; other states show only the text.
		byte[] text = Utf8.concat(ResourceLoader.getBytes(101), new byte[] { 32 });
		switch (GameConfig.returnState) {
			case 33:
				text = Utf8.concat(text,
						Utf8.toBytes(new StringBuffer().append(RecordStoreManager.score).append("").toString()));
				break;
			case 34:
				text = Utf8.concat(text,
						Utf8.toBytes(new StringBuffer().append(RecordStoreManager.highScore).append("").toString()));
				break;
			default:
				break;
		}
		getButton(slot, 1).setText(text);
	}

	private static final void drawText(int slot, int cell) {
		Box button;
		// The button is registered as a star even when messageText is -1 and the text stays unset.
		GameCanvas.addStar(button = getButton(slot, 0));
		if (GameConfig.messageText == -1) {
			return;
		}
		switch (GameConfig.messageType) {
			case 4: {
				Box.argKey = GameTables.percentSign;
				Box.argValue = ResourceLoader.getBytes(GameConfig.editStep == 0 ? 50 : 49);
				button.setText(GameConfig.messageText);
				break;
			}
			case 25:
			case 26: {
				// The day name id is 116 for dayIndex 0 and 110 + dayIndex - 1 otherwise (dayIndex
				// 3 gives 112). The percent sign becomes the day name and the hash sign the week
				// number weekIndex + 1.
				byte[] dayText = ResourceLoader.getBytes(GameConfig.dayIndex == 0 ? 116
						: 110 + GameConfig.dayIndex - 1);
				byte[] text = Box.replace(ResourceLoader.getBytes(GameConfig.messageText), GameTables.percentSign,
						dayText);
				button.setText(Box.replace(text, GameTables.hashSign,
						new StringBuffer().append(GameConfig.weekIndex + 1).append("").toString().getBytes()));
				break;
			}
			case 28:
				Box.argKey = GameTables.percentSign;
				Box.argValue = GameTables.starSign;
				button.setText(GameConfig.messageText);
				break;
			default:
				button.setText(GameConfig.messageText);
				break;
		}
		bindButtons(1, button, slot, 2);
	}

	private static final void drawOkButton(int slot, int cell) {
		// The OK prompt is set up only on the last cell, with scroll panels from index 4.
		if (cell == slotLimits[slot] - 1) {
			Box button = getButton(slot, 0);
			Box.argKey = GameTables.percentSign;
			Box.argValue = GameTables.starSign;
			button.setText(GameConfig.promptText);
			bindButtons(0, button, slot, 4);
		}
	}

	private static final void drawCancelButton(int slot, int cell) {
		if (cell == slotLimits[slot] - 1) {
			Box button = getButton(slot, 0);
			Box.argKey = GameTables.percentSign;
			Box.argValue = GameTables.starSign;
			button.setText(GameConfig.promptText);
			// bindButtons with base 5 registers the same panels 8 and 9 again when the text needs
			// scrolling, and stores those star ids instead.
			GameConfig.arrowUpStar = GameCanvas.addStar(getPanel(slot, 8));
			GameConfig.arrowDownStar = GameCanvas.addStar(getPanel(slot, 9));
			bindButtons(0, button, slot, 5);
		}
	}

	private static final Rect layoutItemPair(int index, FrameSprite frame, Box box, FrameSprite lock,
			Rect rect) {
		// After the first row the shared rect narrows by 22 on each side, and the caller passes
		// the result back in, so widths shrink by 44 per row: 100, 56, 12.
		if (index > 0) {
			rect.left += 22;
			rect.right -= 22;
		}
		rect.centerIn(frame.bounds, false);
		frame.setClip(rect);
		box.setClip(rect);
		lock.setClip(rect);
		// The row reveal timer is created once, with step 0, while GameConfig.rowRevealTimer is
		// -1; later calls leave it running.
		if (GameConfig.rowRevealTimer == -1) {
			GameConfig.rowRevealStep = 0;
			GameConfig.rowRevealTimer = Dialog.create(50, 79, true);
			Dialog.start(GameConfig.rowRevealTimer);
		}
		return rect;
	}

	private static final Rect layoutItem(int index, FrameSprite frame, Box box, Rect rect) {
		// Same as layoutItemPair for rows without a lock panel.
		if (index > 0) {
			rect.left += 22;
			rect.right -= 22;
		}
		rect.centerIn(frame.bounds, false);
		frame.setClip(rect);
		box.setClip(rect);
		if (GameConfig.rowRevealTimer == -1) {
			GameConfig.rowRevealStep = 0;
			GameConfig.rowRevealTimer = Dialog.create(50, 79, true);
			Dialog.start(GameConfig.rowRevealTimer);
		}
		return rect;
	}

	private static final void drawEnd(int slot, int cell) {
		// Layout for dialog cell 0. Panels 0 to n - 1 are row frames and n to 2n - 1 their lock
		// panels, where n is the length of menu table 2; the clip rect starts as half the width of
		// panel 0, centred in it.
		Rect rect;
		(rect = new Rect(0, 0, getPanel(slot, 0).bounds.width() >> 1, getPanel(slot, 0).bounds.height()))
				.centerIn(getPanel(slot, 0).bounds, false);
		for (byte i = 0; i < GameTables.menuTextIds[2].length; i++) {
			Box box;
			(box = getButton(slot, i)).setText(Utf8.copy(ResourceLoader.getBytes(GameTables.menuTextIds[2][i])));
			box.setAlign((byte) 0);
			if (i == GameConfig.menuRow) {
				box.select();
			}
			GameCanvas.addStar(getPanel(slot, i));
			GameCanvas.addStar(box);
			GameCanvas.addStar(getPanel(slot, i + GameTables.menuTextIds[2].length));
			rect = layoutItemPair(i, getPanel(slot, i), box, getPanel(slot, i + GameTables.menuTextIds[2].length), rect);
		}
		// The lock panel of each row that Stats.isUnlocked rejects is hidden.
		for (byte i = (byte) (GameTables.menuTextIds[2].length - 1); i >= 0; i--) {
			if (!Stats.isUnlocked(i)) {
				getPanel(slot, i + GameTables.menuTextIds[2].length).setVisible(false);
			}
		}
		// The selected row's lock panel becomes the marker with frame (51, 1), moved so its right
		// edge sits at x 240.
		FrameSprite marker = getPanel(slot, GameConfig.menuRow + GameTables.menuTextIds[2].length);
		Sprite sprite = marker;
		marker.setFrame(51, 1, true);
		sprite.moveTo(240 - sprite.bounds.width(), sprite.bounds.top);
	}

	private static final void drawSkill(int slot, int cell) {
		Rect rect;
		(rect = new Rect(0, 0, getPanel(slot, 0).bounds.width() >> 1, getPanel(slot, 0).bounds.height()))
				.centerIn(getPanel(slot, 0).bounds, false);
		// One row per category, laid out like drawHelp; the button after the last category gets
		// text 125, and label 0 is registered but not drawn.
		for (int i = 0; i < GameTables.categoryCount; i++) {
			Box box;
			(box = getButton(slot, i)).setText(GameTables.menuTextIds[3][i]);
			box.setAlign((byte) 0);
			if (i == GameConfig.menuRow) {
				box.select();
			}
			GameCanvas.addStar(getPanel(slot, i));
			GameCanvas.addStar(box);
			rect = layoutItem(i, getPanel(slot, i), box, rect);
		}
		getButton(slot, GameTables.categoryCount).setText(Utf8.copy(ResourceLoader.getBytes(125)));
		GameCanvas.addStar(getLabel(slot, 0));
		getLabel(slot, 0).visible = false;
	}

	private static final void drawMenu(int slot, int cell) {
		int length = GameTables.menuTextIds[GameConfig.pageIndex].length;
		Rect rect;
		(rect = new Rect(0, 0, getPanel(slot, 0).bounds.width() >> 1, getPanel(slot, 0).bounds.height()))
				.centerIn(getPanel(slot, 0).bounds, false);
		for (int i = 0; i < length; i++) {
			Box box;
			(box = getButton(slot, i)).setText(GameTables.menuTextIds[GameConfig.pageIndex][i]);
			box.setAlign((byte) 0);
			if (i == GameConfig.menuRow) {
				box.select();
			}
			GameCanvas.addStar(getPanel(slot, i));
			GameCanvas.addStar(box);
			GameCanvas.addStar(getPanel(slot, i + length));
			Sprite lock = getPanel(slot, length + i);
			// Lock visibility depends on state: 14 hides every lock; 23 shows a lock when any item
			// of sub-table 4 + i has a marker for the current week and day; otherwise the lock
			// stays only when the row's own item has one.
			if (game.state == 14) {
				lock.setVisible(false);
			} else if (game.state == 23) {
				lock.setVisible(false);
				for (int j = 0; j < GameTables.menuTextIds[4 + i].length; j++) {
					int item = Viewport.indexInTable(GameTables.menuTextIds[4 + i][j]);
					if (SaveRecord.instance.markers[GameConfig.weekIndex][GameConfig.dayIndex][item]) {
						lock.setVisible(true);
						break;
					}
				}
			} else if (!SaveRecord.instance.markers[GameConfig.weekIndex][GameConfig.dayIndex][Viewport
					.indexInTable(GameTables.menuTextIds[GameConfig.pageIndex][i])]) {
				lock.setVisible(false);
			}
			rect = layoutItemPair(i, getPanel(slot, i), box, getPanel(slot, i + length), rect);
		}
		FrameSprite marker = getPanel(slot, GameConfig.menuRow + length);
		Sprite sprite = marker;
		marker.setFrame(51, 1, true);
		sprite.moveTo(240 - sprite.bounds.width(), sprite.bounds.top);
		// The button after the rows names the current choice: text 628 in state 23, the saved row
		// of table 17 in state 32, and otherwise the saved row of table 2.
		if (game.state == 23) {
			getButton(slot, length).setText(Utf8.copy(ResourceLoader.getBytes(628)));
			return;
		}
		if (game.state == 32) {
			getButton(slot, length).setText(
					Utf8.copy(ResourceLoader.getBytes(GameTables.menuTextIds[17][GameConfig.savedMenuRows[17]])));
			return;
		}
		getButton(slot, length).setText(
				Utf8.copy(ResourceLoader.getBytes(GameTables.menuTextIds[2][GameConfig.savedMenuRows[2]])));
	}

	/**
	 * Lays out an item page by pageLayoutCell: 0 and 16 show a title, body and picture slot, 32
	 * only scrollable text, and the rest a title and body; for 16 and 8 the body then gets the
	 * item's price.
	 */
	private static final void drawStatus(int slot, int cell) {
		// The last cell is cursor + 7; the slot pauses there and the page is ready (89).
		if (cell == GameConfig.pageLayoutCell + 8 - 1) {
			setPaused(slot, true);
			KeyState.post(89);
		}
		getLabel(slot, 0).setColor(9245777);
		getLabel(slot, 1).setColor(1888293969);
		switch (GameConfig.pageLayoutCell) {
			case 0:
			case 16: {
				getLabel(slot, 2).setColor(14620723);
				Box box;
				(box = getButton(slot, 0)).setText(Utf8.copy(ResourceLoader.getBytes(GameConfig.itemTitleText)));
				box.setAlign((byte) 0);
				box.select();
				GameCanvas.addStar(box);
				// For item title 675 on cell 16, frame 3 switches image and moves down by half the
				// height difference between sprites (59, 4) and (59, 6), less 1, and the body
				// shrinks by one line of button 0's font.
				if (cell == 16 && GameConfig.itemTitleText == 675) {
					FrameSprite frame = getPanel(slot, 3);
					frame.setImage(458811, true);
					frame.shiftBy(0,
							(ResourceLoader.getSpriteHeight(59, 4) - ResourceLoader.getSpriteHeight(59, 6)) / 2 - 1);
					getButton(slot, 1).bounds.resize(0, -BitmapFont.getFontHeight(getButton(slot, 0).font));
				}
				Sprite marker;
				(marker = getLabel(slot, 3)).setVisible(false);
				// Inside this branch, the condition holds only for pageLayoutCell 0.
				if (GameConfig.pageLayoutCell != 16 && GameConfig.pageLayoutCell != 8) {
					getButton(slot, 1).setText(GameConfig.itemBodyText);
				}
				bindButtons(0, getButton(slot, 1), slot, 4);
				// On the last cell, the picture slot runs only when lastItem exceeds firstItem.
				// Before that, it is added paused at firstItem if absent; it is moved to label 3
				// either way.
				if (cell == GameConfig.pageLayoutCell + 8 - 1) {
					if (GameConfig.lastItem - GameConfig.firstItem > 0) {
						setPaused(indexOfType(GameConfig.pictureSlotType), false);
					}
					setOffset(GameConfig.pictureSlotType, (short) marker.bounds.left, (short) marker.bounds.top);
					break;
				}
				if (!isActive(GameConfig.pictureSlotType)) {
					addSlotWithValue(GameConfig.pictureSlotType, GameConfig.firstItem, 0, false);
					setPaused(indexOfType(GameConfig.pictureSlotType), true);
				}
				setOffset(GameConfig.pictureSlotType, (short) marker.bounds.left, (short) marker.bounds.top);
				break;
			}
			case 32: {
				GameCanvas.addStar(getButton(slot, 0));
				bindButtons(0, getButton(slot, 0), slot, 3);
				break;
			}
			default: {
				getLabel(slot, 2).setColor(14620723);
				Box box;
				(box = getButton(slot, 0)).setText(Utf8.copy(ResourceLoader.getBytes(GameConfig.itemTitleText)));
				box.setAlign((byte) 0);
				box.select();
				GameCanvas.addStar(box);
				getButton(slot, 1).setText(GameConfig.itemBodyText);
				bindButtons(0, getButton(slot, 1), slot, 3);
				break;
			}
		}
		if (GameConfig.pageLayoutCell == 16 || GameConfig.pageLayoutCell == 8) {
			int price;
			if (game.state == 24) {
				// State 24 indexes the price by region and toggle; other states use index 1.
				int index = SaveRecord.instance.region * SaveRecord.stride + SaveRecord.instance.toggle;
				price = LevelData.prices[Viewport.indexInTable(GameConfig.itemTitleText)][index];
			} else {
				int index = 0 * SaveRecord.stride + 1;
				price = LevelData.prices[Viewport.indexInTable(GameConfig.itemTitleText)][index];
			}
			byte[] text;
			// A positive price fills the percent sign. Otherwise -price splits into hundreds and
			// remainder: -1250 gives 12 for the percent sign and 50 for the hash sign.
			if (price > 0) {
				text = Box.replace(ResourceLoader.getBytes(GameConfig.itemBodyText), GameTables.percentSign,
						new StringBuffer().append(price).append("").toString().getBytes());
			} else {
				text = Box.replace(ResourceLoader.getBytes(GameConfig.itemBodyText), GameTables.percentSign,
						new StringBuffer().append(-price / 100).append("").toString().getBytes());
				text = Box.replace(text, GameTables.hashSign,
						new StringBuffer().append(-price % 100).append("").toString().getBytes());
			}
			getButton(slot, 1).setText(text);
		}
	}

	private static final void drawGuard(int slot, int cell) {
		// Pauses on the last cell.
		if (cell == slotLimits[slot] - 1) {
			setPaused(slot, true);
		}
	}

	private static final void drawItems(int slot, int cell) {
		switch (game.state) {
			case 10: {
				// In state 10, half the cell's sprite count is the row count. Row 0 gets text 35;
				// rows 1 to 3 show profiles 2, 1 and 0 by name, or text 37 when blank; later rows
				// get text 36.
				int count = ResourceLoader.getEntryValue(slotTypes[slot], cell) / 2;
				for (int i = 0; i < count; i++) {
					if (i == 0) {
						getButton(slot, 0).setText(Utf8.copy(ResourceLoader.getBytes(35)));
					}
					if (i > 0 && i < 4) {
						getButton(slot, i).setText(!RecordStoreManager.profiles[3 - i].isBlank() ? RecordStoreManager.profiles[3 - i].name
								: Utf8.copy(ResourceLoader.getBytes(37)));
					}
					if (i >= 4) {
						getButton(slot, i).setText(Utf8.copy(ResourceLoader.getBytes(36)));
					}
				}
				// On the last cell, panels 3 down to 0 are registered, and the selected row's
				// panel gets image 65567, or 196639 for row 3.
				if (cell == slotLimits[slot] - 1) {
					for (int i = 0; i <= 3; i++) {
						FrameSprite frame;
						GameCanvas.addStar(frame = getPanel(slot, 3 - i));
						if (i == GameConfig.menuRow) {
							if (i < 3) {
								frame.setImage(65567, true);
							} else {
								frame.setImage(196639, true);
							}
						}
					}
					getButton(slot, 4).setText(36);
					return;
				}
				break;
			}
			case 11: {
				// State 11 removes panel 0 and button 0 first, then lists the profiles with panel
				// and button i showing profile 2 - i.
				removeWidget(getPanel(slot, 0));
				removeWidget(getButton(slot, 0));
				for (int i = 2; i >= 0; i--) {
					FrameSprite frame;
					GameCanvas.addStar(frame = getPanel(slot, i));
					if (2 - i == GameConfig.menuRow) {
						frame.setImage(65567, true);
					}
					Box box = getButton(slot, i);
					if (!RecordStoreManager.profiles[2 - i].isBlank()) {
						box.setText(RecordStoreManager.profiles[2 - i].name);
					} else {
						box.setText(Utf8.copy(ResourceLoader.getBytes(37)));
					}
				}
				getButton(slot, 3).setText(Utf8.copy(ResourceLoader.getBytes(36)));
				break;
			}
			default:
				break;
		}
	}

	private static final void drawCharacterSelect(int slot, int cell) {
		// Cells from 9 upward are the choice states. editStep is cell - 9, and the slot pauses
		// there.
		GameConfig.editStep = (byte) (cell - 9);
		if (cell >= 9) {
			setPaused(slot, true);
		}
		getLabel(slot, 0).color = 7303811;
		getLabel(slot, 7).color = 7303811;
		getLabel(slot, 8).color = 7303811;
		getLabel(slot, 9).color = 7303811;
		getLabel(slot, 11).color = 7303811;
		getLabel(slot, 1).color = 16777215;
		getLabel(slot, 2).color = 14869994;
		getLabel(slot, 3).color = 16777215;
		getLabel(slot, 4).color = 14869994;
		getLabel(slot, 10).color = 16777215;
		getButton(slot, 0).setText(50);
		getButton(slot, 2).setText(49);
		getButton(slot, 4).setText(51);
		getButton(slot, 5).setText(52);
		getButton(slot, 6).setText(53);
		getButton(slot, 7).setText(54);
		getButton(slot, 8).setText(58);
		getButton(slot, 9).setText(59);
		getButton(slot, 10).setText(60);
		getButton(slot, 11).setText(61);
		getButton(slot, 12).setText(62);
		getButton(slot, 13).setText(55);
		getButton(slot, 14).setText(56);
		getButton(slot, 15).setText(57);
		Box firstField;
		GameConfig.nameStar = GameCanvas.addStar(firstField = getButton(slot, 1));
		if (Viewport.enteredName != null) {
			firstField.setText(Viewport.enteredName);
		}
		Box secondField;
		GameConfig.numberStar = GameCanvas.addStar(secondField = getButton(slot, 3));
		if (Viewport.enteredNumber != null) {
			secondField.setText(Viewport.enteredNumber);
		}
		// Step 11 hides the cursor bar, its shadow and both cursor panels, and stops here.
		if (GameConfig.editStep == 11) {
			getLabel(slot, 5).setVisible(false);
			getLabel(slot, 6).setVisible(false);
			getPanel(slot, 3).setVisible(false);
			getPanel(slot, 4).setVisible(false);
			return;
		}
		int width;
		// Gives the label of the current field group colour 16730427 and sizes the cursor bar to
		// that field's caption width plus 4: editStep 1 uses label 2, 2 to 4 label 3, 5 to 8 label
		// 4, 9 and 10 label 10, and other steps label 1.
		switch (cell - 9) {
			case 1:
				getLabel(slot, 2).color = 16730427;
				width = BitmapFont.measureText(getButton(slot, 2).text, getButton(slot, 2).font);
				break;
			case 2:
			case 3:
			case 4:
				getLabel(slot, 3).color = 16730427;
				width = BitmapFont.measureText(getButton(slot, 4).text, getButton(slot, 4).font);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				getLabel(slot, 4).color = 16730427;
				width = BitmapFont.measureText(getButton(slot, 8).text, getButton(slot, 8).font);
				break;
			case 9:
			case 10:
				getLabel(slot, 10).color = 16730427;
				width = BitmapFont.measureText(getButton(slot, 13).text, getButton(slot, 13).font);
				break;
			default:
				getLabel(slot, 1).color = 16730427;
				width = BitmapFont.measureText(getButton(slot, 0).text, getButton(slot, 0).font);
				break;
		}
		width += 4;
		Tile bar = getLabel(slot, 5);
		Sprite barSprite = bar;
		bar.color = 9907501;
		barSprite.setSize(width, -1);
		Tile shadow = getLabel(slot, 6);
		Sprite shadowSprite = shadow;
		shadow.color = 15805999;
		shadowSprite.setSize(width, -1);
		GameConfig.fieldCursorStar = GameCanvas.addStar(getPanel(slot, 3));
		// The option star is registered from step 2 onward.
		if (cell - 9 >= 2) {
			GameConfig.optionStar = GameCanvas.addStar(getPanel(slot, 4));
		}
		// Entering the first step (cell 9) adds slot 42, restarts the cursor timer and updates the
		// editor field.
		if (cell == 9) {
			addSlotWithValue((byte) 42, 0, 0, false);
			game.restartCursorTimer();
			game.updateEditorField();
		}
	}

	private static final void drawEmpty(int slot, int cell) {
		// Pauses at cell 0.
		if (cell == 0) {
			setPaused(slot, true);
		}
	}

	private static final void drawQuit(int slot, int cell) {
		// Runs when slot 41 ends. It moves the slot's first star into the actors list, makes slot
		// 40 current, removes slot 41 and moves editStep to the start of the next field group (2
		// to 4 go to 5, 5 to 8 go to 9, and others go to 11), updating the HUD labels.
		GameCanvas.addActor(GameCanvas.getStar(41, 0));
		GameCanvas.currentAni = indexOfType(40);
		removeSlot(41);
		switch (GameConfig.editStep) {
			case 2:
			case 3:
			case 4:
				GameConfig.editStep = 5;
				GameScreen.display.updateHud(22, (byte) 63, 23, (byte) 64);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				GameConfig.editStep = 9;
				GameScreen.display.updateHud(22, (byte) 63, 23, (byte) 64);
				break;
			default:
				GameConfig.editStep = 11;
				GameScreen.display.updateHud(26, (byte) 63, 23, (byte) 64);
				break;
		}
		game.updateEditorField();
	}

	private static final void drawVolume(int slot, int cell) {
		Box title;
		(title = getButton(slot, 0)).setText(Utf8.copy(ResourceLoader.getBytes(1)));
		Sprite marker;
		removeWidget(marker = getLabel(slot, 4));
		insertSlot((byte) 2, SoundManager.soundMode == 4 ? ResourceLoader.getGroupCount(2) / 2 : 5 * SoundManager.soundMode, false,
				false);
		setOffset(2, (short) marker.bounds.left, (short) marker.bounds.top);
	}

	private static final void drawToggle(int slot, int cell) {
		FrameSprite frame;
		(frame = getPanel(slot, 4)).setImage(GameScreen.linkImagesAndTexts[GameConfig.menuRow][0], true);
		if (cell == slotLimits[slot] - 1) {
			GameCanvas.addStar(frame);
			Box box;
			(box = getButton(slot, 0)).setText(GameScreen.linkImagesAndTexts[GameConfig.menuRow][1]);
			GameCanvas.addStar(box);
			bindButtons(0, box, slot, 7);
			if (GameScreen.appProperties.length == 1) {
				FrameSprite left = getPanel(slot, 5);
				FrameSprite right = getPanel(slot, 6);
				removeWidget(left);
				removeWidget(right);
			}
		}
	}

	private static final void drawPage(int slot, int cell) {
		// At cell 3, the old row is shown again and menuRow moves one step with wraparound for
		// scroll keys 12 and 13: with length 4, row 0 and key 12 give 3, and row 3 and key 13 give
		// 0. The new row's frame and box are hidden, and slot 12 moves over them.
		Sprite frame = (FrameSprite) GameCanvas.getStar(GameConfig.scrollGroup, 2 * GameConfig.menuRow);
		Sprite box = (Box) GameCanvas.getStar(GameConfig.scrollGroup, 2 * GameConfig.menuRow + 1);
		if (cell == 3) {
			frame.setVisible(true);
			box.setVisible(true);
			if (GameConfig.scrollKey == 12) {
				GameConfig.menuRow = GameConfig.menuRow == 0 ? GameTables.menuTextIds[GameConfig.pageIndex].length - 1
						: GameConfig.menuRow - 1;
			} else if (GameConfig.scrollKey == 13) {
				GameConfig.menuRow = GameConfig.menuRow == GameTables.menuTextIds[GameConfig.pageIndex].length - 1 ? 0
						: GameConfig.menuRow + 1;
			}
			FrameSprite newFrame = (FrameSprite) GameCanvas.getStar(GameConfig.scrollGroup,
					2 * GameConfig.menuRow);
			newFrame.setImage(65563, true);
			Sprite newBox = (Box) GameCanvas.getStar(GameConfig.scrollGroup, 2 * GameConfig.menuRow + 1);
			newBox.bounds = new Rect(newFrame.bounds);
			newFrame.setVisible(false);
			newBox.setVisible(false);
			setOffset(12, (short) newFrame.bounds.left, (short) newFrame.bounds.top);
		}
		getButton(slot, 0).setText(
				Utf8.copy(ResourceLoader.getBytes(GameTables.menuTextIds[GameConfig.pageIndex][GameConfig.menuRow])));
	}

	private static final void finishPage(int slot, int cell) {
		// Shows the row that drawPage hid and removes slot 12.
		Sprite frame = (FrameSprite) GameCanvas.getStar(GameConfig.scrollGroup, 2 * GameConfig.menuRow);
		Sprite box = (Box) GameCanvas.getStar(GameConfig.scrollGroup, 2 * GameConfig.menuRow + 1);
		frame.setVisible(true);
		box.setVisible(true);
		removeSlot(12);
	}

	private static final void drawHelp(int slot, int cell) {
		// One row per entry of menu table 12, with the clip rect narrowing per row through
		// layoutItem.
		Rect rect;
		(rect = new Rect(0, 0, getPanel(slot, 0).bounds.width() >> 1, getPanel(slot, 0).bounds.height()))
				.centerIn(getPanel(slot, 0).bounds, false);
		for (int i = 0; i < GameTables.menuTextIds[12].length; i++) {
			Box box;
			(box = getButton(slot, i)).setText(Utf8.copy(ResourceLoader.getBytes(GameTables.menuTextIds[12][i])));
			box.setAlign((byte) 0);
			if (i == GameConfig.menuRow) {
				box.select();
			}
			GameCanvas.addStar(getPanel(slot, i));
			GameCanvas.addStar(box);
			rect = layoutItem(i, getPanel(slot, i), box, rect);
		}
	}

	private static final void drawLabel(int slot, int cell) {
		int index = 0;
		Sprite weekMarker = getPanel(slot, 2);
		Sprite dayMarker = getPanel(slot, 3);
		// Button 0 gets text 70, buttons 1 to 4 the week numbers, and the next buttons one letter
		// each of text 71. Markers centre over the selected week and day: a button at x 40 of
		// width 30 with a marker of width 10 puts the marker at 40 + (30 - 10) / 2 = 50.
		getButton(slot, 0).setText(70);
		index++;
		int week = 0;
		while (week < 4) {
			Box button = getButton(slot, index);
			Sprite sprite = button;
			button.setText(Utf8.toBytes(new StringBuffer().append(week + 1).append("").toString()));
			if (week == GameConfig.weekIndex) {
				weekMarker.moveTo(
						sprite.bounds.left + (sprite.bounds.width() - weekMarker.bounds.width()) / 2,
						weekMarker.bounds.top);
			}
			GameCanvas.addStar(sprite);
			week++;
			index++;
		}
		byte[] letters = ResourceLoader.getBytes(71);
		int letter = 0;
		while (letter < letters.length) {
			Box button = getButton(slot, index);
			Sprite sprite = button;
			button.setText(Utf8.slice(letters, letter, 1));
			if (letter == GameConfig.dayIndex) {
				dayMarker.moveTo(
						sprite.bounds.left + (sprite.bounds.width() - dayMarker.bounds.width()) / 2,
						dayMarker.bounds.top);
			}
			GameCanvas.addStar(sprite);
			letter++;
			index++;
		}
		GameCanvas.addStar(weekMarker);
		GameCanvas.addStar(dayMarker);
	}

	private static final void drawFooter(int slot, int cell) {
		int index = 0;
		GameCanvas.addStar(getButton(slot, 0));
		index++;
		GameCanvas.addStar(getButton(slot, 1));
		index++;
		// When the plan is over, the title shows today's month; otherwise it shows the saved year
		// plus yearOffset and the shown month.
		if (GameConfig.planOver) {
			game.showMonthTitle(GameConfig.todayYear, (byte) GameConfig.todayMonth);
		} else {
			game.showMonthTitle(SaveRecord.instance.year + GameConfig.yearOffset, Viewport.shownMonth());
		}
		Sprite marker = getPanel(slot, 2);
		byte[] letters = ResourceLoader.getBytes(71);
		int letter = 0;
		while (letter < letters.length) {
			Box button = getButton(slot, index);
			Sprite sprite = button;
			button.setText(Utf8.slice(letters, letter, 1));
			GameCanvas.addStar(sprite);
			// The marker centres over letter todayWeekday - 1, since weekdays count from 1; state
			// 19 removes the marker instead of registering it.
			if (letter == GameConfig.todayWeekday - 1) {
				marker.moveTo(sprite.bounds.left + (sprite.bounds.width() - marker.bounds.width()) / 2,
						marker.bounds.top);
			}
			letter++;
			index++;
		}
		if (game.state == 19) {
			removeWidget(marker);
			return;
		}
		GameCanvas.addStar(marker);
	}

	private static final void drawCalendar(int slot, int cell) {
		// Draws a month grid of 35 or 42 panels with day numbers and reveals it row by row over
		// the cells.
		boolean shortMonth = false;
		if (Viewport.shownMonth() == GameConfig.todayMonth
				&& SaveRecord.instance.year + GameConfig.yearOffset == GameConfig.todayYear || GameConfig.planOver) {
			GameConfig.firstWeekday = Viewport.firstWeekday();
		} else {
			GameConfig.firstWeekday = Viewport.firstWeekdayOf(Viewport.shownMonth(), Viewport.shownYear());
		}
		int size = ResourceLoader.getSpriteWidth(40, 0);
		Rect rect = new Rect(0, 0, size, size);
		// Columns run Monday to Sunday like the plan's days and the letters of text 71;
		// firstWeekday counts from Sunday (1).
		int cellIndex = (GameConfig.firstWeekday + 5) % 7;
		int firstDay = cellIndex + 1;
		// firstDay is the 1-based column of day 1, and the test drops the sixth row when the days
		// after the first 28 fit into the fifth. For 30 days starting Monday, 2 - 1 = 1 <= 6 gives
		// five rows; starting Sunday, 1 <= 0 fails, giving six.
		if (Viewport.daysInMonth(GameConfig.planOver ? (byte) GameConfig.todayMonth : Viewport.shownMonth(),
				GameConfig.planOver ? (short) GameConfig.todayYear : SaveRecord.instance.year) % 28 - 1 <= 7
						- firstDay) {
			// each removal moves the next panel down to index 35
			for (int i = 35; i < 42; i++) {
				removeWidget(getPanel(slot, 35));
			}
			shortMonth = true;
		}
		// weekLimits holds the last visible column per row. Cell 0 opens rows 0 and 1 to column 1
		// and rows 2 and 3 to column 0, and hides rows 4 and 5. Odd cells then widen rows 0, 2 and
		// 4, and even cells rows 1, 3 and 5, by one up to 6: cell 1 makes rows 0, 2 and 4 reach 2,
		// 1 and 0.
		if (cell == 0) {
			GameConfig.weekLimits[0] = GameConfig.weekLimits[1] = 1;
			GameConfig.weekLimits[2] = GameConfig.weekLimits[3] = 0;
			GameConfig.weekLimits[4] = GameConfig.weekLimits[5] = -1;
		} else {
			for (int i = cell % 2 != 0 ? 0 : 1; i < 6; i += 2) {
				GameConfig.weekLimits[i] = GameConfig.weekLimits[i] == 6 ? GameConfig.weekLimits[i]
						: (byte) (GameConfig.weekLimits[i] + 1);
			}
		}
		byte days = Viewport.daysInMonth(
				(byte) (GameConfig.planOver ? GameConfig.todayMonth : Viewport.shownMonth()),
				(short) (GameConfig.planOver ? GameConfig.todayYear : Viewport.shownYear()));
		// Day numbers start at the first day's column and run on through the grid; each is added
		// as a widget and star in day order and hidden while its column is past its row's limit.
		for (int day = 1; day <= days; day++) {
			rect.moveTo(getPanel(slot, cellIndex).bounds.left, getPanel(slot, cellIndex).bounds.top);
			Sprite number = new TextSprite(rect,
					Utf8.toBytes(new StringBuffer().append(day).append("").toString()), (byte) 1, (byte) 0,
					(byte) 0, (byte) -1);
			addWidget(slot, number);
			GameCanvas.addStar(number);
			if (cellIndex % 7 > GameConfig.weekLimits[cellIndex / 7]) {
				number.setVisible(false);
			}
			cellIndex++;
		}
		for (int i = 0; i < (shortMonth ? 35 : 42); i++) {
			if (i % 7 > GameConfig.weekLimits[i / 7]) {
				getPanel(slot, i).setVisible(false);
			}
		}
		int markCount;
		// markCount is how many days of this month fall in the saved plan; they start at
		// dayOfMonth - 1 in the plan's month and at the first day otherwise.
		if (GameConfig.planOver) {
			if (GameConfig.todayMonth == SaveRecord.instance.month + (SaveRecord.instance.daysLeft < 28 ? 1 : 0)) {
				markCount = GameConfig.todayYear > SaveRecord.instance.year ? 0
						: SaveRecord.instance.daysLeft < 28 ? 28 - SaveRecord.instance.daysLeft : SaveRecord.instance.daysLeft;
			} else if (GameConfig.todayYear == SaveRecord.instance.year + 1 && SaveRecord.instance.month == 11
					&& GameConfig.todayMonth == 0 && SaveRecord.instance.daysLeft < 28) {
				markCount = 28 - SaveRecord.instance.daysLeft;
			} else {
				markCount = 0;
			}
		} else {
			markCount = Viewport.shownMonth() == SaveRecord.instance.month ? SaveRecord.instance.daysLeft
					: 28 - SaveRecord.instance.daysLeft;
		}
		// Each planned day is coloured by whether it has any slot, any marker, or both; the day
		// number lookups use index day - 1.
		for (int i = 0; i < markCount; i++) {
			TextSprite number;
			int dayIndex;
			if (GameConfig.planOver) {
				number = (TextSprite) GameCanvas.getStar(38, i
						+ (GameConfig.todayMonth == SaveRecord.instance.month ? SaveRecord.instance.dayOfMonth - 1
								: 0));
				dayIndex = GameConfig.todayMonth == SaveRecord.instance.month ? i : SaveRecord.instance.daysLeft + i;
			} else {
				number = (TextSprite) GameCanvas.getStar(38, i
						+ (Viewport.shownMonth() == SaveRecord.instance.month ? SaveRecord.instance.dayOfMonth - 1
								: 0));
				dayIndex = Viewport.shownMonth() == SaveRecord.instance.month ? i : SaveRecord.instance.daysLeft + i;
			}
			boolean visited = SaveRecord.instance.hasAnySlot((byte) (dayIndex / 7), (byte) (dayIndex % 7));
			boolean marked = SaveRecord.instance.hasAnyMarker((byte) (dayIndex / 7), (byte) (dayIndex % 7));
			int color = -1;
			if (visited && marked) {
				color = 458794;
			} else if (visited) {
				color = 393258;
			} else if (marked) {
				color = 524330;
			}
			if (color != -1) {
				number.setColor(color);
			}
		}
		// On the last cell, slot 39 marks the selected day, and key 89 is posted unless the save
		// has flag 32.
		if (cell == slotLimits[slot] - 1) {
			addSlotWithValue((byte) 39, 0, 0, false);
			Sprite selected = (TextSprite) GameCanvas.getStar(38, GameConfig.selectedDay - 1);
			setOffset(39, (short) selected.bounds.left, (short) selected.bounds.top);
			if (!SaveRecord.instance.hasFlag((byte) 32)) {
				KeyState.post(89);
			}
		}
	}

	private static final void drawLabelText(int slot, int cell) {
		getLabel(slot, 0).setColor(12376571);
		getButton(slot, 0).setText(
				Utf8.toBytes(new StringBuffer().append(GameConfig.selectedDay).append("").toString()));
		// Pauses on the last cell and only then registers the day button.
		if (cell == slotLimits[slot] - 1) {
			setPaused(slot, true);
			GameCanvas.addStar(getButton(slot, 0));
		}
	}

	private static final void drawSpinner(int slot, int cell) {
		// Cell 0 pauses. Later cells advance the frame of the pressed arrow (panel 0 when left was
		// pressed, else panel 1), clear the flag, and refresh slot 7's image and text for menuRow.
		if (cell == 0) {
			setPaused(slot, true);
			return;
		}
		FrameSprite spinner = getPanel(slot, GameConfig.linkLeftPressed ? 0 : 1);
		GameConfig.linkLeftPressed = false;
		spinner.setFrame(46, (short) (spinner.frameIndex + 1), true);
		((FrameSprite) GameCanvas.getStar(7, 0)).setImage(GameScreen.linkImagesAndTexts[GameConfig.menuRow][0], true);
		((Box) GameCanvas.getStar(7, 1)).setText(GameScreen.linkImagesAndTexts[GameConfig.menuRow][1]);
	}

	private static final void drawDialog(int slot, int cell) {
		// Pauses the slot and locks input directly, then builds the dialog for the cell: 0 end
		// list, 1 skill list, 2 and 4 menu, 3 help.
		setPaused(slot, true);
		GameCanvas.setInputLocked(true);
		switch (cell) {
			case 0:
				drawEnd(slot, cell);
				return;
			case 1:
				drawSkill(slot, cell);
				return;
			case 2:
			case 4:
				drawMenu(slot, cell);
				return;
			case 3:
				drawHelp(slot, cell);
				break;
			default:
				break;
		}
	}

	private static final void drawCategory(int slot, int cell) {
		getButton(slot, 0).setText(GameTables.menuTextIds[12][GameConfig.entryGroup + 1]);
		// State 21 shows text 47 and the saved total for the group; other states show text 120 and
		// leave button 2 unchanged.
		if (game.state == 21) {
			getButton(slot, 1).setText(47);
			getButton(slot, 2).setText(new StringBuffer()
					.append(SaveRecord.instance.totalValue(GameConfig.weekIndex, GameConfig.dayIndex, GameConfig.entryGroup))
					.append("").toString().getBytes());
		} else {
			getButton(slot, 1).setText(120);
		}
		GameCanvas.addStar(getButton(slot, 2));
	}

	private static final void drawPickRow(int slot, int cell) {
		// Pauses and gives label cell + 1 colour 16730427. Each visible row takes its item from
		// the saved plan in state 21. Otherwise it uses the template range, rangeStarts plus 2 per
		// row (start 300, row 1, first visible 2 gives 306), else entryChoices, or -1 past its
		// end.
		setPaused(slot, true);
		getLabel(slot, 0).color = 7303811;
		getLabel(slot, 1).color = 16777215;
		getLabel(slot, 2).color = 14869994;
		getLabel(slot, 3).color = 16777215;
		getLabel(slot, 4).color = 14869994;
		getLabel(slot, cell + 1).color = 16730427;
		for (int row = 0; row < GameConfig.visibleRows; row++) {
			Box box;
			GameCanvas.addStar(box = getButton(slot, row));
			int item;
			if (game.state == 21) {
				item = SaveRecord.instance.slots[GameConfig.weekIndex][GameConfig.dayIndex][GameConfig.entryGroup][row
						+ GameConfig.firstVisibleRow];
			} else {
				if (GameConfig.templateIndex != -1) {
					item = LevelData.rangeStarts[GameConfig.templateIndex] + (row + GameConfig.firstVisibleRow) * 2;
				} else if (row + GameConfig.firstVisibleRow < GameConfig.entryChoices.length) {
					item = GameConfig.entryChoices[row + GameConfig.firstVisibleRow];
				} else {
					item = -1;
				}
				// The row under the cursor also writes the decoded text of item + 1 into star 0 of
				// slot 43.
				if (row == cell && item != -1) {
					((Box) GameCanvas.getStar(43, 0)).setText(new StringBuffer()
							.append(TextCodec.decode(ResourceLoader.getBytes(item + 1))).append("").toString()
							.getBytes());
				}
			}
			box.setText(item);
			// Rows away from the cursor are left-aligned and dropped from key 67; the cursor row
			// scrolls.
			if (row != cell) {
				box.setAlign((byte) 0);
				KeyState.unregister(box, (byte) 67);
			} else {
				box.startScroll();
			}
		}
		// Panels 2 and 3 hide in state 22 or when the selected saved entry is empty (-1).
		if (game.state == 22 || SaveRecord.instance.slots[GameConfig.weekIndex][GameConfig.dayIndex][GameConfig.entryGroup][GameConfig.selectedRow] == -1) {
			getPanel(slot, 2).setVisible(false);
			getPanel(slot, 3).setVisible(false);
		}
		// Scroll panels 4 to 8 are used only when rows exceed the visible count; otherwise they
		// are hidden.
		if (GameConfig.rowCount > GameConfig.visibleRows) {
			bindImages(slot, 4);
			return;
		}
		for (int i = 0; i < 5; i++) {
			getPanel(slot, 4 + i).setVisible(false);
		}
	}

	private static final void drawSelect(int slot, int cell) {
		// Cell 0 pauses and registers the button; every cell sets it to the current pause
		// selection.
		if (cell == 0) {
			setPaused(slot, true);
			GameCanvas.addStar(getButton(slot, 0));
		}
		getButton(slot, 0).setText(GameTables.menuTextIds[GameConfig.pauseMenu][GameConfig.pauseSelection]);
	}

	private static final void drawMap(int slot, int cell) {
		// Replaces label 4 with a stack of one box per pause menu entry, one font line apart; slot
		// 17 moves to the selected entry and is resumed.
		int lineHeight = BitmapFont.getFontHeight(0);
		getLabel(slot, 0).setColor(15894449);
		getLabel(slot, 1).setColor(14953291);
		getLabel(slot, 2).setColor(15894449);
		getLabel(slot, 3).setColor(14953291);
		Sprite area;
		removeWidget(area = getLabel(slot, 4));
		Rect rect = new Rect(area.bounds.left, area.bounds.top, area.bounds.right, area.bounds.top + lineHeight);
		for (int i = 0; i < GameTables.menuTextIds[GameConfig.pauseMenu].length; i++) {
			Box box = new Box(rect, GameTables.menuTextIds[GameConfig.pauseMenu][i], (byte) 0, (byte) 1, (byte) 0);
			if (i == GameConfig.pauseSelection) {
				setOffset(17, rect.left, rect.top);
				setPaused(indexOfType(17), false);
			}
			addWidget(slot, box);
			GameCanvas.addStar(box);
			rect.translate(0, lineHeight);
		}
	}

	private static final void drawBackground(int slot, int cell) {
		// Sets the palette, then builds the volume control through drawVolume.
		getLabel(slot, 0).setColor(15894449);
		getLabel(slot, 1).setColor(14953291);
		getLabel(slot, 2).setColor(15894449);
		getLabel(slot, 3).setColor(14953291);
		drawVolume(slot, cell);
	}

	private static final void drawFrame(int slot, int cell) {
		// Sets the palette, then fills the text through drawText.
		getLabel(slot, 0).setColor(15894449);
		getLabel(slot, 1).setColor(14953291);
		getLabel(slot, 2).setColor(15894449);
		getLabel(slot, 3).setColor(14953291);
		drawText(slot, cell);
	}

	private static final void drawQuestion(int slot, int cell) {
		// Shows the current question and the option at answerIndex, both registered as stars.
		getLabel(slot, 0).setColor(15790320);
		getLabel(slot, 1).setColor(16730427);
		getLabel(slot, 2).setColor(2046827);
		getLabel(slot, 3).setColor(16777215);
		Box question;
		(question = getButton(slot, 0)).setText(Stats.question());
		GameCanvas.addStar(question);
		Box answer;
		(answer = getButton(slot, 1)).setText(Stats.option(GameConfig.answerIndex));
		GameCanvas.addStar(answer);
	}

	private static final void drawResults(int slot, int cell) {
		// Rows show Stats entries from firstVisibleRow, shifted by rowCount when Stats is
		// scrolled. Row r uses labels, buttons and panels 2r and 2r + 1, and the panel frame is 2
		// minus the level.
		byte shift = 0;
		if (Stats.isScrolled()) {
			shift = GameConfig.rowCount;
		}
		for (int row = 0; row < GameConfig.visibleRows; row++) {
			getLabel(slot, 0 + row * 2).setColor(3085652);
			getLabel(slot, 1 + row * 2).setColor(16777215);
			getButton(slot, 0 + row * 2).setText(Stats.nameOf((byte) (GameConfig.firstVisibleRow + row + shift)));
			getButton(slot, 1 + row * 2).setText(
					ResourceLoader.getBytes(Stats.descriptionIdOf((byte) (GameConfig.firstVisibleRow + row + shift))));
			getPanel(slot, 1 + row * 2).setFrame(58,
					2 - Stats.levelOf((byte) (GameConfig.firstVisibleRow + row + shift)), true);
		}
		// After cell 12, even offsets pause and select the row at selectedRow with its highlight
		// overlay; odd offsets remove the overlay slot and resume. Cell 14 pauses, and cell 13
		// runs.
		if (cell > 12) {
			if ((cell - 12) % 2 == 0) {
				setPaused(slot, true);
				for (int row = 0; row < GameConfig.visibleRows; row++) {
					Box box;
					(box = getButton(slot, 1 + row * 2)).setAlign((byte) 1);
					GameCanvas.addStar(box);
					if (GameConfig.firstVisibleRow + row == GameConfig.selectedRow) {
						GameConfig.highlightPanel = getPanel(slot, 1 + row * 2);
						GameConfig.overlayDirty = true;
						game.updateHighlightOverlay();
						box.select();
					}
				}
			} else {
				if (GameConfig.overlaySlot != -10) {
					removeSlot(GameConfig.overlaySlot);
					GameConfig.overlaySlot = -10;
				}
				setPaused(slot, false);
			}
			bindImages(slot, 6);
			game.updateScrollBar(slotTypes[slot]);
		}
	}

	private static final void drawLoop(int slot, int cell) {
		// Cell 0 pauses; other cells store -1 in type 50's slot, so the next advance returns to 0.
		if (cell == 0) {
			setPaused(slot, true);
			return;
		}
		setSlotValue(50, -1);
	}

	private static final void drawSlots(int slot, int cell) {
		// Each multiple of 8 after 0 replaces slot 44 with slot 45 at the cursor row, updates its
		// scroll bar when rows exceed the visible count, and posts key 89.
		if (cell > 0 && cell % 8 == 0) {
			removeSlot(44);
			addSlot((byte) 45, GameConfig.visibleCursorRow);
			if (GameConfig.rowCount > GameConfig.visibleRows) {
				game.updateScrollBar(45);
			}
			KeyState.post(89);
			return;
		}
		getLabel(slot, 0).setColor(7303811);
		// Colour 16730427 goes to label visibleCursorRow + 1 among labels 1 to 4; the loops stop
		// below the label count.
		switch (GameConfig.visibleCursorRow) {
			case 0: {
				byte labelCount = slotLinksC[0];
				for (int i = 1; i < labelCount; i++) {
					switch (i) {
						case 1:
							getLabel(slot, i).setColor(16730427);
							break;
						case 2:
							getLabel(slot, i).setColor(14869994);
							break;
						case 3:
							getLabel(slot, i).setColor(16777215);
							break;
						case 4:
							getLabel(slot, i).setColor(14869994);
							break;
						default:
							break;
					}
				}
				break;
			}
			case 1: {
				byte labelCount = slotLinksC[0];
				for (int i = 1; i < labelCount; i++) {
					switch (i) {
						case 1:
							getLabel(slot, i).setColor(16777215);
							break;
						case 2:
							getLabel(slot, i).setColor(16730427);
							break;
						case 3:
							getLabel(slot, i).setColor(16777215);
							break;
						case 4:
							getLabel(slot, i).setColor(14869994);
							break;
						default:
							break;
					}
				}
				break;
			}
			case 2: {
				byte labelCount = slotLinksC[0];
				for (int i = 1; i < labelCount; i++) {
					switch (i) {
						case 1:
							getLabel(slot, i).setColor(16777215);
							break;
						case 2:
							getLabel(slot, i).setColor(14869994);
							break;
						case 3:
							getLabel(slot, i).setColor(16730427);
							break;
						case 4:
							getLabel(slot, i).setColor(14869994);
							break;
						default:
							break;
					}
				}
				break;
			}
			case 3: {
				byte labelCount = slotLinksC[0];
				for (int i = 1; i < labelCount; i++) {
					switch (i) {
						case 1:
							getLabel(slot, i).setColor(16777215);
							break;
						case 2:
							getLabel(slot, i).setColor(14869994);
							break;
						case 3:
							getLabel(slot, i).setColor(16777215);
							break;
						case 4:
							getLabel(slot, i).setColor(16730427);
							break;
						default:
							break;
					}
				}
				break;
			}
			default:
				break;
		}
		// Buttons take items as in drawPickRow; rows whose item is -1 keep their text.
		byte buttonCount = slotLinksA[0];
		for (int row = 0; row < buttonCount; row++) {
			int item = -1;
			if (game.state == 21) {
				item = SaveRecord.instance.slots[GameConfig.weekIndex][GameConfig.dayIndex][GameConfig.entryGroup][row
						+ GameConfig.firstVisibleRow];
			} else if (GameConfig.templateIndex != -1) {
				item = LevelData.rangeStarts[GameConfig.templateIndex] + (row + GameConfig.firstVisibleRow) * 2;
			} else if (row + GameConfig.firstVisibleRow < GameConfig.entryChoices.length) {
				item = GameConfig.entryChoices[row + GameConfig.firstVisibleRow];
			}
			if (item != -1) {
				Box box;
				(box = getButton(slot, row)).setText(item);
				if (row != GameConfig.visibleCursorRow) {
					box.setAlign((byte) 0);
					KeyState.unregister(box, (byte) 67);
				} else {
					box.startScroll();
				}
			}
		}
		// Panels 2 and 3 are hidden only when the slot has more than 2 panels, under the same
		// condition as in drawPickRow.
		if (slotLinksB[0] > 2 && (game.state == 22
				|| SaveRecord.instance.slots[GameConfig.weekIndex][GameConfig.dayIndex][GameConfig.entryGroup][GameConfig.selectedRow] == -1)) {
			getPanel(slot, 2).setVisible(false);
			getPanel(slot, 3).setVisible(false);
		}
	}

	private static final void drawWaitOne(int slot, int cell) {
		// All seven wait types share tickSlot.
		tickSlot(slot, cell);
	}

	private static final void drawWaitTwo(int slot, int cell) {
		tickSlot(slot, cell);
	}

	private static final void drawWaitThree(int slot, int cell) {
		tickSlot(slot, cell);
	}

	private static final void drawWaitFour(int slot, int cell) {
		tickSlot(slot, cell);
	}

	private static final void drawWaitFive(int slot, int cell) {
		tickSlot(slot, cell);
	}

	private static final void drawWaitSix(int slot, int cell) {
		tickSlot(slot, cell);
	}

	private static final void drawWaitSeven(int slot, int cell) {
		tickSlot(slot, cell);
	}

	/**
	 * When no time is left the slot pauses. When cell reaches lastItem, it jumps back to
	 * firstItem - 1, so the next advance shows the current time.
	 */
	public static final void tickSlot(int slot, int cell) {
		// For example, with firstItem 3 and lastItem 7, the value becomes 2 at cell 7, so the next
		// advance shows cell 3 again. A paused slot of this type is resumed first.
		if (GameConfig.lastItem - GameConfig.firstItem == 0) {
			setPaused(slot, true);
			return;
		}
		if (isPaused(slotTypes[slot])) {
			setPaused(slot, false);
		}
		if (cell == GameConfig.lastItem) {
			setSlotValue(slotTypes[slot], GameConfig.firstItem - 1);
		}
	}

	private static final void drawInfo(int slot, int cell) {
		// Records the x range of label 1 as the board's start and end.
		getLabel(slot, 0).setColor(1589867);
		Tile bar = getLabel(slot, 1);
		Sprite sprite = bar;
		bar.setColor(4361430);
		Viewport.boardStart = sprite.bounds.left;
		Viewport.boardEnd = sprite.bounds.right;
	}

	private static final void drawPlayerInfo(int slot, int cell) {
		// Stage text 96 uses stage + 1 for the percent sign; the score and lives buttons become
		// stars for later updates.
		getLabel(slot, 0).setColor(1589867);
		getLabel(slot, 1).setColor(1589867);
		getLabel(slot, 2).setColor(1589867);
		getLabel(slot, 3).setColor(5940727);
		getLabel(slot, 4).setColor(5940727);
		getLabel(slot, 5).setColor(5940727);
		GameConfig.scoreStar = GameCanvas.addStar(getButton(slot, 0));
		Box.argKey = GameTables.percentSign;
		Box.argValue = new StringBuffer().append(Viewport.stage + 1).append("").toString().getBytes();
		getButton(slot, 1).setText(96);
		getButton(slot, 2).setText("x".getBytes());
		getButton(slot, 3).setText(new StringBuffer().append("").append(Viewport.lives).toString().getBytes());
		GameConfig.livesStar = GameCanvas.addStar(getButton(slot, 3));
		Viewport.showScore(Viewport.displayScore);
	}

	private static final void drawTimer(int slot, int cell) {
		// Pauses on the last cell; even cells reset the stage text.
		if (cell == slotLimits[slot] - 1) {
			setPaused(slot, true);
		}
		if (cell % 2 == 0) {
			Box.argKey = GameTables.percentSign;
			Box.argValue = new StringBuffer().append(Viewport.stage + 1).append("").toString().getBytes();
			getButton(slot, 0).setText(97);
		}
	}

	private static final void drawScores(int slot, int cell) {
		// Registers the slider's three panels, moves the two end panels to its position at y 233,
		// then updates it.
		SliderControl.instance.leftWidgetId = GameCanvas.addStar(getPanel(slot, 0));
		SliderControl.instance.rightWidgetId = GameCanvas.addStar(getPanel(slot, 1));
		SliderControl.instance.widgetId = GameCanvas.addStar(getPanel(slot, 2));
		getPanel(slot, 0).moveTo(SliderControl.instance.getPosition(), 233);
		getPanel(slot, 1).moveTo(SliderControl.instance.getPosition(), 233);
		SliderControl.instance.update();
	}

	private static final void drawTarget(int slot, int cell) {
		// Cell 0 pauses and hides the slot. Later cells look for the active target in state 2 that
		// overlaps panel 0 with the highest queuePos. A hit relays this slot out at cell 0, which
		// pauses and hides it again; it sets the target to state 4, cancels its timer, resumes the
		// slot whose type is the target's index, and records its y position.
		if (cell == 0) {
			setPaused(slot, true);
			setHidden(62, true);
			return;
		}
		byte best = -1;
		int target = -1;
		for (int i = 0; i < Viewport.slots.length; i++) {
			if (Viewport.slots[i].isActive() && Viewport.slots[i].state == 2
					&& getPanel(slot, 0).bounds.intersects(GameCanvas.getStar(Viewport.slots[i].index, 0).bounds)
					&& Viewport.slots[i].queuePos > best) {
				best = Viewport.slots[i].queuePos;
				target = i;
			}
		}
		if (target != -1) {
			setSlotValueAndRelayout(62, 0);
			Viewport.slots[target].state = 4;
			Viewport.slots[target].cancelTimer();
			setPaused(indexOfType(Viewport.slots[target].index), false);
			Viewport.slots[target].posY = (short) GameCanvas.getStar(Viewport.slots[target].index,
					Viewport.slots[target].subState).bounds.top;
		}
	}

	private static final void drawBattle(int slot, int cell) {
		// Drives one target per type: types 64 to 69 map to Viewport.slots[type - 64], so 66 maps
		// to slot 2, and the cell steps through the target's state.
		if (cell == 0) {
			setPaused(slot, true);
			setHidden(slotTypes[slot], true);
			return;
		}
		int index = slotTypes[slot] - 64;
		short kind = Viewport.slots[index].variant;
		switch (Viewport.slots[index].state) {
			// In state 1, at cell 4 the slot pauses, the target goes to state 2, its timer starts,
			// and the two panels become its stars.
			case 1:
				switch (cell) {
					case 0:
						setOffset(slotTypes[slot], slotOffsetX[slot], Viewport.slots[index].posY);
						return;
					case 2:
						getPanel(slot, 1).setFrame(63, kind, true);
						getPanel(slot, 1).bounds.centerIn(getPanel(slot, 1).bounds, false);
						return;
					case 4:
						getPanel(slot, 1).setFrame(61, kind, true);
						getPanel(slot, 1).bounds.centerIn(getPanel(slot, 1).bounds, false);
						setPaused(slot, true);
						Viewport.slots[index].state = 2;
						Viewport.slots[index].startTimer();
						Viewport.slots[index].subState = GameCanvas.addStar(getPanel(slot, 0));
						Viewport.slots[index].targetKind = GameCanvas.addStar(getPanel(slot, 1));
						return;
					default:
						return;
				}
			// In state 3, at cell 8 the target goes to state 5 and the cell is pinned to 8, so the
			// next advance reaches 9, which state 5 handles.
			case 3:
				switch (cell) {
					case 5:
						setOffset(slotTypes[slot], slotOffsetX[slot], Viewport.slots[index].posY);
						getPanel(slot, 1).setFrame(61, kind, true);
						return;
					case 6:
						getPanel(slot, 0).setFrame(61, kind, true);
						return;
					case 7:
						getPanel(slot, 0).setFrame(61, kind, true);
						return;
					case 8:
						getPanel(slot, 0).setFrame(61, kind, true);
						Viewport.slots[index].state = 5;
						setSlotValue(slotTypes[slot], 8);
						return;
					default:
						return;
				}
			// State 4 ends at cell 8, paused in state 6 with the target's timer restarted.
			case 4:
				switch (cell) {
					case 5:
						setOffset(slotTypes[slot], slotOffsetX[slot], Viewport.slots[index].posY);
						getPanel(slot, 1).setFrame(61, kind, true);
						return;
					case 6:
						getPanel(slot, 0).setFrame(61, kind, true);
						return;
					case 7:
						getPanel(slot, 0).setFrame(61, kind, true);
						return;
					case 8:
						getPanel(slot, 0).setFrame(61, kind, true);
						setPaused(slot, true);
						Viewport.slots[index].state = 6;
						Viewport.slots[index].startTimer();
						Viewport.slots[index].targetKind = GameCanvas.addStar(getPanel(slot, 0));
						return;
					default:
						return;
				}
			// State 5 removes the target at cell 11; a kind of 7 or more costs a life and resets
			// the streak.
			case 5:
				if (cell == 9) {
					setOffset(slotTypes[slot], slotOffsetX[slot], Viewport.slots[index].posY);
					getPanel(slot, 0).setFrame(64, kind, true);
					return;
				}
				if (cell == 11) {
					getPanel(slot, 0).setFrame(64, kind, true);
					Viewport.removeSlot(index);
					if (kind >= 7) {
						Viewport.lives--;
						Viewport.hitStreak = 0;
						((Box) GameCanvas.getStar(59, GameConfig.livesStar))
								.setText(new StringBuffer().append(Viewport.lives).append("").toString().getBytes());
						// With no lives left, the game enters state 17 with 100 and saves the
						// score when it matches or beats the saved score and is non-zero;
						// otherwise it enters with 99.
						if (Viewport.lives == 0) {
							if (Viewport.displayScore >= RecordStoreManager.score && Viewport.displayScore != 0) {
								game.enterState((byte) 17, 100);
								RecordStoreManager.score = (short) Viewport.displayScore;
								RecordStoreManager.saveRecords();
								return;
							}
							game.enterState((byte) 17, 99);
							return;
						}
					}
				}
				break;
			case 7: {
				// The bonus is 10, raised to 10 + 5 * (streak / 5) for kind 7 or more on a
				// non-zero streak divisible by 5 (a streak of 10 gives 20); lower kinds show and
				// subtract 10.
				int bonus = 10;
				if (kind >= 7 && Viewport.hitStreak != 0 && Viewport.hitStreak % 5 == 0) {
					bonus = 10 + 5 * (Viewport.hitStreak / 5);
				}
				getButton(slot, 0).setText(
						new StringBuffer().append(kind >= 7 ? "+" : "-").append(bonus).toString().getBytes());
				if (cell == 12) {
					Viewport.showScore(Viewport.displayScore + (kind >= 7 ? bonus : -10));
					setOffset(slotTypes[slot], slotOffsetX[slot], Viewport.slots[index].posY);
					getPanel(slot, 0).setFrame(63, kind, true);
					SliderControl.instance.handleAction(3);
					return;
				}
				if (cell == 13) {
					SliderControl.instance.handleAction(2);
					return;
				}
				if (cell == 14) {
					getPanel(slot, 0).setFrame(63, kind, true);
					Viewport.removeSlot(index);
					GameState.finished = false;
					SliderControl.instance.handleAction(3);
					// Cell 14 starts the next round when the stage is not 6 and the score has
					// reached 250 * (stage + 1), e.g. 500 for stage 1.
					if (Viewport.stage != 6 && Viewport.displayScore >= 250 * (Viewport.stage + 1)) {
						game.startGameRound();
					}
				}
				break;
			}
			default:
				break;
		}
	}

	private static final void drawBattleOne(int slot, int cell) {
		drawBattle(slot, cell);
	}

	private static final void drawBattleTwo(int slot, int cell) {
		drawBattle(slot, cell);
	}

	private static final void drawBattleThree(int slot, int cell) {
		drawBattle(slot, cell);
	}

	private static final void drawBattleFour(int slot, int cell) {
		drawBattle(slot, cell);
	}

	private static final void drawSetup(int slot, int cell) {
		// Places the two panels at Viewport's cloud positions and starts a new timer (100, id 81)
		// on each rebuild.
		Sprite first = getPanel(slot, 0);
		first.bounds.moveTo(Viewport.cloudX, first.bounds.top);
		GameCanvas.addStar(first);
		Sprite second = getPanel(slot, 1);
		second.bounds.moveTo(Viewport.secondCloudX, second.bounds.top);
		GameCanvas.addStar(second);
		Dialog.start(Dialog.create(100, 81, true));
	}

	private static final void drawColors(int slot, int cell) {
		// Sets the four label colours; nothing else changes per cell.
		getLabel(slot, 0).setColor(3422035);
		getLabel(slot, 1).setColor(0);
		getLabel(slot, 2).setColor(0);
		getLabel(slot, 3).setColor(8483984);
	}

	private static final void drawBattleFive(int slot, int cell) {
		drawBattle(slot, cell);
	}

	private static final void drawBattleSix(int slot, int cell) {
		drawBattle(slot, cell);
	}

	private static final void drawGrid(int slot, int cell) {
		// Clips panels 0 to 9 to x 7 to 233 and y 0 to 320 and registers them; the last one is
		// hidden.
		Rect clip = new Rect(7, 0, 233, 320);
		byte index;
		for (index = 0; index < 9; index++) {
			FrameSprite frame;
			(frame = getPanel(slot, index)).setClip(clip);
			GameCanvas.addStar(frame);
		}
		FrameSprite last = getPanel(slot, index);
		Sprite sprite = last;
		last.setClip(clip);
		sprite.setVisible(false);
		GameCanvas.addStar(sprite);
	}

	private static final void drawCounter(int slot, int cell) {
		// Cells 9 and 16 loop back to 0. From 17 on, phase 0 loops back to 0; otherwise the last
		// cell returns to 17, so cells from 18 repeat, with panel 0 hidden on odd offsets past 17
		// (18 hidden, 19 shown). Cell 13 pauses.
		if (cell == 9 || cell == 16) {
			GameCanvas.addStar(getPanel(slot, 0));
			setSlotValue(73, -1);
		}
		if (cell >= 17) {
			if (GameState2.instance.phase == 0) {
				GameCanvas.addStar(getPanel(slot, 0));
				setSlotValue(73, -1);
			} else {
				if (cell == slotLimits[slot] - 1) {
					setSlotValue(73, 17);
				}
				GameCanvas.addStar(getPanel(slot, 0));
			}
		}
		byte handle;
		// Stops the slot's timer and starts one with the same id and GameState2's tickDelay;
		// slotHandles is left unchanged.
		Dialog.stop(handle = slotHandles[slot]);
		Dialog.start(Dialog.create(GameState2.instance.tickDelay, Dialog.getId(handle), false));
		if (cell > 17 && (cell - 17) % 2 == 1) {
			getPanel(slot, 0).setVisible(false);
		}
		GameCanvas.addStar(getPanel(slot, 0));
		if (cell == 13) {
			setPaused(slot, true);
		}
	}

	private static final void drawPanel(int slot, int cell) {
		// Clips panel 0 like drawGrid, registers it and pauses.
		getPanel(slot, 0).setClip(new Rect(7, 0, 233, 320));
		GameCanvas.addStar(getPanel(slot, 0));
		setPaused(slot, true);
	}

	private static final void drawFields(int slot, int cell) {
		GameCanvas.addStar(getButton(slot, 0));
		GameCanvas.addStar(getPanel(slot, 0));
		GameCanvas.addStar(getButton(slot, 1));
		GameCanvas.addStar(getPanel(slot, 1));
		GameCanvas.addStar(getButton(slot, 2));
		GameCanvas.addStar(getPanel(slot, 2));
		GameCanvas.addStar(getPanel(slot, 3));
	}

	private static final void drawHeader(int slot, int cell) {
		// Removes its own slot on the last cell; even cells before that reset the text.
		if (cell == slotLimits[slot] - 1) {
			removeSlot(75);
			return;
		}
		if (cell % 2 == 0) {
			getButton(slot, 0).setText(ResourceLoader.getBytes(102));
		}
	}

	private static final void drawSkillSlot(int slot, int cell) {
		// At cells 1, 8, 16 and 24, slot 76 restarts from -1 and resumes; at 4, 12, 20 and 28 it
		// jumps to its last cell with a rebuild. Four boxes show GameState2.slotValues plus 1 over
		// panels 0 to 3.
		if (cell == 1 || cell == 8 || cell == 16 || cell == 24) {
			setSlotValue(76, -1);
			setPaused(indexOfType(76), false);
		}
		if (cell == 4 || cell == 12 || cell == 20 || cell == 28) {
			setSlotValueAndRelayout(76, ResourceLoader.getGroupCount(76) - 1);
		}
		for (int i = 0; i < 4; i++) {
			Sprite panel = getPanel(slot, i);
			addWidget(slot, new Box(panel.bounds,
					Utf8.toBytes(new StringBuffer().append(GameState2.slotValues[i] + 1).append("").toString()),
					(byte) 6, (byte) 1, panel.layer));
			if (i == 0) {
				GameCanvas.addStar(panel);
			}
		}
		getLabel(slot, 0).setColor(0);
		getLabel(slot, 1).setColor(3422035);
		// On the last cell, the blink count becomes -1, the cell is pinned at 22 and key 87 is
		// posted.
		if (cell == slotLimits[slot] - 1) {
			GameState2.instance.blinkCount = -1;
			setSlotValue(77, 22);
			KeyState.post(87);
		}
		// Replaces the timer with one of beltDelay, keeping the id and storing the new handle.
		int id = Dialog.getId(slotHandles[slot]);
		Dialog.stop(slotHandles[slot]);
		slotHandles[slot] = (byte) Dialog.create(GameState2.instance.beltDelay, id, false);
		Dialog.start(slotHandles[slot]);
	}

	private static final void drawPrompt(int slot, int cell) {
		// Adds slots 77 and 76 only once, both at the top of panel 0.
		short top = (short) getPanel(slot, 0).bounds.top;
		if (!isActive((byte) 77)) {
			addSlot((byte) 77);
			setOffset(77, 0, top);
			addSlot((byte) 76);
			setOffset(76, 0, top);
		}
	}

	private static final void drawPickedSkill(int slot, int cell) {
		// Shows a level picked from slot 77's cell: up to 4 uses slotValues[0], up to 12 [1], up
		// to 20 [2], and otherwise [3], each plus 1; cell 10 uses [1]. At the second-to-last cell
		// it pauses type 76, which is this slot's own type.
		if (cell == slotLimits[slot] - 1) {
			setPaused(slot, true);
			return;
		}
		short value;
		byte level;
		if ((value = slotValues[indexOfType(77)]) <= 4) {
			level = (byte) (GameState2.slotValues[0] + 1);
		} else if (value <= 12) {
			level = (byte) (GameState2.slotValues[1] + 1);
		} else if (value <= 20) {
			level = (byte) (GameState2.slotValues[2] + 1);
		} else {
			level = (byte) (GameState2.slotValues[3] + 1);
		}
		Sprite panel = getPanel(slot, 0);
		addWidget(slot, new Box(panel.bounds,
				Utf8.toBytes(new StringBuffer().append(level).append("").toString()), (byte) 6, (byte) 1,
				panel.layer));
		if (cell == slotLimits[slot] - 2) {
			setPaused(indexOfType(76), true);
		}
	}

	private static final void drawLink(int slot, int cell) {
		// Copies the frame of slot 56's first star into a new sprite, placed at the same x
		// relative to this slot's offset as the source has relative to slot 56's offset.
		FrameSprite source = (FrameSprite) GameCanvas.getStar(56, 0);
		FrameSprite copy = new FrameSprite((short) 0, (short) 0, source.imageIndex, (byte) 0);
		Sprite sprite = copy;
		copy.setFrame(source.imageIndex, source.frameIndex, true);
		sprite.moveTo(getOffsetX(slot) + source.bounds.left - getOffsetX(indexOfType(56)), source.bounds.top);
		addWidget(slot, sprite);
	}

	private static final void drawChoice(int slot, int cell) {
		int menu;
		int selected;
		// Forward mode uses the current page and row, reverse mode the saved ones. Panels beyond
		// the menu length, up to panel 5, are hidden, so length 4 hides panels 5 and 4.
		if ((reverseMask & 1 << slot) == 0) {
			menu = GameConfig.pageIndex;
			selected = GameConfig.menuRow;
		} else {
			menu = GameConfig.savedPage;
			selected = GameConfig.savedSelection;
		}
		for (int i = 0; i < GameTables.menuTextIds[menu].length; i++) {
			FrameSprite frame = getPanel(slot, i);
			if (i == selected) {
				frame.setImage(65563, false);
			}
			byte[] text = Utf8.copy(ResourceLoader.getBytes(GameTables.menuTextIds[menu][i]));
			Rect rect;
			(rect = new Rect(frame.bounds)).resize(-8, 0);
			addWidget(slot, new Box(rect, text, (byte) 6, (byte) 1, (byte) 0));
		}
		for (int i = 5 - GameTables.menuTextIds[menu].length; i >= 0; i--) {
			getPanel(slot, GameTables.menuTextIds[menu].length + i).setVisible(false);
		}
		// Forward mode replaces slot 9 with slot 10 at cell 7 + length - 1. Reverse mode acts at
		// cell 0: it starts a round for transition 33, sets up the queued menu for 12, or
		// otherwise moves to transitionState.
		if ((reverseMask & 1 << slot) == 0) {
			if (cell == 7 + GameTables.menuTextIds[menu].length - 1) {
				removeSlot(9);
				addSlot((byte) 10);
				return;
			}
		} else if (cell == 0) {
			if (GameConfig.transitionState == 33) {
				game.startGameRound();
				return;
			}
			if (GameConfig.transitionState == 12) {
				game.setupMenuLayout(GameConfig.queuedPromptStyle, GameConfig.queuedPromptText, GameConfig.queuedPromptLeftLabel,
						GameConfig.queuedPromptAcceptState, GameConfig.queuedPromptAcceptVia, GameConfig.queuedPromptRightLabel, GameConfig.queuedPromptBackState,
						GameConfig.queuedPromptBackVia, GameConfig.transitionVia);
				return;
			}
			game.setStateVia(GameConfig.transitionState, GameConfig.transitionVia);
		}
	}

	private static final void drawIntro(int slot, int cell) {
		// Sets the palette and text 121, with scroll panels from index 2.
		getLabel(slot, 0).setColor(16777215);
		getLabel(slot, 1).setColor(15894449);
		getLabel(slot, 2).setColor(14953291);
		getLabel(slot, 3).setColor(15894449);
		getLabel(slot, 4).setColor(14953291);
		Box button;
		(button = getButton(slot, 0)).setText(121);
		bindButtons(1, button, slot, 2);
	}

	private static final void drawConfirm(int slot, int cell) {
		// Sets the palette and text 118, with scroll panels from index 2.
		getLabel(slot, 0).setColor(15894449);
		getLabel(slot, 1).setColor(14953291);
		getLabel(slot, 2).setColor(15894449);
		getLabel(slot, 3).setColor(14953291);
		Box button;
		(button = getButton(slot, 0)).setText(118);
		bindButtons(1, button, slot, 2);
	}

	private static final void drawHint(int slot, int cell) {
		// Registers panel 0 only on the last cell.
		if (cell == slotLimits[slot] - 1) {
			GameCanvas.addStar(getPanel(slot, 0));
		}
	}

	private static final void drawDone(int slot, int cell) {
		// Pauses on every rebuild, so the slot stays on the cell it was built at.
		setPaused(slot, true);
	}
}
