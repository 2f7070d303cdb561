/**
 * Constant tables shared by the game.
 */
public interface GameTables {
    public static final byte[] ignoredKeyCodes = {
        (byte) 0xF6, (byte) 0xF5, (byte) 0xF4, (byte) 0xEC,
        (byte) 0xCE, (byte) 0xDC, (byte) 0xDB,
    };

    /**
     * Row 11 is empty and row 17 repeats the first seven entries of row 2; GameConfig.savedMenuRows
     * takes its length from this table.
     */
    public static final int[][] menuTextIds = {
        { 0, 1, 3, 2, 4 },
        { 5, 6, 7, 8 },
        { 630, 642, 654, 666, 677, 688, 699, 140, 125 },
        { 126, 127, 128, 129, 130, 131, 132 },
        { 632, 634, 636, 638, 640 },
        { 644, 646, 648, 650, 652 },
        { 656, 658, 660, 662, 664 },
        { 667, 669, 671, 673, 675 },
        { 678, 680, 682, 684, 686 },
        { 689, 691, 693, 695, 697 },
        { 701, 703, 705, 707, 709 },
        {},
        { 628, 63, 66, 64, 67, 65, 68, 69 },
        { 15, 1, 14 },
        { 15, 3, 14 },
        { 15, 12 },
        { 12, 13 },
        { 630, 642, 654, 666, 677, 688, 699 },
    };

    public static final byte[][] chapterOffsets = {
        { 0, 1, 2, 3, 4 },
        { 0, 9, 12, 17, 22 },
        { 0, 1, 2, 3, 4 },
        { 0, 6, 8, 10, 14 },
        { 0, 2, 6, 12, 18 },
        { 0, 4, 6, 12, 18 },
        { 0, 4, 8, 10, 16 },
    };

    public static final String[] unsupportedPlatforms = {};

    /**
     * February is fixed at 28 days, so leap years are not handled.
     */
    public static final byte[] daysInMonth = {
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
    };

    /**
     * Single ASCII codes: '%', '#' and '*'.
     */
    public static final byte[] percentSign = { 0x25 };
    public static final byte[] hashSign = { 0x23 };
    public static final byte[] starSign = { 0x2A };

    /**
     * Interface field, so implicitly static final: the length of row 3, which is 7.
     */
    byte categoryCount = (byte) menuTextIds[3].length;
}
