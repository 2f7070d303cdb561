import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu with no link property in the JAD, and leaving the app from it. */
public class MainMenuNoLinksTest {
    @Test
    public void menuHasNoLinksRowAndExitEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        // Without Link properties the menu has five rows and no row with code 85.
        assertArrayEquals(new int[] {0, 1, 3, 2, 4}, GameTables.menuTextIds[0]);
        // Four DOWN presses from row 0 reach the last row, code 4.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
            Emulator.idle();
        }
        assertEquals(4, GameTables.menuTextIds[0][GameConfig.menuRow]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(0, GameConfig.messageType);
        // Back on the exit question returns to the menu, and the MIDlet keeps its context.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
        assertNotNull(MIDletBridge.getMIDletContext(CMIDlet.instance));

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        Emulator.press(Emulator.SOFT_LEFT);
        // OK on the exit question sets runState to 2.
        assertEquals(2, CMIDlet.runState);
        // The run loop ends and destroys the MIDlet; MicroEmulator then drops its context.
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(CMIDlet.instance) == null, 5000);
    }
}
