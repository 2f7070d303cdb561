import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Test helper: starts the real CMIDlet in MicroEmulator, headless and in this JVM, and presses keys
 * through the canvas the way the host does. Each test class runs in a JVM of its own.
 */
final class Emulator {
    /**
     * These are canvas key codes as the emulated device sends them; press also takes character
     * keys such as '*' by their char code.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet with the given extra JAD lines ("Key: value") and waits for the first screen. */
    static void start(String... jadLines) throws IOException {
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // MIDlet-1 names CMIDlet as the class MicroEmulator runs.
            w.write("MIDlet-Name: Health plan\nMIDlet-1: Health plan,,CMIDlet\n");
            for (String line : jadLines) {
                w.write(line + "\n");
            }
        }
        // The system class loader makes the MIDlet's classes the same ones whose static fields the
        // tests read.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "CMIDlet", "--propertiesjad", jad.getPath()});
        // The MIDlet has started once its canvas exists and runState is 1; this waits up to 10 s.
        waitFor(() -> CMIDlet.canvas != null && CMIDlet.runState == 1, 10000);
    }

    /** Boots as a user does: sound level screen (left/right, OK), title (any key), main menu. */
    static void toMainMenu() {
        waitState(2);
        // LEFT sets the sound level that the other tests expect as the saved one (1).
        press(LEFT);
        press(SOFT_LEFT);
        waitState(5);
        press(FIRE);
        waitState(6);
        idle();
    }

    /** From the main menu to the start menu (state 7), closing its one-time hint when it shows. */
    static void toStartMenu() {
        // This is read before the key press, because the value on entry decides whether the hint
        // message (state 8) comes first.
        boolean hint = GameConfig.showWelcomeHint;
        press(SOFT_LEFT);
        if (hint) {
            waitState(8);
            press(SOFT_LEFT);
        }
        waitState(7);
    }

    /** From the main menu: the start menu, then OK on the given row once its highlight is there. */
    static void openStartMenuRow(int row) {
        toStartMenu();
        idle();
        // DOWN presses continue until the row is reached; idle runs after each one because menuRow
        // changes only once the highlight's animation ends.
        while (GameConfig.menuRow != row) {
            press(DOWN);
            idle();
        }
        press(SOFT_LEFT);
    }

    static GameScreen game() {
        return GameScreen.getInstance();
    }

    static void waitState(int state) {
        // A state counts as reached only when no transition is pending and event 42 is not posted.
        waitFor(() -> game().state == state && !game().pendingTransition && !KeyState.isSet(42), 20000);
    }

    /** Waits until the screen takes keys again, then presses and releases one key. */
    static void press(int keyCode) {
        idle();
        CMIDlet.canvas.keyPressed(keyCode);
        CMIDlet.canvas.keyReleased(keyCode);
        // This returns only after the screen has finished handling the key, so the next call sees
        // its effect.
        waitFor(() -> !GameCanvas.keyBusy, 5000);
    }

    /** Waits until no animation holds the input and no key is being handled. */
    static void idle() {
        waitFor(() -> !GameCanvas.inputLocked && !GameCanvas.keyBusy && !game().stateChanged, 20000);
        // A further 150 ms settle after the screen has gone idle.
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * The condition is polled every 20 ms; on timeout the AssertionError names the current state
     * and input flags.
     */
    static void waitFor(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (CMIDlet.canvas == null ? "-" : "" + game().state)
                        + ", locked " + GameCanvas.inputLocked + ", changing " + game().stateChanged);
            }
            sleep(20);
        }
    }
}
