import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

/** The rules the plan screens rest on: packed meal entries and the calendar's day arithmetic. */
public class PlanRulesTest {
    @Test
    public void removingAnEntryMovesTheLaterOnesUp() {
        SaveRecord p = new SaveRecord();
        // A meal row holds six entries.
        p.slots[0][0][0] = new short[] {711, 713, 715, 717, 719, 721};
        // Removing index 1 (713) shifts the later entries one place left and fills the end with
        // -1.
        p.removeSlot(0, 0, 0, 1);
        assertArrayEquals(new short[] {711, 715, 717, 719, 721, -1}, p.slots[0][0][0]);
        p.removeSlot(0, 0, 0, 4);
        assertArrayEquals(new short[] {711, 715, 717, 719, -1, -1}, p.slots[0][0][0]);
        // A new entry for an empty row goes into the first free one.
        assertEquals(4, p.addSlot((short) 731, 0, 0, 0, 5));
    }

    @Test
    public void newPlanStartsNextMondayAcrossMonthAndYearEnds() {
        // Today, plan start (day, month, year), days of the plan in its first month.
        int[][] cases = {
            {26, 1, 2028, 28, 1, 2028, 2}, // Saturday before a leap 29 February
            {27, 1, 2027, 1, 2, 2027, 28}, // Saturday before 1 March in a common year
            {30, 11, 2027, 3, 0, 2028, 28}, // Thursday before New Year
            {31, 0, 2028, 7, 1, 2028, 23}, // a Monday: the next Monday, 7 days on
        };
        // A new plan starts on the next Monday; daysLeft counts its days in that first month, e.g.
        // 28 and 29 February 2028 give 2.
        for (int[] c : cases) {
            today(c[0], c[1], c[2]);
            SaveRecord p = new SaveRecord();
            p.startNewPeriod();
            assertEquals(c[3], p.dayOfMonth);
            assertEquals(c[4], p.month);
            assertEquals(c[5], p.year);
            assertEquals(c[6], p.daysLeft);
        }
    }

    @Test
    public void monthsStartOnTheirWeekdayAcrossALeapYear() {
        // Today is 30 December 2027 (month 11), and December 2027 begins on a Wednesday.
        today(30, 11, 2027);
        assertEquals(Calendar.WEDNESDAY, Viewport.firstWeekday());
        Calendar c = Calendar.getInstance();
        for (int year = 2028; year <= 2029; year++) {
            for (int month = 0; month < 12; month++) {
                c.clear();
                c.set(year, month, 1);
                // Every month of leap year 2028 and of 2029 is checked against java.util.Calendar.
                assertEquals(year + "-" + month, c.get(Calendar.DAY_OF_WEEK), Viewport.firstWeekdayOf((byte) month, (short) year));
            }
        }
    }

    /** What Viewport.refreshCalendar reads from the clock. */
    private static void today(int day, int month, int year) {
        // Calendar here only supplies the weekday; clear drops the current time of day.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        GameConfig.todayDay = day;
        GameConfig.todayMonth = month;
        GameConfig.todayYear = year;
        GameConfig.todayWeekday = c.get(Calendar.DAY_OF_WEEK);
    }
}
