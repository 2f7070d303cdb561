import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The catching game's rules through its own classes: GameState.update resolves a dropped item, Viewport.spawnSlot
 * places new ones. The game runs in state 33; while a case is set up the main loop is held (GameCanvas.paused).
 */
public class CatchRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.openStartMenuRow(2);
        Emulator.waitState(8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(33);
        Viewport.lives = 99; // items keep falling unattended
    }

    /** Waits for a falling item and holds the main loop with it still falling. */
    private static GameState falling() {
        while (true) {
            Emulator.waitFor(() -> Viewport.slots[0].state == 2 || Viewport.slots[1].state == 2, 10000);
            GameCanvas.paused = true;
            // Lets the pass already running finish before the item is read.
            Emulator.sleep(100);
            for (int i = 0; i < 2; i++) {
                if (Viewport.slots[i].state == 2) {
                    // Clears the end-of-stage flag so update resolves the drop.
                    GameState.finished = false;
                    if (!SliderControl.instance.hasFlag(SliderControl.FLAG_LEFT)) {
                        SliderControl.instance.handleAction(0); // face left: a turn, no step
                    }
                    return Viewport.slots[i];
                }
            }
            // Neither item is falling yet, so the loop is released and the wait repeats.
            GameCanvas.paused = false;
        }
    }

    /** Lets the shot item land with its left edge at x; returns its state: 7 caught, 5 missed. */
    private static int drop(GameState item, int x, boolean good) {
        GameState.finished = false;
        // Variant 12 counts as a good item and 3 as a bad one; the boundary is 7.
        item.variant = (byte)(good ? 12 : 3);
        item.state = 6;
        GameCanvas.getStar(item.index, item.targetKind).moveTo(x, 180);
        // The landing event for an item is 73 + (index - 64).
        KeyState.post(73 + item.index - 64);
        item.update();
        return item.state;
    }

    /** A left edge well inside the basket (facing left). */
    private static int basket() {
        // 30% lies inside the 8%..59% window used when facing left.
        return SliderControl.instance.getPosition() + 30 * SliderControl.instance.barWidth / 100;
    }

    private static Box scoreBox() {
        return (Box)GameCanvas.getStar(59, GameConfig.scoreStar);
    }

    @Test
    public void catchWindowDependsOnFacing() {
        GameState item = falling();
        SliderControl c = SliderControl.instance;
        int w = c.barWidth;
        // Facing left the window is (pos + 18% - 10%, pos + 18% + 31% + 10%) of the bar width, open at both ends.
        int low = c.getPosition() + 18 * w / 100 - 10 * w / 100;
        assertEquals(5, drop(item, low, true));
        assertEquals(7, drop(item, low + 1, true));
        GameState.finished = false;
        // Turns the carrier right; the turn alone does not step it.
        c.handleAction(1);
        // Facing right it starts at 41%.
        int high = c.getPosition() + 41 * w / 100 + 31 * w / 100 + 10 * w / 100;
        assertEquals(5, drop(item, high, true));
        assertEquals(7, drop(item, high - 1, true));
        GameCanvas.paused = false;
    }

    @Test
    public void everyFifthGoodCatchScoresMoreAndBlinksTheScore() {
        GameState item = falling();
        int score = Viewport.displayScore;
        // With a streak of 4, the next catch is the fifth, which scores 15 instead of 10.
        Viewport.hitStreak = 4;
        assertEquals(7, drop(item, basket(), true));
        assertEquals(5, Viewport.hitStreak);
        GameCanvas.paused = false;
        Emulator.waitFor(() -> Viewport.displayScore == score + 15, 3000);
        // Adding 10000 and dropping the first digit pads to four digits, e.g. 25 shows as "0025".
        assertEquals(String.valueOf(10000 + score + 15).substring(1), new String(scoreBox().text));
        Emulator.waitFor(() -> scoreBox().font == 5, 2000);
    }

    @Test
    public void badCatchCostsTenNeverBelowZeroAndSwapsTheKeysForFiveSeconds() {
        GameState item = falling();
        // 30 minus 10 leaves 20.
        Viewport.showScore(30);
        assertEquals(7, drop(item, basket(), false));
        assertEquals(0, Viewport.hitStreak);
        GameCanvas.paused = false;
        Emulator.waitFor(() -> Viewport.displayScore == 20 && !GameState.finished, 3000);
        // The carrier blinks, and left now moves it right (a turn first, then a step).
        Emulator.waitFor(() -> !SliderControl.instance.hasFlag(SliderControl.FLAG_DOWN), 1000);
        int pos = SliderControl.instance.getPosition();
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        // The first press turns and the second steps +5 because the keys are swapped.
        assertEquals(pos + 5, SliderControl.instance.getPosition());
        // A second bad catch at 5 points leaves the score and starts the 5 s again.
        item = falling();
        Viewport.showScore(5);
        // 5 minus 10 would go below zero, so the score stays at 5.
        assertEquals(7, drop(item, basket(), false));
        long caught = System.currentTimeMillis();
        GameCanvas.paused = false;
        Emulator.waitFor(() -> SliderControl.instance.hitTimer == -1, 7000);
        // The second bad catch restarts the 5 s, so the swap lasts more than 4.5 s from this
        // point.
        assertTrue(System.currentTimeMillis() - caught > 4500);
        assertEquals(5, Viewport.displayScore);
        assertTrue(SliderControl.instance.hasFlag(SliderControl.FLAG_DOWN));
        pos = SliderControl.instance.getPosition();
        Emulator.press(Emulator.LEFT);
        assertEquals(pos - 5, SliderControl.instance.getPosition());
    }

    @Test
    public void aStageAdvanceEndsTheSwap() {
        GameState item = falling();
        int stage = Viewport.stage;
        // Minus the 10 for the bad catch, this lands exactly on the next stage threshold of 250 *
        // (stage + 1).
        Viewport.showScore(250 * (stage + 1) + 10);
        assertEquals(7, drop(item, basket(), false));
        GameCanvas.paused = false;
        Emulator.waitFor(() -> Viewport.stage == stage + 1, 3000);
        Emulator.waitState(33);
        Emulator.waitFor(() -> SliderControl.instance.hitTimer == -1, 7000);
        int pos = SliderControl.instance.getPosition();
        Emulator.press(Emulator.LEFT);
        assertEquals(pos - 5, SliderControl.instance.getPosition());
    }

    @Test
    public void itemsSpawnWithoutOverlap() {
        falling();
        for (int i = 0; i < Viewport.slots.length; i++) {
            if (Viewport.slots[i].isActive()) {
                Viewport.slots[i].cancelTimer();
                Viewport.removeSlot(i);
            }
        }
        GameState first = Viewport.slots[0], second = Viewport.slots[1];
        int start = Viewport.boardStart, end = Viewport.boardEnd, w = ResourceLoader.getSpriteWidth(62, 0);
        // Leaves the first item two pixels in from the left edge of the board.
        first.startAt(start + 2);
        // No free column: ten clashes, then the spawn is left to a later timer.
        Viewport.boardEnd = start + 2 + w + 2 + 10;
        Viewport.spawnSlot();
        assertFalse(second.isActive());
        assertEquals(0, GameState.retryCount);
        Viewport.boardEnd = end;
        for (int n = 0; n < 5; n++) {
            Viewport.spawnSlot();
            assertTrue(second.isActive());
            int x = SlotBoard.slotOffsetX[SlotBoard.indexOfType(second.index)];
            // Spawns stay at least one item width clear of the first item and inside the board end
            // minus its margin.
            assertTrue(x >= start + 2 + w && x < end - w - 2);
            Viewport.removeSlot(1);
        }
        GameCanvas.paused = false;
    }
}
