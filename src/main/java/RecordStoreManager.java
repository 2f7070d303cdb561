/*
 * Keeps sound mode, active profile, three profiles, stats, score and high score in one 5585-byte
 * record, stored as record 1 of a MIDP RecordStore. openStore must run first: it opens or creates
 * the store, writes a default record when the store is empty and otherwise loads the existing one.
 * saveSoundMode, setHighScore and deleteProfile each change a static field and then rewrite the
 * whole record through saveRecords. Exceptions from the store are caught inside each method and
 * not passed on.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {
    public static byte savedSoundMode;
    public static byte activeProfile;
    public static RecordStore store;
    public static SaveRecord[] profiles;
    public static int highScore;
    public static short score;

    /**
     * profiles must already exist, which the static initializer ensures. An activeProfile of -1
     * means no profile is selected.
     */
    public static final void initDefaults() {
        savedSoundMode = 2;
        activeProfile = -1;

        for (int i = 0; i < 3; i++) {
            profiles[i] = new SaveRecord();
        }

        Stats.reset();
        score = 0;
        highScore = 0;
    }

    public static final void openStore() {
        try {
            store = RecordStore.openRecordStore("AMABodyDetox", true);
            // In a new store the first addRecord gets record id 1, the id that loadRecords and
            // saveRecords use.
            if (store.getNumRecords() < 1) {
                byte[] bytes = new byte[5585];
                initDefaults();
                encodeRecords(bytes);
                store.addRecord(bytes, 0, 5585);
            } else {
                loadRecords();
            }
        } catch (Exception e) {
            new StringBuffer().append("EXCEPTION : CRMSManager.init() : ").append(e.toString()).toString();
        }
    }

    public static final boolean matchesName(byte[] name) {
        // The name is padded with spaces to 11 bytes before it is compared with each of the three
        // profile names, so it must not be longer than 11 bytes.
        byte[] probe = new byte[11];
        System.arraycopy(name, 0, probe, 0, name.length);
        for (int i = name.length; i < probe.length; i++) {
            probe[i] = ' ';
        }
        for (int i = 0; i < 3; i++) {
            if (Utf8.same(Utf8.toText(probe), Utf8.toText(profiles[i].name))) {
                return true;
            }
        }
        return false;
    }

    public static final void deleteProfile(int i) {
        // Clearing the selection first means a deleted profile is never saved as the active one.
        if (activeProfile == i) {
            activeProfile = -1;
        }
        profiles[i].reset();
        saveRecords();
    }

    public static final void saveSoundMode(int i) {
        savedSoundMode = (byte) i;
        saveRecords();
    }

    public static final void setHighScore(int amount) {
        highScore = amount;
        saveRecords();
    }

    public static final void loadRecords() {
        try {
            byte[] buffer = store.getRecord(1);
            // off goes from 1 to 2 before the profile loop, past the sound mode byte and the
            // active profile byte.
            int off = 1;
            savedSoundMode = buffer[0];
            SoundManager.soundMode = savedSoundMode;
            off++;
            activeProfile = buffer[1];

            for (int i = 0; i < 3; i++) {
                byte[] chunk = new byte[1851];
                System.arraycopy(buffer, off, chunk, 0, 1851);
                profiles[i] = new SaveRecord();
                profiles[i].load(chunk);
                off += 1851;
            }

            byte[] stats = new byte[24];
            System.arraycopy(buffer, off, stats, 0, 24);
            Stats.load(stats);
            off += 24;

            // SaveRecord.instance is linked only when a profile is selected; the stored index is
            // used directly as an index into profiles.
            if (activeProfile != -1) {
                SaveRecord.instance = profiles[activeProfile];
            }

            // Both values are little-endian: bytes 0x34 then 0x12 give a score of 0x1234.
            score = (short)((buffer[off++] & 255) + ((buffer[off++] & 255) << 8));
            highScore = (buffer[off++] & 255)
                    | ((buffer[off++] & 255) << 8)
                    | ((buffer[off++] & 255) << 16)
                    | ((buffer[off] & 255) << 24);
        } catch (Exception e) {
            new StringBuffer().append("loadRecords : ").append(e.toString()).toString();
        }
    }

    public static final void saveRecords() {
        try {
            byte[] bytes = new byte[5585];
            encodeRecords(bytes);
            // The whole record 1 is overwritten in place, so the store must already be open.
            store.setRecord(1, bytes, 0, 5585);
        } catch (Exception e) {
            new StringBuffer().append("saveRecords : ").append(e.toString()).toString();
        }
    }

    /**
     * Record layout, 5585 bytes: savedSoundMode, activeProfile, three 1851-byte profiles from
     * offset 2, 24 stats bytes at 5555, score little-endian at 5579, and highScore little-endian at
     * 5581 to 5584. loadRecords must read in the same order.
     */
    private static final void encodeRecords(byte[] bytes) {
        int off = 0;
        bytes[off++] = savedSoundMode;
        bytes[off++] = activeProfile;

        for (int i = 0; i < 3; i++) {
            byte[] profileData = profiles[i].toBytes();
            System.arraycopy(profileData, 0, bytes, off, 1851);
            off += 1851;
        }

        byte[] statsData = Stats.toBytes();
        System.arraycopy(statsData, 0, bytes, off, 24);
        off += 24;

        // Only the low 16 bits of score are written, which matches the short it is read back into.
        bytes[off++] = (byte)(255 & score);
        bytes[off++] = (byte)(255 & score >> 8);
        bytes[off++] = (byte)(255 & highScore >> 0);
        bytes[off++] = (byte)(255 & highScore >> 8);
        bytes[off++] = (byte)(255 & highScore >> 16);
        bytes[off] = (byte)(255 & highScore >> 24);
    }

    static {
        profiles = new SaveRecord[3];
    }
}
