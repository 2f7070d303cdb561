import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The quiz as a user takes it: questions, results, final score, and the score after a restart. */
public class QuizTest {
    /** Answer per question (0 = best); levels 2 1 0 2 2 1 0 2 2 1 2 0 sum to 15, 15*100/24 = 62. */
    private static final int[] ANSWERS = {0, 1, 2, 0, 0, 1, 2, 0, 0, 1, 0, 2};
    private static final int OK = Emulator.SOFT_LEFT, BACK = Emulator.SOFT_RIGHT;

    @Test
    public void takeTheQuizSeeTheScoreKeepItOverARestartAndRestart() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        key(OK, 8, OK, 7, OK, 15, OK, 31, OK, 12, OK, 26);
        for (int q = 0; q < 12; q++) {
            assertEquals("Question " + (q + 1), text(49, 0));
            answer(ANSWERS[q]);
            // A section closes after questions 6 and 12, with texts 504 and 505.
            if (q % 6 == 5) {
                key(0, 8);
                assertEquals(q == 5 ? 504 : 505, GameConfig.messageText);
                key(OK, 27);
                // Item q-5 opens the half shown: its name, and the advice for its level.
                assertEquals("Item " + (q - 4), text(54, 0));
                assertEquals("Advice " + (q - 4) + " level " + (2 - ANSWERS[q - 5]), text(54, 1));
                Emulator.press(OK);
            }
        }
        key(0, 28);
        assertFinalScreen();
        key(OK, 9);

        // Leave to the start menu (saved), then start over as a new run of the MIDlet does:
        // blank quiz state, filled from the stored record.
        key(BACK, 28, BACK, 8, OK, 7);
        byte[] stored = new byte[24];
        System.arraycopy(RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1), 5555, stored, 0, 24);
        for (int q = 0; q < 12; q++) {
            assertEquals(ANSWERS[q], stored[q]);
        }
        // Byte 12 is 1 once the quiz is complete.
        assertEquals(1, stored[12]);
        // The percent is checked as 0 after the reset, so the score seen afterwards comes from
        // loadRecords.
        Stats.reset();
        assertEquals(0, Stats.percent());
        RecordStoreManager.loadRecords();

        // The quiz menu of a complete quiz: restart, final result.
        key(OK, 30, Emulator.DOWN, 30, OK, 28);
        assertFinalScreen();
        key(BACK, 8, OK, 7);

        // Restart: confirm (text 94), intro pages, prompt, then a fresh first question.
        key(OK, 30, OK, 8);
        assertEquals(94, GameConfig.messageText);
        key(OK, 15, OK, 31, OK, 12, OK, 26);
        assertEquals("Question 1", text(49, 0));
        assertEquals(0, Stats.percent());
        assertFalse(Stats.isComplete());
    }

    /** Counts up in steps of 10 to 62 %, then shows the score line and the items per level. */
    private static void assertFinalScreen() {
        List<String> seen = new ArrayList<String>();
        Emulator.waitFor(() -> {
            // The score slot may not exist yet, so it reads as empty until then.
            String s = SlotBoard.indexOfType(56) < 0 ? "" : text(56, 0);
            if (s.length() > 0 && !seen.contains(s)) {
                seen.add(s);
            }
            return s.equals("62%");
        }, 10000);
        for (int i = 0; i < seen.size() - 1; i++) {
            // Polling can miss the first steps, so only the last ones are checked, ending at 60%.
            // With seen = [30%, 40%, 50%, 60%, 62%], i = 0 expects 10 * (1 + 6 - 4) = 30.
            assertEquals(10 * (i + 1 + 6 - (seen.size() - 1)) + "%", seen.get(i));
        }
        // The counter stops at the last multiple of 10, while the final score is 62.
        assertEquals(60, GameConfig.statsCounter);
        assertEquals(62, Stats.finalPercent);
        List<String> summary = texts(55);
        assertTrue(summary.contains("Your score: 62%"));
        // Level 2 counts six answers, level 1 three, and level 0 three.
        assertEquals("6 x", summary.get(1));
        assertEquals("3 x", summary.get(2));
        assertEquals("3 x", summary.get(3));
    }

    /** Left/right to answer k (the choice wraps over three), then OK. */
    private static void answer(int k) {
        // The number of right presses from the current answer wraps over three; from 0 to 2 it
        // takes two.
        for (int i = (k - GameConfig.answerIndex + 3) % 3; i > 0; i--) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(k, GameConfig.answerIndex);
        Emulator.press(OK);
    }

    /** Pairs of a key (0: none) and the state to wait for after it. */
    private static void key(int... keysAndStates) {
        for (int i = 0; i < keysAndStates.length; i += 2) {
            if (keysAndStates[i] != 0) {
                Emulator.press(keysAndStates[i]);
            }
            Emulator.waitState(keysAndStates[i + 1]);
        }
    }

    /** The i-th text box shown by the slot of the given type. */
    private static String text(int type, int i) {
        return texts(type).get(i);
    }

    private static List<String> texts(int type) {
        List<String> list = new ArrayList<String>();
        Emulator.waitFor(() -> SlotBoard.indexOfType(type) >= 0, 5000);
        int slot = SlotBoard.indexOfType(type);
        for (int i = 0; i < GameCanvas.spriteCounts[slot]; i++) {
            Sprite s = GameCanvas.sprites[slot][i];
            if (s instanceof Box) {
                list.add(((Box) s).text == null ? "" : new String(((Box) s).text));
            }
        }
        return list;
    }
}
