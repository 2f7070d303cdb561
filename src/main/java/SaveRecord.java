/*
 * Holds one saved player record: an 11-byte name, a 2-byte number, the dates of a planning period,
 * and grids of slot entries and marker flags. load and toBytes turn it to and from a fixed
 * 1851-byte little-endian array. startNewPeriod fills the period fields and reloads both grids
 * from the GameTables defaults, then calls updateCalendar to derive weekday and weekIndex, which
 * the byte array does not hold. The slot helpers treat -1 as an empty entry, and a name whose
 * first byte is -1 marks a blank record.
 */
import java.util.Calendar;

public final class SaveRecord {
    public byte[] name;
    public byte region;
    public byte[] number;
    public byte rating;
    public byte toggle;
    /**
     * Bit set read by hasFlag and set by addFlag; reset clears it all, and startNewPeriod clears
     * only bit 0x40.
     */
    private byte flags;
    public byte dayOfMonth, month;
    public short year;
    public long startTime;
    public short daysLeft;
    public int weekday;
    public short weekIndex;

    /**
     * Four-level grid of 4×7×5×6 = 840 entries, where -1 means empty; each entry is stored as two
     * bytes.
     */
    public short[][][][] slots;
    /**
     * 4×7×35 flags; serialization packs the first two levels into bits p*7+s of one int per
     * third-level column, which uses 28 of the 32 bits.
     */
    public boolean[][][] markers;
    public static SaveRecord instance = null;

    public SaveRecord() {
        name = new byte[11];
        number = new byte[2];
        flags = 0;
        slots = new short[4][7][5][6];
        markers = new boolean[4][7][35];

        // A leading -1 byte is the blank marker that isBlank tests.
        name[0] = (byte) -1;
    }

    /**
     * Pads the rest of the 11 bytes with spaces, so 4 input bytes leave indices 4..10 as spaces;
     * input longer than 11 bytes makes arraycopy throw.
     */
    public final void setName(byte[] data) {
        System.arraycopy(data, 0, name, 0, data.length);
        for (int i = data.length; i < name.length; i++)
            name[i] = ' ';
    }

    public final void setNumber(byte[] data) {
        System.arraycopy(data, 0, number, 0, data.length);
    }

    /**
     * Clears only the blank marker and the flags; slots, markers and the period fields keep their
     * values.
     */
    public final void reset() {
        name[0] = (byte) -1;
        flags = 0;
    }

    public final boolean hasFlag(byte value) {
        return (flags & value) != 0;
    }

    /**
     * Every call also calls RecordStoreManager.saveRecords, once for each flag added.
     */
    public final void addFlag(int value) {
        this.flags |= value;
        RecordStoreManager.saveRecords();
    }

    /**
     * Their product, 6, picks the column of GameTables.defaultMarkers that startNewPeriod reads;
     * both are public and mutable.
     */
    public static int stride = 2, columnBase = 3;

    /**
     * Reads, in order: name 11, number 2, startTime 8, dayOfMonth, month, year 2, daysLeft 2,
     * rating, region, toggle and flags (31 bytes), then 840 slots of 2 bytes and 35 marker masks
     * of 4 bytes, 1851 bytes in all, little-endian.
     */
    public final void load(byte[] data) {
        int offset = 0;
        System.arraycopy(data, 0, name, 0, 11);
        offset += 11;
        System.arraycopy(data, offset, number, 0, 2);
        offset += 2;
        startTime = (data[offset++] & 0xFFL) |
                ((data[offset++] & 0xFFL) << 8) |
                ((data[offset++] & 0xFFL) << 16) |
                ((data[offset++] & 0xFFL) << 24) |
                (((long) (data[offset++] & 0xFF)) << 32) |
                (((long) (data[offset++] & 0xFF)) << 40) |
                (((long) (data[offset++] & 0xFF)) << 48) |
                (((long) (data[offset++] & 0xFF)) << 56);
        dayOfMonth = data[offset++];
        month = data[offset++];
        year = (short) ((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
        daysLeft = (short) ((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
        rating = data[offset++];
        region = data[offset++];
        toggle = data[offset++];
        flags = data[offset++];
        for (int p = 0; p < slots.length; p++)
            for (int s = 0; s < slots[p].length; s++)
                for (int d = 0; d < slots[p][s].length; d++)
                    for (int sl = 0; sl < slots[p][s][d].length; sl++) {
                        // The short cast keeps negatives: bytes FF FF give 0xFFFF, which casts to
                        // -1, so empty entries survive a round trip.
                        slots[p][s][d][sl] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
        // each marker column is stored as one 32-bit mask, bit (p * 7 + s)
        for (int m = 0; m < markers[0][0].length; m++) {
            int mask = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 24);
            for (int p = 0; p < markers.length; p++)
                for (int s = 0; s < markers[p].length; s++)
                    markers[p][s][m] = (mask & (1 << (p * 7) + s)) != 0;
        }
    }

    public final byte[] toBytes() {
        // 31 header bytes + 1680 slot bytes + 140 marker bytes; the write order must match load
        // field for field.
        byte[] data = new byte[1851];
        int offset = 0;
        System.arraycopy(name, 0, data, 0, 11);
        offset += 11;
        System.arraycopy(number, 0, data, 11, 2);
        offset += 2;
        data[offset++] = (byte) (0xFF & startTime);
        data[offset++] = (byte) (0xFF & (startTime >> 8));
        data[offset++] = (byte) (0xFF & (startTime >> 16));
        data[offset++] = (byte) (0xFF & (startTime >> 24));
        data[offset++] = (byte) (0xFF & (startTime >> 32));
        data[offset++] = (byte) (0xFF & (startTime >> 40));
        data[offset++] = (byte) (0xFF & (startTime >> 48));
        data[offset++] = (byte) (0xFF & (startTime >> 56));
        data[offset++] = dayOfMonth;
        data[offset++] = month;
        data[offset++] = (byte) (0xFF & year);
        data[offset++] = (byte) (0xFF & (year >> 8));
        data[offset++] = (byte) (0xFF & daysLeft);
        data[offset++] = (byte) (0xFF & (daysLeft >> 8));
        data[offset++] = rating;
        data[offset++] = region;
        data[offset++] = toggle;
        data[offset++] = flags;
        for (int p = 0; p < slots.length; p++)
            for (int s = 0; s < slots[p].length; s++)
                for (int d = 0; d < slots[p][s].length; d++)
                    for (int sl = 0; sl < slots[p][s][d].length; sl++) {
                        data[offset++] = (byte) (0xFF & slots[p][s][d][sl]);
                        data[offset++] = (byte) (0xFF & (slots[p][s][d][sl] >> 8));
                    }
        // pack markers into one 32-bit mask per column, bit (p * 7 + s)
        int[] values = new int[35];
        for (int j = 0; j < values.length; j++) values[j] = 0;
        // Each true marker sets its bit p*7+s in the mask of its column m.
        for (int p = 0; p < markers.length; p++)
            for (int s = 0; s < markers[p].length; s++)
                for (int m = 0; m < markers[p][s].length; m++)
                    if (markers[p][s][m])
                        values[m] |= 1 << ((p * 7) + s);
        for (int j = 0; j < values.length; j++) {
            data[offset++] = (byte) (0xFF & values[j]);
            data[offset++] = (byte) (0xFF & (values[j] >> 8));
            data[offset++] = (byte) (0xFF & (values[j] >> 16));
            data[offset++] = (byte) (0xFF & (values[j] >> 24));
        }

        return data;
    }

    public final boolean isBlank() {
        return name[0] == (byte) -1;
    }

    /**
     * Shifts the later entries one place left over slotIndex and sets the last entry to -1, so
     * removing index 1 from [5, 8, 9, -1, -1, -1] gives [5, 9, -1, -1, -1, -1].
     */
    public final void removeSlot(int region, int weekIndex, int dayIndex, int slotIndex) {
        int i = slotIndex;
        while (i < slots[region][weekIndex][dayIndex].length - 1) {
            slots[region][weekIndex][dayIndex][i] = slots[region][weekIndex][dayIndex][i + 1];
            i++;
        }
        slots[region][weekIndex][dayIndex][i] = -1;
    }

    public final boolean hasSlot(int regionIndex, int weekIndex, int weekdayIndex, int slotIndex) {
        return slots[regionIndex][weekIndex][weekdayIndex][slotIndex] != (short) -1;
    }

    /**
     * An occupied target is overwritten in place. An empty target instead sends the value to the
     * first empty entry, which lies at or before slotIndex, so the scan cannot run off the end.
     * Returns the index actually written.
     */
    public final int addSlot(short value, int regionIndex, int weekIndex, int weekdayIndex, int slotIndex) {
        if (slots[regionIndex][weekIndex][weekdayIndex][slotIndex] != (short) -1) {
            slots[regionIndex][weekIndex][weekdayIndex][slotIndex] = value;
            return slotIndex;
        }
        int index = 0;
        while ((index < slots[regionIndex][weekIndex][weekdayIndex].length) && (slots[regionIndex][weekIndex][weekdayIndex][index] != (short) -1)) {
            index++;
        }
        slots[regionIndex][weekIndex][weekdayIndex][index] = value;
        return index;
    }

    public final void updateCalendar() {
        long now = System.currentTimeMillis();
        // Rounds down to an epoch-based (UTC) midnight, so days counts whole days.
        long dayStart = (now / (long) (24 * 60 * 60 * 1000)) * (long) (24 * 60 * 60 * 1000);

        int days = (int) ((dayStart - startTime) / (long) (24 * 60 * 60 * 1000));
        // If startTime is still in the future, days is negative and Java's remainder is negative
        // too (-3 gives weekday -3), while weekIndex is held at 0.
        weekday = (byte) (days % 7);
        weekIndex = days < 0 ? (short) 0 : (short) (days / 7);

        GameConfig.planOver = false;
    }

    /**
     * The do-while always steps at least once, so the period starts on the next Monday strictly
     * after today; a Monday today moves a full week ahead.
     */
    public final void startNewPeriod() {
        int target = Calendar.MONDAY;
        int dayOfWeek = GameConfig.todayWeekday;
        dayOfMonth = (byte) GameConfig.todayDay;
        // advance day by day until the day of the week reaches the target
        do {
            // Calendar numbers SUNDAY as 1 and SATURDAY as 7, so Saturday wraps to Sunday.
            dayOfWeek = dayOfWeek == Calendar.SATURDAY ? Calendar.SUNDAY : dayOfWeek + 1;
            dayOfMonth++;
        } while (dayOfWeek != target);
        // Friday the 29th of a 30-day month steps to 32, which becomes the 2nd.
        if (dayOfMonth > Viewport.daysInMonth((byte) GameConfig.todayMonth, (short) GameConfig.todayYear))
            dayOfMonth -= Viewport.daysInMonth((byte) GameConfig.todayMonth, (short) GameConfig.todayYear);
        // A day number below today's means the month rolled over, with month 11 wrapping to 0; the
        // year goes up only when the month wrapped.
        month = (byte) (dayOfMonth < GameConfig.todayDay ? ((GameConfig.todayMonth + 1) % 12) : GameConfig.todayMonth);
        year = (short) (month < GameConfig.todayMonth ? GameConfig.todayYear + 1 : GameConfig.todayYear);

        // Continuing the example with today the 29th and the start on the 2nd, startTime lands (30
        // - 29) + 2 = 3 days after today's midnight.
        long now = System.currentTimeMillis();
        long dayStart = (now / (long) (24 * 60 * 60 * 1000)) * (long) (24 * 60 * 60 * 1000);

        // The day offset is counted from today. In the same month it is dayOfMonth - todayDay;
        // otherwise it is the rest of this month plus dayOfMonth.
        startTime = dayStart + ((long) (24 * 60 * 60 * 1000) * (GameConfig.todayMonth == month ? (dayOfMonth - GameConfig.todayDay) : ((Viewport.daysInMonth((byte) GameConfig.todayMonth, (short) GameConfig.todayYear) - GameConfig.todayDay) + dayOfMonth)));

        // The length is 28 days unless that runs past the end of the month; then it is the days
        // left counting the start day, so starting on the 10th of a 31-day month gives 31 - 10 + 1
        // = 22.
        daysLeft = (short) ((dayOfMonth + 28) > Viewport.daysInMonth(month, year) ? (Viewport.daysInMonth(month, year) - dayOfMonth + 1) : 28);

        // Runs after startTime is set, so weekday and weekIndex follow the new period.
        updateCalendar();

        flags &= ~0x40;

        for (int p = 0; p < slots.length; p++)
            for (int r = 0; r < slots[p].length; r++)
                for (int s = 0; s < slots[p][r].length; s++)
                    for (int sl = 0; sl < slots[p][r][s].length; sl++) {
                        // All four outer blocks get the same defaults, taken from the record's
                        // current region.
                        slots[p][r][s][sl] = GameTables.defaultSlots[region][r][s][sl];
                    }
        for (int p = 0; p < markers.length; p++)
            for (int r = 0; r < markers[p].length; r++)
                for (int s = 0; s < markers[p][r].length; s++) {
                    // Each marker comes from bit p*7+r of column columnBase * stride in the
                    // default mask row for s.
                    markers[p][r][s] = (GameTables.defaultMarkers[s][columnBase * stride] & (1 << ((p * 7) + r))) != 0;
                }
    }

    /**
     * Sums the numbers TextCodec.decode gives for the resource at slot value + 1, over the
     * non-empty entries only; a group with no entries returns 0.
     */
    public final int totalValue(byte pocket, byte day, byte time) {
        int value = 0;
        for (int i = 0; i < slots[pocket][day][time].length; i++)
            if (slots[pocket][day][time][i] != -1)
                value += TextCodec.decode(ResourceLoader.getBytes(slots[pocket][day][time][i] + 1));
        return value;
    }

    /**
     * Reads GameTables.defaultSlots for the record's region rather than the stored slots; the
     * array length is the count of non-empty defaults.
     */
    public final short[] getSlotValues(byte pocket, byte day, byte time) {
        int count = 0;
        for (int i = 0; i < GameTables.defaultSlots[region][day][time].length; i++)
            if (GameTables.defaultSlots[region][day][time][i] != -1) count++;
        short[] values = new short[count];
        for (int i = 0; i < GameTables.defaultSlots[region][day][time].length; i++)
            if (GameTables.defaultSlots[region][day][time][i] != -1)
                values[i] = GameTables.defaultSlots[region][day][time][i];
        return values;
    }

    public final boolean hasAnyMarker(byte pocket, byte day) {
        for (int i = 0; i < markers[pocket][day].length; i++)
            if (markers[pocket][day][i]) return true;
        return false;
    }

    public final boolean hasAnySlot(byte pocket, byte day) {
        for (int i = 0; i < slots[pocket][day].length; i++)
            for (int j = 0; j < slots[pocket][day][i].length; j++)
                if (slots[pocket][day][i][j] != -1) return true;
        return false;
    }

    public final int getPeriodLength() {
        // Returns 1 for a full 28-day period and 2 when daysLeft was cut short at the end of the
        // month.
        return daysLeft == 28 ? 1 : 2;
    }
}
