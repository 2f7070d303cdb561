/*
 * Starts one MIDlet for the whole class with two link URLs in the JAD, wraps MicroEmulator in a
 * recording proxy, and walks to the main menu (state 6). Each test picks a menu row by its text
 * code through choose, checks the screen that row opens, and ends with Back to state 6. The next
 * test needs that, since all tests share the one running MIDlet. The link test reads the recorded
 * URLs to see which one the app asked the platform to open.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Main-menu jobs with two web links in the JAD: sound level, help and about pages, links. */
public class MainMenuTest {
    /** URLs that reached MicroEmulator's platformRequest. */
    static final List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Only link 1 and link 3 are given. With links present the main menu gains row code 85,
        // which the no-link menu lacks, and one RIGHT on the link page reaches the Link-3 URL.
        Emulator.start("Link-1-URL: http://localhost:8080/plan", "Link-3-URL: http://localhost:8080/apps");
        // Installed before the menus are used, so every platformRequest they make lands in
        // requests.
        observeEmulator();
        Emulator.toMainMenu();
    }

    /** Wraps MicroEmulator's emulator so its platformRequest and notifyDestroyed calls are recorded. */
    static void observeEmulator() {
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        // The handler records the call and then forwards it with its arguments to the real
        // emulator, so the app behaves as before. A notifyDestroyed call is logged as the word
        // destroyed.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, args) -> {
                    if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed")) {
                        requests.add(m.getName().equals("platformRequest") ? (String) args[0] : "destroyed");
                    }
                    return m.invoke(real, args);
                }));
    }

    /** Moves the main-menu highlight down to the row with the given code and accepts it. */
    static void choose(int code) {
        // Six tries cover the six rows of the linked menu. The row is read before each move, so a
        // highlight already on the code is accepted without pressing DOWN. From row 0, code 85 in
        // {0, 1, 85, 3, 2, 4} takes two DOWN presses.
        for (int i = 0; i < 6; i++) {
            Emulator.idle(); // the highlight moves when its animation ends
            if (GameTables.menuTextIds[0][GameConfig.menuRow] == code) {
                break;
            }
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void soundLevelIsRestoredOnBackAndSavedOnOk() throws Exception {
        // toMainMenu saved level 1; Back puts back the saved level.
        choose(1);
        Emulator.waitState(8);
        assertEquals(7, GameConfig.messageType);
        // Row code 1 opens message type 7, and RIGHT raises the live level at once, from 1 to 2,
        // before anything is saved.
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, SoundManager.soundMode);
        // Back leaves without saving and puts the saved level 1 back.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
        assertEquals(1, SoundManager.soundMode);
        // The menu tune takes over from the level's beep (clip 3) that still plays.
        assertEquals(0, SoundManager.curMidi);

        choose(1);
        Emulator.waitState(8);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        // OK writes level 3 to savedSoundMode and to the first byte of record 1, yet the screen
        // stays open until the Back below.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(3, RecordStoreManager.savedSoundMode);
        assertEquals(3, javax.microedition.rms.RecordStore.openRecordStore("AMABodyDetox", false).getRecord(1)[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
        assertEquals(3, SoundManager.soundMode);
    }

    @Test
    public void textPagesShowTheirTextAndScrollOnlyWhenLong() {
        choose(2);
        Emulator.waitState(12);
        Box about = box(46);
        assertArrayEquals(ResourceLoader.getBytes(20), about.text);
        assertEquals(4, visiblePictures(46));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);

        choose(3);
        Emulator.waitState(12);
        // Row code 3 shows nine pictures against four for row code 2. Sprite 6 of the type-46 slot
        // moves down on DOWN and returns exactly on UP.
        assertEquals(9, visiblePictures(46));
        FrameSprite thumb = (FrameSprite) GameCanvas.sprites[SlotBoard.indexOfType(46)][6];
        int top = thumb.bounds.top;
        Emulator.press(Emulator.DOWN);
        assertTrue(thumb.bounds.top > top);
        Emulator.press(Emulator.UP);
        assertEquals(top, thumb.bounds.top);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
    }

    @Test
    public void linkPageOpensTheChosenUrl() {
        assertArrayEquals(new int[] {0, 1, 85, 3, 2, 4}, GameTables.menuTextIds[0]);
        choose(85);
        Emulator.waitState(17);
        // RIGHT moves from the first link to the second. OK asks with message 8, and that
        // message's OK makes the platform request for the Link-3 URL, after which the link page
        // (state 17) is still open.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(8);
        assertEquals(8, GameConfig.messageType);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> requests.contains("http://localhost:8080/apps"), 5000);
        Emulator.waitState(17);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
    }

    /**
     * Returns the first Box among the used sprites of the type's slot, or null when there is none.
     */
    static Box box(int type) {
        int slot = SlotBoard.indexOfType(type);
        for (int i = 0; i < GameCanvas.spriteCounts[slot]; i++) {
            if (GameCanvas.sprites[slot][i] instanceof Box) {
                return (Box) GameCanvas.sprites[slot][i];
            }
        }
        return null;
    }

    /**
     * Counts the slot's FrameSprites whose visible flag is set; other sprite kinds are ignored.
     */
    static int visiblePictures(int type) {
        int slot = SlotBoard.indexOfType(type), n = 0;
        for (int i = 0; i < GameCanvas.spriteCounts[slot]; i++) {
            Sprite s = GameCanvas.sprites[slot][i];
            n += s instanceof FrameSprite && s.visible ? 1 : 0;
        }
        return n;
    }
}
