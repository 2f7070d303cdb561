/*
 * Drives one profile's plan screens by key presses. NAME_ASCENDING runs the methods in name order,
 * so each starts on the screen the previous one left. a_ edits breakfast on week 1 day 2, b_ marks
 * a checklist item for that same day, c_ moves the calendar cursor over a leap-year February end,
 * and d_ starts a new plan. openDiary writes profile 0 straight into RecordStoreManager before
 * opening the plan. saved() rebuilds a SaveRecord from the stored record, proving each change
 * reached the store.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A profile's plan by keys: a day's meal entries, a checklist mark, the calendar cursor, a new plan. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlanTest {
    @BeforeClass
    public static void openDiary() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        // The profile as the editor's final OK makes it (GameScreen.onLeave20 step 11).
        SaveRecord p = RecordStoreManager.profiles[0];
        SaveRecord.instance = p;
        p.setName("ANNA".getBytes());
        p.setNumber("42".getBytes());
        p.region = 0;
        RecordStoreManager.activeProfile = 0;
        p.startNewPeriod();
        // Saved before the screens open, so the stored record already holds this profile.
        RecordStoreManager.saveRecords();
        // OK on the main menu opens the start menu behind hint 28. Row 1 then goes through state
        // 10 and hint 16 to the plan screen, state 18.
        Emulator.press(Emulator.SOFT_LEFT);
        hint(28, 7);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(10);
        Emulator.press(Emulator.SOFT_LEFT);
        hint(16, 18);
    }

    @Test
    public void a_mealEntryIsChangedSavedAndTotalled() throws Exception {
        // RIGHT, DOWN, RIGHT, RIGHT leave the cursor on week index 1, day index 2.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameConfig.weekIndex);
        assertEquals(2, GameConfig.dayIndex);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        hint(20, 21);
        // Region 0, day 2, breakfast: 715, 723, 711, whose info texts read 120, 160 and 100.
        assertList("Food 1-3", "Food 1-7", "Food 1-1");
        // The type-43 box totals the entries' info texts: 120 + 160 + 100 = 380.
        assertEquals("380", text(43, 0));
        // LEFT deletes the highlighted first entry, 715. The others move up, the total becomes 160
        // + 100 = 260, and the record is rewritten at once.
        Emulator.press(Emulator.LEFT);
        assertList("Food 1-7", "Food 1-1");
        assertEquals("260", text(43, 0));
        assertArrayEquals(new short[] {723, 711, -1, -1, -1, -1}, saved().slots[1][2][0]);
        // OK on a filled row offers its own range (list 0) and replaces it in place.
        Emulator.press(Emulator.SOFT_LEFT);
        hint(21, 22);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(21);
        // The chosen entry replaced 723 in row 0, so Food 1-3 and Food 1-1 give 120 + 100 = 220.
        assertList("Food 1-3", "Food 1-1");
        assertEquals("220", text(43, 0));
        // OK on an empty row offers the region's defaults and fills the first free row.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(22);
        assertList("Food 1-3", "Food 1-7", "Food 1-1");
        // DOWN then OK picks the second default, 723, which lands in index 2, the first free one:
        // 120 + 100 + 160 = 380.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(21);
        assertEquals("380", text(43, 0));
        assertArrayEquals(new short[] {715, 711, 723, -1, -1, -1}, saved().slots[1][2][0]);
    }

    @Test
    public void b_markedItemIsInTheRecord() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(18);
        Emulator.press(Emulator.UP);
        // Through hint 22, state 23, state 32 and hint 23, the item screen opens with title text
        // 646. OK marks the item and shows message 25, which returns to state 32 without a key.
        Emulator.press(Emulator.SOFT_LEFT);
        hint(22, 23);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(32);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        hint(23, 24);
        assertEquals(646, GameConfig.itemTitleText);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(25, GameConfig.messageType);
        // The mark is stored under the week and day left selected by a_, at the item's index in
        // the table.
        assertTrue(saved().markers[1][2][Viewport.indexInTable(646)]);
        Emulator.waitState(32);
    }

    @Test
    public void c_calendarCursorCrossesALeapFebruaryEnd() {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(23);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(18);
        // A plan from Monday 28 February 2056: 2 days in February, 26 in March.
        SaveRecord p = SaveRecord.instance;
        // Set directly, then updateCalendar rebuilds the grid. 2056 is a leap year, so 28 and 29
        // February plus 1 to 26 March make up the plan's days.
        p.dayOfMonth = 28;
        p.month = 1;
        p.year = 2056;
        p.daysLeft = 2;
        p.startTime = utc(2056, 1, 28).getTimeInMillis();
        p.updateCalendar();
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        // Six DOWN presses reach the calendar row. OK passes hint 10 into state 19 with the cursor
        // on the plan's first day.
        hint(10, 19);
        day(0, 28);
        // UP would go before the plan's first day, so the cursor stays on 28 February.
        calendarKey(Emulator.UP);
        day(0, 28);
        calendarKey(Emulator.RIGHT);
        day(0, 29);
        calendarKey(Emulator.RIGHT);
        day(1, 1);
        // 1 March 2056 is a Wednesday: third column of the Monday-first grid.
        assertEquals(Calendar.WEDNESDAY, utc(2056, 2, 1).get(Calendar.DAY_OF_WEEK));
        // Cells are 32 pixels wide from x = 8, so the third column's left edge is at 72.
        assertEquals(8 + 32 * 2, GameCanvas.getStar(38, 0).bounds.left);
        calendarKey(Emulator.LEFT);
        day(0, 29);
        // DOWN adds a week: 29 February + 7 days is 7 March in a leap year, then 14, then 21. A
        // further week would be 28 March, past the last plan day 26, so the cursor stays on 21.
        calendarKey(Emulator.DOWN);
        day(1, 7);
        calendarKey(Emulator.DOWN);
        calendarKey(Emulator.DOWN);
        calendarKey(Emulator.DOWN);
        day(1, 21);
        assertEquals("21", text(39, 0));
    }

    @Test
    public void d_newPlanStartsFromTodayAndIsSaved() throws Exception {
        // Row 1 asks with message 11, and its OK resets the plan from today's date.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(18);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(11, GameConfig.messageType);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(18);
        SaveRecord p = SaveRecord.instance;
        // A record started now gives the expected dates and empty entries and marks. This only
        // holds while both are computed on the same day.
        SaveRecord fresh = new SaveRecord();
        fresh.startNewPeriod();
        assertEquals(fresh.dayOfMonth, p.dayOfMonth);
        assertEquals(fresh.month, p.month);
        assertEquals(fresh.year, p.year);
        assertEquals(fresh.daysLeft, p.daysLeft);
        assertTrue(Arrays.deepEquals(fresh.slots, p.slots));
        assertTrue(Arrays.deepEquals(fresh.markers, p.markers));
        SaveRecord s = saved();
        assertArrayEquals(p.toBytes(), s.toBytes());
        // Each screen's one-time hint was shown once and its flag saved.
        for (int f = 1; f <= 32; f <<= 1) {
            assertTrue(s.hasFlag((byte) f));
        }
    }

    private static void hint(int type, int state) {
        Emulator.waitState(8);
        assertEquals(type, GameConfig.messageType);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(state);
    }

    private static void calendarKey(int key) {
        // Waits until the type-39 slot, whose box shows the selected day, reports paused before
        // the next key is pressed.
        Emulator.waitFor(() -> SlotBoard.isPaused((byte) 39), 5000);
        Emulator.press(key);
    }

    private static void day(int monthOffset, int day) {
        Emulator.idle();
        assertEquals(monthOffset, GameConfig.monthOffset);
        assertEquals(day, GameConfig.selectedDay);
    }

    private static String text(int type, int star) {
        return new String(((Box) GameCanvas.getStar(type, star)).text);
    }

    private static void assertList(String... rows) {
        Emulator.idle();
        // Checks four type-45 rows; any row past the expected ones must read as an empty string.
        for (int r = 0; r < 4; r++) {
            assertEquals(r < rows.length ? rows[r] : "", text(45, r));
        }
    }

    private static Calendar utc(int year, int month, int day) {
        // UTC keeps the weekday and the millisecond start time independent of the JVM's default
        // time zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day);
        return c;
    }

    private static SaveRecord saved() throws Exception {
        byte[] record = RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1);
        SaveRecord s = new SaveRecord();
        // The profile is the 1851 bytes of record 1 that start at byte 2.
        s.load(Arrays.copyOfRange(record, 2, 2 + 1851));
        return s;
    }
}
