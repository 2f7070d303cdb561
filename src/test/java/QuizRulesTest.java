import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The quiz rules the job rests on: going back, discarding an answer, sections, restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizRulesTest {
    private static final int OK = Emulator.SOFT_LEFT, BACK = Emulator.SOFT_RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        // Through the intro pages and prompt to question 1 (state 26).
        key(OK, 8, OK, 7, OK, 15, OK, 31, OK, 12, OK, 26);
    }

    @Test
    public void a_backReturnsToThePreviousQuestionWhoseNewAnswerReplacesTheOld() {
        Emulator.press(Emulator.RIGHT);
        Emulator.press(OK);
        assertEquals("Question 2", question());
        Emulator.press(BACK);
        assertEquals("Question 1", question());
        Emulator.press(OK);
        assertEquals("Question 2", question());
        assertEquals(1, Stats.answered);
        // Answer 0 gives level 2, and the count stays 1, so the new answer replaced the old one.
        assertEquals(2, Stats.levelOf((byte) 0));
    }

    @Test
    public void b_discardingTheAnswerThatClosedASectionLeavesItsAnswersUnsaved() throws Exception {
        answerUpTo(6);
        Emulator.waitState(8);
        assertEquals(504, GameConfig.messageText);
        // BACK on the section message returns to question 6 and discards its answer.
        key(BACK, 26);
        assertEquals("Question 6", question());
        // Leaving now drops questions 1-5, so the pause menu's quit warns with text 18.
        quitFromThePauseMenu(18);
        // -1 marks a question with no stored answer.
        assertEquals(-1, stored()[0]);
        assertEquals(1, stored()[12]);
    }

    @Test
    public void c_onlyWholeSectionsSurviveARestart() throws Exception {
        key(OK, 30, OK, 26);
        assertEquals("Question 1", question());
        answerUpTo(6);
        // A 0 key only waits, here for the section message after question 6.
        key(0, 8, OK, 27, OK, 26);
        answerUpTo(8);
        quitFromThePauseMenu(18);
        // Questions up to 6 are stored, but 7 and 8 are not, because their section is incomplete.
        assertEquals(0, stored()[5]);
        assertEquals(-1, stored()[6]);
        // A new run of the MIDlet: blank quiz state, filled from the record.
        Stats.reset();
        RecordStoreManager.loadRecords();
        key(OK, 30, OK, 27, OK, 26);
        // The quiz resumes at the first question of the unsaved section.
        assertEquals("Question 7", question());
    }

    @Test
    public void d_aRestartKeepsTheSavedRunUntilThePromptIsAccepted() {
        // No answers are pending here, so the warning is 17 rather than 18.
        quitFromThePauseMenu(17);
        key(OK, 30);
        restartFromTheQuizMenu();
        // BACK out before accepting the prompt keeps the saved run.
        key(OK, 15, OK, 31, OK, 12, BACK, 31, BACK, 15, BACK, 30);
        // Six stored answers at level 2 give 12 of the 24 points: 12 * 100 / 24 = 50.
        assertEquals(6 * 200 / 24, Stats.percent());
        restartFromTheQuizMenu();
        key(OK, 15, OK, 31, OK, 12, OK, 26);
        assertEquals("Question 1", question());
        assertEquals(0, Stats.percent());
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

    /** Row 1 of the quiz menu (continue, restart), then OK on the confirmation (text 94). */
    private static void restartFromTheQuizMenu() {
        Emulator.idle();
        while (GameConfig.menuRow != 1) {
            Emulator.press(Emulator.DOWN);
            Emulator.idle();
        }
        key(OK, 8);
        assertEquals(94, GameConfig.messageText);
    }

    /** Answers with the first answer (OK only) until question n is answered. */
    private static void answerUpTo(int n) {
        while (!question().equals("Question " + n)) {
            Emulator.press(OK);
        }
        Emulator.press(OK);
    }

    /** '*' opens the pause menu; its last row quits after a warning (18: answers get lost). */
    private static void quitFromThePauseMenu(int warning) {
        key('*', 25, Emulator.UP, 25, OK, 8);
        assertEquals(warning, GameConfig.messageText);
        key(OK, 7);
    }

    private static byte[] stored() throws Exception {
        byte[] stored = new byte[24];
        // The quiz state is 24 bytes from offset 5555 of record 1; the first 12 are the answers.
        System.arraycopy(RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1), 5555, stored, 0, 24);
        return stored;
    }

    private static String question() {
        Emulator.idle();
        return new String(((Box) GameCanvas.getStar(49, 0)).text);
    }
}
