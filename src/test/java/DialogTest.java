import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The timers that drive every animation and delay: Dialog posting its events to KeyState. */
public class DialogTest {
    /**
     * Each test starts with a fresh timer table and no posted events, so a flag from an earlier
     * test can't satisfy an assertion.
     */
    @Before
    public void setUp() {
        Dialog.init();
        KeyState.clearEvents();
    }

    /**
     * Real time passes first and only then does tick run, so a timer posts at the first tick after
     * its delay has elapsed, not at the exact moment.
     */
    private static void runFor(long ms) {
        Emulator.sleep(ms);
        Dialog.tick();
    }

    @Test
    public void oneShotPostsOnceAndFreesItselfUnlessItsOwnerRewindsIt() {
        int id = Dialog.create(40, 70, false);
        int kept = Dialog.create(40, 75, false);
        Dialog.start(id);
        Dialog.start(kept);
        // 20 ms have elapsed, which is still under the 40 ms delay.
        runFor(20);
        assertFalse(KeyState.isSet(70));
        runFor(40);
        assertTrue(KeyState.isSet(70));
        assertFalse(Dialog.isRunning(id));
        // After firing, the entry no longer runs, yet its bit in the state mask stays set.
        assertTrue((Dialog.getStateMask() & 1 << id) != 0);
        KeyState.clearEvents();
        runFor(60);
        assertFalse(KeyState.isSet(70));
        Dialog.reset(kept); // as T9Input does on its event
        // The freed entry is the lowest free one again; the rewound one stays its owner's, and
        // start revives it with its event.
        assertEquals(id, Dialog.create(500, 71, false));
        assertNotEquals(kept, Dialog.create(500, 71, false));
        Dialog.start(kept);
        runFor(60);
        assertTrue(KeyState.isSet(75));
    }

    @Test
    public void repeatingTimerPostsAgainUntilStopped() {
        int id = Dialog.create(30, 72, true);
        Dialog.start(id);
        // 45 ms covers one 30 ms period; the same again covers the second.
        runFor(45);
        assertTrue(KeyState.isSet(72));
        KeyState.clearEvents();
        runFor(45);
        assertTrue(KeyState.isSet(72));
        assertTrue(Dialog.isRunning(id));
        Dialog.stop(id);
        KeyState.clearEvents();
        runFor(45);
        assertFalse(KeyState.isSet(72));
    }

    @Test
    public void pauseAndResumeKeepTheElapsedTime() {
        int id = Dialog.create(100, 73, false);
        int other = Dialog.create(100, 74, false);
        Dialog.start(id);
        Dialog.start(other);
        runFor(60);
        Dialog.pause(-1000);
        int both = 1 << id | 1 << other;
        assertEquals(both, Dialog.getStateMask() & both);
        runFor(120);
        assertFalse(KeyState.isSet(73));
        // Only this timer is resumed: 60 ms before the pause plus 55 ms after is 115 ms, past its
        // 100 ms, while the other stays paused.
        Dialog.start(id);
        runFor(55);
        assertTrue(KeyState.isSet(73));
        assertFalse(KeyState.isSet(74));
        // reset rewinds without stopping
        Dialog.start(other);
        // Started and then rewound, the timer needs a full 100 ms again, so 60 ms is not enough.
        Dialog.reset(other);
        runFor(60);
        assertFalse(KeyState.isSet(74));
    }
}
