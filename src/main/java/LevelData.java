/**
 * Stage and item tables. The values are placeholders that keep to the rules the code sets.
 */
public final class LevelData {
    /**
     * Per stage 0..6: ms per fall step, px per fall step (items fall from y 74 to 198) and the
     * number of item slots (1..6, slot types 64..69).
     */
    public static final int[] timings = { 100, 90, 90, 80, 80, 70, 60 };
    /**
     * For example, stage 0 takes 124 / 2 = 62 steps of 100 ms, about 6.2 s, while stage 6 takes 31
     * steps of 60 ms.
     */
    public static final int[] steps = { 2, 2, 3, 3, 4, 4, 4 };
    /**
     * Stage 6 uses all six slot types, 64..69.
     */
    public static final int[] targetCounts = { 2, 2, 3, 4, 4, 5, 6 };

    /**
     * The 35 check-item text ids: GameTables.menuTextIds rows 4..10 in order, 5 per row.
     */
    public static final int[] checkItemTextIds = new int[35];

    /**
     * Food option lists, one per meal, ascending: row r of list i is text id rangeStarts[i] + 2r,
     * and the id after it is the row's info text, a decimal number.
     */
    public static final int[] rangeStarts = { 711, 731, 751, 771, 791 };
    /**
     * 10 ids give 5 rows plus their info texts. List 0 has rows at 711, 713 .. 719 and info texts
     * at 712 .. 720.
     */
    public static final int[] rangeWidths = { 10, 10, 10, 10, 10 };

    /**
     * Per check-item, per variant region * SaveRecord.stride + toggle. A negative value -v is
     * shown as v / 100 and v % 100.
     */
    public static final int[][] prices = {
        { 10, 15, 20, 25, 30, 35 },
        { 20, 25, 30, 35, 40, 45 },
        { 30, 35, 40, 45, 50, 55 },
        { 40, 45, 50, 55, 60, 65 },
        { 50, 55, 60, 65, 70, 75 },
        { 60, 65, 70, 75, 80, 85 },
        { 70, 75, 80, 85, 90, 95 },
        { 80, 85, 90, 95, 100, 105 },
        { 90, 95, 100, 105, 110, 115 },
        { 100, 105, 110, 115, 120, 125 },
        { 110, 115, 120, 125, 130, 135 },
        { 120, 125, 130, 135, 140, 145 },
        { 130, 135, 140, 145, 150, 155 },
        { 140, 145, 150, 155, 160, 165 },
        { 150, 155, 160, 165, 170, 175 },
        { 160, 165, 170, 175, 180, 185 },
        { 170, 175, 180, 185, 190, 195 },
        { 180, 185, 190, 195, 200, 205 },
        { 190, 195, 200, 205, 210, 215 },
        { 200, 205, 210, 215, 220, 225 },
        { 210, 215, 220, 225, 230, 235 },
        { 220, 225, 230, 235, 240, 245 },
        { 230, 235, 240, 245, 250, 255 },
        { 240, 245, 250, 255, 260, 265 },
        { 250, 255, 260, 265, 270, 275 },
        { 260, 265, 270, 275, 280, 285 },
        { 270, 275, 280, 285, 290, 295 },
        { 280, 285, 290, 295, 300, 305 },
        { 290, 295, 300, 305, 310, 315 },
        { 300, 305, 310, 315, 320, 325 },
        { 310, 315, 320, 325, 330, 335 },
        { 320, 325, 330, 335, 340, 345 },
        { 330, 335, 340, 345, 350, 355 },
        { 340, 345, 350, 355, 360, 365 },
        { 350, 355, 360, 365, 370, 375 },
    };

    static {
        // Seven rows of five fill all 35 entries; row 4 fills entries 0..4.
        for (int r = 4; r <= 10; r++) {
            System.arraycopy(GameTables.menuTextIds[r], 0, checkItemTextIds, (r - 4) * 5, 5);
        }
    }
}
