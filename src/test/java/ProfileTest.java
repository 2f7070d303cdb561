import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Profiles as a user makes them (issue 6): create by keys, open, delete, and the record that keeps them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
    /**
     * CLEAR is pressed after 'w' in the name field so that the name ends as "ann".
     */
    private static final int OK = Emulator.SOFT_LEFT, CLEAR = -8;

    /**
     * The tests run in name order and share one emulator, so each test starts where the previous
     * one left off; this setup leaves the cursor on place 0 in state 10.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.toStartMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(OK);
        Emulator.waitState(10);
    }

    @Test
    public void a0DeleteRowWithNoProfileSaysSo() {
        Emulator.press(Emulator.UP); // place 0 -> delete row
        Emulator.press(OK);
        assertEquals(8, Emulator.game().state);
        assertEquals(6, GameConfig.messageType);
        Emulator.waitState(10);
        Emulator.press(Emulator.DOWN); // back to place 0
    }

    @Test
    public void a1CreateByKeys() throws Exception {
        openEditor();
        Emulator.sleep(1200); // the name field's multi-tap timer runs out first
        Emulator.press(OK); // no name yet
        assertEquals(4, GameConfig.messageType);
        Emulator.waitState(20);
        // a, n, then n again on the same key once the first has ended; w, clear
        keys('2', '6', '6');
        // Without this pause the next '6' would cycle on to 'o' instead of starting a new letter.
        Emulator.sleep(1500);
        keys('6', '6', '9', CLEAR);
        finishEditor("42", 1, 1, 1);

        // Record 1 layout: byte 1 is the active profile, and the profiles follow from byte 2 at
        // 1851 bytes each.
        byte[] rec = record();
        assertEquals(0, rec[1]); // the new profile is the active one
        SaveRecord p = new SaveRecord();
        p.load(Arrays.copyOfRange(rec, 2, 2 + 1851));
        // Names are padded with spaces to 11 bytes.
        assertEquals("ann        ", new String(p.name));
        assertEquals("42", new String(p.number));
        assertEquals(2, p.region); // second category option
        assertEquals(2, p.rating); // second rating option
        assertEquals(1, p.toggle); // second yes/no option
        // The new profile's plan is filled from the default table of its region.
        assertArrayEquals(GameTables.defaultSlots[2][6][4], p.slots[3][6][4]);
        leaveDiary();

        // The second profile: a new letter gets a full multi-tap window, so "6" 0.7 s after "2"
        // and "6" again 0.7 s later still cycle m -> n.
        Emulator.press(Emulator.DOWN);
        openEditor();
        Emulator.press('2');
        Emulator.sleep(550);
        Emulator.press('6');
        Emulator.sleep(550);
        Emulator.press('6');
        finishEditor("7", 0, 0, 0);
        assertEquals("an         ", new String(RecordStoreManager.profiles[1].name));
        assertEquals(1, record()[1]);
        leaveDiary();
        assertEquals("an         ", new String(rowText(1)));
    }

    @Test
    public void a2OpenProfile() {
        // A nonzero week index proves that opening the profile resets it.
        RecordStoreManager.profiles[0].weekIndex = 9;
        Emulator.press(Emulator.UP); // place 1 -> 0
        Emulator.press(OK);
        Emulator.waitState(18);
        assertEquals(0, RecordStoreManager.activeProfile);
        assertSame(RecordStoreManager.profiles[0], SaveRecord.instance);
        assertEquals(0, SaveRecord.instance.weekIndex); // the plan starts next Monday
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(10);
    }

    @Test
    public void a3DeleteProfile() throws Exception {
        Emulator.press(Emulator.UP); // place 0 -> delete row
        Emulator.press(OK);
        Emulator.waitState(11); // through message 2
        Emulator.press(Emulator.DOWN); // profile 0 -> 1
        Emulator.press(OK);
        assertEquals(1, GameConfig.messageType);
        Emulator.press(OK);
        Emulator.waitState(10);
        // A deleted profile's first byte in the record is -1, and its row falls back to resource
        // 37.
        assertTrue(RecordStoreManager.profiles[1].isBlank());
        assertEquals(-1, record()[2 + 1851]);
        assertArrayEquals(ResourceLoader.getBytes(37), rowText(1));
    }

    @Test
    public void a4ProfilesSurviveARestart() throws Exception {
        byte[] saved = RecordStoreManager.profiles[0].toBytes();
        // The in-memory profiles are cleared, so anything asserted below has to come from the
        // store.
        RecordStoreManager.initDefaults();
        RecordStoreManager.openStore(); // as the boot does: the store holds a record, so it is loaded
        assertEquals(0, RecordStoreManager.activeProfile);
        assertSame(RecordStoreManager.profiles[0], SaveRecord.instance);
        assertArrayEquals(saved, SaveRecord.instance.toBytes());
        assertTrue(RecordStoreManager.profiles[1].isBlank());
        assertTrue(RecordStoreManager.profiles[2].isBlank());
    }

    @Test
    public void b1NamesAreUniqueIgnoringCaseAndPadding() {
        assertTrue(RecordStoreManager.matchesName("ann".getBytes()));
        assertTrue(RecordStoreManager.matchesName("ANN".getBytes()));
        assertFalse(RecordStoreManager.matchesName("an".getBytes())); // a prefix, and deleted: free again
    }

    @Test
    public void b2PlanStartsNextMondayForFourWeeksOrToTheMonthEnd() {
        // The date fields come from setToday, but startTime is measured from the real clock
        // truncated to midnight (86400000 ms per day).
        long today = System.currentTimeMillis() / 86400000L * 86400000L;
        SaveRecord p = new SaveRecord();
        p.region = 1;
        // Months count from 0 (11 is December), and the weekday uses 2 for Monday and 4 for
        // Wednesday. 25 Dec plus 7 days is 1 Jan, and the plan runs the full 28 days.
        setToday(25, 11, 2023, 2); // Monday 25 Dec 2023: a Monday today gives the next one
        p.startNewPeriod();
        assertEquals(1, p.dayOfMonth);
        assertEquals(0, p.month);
        assertEquals(2024, p.year);
        assertEquals(28, p.daysLeft);
        assertEquals(today + 7 * 86400000L, p.startTime);
        assertArrayEquals(GameTables.defaultSlots[1][6][4], p.slots[3][6][4]);

        // 31 Jan plus 5 days is 5 Feb, and 5 to 29 Feb is 25 days, fewer than 28, so the plan ends
        // with the month.
        setToday(31, 0, 2024, 4); // Wednesday 31 Jan 2024 -> Monday 5 Feb, leap February
        p.startNewPeriod();
        assertEquals(5, p.dayOfMonth);
        assertEquals(1, p.month);
        assertEquals(25, p.daysLeft);
        assertEquals(today + 5 * 86400000L, p.startTime);
        Viewport.refreshCalendar();
    }

    @Test
    public void b3DefaultPlansArePackedWithAnEntryPerMeal() {
        for (short[][][] region : GameTables.defaultSlots) {
            for (short[][] day : region) {
                for (short[] meal : day) {
                    assertNotEquals(-1, meal[0]);
                    for (int i = 1; i < meal.length; i++) {
                        assertFalse(meal[i - 1] == -1 && meal[i] != -1);
                    }
                }
            }
        }
    }

    private static void setToday(int day, int month, int year, int weekday) {
        GameConfig.todayDay = day;
        GameConfig.todayMonth = month;
        GameConfig.todayYear = year;
        GameConfig.todayWeekday = weekday;
    }

    private static void keys(int... codes) {
        for (int c : codes) {
            Emulator.press(c);
        }
    }

    /** OK on the place under the cursor; the editor's one-time hint is closed. */
    private static void openEditor() {
        Emulator.press(OK);
        Emulator.waitState(20);
        Emulator.waitState(8);
        Emulator.press(OK);
        Emulator.waitState(20);
    }

    /** OK on the name, the number, OK, then per option group `downs` presses of down and OK; saves. */
    private static void finishEditor(String number, int... downs) {
        Emulator.press(OK);
        waitStep(1);
        for (char c : number.toCharArray()) {
            Emulator.press(c);
        }
        Emulator.press(OK);
        // The edit step that each option group leads to: 5, 9, then 11.
        int[] next = {5, 9, 11};
        for (int g = 0; g < 3; g++) {
            for (int i = 0; i < downs[g]; i++) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(OK);
            waitStep(next[g]); // after the check mark's animation
        }
        Emulator.press(OK);
        Emulator.waitState(29);
    }

    private static void leaveDiary() {
        Emulator.press(OK);
        Emulator.waitState(18);
        // The state is read only once the emulator is idle. The hint shows up only on the first
        // visit, so the second profile skips it.
        Emulator.idle();
        if (Emulator.game().state == 8) { // the diary's one-time hint
            Emulator.press(OK);
            Emulator.waitState(18);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(10);
    }

    private static void waitStep(int step) {
        Emulator.waitFor(() -> GameConfig.editStep == step, 5000);
    }

    private static byte[] record() throws Exception {
        return RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1);
    }

    /** The text of place p in the list: group 15's boxes run bottom-up, place 0 is sprite 6. */
    private static byte[] rowText(int p) {
        // Place 0 maps to sprite 6 and place 1 to sprite 4.
        return ((Box) GameCanvas.sprites[SlotBoard.indexOfType(15)][6 - 2 * p]).text;
    }
}
