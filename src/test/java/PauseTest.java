/*
 * Starts one MIDlet for the class at the main menu and interrupts it through the canvas's
 * hideNotify and showNotify, or with the in-game Back and star keys. Tests share that MIDlet, so
 * each one ends back on the main menu (state 6). From the main menu an interruption leads to state
 * 40, a screen that takes OK. Inside the catch, quiz and bonus games it leads to the pause menu
 * (state 25), where Dialog timers stay stopped until resume. runningTimers, cloudsMove and the
 * bonus countdown show whether the game clock really halts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Continuing after the host hides and shows the app, and the timers that the interruption keeps. */
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    @Test
    public void hiddenMainMenuContinuesWhereTheUserWas() {
        // After 300 ms hidden, showing again replaces the main menu with state 40, whose type-20
        // box holds text 118. OK returns to the main menu with no pause menu open.
        CMIDlet.canvas.hideNotify();
        Emulator.sleep(300);
        CMIDlet.canvas.showNotify();
        Emulator.waitState(40);
        assertTrue(showsText(20, 118));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(6);
        assertFalse(Emulator.game().isPauseMenuOpen());
    }

    @Test
    public void showNotifyResumesOnlyTheTimersThatRan() {
        // Two one-shot timers of 60 s cannot fire during the test, so only hideNotify and
        // showNotify change whether they run. Only the first one is started.
        int running = Dialog.create(60000, 120, false);
        int stopped = Dialog.create(60000, 121, false);
        Dialog.start(running);
        CMIDlet.canvas.hideNotify();
        assertFalse(Dialog.isRunning(running));
        Emulator.sleep(200);
        CMIDlet.canvas.showNotify();
        // showNotify restarts just the timer that hideNotify stopped and leaves the never-started
        // one idle.
        assertTrue(Dialog.isRunning(running));
        assertFalse(Dialog.isRunning(stopped));
        // Stopped so that neither posts event 120 or 121 while later tests run in this JVM.
        Dialog.stop(running);
        Dialog.stop(stopped);
        // The interruption also moved the main menu to state 40, as in the first test, so OK is
        // needed to get back.
        Emulator.waitState(40);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(6);
    }

    @Test
    public void catchGameBackPausesAndResumeRunsOn() {
        boolean intro = GameConfig.showIntro; // the game's intro message shows on the first entry
        // Start menu row 2 leads to the catch game, state 33.
        Emulator.openStartMenuRow(2);
        if (intro) {
            Emulator.waitState(8);
            Emulator.press(Emulator.SOFT_LEFT);
        }
        Emulator.waitState(33);
        cloudsMove();
        // Back opens pause menu 14. While it is open no timer among ids 0 to 19 runs, and the
        // first type-61 cloud keeps its left edge for 400 ms.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(25);
        assertEquals(14, GameConfig.pauseMenu);
        assertEquals(0, runningTimers());
        int cloud = GameCanvas.getStar(61, 0).bounds.left;
        Emulator.sleep(400);
        assertEquals(cloud, GameCanvas.getStar(61, 0).bounds.left);
        Emulator.press(Emulator.SOFT_LEFT); // row 0: resume
        Emulator.waitState(33);
        assertFalse(Emulator.game().isPauseMenuOpen());
        // After resume, the clouds' timer runs and moves them again.
        cloudsMove();

        // Hidden and shown again, the game opens the pause menu; resume runs the same timers.
        CMIDlet.canvas.hideNotify();
        Emulator.sleep(300);
        CMIDlet.canvas.showNotify();
        // showNotify inside the game opens the same pause menu, again with every timer stopped.
        Emulator.waitState(25);
        assertEquals(0, runningTimers());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(33);
        cloudsMove();

        // Instructions (message 19) and quit (message 14): Back returns to the pause menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(25);
        // DOWN from row 0 reaches row 1, which opens message 19 with text 95.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(19, GameConfig.messageType);
        assertEquals(95, GameConfig.messageText);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(25);
        // Back from message 19 leaves row 1 selected, so one DOWN reaches row 2: message 14 with
        // text 17. Back then keeps selection 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(14, GameConfig.messageType);
        assertEquals(17, GameConfig.messageText);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(25);
        assertEquals(2, GameConfig.pauseSelection);
        // OK on quit, then OK on its message, leaves the game for the start menu and clears
        // Viewport.slots.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(7);
        assertFalse(Emulator.game().isPauseMenuOpen());
        assertNull(Viewport.slots);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
    }

    @Test
    public void starPausesAHalfDoneQuizWhoseQuitSaves() throws Exception {
        // Start menu row 0 passes states 15, 31 and 12 by OK to reach the quiz's state 26.
        Emulator.openStartMenuRow(0);
        for (int s : new int[] {15, 31, 12, 26}) {
            if (s != 15) {
                Emulator.press(Emulator.SOFT_LEFT);
            }
            Emulator.waitState(s);
        }
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT); // answer 1 to question 1
        Emulator.waitFor(() -> Stats.answered == 1, 5000);
        Emulator.waitState(26);
        int music = SoundManager.curMidi;
        // The star key opens pause menu 13 and silences the music (curMidi -1). Resume restores
        // the tune that played before.
        Emulator.press('*');
        Emulator.waitState(25);
        assertEquals(13, GameConfig.pauseMenu);
        assertEquals(-1, SoundManager.curMidi);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(26);
        assertEquals(music, SoundManager.curMidi);
        Emulator.press('*');
        Emulator.waitState(25);

        // The sound row opens message 7; Back returns to the pause menu.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(7, GameConfig.messageType);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(25);

        // Quit asks with text 18 (answers would be lost); OK saves and leaves to the start menu.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(14, GameConfig.messageType);
        assertEquals(18, GameConfig.messageText);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(7);
        byte[] store = javax.microedition.rms.RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1);
        assertEquals(1, store[5567]); // started; the half section's answer is dropped
        assertEquals(-1, store[5555]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
    }

    @Test
    public void bonusGameBackPausesTheClockAndQuitEndsIt() {
        // Start menu row 3 first shows a message, and its OK enters the bonus game, state 34.
        Emulator.openStartMenuRow(3);
        Emulator.waitState(8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(34);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(25);
        assertEquals(14, GameConfig.pauseMenu);
        // While pause menu 14 is open, the countdown keeps its value for 1.5 s. After resume it
        // must drop within 2 s.
        int seconds = GameState2.instance.secondsLeft;
        Emulator.sleep(1500);
        assertEquals(seconds, GameState2.instance.secondsLeft);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(34);
        Emulator.waitFor(() -> GameState2.instance.secondsLeft < seconds, 2000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(25);
        Emulator.press(Emulator.UP); // the selection wraps to quit
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(17, GameConfig.messageText);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(7);
        // Quitting drops the bonus game's state, which leaves GameState2.instance null.
        assertNull(GameState2.instance);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);

        // Hidden while the main menu still opens: the continue screen takes OK.
        assertTrue(GameCanvas.inputLocked);
        CMIDlet.canvas.hideNotify();
        CMIDlet.canvas.showNotify();
        Emulator.waitState(40);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(6);
    }

    private static int runningTimers() {
        // Sets bit i for each timer entry from 0 to 19 that runs. With entries 3 and 5 running the
        // mask is 8 + 32 = 40, and 0 means none runs.
        int mask = 0;
        for (int i = 0; i < 20; i++) {
            if (Dialog.isRunning(i)) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /** The clouds' timer (event 81) runs and moves them. */
    private static void cloudsMove() {
        // Scans entry ids upward from 0 to the first timer whose event is 81.
        int i = 0;
        while (Dialog.getId(i) != 81) {
            i++;
        }
        assertTrue(Dialog.isRunning(i));
        // Waits up to 2 s for the first type-61 star's left edge to differ from the reading x.
        int x = GameCanvas.getStar(61, 0).bounds.left;
        Emulator.waitFor(() -> GameCanvas.getStar(61, 0).bounds.left != x, 2000);
    }

    /** True when a text box of the given slot type shows the text with the given id. */
    private static boolean showsText(int type, int textId) {
        // Compares the raw bytes of each Box in the type's slot with resource text textId; any one
        // match is enough.
        int slot = SlotBoard.indexOfType(type);
        for (int i = 0; i < GameCanvas.spriteCounts[slot]; i++) {
            Sprite s = GameCanvas.sprites[slot][i];
            if (s instanceof Box && java.util.Arrays.equals(((Box) s).text, ResourceLoader.getBytes(textId))) {
                return true;
            }
        }
        return false;
    }
}
