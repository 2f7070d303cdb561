import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The catching game as a user plays it: the carrier is driven and fires through the canvas. */
public class CatchGameTest {
    private static String hud(int star) {
        return new String(((Box)GameCanvas.getStar(59, star)).text);
    }

    /**
     * Waits for a falling item of the kind, brings the carrier (facing left) to where the item will land offset px
     * right of its position, and fires until the shot hits.
     */
    private static GameState shoot(boolean good, int offset) {
        SliderControl c = SliderControl.instance;
        while (true) {
            // Waits out the end-of-stage pause, when no item can be shot.
            Emulator.waitFor(() -> !GameState.finished, 5000);
            for (int i = 0; i < Viewport.slots.length; i++) {
                GameState item = Viewport.slots[i];
                int target = SlotBoard.slotOffsetX[SlotBoard.indexOfType(item.index)] - offset;
                // Rounded onto the carrier's 5 px grid from its current position, e.g. position
                // 100 and target 112 gives 110.
                target = c.getPosition() + 5 * Math.round((target - c.getPosition()) / 5f);
                // Skips items not falling (state 2), items of the other kind (variant 7 and up is
                // good) and landing points off the board.
                if (item.state != 2 || item.variant >= 7 != good || target < Viewport.boardStart
                        || target > Viewport.boardEnd - c.barWidth) {
                    continue;
                }
                if (target > c.getPosition()) {
                    Emulator.press(Emulator.RIGHT); // a turn, then steps of 5
                    while (c.getPosition() < target) {
                        Emulator.press(Emulator.RIGHT);
                    }
                }
                // Leftward presses first turn the carrier to face left, then step it.
                while (!c.hasFlag(SliderControl.FLAG_LEFT) || c.getPosition() > target) {
                    Emulator.press(Emulator.LEFT);
                }
                Emulator.press(Emulator.FIRE);
                Emulator.sleep(600);
                // State 4 and above means the shot hit the item.
                if (item.state >= 4) {
                    return item;
                }
            }
            Emulator.sleep(50);
        }
    }

    /** Shoots good items until one lands in the basket; a shot that misses costs a life and is tried again. */
    private static GameState catchGood(int inBasket) {
        int score = Viewport.displayScore;
        GameState item;
        do {
            item = shoot(true, inBasket);
            long end = System.currentTimeMillis() + 3000;
            // Allows up to 3 s for a caught item to reach the score.
            while (Viewport.displayScore == score && System.currentTimeMillis() < end) {
                Emulator.sleep(50);
            }
        } while (Viewport.displayScore == score);
        return item;
    }

    /** The text of the item's score pop-up, or "" when its cell has none. */
    private static String popUp(GameState item) {
        int slot = SlotBoard.indexOfType(item.index);
        for (int i = 0; i < GameCanvas.spriteCounts[slot]; i++) {
            if (GameCanvas.sprites[slot][i] instanceof Box) {
                return new String(((Box) GameCanvas.sprites[slot][i]).text);
            }
        }
        return "";
    }

    @Test
    public void playCatchMissAdvanceStageAndEndWithBestScore() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.openStartMenuRow(2);
        Emulator.waitState(8);
        assertEquals(95, GameConfig.messageText);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(33);
        assertEquals("0000", hud(GameConfig.scoreStar));
        assertEquals("5", hud(GameConfig.livesStar));
        Viewport.lives = 50; // items left to fall meanwhile cost lives too
        // Facing left the shot leaves at 35% of the carrier and the basket spans 8%..59% (catch window).
        int inBasket = SliderControl.instance.barWidth / 4;
        GameState caught = catchGood(inBasket);
        assertEquals("0010", hud(GameConfig.scoreStar));
        assertEquals("+10", popUp(caught));
        // The next item in its place falls without the pop-up.
        Emulator.waitFor(() -> caught.state == 2, 10000);
        assertEquals("", popUp(caught));

        int lives = Viewport.lives;
        // An offset of -3 puts the landing point just outside the basket.
        GameState missed = shoot(true, -3);
        // From the hit on, the lost item adds no points.
        int score = Viewport.displayScore;
        Emulator.waitFor(() -> missed.state == 5, 3000);
        Emulator.waitFor(() -> Viewport.lives < lives && !GameState.finished, 3000);
        Emulator.waitFor(() -> hud(GameConfig.livesStar).equals("" + Viewport.lives), 3000);
        assertEquals(score, Viewport.displayScore);

        // 250 points end stage 0.
        Viewport.showScore(240);
        catchGood(inBasket);
        Emulator.waitFor(() -> Viewport.stage == 1, 3000);
        Emulator.waitState(33);
        assertEquals("0250", hud(GameConfig.scoreStar));
        assertEquals(LevelData.targetCounts[1], Viewport.slots.length);

        // The last life goes: a new best is saved; OK plays again from stage 0.
        Viewport.lives = 1;
        Emulator.waitFor(() -> Emulator.game().state == 8, 20000);
        assertEquals(17, GameConfig.messageType);
        assertEquals(100, GameConfig.messageText);
        byte[] store = RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1);
        // Best catch score, stored as 2-byte little-endian at 5579..5580.
        assertEquals(250, store[5579] & 255 | store[5580] << 8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(33);
        assertEquals(0, Viewport.stage);
        assertEquals("0000", hud(GameConfig.scoreStar));
        assertEquals("5", hud(GameConfig.livesStar));

        // Not beaten: text 99, the best stays; Back leaves to the start menu.
        Viewport.lives = 1;
        Emulator.waitFor(() -> Emulator.game().state == 8, 20000);
        assertEquals(99, GameConfig.messageText);
        assertEquals(250, RecordStoreManager.score);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
        // Leaving the game drops its items.
        assertNull(Viewport.slots);
    }
}
