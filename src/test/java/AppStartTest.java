import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up as a user runs it, the soft keys as GameCanvas feeds them, and the record store round trip. */
public class AppStartTest {
    private static int levelAtMenu;
    private static byte[] recordAtMenu;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        // Captured here, before any test changes the sound level or the record.
        levelAtMenu = SoundManager.soundMode;
        recordAtMenu = javax.microedition.rms.RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1);
    }

    @Test
    public void startReachesTheMainMenuAndSavesTheSoundLevel() {
        // toMainMenu pressed left once on the sound level screen: 2 -> 1.
        assertEquals(1, levelAtMenu);
        // Byte 0 of record 1 holds the sound level.
        assertEquals(1, recordAtMenu[0]);
        int[] rows = GameTables.menuTextIds[0];
        for (int i = 0; i < rows.length; i++) {
            // Row texts sit on the odd stars 1, 3, 5 of block 10.
            Box box = (Box) GameCanvas.getStar(10, 2 * i + 1);
            assertArrayEquals(ResourceLoader.getBytes(rows[i]), box.text);
        }
    }

    @Test
    public void softKeysRaiseTheHudEvents() {
        // In the main menu the right soft key is unassigned and the left one accepts.
        Emulator.press(Emulator.SOFT_RIGHT);
        // A fixed sleep rather than waitState, since the state must not change.
        Emulator.sleep(300);
        assertEquals(6, Emulator.game().state);
        Emulator.press(Emulator.SOFT_LEFT);
        // The start menu shows its one-time hint first; OK closes it.
        Emulator.waitState(8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(7);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
    }

    @Test
    public void recordStoreRoundTrip() {
        SaveRecord p = RecordStoreManager.profiles[1];
        p.setName("ANNA".getBytes());
        p.setNumber("42".getBytes());
        p.region = 2;
        p.startNewPeriod();
        p.slots[0][1][2][0] = 713;
        p.markers[3][6][34] = true;
        RecordStoreManager.activeProfile = 1;
        RecordStoreManager.score = 370;
        RecordStoreManager.highScore = 123456;
        Stats.commit();
        Stats.answer(1);
        Stats.nextQuestion();
        byte[] stats = Stats.toBytes();
        RecordStoreManager.saveRecords();

        // initDefaults resets memory, so the checks below can pass only from what loadRecords
        // reads back.
        RecordStoreManager.initDefaults();
        RecordStoreManager.loadRecords();
        SaveRecord q = RecordStoreManager.profiles[1];
        // Loading rebinds SaveRecord.instance to activeProfile, here profile 1.
        assertSame(q, SaveRecord.instance);
        assertArrayEquals(p.toBytes(), q.toBytes());
        assertEquals(713, q.slots[0][1][2][0]);
        assertTrue(q.markers[3][6][34]);
        // The profile left untouched stays blank through save and load.
        assertTrue(RecordStoreManager.profiles[0].isBlank());
        assertEquals(370, RecordStoreManager.score);
        assertEquals(123456, RecordStoreManager.highScore);
        // The stats taken before saving must come back byte for byte.
        assertArrayEquals(stats, Stats.toBytes());
    }
}
