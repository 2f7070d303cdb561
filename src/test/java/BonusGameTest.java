import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bonus game (state 34): pacing the runner with the number keys, rounds, time out and the record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    private static GameState2 g() {
        return GameState2.instance;
    }

    private static String text(int type, int star) {
        // Decoded with the platform default charset.
        return new String(((Box) GameCanvas.getStar(type, star)).text);
    }

    private static int conveyorCell() {
        return SlotBoard.slotValues[SlotBoard.indexOfType(77)];
    }

    /** Start menu row 3 (down from the row it shows), then the intro message (18, text 103) over the game. */
    private static void openFromStartMenu(int downs) {
        for (int i = 0; i < downs; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(18, GameConfig.messageType);
        assertEquals(103, GameConfig.messageText);
    }

    private static void timeOut(int text) {
        Emulator.waitFor(() -> Emulator.game().state == 8 && GameConfig.messageType == 17, 40000);
        assertEquals(text, GameConfig.messageText);
    }

    @Test
    public void a_playHitMissTimeOutRecordReplayAndBack() throws Exception {
        Emulator.toStartMenu();
        openFromStartMenu(3);
        // Starting HUD: clock 00:30, score 0, speed 15.
        assertEquals("00:30", text(72, 0));
        assertEquals("0", text(72, 2));
        assertEquals("15", text(72, 4));
        int markerAtStart = GameCanvas.getStar(72, 5).bounds.left;
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(34);

        // The front digit's key while the conveyor is in the window: speed +5, score +10, once.
        Emulator.waitFor(() -> conveyorCell() == 23, 5000);
        int digit = GameState2.slotValues[0];
        // Digit d is typed as key '1' + d, so digits 0..8 map to keys '1'..'9'.
        Emulator.press('1' + digit);
        Emulator.waitFor(() -> g().level == 20, 1000);
        assertEquals(10, g().score);
        assertEquals("10", text(72, 2));
        assertEquals("20", text(72, 4));
        Emulator.press('1' + digit);
        // A repeat of the hit digit and a different digit (wrapping 8 to 0) both leave speed and
        // score unchanged.
        Emulator.press('1' + (digit + 1) % 9);
        assertEquals(20, g().level);
        assertEquals(10, g().score);
        // The next digit leaves the window unhit: speed -5.
        Emulator.waitFor(() -> g().level == 15, 4000);
        assertEquals("15", text(72, 4));
        assertTrue(g().distanceLeft < g().totalDistance);
        assertTrue(GameCanvas.getStar(72, 5).bounds.left < markerAtStart);

        // The last five seconds blink the clock (image 71 frame 5), then time runs out.
        Emulator.waitFor(() -> g().secondsLeft <= 4, 40000);
        Emulator.waitFor(() -> ((FrameSprite) GameCanvas.getStar(72, 1)).frameIndex == 5, 1000);
        timeOut(105);
        assertEquals(10, RecordStoreManager.highScore);
        byte[] record = javax.microedition.rms.RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1);
        // A 4-byte little-endian int at 5581..5584. The top byte is not masked, so its sign
        // carries through.
        assertEquals(10, record[5581] & 255 | (record[5582] & 255) << 8 | (record[5583] & 255) << 16 | record[5584] << 24);

        // OK plays again from the start; a score that does not beat the record gives text 104.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(34);
        assertEquals(0, g().score);
        assertEquals(15, g().level);
        assertEquals("0", text(72, 2));
        // Cuts the round short so the time-out comes quickly.
        g().secondsLeft = 2;
        timeOut(104);
        assertEquals(10, RecordStoreManager.highScore);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
    }

    @Test
    public void b_speedLimitsClockFormatRoundDistanceAndArrivalBonus() {
        openFromStartMenu(0);
        // The game waits under the intro, so its own methods can be driven here.
        for (int i = 0; i < 4; i++) {
            // 15 -> 20 -> 25 -> 30, and the fourth step is held at the cap of 30.
            g().changeLevel((byte) 5);
        }
        assertEquals(30, g().level);
        g().changeLevel((byte) 5);
        assertEquals(30, g().level);
        for (int i = 0; i < 6; i++) {
            // Six steps down from 30 would reach 0, but the floor is 5.
            g().changeLevel((byte) -5);
        }
        assertEquals(5, g().level);
        assertEquals("5", text(72, 4));
        g().changeLevel((byte) 5);
        g().changeLevel((byte) 5);
        assertEquals(15, g().level);

        // 75 seconds shows as 01:15.
        g().secondsLeft = 75;
        g().updateClock();
        assertEquals("01:15", text(72, 0));

        // Round 0 is 30 s at 15 km/h (units of 1e-5 m). Reaching the end with 11 s left adds them to
        // the score and starts round 1: 30 s at 16 km/h, conveyor cells 20 ms shorter, round banner.
        assertEquals(12500000, g().totalDistance);
        g().secondsLeft = 12;
        g().distanceLeft = 150000;
        // OK closes the intro, so the game starts with the forced distance.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> g().round == 1, 3000);
        assertEquals(11, g().score);
        assertEquals("11", text(72, 2));
        assertEquals(13333333, g().totalDistance);
        assertEquals(160, g().beltDelay);
        assertTrue(SlotBoard.isActive((byte) 75));
    }

    @Test
    public void c_aHitInThePassWhereTheBeltStepsStillMovesTheQueueOn() {
        // b_ leaves round 1 running. The front digit's key and the belt's step (87) land in one pass:
        // the loop is held while both are posted.
        Emulator.waitFor(() -> conveyorCell() >= 23 && conveyorCell() <= 26, 5000);
        // Holds the main loop so both posts below land in the same pass.
        GameCanvas.paused = true;
        Emulator.sleep(100);
        int score = g().score;
        byte next = GameState2.slotValues[1];
        // The key event id for digit d is 1 + d.
        KeyState.post(1 + GameState2.slotValues[0]);
        KeyState.post(87);
        GameCanvas.paused = false;
        // Event 87 cleared means the pass that held both events has run.
        Emulator.waitFor(() -> !KeyState.isSet(87), 1000);
        assertEquals(score + 10, g().score);
        assertFalse(g().pendingAction);
        assertEquals(next, GameState2.slotValues[0]);
    }
}
