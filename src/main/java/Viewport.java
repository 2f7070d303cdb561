/*
 * Static session, slot and calendar helpers shared across the game's screens. startSession creates
 * the SliderControl and resets lives, score and the blink timers; clearSession drops the slider
 * and the slots. spawnSlot and removeSlot keep the queue positions in slots in step with
 * GameState.activeCount. The calendar methods read the device clock into GameConfig and count days
 * from today to find the weekday on which a month starts. showScore writes the score as four
 * zero-padded digits into the score box.
 */
import java.util.Calendar;

public final class Viewport {
    public static int boardStart;
    public static int boardEnd;
    public static int stage;
    public static int displayScore;
    public static int secondCloudX;
    public static GameState[] slots;
    public static int hitStreak;
    public static int livesBlinkCount ;
    public static int scoreBlinkCount;
    public static int scoreBlinkTimer;
    public static int livesBlinkTimer;
    public static int cloudX ;
    public static byte selectedGroup ;
    public static byte selectedLevel;
    public static byte reminderChoice;
    public static byte newProfileIndex;
    public static int lives;
    public static byte[] enteredName;
    public static byte[] enteredNumber;

    /**
     * Java's % keeps the sign of the dividend, so negative results are shifted up: i 0, delta -1,
     * size 5 gives -1, then 4.
     */
    public static final int wrapIndex(int i, int delta, int size) {
        int res = (i + delta) % size;
        if (res < 0) {
            res = res + size;
        }
        return res;
    }

    public static final int rangeIndex(int value) {
        if (value == -1) {
            return -1;
        }

        // The first range whose start plus twice its width is above value wins, so the table order
        // decides which range a value falls in.
        for (int i = 0; i < LevelData.rangeStarts.length; i++) {
            if (value < LevelData.rangeStarts[i] + 2 * LevelData.rangeWidths[i]) {
                return i;
            }
        }

        return -1;
    }

    public static final int indexInTable(int value) {
        for (int i = 0; i < LevelData.checkItemTextIds.length; ++i) {
            if (LevelData.checkItemTextIds[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static final void refreshCalendar() {
        Calendar cal = Calendar.getInstance();
        // The month is zero-based, and the day of week is 1 for Sunday.
        GameConfig.todayDay = cal.get(Calendar.DAY_OF_MONTH);
        GameConfig.todayYear = cal.get(Calendar.YEAR);
        GameConfig.todayMonth = cal.get(Calendar.MONTH);
        GameConfig.todayWeekday = cal.get(Calendar.DAY_OF_WEEK);
        // Leap years get February 29 in the shared table, which firstWeekdayOf reads for the current
        // year.
        if (isLeapYear(GameConfig.todayYear)) {
            GameTables.daysInMonth[1] = 29;
        }
        if (RecordStoreManager.activeProfile != -1) {
            SaveRecord.instance.updateCalendar();
        }
    }

    public static final int firstWeekdayOf(byte month, short year) {
        int total = 0;

        // The total is the number of days from today to the first of the target month: the full
        // years in between, then the rest of this month, the remaining months of this year, and
        // the target year's months before month.
        for (int y = GameConfig.todayYear + 1; y < year; y++) {
            total += 365 + (isLeapYear(y) ? 1 : 0);
        }

        // This counts the days left after today: day 10 of a 30-day month adds 20.
        total += daysInMonth((byte) GameConfig.todayMonth, (short) GameConfig.todayYear) - GameConfig.todayDay;

        // When the target is in this year, the months run up to the one before month; otherwise
        // they run through December (11).
        for (int m = GameConfig.todayMonth + 1; m <= (GameConfig.todayYear == year ? month - 1 : 11); m++) {
            total += GameTables.daysInMonth[m];
        }

        if (GameConfig.todayYear < year) {
            for (int k = 0; k < month; k++) {
                total += daysInMonth((byte) k, year);
            }
        }

        // Today's weekday plus total days, plus one, wraps into 1 to 7. If today is the 30th of a
        // 30-day month and a Wednesday (4), next month gives total 0 and (4 + 0) % 7 + 1 = 5, a
        // Thursday.
        return (GameConfig.todayWeekday + total) % 7 + 1;
    }

    public static final boolean isLeapYear(int year) {
        if (year % 4 == 0) {
            if (year % 100 == 0 && year % 400 != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Steps back one day at a time to the 1st and wraps Sunday (1) to Saturday (7): day 3 on a
     * Monday (2) gives Saturday (7).
     */
    public static final int firstWeekday() {
        int day = GameConfig.todayDay;
        int weekday = GameConfig.todayWeekday;
        while (day > 1) {
            day--;
            weekday = weekday == 1 ? 7 : weekday - 1;
        }
        return weekday;
    }

    public static final byte shownMonth() {
        // The month offset wraps into 0 to 11: month 10 with offset 3 gives 13 % 12 = 1.
        return (byte)((byte)(SaveRecord.instance.month + GameConfig.monthOffset) % 12);
    }

    public static final short shownYear() {
        return (short)(SaveRecord.instance.year + GameConfig.yearOffset);
    }

    public static final byte daysInMonth(byte month, short year) {
        // February is decided by isLeapYear for the year given, so it never reads the shared
        // table, which refreshCalendar may have changed.
        if (month == 1 && isLeapYear(year)) {
            return 29;
        }
        if (month == 1) {
            return 28;
        }
        return GameTables.daysInMonth[month];
    }

    public static final void clearSession() {
        SliderControl.instance = null;
        slots = null;
        GameCanvas.altKeys = false;
    }

    public static final void startSession() {
        GameConfig.bootTimerStarted = true;
        GameState.finished = false;
        SliderControl.instance = SliderControl.create();
        GameCanvas.altKeys = true;
        stage = 0;
        lives = 5;
        displayScore = 0;
        hitStreak = 0;
        cloudX = 0;
        // A timer id of -1 means none exists yet; GameState.update creates the blink timers on
        // first use and resets them afterwards.
        livesBlinkTimer = -1;
        scoreBlinkTimer = -1;
        secondCloudX = 120;
    }

    public static final void showScore(int value) {
        // Negative values are ignored and leave the shown score unchanged.
        if (value < 0) return;
        displayScore = value;
        byte[] digits = new StringBuffer().append(displayScore).append("").toString().getBytes();
        byte[] buffer = new byte[4];
        
        for (int i = 0; i < buffer.length; i++) {
            // Missing leading digits are filled with '0': 42 shows as "0042". With more than four
            // digits only the last four remain, so 12345 shows as "2345".
            buffer[i] = (buffer.length - i > digits.length) ? (byte) '0' : digits[i - (buffer.length - digits.length)];
        }
        
        Box display = (Box) GameCanvas.getStar(59, GameConfig.scoreStar);
        display.setText(buffer);
    }

    public static final void removeSlot(int index) {
        // Every slot queued after the removed one moves up one: positions 0, 1, 2 with 1 removed
        // leave 0 and 1.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].queuePos > slots[index].queuePos) {
                slots[i].queuePos--;
            }
        }
        slots[index].queuePos = -1;
        slots[index].reset();
        GameState.activeCount--;
    }

    public static final void spawnSlot() {
        // A full board spawns nothing; startAt and reset schedule later spawn events instead.
        if (GameState.activeCount >= slots.length) return;

        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].isActive()) {
                boolean columnFree = false;
                short col = 0;
                
                while (!columnFree) {
                    columnFree = true;
                    // The column falls between boardStart + 2 and boardEnd - width - 3: with a
                    // board from 0 to 120 and width 16 the range is 100 and the column is 2 to
                    // 101.
                    col = (short)(Rng.abs(Rng.nextInt() % (boardEnd - ResourceLoader.getSpriteWidth(62, 0) - 2 - (boardStart + 2))) + (boardStart + 2));
                    
                    for (int j = 0; j < slots.length; j++) {
                        // All slots are tested; idle ones (state 0) never block, because hitTest
                        // returns false for them.
                        if (slots[j].hitTest(col)) {
                            columnFree = false;
                            GameState.retryCount++;
                            
                            // retryCount is reset only by startAt, so overlapping picks add up
                            // across calls. The tenth one gives up and schedules another spawn
                            // event after 400.
                            if (GameState.retryCount == 10) {
                                GameState.retryCount = 0;
                                Dialog.start(Dialog.create(400, 72, false));
                                return;
                            }
                            break;
                        }
                    }
                }
                
                slots[i].startAt(col);
                return;
            }
        }
    }
}
