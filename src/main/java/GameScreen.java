/*
 * Drives the whole application as one state machine: the constructor loads the payload and picks
 * the first state, and run() is the frame loop that repaints, steps timers and, when input arrives
 * or stateChanged is set, lets the current state react and carries out any state change marked by
 * event 42. Each numbered handler group serves the state of that number: onTickN builds its slots
 * and soft keys, onLeaveN reads the events of a pass and picks the next state through setStateVia,
 * startTransition, enterState or setupMenuLayout, and onAuxN undoes what the state set up. Screens
 * pass data through static GameConfig fields such as pageIndex, menuRow, savedMenuRows,
 * messageType and returnState, so a handler must set these before it changes state. Messages
 * (state 8), the pause menu (25) and the interruption screen (40) sit on top of the screen they
 * came from through pushOverlay and popOverlay, which freeze and later resume the slots and timers
 * that were running.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A single instance, built on the first getInstance call, whose run() is the Runnable body; state,
 * nextState, viaState, defaultState, previousState, stateChanged, needsRefresh and
 * pendingTransition come from StateMachine and are read and written directly here.
 */
public final class GameScreen extends StateMachine implements Runnable {
    /**
     * Set to CMIDlet.canvas in the constructor, after the payload is loaded; handlers call
     * updateHud, markAllDirty and repaint through it, so it is null until the instance exists.
     */
    public static GameCanvas display = null;
    private static GameScreen instance = null;
    /**
     * Per overlay level, the SlotBoard.pausedMask seen by pushOverlay, paired by index with
     * savedTimerMasks and indexed by stackDepth. Both arrays hold three levels, so no more than
     * three pushOverlay calls can be open at once.
     */
    private static int[] savedPauseMasks;
    private static int[] savedTimerMasks;
    /**
     * Number of open overlay levels: raised by pushOverlay after it saves the masks and lowered by
     * popOverlay before it reads them, so the open level's masks sit at stackDepth - 1.
     */
    private static int stackDepth;
    /**
     * One pair per link property, kept index for index with appProperties; loadAppProperties
     * replaces both arrays with compacted ones holding only the properties found, in the same
     * order.
     */
    public static int[][] linkImagesAndTexts = {{43, 91}, {44, 92}, {45, 93}};
    /**
     * The three entries are overwritten by loadAppProperties with getAppProperty results and then
     * compacted; onLeave8 passes the entry at menuRow to platformRequest, and the links screen
     * wraps menuRow over its length.
     */
    public static String[] appProperties = {"", "", ""};
    /**
     * Holds the full-screen render only inside captureGrayscale and is set back to null there once
     * the band of pixels is copied out.
     */
    public static Image snapshot;

    /**
     * Builds the instance on first use; the constructor loads the payload, so that work happens
     * during the first call.
     */
    public static final GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    private GameScreen() {
        // Board setup and payload loading come before display is taken from the MIDlet canvas. The
        // first state is 2 via state 1.
        SlotBoard.init(this);
        ResourceLoader.loadPayload();
        ResourceLoader.splitPayload();
        display = CMIDlet.canvas;
        RecordStoreManager.initDefaults();
        setStateVia((short)2, (short)1);
    }

    public final void run() {
        // The loop ends only when runState becomes 2, which onLeave8 does when a type 0 message is
        // accepted; destroyApp then runs after the loop.
        while (CMIDlet.runState != 2) {
            // Every pass, paused or not, redraws the whole canvas and waits in serviceRepaints for
            // the paint to finish before any logic runs.
            display.markAllDirty();
            ((Canvas)display).repaint();
            ((Canvas)display).serviceRepaints();
            Thread.yield();
            // A sound that did not start is retried once per pass: the flag clears as soon as
            // playback is seen running, either already or right after the retry, and otherwise
            // stays set for the next pass.
            if (GameConfig.soundRetryPending) {
                if (!SoundManager.isPlaying()) {
                    SoundManager.playSound(SoundManager.curMidi, SoundManager.curMidiLoop);
                    if (SoundManager.isPlaying()) {
                        GameConfig.soundRetryPending = false;
                    }
                } else {
                    GameConfig.soundRetryPending = false;
                }
            }
            // frameStart is taken before the pause check, so it is renewed on paused passes too.
            GameCanvas.frameStart = System.currentTimeMillis();
            // A paused pass skips timers, input handling and waitFrame, so it only repaints,
            // yields and retries sound.
            if (GameCanvas.paused) {
                continue;
            }
            // Timers step only on unpaused passes, so a paused canvas freezes them as well.
            Dialog.tick();
            // Event 79 drives the row reveal of the group 14 list while rowRevealStep is 0; each
            // pass widens the clip of the rows that still follow their target until the last row
            // stops following it.
            if (KeyState.isSet(79)) {
                switch(GameConfig.rowRevealStep) {
                case 0:
                {
                    FrameSprite third = null;
                    int slot = SlotBoard.indexOfType(14);
                    // Stars come in threes per row when there are at least three per page entry,
                    // else in twos. With 5 entries on the page, 15 stars give stride 3 and 5 rows;
                    // 10 stars give stride 2 and 5 rows.
                    int stride = GameCanvas.starCounts[slot] >= 3 * GameTables.menuTextIds[GameConfig.pageIndex].length ? 3 : 2;
                    int rows = GameCanvas.starCounts[slot] / stride;
                    // index steps over whole rows; frame, box and, with stride 3, third are the
                    // stars of one row.
                    for (int index = 0; index < stride * rows; index += stride) {
                        FrameSprite frame = (FrameSprite)GameCanvas.getStar(14, index);
                        Box box = (Box)GameCanvas.getStar(14, index + 1);
                        if (stride == 3) {
                                third = (FrameSprite)GameCanvas.getStar(14, index + 2);
                        }
                        if (frame.followsTarget) {
                            Rect rect;
                            // getClip's result is changed in place and then set back, so a clip
                            // equal to the bounds means the row is fully shown and its clips are
                            // dropped instead.
                            if (!(rect = frame.getClip()).equalsRect(frame.bounds)) {
                                // A zero-width clip is widened to 44 and centered but not applied,
                                // and break leaves the row loop at once, so later rows and the end
                                // check wait for the next pass.
                                if (rect.width() == 0) {
                                    rect.left -= 22;
                                    rect.right += 22;
                                    rect.centerHorizontally(frame.bounds, false);
                                    break;
                                }
                                // Each pass grows the clip by 22 on each side, clamped to the
                                // 0..240 screen width, and recenters it on the frame. A clip from
                                // 100 to 120 becomes 78 to 142 before centering; one from 10 to
                                // 230 becomes 0 to 240.
                                rect.left -= 22;
                                rect.right += 22;
                                if (rect.left < 0) {
                                    rect.left = 0;
                                }
                                if (rect.right > 240) {
                                    rect.right = 240;
                                }
                                rect.centerHorizontally(frame.bounds, false);
                                // The same rectangle goes to every star of the row so they reveal
                                // together.
                                frame.setClip(rect);
                                box.setClip(rect);
                                if (third != null) {
                                    third.setClip(rect);
                                }
                            }
                            else {
                                frame.clearClip();
                                box.clearClip();
                                if (third != null) {
                                    third.clearClip();
                                }
                            }
                        }
                        // Only the last row's frame decides the end: once it no longer follows its
                        // target, the reveal ends, its timer stops, event 89 is posted so the list
                        // screens highlight the current row, and input is unlocked.
                        if (index == stride * rows - stride && !frame.followsTarget) {
                            GameConfig.rowRevealStep = -1;
                            Dialog.stop(GameConfig.rowRevealTimer);
                            GameConfig.rowRevealTimer = -1;
                            KeyState.post(89);
                            GameCanvas.setInputLocked(false);
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
            // Handlers and transitions run only on passes with input or a pending state change, so
            // an idle screen just repaints.
            if (KeyState.hasInput() || stateChanged) {
                // Queued events are handed to the canvas and then dropped before the state
                // handling reads events.
                if (KeyState.hasQueuedEvents()) {
                    CMIDlet.canvas.processEvents();
                    KeyState.clearQueue();
                }
                // updateSlots runs only while some slot has a bit set in handleMask.
                if (SlotBoard.handleMask != 0) {
                    SlotBoard.updateSlots();
                }
                // dispatchLeave comes before the event 42 block, so everything it changes is in
                // place when the state switch below reads nextState and viaState.
                dispatchLeave();
                // Event 42 marks a state change to carry out; the block runs once per such event,
                // since 42 is cleared at its end.
                if (KeyState.isSet(42)) {
                    // With needsRefresh set the leaving work runs through dispatchAux; otherwise
                    // the old screen is repainted if needed, except in state 39.
                    if (needsRefresh) {
                        dispatchAux();
                    }
                    else if (GameCanvas.needsRepaint && state != 39) {
                        ((Canvas)display).repaint();
                        ((Canvas)display).serviceRepaints();
                    }
                    // A via state other than 4 shifts the chain so that it becomes the next state
                    // for a later transition.
                    if (viaState != 4) {
                        // For example, with nextState 5 and viaState 3, defaultState becomes 5 and
                        // state 3 is entered; onTick3 then marks the images of defaultState, so
                        // the loading screen loads for the screen it leads to.
                        defaultState = nextState;
                        nextState = viaState;
                        stateChanged = true;
                    }
                    // previousState keeps the state being left. onTick6 and onLeave8 read it to tell
                    // where the screen was entered from.
                    previousState = state;
                    state = nextState;
                    Thread.yield();
                    // applyPendingState runs before dispatchTick, so timers, actors and the
                    // attribute slots are settled before dispatchTick runs; the flag is cleared
                    // only afterwards.
                    if (pendingTransition) {
                        applyPendingState();
                        dispatchTick();
                        pendingTransition = false;
                    }
                    KeyState.clear(42);
                }
                // Events are dropped at the end of every handled pass, so an event not read in
                // this pass is lost; keyBusy is reset with them.
                KeyState.clearEvents();
                GameCanvas.keyBusy = false;
                // Deferred requests. enterDefaultState sets continueScreenPending when it cannot run
                // during loading, and tryEnterState sets pauseMenuPending when it cannot open the pause
                // menu. Each pass retries them here.
                if (!GameConfig.pauseMenuPending && !GameConfig.pauseAfterMessage) {
                    // The continue request is retried only while no pause request is waiting.
                    if (GameConfig.continueScreenPending) {
                        GameConfig.continueScreenPending = false;
                        enterDefaultState();
                    }
                }
                else if (GameConfig.rowRevealStep == -1) {
                    GameConfig.pauseAfterMessage = false;
                    GameConfig.pauseMenuPending = false;
                    tryEnterState();
                }
                // Screens that asked for a repaint during this pass are painted before the frame
                // wait.
                if (GameCanvas.needsRepaint) {
                    ((Canvas)CMIDlet.canvas).repaint();
                    ((Canvas)CMIDlet.canvas).serviceRepaints();
                }
            }
            // Below 80000 bytes of free heap each pass collects garbage and sleeps 30 ms before
            // the frame wait.
            if (Runtime.getRuntime().freeMemory() < 80000L) {
                System.gc();
                try {
                    Thread.sleep(30L);
                }
                catch (InterruptedException ex) {}
            }
            // Ends each unpaused pass with a 20 ms frame wait.
            GameCanvas.waitFrame(20L);
        }
        CMIDlet.instance.destroyApp(false);
    }

    /**
     * Resets the runtime for the state just entered as its attribute record 2 asks, then adds the
     * slots listed in its record 0.
     */
    private final void applyPendingState() {
        short[] flags;
        // Attribute bit 0x8 of the state keeps running timers alive. When it is clear, every timer
        // stops, including the game's key repeat ones, and their indexes reset to -1.
        if (((flags = ResourceLoader.readAttributes(state, 2))[0] & 0x8) == 0) {
            Dialog.stopAll();
            if (GameConfig.keyRepeatTimer != -1) {
                Dialog.stop(GameConfig.keyRepeatTimer);
                GameConfig.keyRepeatTimer = -1;
            }
            if (GameConfig.keyRepeatDelayTimer != -1) {
                Dialog.stop(GameConfig.keyRepeatDelayTimer);
                GameConfig.keyRepeatDelayTimer = -1;
            }
        }
        // Bit 0x4 clear drops the canvas content, its actors and the key listeners; with it set
        // the previous screen's actors stay. For flags 0x4, timers stop (0x8 clear) but actors are
        // kept; for 0xC both survive.
        if ((flags[0] & 0x4) == 0) {
            GameCanvas.resetAll();
            GameCanvas.clearActors();
            KeyState.resetListeners();
        }
        // Each entry of record 0 becomes a slot, added in record order; an empty record adds none.
        short[] entries = ResourceLoader.readAttributes(state, 0);
        for (int index = 0; index < entries.length; index++) {
            SlotBoard.addSlot((byte)entries[index]);
        }
    }

    /**
     * Boot entry: stops any sound, reads streams 0, 3, 2 and 1, closing each right after its data
     * is taken, then opens the record store, reads the link properties and loads six images.
     */
    public final void onTick1() {
        SoundManager.stopSound();
        ResourceLoader.openStream(0);
        ResourceLoader.loadLibrary((byte)0);
        ResourceLoader.closeStream(0);
        // Marks the images needed by defaultState and resets the counters, which lets onLeave1
        // load them piece by piece through advance().
        ResourceLoader.markNeededImages(super.defaultState);
        ResourceLoader.resetCounters();
        ResourceLoader.readOffsets(3);
        ResourceLoader.loadEntries((byte)3, -1);
        ResourceLoader.closeStream(3);
        ResourceLoader.readOffsets(2);
        ResourceLoader.loadEntries((byte)2, -1);
        ResourceLoader.closeStream(2);
        ResourceLoader.loadLibrary((byte)1);
        ResourceLoader.closeStream(1);
        // The record store is opened before loadAppProperties and before any handler reads
        // profiles or the saved sound mode.
        RecordStoreManager.openStore();
        loadAppProperties();
        ResourceLoader.loadImage(6, false, null);
        ResourceLoader.loadImage(8, false, null);
        ResourceLoader.loadImage(1, false, null);
        ResourceLoader.loadImage(104, false, null);
        ResourceLoader.loadImage(9, false, null);
        ResourceLoader.loadImage(2, false, null);
        SlotBoard.addSlotWithValue((byte)0, 0, 0, true);
    }

    public final void onLeave1() {
        if (KeyState.isSet(94)) {
            reset();
            return;
        }
        // bootTimerStarted makes the finish step run once. After loading ends, the streams close and a
        // one-shot 1000 timer is started with code 94, the code the first check reacts to with
        // reset().
        if (!ResourceLoader.advance() && !GameConfig.bootTimerStarted) {
            ResourceLoader.closeAllStreams();
            Dialog.start(Dialog.create(1000, 94, false));
            GameConfig.bootTimerStarted = true;
        }
    }

    /**
     * Frees images 8 and 1 loaded at boot; image 6 from the same set is freed by the volume screen
     * once a level is accepted.
     */
    public final void onAux1() {
        ResourceLoader.unloadImage(8);
        ResourceLoader.unloadImage(1);
    }

    /**
     * Loading entry: input stays locked until onLeave3 finishes, and the images marked are those
     * of defaultState, the target stored by the via shift in run().
     */
    public final void onTick3() {
        GameCanvas.setInputLocked(true);
        ResourceLoader.markNeededImages(super.defaultState);
        ResourceLoader.resetCounters();
    }

    public final void onLeave3() {
        // pendingImage is set by the content menus (onLeave14, onLeave32). It is loaded once loading
        // ends and then cleared to -1.
        if (!ResourceLoader.advance()) {
            if (GameConfig.pendingImage != -1) {
                ResourceLoader.loadImage(GameConfig.pendingImage, ResourceLoader.hasFlag(GameConfig.pendingImage), null);
                GameConfig.pendingImage = -1;
            }
            reset();
            GameCanvas.setInputLocked(false);
        }
    }

    /**
     * Volume screen: slot 2 starts on the frame of the current sound mode, 5 × mode for modes 0 to
     * 3 and half the group's frame count for mode 4; mode 2 gives frame 10, mode 4 with 40 frames
     * gives 20. The slot is placed at star (1, 0).
     */
    public final void onTick2() {
        SlotBoard.insertSlot((byte)2, SoundManager.soundMode == 4 ? ResourceLoader.getGroupCount(2) / 2 : 5 * SoundManager.soundMode, false, false);
        SlotBoard.setOffset(2, (short)GameCanvas.getStar(1, 0).bounds.left, (short)GameCanvas.getStar(1, 0).bounds.top);
        GameCanvas.hud.setVisible(true);
        display.updateHud(22, (byte)63, -1, (byte)-1);
    }

    public final void onLeave2() {
        // A delayed accept: event 94 with volumeAcceptPending applies the chosen mode, saves it,
        // frees image 6 and goes to state 5 through the loading state 3.
        if (KeyState.isSet(94) && GameConfig.volumeAcceptPending) {
            SoundManager.stopSound();
            SoundManager.loadClips();
            SoundManager.setVolumeForAll(SoundManager.soundMode);
            RecordStoreManager.saveSoundMode(SoundManager.soundMode);
            ResourceLoader.unloadImage(6);
            setStateVia((short)5, (short)3);
        }
        if (KeyState.isSet(63)) {
            // Accept takes effect only when slot 2 is paused. Otherwise it only sets
            // volumeAcceptPending, and the choice is applied when event 94 arrives.
            if (SlotBoard.isPaused((byte)2)) {
                SoundManager.stopSound();
                SoundManager.loadClips();
                SoundManager.setVolumeForAll(SoundManager.soundMode);
                RecordStoreManager.saveSoundMode(SoundManager.soundMode);
                ResourceLoader.unloadImage(6);
                setStateVia((short)5, (short)3);
                return;
            }
            GameConfig.volumeAcceptPending = true;
            return;
        }
        // On any other pass left and right change the level.
        adjustSoundLevel();
    }

    /**
     * Slot 4 cell 0 and slot 3 are shown with music 0 and the HUD hidden.
     */
    public final void onTick5() {
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)3);
        SoundManager.playSound(0, -1);
        GameCanvas.hud.setVisible(false);
    }

    public final void onLeave5() {
        // Events 44 and 94 end the screen the same way, showing the HUD again and going to state 6
        // directly (via 4).
        if (KeyState.isSet(44)) {
            GameCanvas.hud.setVisible(true);
            setStateVia((short)6, (short)4);
        }
        if (KeyState.isSet(94)) {
            GameCanvas.hud.setVisible(true);
            setStateVia((short)6, (short)4);
        }
    }

    public final void onTick6() {
        // Page 0 is the main menu; its row comes back from savedMenuRows[0] and page 1's saved row
        // is reset, so the next menu opens at its top.
        GameConfig.pageIndex = 0;
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        GameConfig.savedMenuRows[1] = 0;
        SlotBoard.addSlot((byte)4, 0);
        // Coming from state 5 slot 11 is added to play from its start; from any other state it is
        // inserted at its last frame.
        if (previousState == 5) {
            SlotBoard.addSlot((byte)11);
        }
        else {
            SlotBoard.insertSlot((byte)11, ResourceLoader.getGroupCount(11) - 1, false, false);
        }
        SlotBoard.insertSlot((byte)9, 0, false, true);
        SlotBoard.addSlotWithValue((byte)13, 0, 0, false);
        display.updateHud(22, (byte)63, -1, (byte)-1);
        Viewport.refreshCalendar();
    }

    public final void onLeave6() {
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[0] = GameConfig.menuRow;
            // The choice goes by the text id of the row, not its position, because
            // loadAppProperties may insert id 85 as the third row. Id 4 opens message type 0,
            // whose accept in onLeave8 ends the main loop; id 1 opens message type 7, the volume
            // message; ids 2 and 3 queue a prompt with no accept state and a way back to state 6.
            switch(GameTables.menuTextIds[GameConfig.pageIndex][GameConfig.menuRow]) {
            case 0:
                startTransition((short)7, (short)4);
                return;
            case 1:
                enterState((byte)7, 1);
                return;
            case 2:
                queuePromptAfterMenu(0, 20, -1, (short)-1, (short)4, 23, (short)6, (short)4, (short)4);
                return;
            case 3:
                queuePromptAfterMenu(0, 19, -1, (short)-1, (short)4, 23, (short)6, (short)4, (short)4);
                return;
            case 4:
                enterState((byte)0, 21);
                return;
            case 85:
                startTransition((short)17, (short)3);
                return;
            default:
                return;
            }
        }
        // Without event 63, up and down start the slide of the highlighted item through
        // handleMenuInput.
        handleMenuInput(10);
    }

    public final void onTick17() {
        // Links screen: the row index picks the property; slot 8, which onLeave17 unpauses on each
        // left or right move, exists only when there is more than one link.
        GameConfig.linkLeftPressed = false;
        GameConfig.menuRow = 0;
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.insertSlot((byte)7, 0, false, true);
        if (appProperties.length > 1) {
            SlotBoard.addSlotWithValue((byte)8, 0, 0, false);
        }
        display.updateHud(27, (byte)63, 23, (byte)64);
    }

    public final void onLeave17() {
        if (KeyState.isSet(63)) {
            // linksSupported is set by isPlatformSupported. Message 8 is the one whose accept calls
            // platformRequest, and message 9 is the fallback.
            if (GameConfig.linksSupported) {
                enterState((byte)8, 87);
                return;
            }
            enterState((byte)9, 86);
            return;
        }
        // Event 64 returns to the main menu through the loading state.
        if (KeyState.isSet(64)) {
            setStateVia((short)6, (short)3);
        }
        else if (appProperties.length > 1 && KeyState.isSet(14)) {
            // menuRow wraps over the compacted property list. With three properties, going
            // left from 0 gives 2.
            GameConfig.menuRow = GameConfig.menuRow == 0 ? appProperties.length - 1 : GameConfig.menuRow - 1;
            GameConfig.linkLeftPressed = true;
            SlotBoard.setPaused(SlotBoard.indexOfType(8), false);
        }
        else if (appProperties.length > 1 && KeyState.isSet(15)) {
            GameConfig.menuRow = GameConfig.menuRow == appProperties.length - 1 ? 0 : GameConfig.menuRow + 1;
            SlotBoard.setPaused(SlotBoard.indexOfType(8), false);
        }
        animateArrows(0, (byte)7);
    }

    public final void onTick7() {
        // Page 1 menu: the saved rows of pages 2 and 11 are reset here, so the category list and
        // the profile list open on their first row.
        GameConfig.pageIndex = 1;
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        GameConfig.savedMenuRows[2] = 0;
        GameConfig.savedMenuRows[11] = 0;
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.insertSlot((byte)11, ResourceLoader.getGroupCount(11) - 1, false, false);
        SlotBoard.insertSlot((byte)9, 0, false, true);
        SlotBoard.addSlotWithValue((byte)13, 0, 0, false);
        setSoftKeys(GameConfig.showWelcomeHint, 22, (byte)63, 23, (byte)64);
        SoundManager.playSound(0, -1);
        // With the welcome hint pending, stateChanged makes the main loop run a handling pass
        // without any key, so the hint check in onLeave7 can fire once slot 10 is active.
        if (GameConfig.showWelcomeHint) {
            stateChanged = true;
        }
    }

    public final void onLeave7() {
        // showWelcomeHint limits this to one showing of message 28 and is then cleared.
        if (GameConfig.showWelcomeHint && stateChanged && SlotBoard.isActive((byte)10)) {
            GameConfig.showWelcomeHint = false;
            stateChanged = false;
            enterState((byte)28, 109);
            return;
        }
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[1] = GameConfig.menuRow;
            switch(GameConfig.menuRow) {
            case 0:
                GameConfig.savedMenuRows[GameConfig.pageIndex] = GameConfig.menuRow;
                Stats.load();
                // A first run goes straight to state 15; otherwise state 30 opens on page 16 when
                // Stats are complete, else on page 15.
                if (Stats.isFirstRun()) {
                    startTransition((short)15, (short)4);
                    return;
                }
                if (Stats.isComplete()) {
                    // startTransition saves pageIndex into savedPage first; pageIndex and menuRow
                    // change after it, so savedPage keeps page 1 while the next screen uses page
                    // 15 or 16.
                    startTransition((short)30, (short)4);
                    GameConfig.pageIndex = 16;
                    GameConfig.menuRow = 0;
                    return;
                }
                startTransition((short)30, (short)4);
                GameConfig.pageIndex = 15;
                GameConfig.menuRow = 0;
                return;
            case 1:
                startTransition((short)10, (short)3);
                return;
            case 2:
                // Music stops before either of the two game states 33 and 34 is entered.
                SoundManager.stopSound();
                startTransition((short)33, (short)4);
                return;
            case 3:
                SoundManager.stopSound();
                startTransition((short)34, (short)3);
                return;
            default:
                return;
            }
        }
        if (KeyState.isSet(64)) {
            startTransition((short)6, (short)4);
            return;
        }
        handleMenuInput(10);
    }

    /**
     * Same layout as the menus of pages 15 and 16, whose page was set by onLeave7 before the
     * transition.
     */
    public final void onTick30() {
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.insertSlot((byte)11, ResourceLoader.getGroupCount(11) - 1, false, false);
        SlotBoard.insertSlot((byte)9, 0, false, true);
        SlotBoard.addSlotWithValue((byte)13, 0, 0, false);
        display.updateHud(22, (byte)63, 23, (byte)64);
        SoundManager.playSound(0, -1);
    }

    public final void onLeave30() {
        if (KeyState.isSet(63)) {
            // Actions go by text id. Id 12 asks through message 15 when Stats exist; that
            // message's accept, with returnState 30, goes to state 15. Id 15 shows the result
            // screen 27 if there is a result, else moves to the next question in state 26.
            switch(GameTables.menuTextIds[GameConfig.pageIndex][GameConfig.menuRow]) {
            case 12:
                if (!Stats.isFirstRun()) {
                    enterState((byte)15, 94);
                    return;
                }
                startTransition((short)15, (short)4);
                return;
            case 13:
                setStateVia((short)28, (short)3);
                return;
            case 15:
                if (Stats.hasResult()) {
                    startTransition((short)27, (short)3);
                    return;
                }
                Stats.nextQuestion();
                startTransition((short)26, (short)3);
                return;
            default:
                return;
            }
        }
        if (KeyState.isSet(64)) {
            startTransition((short)7, (short)4);
            return;
        }
        handleMenuInput(10);
    }

    public final void onTick15() {
        // promptText carries the text id for slot 47 here, the same field setupMenuLayout fills from
        // its text argument.
        GameConfig.promptText = 123;
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.insertSlot((byte)47, 0, false, true);
        display.updateHud(26, (byte)63, 23, (byte)64);
        SoundManager.playSound(1, -1);
    }

    public final void onLeave15() {
        if (KeyState.isSet(63)) {
            setStateVia((short)31, (short)4);
        }
        else if (KeyState.isSet(64)) {
            // Back goes to page 1 on a first run, else to state 30, the page that led here.
            if (Stats.isFirstRun()) {
                setStateVia((short)7, (short)4);
            }
            else {
                setStateVia((short)30, (short)4);
            }
        }
        animateArrows(0, (byte)47);
    }

    public final void onTick31() {
        GameConfig.promptText = 124;
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)47, true);
        display.updateHud(26, (byte)63, 23, (byte)64);
    }

    public final void onLeave31() {
        if (KeyState.isSet(63)) {
            // Accept opens a style 1 prompt with text 143 whose accept leads to state 26 through
            // loading; onLeave12 calls Stats.commit before going there, and its back returns to
            // this state.
            setupMenuLayout(1, 143, 26, (short)26, (short)3, 23, (short)31, (short)4, (short)4);
        }
        else if (KeyState.isSet(64)) {
            setStateVia((short)15, (short)4);
        }
        animateArrows(0, (byte)47);
    }

    public final void onTick9() {
        // Page 2 list of sub-pages; its row comes back from savedMenuRows[2], which onLeave28
        // resets to 0.
        GameConfig.pageIndex = 2;
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)14, 0);
        display.updateHud(22, (byte)63, 23, (byte)64);
    }

    public final void onLeave9() {
        // Event 89, which the row reveal posts when it ends, highlights the saved row.
        if (KeyState.isSet(89)) {
            handleSlotSelect(14, GameConfig.menuRow);
        }
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[2] = GameConfig.menuRow;
            clearHighlight(14, GameConfig.menuRow);
            // Rows 0 to 6 open sub-page 4 + row in state 14 with that page's saved row reset; row
            // 3, for example, clears savedMenuRows[7].
            switch(GameConfig.menuRow) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                GameConfig.savedMenuRows[4 + (GameConfig.menuRow - 0)] = 0;
                setStateVia((short)14, (short)3);
                return;
            case 7:
                GameConfig.pictureSlotType = -1;
                // Row 7 uses fixed content values and starts the viewer at row 24 with no picture slot
                // (-1).
                GameConfig.itemTitleText = 140;
                GameConfig.itemBodyText = 141;
                GameConfig.backgroundCell = 0;
                GameConfig.pageLayoutCell = 24;
                setStateVia((short)16, (short)3);
                return;
            case 8:
                // Row 8 marks the categories origin, so state 29 then leads on to state 13 and
                // back to 9.
                GameConfig.fromCategoriesRow = true;
                setStateVia((short)29, (short)3);
                break;
            default:
                break;
            }
            return;
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)28, (short)3);
            return;
        }
        handleMenuInput(14, GameTables.menuTextIds[2].length);
    }

    public final void onTick29() {
        SlotBoard.addSlot((byte)4, 1);
        GameConfig.pageLayoutCell = 32;
        SlotBoard.addSlot((byte)5, 32);
        ((Box)GameCanvas.getStar(5, 0)).setText(GameConfig.fromCategoriesRow ? 122 : 107);
        display.updateHud(26, (byte)63, 23, (byte)64);
    }

    public final void onLeave29() {
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[3] = 0;
            // fromCategoriesRow picks between the two flows sharing state 29. It is true after menu
            // row 8 and false after creating a profile (onLeave20 step 11).
            setStateVia(GameConfig.fromCategoriesRow ? (short)13 : (short)18, (short)3);
        }
        else if (KeyState.isSet(64)) {
            setStateVia(GameConfig.fromCategoriesRow ? (short)9 : (short)10, (short)3);
        }
        animateArrows(0, (byte)5);
    }

    public final void onTick13() {
        GameConfig.pageIndex = 3;
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)14, 1);
        // All previews are placed at the position of star 2 × categoryCount of group 14; with 7
        // categories that is star 14.
        int left = GameCanvas.getStar(14, 2 * GameTables.categoryCount).bounds.left;
        int top = GameCanvas.getStar(14, 2 * GameTables.categoryCount).bounds.top;
        for (int index = 0; index < GameTables.categoryCount; index++) {
            SlotBoard.addSlotWithValue((byte)(21 + index), 0, 0, false);
            SlotBoard.setOffset((byte)(21 + index), (short)left, (short)top);
            // only the selected category's preview stays visible
            if (index != GameConfig.menuRow) {
                SlotBoard.setHidden((byte)(21 + index), true);
                SlotBoard.setPaused(SlotBoard.indexOfType(21 + index), true);
            }
        }
        display.updateHud(22, (byte)63, 23, (byte)64);
    }

    public final void onLeave13() {
        if (KeyState.isSet(89)) {
            handleSlotSelect(14, GameConfig.menuRow);
        }
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[3] = GameConfig.menuRow;
            // Category values are offsets: picture slot 21 + row, title 126 + row, body 133 + row.
            // For row 2 that gives 23, 128 and 135.
            GameConfig.pictureSlotType = (byte)(21 + GameConfig.menuRow);
            GameConfig.itemTitleText = 126 + GameConfig.menuRow;
            GameConfig.itemBodyText = 133 + GameConfig.menuRow;
            GameConfig.backgroundCell = 0;
            GameConfig.pageLayoutCell = 0;
            GameConfig.firstItem = 0;
            // The viewer steps over every picture of the chosen group, from item 0 to its count
            // less one.
            GameConfig.lastItem = ResourceLoader.getGroupCount(GameConfig.pictureSlotType) - 1;
            ResourceLoader.setChunkByte(16, 37);
            setStateVia((short)16, (short)3);
            return;
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)9, (short)3);
            return;
        }
        handleMenuInput(14, GameTables.menuTextIds[3].length);
    }

    public final void onTick14() {
        // The sub-page comes from savedMenuRows[2], set by onLeave9, so page 4 + row holds its
        // entries; row 3 gives page 7.
        GameConfig.pageIndex = 4 + GameConfig.savedMenuRows[2];
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)14, 2);
        // The advice hint appears only for sub-page 0 and only while showAdviceHint is set.
        setSoftKeys(GameConfig.savedMenuRows[2] == 0 ? GameConfig.showAdviceHint : false, 22, (byte)63, 23, (byte)64);
    }

    public final void onLeave14() {
        if (KeyState.isSet(89)) {
            handleSlotSelect(14, GameConfig.menuRow);
        }
        // Event 89 on sub-page 0 shows the advice hint once, as message 27 that returns to this
        // state without a dismiss timer.
        if (GameConfig.savedMenuRows[2] == 0 && KeyState.isSet(89) && GameConfig.showAdviceHint) {
            GameConfig.showAdviceHint = false;
            stateChanged = false;
            enterState((byte)27, 108, state, false);
            return;
        }
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[GameConfig.pageIndex] = GameConfig.menuRow;
            clearHighlight(14, GameConfig.menuRow);
            // prepareContentView reads the chapter from savedMenuRows[2] and fills the viewer's
            // picture group, texts and item range.
            prepareContentView((byte)2);
            ResourceLoader.setChunkByte(16, 38);
            // pendingImage picks one image per row in blocks of five per sub-page, one block lower
            // from sub-page 2 up: sub-page 0 row 3 gives 77, sub-page 3 row 2 gives 74 + 10 + 2 =
            // 86. onLeave3 loads it when loading finishes.
            int shift = GameConfig.savedMenuRows[2] > 1 ? -1 : 0;
            GameConfig.pendingImage = 74 + (GameConfig.savedMenuRows[2] + shift) * 5 + GameConfig.menuRow;
            setStateVia((short)16, (short)3);
            return;
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)9, (short)4);
            return;
        }
        handleMenuInput(14, GameTables.menuTextIds[GameConfig.pageIndex].length);
    }

    /**
     * Viewer: the background and page cells come from the values the opening screen stored; only
     * the back key is shown.
     */
    public final void onTick16() {
        SlotBoard.addSlot((byte)4, GameConfig.backgroundCell);
        SlotBoard.addSlot((byte)5, GameConfig.pageLayoutCell);
        display.updateHud(-1, (byte)-1, 23, (byte)64);
    }

    public final void onLeave16() {
        if (KeyState.isSet(64)) {
            // Back depends on the page that opened the viewer: 2 for the fixed row 7 entry, 3 for
            // categories, and any sub-page returns to state 14.
            switch(GameConfig.pageIndex) {
            case 2:
                setStateVia((short)9, (short)3);
                return;
            case 3:
                setStateVia((short)13, (short)3);
                return;
            default:
                setStateVia((short)14, (short)3);
                return;
            }
        }
        animateArrows(0, (byte)5);
    }

    public final void onTick10() {
        // Profile list: page 11's row is restored and page 12's is reset, so the planner of the
        // next profile opens on its first row.
        GameConfig.pageIndex = 11;
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        GameConfig.savedMenuRows[12] = 0;
        SlotBoard.addSlot((byte)4, 1);
        SlotBoard.insertSlot((byte)15, 0, false, true);
        display.updateHud(22, (byte)63, 23, (byte)64);
        SoundManager.playSound(0, -1);
    }

    public final void onLeave10() {
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[GameConfig.pageIndex] = GameConfig.menuRow;
            // Row 3 starts deletion: with any used profile, auto-dismissed message 2 puts the
            // cursor on the first used profile and leads to state 11, where accept opens message 1
            // and its accept calls deleteProfile; with none, message 6 is shown.
            if (GameConfig.menuRow == 3) {
                if (countUsedProfiles() > 0) {
                    GameConfig.menuRow = firstUsedProfile();
                    enterState((byte)2, 40, state, true);
                    return;
                }
                enterState((byte)6, 42, state, true);
                return;
            }
            // A blank profile starts creation in state 20 at week and day 0, with the creation
            // hint armed and the target index kept in newProfileIndex.
            if (RecordStoreManager.profiles[GameConfig.menuRow].isBlank()) {
                GameConfig.dayIndex = 0;
                GameConfig.weekIndex = 0;
                GameConfig.showCreateHint = true;
                Viewport.newProfileIndex = (byte)GameConfig.menuRow;
                SaveRecord.instance = RecordStoreManager.profiles[GameConfig.menuRow];
                setStateVia((short)20, (short)3);
                return;
            }
            // A used profile becomes active, its calendar is updated and the planner opens.
            GameConfig.dayIndex = 0;
            GameConfig.weekIndex = 0;
            RecordStoreManager.activeProfile = (byte)GameConfig.menuRow;
            SaveRecord.instance = RecordStoreManager.profiles[GameConfig.menuRow];
            SaveRecord.instance.updateCalendar();
            setStateVia((short)18, (short)3);
            return;
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)7, (short)3);
            return;
        }
        moveProfileCursor();
    }

    public final void onTick11() {
        // Deletion list: slot 15 starts on its last frame, with accept and back keys.
        SlotBoard.insertSlot((byte)4, 1, false, false);
        SlotBoard.insertSlot((byte)15, ResourceLoader.getGroupCount(15) - 1, false, false);
        display.updateHud(22, (byte)63, 23, (byte)64);
    }

    public final void onLeave11() {
        if (KeyState.isSet(63)) {
            enterState((byte)1, 39);
            return;
        }
        if (KeyState.isSet(64)) {
            // Back puts the cursor on row 3, the delete row, before returning to the profile list.
            GameConfig.menuRow = 3;
            setStateVia((short)10, (short)4);
            return;
        }
        moveProfileCursor();
    }

    public final void onTick18() {
        // Planner: rows 0 and 1 are the week and day selectors and rows 2 and up the list, so the
        // left soft key is offered only when the saved row is a list row.
        GameConfig.pageIndex = 12;
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)35);
        SlotBoard.addSlot((byte)14, 3);
        int leftLabel = GameConfig.menuRow < 2 ? -1 : 22;
        int leftKey = GameConfig.menuRow < 2 ? -1 : 63;
        // The planner hint is shown once per profile, tracked by record flag 1.
        setSoftKeys(!SaveRecord.instance.hasFlag((byte)1), leftLabel, (byte)leftKey, 23, (byte)64);
        SoundManager.playSound(1, -1);
    }

    public final void onLeave18() {
        if (KeyState.isSet(89)) {
            // On event 89 the cursor is redrawn where menuRow points: the arrow cursor for a
            // selector row, the list highlight for a list row.
            if (GameConfig.menuRow < 2) {
                placeArrowCursor(GameConfig.menuRow);
            } else {
                handleSlotSelect(14, GameConfig.menuRow - 2);
            }
        }
        if (KeyState.isSet(89) && !SaveRecord.instance.hasFlag((byte)1)) {
            SaveRecord.instance.addFlag(1);
            stateChanged = false;
            enterState((byte)16, 77);
            return;
        }
        // After four or more weeks the plan is over, and the calendar hint (flag 64) is offered once.
        if (SaveRecord.instance.weekIndex >= 4) {
            GameConfig.planOver = true;
            if (KeyState.isSet(89) && !SaveRecord.instance.hasFlag((byte)64)) {
                SaveRecord.instance.addFlag(64);
                stateChanged = false;
                enterState((byte)29, 117);
                return;
            }
        }
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[GameConfig.pageIndex] = GameConfig.menuRow;
            // the first two rows are the week and day selectors
            if (GameConfig.menuRow >= 2) {
                // List row 7 keeps its highlight because it only opens message 11 on top; the
                // others leave the screen and drop the highlight first.
                if (GameConfig.menuRow - 2 != 7) {
                    clearHighlight(14, GameConfig.menuRow - 2);
                }
                // List row 0 opens state 23 at its first row, row 6 the calendar, row 7 message 11
                // whose accept starts a new period, and rows 1 to 5 entry group row - 1, so
                // menuRow 4 gives group 1.
                switch(GameConfig.menuRow - 2) {
                case 0:
                    GameConfig.savedMenuRows[17] = 0;
                    setStateVia((short)23, (short)4);
                    break;
                case 6:
                {
                    // elapsed counts days since the plan started. With weekday 3 and weekIndex 1
                    // it is 10, so the calendar opens on today and the offsets come from today's
                    // month and year; with 0 it opens on the start day with both offsets 0.
                    int elapsed = SaveRecord.instance.weekday + SaveRecord.instance.weekIndex * 7;
                    if (GameConfig.planOver) {
                        GameConfig.selectedDay = GameConfig.todayDay;
                    } else {
                        GameConfig.selectedDay = elapsed > 0 ? GameConfig.todayDay : SaveRecord.instance.dayOfMonth;
                    }
                    // Month offset is 0 when the current month is the profile's start month,
                    // else 1. With nothing elapsed it is always 0.
                    GameConfig.monthOffset = elapsed > 0 ? GameConfig.todayMonth == SaveRecord.instance.month ? 0 : 1 : 0;
                    GameConfig.yearOffset = elapsed > 0 ? GameConfig.todayYear - SaveRecord.instance.year : 0;
                    setStateVia((short)19, (short)3);
                    break;
                }
                case 7:
                    enterState((byte)11, 45);
                    break;
                default:
                    GameConfig.entryGroup = (byte)(GameConfig.menuRow - 2 - 1);
                    GameConfig.savedCursorRow = 0;
                    GameConfig.savedScrollTop = 0;
                    setStateVia((short)21, (short)3);
                    break;
                }
                return;
            }
        } else {
            // Event 63 on a selector row does nothing; otherwise back leaves, list rows move the
            // list cursor, and selector rows change week or day.
            if (KeyState.isSet(64)) {
                setStateVia((short)10, (short)3);
                return;
            }
            if (GameConfig.menuRow >= 2) {
                moveListCursor(14, 12);
                return;
            }
            handleFilterInput(GameConfig.pageIndex);
        }
    }

    public final void onTick20() {
        // Editor entry: entered values are cleared, and setSoftKeys with true always hides the
        // soft keys and locks input, keeping labels 26/63 and 23/64 until the creation hint
        // closes.
        Viewport.enteredNumber = null;
        Viewport.enteredName = null;
        SlotBoard.addSlot((byte)4, 1, false);
        SlotBoard.addSlot((byte)40);
        setSoftKeys(true, 26, (byte)63, 23, (byte)64);
    }

    public final void onLeave20() {
        if (GameConfig.showCreateHint && SlotBoard.isPaused((byte)40)) {
            GameConfig.showCreateHint = false;
            stateChanged = false;
            // The name field takes keys from here on: the message saves its listeners and gives
            // them back, so the first key after the hint is typed (no pass runs until a key comes).
            ((T9Input)GameCanvas.actors[0]).setActive(true);
            enterState((byte)10, 48);
            return;
        }
        // Event 69 comes from the cursor timer restarted on event 44 and unpauses the cursor slot
        // 42.
        if (KeyState.isSet(69)) {
            SlotBoard.setPaused(SlotBoard.indexOfType(42), false);
        }
        if (KeyState.isSet(44)) {
            restartCursorTimer();
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)10, (short)3);
            return;
        }
        // editStep walks the form: 0 name, 1 number, 2 to 4 a three-way choice, 5 to 8 a four-way
        // choice, 9 and 10 a two-way choice, and 11 the confirm step that saves.
        switch(GameConfig.editStep) {
        case 0:
        {
            T9Input field = (T9Input)GameCanvas.actors[0];
            if (!field.active) {
                field.setActive(true);
            }
            if (KeyState.isSet(63)) {
                T9Input nameField = (T9Input)GameCanvas.actors[0];
                // An empty name opens message 4 and a name matchesName reports opens message 5;
                // both return to this state with auto dismiss, and the step stays 0.
                if (nameField.getBytes().length == 0) {
                    enterState((byte)4, 43, state, true);
                    return;
                }
                if (RecordStoreManager.matchesName(nameField.getBytes())) {
                    enterState((byte)5, 44, state, true);
                    return;
                }
                // The name is kept, its input actor removed, and the number field is set up for
                // step 1.
                Viewport.enteredName = nameField.getBytes();
                GameCanvas.removeActor(0);
                GameConfig.editStep = 1;
                updateEditorField();
                return;
            }
            break;
        }
        case 1:
            if (KeyState.isSet(63)) {
                T9Input field = (T9Input)GameCanvas.actors[0];
                // The number must be non-empty and not start with the character 0; otherwise
                // message 4 is shown.
                if (field.getBytes().length != 0 && !new String(field.getBytes()).startsWith("0")) {
                    Viewport.enteredNumber = ((T9Input)GameCanvas.actors[0]).getBytes();
                    GameCanvas.removeActor(0);
                    GameConfig.editStep = 2;
                    display.updateHud(22, (byte)63, 23, (byte)64);
                    updateEditorField();
                    return;
                }
                enterState((byte)4, 43, state, true);
                return;
            }
            break;
        case 2:
        case 3:
        case 4:
            // Accept overlays slot 41 on the option star, clears the soft keys and stores the
            // choice: step 2 gives 0, step 3 gives 2 and step 4 gives 1. The step does not advance
            // here.
            if (KeyState.isSet(63)) {
                SlotBoard.addSlot((byte)41);
                Sprite option = (FrameSprite)GameCanvas.getStar(40, GameConfig.optionStar);
                SlotBoard.setOffset(41, (short)option.bounds.left, (short)option.bounds.top);
                display.updateHud(-1, (byte)-1, -1, (byte)-1);
                switch(GameConfig.editStep) {
                case 2:
                    Viewport.selectedGroup = 0;
                    break;
                case 3:
                    Viewport.selectedGroup = 2;
                    break;
                case 4:
                    Viewport.selectedGroup = 1;
                    break;
                default:
                    break;
                }
                return;
            }
            if (!KeyState.isSet(12) && !KeyState.isSet(13)) {
                break;
            }
            // Up from 2 wraps to 4 and down from 4 wraps to 2; other moves go one step, so 3 with
            // event 13 gives 4.
            if (GameConfig.editStep == 2 && KeyState.isSet(12)) {
                GameConfig.editStep = 4;
            } else if (GameConfig.editStep == 4 && KeyState.isSet(13)) {
                GameConfig.editStep = 2;
            } else {
                GameConfig.editStep = (byte)(KeyState.isSet(13) ? GameConfig.editStep + 1 : GameConfig.editStep - 1);
            }
            updateEditorField();
            return;
        case 5:
        case 6:
        case 7:
        case 8:
            // Steps 5, 6, 7 and 8 store levels 3, 2, 1 and 0, so the order is reversed.
            if (KeyState.isSet(63)) {
                SlotBoard.addSlot((byte)41);
                Sprite option = (FrameSprite)GameCanvas.getStar(40, GameConfig.optionStar);
                SlotBoard.setOffset(41, (short)option.bounds.left, (short)option.bounds.top);
                display.updateHud(-1, (byte)-1, -1, (byte)-1);
                switch(GameConfig.editStep) {
                case 5:
                    Viewport.selectedLevel = 3;
                    break;
                case 6:
                    Viewport.selectedLevel = 2;
                    break;
                case 7:
                    Viewport.selectedLevel = 1;
                    break;
                default:
                    Viewport.selectedLevel = 0;
                    break;
                }
                return;
            }
            if (!KeyState.isSet(12) && !KeyState.isSet(13)) {
                break;
            }
            // The same wrap over steps 5 to 8: up from 5 gives 8, down from 8 gives 5.
            if (GameConfig.editStep == 5 && KeyState.isSet(12)) {
                GameConfig.editStep = 8;
            } else if (GameConfig.editStep == 8 && KeyState.isSet(13)) {
                GameConfig.editStep = 5;
            } else {
                GameConfig.editStep = (byte)(KeyState.isSet(13) ? GameConfig.editStep + 1 : GameConfig.editStep - 1);
            }
            updateEditorField();
            return;
        case 9:
        case 10:
            if (KeyState.isSet(63)) {
                SlotBoard.addSlot((byte)41);
                Sprite option = (FrameSprite)GameCanvas.getStar(40, GameConfig.optionStar);
                SlotBoard.setOffset(41, (short)option.bounds.left, (short)option.bounds.top);
                display.updateHud(-1, (byte)-1, -1, (byte)-1);
                if (GameConfig.editStep == 9) {
                    Viewport.reminderChoice = 0;
                } else {
                    Viewport.reminderChoice = 1;
                }
                return;
            }
            if (!KeyState.isSet(12) && !KeyState.isSet(13)) {
                break;
            }
            // Either up or down flips between 9 and 10.
            GameConfig.editStep = GameConfig.editStep == 9 ? (byte)10 : (byte)9;
            updateEditorField();
            return;
        case 11:
            // The confirmed form is written into the profile, the profile becomes active, a new
            // period starts and the records are saved before screen 29 opens with
            // fromCategoriesRow false.
            if (KeyState.isSet(63)) {
                SaveRecord.instance.setName(Viewport.enteredName);
                SaveRecord.instance.setNumber(Viewport.enteredNumber);
                SaveRecord.instance.region = Viewport.selectedGroup;
                SaveRecord.instance.rating = Viewport.selectedLevel;
                SaveRecord.instance.toggle = Viewport.reminderChoice;
                RecordStoreManager.activeProfile = Viewport.newProfileIndex;
                SaveRecord.instance.startNewPeriod();
                RecordStoreManager.saveRecords();
                GameConfig.fromCategoriesRow = false;
                setStateVia((short)29, (short)3);
            }
            break;
        default:
            break;
        }
    }

    public final void onTick21() {
        // Entry list of six rows, four visible; the scroll top and cursor saved by scrollList and
        // onLeave22 are restored, so the selected row is their sum.
        GameConfig.rowCount = 6;
        GameConfig.visibleRows = 4;
        GameConfig.firstVisibleRow = GameConfig.savedScrollTop;
        GameConfig.selectedRow = (byte)(GameConfig.savedScrollTop + GameConfig.savedCursorRow);
        GameConfig.visibleCursorRow = GameConfig.savedCursorRow;
        SlotBoard.addSlot((byte)4, 1);
        SlotBoard.addSlot((byte)35);
        SlotBoard.addSlot((byte)43);
        // The cursor slot starts on frame 8 × cursor row + 1, so cursor row 2 gives 17.
        SlotBoard.insertSlot((byte)44, 8 * GameConfig.visibleCursorRow + 1, false, true);
        // An empty entry (-1) gets left label 32, a filled one 29; the hint shows once per
        // profile, flag 2.
        if (SaveRecord.instance.slots[GameConfig.weekIndex][GameConfig.dayIndex][GameConfig.entryGroup][GameConfig.selectedRow] == -1) {
            setSoftKeys(!SaveRecord.instance.hasFlag((byte)2), 32, (byte)63, 23, (byte)64);
            return;
        }
        setSoftKeys(!SaveRecord.instance.hasFlag((byte)2), 29, (byte)63, 23, (byte)64);
    }

    public final void onLeave21() {
        if (KeyState.isSet(89) && !SaveRecord.instance.hasFlag((byte)2)) {
            SaveRecord.instance.addFlag(2);
            stateChanged = false;
            enterState((byte)20, 78);
            return;
        }
        if (KeyState.isSet(63)) {
            setStateVia((short)22, (short)4);
            return;
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)18, (short)3);
            return;
        }
        if (KeyState.isSet(14)) {
            // A row that hasSlot rejects is left as it is, and no save is made.
            if (!SaveRecord.instance.hasSlot(GameConfig.weekIndex, GameConfig.dayIndex, GameConfig.entryGroup, GameConfig.selectedRow)) {
                return;
            }
            // After removal the records are saved, the row's text cleared and the total redrawn.
            SaveRecord.instance.removeSlot(GameConfig.weekIndex, GameConfig.dayIndex, GameConfig.entryGroup, GameConfig.selectedRow);
            RecordStoreManager.saveRecords();
            ((Box)GameCanvas.getStar(45, GameConfig.selectedRow - GameConfig.firstVisibleRow)).setText(-1);
            ((Box)GameCanvas.getStar(43, 0)).setText(new StringBuffer().append(SaveRecord.instance.totalValue(GameConfig.weekIndex, GameConfig.dayIndex, GameConfig.entryGroup)).append("").toString().getBytes());
            // Off the top visible row, event 12 is posted to move up; on the top row slot 45 is
            // laid out again and the left label turns to 32 if row 0 is now empty.
            if (GameConfig.visibleCursorRow != 0) {
                KeyState.post(12);
            } else {
                SlotBoard.setSlotValueAndRelayout(45, 0);
                if (SaveRecord.instance.slots[GameConfig.weekIndex][GameConfig.dayIndex][GameConfig.entryGroup][0] == -1) {
                    setSoftKeys(!SaveRecord.instance.hasFlag((byte)2), 32, (byte)63, 23, (byte)64);
                }
            }
        }
        if (KeyState.isSet(12) || KeyState.isSet(13)) {
            scrollList(45);
            // The left label follows the selected entry after each move: 32 when empty, 29 when
            // filled.
            if (SaveRecord.instance.slots[GameConfig.weekIndex][GameConfig.dayIndex][GameConfig.entryGroup][GameConfig.selectedRow] == -1) {
                display.updateHud(32, (byte)63, 23, (byte)64);
                return;
            }
            display.updateHud(29, (byte)63, 23, (byte)64);
        }
    }

    public final void onTick22() {
        GameConfig.visibleRows = 4;
        GameConfig.visibleCursorRow = 0;
        GameConfig.selectedRow = 0;
        GameConfig.firstVisibleRow = 0;
        // templateIndex is the range the current entry falls in, or -1. A range gives its row
        // count from rangeWidths; with -1 the choices come from getSlotValues, and fewer than four
        // choices shrink the visible rows to match.
        GameConfig.templateIndex = Viewport.rangeIndex(SaveRecord.instance.slots[GameConfig.weekIndex][GameConfig.dayIndex][GameConfig.entryGroup][GameConfig.savedScrollTop + GameConfig.savedCursorRow]);
        if (GameConfig.templateIndex != -1) {
            GameConfig.rowCount = (byte)LevelData.rangeWidths[GameConfig.templateIndex];
        } else {
            GameConfig.entryChoices = SaveRecord.instance.getSlotValues(GameConfig.weekIndex, GameConfig.dayIndex, GameConfig.entryGroup);
            GameConfig.rowCount = (byte)GameConfig.entryChoices.length;
            if (GameConfig.rowCount < GameConfig.visibleRows) {
                GameConfig.visibleRows = GameConfig.rowCount;
            }
        }
        SlotBoard.insertSlot((byte)4, 1, false, false);
        SlotBoard.addSlot((byte)35);
        SlotBoard.addSlot((byte)43);
        SlotBoard.insertSlot((byte)44, 8 * GameConfig.visibleCursorRow, false, true);
        setSoftKeys(!SaveRecord.instance.hasFlag((byte)4), 22, (byte)63, 23, (byte)64);
    }

    public final void onLeave22() {
        if (KeyState.isSet(89) && !SaveRecord.instance.hasFlag((byte)4)) {
            SaveRecord.instance.addFlag(4);
            stateChanged = false;
            enterState((byte)21, 79);
            return;
        }
        if (KeyState.isSet(63)) {
            short value;
            // A range value is its start plus two per row: start 10 at row 3 gives 16.
            if (GameConfig.templateIndex != -1) {
                value = (short)(LevelData.rangeStarts[GameConfig.templateIndex] + GameConfig.selectedRow * 2);
            } else {
                value = GameConfig.entryChoices[GameConfig.selectedRow];
            }
            // addSlot reports where the entry landed. If it moved up, the saved cursor follows
            // it.
            int inserted = SaveRecord.instance.addSlot(value, GameConfig.weekIndex, GameConfig.dayIndex, GameConfig.entryGroup, GameConfig.savedScrollTop + GameConfig.savedCursorRow);
            RecordStoreManager.saveRecords();
            int previous = GameConfig.savedScrollTop + GameConfig.savedCursorRow;
            // keep the cursor on the entry if it moved up in the list
            if (inserted < previous) {
                // For scroll top 2 and cursor 3 (entry 5), an insert at 1 moves the cursor to 3 -
                // 4 = -1, clamped to 0, and the scroll top to 1.
                GameConfig.savedCursorRow -= previous - inserted;
                if (GameConfig.savedCursorRow < 0) {
                    GameConfig.savedCursorRow = 0;
                }
                GameConfig.savedScrollTop = (byte)(inserted - GameConfig.savedCursorRow);
            }
            setStateVia((short)21, (short)4);
            return;
        }
        if (KeyState.isSet(64)) {
            // Back returns to the entry list without a change.
            setStateVia((short)21, (short)4);
            return;
        }
        if (KeyState.isSet(12) || KeyState.isSet(13)) {
            scrollList(45);
        }
    }

    public final void onTick23() {
        // Page 17 list; its hint shows once per profile, flag 8.
        GameConfig.pageIndex = 17;
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)14, 4);
        setSoftKeys(!SaveRecord.instance.hasFlag((byte)8), 22, (byte)63, 23, (byte)64);
    }

    public final void onLeave23() {
        if (KeyState.isSet(89)) {
            handleSlotSelect(14, GameConfig.menuRow);
        }
        if (KeyState.isSet(89) && !SaveRecord.instance.hasFlag((byte)8)) {
            stateChanged = false;
            SaveRecord.instance.addFlag(8);
            enterState((byte)22, 80);
            return;
        }
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[GameConfig.pageIndex] = GameConfig.menuRow;
            clearHighlight(14, GameConfig.menuRow);
            // The chosen row picks sub-page 4 + row, whose saved row is reset; row 2 gives page 6,
            // opened in state 32.
            GameConfig.pageIndex = 4 + GameConfig.savedMenuRows[17];
            GameConfig.savedMenuRows[GameConfig.pageIndex] = 0;
            setStateVia((short)32, (short)4);
            return;
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)18, (short)3);
            return;
        }
        // Only up and down are passed on, so event 63 never reaches handleMenuInput here.
        if (KeyState.isSet(12) || KeyState.isSet(13)) {
            handleMenuInput(14, GameTables.menuTextIds[GameConfig.pageIndex].length);
        }
    }

    public final void onTick32() {
        // Uses the row chosen in onLeave23, held in savedMenuRows[17]; the entry hint shows only
        // for the first sub-page while showEntryHint is set.
        GameConfig.pageIndex = 4 + GameConfig.savedMenuRows[17];
        GameConfig.menuRow = GameConfig.savedMenuRows[GameConfig.pageIndex];
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)14, 2);
        setSoftKeys(GameConfig.savedMenuRows[17] == 0 ? GameConfig.showEntryHint : false, 22, (byte)63, 23, (byte)64);
    }

    public final void onLeave32() {
        if (KeyState.isSet(89)) {
            handleSlotSelect(14, GameConfig.menuRow);
        }
        if (GameConfig.savedMenuRows[17] == 0 && KeyState.isSet(89) && GameConfig.showEntryHint) {
            GameConfig.showEntryHint = false;
            stateChanged = false;
            enterState((byte)27, 108, state, false);
            return;
        }
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[GameConfig.pageIndex] = GameConfig.menuRow;
            clearHighlight(14, GameConfig.menuRow);
            prepareContentView((byte)17);
            // Same image rule as onLeave14, taken from savedMenuRows[17], with the viewer in state
            // 24 instead of 16.
            int shift = GameConfig.savedMenuRows[17] > 1 ? -1 : 0;
            GameConfig.pendingImage = 74 + (GameConfig.savedMenuRows[17] + shift) * 5 + GameConfig.menuRow;
            setStateVia((short)24, (short)3);
            return;
        }
        if (KeyState.isSet(64)) {
            ResourceLoader.setChunkByte(23, 38);
            setStateVia((short)23, (short)4);
            return;
        }
        handleMenuInput(14, GameTables.menuTextIds[GameConfig.pageIndex].length);
    }

    public final void onTick24() {
        SlotBoard.addSlot((byte)4, GameConfig.backgroundCell);
        SlotBoard.addSlot((byte)5, GameConfig.pageLayoutCell);
        // The left label shows whether this item is marked for the current week and day: 33 when
        // marked, 32 when not.
        setSoftKeys(!SaveRecord.instance.hasFlag((byte)16), SaveRecord.instance.markers[GameConfig.weekIndex][GameConfig.dayIndex][Viewport.indexInTable(GameConfig.itemTitleText)] ? 33 : 32, (byte)63, 23, (byte)64);
    }

    public final void onLeave24() {
        if (KeyState.isSet(89) && !SaveRecord.instance.hasFlag((byte)16)) {
            SaveRecord.instance.addFlag(16);
            stateChanged = false;
            enterState((byte)23, 81);
            return;
        }
        if (KeyState.isSet(63)) {
            // Accept flips the mark, saves, and shows an auto-dismissed message 25 (now marked) or
            // 26 (unmarked) that returns to state 32 when dismissed.
            boolean marked = !SaveRecord.instance.markers[GameConfig.weekIndex][GameConfig.dayIndex][Viewport.indexInTable(GameConfig.itemTitleText)];
            SaveRecord.instance.markers[GameConfig.weekIndex][GameConfig.dayIndex][Viewport.indexInTable(GameConfig.itemTitleText)] = marked;
            RecordStoreManager.saveRecords();
            enterState(marked ? (byte)25 : (byte)26, marked ? 82 : 83, (short)32, true);
            return;
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)32, (short)3);
            return;
        }
        animateArrows(0, (byte)5);
    }

    public final void onTick19() {
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)37);
        SlotBoard.addSlot((byte)38, true);
        // No left soft key; the hint shows once per profile, flag 32, which onLeave19 also
        // requires before day keys work.
        setSoftKeys(!SaveRecord.instance.hasFlag((byte)32), -1, (byte)-1, 23, (byte)64);
    }

    public final void onLeave19() {
        if (KeyState.isSet(89) && !SaveRecord.instance.hasFlag((byte)32)) {
            SaveRecord.instance.addFlag(32);
            stateChanged = false;
            enterState((byte)10, 84);
            return;
        }
        if (KeyState.isSet(64)) {
            setStateVia((short)18, (short)3);
            return;
        }
        // Day keys work only once slot 39 is paused, the calendar hint has been seen, and the
        // plan is not over.
        if (SlotBoard.isPaused((byte)39) && SaveRecord.instance.hasFlag((byte)32) && !GameConfig.planOver) {
            handleCalendarInput();
        }
    }

    public final void onTick27() {
        // Results list: six rows, three visible, starting at the top with no overlay.
        GameConfig.selectedRow = 0;
        GameConfig.rowCount = 6;
        GameConfig.visibleCursorRow = 0;
        GameConfig.visibleRows = 3;
        GameConfig.firstVisibleRow = 0;
        // SLOT_NONE means no highlight overlay slot. updateHighlightOverlay tests for it.
        GameConfig.overlaySlot = SlotBoard.SLOT_NONE;
        SlotBoard.addSlot((byte)4, 0);
        SlotBoard.addSlot((byte)54, true);
        display.updateHud(26, (byte)63, 14, (byte)64);
        SoundManager.playSound(1, -1);
    }

    public final void onLeave27() {
        if (KeyState.isSet(63)) {
            // Accept goes on: to state 28 when Stats are complete, else to the next question in
            // state 26 with the answer reset to 0.
            if (Stats.isComplete()) {
                setStateVia((short)28, (short)3);
            } else {
                Stats.nextQuestion();
                GameConfig.answerIndex = 0;
                setStateVia((short)26, (short)3);
            }
        } else if (KeyState.isSet(64)) {
            // Back asks through message 13, with text 17 when complete and 18 otherwise; that
            // message's accept saves and returns to page 1.
            if (Stats.isComplete()) {
                enterState((byte)13, 17);
            } else {
                enterState((byte)13, 18);
            }
        } else if (KeyState.isSet(12) || KeyState.isSet(13)) {
            scrollList(54);
            updateHighlightOverlay();
        }
        animateArrows(0, (byte)54);
    }

    public final void onTick28() {
        // Stats.prepare runs on entry and the counter restarts at 0.
        Stats.prepare();
        GameConfig.statsCounter = 0;
        SlotBoard.addSlot((byte)4, 1);
        SlotBoard.addSlot((byte)55, true);
        display.updateHud(26, (byte)63, 14, (byte)64);
        SoundManager.playSound(2, -1);
    }

    public final void onLeave28() {
        // The two checks are not exclusive; accept resets page 2's saved row and returns to state
        // 9.
        if (KeyState.isSet(63)) {
            GameConfig.savedMenuRows[2] = 0;
            setStateVia((short)9, (short)3);
        }
        if (KeyState.isSet(64)) {
            enterState((byte)13, 17);
        }
    }

    public final void onTick12() {
        SlotBoard.insertSlot((byte)4, 0, false, false);
        // Prompt style 1 uses slot 47, any other style slot 46; the labels come from
        // setupMenuLayout's fields.
        if (GameConfig.promptStyle == 1) {
            SlotBoard.addSlot((byte)47, true);
        } else {
            SlotBoard.addSlot((byte)46, true);
        }
        display.updateHud(GameConfig.promptLeftLabel, (byte)63, GameConfig.promptRightLabel, (byte)64);
    }

    public final void onLeave12() {
        // A state of -1 turns the matching key off.
        if (KeyState.isSet(64) && GameConfig.promptBackState != -1) {
            setStateVia(GameConfig.promptBackState, GameConfig.promptBackVia);
            return;
        }
        if (KeyState.isSet(63) && GameConfig.promptAcceptState != -1) {
            if (GameConfig.promptAcceptState == 26) {
                Stats.commit();
            }
            setStateVia(GameConfig.promptAcceptState, GameConfig.promptAcceptVia);
            return;
        }
        if (GameConfig.promptStyle == 1) {
            animateArrows(0, (byte)47);
            return;
        }
        animateArrows(0, (byte)46);
    }

    public final void onTick8() {
        // Input locked by setSoftKeys for a hint is freed here, while the deferred labels wait for
        // onAux8.
        if (GameConfig.softKeysDeferred) {
            GameCanvas.setInputLocked(false);
        }
        // The message sits on a new overlay level, with a grey snapshot of the screen below when
        // it is the first level.
        pushOverlay(true);
        // An auto-dismissed message starts a 2000 ms one-shot timer posting event 66, which
        // onLeave8 treats like event 44.
        if (GameConfig.autoDismiss) {
            GameConfig.dismissTimer = Dialog.create(2000, 66, false);
            Dialog.start(GameConfig.dismissTimer);
        }
        // Each type picks a slot 48 cell and its soft keys; types 7, 13 and 14 use slots 18 and 19
        // instead. Types in the second list get no soft keys and close on a dismiss event.
        switch(GameConfig.messageType) {
        case 0:
        case 1:
        case 11:
        case 17:
        {
            SlotBoard.addSlot((byte)48, 2);
            display.updateHud(24, (byte)63, 25, (byte)64);
            return;
        }
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 12:
        case 25:
        case 26:
        {
            SlotBoard.addSlot((byte)48, 2);
            display.updateHud(-1, (byte)-1, -1, (byte)-1);
            return;
        }
        case 7:
        {
            // The volume message keeps the music when opened from the pause menu.
            if (!isPauseMenuOpen()) {
                SoundManager.stopSound();
            }
            SlotBoard.addSlot((byte)18);
            display.updateHud(-1, (byte)-1, 23, (byte)64);
            return;
        }
        case 8:
        {
            SlotBoard.addSlot((byte)48, 0);
            display.updateHud(28, (byte)63, 23, (byte)64);
            return;
        }
        case 9:
        {
            SlotBoard.addSlot((byte)48, 0);
            display.updateHud(-1, (byte)-1, 23, (byte)64);
            return;
        }
        case 10:
        {
            SlotBoard.addSlot((byte)48, 0);
            display.updateHud(26, (byte)63, -1, (byte)-1);
            return;
        }
        case 13:
        case 14:
        {
            SlotBoard.addSlot((byte)19);
            display.updateHud(24, (byte)63, 25, (byte)64);
            return;
        }
        case 15:
        {
            SlotBoard.addSlot((byte)48, 2);
            display.updateHud(26, (byte)63, 23, (byte)64);
            return;
        }
        case 16:
        {
            SlotBoard.addSlot((byte)48, 3);
            display.updateHud(26, (byte)63, -1, (byte)-1);
            return;
        }
        case 18:
        {
            SlotBoard.addSlot((byte)48, 1);
            display.updateHud(0, (byte)63, 23, (byte)64);
            return;
        }
        case 19:
        {
            SlotBoard.addSlot((byte)48, 2);
            display.updateHud(-1, (byte)-1, 23, (byte)64);
            return;
        }
        case 20:
        case 21:
        case 22:
        case 23:
        case 27:
        case 28:
        case 29:
        {
            SlotBoard.addSlot((byte)48, 2);
            display.updateHud(26, (byte)63, -1, (byte)-1);
            break;
        }
        default:
            break;
        }
    }

    public final void onLeave8() {
        if (KeyState.isSet(63)) {
            switch(GameConfig.messageType) {
            case 0:
                CMIDlet.runState = 2;
                break;
            case 1:
                // Type 1 deletes the profile at menuRow, drops this overlay level and shows
                // auto-dismissed message 3, which returns to the profile list with the cursor on
                // row 3.
                RecordStoreManager.deleteProfile(GameConfig.menuRow);
                GameConfig.menuRow = 3;
                popOverlay(true);
                enterState((byte)3, 41, (short)10, true);
                break;
            case 7:
                // Type 7 keeps the chosen level: saved and applied to every sound.
                RecordStoreManager.saveSoundMode(SoundManager.soundMode);
                SoundManager.setVolumeForAll(SoundManager.soundMode);
                display.updateHud(-1, (byte)-1, 23, (byte)64);
                break;
            case 8:
                // Type 8 closes itself without a transition: onAux8 runs here, state is set back
                // directly and the screen is repainted so the earlier screen shows before
                // platformRequest; any Throwable from the request is dropped.
                onAux8();
                state = GameConfig.returnState;
                display.markAllDirty();
                ((Canvas)display).repaint();
                ((Canvas)display).serviceRepaints();
                Thread.yield();
                try {
                    ((MIDlet)CMIDlet.instance).platformRequest(appProperties[GameConfig.menuRow]);
                    Thread.sleep(100L);
                    break;
                } catch (Throwable ex) {
                    break;
                }
            case 11:
                // Type 11 starts a new period, saves, and shows message 12, which returns to the
                // planner.
                SaveRecord.instance.startNewPeriod();
                RecordStoreManager.saveRecords();
                enterState((byte)12, 46, (short)18, true);
                break;
            case 13:
                GameConfig.savedMenuRows[1] = 0;
                RecordStoreManager.saveRecords();
                setStateVia((short)7, (short)3);
                break;
            case 14:
                // Type 14 leaves to page 1 with its saved row: records are saved for the quiz
                // states, the session is cleared for state 33, GameState2's instance is stopped
                // and cleared for 34, then the pause menu level is dropped and pauseMenu reset.
                GameConfig.menuRow = GameConfig.savedMenuRows[1];
                switch(GameConfig.pausedState) {
                case 26:
                case 27:
                case 28:
                    RecordStoreManager.saveRecords();
                    break;
                case 33:
                    Viewport.clearSession();
                    break;
                case 34:
                    GameState2.instance.stop();
                    GameState2.clearInstance();
                    break;
                default:
                    break;
                }
                popOverlay(true);
                GameConfig.pauseMenu = -1;
                setStateVia((short)7, (short)3);
                break;
            case 15:
                // Type 15 accept: from the quiz it shows results (27), from state 30 it goes to
                // 15.
                switch(GameConfig.returnState) {
                case 26:
                    setStateVia((short)27, (short)3);
                    break;
                case 30:
                    setStateVia((short)15, (short)4);
                    break;
                default:
                    break;
                }
                break;
            case 17:
                // Type 17 accept: in state 33 the next round starts through startGameRound; in
                // state 34 GameState2's instance is reset and restarted.
                switch(GameConfig.returnState) {
                case 33:
                    startGameRound();
                    break;
                case 34:
                    GameState2.instance.reset();
                    GameState2.instance.start();
                    setState(GameConfig.returnState);
                    break;
                default:
                    break;
                }
                break;
            case 18:
                // Type 18 resumes its state; for state 34 the time spent in the message is added
                // first.
                if (GameConfig.returnState == 34) {
                    GameState2.instance.accumulateTime();
                }
                setState(GameConfig.returnState);
                break;
            default:
                setState(GameConfig.returnState);
                break;
            }
        } else if (KeyState.isSet(64)) {
            switch(GameConfig.messageType) {
            case 0:
            case 1:
            case 8:
            case 9:
            case 11:
            case 13:
            case 14:
            case 19:
                setState(GameConfig.returnState);
                break;
            case 7:
                // Declining the volume message restores the saved level, removes the level slot
                // and resumes the last music unless the pause menu is underneath.
                SoundManager.soundMode = RecordStoreManager.savedSoundMode;
                SlotBoard.removeSlot(2);
                if (previousState != 25) {
                    SoundManager.playSound(SoundManager.lastMidi, -1);
                }
                setState(GameConfig.returnState);
                break;
            case 15:
                if (GameConfig.returnState == 26) {
                    // Declining type 15 from the quiz discards the answers.
                    Stats.discard();
                }
                setState(GameConfig.returnState);
                break;
            case 17:
                // Declining type 17 leaves the game for page 1, stopping GameState2's instance if
                // state 34 was running.
                if (GameConfig.returnState == 34) {
                    GameState2.instance.stop();
                    GameState2.clearInstance();
                }
                Viewport.clearSession();
                setStateVia((short)7, (short)3);
                break;
            case 18:
                Viewport.clearSession();
                setStateVia((short)7, (short)3);
                break;
            default:
                break;
            }
        } else if (KeyState.isSet(66) || KeyState.isSet(44)) {
            switch(GameConfig.messageType) {
            case 2:
                setStateVia((short)11, (short)4);
                break;
            case 3:
                setStateVia((short)10, (short)4);
                break;
            case 4:
            case 5:
            case 6:
                setState(GameConfig.returnState);
                break;
            case 7:
                adjustSoundLevel();
                break;
            case 12:
                setStateVia((short)18, (short)3);
                break;
            case 25:
            case 26:
                setStateVia((short)32, (short)3);
                break;
            default:
                break;
            }
        }
        // The left and right arrows of slot 48 step on event 92.
        animateArrows(1, (byte)48);
    }

    public final void onAux8() {
        // Types 2 and 3 skip removeSlots(1); every other type calls it.
        if (GameConfig.messageType != 2 && GameConfig.messageType != 3) {
            SlotBoard.removeSlots(1);
        }
        if (GameConfig.dismissTimer != -1) {
            Dialog.stop(GameConfig.dismissTimer);
            GameConfig.dismissTimer = -1;
        }
        // Drops this message's overlay level, resuming what the matching pushOverlay paused.
        popOverlay(true);
        // Deferred soft keys from setSoftKeys are applied only once no pause menu is open;
        // otherwise they stay deferred.
        if (!isPauseMenuOpen() && GameConfig.softKeysDeferred) {
            GameConfig.softKeysDeferred = false;
            display.updateHud(GameConfig.deferredLeftLabel, GameConfig.deferredLeftKey, GameConfig.deferredRightLabel, GameConfig.deferredRightKey);
        }
    }

    public final void onTick25() {
        // Pause menu entry: freezes the screen on an overlay, stops music and shows list slot 16
        // with cursor slot 17.
        pushOverlay(true);
        SoundManager.stopSound();
        SlotBoard.insertSlot((byte)16, 0, false, false);
        SlotBoard.addSlotWithValue((byte)17, 0, 0, true);
        display.updateHud(22, (byte)63, -1, (byte)-1);
    }

    public final void onLeave25() {
        if (KeyState.isSet(63)) {
            // Actions go by text id of menu pauseMenu. Id 1 opens the volume message; id 3 opens
            // message 19 with text 95 in state 33 and 103 in state 34; id 14 opens message 14,
            // with text 18 when unfinished quiz answers exist; id 15 resumes the paused state.
            switch(GameTables.menuTextIds[GameConfig.pauseMenu][GameConfig.pauseSelection]) {
            case 1:
                enterState((byte)7, 1);
                return;
            case 3:
                switch(GameConfig.pausedState) {
                case 33:
                    enterState((byte)19, 95);
                    break;
                case 34:
                    enterState((byte)19, 103);
                    break;
                default:
                    break;
                }
                return;
            case 14:
                if (isStatsContext() && Stats.answered > 0 && !Stats.isComplete()) {
                    enterState((byte)14, 18);
                    return;
                }
                enterState((byte)14, 17);
                return;
            case 15:
                // Resuming restarts only looping music (loop -1).
                if (SoundManager.lastMidi != -1 && SoundManager.lastMidiLoop == -1) {
                    SoundManager.playSound(SoundManager.lastMidi, SoundManager.lastMidiLoop);
                }
                if (GameConfig.pausedState == 34) {
                    GameState2.instance.accumulateTime();
                }
                setState(GameConfig.pausedState);
                return;
            default:
                return;
            }
        }
        if (KeyState.isSet(12) || KeyState.isSet(13)) {
            if (KeyState.isSet(12)) {
                // Up and down wrap, so up from 0 goes to the last entry; the cursor slot then
                // moves onto the new item and shows its text.
                GameConfig.pauseSelection = GameConfig.pauseSelection == 0 ? GameTables.menuTextIds[GameConfig.pauseMenu].length - 1 : GameConfig.pauseSelection - 1;
            } else {
                GameConfig.pauseSelection = GameConfig.pauseSelection == GameTables.menuTextIds[GameConfig.pauseMenu].length - 1 ? 0 : GameConfig.pauseSelection + 1;
            }
            Sprite item = (Box)GameCanvas.getStar(16, GameConfig.pauseSelection);
            SlotBoard.setOffset(17, item.bounds.left, item.bounds.top);
            SlotBoard.setPaused(SlotBoard.indexOfType(17), false);
            ((Box)GameCanvas.getStar(17, 0)).setText(GameTables.menuTextIds[GameConfig.pauseMenu][GameConfig.pauseSelection]);
        }
    }

    public final void onAux25() {
        SlotBoard.removeSlot(17);
        SlotBoard.removeSlot(16);
        popOverlay(true);
        GameConfig.pauseMenu = -1;
        // Messages opened from the pause menu overwrite returnState and messageType, so the values
        // saved when the menu opened are put back.
        GameConfig.returnState = GameConfig.pausedReturnState;
        GameConfig.messageType = GameConfig.pausedMessageType;
    }

    public final void onTick40() {
        // Interruption screen over a frozen snapshot; only accept (label 15) is offered.
        pushOverlay(true);
        SlotBoard.addSlot((byte)20);
        SoundManager.stopSound();
        GameCanvas.hud.setVisible(true);
        display.updateHud(15, (byte)63, -1, (byte)-1);
    }

    public final void onLeave40() {
        if (KeyState.isSet(63)) {
            // Music restarts if it was looping, except when the interrupted screen was the volume
            // message (state 8, type 7).
            if (SoundManager.lastMidi != -1 && SoundManager.lastMidiLoop == -1 && (GameConfig.pausedState != 8 || GameConfig.messageType != 7)) {
                SoundManager.playSound(SoundManager.lastMidi, SoundManager.lastMidiLoop);
            }
            // State 5 runs with the HUD hidden, so it is hidden again before returning there.
            if (GameConfig.pausedState == 5) {
                GameCanvas.hud.setVisible(false);
            }
            setState(GameConfig.pausedState);
        }
    }

    public final void onAux40() {
        SlotBoard.removeSlot(20);
        popOverlay(true);
        // The same restore as onAux25, for values saved by enterDefaultState.
        GameConfig.returnState = GameConfig.pausedReturnState;
        GameConfig.messageType = GameConfig.pausedMessageType;
    }

    public final void onTick26() {
        // Quiz: back (23/64) is offered only when a previous question exists.
        SlotBoard.insertSlot((byte)4, 1, false, false);
        SlotBoard.addSlot((byte)49, true);
        SlotBoard.addSlot((byte)50);
        if (Stats.hasPrevious()) {
            display.updateHud(22, (byte)63, 23, (byte)64);
        } else {
            display.updateHud(22, (byte)63, -1, (byte)-1);
        }
        SoundManager.playSound(1, -1);
    }

    public final void onLeave26() {
        if (KeyState.isSet(63)) {
            // After the answer, a result or completion saves records and ends with message 15
            // (text 504 or 505); otherwise the next question is shown from answer 0.
            Stats.answer(GameConfig.answerIndex);
            if (Stats.hasResult()) {
                RecordStoreManager.saveRecords();
                enterState((byte)15, 504);
                return;
            }
            if (Stats.isComplete()) {
                RecordStoreManager.saveRecords();
                enterState((byte)15, 505);
                return;
            }
            Stats.nextQuestion();
            GameConfig.answerIndex = 0;
            ((Box)GameCanvas.getStar(49, 0)).setText(Stats.question());
            ((Box)GameCanvas.getStar(49, 1)).setText(Stats.option(GameConfig.answerIndex));
            display.updateHud(22, (byte)63, 23, (byte)64);
            return;
        }
        if (KeyState.isSet(64)) {
            // Back steps to the previous question keeping the current answerIndex, and drops the
            // back key when no earlier question is left.
            Stats.back();
            ((Box)GameCanvas.getStar(49, 0)).setText(Stats.question());
            ((Box)GameCanvas.getStar(49, 1)).setText(Stats.option(GameConfig.answerIndex));
            if (!Stats.hasPrevious()) {
                display.updateHud(22, (byte)63, -1, (byte)-1);
                return;
            }
        } else {
            if (KeyState.isSet(14)) {
                // Left and right cycle answerIndex over 0 to 2, wrapping both ways; slot 50 gets
                // value 0 or 1 and is restarted.
                SlotBoard.setPaused(SlotBoard.indexOfType(50), false);
                SlotBoard.setSlotValue(50, 0);
                GameConfig.answerIndex = (byte)(GameConfig.answerIndex == 0 ? 2 : GameConfig.answerIndex - 1);
                ((Box)GameCanvas.getStar(49, 1)).setText(Stats.option(GameConfig.answerIndex));
                return;
            }
            if (KeyState.isSet(15)) {
                SlotBoard.setPaused(SlotBoard.indexOfType(50), false);
                SlotBoard.setSlotValue(50, 1);
                GameConfig.answerIndex = (byte)(GameConfig.answerIndex == 2 ? 0 : GameConfig.answerIndex + 1);
                ((Box)GameCanvas.getStar(49, 1)).setText(Stats.option(GameConfig.answerIndex));
            }
        }
    }

    public final void onTick33() {
        // Two repeating timers are created but not started: 40 ms posting 71 and 80 ms posting 91;
        // applyPendingState stops them when a state without bit 0x8 is entered.
        GameConfig.keyRepeatTimer = Dialog.create(40, 71, true);
        GameConfig.keyRepeatDelayTimer = Dialog.create(80, 91, true);
        SlotBoard.addSlot((byte)58);
        SlotBoard.addSlot((byte)61);
        SlotBoard.addSlot((byte)60);
        SlotBoard.addSlotWithValue((byte)62, 0, 0, false);
        SlotBoard.addSlot((byte)59);
        // One slot per element of Viewport.slots, which startGameRound builds.
        for (int index = 0; index < Viewport.slots.length; index++) {
            SlotBoard.addSlotWithValue(Viewport.slots[index].index, 0, 0, false);
        }
        SlotBoard.addSlotWithValue((byte)63, 0, 0, false);
        // Slot 63 stays hidden until the intro message has been shown.
        if (GameConfig.showIntro) {
            SlotBoard.setHidden(63, true);
        }
        display.updateHud(106, (byte)63, 16, (byte)64);
        Viewport.spawnSlot();
        SoundManager.playSound(-1, 0);
    }

    public final void onLeave33() {
        // The first pass shows intro message 18 and unhides slot 63; clearing showIntro makes this
        // happen once.
        if (GameConfig.showIntro) {
            enterState((byte)18, 95);
            SlotBoard.setHidden(63, false);
            GameConfig.showIntro = false;
            return;
        }
        for (int index = 0; index < Viewport.slots.length; index++) {
            Viewport.slots[index].update();
        }
        // Event 91, which the 80 ms timer posts, switches to fast repeat: the 40 ms timer restarts
        // and the 80 ms one pauses. Each event 71 then posts the mapped held direction key.
        if (KeyState.isSet(91)) {
            Dialog.reset(GameConfig.keyRepeatTimer);
            Dialog.start(GameConfig.keyRepeatTimer);
            Dialog.pause(GameConfig.keyRepeatDelayTimer);
        }
        if (KeyState.isSet(71)) {
            KeyState.post(GameCanvas.mapKey(GameConfig.heldDirectionKey));
        }
        // Blinks switch color on each event: counts 1 to 5 give colors 0, 5, 0, 5, 0, and at 5 the
        // timer stops and the count resets, leaving color 0.
        if (KeyState.isSet(88)) {
            Viewport.livesBlinkCount++;
            ((Box)GameCanvas.getStar(59, GameConfig.livesStar)).setColor(Viewport.livesBlinkCount % 2 == 0 ? (byte)5 : (byte)0);
            if (Viewport.livesBlinkCount >= 5) {
                Dialog.stop(Viewport.livesBlinkTimer);
                Viewport.livesBlinkTimer = -1;
                Viewport.livesBlinkCount = 0;
            }
        }
        if (KeyState.isSet(90)) {
            Viewport.scoreBlinkCount++;
            ((Box)GameCanvas.getStar(59, GameConfig.scoreStar)).setColor(Viewport.scoreBlinkCount % 2 == 0 ? (byte)5 : (byte)0);
            if (Viewport.scoreBlinkCount >= 5) {
                Dialog.stop(Viewport.scoreBlinkTimer);
                Viewport.scoreBlinkTimer = -1;
                Viewport.scoreBlinkCount = 0;
            }
        }
        // Each event 80 applies action 4; after 25 ticks the timer ends and action 4 runs once
        // more if FLAG_DOWN is not set.
        if (KeyState.isSet(80)) {
            SliderControl.instance.hitTickCount++;
            SliderControl.instance.handleAction(4);
            if (SliderControl.instance.hitTickCount >= 25) {
                Dialog.stop(SliderControl.instance.hitTimer);
                SliderControl.instance.hitTimer = -1;
                SliderControl.instance.hitTickCount = 0;
                if (!SliderControl.instance.hasFlag(SliderControl.FLAG_DOWN)) {
                    SliderControl.instance.handleAction(4);
                }
            }
        }
        if (KeyState.isSet(81)) {
            // scroll the two background strips and wrap them around
            Sprite cloud = (FrameSprite)GameCanvas.getStar(61, 0);
            Sprite secondCloud = (FrameSprite)GameCanvas.getStar(61, 1);
            cloud.shiftBy(-1, 0);
            secondCloud.shiftBy(-1, 0);
            // A strip wraps to x 240 once it is wholly left of the screen: a 60 wide strip at -61
            // gives -1 < 0 and moves to 240.
            if (cloud.bounds.left + cloud.bounds.width() < 0) {
                cloud.moveTo(240, cloud.bounds.top);
            }
            if (secondCloud.bounds.left + secondCloud.bounds.width() < 0) {
                secondCloud.moveTo(240, secondCloud.bounds.top);
            }
            Viewport.cloudX = cloud.bounds.left;
            Viewport.secondCloudX = secondCloud.bounds.left;
        }
        SliderControl.instance.update();
        // Event 64 asks for the pause menu; tryEnterState may defer it.
        if (KeyState.isSet(64)) {
            tryEnterState();
            return;
        }
        if (KeyState.isSet(14)) {
            // While hitTimer runs, left and right swap actions: left gives 1 and right 0.
            SliderControl.instance.handleAction(SliderControl.instance.hitTimer == -1 ? 0 : 1);
            return;
        }
        if (KeyState.isSet(15)) {
            SliderControl.instance.handleAction(SliderControl.instance.hitTimer == -1 ? 1 : 0);
            return;
        }
    }

    public final void onTick34() {
        SlotBoard.addSlotWithValue((byte)70, 0, 0, false);
        SlotBoard.addSlotWithValue((byte)71, 0, 0, false);
        SlotBoard.setOffset(71, 7, 5);
        GameState2.instance = new GameState2();
        GameState2.instance.reset();
        // The target x is the right edge of star 9 of slot 71.
        GameState2.instance.setTargetX((short)(GameCanvas.getStar(71, 9).bounds.left + GameCanvas.getStar(71, 9).bounds.width()));
        SlotBoard.addSlotWithValue((byte)72, 0, 0, false);
        SlotBoard.addSlotWithValue((byte)78, 0, 0, false);
        SlotBoard.addSlot((byte)74);
        SlotBoard.setOffset(74, 7, 5);
        SlotBoard.setPaused(SlotBoard.indexOfType(74), true);
        SlotBoard.addSlotWithValue((byte)73, 0, 0, false);
        GameState2.instance.start();
        display.updateHud(-1, (byte)-1, 16, (byte)64);
        SoundManager.playSound(-1, 0);
        // showIntro and stateChanged make the next loop pass run the state's handling without a
        // key.
        GameConfig.showIntro = true;
        stateChanged = true;
    }

    public final void onLeave34() {
        // The intro message 18 opens on the first pass, after markStart; there is no return, so
        // the pass goes on to update the game.
        if (GameConfig.showIntro) {
            GameConfig.showIntro = false;
            stateChanged = false;
            GameState2.instance.markStart();
            enterState((byte)18, 103);
        }
        if (KeyState.isSet(64)) {
            GameState2.instance.markStart();
            tryEnterState();
        }
        GameState2.instance.update();
        // Event 85 ends the game: a score above the stored high score is saved and message 17 gets
        // text 105, else 104.
        if (KeyState.isSet(85)) {
            GameState2.instance.stop();
            if (GameState2.instance.score > RecordStoreManager.highScore) {
                RecordStoreManager.setHighScore(GameState2.instance.score);
                enterState((byte)17, 105);
                return;
            }
            enterState((byte)17, 104);
            return;
        }
        if (KeyState.isSet(86)) {
            SlotBoard.addSlot((byte)75);
        }
    }

    public final void onTick39() {
        // An overlay level without a snapshot.
        pushOverlay(false);
        SlotBoard.addSlot((byte)79);
    }

    // Pauses everything currently on screen and optionally lays a grey snapshot of it behind the overlay.
    public static final void pushOverlay(boolean withSnapshot) {
        if (savedPauseMasks == null) {
            savedPauseMasks = new int[3];
            savedTimerMasks = new int[3];
            stackDepth = 0;
        }
        // HUD and key state are saved and listeners, events and queue cleared, so the screen below
        // gets no input until popOverlay restores them.
        GameCanvas.hud.pushState();
        KeyState.saveState();
        KeyState.resetListeners();
        KeyState.clearEvents();
        KeyState.clearQueue();
        // The paused-slot mask is saved first. Every slot still running (clear bit) is paused by
        // the loop below, which also drops a focused slot's input lock, and popOverlay resumes
        // just those.
        savedPauseMasks[stackDepth] = SlotBoard.pausedMask;
        // Only the first level takes a snapshot: two 240 × 150 grey halves from rows 0 and 150,
        // added as actors that popOverlay removes at level 1.
        if (withSnapshot && stackDepth == 0) {
            Sprite top = captureGrayscale((short)0);
            Sprite bottom = captureGrayscale((short)150);
            GameCanvas.addActor(top);
            GameCanvas.addActor(bottom);
            // currentAni is set from the slot count as it stands here, after both halves were
            // added.
            GameCanvas.currentAni = SlotBoard.slotCount - 1;
        }
        for (int index = 0; index < SlotBoard.slotCount; index++) {
            if ((savedPauseMasks[stackDepth] & 1 << index) == 0) {
                SlotBoard.setPaused(index, true);
            }
        }
        // The timer mask is saved before Dialog.pause(-1000); popOverlay restarts timers 0 to 19
        // whose bit was clear.
        savedTimerMasks[stackDepth] = Dialog.getStateMask();
        Dialog.pause(-1000);
        stackDepth++;
    }

    public static final void popOverlay(boolean withSnapshot) {
        // With no open level it does nothing.
        if (stackDepth - 1 < 0) {
            return;
        }
        // The snapshot halves are removed as the last two actors, so anything added above them
        // must be gone by then.
        if (withSnapshot && stackDepth == 1) {
            GameCanvas.removeLastActor();
            GameCanvas.removeLastActor();
        }
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (Exception ex) {}
        stackDepth--;
        // Only slots whose bit was clear at push are resumed: with saved mask 0101 in binary and
        // four slots, slots 1 and 3 resume while 0 and 2 stay paused.
        for (int index = 0; index < SlotBoard.slotCount; index++) {
            if ((savedPauseMasks[stackDepth] & 1 << index) == 0) {
                SlotBoard.setPaused(index, false);
            }
        }
        // Key state is restored after clearing, so events from the overlay do not reach the screen
        // below.
        GameCanvas.hud.popState();
        KeyState.resetListeners();
        KeyState.clearEvents();
        KeyState.clearQueue();
        KeyState.restoreState();
        for (int index = 0; index < 20; index++) {
            if ((savedTimerMasks[stackDepth] & 1 << index) == 0) {
                Dialog.start(index);
            }
        }
    }

    /**
     * Opens message screen 8 with the given type and text, returning to the current state, without
     * a dismiss timer.
     */
    public final void enterState(byte type, int text) {
        GameConfig.autoDismiss = false;
        GameConfig.messageType = type;
        GameConfig.messageText = text;
        GameConfig.returnState = state;
        setStateVia((short)8, (short)4);
        // needsRefresh is cleared unless state already reads 8 after setStateVia.
        if (state != 8) {
            needsRefresh = false;
        }
    }

    /**
     * Same as the two-argument form, with an explicit return state and dismiss timer choice.
     */
    public final void enterState(byte type, int text, short returnState, boolean autoDismiss) {
        GameConfig.autoDismiss = autoDismiss;
        GameConfig.messageType = type;
        GameConfig.messageText = text;
        GameConfig.returnState = returnState;
        setStateVia((short)8, (short)4);
        if (state != 8) {
            needsRefresh = false;
        }
    }

    /**
     * Fills the prompt fields that onTick12 and onLeave12 read and goes to state 12 through via; a
     * state of -1 disables that key.
     */
    public final void setupMenuLayout(int style, int text, int leftLabel, short acceptState, short acceptVia, int rightLabel, short backState, short backVia, short via) {
        GameConfig.promptStyle = (byte)style;
        GameConfig.promptText = text;
        GameConfig.promptLeftLabel = leftLabel;
        GameConfig.promptRightLabel = rightLabel;
        GameConfig.promptAcceptState = acceptState;
        GameConfig.promptBackState = backState;
        GameConfig.promptAcceptVia = acceptVia;
        GameConfig.promptBackVia = backVia;
        setStateVia((short)12, via);
    }

    /**
     * Like startTransition to state 12, but keeps the prompt settings in the queued fields, apart
     * from those setupMenuLayout fills.
     */
    public final void queuePromptAfterMenu(int style, int text, int leftLabel, short acceptState, short acceptVia, int rightLabel, short backState, short backVia, short via) {
        GameConfig.queuedPromptStyle = (byte)style;
        GameConfig.queuedPromptText = text;
        GameConfig.queuedPromptLeftLabel = leftLabel;
        GameConfig.queuedPromptRightLabel = rightLabel;
        GameConfig.queuedPromptAcceptState = acceptState;
        GameConfig.queuedPromptBackState = backState;
        GameConfig.queuedPromptAcceptVia = acceptVia;
        GameConfig.queuedPromptBackVia = backVia;
        GameConfig.transitionVia = via;
        GameConfig.transitionState = 12;
        GameConfig.savedPage = GameConfig.pageIndex;
        GameConfig.savedSelection = GameConfig.menuRow;
        SlotBoard.removeSlot(10);
        SlotBoard.insertSlot((byte)9, ResourceLoader.getGroupCount(9) - 1 - (6 - GameTables.menuTextIds[GameConfig.pageIndex].length), true, true);
    }

    /**
     * Records the target and via and starts the menu's closing slot; no state change happens here.
     * Slot 9 starts at frame count - 1 - (6 - entries): 30 frames and 4 entries give 27.
     */
    public final void startTransition(short targetState, short via) {
        GameConfig.transitionState = targetState;
        GameConfig.transitionVia = via;
        GameConfig.savedPage = GameConfig.pageIndex;
        GameConfig.savedSelection = GameConfig.menuRow;
        SlotBoard.removeSlot(10);
        SlotBoard.insertSlot((byte)9, ResourceLoader.getGroupCount(9) - 1 - (6 - GameTables.menuTextIds[GameConfig.pageIndex].length), true, true);
    }

    public final void tryEnterState() {
        // The pause menu opens only outside loading, with no icon animation (rowRevealStep 0), no
        // pending or fresh transition, and no event 42. Otherwise pauseMenuPending defers it to the
        // main loop.
        if (!isLoadingState(state) && GameConfig.rowRevealStep != 0 && !pendingTransition && !stateChanged && !KeyState.isSet(42)) {
            // The paused state and its return and message values are kept so onLeave25 and onAux25
            // can go back.
            GameConfig.pauseMenu = pauseMenuIndex();
            GameConfig.pauseSelection = 0;
            GameConfig.pausedState = state;
            GameConfig.pausedReturnState = GameConfig.returnState;
            GameConfig.pausedMessageType = GameConfig.messageType;
            setStateVia((short)25, (short)4);
            needsRefresh = false;
            return;
        }
        GameConfig.pauseMenuPending = true;
    }

    public final void enterDefaultState() {
        // During loading the request is kept in continueScreenPending and retried by the main loop.
        if (isLoadingState(state)) {
            GameConfig.continueScreenPending = true;
            return;
        }
        // The same snapshot as the pause menu, taken for state 40.
        GameConfig.pausedState = state;
        GameConfig.pausedReturnState = GameConfig.returnState;
        GameConfig.pausedMessageType = GameConfig.messageType;
        setStateVia((short)40, (short)4);
        needsRefresh = false;
    }

    public final void startGameRound() {
        GameState.activeCount = 0;
        GameState.retryCount = 0;
        Viewport.livesBlinkCount = 0;
        Viewport.scoreBlinkCount = 0;
        // From another state, images of state 33 load in a busy loop before the session starts.
        if (state != 33) {
            ResourceLoader.markNeededImages((short)33);
            ResourceLoader.resetCounters();
            // load all resources of the game state before continuing
            while (ResourceLoader.advance()) {}
            Viewport.startSession();
            setStateVia((short)33, (short)4);
        } else {
            // Entering state 33 again stops every timer, so the swap and blink timers of the
            // stage end here: their handles are cleared and the carrier gets its normal pose.
            SliderControl.instance.hitTickCount = 0;
            SliderControl.instance.hitTimer = -1;
            Viewport.livesBlinkTimer = -1;
            Viewport.scoreBlinkTimer = -1;
            if (!SliderControl.instance.hasFlag(SliderControl.FLAG_DOWN)) {
                SliderControl.instance.handleAction(4);
            }
            Viewport.stage++;
            setStateVia((short)33, (short)4);
        }
        // The round's elements are rebuilt after setStateVia, one GameState per target of the
        // stage with ids from 64: three targets give 64, 65 and 66.
        Viewport.slots = new GameState[LevelData.targetCounts[Viewport.stage]];
        for (int index = 0; index < Viewport.slots.length; index++) {
            Viewport.slots[index] = new GameState(64 + index);
        }
    }

    /**
     * Only state 3 loads; canPause and canInterrupt judge it by defaultState.
     */
    public final boolean isLoadingState(int stateId) {
        switch(stateId) {
        case 3:
            return true;
        default:
            return false;
        }
    }

    public final boolean isPauseMenuOpen() {
        if (GameConfig.pauseMenu == -1) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether the pause menu may open now; a loading state is judged as the state it leads
     * to.
     */
    public final boolean canPause() {
        if (isPauseMenuOpen()) {
            return false;
        }
        short current = this.state;
        if (isLoadingState(current)) {
            current = super.defaultState;
        }
        switch(current) {
        case 1:
        case 2:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
        case 17:
        case 20:
        case 30:
        case 39:
        case 40:
            return false;
        case 8:
            // An auto-dismiss message never allows a pause. Types 25 and 26 also set pauseAfterMessage
            // as a side effect.
            if (GameConfig.autoDismiss) {
                if (GameConfig.messageType == 25 || GameConfig.messageType == 26) {
                    GameConfig.pauseAfterMessage = true;
                }
                return false;
            }
            switch(GameConfig.messageType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 13:
            case 18:
            case 28:
                return false;
            // Type 10 returning to the editor (20) and type 15 returning to state 30 both refuse a
            // pause; other returns allow it.
            case 10:
                switch(GameConfig.returnState) {
                case 20:
                    return false;
                default:
                    return true;
                }
            case 15:
                switch(GameConfig.returnState) {
                case 30:
                    return false;
                default:
                    return true;
                }
            default:
                return true;
            }
        // Prompts whose back leads to the main menu (state 6) block the pause.
        case 12:
            switch(GameConfig.promptBackState) {
            case 6:
                return false;
            default:
                return true;
            }
        default:
            return true;
        }
    }

    /**
     * Decides whether the interruption screen 40 may open; messages allow it only over the listed
     * menu states, and prompts only when their back leads to state 6.
     */
    public final boolean canInterrupt() {
        if (isPauseMenuOpen()) {
            return false;
        }
        short current = this.state;
        if (isLoadingState(current)) {
            current = super.defaultState;
        }
        switch(current) {
        case 1:
        case 39:
        case 40:
            return false;
        case 8:
            switch(GameConfig.returnState) {
            case 6:
            case 7:
            case 10:
            case 11:
            case 17:
            case 20:
            case 30:
                return true;
            default:
                return false;
            }
        case 12:
            switch(GameConfig.promptBackState) {
            case 6:
                return true;
            default:
                return false;
            }
        default:
            return true;
        }
    }

    /**
     * The two game states use menu row 14 of menuTextIds, any other state row 13.
     */
    public final int pauseMenuIndex() {
        switch(state) {
        case 33:
        case 34:
            return 14;
        default:
            return 13;
        }
    }

    /**
     * Left lowers the mode from above 0, right raises it below 4, with a preview sound each time.
     * Left sets slot 2 to count / 2 + 5 × (4 - mode) + 1 before the decrement, so 40 frames and
     * mode 3 give 26; right sets 5 × mode before the increment, so mode 2 gives 10.
     */
    public final void adjustSoundLevel() {
        if (KeyState.isSet(14) && SoundManager.soundMode > 0) {
            SlotBoard.setSlotValueAndRelayout(2, ResourceLoader.getGroupCount(2) / 2 + 5 * (5 - SoundManager.soundMode - 1) + 1);
            SlotBoard.setPaused(SlotBoard.indexOfType(2), false);
            SoundManager.soundMode--;
            SoundManager.setSoundVolume(3, SoundManager.soundMode);
            SoundManager.playSound(3, 0);
            // Outside state 2 the left key shows label 9 only while the mode differs from the
            // saved one.
            if (state != 2) {
                if (SoundManager.soundMode != RecordStoreManager.savedSoundMode) {
                    display.updateHud(9, (byte)63, 23, (byte)64);
                    return;
                }
                display.updateHud(-1, (byte)-1, 23, (byte)64);
                return;
            }
        } else if (KeyState.isSet(15) && SoundManager.soundMode < 4) {
            SlotBoard.setSlotValue(2, 5 * SoundManager.soundMode);
            SlotBoard.setPaused(SlotBoard.indexOfType(2), false);
            SoundManager.soundMode++;
            SoundManager.setSoundVolume(3, SoundManager.soundMode);
            SoundManager.playSound(3, 0);
            if (state != 2) {
                if (SoundManager.soundMode != RecordStoreManager.savedSoundMode) {
                    display.updateHud(9, (byte)63, 23, (byte)64);
                    return;
                }
                display.updateHud(-1, (byte)-1, 23, (byte)64);
            }
        }
    }

    /**
     * Starts the slide of the selected item: key and group are kept in scrollKey and scrollGroup,
     * slot 12 is placed over the item, and the item and its label are hidden.
     */
    public final void handleMenuInput(int group) {
        if (!KeyState.isSet(12) && !KeyState.isSet(13)) {
            return;
        }
        FrameSprite item = (FrameSprite)GameCanvas.getStar(group, 2 * GameConfig.menuRow);
        GameConfig.scrollKey = KeyState.isSet(12) ? (byte)12 : (byte)13;
        GameConfig.scrollGroup = group;
        SlotBoard.insertSlot((byte)12, 0, false, true);
        SlotBoard.setOffset(12, (short)item.bounds.left, (short)item.bounds.top);
        item.setImage(131099, true);
        item.moveTo(0, item.bounds.top);
        item.setVisible(false);
        Sprite label = (Box)GameCanvas.getStar(GameConfig.scrollGroup, 2 * GameConfig.menuRow + 1);
        // The label is sized 8 narrower than the item and centered on it, so a 200 wide item gives
        // 192.
        label.bounds.setSize(item.bounds.width() - 8, label.bounds.height());
        label.bounds.centerWithin(item.bounds);
        label.setVisible(false);
    }

    public final void handleMenuInput(int group, int count) {
        // Accept stops the row label's scroll; up and down move the highlight with wrap, so up
        // from 0 with 5 rows gives 4.
        if (KeyState.isSet(63)) {
            ((Box)GameCanvas.getStar(group, 2 * GameConfig.menuRow + 1)).stopScroll();
            return;
        }
        if (KeyState.isSet(12) || KeyState.isSet(13)) {
            clearHighlight(group, GameConfig.menuRow);
            // In state 13 the old category preview is hidden and paused, and the new one shown
            // after the move.
            if (state == 13) {
                SlotBoard.setHidden((byte)(21 + GameConfig.menuRow), true);
                SlotBoard.setPaused(SlotBoard.indexOfType(21 + GameConfig.menuRow), true);
            }
            GameConfig.menuRow = KeyState.isSet(12) ? GameConfig.menuRow == 0 ? count - 1 : GameConfig.menuRow - 1 : GameConfig.menuRow == count - 1 ? 0 : GameConfig.menuRow + 1;
            handleSlotSelect(group, GameConfig.menuRow);
            if (state == 13) {
                SlotBoard.setHidden((byte)(21 + GameConfig.menuRow), false);
                SlotBoard.setPaused(SlotBoard.indexOfType(21 + GameConfig.menuRow), false);
            }
        }
    }

    /**
     * Handles the selector rows 0 and 1. Up from row 0 wraps to the last list row, 2 + entries -
     * 1, so 6 entries give 7; down just adds 1, so from row 1 it enters the list at row 2.
     */
    public final void handleFilterInput(int menu) {
        if (KeyState.isSet(12)) {
            GameConfig.menuRow = GameConfig.menuRow == 0 ? 2 + GameTables.menuTextIds[menu].length - 1 : GameConfig.menuRow - 1;
            if (GameConfig.menuRow >= 2) {
                display.updateHud(22, (byte)63, 23, (byte)64);
                SlotBoard.removeSlot(36);
                handleSlotSelect(14, GameConfig.menuRow - 2);
            } else {
                placeArrowCursor(GameConfig.menuRow);
            }
        } else if (KeyState.isSet(13)) {
            GameConfig.menuRow++;
            if (GameConfig.menuRow >= 2) {
                display.updateHud(22, (byte)63, 23, (byte)64);
                SlotBoard.removeSlot(36);
                handleSlotSelect(14, GameConfig.menuRow - 2);
            } else {
                placeArrowCursor(GameConfig.menuRow);
            }
        }
        // Left and right change the week (0 to 3) on row 0 and the day (0 to 6) on row 1, both
        // wrapping. The marker is centered under its tab: a tab at 40, 50 wide, with a 10 wide
        // marker puts it at 60.
        if (GameConfig.menuRow == 0) {
            if (KeyState.isSet(14)) {
                GameConfig.weekIndex = GameConfig.weekIndex == 0 ? (byte)3 : (byte)(GameConfig.weekIndex - 1);
            } else if (KeyState.isSet(15)) {
                GameConfig.weekIndex = GameConfig.weekIndex == 3 ? (byte)0 : (byte)(GameConfig.weekIndex + 1);
            }
            Sprite tab = (Box)GameCanvas.getStar(35, GameConfig.weekIndex);
            Sprite marker = (FrameSprite)GameCanvas.getStar(35, 11);
            marker.moveTo(tab.bounds.left + (tab.bounds.width() - marker.bounds.width()) / 2, marker.bounds.top);
            return;
        }
        if (KeyState.isSet(14)) {
            GameConfig.dayIndex = GameConfig.dayIndex == 0 ? (byte)6 : (byte)(GameConfig.dayIndex - 1);
        } else if (KeyState.isSet(15)) {
            GameConfig.dayIndex = GameConfig.dayIndex == 6 ? (byte)0 : (byte)(GameConfig.dayIndex + 1);
        }
        Sprite tab = (Box)GameCanvas.getStar(35, 4 + GameConfig.dayIndex);
        Sprite marker = (FrameSprite)GameCanvas.getStar(35, 12);
        marker.moveTo(tab.bounds.left + (tab.bounds.width() - marker.bounds.width()) / 2, marker.bounds.top);
    }

    public final void moveListCursor(int group, int menu) {
        if (KeyState.isSet(12) || KeyState.isSet(13)) {
            // current is the list row; its highlight is cleared before the move.
            int current = GameConfig.menuRow - 2;
            clearHighlight(group, current);
            int next;
            // Up from list row 0 gives -1, the day selector. Down from the last row gives -2, the
            // week selector. menuRow is next + 2 either way.
            if ((next = KeyState.isSet(12) ? current - 1 : current == GameTables.menuTextIds[menu].length - 1 ? -2 : current + 1) >= 0) {
                handleSlotSelect(group, next);
            } else {
                display.updateHud(-1, (byte)-1, 23, (byte)64);
                placeArrowCursor(next + 2);
            }
            // With 6 entries, down from row 5 gives -2 and menuRow 0; up from row 0 gives -1 and
            // menuRow 1.
            GameConfig.menuRow = next + 2;
        }
    }

    private final void handleSlotSelect(int group, int index) {
        // Slot values 0, 2 and 4 lay rows out as three stars (item, label, arrow), any other as
        // two, so star indexes are 3 × row or 2 × row.
        switch(SlotBoard.slotValues[SlotBoard.indexOfType(group)]) {
        case 0:
        case 2:
        case 4:
        {
            FrameSprite item = (FrameSprite)GameCanvas.getStar(group, 3 * index);
            item.setFrame(30, item.frame, true);
            ((Box)GameCanvas.getStar(group, 3 * index + 1)).startScroll();
            FrameSprite arrow = (FrameSprite)GameCanvas.getStar(group, 3 * index + 2);
            // The arrow takes frame 1 and moves to the right edge, 240 less its width.
            arrow.setFrame(51, 1, true);
            arrow.moveTo(240 - arrow.bounds.width(), arrow.bounds.top);
            // Cursor slot 6 is created on first use, then moved to the item and unpaused.
            if (!SlotBoard.isActive((byte)6)) {
                SlotBoard.addSlotWithValue((byte)6, 0, 0, false);
            }
            SlotBoard.setOffset(6, (short)GameCanvas.getStar(group, 3 * index).bounds.left, (short)GameCanvas.getStar(group, 3 * index).bounds.top);
            break;
        }
        default:
        {
            FrameSprite item = (FrameSprite)GameCanvas.getStar(group, 2 * index);
            item.setFrame(30, item.frame, true);
            ((Box)GameCanvas.getStar(group, 2 * index + 1)).startScroll();
            if (!SlotBoard.isActive((byte)6)) {
                SlotBoard.addSlotWithValue((byte)6, 0, 0, false);
            }
            SlotBoard.setOffset(6, (short)GameCanvas.getStar(group, 2 * index).bounds.left, (short)GameCanvas.getStar(group, 2 * index).bounds.top);
            break;
        }
        }
        SlotBoard.setPaused(SlotBoard.indexOfType(6), false);
    }

    private final void clearHighlight(int group, int index) {
        // Undoes handleSlotSelect for one row: frame 29, label scroll stopped, and in the
        // three-star layout the arrow back to frame 0 at x 0.
        switch(SlotBoard.slotValues[SlotBoard.indexOfType(group)]) {
        case 0:
        case 2:
        case 4:
        {
            FrameSprite item = (FrameSprite)GameCanvas.getStar(group, 3 * index);
            item.setFrame(29, item.frame, true);
            ((Box)GameCanvas.getStar(group, 3 * index + 1)).stopScroll();
            FrameSprite arrow = (FrameSprite)GameCanvas.getStar(group, 3 * index + 2);
            arrow.setFrame(51, 0, true);
            arrow.moveTo(0, arrow.bounds.top);
            return;
        }
        default:
        {
            FrameSprite item = (FrameSprite)GameCanvas.getStar(group, 2 * index);
            item.setFrame(29, item.frame, true);
            ((Box)GameCanvas.getStar(group, 2 * index + 1)).stopScroll();
            return;
        }
        }
    }

    /**
     * Replaces list cursor 6 with selector cursor 36, kept at its x and set to the top of star 3
     * for row 0 or star 4 for row 1.
     */
    private final void placeArrowCursor(int row) {
        SlotBoard.removeSlot(6);
        SlotBoard.removeSlot(36);
        SlotBoard.addSlotWithValue((byte)36, 0, 0, false);
        int top = ((Sprite)(Box)GameCanvas.getStar(35, row == 1 ? 4 : 3)).bounds.top;
        SlotBoard.setOffset(36, (short)SlotBoard.getOffsetX(SlotBoard.indexOfType(36)), (short)top);
    }

    public final void moveProfileCursor() {
        // No move until slot 15 has finished.
        if (!SlotBoard.isDone((byte)15)) {
            return;
        }
        int last;
        // State 10 cycles rows 0 to 3; state 11 cycles only the three profile rows.
        if (state == 11) {
            last = 2;
        } else {
            last = 3;
        }
        if (state != 11) {
            FrameSprite item = (FrameSprite)GameCanvas.getStar(15, GameConfig.menuRow);
            // Row 3 uses its own pair of images for the off and on looks.
            item.setImage(GameConfig.menuRow < 3 ? 196640 : 131103, true);
            if (KeyState.isSet(12)) {
                GameConfig.menuRow = GameConfig.menuRow == 0 ? last : GameConfig.menuRow - 1;
            } else if (KeyState.isSet(13)) {
                GameConfig.menuRow = GameConfig.menuRow == last ? 0 : GameConfig.menuRow + 1;
            }
            FrameSprite selected = (FrameSprite)GameCanvas.getStar(15, GameConfig.menuRow);
            selected.setImage(GameConfig.menuRow < 3 ? 65567 : 196639, true);
            return;
        }
        // only used profiles can be selected here
        if (KeyState.isSet(12)) {
            // With a single used profile the cursor stays. The skip loop needs at least one used
            // profile to stop; state 11 is entered from message 2, which onLeave10 opens only when
            // countUsedProfiles() > 0.
            if (countUsedProfiles() == 1) {
                return;
            }
            FrameSprite item = (FrameSprite)GameCanvas.getStar(15, GameConfig.menuRow);
            item.setImage(196640, true);
            GameConfig.menuRow = GameConfig.menuRow == 0 ? last : GameConfig.menuRow - 1;
            while (RecordStoreManager.profiles[GameConfig.menuRow].isBlank()) {
                GameConfig.menuRow = GameConfig.menuRow == 0 ? last : GameConfig.menuRow - 1;
            }
            FrameSprite selected = (FrameSprite)GameCanvas.getStar(15, GameConfig.menuRow);
            selected.setImage(65567, true);
            return;
        }
        if (KeyState.isSet(13)) {
            if (countUsedProfiles() == 1) {
                return;
            }
            FrameSprite item = (FrameSprite)GameCanvas.getStar(15, GameConfig.menuRow);
            item.setImage(196640, true);
            GameConfig.menuRow = GameConfig.menuRow == last ? 0 : GameConfig.menuRow + 1;
            while (RecordStoreManager.profiles[GameConfig.menuRow].isBlank()) {
                GameConfig.menuRow = GameConfig.menuRow == last ? 0 : GameConfig.menuRow + 1;
            }
            FrameSprite selected = (FrameSprite)GameCanvas.getStar(15, GameConfig.menuRow);
            selected.setImage(65567, true);
        }
    }

    public final void updateHighlightOverlay() {
        // Only a dirty flag replaces the overlay: the old slot is removed and slot 51 + panel
        // frame added at the panel, so frame 2 gives slot 53.
        if (GameConfig.overlaySlot != SlotBoard.SLOT_NONE && GameConfig.overlayDirty) {
            SlotBoard.removeSlot(GameConfig.overlaySlot);
            GameConfig.overlaySlot = SlotBoard.SLOT_NONE;
        }
        if (!GameConfig.overlayDirty) {
            return;
        }
        GameConfig.overlaySlot = (byte)(51 + GameConfig.highlightPanel.frame);
        SlotBoard.addSlotWithValue(GameConfig.overlaySlot, 1, 0, false);
        SlotBoard.setOffset(GameConfig.overlaySlot, (short)GameConfig.highlightPanel.bounds.left, (short)GameConfig.highlightPanel.bounds.top);
        GameConfig.overlayDirty = false;
    }

    public final void showMonthTitle(int year, byte month) {
        ((Box)GameCanvas.getStar(37, 0)).setText(Utf8.toBytes(new StringBuffer().append(year).append("").toString()));
        // month names are stored as one text separated by '|'
        byte[] names;
        // With names "Jan|Feb|Mar", separators are 3 and 7; month 1 starts at 4 and ends at 7,
        // giving Feb. The month equal to the separator count runs to the end of the text.
        int[] separators = Utf8.indexesOf(names = ResourceLoader.getBytes(72), Utf8.toBytes("|"));
        int start = month == 0 ? 0 : separators[month - 1] + 1;
        byte[] name = Utf8.slice(names, start, (month == separators.length ? names.length : separators[month]) - start);
        ((Box)GameCanvas.getStar(37, 1)).setText(Utf8.normalize(name));
    }

    /**
     * Last day the calendar allows in the shown month. In the start month, fewer than 28 daysLeft
     * allow the whole month, else the start day plus 27 (start day 10 gives 37). In the next month
     * the limit is 28 - daysLeft, so 20 gives 8, unless the shown month equals the profile's
     * month.
     */
    private final int maxDayValue() {
        int result;
        if (GameConfig.monthOffset == 0) {
            if (SaveRecord.instance.daysLeft < 28) {
                result = Viewport.daysInMonth(Viewport.shownMonth(), Viewport.shownYear());
            } else {
                result = SaveRecord.instance.dayOfMonth + 28 - 1;
            }
        } else if (Viewport.shownMonth() == SaveRecord.instance.month) {
            result = SaveRecord.instance.dayOfMonth + 28 - 1;
        } else {
            result = 28 - SaveRecord.instance.daysLeft;
        }
        return result;
    }

    private final int minDayValue() {
        // Once days have elapsed, the current month starts at today. The start month starts at
        // cycleLength and any later month at 1.
        if (SaveRecord.instance.weekday + SaveRecord.instance.weekIndex * 7 > 0 && Viewport.shownMonth() == GameConfig.todayMonth) {
            return GameConfig.todayDay;
        }
        if (GameConfig.monthOffset == 0) {
            return SaveRecord.instance.dayOfMonth;
        }
        return 1;
    }

    /**
     * Redraws the month after an offset change: the day cursor slot 39 goes away until
     * moveDayCursor adds it back, and slot 38 restarts at its last frame.
     */
    private final void rebuildCalendar() {
        SlotBoard.removeSlot(38);
        SlotBoard.removeSlot(39);
        SlotBoard.insertSlot((byte)38, ResourceLoader.getGroupCount(38) - 1, false, false);
        showMonthTitle(SaveRecord.instance.year + GameConfig.yearOffset, Viewport.shownMonth());
    }

    /**
     * Steps back by step days when the result stays at or above minDayValue.
     */
    private final void decreaseDay(int step) {
        int min = minDayValue();
        if (GameConfig.selectedDay - step >= min) {
            GameConfig.selectedDay -= step;
            return;
        }
        // step back into the previous month when it is still allowed
        if ((SaveRecord.instance.weekday < 0 || Viewport.shownMonth() != GameConfig.todayMonth) && SaveRecord.instance.getPeriodLength() == 2 && GameConfig.monthOffset == 1 && Viewport.daysInMonth(GameConfig.selectedDay - step <= 0 ? SaveRecord.instance.month
                : Viewport.shownMonth(), GameConfig.selectedDay - step <= 0 ? SaveRecord.instance.year : Viewport.shownYear()) - (step - GameConfig.selectedDay)
                >= (SaveRecord.instance.weekday > 0 ? GameConfig.todayDay : SaveRecord.instance.dayOfMonth)) {
            // Reached only for a period of length 2 with the second month shown, and when the
            // resulting day is not before today (once days elapsed) or the start day. Crossing
            // back from January lowers the year first; the day counts back from the end of the
            // previous month, so day 3 minus 7 in a 30 day month gives 26.
            if (GameConfig.yearOffset == 1 && Viewport.shownMonth() == 0) {
                GameConfig.yearOffset--;
            }
            GameConfig.monthOffset--;
            GameConfig.selectedDay = Viewport.daysInMonth(Viewport.shownMonth(), Viewport.shownYear()) - (step - GameConfig.selectedDay);
            rebuildCalendar();
        }
    }

    private final void increaseDay(int step) {
        // Steps forward when the result stays within maxDayValue.
        int max = maxDayValue();
        if (GameConfig.selectedDay + step <= max) {
            GameConfig.selectedDay += step;
            return;
        }
        // step forward into the next month when it is still allowed
        if (SaveRecord.instance.getPeriodLength() == 2 && GameConfig.monthOffset == 0 && SaveRecord.instance.daysLeft + GameConfig.selectedDay + step - Viewport.daysInMonth(Viewport.shownMonth(), Viewport.shownYear()) <= 28) {
            // Moves into the next month for a period of length 2 with the first month shown, when
            // daysLeft + day + step - month length is at most 28: day 28 plus 7 in a 31 day month
            // gives day 4. December raises the year.
            GameConfig.selectedDay = GameConfig.selectedDay + step - Viewport.daysInMonth(Viewport.shownMonth(), Viewport.shownYear());
            if (GameConfig.yearOffset == 0 && Viewport.shownMonth() == 11) {
                GameConfig.yearOffset++;
            }
            GameConfig.monthOffset++;
            rebuildCalendar();
        }
    }

    /**
     * Left and right move one day, up and down seven, a week row; the cursor goes to cell day - 1,
     * so day 15 is cell 14.
     */
    private final void handleCalendarInput() {
        if (KeyState.isSet(14)) {
            decreaseDay(1);
            moveDayCursor(GameConfig.selectedDay - 1);
            return;
        }
        if (KeyState.isSet(15)) {
            increaseDay(1);
            moveDayCursor(GameConfig.selectedDay - 1);
            return;
        }
        if (KeyState.isSet(12)) {
            decreaseDay(7);
            moveDayCursor(GameConfig.selectedDay - 1);
            return;
        }
        if (KeyState.isSet(13)) {
            increaseDay(7);
            moveDayCursor(GameConfig.selectedDay - 1);
        }
    }

    private final void moveDayCursor(int cellIndex) {
        // Slot 39 is created if rebuildCalendar removed it, then unpaused, moved onto the cell and
        // given the day number.
        if (!SlotBoard.isActive((byte)39)) {
            SlotBoard.addSlotWithValue((byte)39, 0, 0, false);
        }
        Sprite cell = (TextSprite)GameCanvas.getStar(38, cellIndex);
        SlotBoard.setPaused(SlotBoard.indexOfType(39), false);
        SlotBoard.setOffset(39, (short)cell.bounds.left, (short)cell.bounds.top);
        ((Box)GameCanvas.getStar(39, 0)).setText(Utf8.toBytes(new StringBuffer().append(GameConfig.selectedDay).append("").toString()));
    }

    /**
     * Counts non-blank profiles among the three, from 0 to 3.
     */
    public static final byte countUsedProfiles() {
        byte count = 0;
        for (int index = 0; index < 3; index++) {
            count += RecordStoreManager.profiles[index].isBlank() ? 0 : 1;
        }
        return count;
    }

    /**
     * Index of the first non-blank profile, or 3 when all are blank.
     */
    public static final byte firstUsedProfile() {
        byte index;
        for (index = 0; index < 3 && RecordStoreManager.profiles[index].isBlank(); index++) {}
        return index;
    }

    /**
     * Keeps one cursor timer: the old one is stopped and a repeating 2000 ms timer posting 69 is
     * started, which onLeave20 uses to unpause slot 42.
     */
    public final void restartCursorTimer() {
        if (GameConfig.cursorTimer != -1) {
            Dialog.stop(GameConfig.cursorTimer);
        }
        GameConfig.cursorTimer = Dialog.create(2000, 69, true);
        Dialog.start(GameConfig.cursorTimer);
    }

    public final void updateEditorField() {
        // Slot 40 shows frame step + 9 from step 1 on, so step 3 gives 12; step 0 keeps the
        // current frame.
        if (GameConfig.editStep != 0) {
            SlotBoard.setSlotValueAndRelayout(40, GameConfig.editStep + 9);
        }
        // The field cursor slot 42 follows the field star, and step 11 removes it.
        if (GameConfig.editStep != 11) {
            Sprite field = (FrameSprite)GameCanvas.getStar(40, GameConfig.fieldCursorStar);
            SlotBoard.setOffset(42, (short)field.bounds.left, (short)field.bounds.top);
        }
        switch(GameConfig.editStep) {
        case 0:
        {
            Sprite label = (Box)GameCanvas.getStar(40, GameConfig.nameStar);
            label.setVisible(false);
            // The name input starts inactive; onLeave20 activates it when the creation hint is
            // passed or on its step 0 pass.
            T9Input input = new T9Input(label.bounds, (byte)8, 11, 1, true, (byte)0);
            input.setActive(false);
            GameCanvas.addActor(input);
            return;
        }
        case 1:
        {
            Sprite label = (Box)GameCanvas.getStar(40, GameConfig.numberStar);
            label.setVisible(false);
            // The number input starts active, in place of the hidden number label.
            T9Input input = new T9Input(label.bounds, (byte)8, 2, 2, true, (byte)0);
            input.setActive(true);
            GameCanvas.addActor(input);
            return;
        }
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            ((FrameSprite)GameCanvas.getStar(40, GameConfig.optionStar)).setVisible(false);
            return;
        case 11:
            SlotBoard.removeSlot(42);
            break;
        default:
            break;
        }
    }

    public final void loadAppProperties() {
        int count = 0;
        for (int index = 0; index < appProperties.length; index++) {
            // The property key for index i is string 88 + i; a missing property leaves null.
            appProperties[index] = ((MIDlet)CMIDlet.instance).getAppProperty(ResourceLoader.getString(88 + index));
            if (appProperties[index] != null) {
                count++;
            }
        }
        // With no property found, the arrays keep their three (now null) entries and the menu gets
        // no links entry. linksSupported is also left unchanged.
        if (count == 0) {
            return;
        }
        // Found properties are copied down in order with their code pairs: with properties 0 and 2
        // present, the arrays become [43,91],[45,93] and two values.
        int[][] codes = new int[count][];
        String[] values = new String[count];
        int next = 0;
        for (int index = 0; index < appProperties.length; index++) {
            if (appProperties[index] != null) {
                codes[next] = new int[]{linkImagesAndTexts[index][0], linkImagesAndTexts[index][1]};
                values[next] = appProperties[index];
                next++;
            }
        }
        linkImagesAndTexts = codes;
        appProperties = values;
        // insert the links entry as the third item of the main menu
        int[] menu = new int[GameTables.menuTextIds[0].length + 1];
        int position = 0;
        // Id 85 goes in before the entry at index 2, so [0,1,2,3,4] becomes [0,1,85,2,3,4];
        // onLeave6 acts on id 85.
        for (int index = 0; index < GameTables.menuTextIds[0].length; index++) {
            if (position == 2) {
                menu[position] = 85;
                position++;
            }
            menu[position] = GameTables.menuTextIds[0][index];
            position++;
        }
        GameTables.menuTextIds[0] = menu;
        GameConfig.linksSupported = isPlatformSupported();
    }

    private final boolean isPlatformSupported() {
        // A platform string starting with any listed prefix turns links off; a null platform
        // counts as supported.
        String property = System.getProperty("microedition.platform");
        for (int index = 0; index < GameTables.unsupportedPlatforms.length; index++) {
            if (property != null && property.startsWith(GameTables.unsupportedPlatforms[index])) {
                GameConfig.linksSupported = false;
                return false;
            }
        }
        return true;
    }

    public final void prepareContentView(byte group) {
        // The group's saved row is the chapter; the picture group is 28 + chapter and the body
        // text is the title id + 1.
        int chapter = GameConfig.savedMenuRows[group];
        GameConfig.pictureSlotType = (byte)(28 + chapter);
        GameConfig.itemTitleText = GameTables.menuTextIds[GameConfig.pageIndex][GameConfig.menuRow];
        GameConfig.itemBodyText = GameTables.menuTextIds[GameConfig.pageIndex][GameConfig.menuRow] + 1;
        GameConfig.firstItem = GameTables.chapterOffsets[chapter][GameConfig.menuRow];
        // The item range runs from this row's offset to one before the next row's, or to the
        // group's last item for the final row: offsets [0,4,9] give 4 to 8 for row 1.
        if (GameConfig.menuRow + 1 < GameTables.chapterOffsets[chapter].length) {
            GameConfig.lastItem = GameTables.chapterOffsets[chapter][GameConfig.menuRow + 1] - 1;
        } else {
            GameConfig.lastItem = ResourceLoader.getGroupCount(GameConfig.pictureSlotType) - 1;
        }
        // Chapter 1 uses layout cell 8 and any other chapter 16.
        switch(chapter) {
        case 1:
            GameConfig.pageLayoutCell = 8;
            break;
        case 2:
            GameConfig.pageLayoutCell = 16;
            break;
        default:
            GameConfig.pageLayoutCell = 16;
            break;
        }
        GameConfig.backgroundCell = 0;
    }

    // Renders the current screen and returns a 240x150 grey copy of the band starting at the given row.
    public static final Sprite captureGrayscale(short top) {
        // The whole 240 × 300 screen is painted off screen and the band of 36000 pixels, 240 ×
        // 150, copied from row top.
        snapshot = Image.createImage(240, 300);
        Graphics graphics = snapshot.getGraphics();
        CMIDlet.canvas.markAllDirty();
        CMIDlet.canvas.paint(graphics);
        int[] pixels = new int[36000];
        snapshot.getRGB(pixels, 0, 240, 0, top, 240, 150);
        snapshot = null;
        System.gc();
        for (int index = 0; index < pixels.length; index++) {
            // Gray uses weights 0.3, 0.59 and 0.11 with integer division per channel, so white
            // gives 76 + 150 + 28 = 254; the result is made fully opaque.
            int gray = ((pixels[index] >> 16 & 0xff) * 3 / 10 + (pixels[index] >> 8 & 0xff) * 59 / 100 + (pixels[index] & 0xff) * 11 / 100)
                    % 256;
            pixels[index] = 0xff000000 | gray << 16 | gray << 8 | gray;
        }
        Image image = Image.createRGBImage(pixels, 240, 150, false);
        try {
            Thread.sleep(30L);
        } catch (InterruptedException ex) {}
        // The sprite sits at x 0 and y top, matching the band it was taken from.
        return new FrameSprite((short)0, top, image, (byte)-1, (byte)0);
    }

    // With a pending hint the soft keys are hidden and restored once the hint message closes.
    public final void setSoftKeys(boolean showHint, int leftLabel, byte leftKey, int rightLabel, byte rightKey) {
        // stateChanged lets the state's handling run at once to show the hint; onTick8 frees the
        // input and onAux8 applies the stored keys.
        if (showHint) {
            stateChanged = true;
            GameCanvas.setInputLocked(true);
            display.updateHud(-1, (byte)-1, -1, (byte)-1);
            GameConfig.softKeysDeferred = true;
            GameConfig.deferredLeftLabel = leftLabel;
            GameConfig.deferredLeftKey = leftKey;
            GameConfig.deferredRightLabel = rightLabel;
            GameConfig.deferredRightKey = rightKey;
            return;
        }
        display.updateHud(leftLabel, leftKey, rightLabel, rightKey);
    }

    /**
     * True when the pause menu opened over the quiz screens 26 to 28, or over a message that
     * returns to 26.
     */
    public final boolean isStatsContext() {
        switch(GameConfig.pausedState) {
        case 8:
            if (GameConfig.returnState == 26) {
                return true;
            }
            return false;
        case 26:
        case 27:
        case 28:
            return true;
        default:
            return false;
        }
    }

    public final void animateArrows(int axis, byte group) {
        // Each event 92 moves both arrows one phase: the first star goes 0, 2, 4 and back to 0,
        // the second 1, 3, 5 and back to 1. After the first two phases a 150 ms one-shot timer
        // posting 92 starts, after the third none, so a cycle is three steps.
        if (KeyState.isSet(92)) {
            int firstSlot;
            int secondSlot;
            // Axis 0 uses the up and down arrow stars, axis 1 the left and right ones; any other
            // axis does nothing.
            switch(axis) {
            case 0:
                firstSlot = GameConfig.arrowUpStar;
                secondSlot = GameConfig.arrowDownStar;
                break;
            case 1:
                firstSlot = GameConfig.arrowLeftStar;
                secondSlot = GameConfig.arrowRightStar;
                break;
            default:
                return;
            }
            switch(((FrameSprite)GameCanvas.getStar(group, firstSlot)).frame) {
            case 0:
                ((FrameSprite)GameCanvas.getStar(group, firstSlot)).setFrame(9, 2, true);
                ((FrameSprite)GameCanvas.getStar(group, secondSlot)).setFrame(9, 3, true);
                Dialog.start(Dialog.create(150, 92, false));
                return;
            case 2:
                ((FrameSprite)GameCanvas.getStar(group, firstSlot)).setFrame(9, 4, true);
                ((FrameSprite)GameCanvas.getStar(group, secondSlot)).setFrame(9, 5, true);
                Dialog.start(Dialog.create(150, 92, false));
                return;
            case 4:
                ((FrameSprite)GameCanvas.getStar(group, firstSlot)).setFrame(9, 0, true);
                ((FrameSprite)GameCanvas.getStar(group, secondSlot)).setFrame(9, 1, true);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The old row's label stops scrolling first. Down moves the visible cursor unless it is on the
     * last visible row, where it jumps to 0 only at the last item; up mirrors this. selectedRow
     * then moves by wrapIndex and the first visible row follows from it.
     */
    public final void scrollList(int group) {
        ((Box)GameCanvas.getStar(group, GameConfig.selectedRow - GameConfig.firstVisibleRow)).stopScroll();
        if (KeyState.isSet(13)) {
            if (GameConfig.visibleCursorRow == GameConfig.visibleRows - 1) {
                if (GameConfig.selectedRow == GameConfig.rowCount - 1) {
                    GameConfig.visibleCursorRow = 0;
                }
            } else {
                GameConfig.visibleCursorRow++;
            }
        } else if (GameConfig.visibleCursorRow == 0) {
            if (GameConfig.selectedRow == 0) {
                GameConfig.visibleCursorRow = (byte)(GameConfig.visibleRows - 1);
            }
        } else {
            GameConfig.visibleCursorRow--;
        }
        GameConfig.selectedRow = (byte)Viewport.wrapIndex(GameConfig.selectedRow, KeyState.isSet(12) ? -1 : 1, GameConfig.rowCount);
        // With 6 rows, 4 visible and the cursor 3 on row 3, down keeps the cursor at 3; if
        // wrapIndex gives 4, the first visible row becomes 1.
        GameConfig.firstVisibleRow = GameConfig.selectedRow - GameConfig.visibleCursorRow;
        // Only the entry list keeps its position, for onTick21 and onLeave22 to reuse.
        if (state == 21) {
            GameConfig.savedCursorRow = GameConfig.visibleCursorRow;
            GameConfig.savedScrollTop = (byte)GameConfig.firstVisibleRow;
        }
        // State 27 lays the group out on frame 2 × cursor + 13, so cursor 2 gives 17; other states
        // use the cursor row.
        SlotBoard.setSlotValueAndRelayout(group, state == 27 ? GameConfig.visibleCursorRow * 2 + 12 + 1 : GameConfig.visibleCursorRow);
        // The bar moves only when the list is longer than the view.
        if (GameConfig.rowCount > GameConfig.visibleRows) {
            updateScrollBar(group);
        }
    }

    public final void updateScrollBar(int group) {
        Sprite thumb = (FrameSprite)GameCanvas.getStar(group, GameConfig.scrollThumbStar);
        int lastRow = GameConfig.rowCount - 1;
        // The thumb travels between the arrows: up arrow bottom 40, down arrow top 140 and a 20
        // high thumb give 80; with 6 rows and row 2, 2 × 80 / 5 = 32, so the thumb top is 72. From
        // scrollList, rowCount exceeds visibleRows, so lastRow is never 0.
        int track = GameCanvas.getStar(group, GameConfig.arrowDownStar).bounds.top - GameCanvas.getStar(group, GameConfig.arrowUpStar).bounds.bottom - thumb.bounds.height();
        int start = GameCanvas.getStar(group, GameConfig.arrowUpStar).bounds.bottom;
        int offset = GameConfig.selectedRow * track / lastRow;
        thumb.moveTo(thumb.bounds.left, start + offset);
    }
}
