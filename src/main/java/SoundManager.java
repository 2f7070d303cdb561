import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager
implements PlayerListener {
    /**
     * At most one Player exists at a time; every new track goes through stopSound first, which
     * closes and nulls this one.
     */
    public static Player curPlayer = null;
    public static int curMidi = -1;
    public static int curMidiLoop = 0;
    public static int lastMidi = -1;
    public static int lastMidiLoop = 0;
    public static SoundClip[] sndClips;
    public static int[] volLevels;
    public static int soundMode;
    public static SoundManager listener;

    public SoundManager() {
        SoundManager.listener = this;
    }

    /**
     * Five volume steps, indexed 0..4 by the volume argument elsewhere. The isNokiaN95 or isNokiaN93
     * configuration caps the loudest step at 20 instead of 100.
     */
    public static final void initVolumeLevels() {
        volLevels = GameConfig.isNokiaN95 || GameConfig.isNokiaN93 ? (new int[]{0, 5, 10, 14, 20}) : (new int[]{0, 20, 50, 70, 100});
    }

    /**
     * step is a volume step 0..4, not a percentage. Slots with no clip loaded are skipped, so this
     * is safe before loadClips.
     */
    public static final void setVolumeForAll(int step) {
        for (int i = 0; i < 4; ++i) {
            if (sndClips[i] == null) continue;
            new StringBuffer().append("VOLUME ").append(volLevels[step]).append(" change for snd ").append(i).toString();
            sndClips[i].setVolume(volLevels[step]);
        }
    }

    public static final void setSoundVolume(int clip, int step) {
        if (sndClips[clip] != null) {
            new StringBuffer().append("VOLUME for snd ").append(clip).append(" changed to ").append(volLevels[step]).toString();
            sndClips[clip].setVolume(volLevels[step]);
        }
    }

    /**
     * Fills all four slots from resource group 1, chunks 0..3, replacing any clips already there.
     */
    public static final void loadClips() {
        for (int i = 0; i < 4; ++i) {
            SoundManager.sndClips[i] = new SoundClip(ResourceLoader.getChunk((byte)1, i));
        }
    }

    public static final void playTone() {
        try {
            Manager.playTone(50, 50, 20);
        }
        catch (MediaException mediaException) {
            mediaException.printStackTrace();
        }
    }

    /**
     * clip is a clip index 0..3, or negative to stop. loop is the loop flag; -1 makes playerUpdate
     * restart the clip when it ends. With sound off, the request is only remembered in lastMidi so
     * it can be replayed later. Clip 3 is never remembered, so it is never the one restored.
     */
    public static final synchronized void playSound(int clip, int loop) {
        if (soundMode == 0) {
            if (clip != 3) {
                lastMidi = clip;
                lastMidiLoop = loop;
            }
            return;
        }
        if (clip < 0) {
            lastMidi = clip;
            lastMidiLoop = loop;
            SoundManager.stopSound();
            return;
        }
        if (clip == curMidi && curPlayer != null && curPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            SoundManager.stopSound();
            curMidi = clip;
            curMidiLoop = loop;
            curPlayer = Manager.createPlayer(sndClips[clip].getStream(), "audio/midi");
            // Realize and prefetch before start so the later start is quick. The listener is
            // needed for looping on endOfMedia.
            curPlayer.realize();
            curPlayer.prefetch();
            sndClips[clip].setVolume(volLevels[soundMode]);
            curPlayer.addPlayerListener(listener);
            // While the game is paused the player is prepared but left stopped.
            if (!GameCanvas.paused) {
                curPlayer.start();
            }
            if (clip != 3) {
                lastMidi = clip;
                lastMidiLoop = loop;
            }
        }
        catch (Exception exception) {
            new StringBuffer().append("playSound . ").append(exception.toString()).toString();
            exception.printStackTrace();
        }
        GameConfig.soundRetryPending = true;
    }

    /**
     * stop is only valid in the STARTED state; deallocate and close run in every case. The current
     * clip is reset to -1 even if closing throws.
     */
    public static final synchronized void stopSound() {
        try {
            if (curPlayer != null) {
                if (curPlayer.getState() == Player.STARTED) {
                    curPlayer.stop();
                }
                curPlayer.deallocate();
                curPlayer.close();
                curPlayer = null;
            }
        }
        catch (Exception exception) {
            new StringBuffer().append("stopSound . ").append(exception.toString()).toString();
            exception.printStackTrace();
        }
        curMidiLoop = 0;
        curMidi = -1;
    }

    public static final boolean isPlaying() {
        return curPlayer != null && curPlayer.getState() == Player.STARTED;
    }

    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only clips requested with loop flag -1 are restarted, and only when the game is not
        // paused.
        if (event == PlayerListener.END_OF_MEDIA && !GameCanvas.paused && curMidiLoop == -1) {
            SoundManager.playSound(curMidi, curMidiLoop);
        }
    }

    static {
        // Four clip slots, matching the 0..3 range used by loadClips and setVolumeForAll.
        SoundManager.sndClips = new SoundClip[4];
        soundMode = 2;
    }
}
