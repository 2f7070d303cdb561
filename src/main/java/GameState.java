/**
 * Moves one board slot's object through numbered states (0 to 7), while static fields hold the
 * counters shared by all slots. Viewport.spawnSlot picks a column that no slot's hitTest rejects
 * and calls startAt, which takes the next queue position from activeCount and re-arms the spawn
 * timer while free slots remain. startTimer and cancelTimer own timerId, a repeating Dialog timer
 * created with the id that update polls through KeyState for this slot. On each tick, update moves
 * this slot's sprites and records the result: state 3 after a landing, 7 after a catch by the
 * slider or 5 after a miss, plus SlotBoard values, finished and the Viewport blink counters.
 */
public final class GameState {
    public byte index;
    public byte state;
    public byte phase;
    public byte targetKind;
    public byte queuePos;
    private int timerId;
    public byte subState;
    public byte variant;
    public short posY;

    public static byte activeCount;
    public static boolean finished;
    public static int retryCount;

    public GameState(int slotType) {
        index = (byte) slotType;
        // A queuePos of -1 means the slot is not queued; removeSlot puts it back to -1 and closes
        // the gap in the other slots' positions.
        queuePos = -1;
        state = 0;
        // 74 is the same top y that startAt restores and that hitTest uses for the probe
        // rectangle.
        posY = 74;
        phase = 0;
    }

    /**
     * Any nonzero state counts, so a slot left in state 3, 5 or 7 stays active and spawnSlot skips
     * it until reset puts it back to 0.
     */
    public final boolean isActive() {
        if (state != 0) return true;
        return false;
    }

    /**
     * spawnSlot keeps drawing columns while any slot returns true here. In state 1 the slot blocks
     * x strictly within one sprite width of its offset: with offset 40 and width 16, x from 25 to
     * 55 exclusive is rejected.
     */
    public final boolean hitTest(int x) {
        int spriteH = ResourceLoader.getSpriteHeight(62, 0);
        int spriteW = ResourceLoader.getSpriteWidth(62, 0);
        switch (state) {
            case 1:
                if (x > SlotBoard.slotOffsetX[SlotBoard.indexOfType(index)] - spriteW
                        && x < SlotBoard.slotOffsetX[SlotBoard.indexOfType(index)] + spriteW) {
                    return true;
                }
                return false;
            case 2:
                // A moving slot has left its offset, so the live sprite bounds are tested against
                // the probe, which runs from (x, 74) to (x + width, 74 + 2 * height).
                Rect bounds = ((Sprite) GameCanvas.sprites[SlotBoard.indexOfType(index)][0]).bounds;
                if (bounds.intersectsRect(x, 74, x + spriteW, 74 + spriteH * 2)) {
                    return true;
                }
                return false;
            case 3:
            case 4:
                // In states 3 and 4 the box is rebuilt from the stored offset and posY, the y
                // saved when the slot stopped.
                Rect hitBox = new Rect(SlotBoard.slotOffsetX[SlotBoard.indexOfType(index)], posY,
                        SlotBoard.slotOffsetX[SlotBoard.indexOfType(index)] + spriteW, posY + spriteH);
                if (hitBox.intersectsRect(x, 74, x + spriteW, 74 + spriteH * 2)) {
                    return true;
                }
                return false;
        }
        return false;
    }

    public final void startAt(int startX) {
        // The position is taken before the increment, so the first slot started in a session gets
        // 0 and the next gets 1.
        queuePos = activeCount;
        activeCount++;
        // Resetting here lets spawnSlot's limit of 10 overlapping picks count afresh for the next
        // spawn.
        retryCount = 0;
        state = 1;
        // Only a nonzero value is cleared, so a slot already at 0 skips the relayout.
        if (SlotBoard.slotValues[SlotBoard.indexOfType(index)] != 0) {
            SlotBoard.setSlotValueAndRelayout(index, 0);
        }
        SlotBoard.setPaused(SlotBoard.indexOfType(index), false);
        SlotBoard.setHidden(index, false);
        // nextInt() % 20 lies between -19 and 19 before Rng.abs; update treats variants below 7
        // differently from 7 and above.
        variant = (byte) Rng.abs(Rng.nextInt() % 20);
        posY = 74;
        SlotBoard.setOffset(index, startX, posY);
        // The spawn event (72, which update polls) is re-armed only while a slot is still free;
        // spawnSlot also refuses when activeCount reaches the slot count.
        if (activeCount < Viewport.slots.length) {
            Dialog.start(Dialog.create(1000, 72, false));
        }
    }

    public final void reset() {
        state = 0;
        // The slot's value goes to one below its limit and the slot is hidden; the next spawn is
        // scheduled with 200 rather than the 1000 used in startAt.
        SlotBoard.setSlotValue(index, SlotBoard.slotLimits[SlotBoard.indexOfType(index)] - 1);
        SlotBoard.setHidden(index, true);
        Dialog.start(Dialog.create(200, 72, false));
    }

    public final void startTimer() {
        // State 2 uses the stage's timing from LevelData; any other state uses a fixed delay of
        // 70.
        int delay = state == 2
                ? LevelData.timings[Viewport.stage]
                : 70;
        // The id is index + 9, so a slot with index 64 gets 73, the same id update tests with
        // KeyState.isSet.
        timerId = Dialog.create(delay, 73 + index - 64, true);
        Dialog.start(timerId);
    }

    public final void cancelTimer() {
        // Setting timerId to -1 after stopping makes a repeated cancel do nothing.
        if (timerId != -1) {
            Dialog.stop(timerId);
            timerId = -1;
        }
    }

    /**
     * Handles the spawn event and this slot's movement timer while it is falling (state 2)
     * or dropping onto the slider (state 6).
     */
    public final void update() {
        // A pending spawn event adds a new slot.
        if (KeyState.isSet(72)) {
            Viewport.spawnSlot();
            KeyState.clear(72);
        }

        // Only this slot's timer event, and only states 2 and 6, get past this point; the spawn
        // check above runs on every call regardless.
        if (!KeyState.isSet(73 + index - 64) || state != 2 && state != 6) {
            return;
        }

        FrameSprite star = (FrameSprite) GameCanvas.getStar(index, subState);

        int delta = 0;
        if (state == 2) {
            // Over four ticks the phases give deltas -1, -1, +1, +1, which sum to zero, while the
            // frame alternates 1, 0, 1, 0.
            switch (phase) {
                case 0:
                    delta = -1;
                    star.setFrame(62, 1, true);
                    phase = 1;
                    break;

                case 1:
                    delta = -1;
                    star.setFrame(62, 0, true);
                    phase = 2;
                    break;

                case 2:
                    delta = 1;
                    star.setFrame(62, 1, true);
                    phase = 3;
                    break;

                case 3:
                    delta = 1;
                    star.setFrame(62, 0, true);
                    phase = 0;
                    break;
            }

            star.shiftBy(delta, LevelData.steps[Viewport.stage]);
            // The targetKind sprite gets the same shift so it moves together with the star.
            Sprite target = (FrameSprite) GameCanvas.getStar(index, targetKind);
            target.shiftBy(delta, LevelData.steps[Viewport.stage]);

            // Overshoot is clamped to 198 and taken off the target too: a star at 203 is set to
            // 198 and the target moves up by 5.
            if (star.bounds.top >= 198) {
                target.bounds.top -= star.bounds.top - 198;
                star.bounds.top = 198;
                cancelTimer();
                state = 3;
                posY = (short) star.bounds.top;
                SlotBoard.setSlotValue(index, 4);
                SlotBoard.setPaused(SlotBoard.indexOfType(index), false);
            }
            return;
        }

        if (state != 6) {
            return;
        }

        Sprite target = (FrameSprite) GameCanvas.getStar(index, targetKind);
        // In state 6 only the target moves, by the fixed step 26 in shiftBy's second argument on
        // each tick.
        target.shiftBy(0, 26);
        // The tolerance is a percentage of barWidth: with FLAG_LEFT set and barWidth 50 it is 18 *
        // 50 / 100 = 9, otherwise 41 * 50 / 100 = 20.
        int tolerance = (SliderControl.instance.hasFlag(SliderControl.FLAG_LEFT) ? 18 : 41);
        tolerance = (short) (tolerance * SliderControl.instance.barWidth / 100);

        if (target.bounds.top < 198) {
            return;
        }

        cancelTimer();
        target.bounds.top = 198;
        // The catch window is open at both ends. With position 100, tolerance 9, smallStep 4 and
        // largeStep 20, a left edge strictly between 105 and 133 counts as a catch.
        if (target.bounds.left > SliderControl.instance.getPosition() + tolerance - SliderControl.instance.smallStep
                && target.bounds.left < SliderControl.instance.getPosition() + tolerance + SliderControl.instance.largeStep
                + SliderControl.instance.smallStep) {
            SlotBoard.setPaused(SlotBoard.indexOfType(index), false);
            state = 7;
            finished = true;
            SlotBoard.setSlotValue(index, 11);
            posY = (short) target.bounds.top;
            SliderControl.instance.handleAction(2);
            // A catch with a variant below 7 clears hitStreak and starts or restarts the slider's
            // hit timer. Higher variants add to the streak, and each fifth one in a row (5, 10,
            // ...) restarts the score blink.
            if (variant < 7) {
                Viewport.hitStreak = 0;
                if (SliderControl.instance.hitTimer == -1) {
                    SliderControl.instance.hitTimer = Dialog.create(200, 80, true);
                    Dialog.start(SliderControl.instance.hitTimer);
                } else {
                    Dialog.reset(SliderControl.instance.hitTimer);
                    SliderControl.instance.hitTickCount = 0;
                }
            } else {
                Viewport.hitStreak++;
                if (Viewport.hitStreak != 0 && Viewport.hitStreak % 5 == 0) {
                    Viewport.scoreBlinkCount = 0;
                    if (Viewport.scoreBlinkTimer == -1) {
                        Viewport.scoreBlinkTimer = Dialog.create(200, 90, true);
                        Dialog.start(Viewport.scoreBlinkTimer);
                    } else {
                        Dialog.reset(Viewport.scoreBlinkTimer);
                    }
                }
            }
        } else {
            state = 5;
            SlotBoard.setSlotValue(index, 8);
            SlotBoard.setPaused(SlotBoard.indexOfType(index), false);
            posY = (short) target.bounds.top;
            // Missing a variant of 7 or above resets livesBlinkCount and starts or restarts the lives
            // blink timer.
            if (variant >= 7) {
                Viewport.livesBlinkCount = 0;
                if (Viewport.livesBlinkTimer == -1) {
                    Viewport.livesBlinkTimer = Dialog.create(200, 88, true);
                    Dialog.start(Viewport.livesBlinkTimer);
                } else {
                    Dialog.reset(Viewport.livesBlinkTimer);
                }
            }
        }
    }
}
