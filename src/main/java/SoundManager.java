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
    public static SoundManager oCurCall;

    public SoundManager() {
        SoundManager.oCurCall = this;
    }

    /**
     * Five volume steps, indexed 0..4 by the volume argument elsewhere. The locked or blinking
     * configuration caps the loudest step at 20 instead of 100.
     */
    public static final void initVolumeLevels() {
        volLevels = GameConfig.locked || GameConfig.blinking ? (new int[]{0, 5, 10, 14, 20}) : (new int[]{0, 20, 50, 70, 100});
    }

    /**
     * n is a volume step 0..4, not a percentage. Slots with no clip loaded are skipped, so this is
     * safe before loadClips.
     */
    public static final void setVolumeForAll(int n) {
        for (int i = 0; i < 4; ++i) {
            if (sndClips[i] == null) continue;
            new StringBuffer().append("VOLUME ").append(volLevels[n]).append(" change for snd ").append(i).toString();
            sndClips[i].setVolume(volLevels[n]);
        }
    }

    public static final void setSoundVolume(int n, int n2) {
        if (sndClips[n] != null) {
            new StringBuffer().append("VOLUME for snd ").append(n).append(" changed to ").append(volLevels[n2]).toString();
            sndClips[n].setVolume(volLevels[n2]);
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
     * n is a clip index 0..3, or negative to stop. n2 is the loop flag; -1 makes playerUpdate
     * restart the clip when it ends. With sound off, the request is only remembered in lastMidi so
     * it can be replayed later. Clip 3 is never remembered, so it is never the one restored.
     */
    public static final synchronized void playSound(int n, int n2) {
        if (soundMode == 0) {
            if (n != 3) {
                lastMidi = n;
                lastMidiLoop = n2;
            }
            return;
        }
        if (n < 0) {
            lastMidi = n;
            lastMidiLoop = n2;
            SoundManager.stopSound();
            return;
        }
        // 400 is Player.STARTED
        if (n == curMidi && curPlayer != null && curPlayer.getState() == 400) {
            return;
        }
        try {
            SoundManager.stopSound();
            curMidi = n;
            curMidiLoop = n2;
            curPlayer = Manager.createPlayer(sndClips[n].getStream(), "audio/midi");
            // Realize and prefetch before start so the later start is quick. The listener is
            // needed for looping on endOfMedia.
            curPlayer.realize();
            curPlayer.prefetch();
            sndClips[n].setVolume(volLevels[soundMode]);
            curPlayer.addPlayerListener(oCurCall);
            // While the game is paused the player is prepared but left stopped.
            if (!GameCanvas.paused) {
                curPlayer.start();
            }
            if (n != 3) {
                lastMidi = n;
                lastMidiLoop = n2;
            }
        }
        catch (Exception exception) {
            new StringBuffer().append("playSound . ").append(exception.toString()).toString();
            exception.printStackTrace();
        }
        GameConfig.paused = true;
    }

    /**
     * stop is only valid in the STARTED state; deallocate and close run in every case. The current
     * clip is reset to -1 even if closing throws.
     */
    public static final synchronized void stopSound() {
        try {
            if (curPlayer != null) {
                if (curPlayer.getState() == 400) {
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
        return curPlayer != null && curPlayer.getState() == 400;
    }

    @Override
    public final void playerUpdate(Player player, String string, Object object) {
        // Only clips requested with loop flag -1 are restarted, and only when the game is not
        // paused.
        if (string == "endOfMedia" && !GameCanvas.paused && curMidiLoop == -1) {
            SoundManager.playSound(curMidi, curMidiLoop);
        }
    }

    static {
        // Four clip slots, matching the 0..3 range used by loadClips and setVolumeForAll.
        SoundManager.sndClips = new SoundClip[4];
        soundMode = 2;
    }
}
