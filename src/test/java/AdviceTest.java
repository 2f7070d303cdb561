import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Advice pages (issue 8) by keys: the advice menu, a chapter item, the long page, the categories. */
public class AdviceTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        // A finished quiz as the quiz leaves it; answer 1 leaves items 0, 3 and 8 below level 2.
        Stats.commit();
        // Twelve questions are answered, and only 0, 3 and 8 get answer 1.
        for (int q = 0; q < 12; q++) {
            Stats.answer(q == 0 || q == 3 || q == 8 ? 1 : 0);
            Stats.nextQuestion();
        }
        Stats.toBytes();
        // Main menu Play -> start menu (hint) -> quiz row -> quiz menu -> Results -> summary -> OK.
        Emulator.toStartMenu();
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(30);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(28);
        press(Emulator.SOFT_LEFT, 9);
    }

    /** Keys are dropped while list rows open (rowRevealStep 0), so wait for the reveal too. */
    private static void press(int key, int state) {
        // -1 means no reveal is running. Waiting first keeps the key from being dropped during a
        // reveal still in progress.
        Emulator.waitFor(() -> GameConfig.rowRevealStep == -1, 9000);
        Emulator.press(key);
        Emulator.waitState(state);
        // Lets the events raised by the key settle before the next reveal check.
        Emulator.idle();
        Emulator.waitFor(() -> GameConfig.rowRevealStep == -1, 9000);
    }

    private static void toRow(int row) {
        while (GameConfig.menuRow != row) {
            // Presses in whatever state is current. This loops until the row is reached and has no
            // bound.
            press(Emulator.DOWN, Emulator.game().state);
        }
    }

    private static byte[] title() {
        return ((Box) GameCanvas.getStar(5, 0)).text;
    }

    private static FrameSprite frame(int row) {
        // Each list row takes three stars in block 14: the frame at 3 * row and its marker at 3 *
        // row + 2.
        return (FrameSprite) GameCanvas.getStar(14, 3 * row);
    }

    @Test
    public void revealEndsWithTheHighlightOnTheStoredRow() {
        toRow(2);
        press(Emulator.SOFT_LEFT, 14);
        // A plain press, not the helper, so the reveal can be observed part-way.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(9);
        // The rows open clipped, input locked, until the last row is whole.
        assertEquals(0, GameConfig.rowRevealStep);
        assertTrue(GameCanvas.inputLocked);
        assertTrue(frame(8).followsTarget);
        assertFalse(SlotBoard.isActive((byte) 6));
        Emulator.waitFor(() -> GameConfig.rowRevealStep == -1, 9000);
        Emulator.idle();
        // Event 89 then put the highlight on the stored row 2.
        assertEquals(-1, GameConfig.rowRevealTimer);
        for (int i = 0; i < 9; i++) {
            assertFalse(frame(i).followsTarget);
            // Image 30 is the frame of the selected row, 29 that of every other row.
            assertEquals(i == 2 ? 30 : 29, frame(i).imageIndex);
            assertEquals(Stats.isUnlocked((byte) i), GameCanvas.getStar(14, 3 * i + 2).visible);
        }
        int slot6 = SlotBoard.indexOfType(6);
        // The slot of type 6 sits at the top of the selected row.
        assertEquals(frame(2).bounds.top, SlotBoard.getOffsetY(slot6));
        // Down moves the highlight and the row's marker to the right edge.
        press(Emulator.DOWN, 9);
        assertEquals(29, frame(2).imageIndex);
        assertEquals(30, frame(3).imageIndex);
        FrameSprite marker = (FrameSprite) GameCanvas.getStar(14, 3 * 3 + 2);
        assertEquals(240, marker.bounds.right);
        assertEquals(frame(3).bounds.top, SlotBoard.getOffsetY(slot6));
        // Back leaves for the quiz summary, whose OK comes back.
        press(Emulator.SOFT_RIGHT, 28);
        // Coming back through the summary starts the list at row 0 again.
        press(Emulator.SOFT_LEFT, 9);
        assertEquals(0, GameConfig.menuRow);
    }

    @Test
    public void chapterItemAndCategoryPagesAndBack() {
        toRow(0);
        // The first chapter shows its one-time hint (text 108) over the items.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(108, GameConfig.messageText);
        press(Emulator.SOFT_LEFT, 14);
        press(Emulator.DOWN, 14);
        press(Emulator.SOFT_LEFT, 16);
        assertArrayEquals(ResourceLoader.getBytes(634), title());
        assertTrue(SlotBoard.isActive((byte) 28));
        press(Emulator.SOFT_RIGHT, 14);
        // Back from the item page returns to the row it was opened from.
        assertEquals(1, GameConfig.menuRow);
        press(Emulator.SOFT_RIGHT, 9);

        toRow(8);
        press(Emulator.SOFT_LEFT, 29);
        assertArrayEquals(ResourceLoader.getBytes(122), title());
        press(Emulator.SOFT_LEFT, 13);
        press(Emulator.DOWN, 13);
        // Only the selected category's preview shows.
        assertTrue(SlotBoard.isVisible(SlotBoard.indexOfType(22)));
        assertFalse(SlotBoard.isVisible(SlotBoard.indexOfType(21)));
        press(Emulator.SOFT_LEFT, 16);
        assertArrayEquals(ResourceLoader.getBytes(127), title());
        assertTrue(SlotBoard.isActive((byte) 22));
        press(Emulator.SOFT_RIGHT, 13);
        assertEquals(1, GameConfig.menuRow);
        press(Emulator.SOFT_RIGHT, 9);
        // Back to state 9 keeps row 8 selected.
        assertEquals(8, GameConfig.menuRow);
    }

    @Test
    public void adviceRowOpensItsLongPageThatScrolls() {
        toRow(7);
        press(Emulator.SOFT_LEFT, 16);
        assertEquals(24, GameConfig.pageLayoutCell);
        assertArrayEquals(ResourceLoader.getBytes(140), title());
        // Text 141 is longer than its box: the scroll set stays and Down moves the thumb
        // (the sixth picture of block 24).
        FrameSprite down = (FrameSprite) GameCanvas.getStar(5, GameConfig.arrowDownStar);
        assertTrue(down.visible);
        FrameSprite thumb = null;
        Sprite[] row = GameCanvas.sprites[SlotBoard.indexOfType(5)];
        // Counts FrameSprites in order and takes the sixth. There is no bound, so a block with
        // fewer would index past the row.
        for (int i = 0, n = 0; thumb == null; i++) {
            if (row[i] instanceof FrameSprite && n++ == 5) {
                thumb = (FrameSprite) row[i];
            }
        }
        int top = thumb.bounds.top;
        press(Emulator.DOWN, 16);
        assertTrue(thumb.bounds.top > top);
        press(Emulator.SOFT_RIGHT, 9);
        assertEquals(7, GameConfig.menuRow);
    }
}
