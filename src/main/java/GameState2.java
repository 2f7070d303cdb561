/**
 * Runs one timed round of a belt game. A one-second clock tick lowers secondsLeft and
 * distanceLeft, spending distance in proportion to level, and ends the round by posting 85 or 86,
 * starting nextRound in the second case. Number keys that match the front of the slotValues queue
 * raise level and score, while the belt step lowers level when the front went unmatched, then
 * shifts the queue. The scroll tick moves three rows of sprites, a chooser sprite and an extra
 * sprite by the step sizes that changeLevel keeps in line with level. reset and start prepare a
 * round, update runs on each pass, stop ends the timers, and the shared object is reached through
 * instance.
 */
public final class GameState2 {
    /**
     * Read once, when the object is built, so group 74 must already be loadable. pickChoice draws
     * from 0..choiceCount-1.
     */
    public final byte choiceCount = (byte)ResourceLoader.getGroupCount(74);
    /**
     * Handles returned by Dialog.create, where -1 means none is held. stop and updateClock test
     * this before stopping the alarm and warning timers.
     */
    public int speedTimer = -1;
    public int clockTimer = -1;
    public int blinkTimer = -1;
    public int alarmTimer = -1;
    public int warningTimer = -1;
    public byte choice;
    public boolean choosing;
    public byte row1Step;
    public byte row2Step;
    public byte row3Step;
    public byte level;
    public int tickDelay;
    public int round;
    public int secondsLeft;
    /**
     * These are the units update subtracts. Thirty seconds at level 15 gives 30*1000*15*1000/36 =
     * 12,500,000, which is exactly what the clock ticks consume at that level, at 416,666 per
     * second.
     */
    public int totalDistance;
    public int distanceLeft;
    public short currentX;
    public short targetX;
    /**
     * A timestamp, not a duration. update measures distance from it, and accumulateTime pushes it
     * forward by the time since markStart, so that gap is not counted.
     */
    public long elapsedMs;
    public long markTime;
    public short score;
    public short pixelSpan;
    public short startX;
    /**
     * Queue of four target values. Index 0 is the one the keys are matched against, and
     * rollSlotValues shifts the queue left.
     */
    public static byte[] slotValues = new byte[4];
    /**
     * pendingAction marks that the front value was already hit, which blocks a second hit and the
     * miss at the belt step. prevPending keeps that flag for the value just shifted out, and the
     * chooser test at sprite 73/0 reads it.
     */
    public boolean pendingAction;
    public boolean prevPending;
    public short beltDelay;
    /**
     * Frame counters for the blink and alarm sequences; -1 means idle.
     */
    public byte blinkCount = -1;
    public byte alarmCount = -1;
    public boolean pendingChoice;
    /**
     * Phase is 0 when idle. It becomes 1 or 2 once the chooser nears sprite 73/0, chosen by
     * prevPending.
     */
    public byte phase;
    public static GameState2 instance;

    /**
     * level stays within 5..30. A step that would leave the range from an edge is ignored
     * entirely, so tickDelay and the step sizes do not drift.
     */
    public final void changeLevel(byte delta) {
        if (this.level == 5 && delta < 0 || this.level == 30 && delta > 0) {
            return;
        }
        this.level = (byte)(this.level + delta);
        // A step that overshoots from inside the range is clamped: 25 + 10 gives 30, while
        // tickDelay and the steps still move by one call's amount.
        if (this.level < 5) {
            this.level = 5;
        } else if (this.level > 30) {
            this.level = 30;
        }
        // tickDelay moves opposite to level, by 20 per call, whatever the size of the step.
        this.tickDelay = delta < 0 ? this.tickDelay + 20 : this.tickDelay - 20;
        if (delta > 0) {
            // row1Step rises only when the new level is an even distance from 5. With steps of ±5
            // from level 15, it goes up entering 20 and down entering 15.
            if ((this.level - 5) % 2 != 0) {
                this.row1Step = (byte)(this.row1Step + 1);
            }
        } else if ((this.level - 5) % 2 == 0) {
            this.row1Step = (byte)(this.row1Step - 1);
        }
        // row2Step and row3Step change on every call, so they track the level count. row2Step is
        // also a divisor later and must not reach 0.
        this.row2Step = (byte)(this.row2Step + (delta > 0 ? 1 : -1));
        // Over levels 5..30 in steps of 5, row2Step runs 3..8, row3Step runs 5..15 and tickDelay
        // runs 230 down to 130.
        this.row3Step = (byte)(this.row3Step + (delta > 0 ? 2 : -2));
        ((Box)GameCanvas.getStar(72, 4)).setText(Utf8.toBytes(new StringBuffer().append(this.level).append("").toString()));
    }

    public final void updateClock() {
        // For example, 65 seconds formats as 01:05. Padding is added only below 10.
        byte seconds = (byte)(this.secondsLeft % 60);
        byte minutes = (byte)(this.secondsLeft / 60);
        ((Box)GameCanvas.getStar(72, 0)).setText(Utf8.toBytes(new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(':').append(seconds < 10 ? "0" : "").append(seconds).toString()));
        // From 5 seconds down this runs on each clock tick. The warning timer is stopped and
        // recreated every second, so only one handle is held.
        if (this.secondsLeft <= 5) {
            if (this.warningTimer >= 0) {
                Dialog.stop(this.warningTimer);
                this.warningTimer = -1;
            }
            this.warningTimer = Dialog.create(200, 88, true);
            Dialog.start(this.warningTimer);
        }
    }

    public final void updateBarHeight() {
        // Round 0 gives 180, and each round removes 20. From round 7, where 180 - 140 = 40, it is
        // held at 50.
        this.beltDelay = (short)(180 - 20 * this.round);
        if (this.beltDelay < 50) {
            this.beltDelay = 50;
        }
    }

    public final void addScore(int points) {
        this.score = (short)(this.score + points);
        ((Box)GameCanvas.getStar(72, 2)).setText(Utf8.toBytes(new StringBuffer().append(this.score).append("").toString()));
    }

    private final void placeMarker() {
        // Distances are compared in units of 100000. totalDistance must be at least 100000, or
        // unitsTotal is 0 and the division throws.
        int unitsLeft = this.distanceLeft / 100000;
        int unitsTotal = this.totalDistance / 100000;
        FrameSprite marker = (FrameSprite)GameCanvas.getStar(72, 5);
        // Multiplying before dividing keeps precision. With 125 units in total, 62 left and
        // pixelSpan 200, the marker sits 62*200/125 = 99 pixels right of startX. A full distance
        // puts it at startX + pixelSpan.
        marker.bounds.moveTo(this.startX + unitsLeft * this.pixelSpan / unitsTotal, marker.bounds.top);
    }

    public final void reset() {
        this.level = 15;
        this.tickDelay = 190;
        this.row1Step = 2;
        this.row2Step = 5;
        this.row3Step = 9;
        this.choice = -1;
        this.choosing = false;
        this.secondsLeft = 30;
        // Uses the level just set, so this is 12,500,000, which placeMarker sees as 125 units.
        this.totalDistance = this.secondsLeft * 1000 * this.level * 1000 / 36;
        this.distanceLeft = this.totalDistance;
        this.syncX();
        for (int i = 0; i < 4; ++i) {
            GameState2.slotValues[i] = (byte)Rng.abs(Rng.nextInt() % 9);
        }
        this.pendingAction = false;
        this.prevPending = false;
        this.round = 0;
        this.updateBarHeight();
        this.score = 0;
        this.phase = 0;
        this.pendingChoice = false;
    }

    public final void setTargetX(short x) {
        this.targetX = x;
        this.syncX();
    }

    public final void syncX() {
        this.currentX = this.targetX;
    }

    public final void start() {
        // The ids 82, 84 and 83 passed here are the same numbers update tests with KeyState for
        // the scroll step, the clock tick and a new chooser pass.
        this.speedTimer = Dialog.create(220, 82, true);
        Dialog.start(this.speedTimer);
        // Baseline for the distance counted by the first clock tick.
        this.elapsedMs = System.currentTimeMillis();
        this.clockTimer = Dialog.create(1000, 84, true);
        Dialog.start(this.clockTimer);
        // Only created here. update starts it on the first hit or belt step, so no chooser pass
        // begins before then.
        this.blinkTimer = Dialog.create(6000, 83, true);
        // startX and pixelSpan must be set before placeMarker at the end. Subtracting the marker's
        // width keeps the marker inside sprite 72/6 at both ends.
        this.startX = (short)((FrameSprite)GameCanvas.getStar(72, 6)).bounds.left;
        this.pixelSpan = (short)(((FrameSprite)GameCanvas.getStar(72, 6)).bounds.width() - ((FrameSprite)GameCanvas.getStar(72, 5)).bounds.width());
        // Called through the static instance, which must be set before start runs.
        GameState2.instance.updateClock();
        ((Box)GameCanvas.getStar(72, 2)).setText(Utf8.toBytes(new StringBuffer().append(this.score).append("").toString()));
        ((Box)GameCanvas.getStar(72, 4)).setText(Utf8.toBytes(new StringBuffer().append(this.level).append("").toString()));
        FrameSprite chooser = (FrameSprite)GameCanvas.getStar(74, 0);
        // Parks the chooser with its right edge at x 7, the spot that scrolled sprites wrap to.
        // Slot 74 stays paused until a key-83 pass.
        chooser.moveTo(7 - chooser.bounds.width(), chooser.bounds.top);
        SlotBoard.setPaused(SlotBoard.indexOfType(74), true);
        FrameSprite extraSprite = (FrameSprite)GameCanvas.getStar(71, 9);
        if (extraSprite.visible) {
            extraSprite.setVisible(false);
        }
        ((FrameSprite)GameCanvas.getStar(72, 1)).setImage(327751, true);
        ((FrameSprite)GameCanvas.getStar(72, 3)).setImage(524359, true);
        SlotBoard.setSlotValue(73, -1);
        if (SlotBoard.isPaused((byte)73)) {
            SlotBoard.setPaused(SlotBoard.indexOfType(73), false);
        }
        SlotBoard.setSlotValue(77, 0);
        // Needs totalDistance of at least 100000, as reset or nextRound leave it.
        this.placeMarker();
    }

    public final void stop() {
        Dialog.stop(this.speedTimer);
        Dialog.stop(this.clockTimer);
        Dialog.stop(this.blinkTimer);
        // Only the alarm and warning handles are tested and reset to -1, because those are created
        // and dropped during play.
        if (this.alarmTimer >= 0) {
            Dialog.stop(this.alarmTimer);
            this.alarmTimer = -1;
        }
        if (this.warningTimer >= 0) {
            Dialog.stop(this.warningTimer);
            this.warningTimer = -1;
        }
    }

    public final void rollSlotValues() {
        for (int i = 1; i < 4; ++i) {
            // Shifts left, so [3,7,1,5] becomes [7,1,5,x], where x is newly drawn.
            GameState2.slotValues[i - 1] = GameState2.slotValues[i];
        }
        GameState2.slotValues[3] = (byte)Rng.abs(Rng.nextInt() % 9);
        // The hit flag moves to prevPending, so the new front value starts unhit.
        this.prevPending = this.pendingAction;
        this.pendingAction = false;
    }

    private final void onHit() {
        this.changeLevel((byte)5);
        this.addScore(10);
    }

    private final void onMiss() {
        this.changeLevel((byte)-5);
    }

    private final byte pickChoice() {
        byte candidate;
        // retry until a non-negative value different from the current choice comes up
        while ((candidate = (byte)(Rng.nextInt() % this.choiceCount)) < 0 || this.choice == candidate) {
        }
        return candidate;
    }

    private final void nextRound() {
        ++this.round;
        this.updateBarHeight();
        this.secondsLeft = 30;
        // Distance follows the round, not level: it uses min(15+round, 30). Round 1 gives
        // 30*1000*16*1000/36 = 13,333,333, so staying at level 15 no longer covers it in 30
        // seconds. The largest product, 900,000,000, still fits in an int.
        this.totalDistance = this.secondsLeft * 1000 * (15 + this.round > 30 ? 30 : 15 + this.round) * 1000 / 36;
        this.distanceLeft = this.totalDistance;
        ((FrameSprite)GameCanvas.getStar(72, 1)).setImage(327751, true);
        ((FrameSprite)GameCanvas.getStar(72, 3)).setImage(524359, true);
    }

    public final void markStart() {
        this.markTime = System.currentTimeMillis();
    }

    public final void accumulateTime() {
        this.elapsedMs += System.currentTimeMillis() - this.markTime;
    }

    public final void update() {
        FrameSprite sprite;
        FrameSprite extraSprite;
        FrameSprite otherSprite;
        int newX;
        if (KeyState.isSet(84)) {
            --this.secondsLeft;
            this.updateClock();
            long now = System.currentTimeMillis();
            // distance covered since the last tick at the current speed
            int covered = (int)((now - this.elapsedMs) * this.level * 1000L) / 36;
            // At level 15, 1000 ms gives 15,000,000/36 = 416,666. The cast to int happens before
            // the division by 36.
            this.distanceLeft -= covered;
            if (covered > 0) {
                // When the result is 0 the timestamp is kept, so short intervals add up instead of
                // being lost.
                this.elapsedMs = now;
            }
            if (this.secondsLeft == 0) {
                if (this.warningTimer >= 0) {
                    Dialog.stop(this.warningTimer);
                    this.warningTimer = -1;
                    // 88 is the warning timer's id, so its pending flag is cleared along with the
                    // timer.
                    KeyState.clear(88);
                }
                // Time ran out. 85 is posted when more than one 100000 unit is still left;
                // otherwise 86 is posted and a new round starts.
                if (this.distanceLeft > 100000) {
                    KeyState.post(85);
                } else {
                    KeyState.post(86);
                    this.nextRound();
                }
            } else if (this.distanceLeft <= 100000) {
                if (this.warningTimer >= 0) {
                    Dialog.stop(this.warningTimer);
                    this.warningTimer = -1;
                    KeyState.clear(88);
                }
                this.addScore(this.secondsLeft);
                this.alarmCount = 0;
                this.alarmTimer = Dialog.create(200, 90, true);
                Dialog.start(this.alarmTimer);
                KeyState.post(86);
                this.nextRound();
            }
            // Runs after nextRound, so a finished round shows the marker back at full distance.
            this.placeMarker();
        }
        // Keys 1..9 map to slot values 0..8. A hit counts only while the slot-77 value is 22..28,
        // and only once per slot. The belt's step (87) moves the queue on even in the pass of a key.
        if (KeyState.isSet(1 + GameState2.slotValues[0]) && !this.pendingAction) {
            if (SlotBoard.slotValues[SlotBoard.indexOfType(77)] >= 22 && SlotBoard.slotValues[SlotBoard.indexOfType(77)] <= 28) {
                this.onHit();
                this.pendingAction = true;
                // Each hit restarts the three-frame blink of sprite 77/0.
                this.blinkCount = 0;
                if (!Dialog.isRunning(this.blinkTimer)) {
                    Dialog.start(this.blinkTimer);
                }
            }
        }
        if (KeyState.isSet(87)) {
            if (!this.pendingAction) {
                this.onMiss();
            }
            this.rollSlotValues();
            if (!Dialog.isRunning(this.blinkTimer)) {
                Dialog.start(this.blinkTimer);
            }
        }
        // Group 71 holds three rows of three sprites, indices 0..8, moving at row1Step, row2Step and
        // row3Step. Index 9 is the extra sprite handled below.
        if (KeyState.isSet(82)) {
            int index = 0;
            for (int row = 0; row < 3; ++row) {
                sprite = (FrameSprite)GameCanvas.getStar(71, index);
                newX = sprite.bounds.left + this.row1Step;
                // Wrap example: width 30, left 230 and step 5 give 235, then -30 + 7 + 5 = -18,
                // which keeps the overshoot. The frame goes 1 to 0 and 0 to 1, so frames 0 and 1
                // alternate on each wrap.
                if (newX >= 233) {
                    sprite.setFrame(69, (short)(sprite.frameIndex - 1 < 0 ? 1 : sprite.frameIndex - 1), true);
                    newX = -sprite.bounds.width() + 7 + (newX - 233);
                }
                sprite.moveTo(newX, sprite.bounds.top);
                ++index;
            }
            int row = 0;
            while (row < 3) {
                sprite = (FrameSprite)GameCanvas.getStar(71, index);
                newX = sprite.bounds.left + this.row2Step;
                if (newX >= 233) {
                    sprite.setFrame(68, (short)(sprite.frameIndex - 1 < 0 ? 1 : sprite.frameIndex - 1), true);
                    newX = -sprite.bounds.width() + 7 + (newX - 233);
                }
                sprite.moveTo(newX, sprite.bounds.top);
                ++index;
                ++row;
            }
            row = 0;
            while (row < 3) {
                sprite = (FrameSprite)GameCanvas.getStar(71, index);
                newX = sprite.bounds.left + this.row3Step;
                if (newX >= 233) {
                    sprite.setFrame(67, (short)(sprite.frameIndex - 1 < 0 ? 1 : sprite.frameIndex - 1), true);
                    newX = -sprite.bounds.width() + 7 + (newX - 233);
                }
                sprite.moveTo(newX, sprite.bounds.top);
                ++index;
                ++row;
            }
            // The chooser moves at row3Step, the same speed as the third row.
            if (this.choosing) {
                otherSprite = (FrameSprite)GameCanvas.getStar(74, 0);
                int chooserX = otherSprite.bounds.left + this.row3Step;
                if (chooserX >= 233) {
                    // Wrapping ends the pass: the chooser is parked at 7 - width, slot 74 is
                    // paused, and slot 73 is unpaused if phase 1 was still set.
                    otherSprite.moveTo(7 - otherSprite.bounds.width(), otherSprite.bounds.top);
                    SlotBoard.setPaused(SlotBoard.indexOfType(74), true);
                    this.choosing = false;
                    if (this.phase == 1) {
                        SlotBoard.setPaused(SlotBoard.indexOfType(73), false);
                        this.phase = 0;
                    }
                } else {
                    otherSprite.moveTo(chooserX, otherSprite.bounds.top);
                }
                // When the chooser's right edge plus 20 reaches sprite 73/0, phase is decided once
                // per pass, guarded by pendingChoice. It becomes 1 with slot value 10 if the value
                // just shifted out was hit, and 2 with 17 if not.
                if (chooserX + otherSprite.bounds.width() + 20 >= ((FrameSprite)GameCanvas.getStar(73, 0)).bounds.left) {
                    if (this.prevPending && this.pendingChoice) {
                        this.phase = 1;
                        SlotBoard.setSlotValue(73, 10);
                        this.pendingChoice = false;
                    } else if (!this.prevPending && this.pendingChoice) {
                        this.phase = 2;
                        SlotBoard.setSlotValue(73, 17);
                        this.pendingChoice = false;
                    }
                }
                // Once the chooser passes sprite 73/0's right edge, phase returns to 0, first
                // unpausing slot 73 when phase was 1.
                if (chooserX + this.row2Step >= ((FrameSprite)GameCanvas.getStar(73, 0)).bounds.right) {
                    if (this.phase == 1) {
                        SlotBoard.setPaused(SlotBoard.indexOfType(73), false);
                    }
                    this.phase = 0;
                }
            }
            extraSprite = (FrameSprite)GameCanvas.getStar(71, 9);
            if (extraSprite.visible) {
                newX = extraSprite.bounds.left + this.row2Step;
                if (newX >= 233) {
                    extraSprite.setVisible(false);
                    // After the extra sprite leaves, currentX takes targetX, which sets the next
                    // threshold below.
                    this.syncX();
                } else {
                    extraSprite.moveTo(newX, extraSprite.bounds.top);
                }
            }
            // Integer division comes first, so currentX below row2Step gives 0.
            int threshold = this.currentX / this.row2Step * 220;
            // Milliseconds needed to cover distanceLeft at the current level, the inverse of the
            // clock-tick formula: 12,500,000*36/15000 = 30,000 at reset.
            int timeLeft = this.distanceLeft * 36 / (this.level * 1000);
            // For example, currentX 50 and row2Step 5 give 10*220 = 2200. The extra sprite then
            // enters from the left once under 2.2 seconds of distance remain.
            if (timeLeft <= threshold && !extraSprite.visible) {
                extraSprite.moveTo(-extraSprite.bounds.width() + 7, extraSprite.bounds.top);
                extraSprite.visible = true;
            }
            // Counts 0, 1 and 2 show the first, second and first image, then -1 stops the
            // sequence, for three scroll ticks in all.
            if (this.blinkCount > -1) {
                sprite = (FrameSprite)GameCanvas.getStar(77, 0);
                sprite.setImage(this.blinkCount % 2 == 0 ? 131143 : 65607, true);
                ++this.blinkCount;
                if (this.blinkCount == 3) {
                    this.blinkCount = -1;
                }
            }
        }
        // A new pass starts only when none is running, and pickChoice never repeats the previous
        // choice.
        if (KeyState.isSet(83) && !this.choosing) {
            this.choice = this.pickChoice();
            SlotBoard.setPaused(SlotBoard.indexOfType(74), false);
            SlotBoard.setSlotValueAndRelayout(74, this.choice);
            this.choosing = true;
            this.pendingChoice = true;
        }
        if (KeyState.isSet(90)) {
            otherSprite = (FrameSprite)GameCanvas.getStar(72, 3);
            // Counts 0..3 alternate the two images, ending on the image that start sets. After the
            // fourth frame the timer is stopped and the count is reset.
            otherSprite.setImage(this.alarmCount % 2 == 0 ? 458823 : 524359, true);
            ++this.alarmCount;
            if (this.alarmCount > 3) {
                Dialog.stop(this.alarmTimer);
                this.alarmTimer = -1;
                this.alarmCount = -1;
            }
        }
        if (KeyState.isSet(88)) {
            otherSprite = (FrameSprite)GameCanvas.getStar(72, 1);
            // Rebuilds an id from the current frameIndex. When it equals the first of the two ids
            // the image switches to the other; otherwise it goes back to the first, so each
            // warning tick toggles it.
            int imageId = 71 + (otherSprite.frameIndex + 1) * 65536;
            otherSprite.setImage(imageId == 327751 ? 393287 : 327751, true);
        }
    }

    public static final void clearInstance() {
        GameState2.instance = null;
    }

}
