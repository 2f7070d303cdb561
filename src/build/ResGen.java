/*
 * Compiles five plain-text sources into binary .res files in one run. main reads each source
 * through lines(), which drops blank and comment lines and tags every other line with its file and
 * number. Each parser calls at() before working on a line, so an error from fail() can be reported
 * at that position. The image pass runs first because the animation pass checks frame indices
 * against Gfx.frameCount, and the image bytes are produced later by Gfx.build(). Shared encoders
 * write little-endian integers, MSB-first bit fields and offset-indexed tables, and a small
 * recursive-descent evaluator computes the integer expressions in animation lines.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the five resource files of the app from the text sources in src/main/res:
 *
 *   java src/build/ResGen.java src/main/res <outDir>
 *
 * writes <outDir>/{ani,snd,gfx,txt,fsm}.res. Any error in a source stops the build with a
 * message "file:line: reason" and exit code 1. Each source file describes its own syntax at the
 * top. The byte layouts are the ones ResourceLoader, BitmapFont, FrameSprite and SlotBoard read.
 */
public class ResGen {
    /**
     * Fixed table sizes: image ids run 0..104, text ids 0..920, groups and fsm slot types 0..79,
     * and fsm.res holds at least 41 states even when fewer are defined.
     */
    static final int IMAGES = 105, TEXTS = 921, GROUPS = 80, STATES = 41;

    /**
     * Position of the line being parsed, set by at() and read only by main when it reports an
     * error; build steps set lineNo to 0 once per-line parsing is over, so later errors name just
     * the file last visited.
     */
    static String file = "";
    static int lineNo;

    public static void main(String[] args) {
        // Set before any AWT class is used, so image and font rendering work without a display.
        System.setProperty("java.awt.headless", "true");
        // Exit code 2 marks wrong usage, distinct from 1 for an error in a source.
        if (args.length != 2) {
            System.err.println("usage: java ResGen.java <srcDir> <outDir>");
            System.exit(2);
        }
        try {
            Path src = Path.of(args[0]);
            Path out = Path.of(args[1]);
            Files.createDirectories(out);
            // Gfx is parsed before ani.txt because buildAni checks frame= values against the frame
            // counts Gfx records; no .res file is written until every source has been built in
            // memory.
            Gfx gfx = new Gfx(lines(src, "gfx.txt", true));
            byte[] ani = buildAni(lines(src, "ani.txt", true), gfx);
            byte[] snd = buildSnd(lines(src, "snd.txt", true));
            byte[] txt = buildTxt(lines(src, "txt.txt", false));
            byte[] fsm = buildFsm(lines(src, "fsm.txt", true));
            byte[] gfxRes = gfx.build();
            Files.write(out.resolve("ani.res"), ani);
            Files.write(out.resolve("snd.res"), snd);
            Files.write(out.resolve("gfx.res"), gfxRes);
            Files.write(out.resolve("txt.res"), txt);
            Files.write(out.resolve("fsm.res"), fsm);
        } catch (Exception e) {
            // file is never cleared, so an error raised after lineNo was reset names the last file
            // whose line was visited.
            String where = lineNo > 0 ? file + ":" + lineNo + ": " : file + ": ";
            System.err.println("ResGen: " + where + e.getMessage());
            System.exit(1);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Common helpers

    /** One source line with its number; blank and comment lines are dropped. */
    record Line(String file, int no, String text) {}

    /**
     * Reads a source as UTF-8 and keeps only lines with content. With stripComments, a '#' starts
     * a comment only at the line start or after whitespace, and the rest is trimmed. Without it
     * (txt.txt), only a line whose very first character is '#' is dropped, and surrounding spaces
     * stay in the text. Line numbers are 1-based and also count dropped lines, so they match the
     * source.
     */
    static List<Line> lines(Path dir, String name, boolean stripComments) throws IOException {
        List<Line> result = new ArrayList<>();
        List<String> raw = Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
        for (int i = 0; i < raw.size(); i++) {
            String s = raw.get(i);
            if (stripComments) {   // a comment starts at a '#' that begins a word (F#4 is a note)
                for (int k = 0; k < s.length(); k++) {
                    if (s.charAt(k) == '#' && (k == 0 || Character.isWhitespace(s.charAt(k - 1)))) {
                        s = s.substring(0, k);
                        break;
                    }
                }
                s = s.strip();
            } else if (s.startsWith("#")) {
                s = "";
            }
            if (!s.isBlank()) result.add(new Line(name, i + 1, s));
        }
        return result;
    }

    /**
     * Records the position that main prints on failure; each parser calls this before anything on
     * the line can throw.
     */
    static void at(Line l) {
        file = l.file();
        lineNo = l.no();
    }

    /**
     * Returns the exception rather than throwing it, so call sites write 'throw fail(...)' and the
     * compiler sees the branch end.
     */
    static RuntimeException fail(String msg) {
        return new IllegalArgumentException(msg);
    }

    /**
     * Parses a decimal int with an optional sign; anything else, including an empty word, becomes
     * a build error with a position instead of a raw NumberFormatException.
     */
    static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw fail("not a number: " + s);
        }
    }

    /**
     * Inclusive range check that returns the value so it can be used inline; check("x", 1024, 0,
     * 1023) fails with "x 1024 outside 0..1023".
     */
    static int check(String what, int v, int min, int max) {
        if (v < min || v > max) throw fail(what + " " + v + " outside " + min + ".." + max);
        return v;
    }

    /**
     * Writes the low 16 bits, low byte first: 0x1234 becomes 34 12.
     */
    static void u16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xff);
        o.write(v >> 8 & 0xff);
    }

    /**
     * Low half first, then the high half through an unsigned shift so a negative int does not
     * spread its sign bit; 0x00010002 becomes 02 00 01 00.
     */
    static void u32(ByteArrayOutputStream o, int v) {
        u16(o, v & 0xffff);
        u16(o, v >>> 16);
    }

    /** The offset table of snd, gfx and txt: u16 LE count (entries+1), u32 LE offsets, data. */
    static byte[] offsetTable(List<byte[]> entries) {
        // The count is entries+1 because there is one more offset than there are entries: a
        // leading 0, then the end of each entry, all relative to the start of the data. Entries of
        // 3 and 5 bytes give count 3, offsets 0, 3 and 8, then the 8 data bytes, so entry i runs
        // from offset i up to offset i+1.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, entries.size() + 1);
        int off = 0;
        u32(o, 0);
        for (byte[] e : entries) {
            off += e.length;
            u32(o, off);
        }
        for (byte[] e : entries) o.writeBytes(e);
        return o.toByteArray();
    }

    /** Packs fields MSB-first: pairs of {bits, value}. The total must be a multiple of 8. */
    static byte[] bits(int... pairs) {
        // The result is rounded up to whole bytes, and bits not set stay zero; bits(4, 1, 4, 2)
        // gives the single byte 0x12.
        int total = 0;
        for (int i = 0; i < pairs.length; i += 2) total += pairs[i];
        byte[] b = new byte[(total + 7) / 8];
        int pos = 0;
        for (int i = 0; i < pairs.length; i += 2) {
            int n = pairs[i], v = pairs[i + 1];
            // Rejects negative values and values needing more than n bits, e.g. 1024 in a 10-bit
            // field.
            if (v < 0 || v >= 1 << n) throw fail("value " + v + " does not fit in " + n + " bits");
            for (int k = n - 1; k >= 0; k--, pos++) {
                // Bit pos goes into byte pos/8 under the mask 0x80 >> pos%8, so the first field
                // fills the top bits of byte 0.
                if ((v >> k & 1) != 0) b[pos >> 3] |= (byte) (0x80 >> (pos & 7));
            }
        }
        return b;
    }

    /** Splits "key=value" words into a map; plain words map to "". */
    static Map<String, String> keys(String[] words, int from) {
        // Insertion order is kept, which emitCells relies on to evaluate NAME=E header words left
        // to right; a repeated key keeps its first position but takes the last value. Only the
        // first '=' splits, so 'a=b=c' maps a to 'b=c'.
        Map<String, String> m = new java.util.LinkedHashMap<>();
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq < 0) m.put(words[i], "");
            else m.put(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        return m;
    }

    // ------------------------------------------------------------------------------------------
    // txt.res: "id<TAB>text"; \n is a line break, \\ a backslash. Missing ids get "Text <id>".

    static byte[] buildTxt(List<Line> lines) {
        // Each id may appear once; lines are checked, unescaped and stored by id, then every id
        // from 0 to TEXTS-1 becomes one offset-table entry, with the placeholder text where none
        // was given.
        String[] texts = new String[TEXTS];
        for (Line l : lines) {
            at(l);
            // Only the first tab separates id and text; a later tab falls into the text and is
            // refused by the glyph check, since it is below 32.
            int tab = l.text().indexOf('\t');
            if (tab < 0) throw fail("expected id<TAB>text");
            int id = check("text id", num(l.text().substring(0, tab).strip()), 0, TEXTS - 1);
            if (texts[id] != null) throw fail("text " + id + " defined twice");
            // The escape '\n' becomes a real newline, the only control character the glyph check
            // lets through.
            String t = l.text().substring(tab + 1).replace("\\n", "\n").replace("\\\\", "\\");
            for (char ch : t.toCharArray()) {
                if (ch != '\n' && (ch < 32 || ch > 126)) throw fail("character '" + ch + "' has no glyph (use ASCII 32..126)");
            }
            // Checked after unescaping, so a line with an id, a tab and nothing after it is
            // refused.
            if (t.isEmpty()) throw fail("empty text");
            texts[id] = t;
        }
        lineNo = 0;
        List<byte[]> entries = new ArrayList<>();
        for (int id = 0; id < TEXTS; id++) {
            String t = texts[id] != null ? texts[id] : "Text " + id;
            // ISO-8859-1 maps each allowed character (32..126 and newline) to one byte of the same
            // value, so the entry length equals the character count.
            entries.add(t.getBytes(StandardCharsets.ISO_8859_1));
        }
        return offsetTable(entries);
    }

    // ------------------------------------------------------------------------------------------
    // fsm.res: "set NAME ids..." defines an image set; "STATE [slots t..] [images ids|sets..]
    // [link S] [keep] [timers]" describes one state. Absent states get header 0.

    static byte[] buildFsm(List<Line> lines) {
        // Set names map to lists that are already expanded, so a set can use only sets defined on
        // earlier lines. entries holds each state's encoded bytes, and links holds each link
        // target for the chain check.
        Map<String, List<Integer>> sets = new HashMap<>();
        Map<Integer, byte[]> entries = new HashMap<>();
        Map<Integer, Integer> links = new HashMap<>();
        // The table length is the larger of STATES and the highest defined state plus one.
        int count = STATES;
        for (Line l : lines) {
            at(l);
            String[] w = l.text().split("\\s+");
            // A 'set' line only defines a name and produces no bytes.
            if (w[0].equals("set")) {
                List<Integer> ids = new ArrayList<>();
                for (int i = 2; i < w.length; i++) ids.addAll(imageIds(w[i], sets));
                sets.put(w[1], ids);
                continue;
            }
            int state = check("state", num(w[0]), 0, 127);
            if (entries.containsKey(state)) throw fail("state " + state + " defined twice");
            List<Integer> slots = null, images = null;
            // Header bits: 1 slots follow, 2 images follow, 4 keep, 8 timers, 0x80 a link follows.
            // The bytes always go link, then slots, then images, whatever order the words come in.
            int header = 0, link = -1;
            // target is the list that bare numbers feed; keep, timers and link close it, so a
            // number after them is refused as an unexpected word.
            List<Integer> target = null;
            for (int i = 1; i < w.length; i++) {
                switch (w[i]) {
                    case "slots" -> { slots = new ArrayList<>(); target = slots; header |= 1; }
                    case "images" -> { images = new ArrayList<>(); target = images; header |= 2; }
                    case "keep" -> { header |= 4; target = null; }
                    case "timers" -> { header |= 8; target = null; }
                    case "link" -> {
                        if (++i >= w.length) throw fail("link needs a state");
                        link = check("link", num(w[i]), 0, 127);
                        header |= 0x80;
                        target = null;
                    }
                    default -> {
                        if (target == null) throw fail("unexpected word " + w[i]);
                        // Identity comparison: target is one of the two list objects, so == tells
                        // which list is being filled.
                        if (target == slots) slots.add(check("slot type", num(w[i]), 0, GROUPS - 1));
                        else images.addAll(imageIds(w[i], sets));
                    }
                }
            }
            if (state == 1 && slots != null) throw fail("state 1 must list no slots (ani is not loaded yet)");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(header);
            // The link is written as u16 LE; '5 link 3 keep' gives the bytes 84 03 00.
            if (link >= 0) { u16(o, link); links.put(state, link); }
            if (slots != null) {
                // The slot count and each slot type take one byte: counts up to 127, types up to
                // 79.
                check("slot count", slots.size(), 0, 127);
                o.write(slots.size());
                for (int t : slots) o.write(t);
            }
            if (images != null) {
                // Images take a u16 count and u16 ids, so '2 images 4-6' encodes as 02 03 00 04 00
                // 05 00 06 00.
                u16(o, images.size());
                for (int id : images) u16(o, id);
            }
            entries.put(state, o.toByteArray());
            count = Math.max(count, state + 1);
        }
        lineNo = 0;
        // Follows the chain from each linked state. Without a loop, a chain passes at most count
        // states, so more than count steps means a cycle. Each step also requires that the target
        // state is defined.
        for (int s : links.keySet()) {   // every chain must end at a state without a link
            int at = s;
            for (int steps = 0; links.containsKey(at); steps++) {
                at = links.get(at);
                if (!entries.containsKey(at)) throw fail("state " + s + " links to undefined state " + at);
                if (steps > count) throw fail("link cycle through state " + s);
            }
        }
        // Layout: u16 state count, then each state's bytes in order, with a single 0 header byte
        // for every state not defined.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        u16(payload, count);
        for (int s = 0; s < count; s++) payload.writeBytes(entries.getOrDefault(s, new byte[] { 0 }));
        // The payload length is written as a u16 just below, and lengths from 32768 up are
        // refused.
        if (payload.size() >= 32768) throw fail("fsm payload too long");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, payload.size());
        o.writeBytes(payload.toByteArray());
        return o.toByteArray();
    }

    /**
     * A word is a set name, an inclusive range 'A-B' with each id checked, or one id. dash > 0
     * keeps a leading minus from being read as a range, so '-3' goes to num and fails the range
     * check. A range with A > B yields no ids. For a set name, the stored list itself is returned,
     * and callers only copy from it.
     */
    static List<Integer> imageIds(String word, Map<String, List<Integer>> sets) {
        if (sets.containsKey(word)) return sets.get(word);
        List<Integer> r = new ArrayList<>();
        int dash = word.indexOf('-');
        if (dash > 0) {
            for (int i = num(word.substring(0, dash)); i <= num(word.substring(dash + 1)); i++) r.add(check("image", i, 0, IMAGES - 1));
        } else {
            r.add(check("image", num(word), 0, IMAGES - 1));
        }
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // snd.res: "clip N [tempo=BPM] [program=P]" followed by note lines. A note is NAME OCTAVE /
    // LENGTH, e.g. C5/4 (quarter), F#4/8 (eighth), Bb3/2. (half), R/4 is a rest. Written as
    // SMF type 0 with 480 ticks per quarter note.

    static byte[] buildSnd(List<Line> lines) {
        // One track buffer per clip, in clip order. A rest is not written as an event: its ticks
        // build up in pendingRest and become the delta time before the next note-on, or the delta
        // before end-of-track at the end of a clip, kept in pendingRests at the clip's index.
        List<ByteArrayOutputStream> tracks = new ArrayList<>();
        ByteArrayOutputStream track = null;
        int pendingRest = 0;
        List<Integer> pendingRests = new ArrayList<>();
        for (Line l : lines) {
            at(l);
            String[] w = l.text().split("\\s+");
            if (w[0].equals("clip")) {
                // Saves the previous clip's trailing rest before the new clip begins, which keeps
                // pendingRests aligned with tracks.
                if (track != null) pendingRests.add(pendingRest);
                if (num(w[1]) != tracks.size()) throw fail("clips must be numbered 0, 1, 2, ... in order");
                Map<String, String> k = keys(w, 2);
                int bpm = check("tempo", num(k.getOrDefault("tempo", "120")), 20, 300);
                int program = check("program", num(k.getOrDefault("program", "0")), 0, 127);
                track = new ByteArrayOutputStream();
                // Microseconds per quarter note for the set-tempo meta event: 120 BPM gives 500000
                // = 0x07A120, written big-endian in three bytes after delta 0 and FF 51 03.
                int usPerQuarter = 60000000 / bpm;
                track.writeBytes(new byte[] { 0, (byte) 0xFF, 0x51, 3, (byte) (usPerQuarter >> 16), (byte) (usPerQuarter >> 8), (byte) usPerQuarter });
                // Program change on channel 0 at delta 0.
                track.writeBytes(new byte[] { 0, (byte) 0xC0, (byte) program });
                tracks.add(track);
                pendingRest = 0;
                continue;
            }
            if (track == null) throw fail("notes before the first 'clip' line");
            for (String note : w) {
                int slash = note.indexOf('/');
                if (slash < 0) throw fail("note " + note + " needs /length");
                String len = note.substring(slash + 1);
                boolean dotted = len.endsWith(".");
                // A trailing '.' marks a dotted length.
                int div = num(dotted ? len.substring(0, len.length() - 1) : len);
                if (div != 1 && div != 2 && div != 4 && div != 8 && div != 16) throw fail("length must be 1, 2, 4, 8 or 16");
                // 1920 ticks is a whole note at 480 per quarter, and a dot adds half: /4 = 480, /8
                // = 240, /2. = 960*3/2 = 1440, /16. = 180. Dividing first is exact because 1920
                // divides by every allowed length.
                int ticks = 1920 / div * (dotted ? 3 : 2) / 2;
                String name = note.substring(0, slash);
                if (name.equals("R")) {
                    pendingRest += ticks;
                    continue;
                }
                int key = midiKey(name);
                // The delta before note-on is the rest built up since the last note, 0 when notes
                // follow directly. Note-on has velocity 100, and the note-off comes after the
                // note's own length with velocity 64.
                vlq(track, pendingRest);
                track.writeBytes(new byte[] { (byte) 0x90, (byte) key, 100 });
                vlq(track, ticks);
                track.writeBytes(new byte[] { (byte) 0x80, (byte) key, 64 });
                pendingRest = 0;
            }
        }
        if (track != null) pendingRests.add(pendingRest);
        lineNo = 0;
        if (tracks.size() < 4) throw fail("need at least 4 clips (0-2 music, 3 beep)");
        List<byte[]> clips = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            ByteArrayOutputStream t = tracks.get(i);
            // Trailing rests become the delta of the end-of-track event FF 2F 00, so the clip
            // keeps its full length.
            vlq(t, pendingRests.get(i));
            t.writeBytes(new byte[] { (byte) 0xFF, 0x2F, 0 });
            ByteArrayOutputStream smf = new ByteArrayOutputStream();
            smf.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
            // Header chunk: length 6, format 0, one track, division 0x01E0 = 480 ticks per
            // quarter.
            smf.writeBytes(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xE0 });
            smf.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
            int n = t.size();
            // The track length is big-endian as SMF requires, unlike the little-endian offset
            // table that holds the clips.
            smf.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
            smf.writeBytes(t.toByteArray());
            clips.add(smf.toByteArray());
        }
        return offsetTable(clips);
    }

    /**
     * The semitone offset is the letter's index in "C D EF G A B": C 0, D 2, E 4, F 5, G 7, A 9, B
     * 11. The spaces in that string fill the black keys and are refused explicitly. A '#' or 'b'
     * moves one semitone, and key = (octave + 1) * 12 + offset, so C5 = 72, F#4 = 66 and Bb3 = 58.
     * A missing octave fails in num.
     */
    static int midiKey(String name) {
        int base = "C D EF G A B".indexOf(name.charAt(0));
        if (base < 0 || name.charAt(0) == ' ') throw fail("bad note " + name);
        int i = 1;
        if (i < name.length() && name.charAt(i) == '#') { base++; i++; }
        else if (i < name.length() && name.charAt(i) == 'b') { base--; i++; }
        int octave = num(name.substring(i));
        return check("note", (octave + 1) * 12 + base, 0, 127);
    }

    /**
     * MIDI variable-length quantity: 7 bits per byte, most significant group first, 0x80 on each
     * byte but the last. buf stacks the groups in reverse so they can be written low byte first;
     * 480 gives buf 0x6083 and the bytes 83 60, and 0 gives a single 00.
     */
    static void vlq(ByteArrayOutputStream o, int v) {
        int buf = v & 0x7f;
        while ((v >>= 7) > 0) buf = buf << 8 | 0x80 | (v & 0x7f);
        while (true) {
            o.write(buf & 0xff);
            if ((buf & 0x80) == 0) break;
            buf >>= 8;
        }
    }

    // ------------------------------------------------------------------------------------------
    // gfx.res: 105 chunks, each four u32-LE-length-prefixed parts (length 0 = absent):
    // PNG, variant PNG (fonts on images 0, 2, 3, 4), frame table, font table.

    static class Gfx {
        /**
         * One encoded chunk per image id; null until defined, then filled with a placeholder at
         * the end of the constructor.
         */
        byte[][] chunks = new byte[IMAGES][];
        /**
         * Read by element() in the animation pass to bound frame= values.
         */
        int[] frameCount = new int[IMAGES];   // frames in the table (0 = whole image only)

        Gfx(List<Line> lines) throws IOException {
            // A line whose second word is 'font' builds a glyph atlas; any other line builds a
            // picture. Each unused id then gets a 1x1 PNG that is fully transparent, because a new
            // TYPE_INT_ARGB image starts with every pixel 0.
            for (Line l : lines) {
                at(l);
                String[] w = l.text().split("\\s+");
                int id = check("image id", num(w[0]), 0, IMAGES - 1);
                if (chunks[id] != null) throw fail("image " + id + " defined twice");
                chunks[id] = w.length > 1 && w[1].equals("font") ? font(id, keys(w, 2)) : picture(id, w);
            }
            lineNo = 0;
            for (int id = 0; id < IMAGES; id++) {
                if (chunks[id] == null) chunks[id] = chunk(png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)), null, null, null);
            }
        }

        /**
         * Called after the constructor has filled every slot; the result is an offset table with
         * one entry per image id.
         */
        byte[] build() {
            return offsetTable(List.of(chunks));
        }

        /**
         * Each of the four parts is a u32 LE length followed by its bytes, and a null part is just
         * a zero length, so an image with only a PNG costs 16 header bytes plus the PNG.
         */
        static byte[] chunk(byte[] png, byte[] variant, byte[] frames, byte[] font) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (byte[] part : new byte[][] { png, variant, frames, font }) {
                u32(o, part == null ? 0 : part.length);
                if (part != null) o.writeBytes(part);
            }
            return o.toByteArray();
        }

        /**
         * Encodes the image as PNG into memory through ImageIO.
         */
        static byte[] png(BufferedImage img) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "png", o);
            return o.toByteArray();
        }

        /**
         * 'none' and '00000000' both give 0, which fillRect treats as no border. Six digits get
         * opaque alpha added, so '808080' becomes 0xFF808080. Parsed as a long because eight-digit
         * values such as FF000000 exceed the int range; the cast keeps the same 32 bits.
         */
        static int colour(String s) {
            if (s.equals("none")) return 0;
            if (!s.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) throw fail("colour must be RRGGBB, AARRGGBB or none: " + s);
            long v = Long.parseLong(s, 16);
            return (int) (s.length() == 6 ? v | 0xFF000000L : v);
        }

        /**
         * "ID [WxH] [colour=C] [border=C] [frames F F ...]". Without frames the image is one
         * WxH block; border draws a 1 px edge round every block.
         * With frames, each F is WxH[:colour][*count]; the frames sit side by side in a strip,
         * each one part covering its own block, frame i of the table = i-th frame listed.
         */
        byte[] picture(int id, String[] w) throws IOException {
            // Defaults: opaque mid-grey fill, no border, no size. A frame takes the fill current
            // when it is read, so colour= applies to the frames listed after it.
            int width = 0, height = 0, fill = 0xFF808080, border = 0;
            List<int[]> frames = new ArrayList<>();   // {w, h, colour}
            boolean inFrames = false;
            for (int i = 1; i < w.length; i++) {
                String s = w[i];
                if (s.equals("frames")) { inFrames = true; continue; }
                if (s.startsWith("colour=")) { fill = colour(s.substring(7)); continue; }
                if (s.startsWith("border=")) { border = colour(s.substring(7)); continue; }
                // Before 'frames', a bare word is the image size, and a second size word replaces
                // the first.
                if (!inFrames) {
                    int[] size = size(s);
                    width = size[0];
                    height = size[1];
                    continue;
                }
                int c = fill, times = 1;
                int star = s.indexOf('*');
                // '*count' is cut off first, then ':colour', so the suffixes are written in the
                // order WxH:colour*count.
                if (star >= 0) { times = check("frame count", num(s.substring(star + 1)), 1, 127); s = s.substring(0, star); }
                int colon = s.indexOf(':');
                if (colon >= 0) { c = colour(s.substring(colon + 1)); s = s.substring(0, colon); }
                int[] size = size(s);
                for (int t = 0; t < times; t++) frames.add(new int[] { size[0], size[1], c });
            }
            // Without frames: one block over the whole image, no frame table, and frameCount stays
            // 0.
            if (frames.isEmpty()) {
                if (width == 0) throw fail("image needs a size WxH or frames");
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                fillRect(img, 0, 0, width, height, fill, border);
                return chunk(png(img), null, null, null);
            }
            check("frames", frames.size(), 1, 127);
            int stripW = 0, stripH = 0;
            for (int[] f : frames) { stripW += f[0]; stripH = Math.max(stripH, f[1]); }
            check("strip width", stripW, 1, 1024);
            // An explicit size can make the canvas larger than the strip; the extra area stays
            // transparent.
            BufferedImage img = new BufferedImage(Math.max(stripW, width), Math.max(stripH, height), BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            // Frame table: u8 frame count, then for each frame u8 part count 1, three bytes of
            // 12-bit width and height, and eight bytes describing the part.
            table.write(frames.size());
            int x = 0;
            for (int[] f : frames) {
                fillRect(img, x, 0, f[0], f[1], f[2], border);
                table.write(1);   // one part
                table.writeBytes(bits(12, f[0], 12, f[1]));
                // Part fields, 64 bits: left x, top 0, inclusive right and bottom edges, then zero
                // fields. Frames '16x16*2 8x8' sit at x 0, 16 and 32, the third covering 32..39 by
                // 0..7. The 1024 strip-width limit keeps every x within 10 bits.
                table.writeBytes(bits(10, x, 10, 0, 10, x + f[0] - 1, 10, f[1] - 1, 10, 0, 10, 0, 4, 0));
                x += f[0];
            }
            frameCount[id] = frames.size();
            return chunk(png(img), null, table.toByteArray(), null);
        }

        /**
         * 'x' splits the word, so '16x' or '16x8x2' fail the two-part check; each side must be
         * 1..1024.
         */
        static int[] size(String s) {
            String[] p = s.split("x");
            if (p.length != 2) throw fail("expected WxH, got " + s);
            return new int[] { check("width", num(p[0]), 1, 1024), check("height", num(p[1]), 1, 1024) };
        }

        /** Fills a block; a border colour other than 0 draws its 1 px edge. */
        static void fillRect(BufferedImage img, int x, int y, int w, int h, int argb, int border) {
            // Edge pixels are the first and last column and row of the block, so with a border a
            // block 1 or 2 px wide is all edge.
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    boolean edge = i == x || j == y || i == x + w - 1 || j == y + h - 1;
                    img.setRGB(i, j, edge && border != 0 ? border : argb);
                }
            }
        }

        /**
         * "ID font size=N [bold] [upper] colour=C [variant=C] [outline=C]": a glyph atlas drawn
         * from DejaVu Sans with one glyph table. upper = the font is looked up in upper case, so
         * only upper-case glyphs are stored. outline = a 1 px border around every glyph, so the
         * text reads on light and dark backgrounds. Glyphs: ASCII 33..126 (space is not a glyph).
         */
        byte[] font(int id, Map<String, String> k) throws IOException {
            // Fonts are allowed only in images 0..5; a variant atlas is always built for 0, 2, 3
            // and 4 and refused for the others.
            if (id > 5) throw fail("fonts live in images 0..5");
            int size = check("size", num(k.getOrDefault("size", "12")), 6, 24);
            Font awt = new Font("DejaVu Sans", k.containsKey("bold") ? Font.BOLD : Font.PLAIN, size);
            boolean upper = k.containsKey("upper");
            int fg = colour(k.getOrDefault("colour", "FFFFFF"));
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            // A 1x1 scratch image supplies a Graphics2D only to get font metrics.
            FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
            // pad widens each cell and the line height by 2 so the outline fits; the glyph is
            // drawn pad/2 = 1 px in from the cell corner.
            int pad = k.containsKey("outline") ? 2 : 0;   // outline: 1 px on every side
            // The line height must fit the 5-bit height field below, where lineH - 1 is at most
            // 31.
            int lineH = check("line height", fm.getAscent() + fm.getDescent() + pad, 1, 32);
            List<Character> chars = new ArrayList<>();
            // 94 printable characters, or 68 when upper drops the 26 lower-case letters.
            for (char c = 33; c <= 126; c++) if (!upper || !Character.isLowerCase(c)) chars.add(c);
            // Lay the glyphs out in rows of at most 256 px.
            int[][] cell = new int[chars.size()][3];   // x, y, width
            int x = 0, y = 0;
            for (int i = 0; i < chars.size(); i++) {
                // A glyph goes on the current row unless it would pass x = 256; then it starts a
                // new row one line height lower. Widths up to 32 keep width - 1 within 5 bits.
                int cw = check("glyph width", fm.charWidth(chars.get(i)) + pad, 1, 32);
                if (x + cw > 256) { x = 0; y += lineH; }
                cell[i] = new int[] { x, y, cw };
                x += cw;
            }
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            // Font table: u8 glyph count, u8 line height, then 9 bytes per glyph: a 2-byte header,
            // a 2-byte char code and a 5-byte part.
            table.write(chars.size());
            table.write(lineH);
            for (int i = 0; i < chars.size(); i++) {
                // The advance is the cell width minus the right-hand outline pixel, so with
                // outline a 9 px cell advances 8.
                table.writeBytes(bits(1, 0, 9, cell[i][2] - pad / 2, 6, 1));           // short header: advance, 1 row
                table.writeBytes(new byte[] { 0, (byte) chars.get(i).charValue() });     // char code, big-endian
                // Part: cell x and y, width - 1, line height - 1, then two zero fields; x stays
                // below 256, so it fits 10 bits.
                table.writeBytes(bits(10, cell[i][0], 10, cell[i][1], 5, cell[i][2] - 1, 5, lineH - 1, 5, 0, 5, 0));
            }
            // The outline colour is read only when outline was given; otherwise it is 0, and atlas
            // skips the outline pass because o is 0.
            int outline = pad > 0 ? colour(k.get("outline")) : 0;
            // Both atlases share the cell layout and the glyph table and differ only in glyph
            // colour; the variant defaults to opaque red.
            byte[] main = png(atlas(awt, fm, chars, cell, lineH, fg, outline, pad / 2));
            byte[] variant = null;
            if (id == 0 || id == 2 || id == 3 || id == 4) {
                int vc = colour(k.getOrDefault("variant", "FF0000"));
                variant = png(atlas(awt, fm, chars, cell, lineH, vc, outline, pad / 2));
            } else if (k.containsKey("variant")) {
                throw fail("only images 0, 2, 3 and 4 have a variant");
            }
            return chunk(main, variant, null, table.toByteArray());
        }

        /** Draws every glyph into its cell; with o = 1 first the outline at the 8 neighbours. */
        static BufferedImage atlas(Font awt, FontMetrics fm, List<Character> chars, int[][] cell, int lineH, int argb, int outline, int o) {
            // The width is fixed at 256 to match the row wrap, and the height ends below the last
            // row, the row of the last cell. With antialiasing off, each pixel is either a drawn
            // colour or transparent.
            BufferedImage img = new BufferedImage(256, cell[chars.size() - 1][1] + lineH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awt);
            for (int i = 0; i < chars.size(); i++) {
                String ch = String.valueOf(chars.get(i));
                // The baseline is the cell top plus the ascent, shifted by o so the outline's left
                // and top pixels stay inside the cell.
                int x = cell[i][0] + o, y = cell[i][1] + o + fm.getAscent();
                // Clipping to the cell keeps overhanging glyph parts and outline strokes out of
                // the neighbouring cells.
                g.setClip(cell[i][0], cell[i][1], cell[i][2], lineH);
                if (o > 0) {
                    g.setColor(new Color(outline, true));
                    // Nine draws in the outline colour, the centre one included, which the glyph
                    // colour then covers.
                    for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) g.drawString(ch, x + dx, y + dy);
                }
                g.setColor(new Color(argb, true));
                g.drawString(ch, x, y);
            }
            g.dispose();
            return img;
        }
    }

    // ------------------------------------------------------------------------------------------
    // ani.res: see ani.txt for the syntax. Output: u8 4 record types, attrCounts {6,7,6,7},
    // u16 0 shared records, u8 80 groups, then per group u8 cells and per cell u16 LE duration,
    // u8 record count and the inline records.

    static final String[] KINDS = { "pic", "fade", "tile", "box" };

    static byte[] buildAni(List<Line> lines, Gfx gfx) {
        // Reads ani.txt as blocks. A block starts at 'cells' or 'define' and collects element
        // lines until the next head word (group, cells, define or end). At that point a define
        // becomes a named macro and a cells block becomes cells of the current group, so a macro
        // serves only blocks flushed after its 'end'.
        List<List<byte[]>> groups = new ArrayList<>();
        // Slots stay null until their 'group' line, which is how missing and duplicate groups are
        // found.
        for (int g = 0; g < GROUPS; g++) groups.add(null);
        Map<String, List<Line>> macros = new HashMap<>();
        List<byte[]> cells = null;
        List<Line> block = new ArrayList<>();   // element lines of the current cells block or define
        Line blockHead = null;
        for (Line l : lines) {
            at(l);
            String[] w = l.text().split("\\s+");
            boolean head = w[0].equals("group") || w[0].equals("cells") || w[0].equals("define") || w[0].equals("end");
            if (head && blockHead != null) {
                if (blockHead.text().startsWith("define")) {
                    if (!w[0].equals("end")) throw fail("'define' needs an 'end' first");
                    // Copied because block is cleared and reused for the next block.
                    macros.put(blockHead.text().split("\\s+")[1], new ArrayList<>(block));
                } else {
                    // cells is still the group that was current when the block started, because a
                    // new 'group' line flushes the block before replacing cells.
                    emitCells(blockHead, block, cells, macros, gfx);
                }
                blockHead = null;
                block.clear();
            }
            if (w[0].equals("group")) {
                int g = check("group", num(w[1]), 0, GROUPS - 1);
                if (groups.get(g) != null) throw fail("group " + g + " defined twice");
                cells = new ArrayList<>();
                groups.set(g, cells);
            } else if (w[0].equals("cells")) {
                if (cells == null) throw fail("'cells' before the first 'group'");
                blockHead = l;
            } else if (w[0].equals("define")) {
                if (w.length != 2) throw fail("expected define NAME");
                blockHead = l;
            } else if (w[0].equals("end")) {
                // 'end' only closes a block, and the flush above has already handled it.
                continue;
            } else {
                if (blockHead == null) throw fail("element outside a 'cells' block");
                block.add(l);
            }
        }
        // The final block has no head word after it, so it is flushed here.
        if (blockHead != null) emitCells(blockHead, block, cells, macros, gfx);
        lineNo = 0;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // After the record-kind count come 0x67 0x67, the nibbles 6, 7, 6, 7: the byte sizes of
        // the pic, fade, tile and box records that element() builds. Then a u16 0 for shared
        // records and the group count.
        o.write(4);
        o.write(0x67);
        o.write(0x67);
        u16(o, 0);
        o.write(GROUPS);
        for (int g = 0; g < GROUPS; g++) {
            List<byte[]> c = groups.get(g);
            // Every group from 0 to 79 must exist with 1..255 cells, since the cell count is one
            // byte.
            if (c == null || c.isEmpty()) throw fail("group " + g + " is missing or has no cells");
            if (c.size() > 255) throw fail("group " + g + " has more than 255 cells");
            o.write(c.size());
            for (byte[] cell : c) o.writeBytes(cell);
        }
        return o.toByteArray();
    }

    /**
     * "cells N [ms=E] [NAME=E ...]" followed by element lines builds N cells; in every expression
     * c is the cell index within the group and k the index within this block; NAME=E defines a
     * name for the element lines (evaluated in order, per cell). "use NAME" inserts the lines
     * of "define NAME" ... "end".
     */
    static void emitCells(Line head, List<Line> lines, List<byte[]> cells, Map<String, List<Line>> macros, Gfx gfx) {
        // Expands 'use' lines once, then builds n cells. For each cell the header variables are
        // evaluated with c and k set, each for line becomes one element per loop value, and each
        // element is encoded in its own variable scope. Cell layout: u16 LE duration, u8 element
        // count, then the records.
        at(head);
        String[] w = head.text().split("\\s+");
        // A second word without '=' is the cell count; 'cells ms=100' makes one cell.
        boolean counted = w.length > 1 && !w[1].contains("=");
        int n = counted ? check("cell count", num(w[1]), 1, 255) : 1;
        Map<String, String> hk = keys(w, counted ? 2 : 1);
        List<Line> body = new ArrayList<>();
        for (Line l : lines) {
            at(l);
            String[] u = l.text().split("\\s+");
            if (!u[0].equals("use")) {
                body.add(l);
            } else if (u.length == 2 && macros.containsKey(u[1])) {
                body.addAll(macros.get(u[1]));
            } else {
                throw fail("unknown define " + (u.length > 1 ? u[1] : ""));
            }
        }
        for (int k = 0; k < n; k++) {
            Map<String, Integer> vars = new HashMap<>();
            // c counts the cells already in the group, so it keeps rising across several cells
            // blocks of one group, while k restarts at 0 in each block; after a 3-cell block, the
            // next block's first cell has c = 3 and k = 0.
            vars.put("c", cells.size());
            vars.put("k", k);
            at(head);
            // Header words are evaluated left to right into the same map, so in 'cells 4 x=k*16
            // y=x/2' the value of y can use x; ms is just one of these names.
            for (Map.Entry<String, String> e : hk.entrySet()) vars.put(e.getKey(), eval(e.getValue(), vars));
            // Without ms the duration is 0.
            int ms = check("ms", vars.getOrDefault("ms", 0), 0, 32767);
            List<String[]> words = new ArrayList<>();   // each element with its variables fixed
            List<Map<String, Integer>> scopes = new ArrayList<>();
            List<Line> origins = new ArrayList<>();
            for (Line l : body) {
                at(l);
                String[] e = l.text().split("\\s+");
                if (!e[0].equals("for")) {   // for i=A..B kind fields...
                    words.add(e);
                    // Plain lines share the cell's map, while each for iteration gets its own
                    // copy, so the loop variable does not reach other lines.
                    scopes.add(vars);
                    origins.add(l);
                    continue;
                }
                // 'i=0..3' splits into i, 0 and 3. The bounds are evaluated in the cell scope, and
                // a range with B < A makes no elements.
                String[] r = e[1].split("=|\\.\\.");
                if (r.length != 3) throw fail("expected for VAR=A..B");
                for (int i = eval(r[1], vars); i <= eval(r[2], vars); i++) {
                    Map<String, Integer> scope = new HashMap<>(vars);
                    scope.put(r[0], i);
                    // The element is everything after the range word: 'for i=0..3 pic x=i*20 y=0
                    // img=5' yields four pic records with x 0, 20, 40 and 60.
                    words.add(java.util.Arrays.copyOfRange(e, 2, e.length));
                    scopes.add(scope);
                    origins.add(l);
                }
            }
            at(head);
            // At most 255 elements per cell, since the count is one byte.
            int count = check("elements per cell", words.size(), 0, 255);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            u16(o, ms);
            o.write(count);
            // With 3 elements the default layers are 2, 1 and 0 in line order.
            for (int r = 0; r < count; r++) {
                // Errors in an element point at its source line; elements from a for line all
                // point at that for line.
                at(origins.get(r));
                // Default layer: the place from the end, so later lines paint on top.
                o.writeBytes(element(words.get(r), scopes.get(r), count - 1 - r, gfx));
            }
            at(head);
            // The 6000-byte limit leaves out the 3 header bytes of duration and count.
            if (o.size() - 3 > 6000) throw fail("cell longer than 6000 bytes");
            cells.add(o.toByteArray());
        }
    }

    /** One record; defaultLayer is used when the line gives no layer. */
    static byte[] element(String[] e, Map<String, Integer> vars, int defaultLayer, Gfx gfx) {
        // The kind's index in KINDS is the 4-bit type tag. Fields are evaluated as expressions in
        // this element's scope, range-checked and packed MSB-first: pic 48 bits, fade 56, tile 48,
        // box 56.
        int type = List.of(KINDS).indexOf(e[0]);
        if (type < 0) throw fail("unknown element " + e[0] + " (pic, fade, tile, box)");
        Map<String, String> k = keys(e, 1);
        int x = check("x", eval(need(k, "x"), vars), 0, 1023);
        int y = check("y", eval(need(k, "y"), vars), 0, 1023);
        int layer = k.containsKey("layer") ? check("layer", eval(k.get("layer"), vars), 0, 63) : defaultLayer;
        byte[] rec;
        if (type <= 1) {
            int img = check("img", eval(need(k, "img"), vars), 0, IMAGES - 1);
            // frame 255 means no frame. Any other value must be below the image's frame count, so
            // an image without a frame table accepts only the default.
            int frame = k.containsKey("frame") ? eval(k.get("frame"), vars) : 255;
            if (frame != 255 && (frame < 0 || frame >= gfx.frameCount[img])) {
                throw fail("image " + img + " has no frame " + frame + " (it has " + gfx.frameCount[img] + ")");
            }
            if (type == 0) {
                rec = bits(4, 0, 10, x, 10, y, 10, img, 8, frame, 6, layer);
            } else {
                int alpha = check("alpha", eval(need(k, "alpha"), vars), 0, 255);
                rec = bits(4, 1, 10, x, 10, y, 10, img, 8, frame, 8, alpha, 6, layer);
            }
        } else {
            // w and h are 9-bit fields, hence 0..511.
            int w = check("w", eval(need(k, "w"), vars), 0, 511);
            int h = check("h", eval(need(k, "h"), vars), 0, 511);
            if (type == 2) {
                rec = bits(4, 2, 10, x, 10, y, 9, w, 9, h, 6, layer);
            } else {
                int font = check("font", eval(need(k, "font"), vars), 0, 9);
                // align defaults to 0 and is a 3-bit field.
                int align = check("align", eval(k.getOrDefault("align", "0"), vars), 0, 7);
                rec = bits(4, 3, 10, x, 10, y, 9, w, 9, h, 5, font, 3, align, 6, layer);
            }
        }
        // Field names are checked only after the record is built, so a misspelt required field is
        // reported as missing rather than unknown. Known fields that a kind does not use, such as
        // img on a box, pass this check and are ignored.
        for (String key : k.keySet()) {
            if (!List.of("x", "y", "w", "h", "img", "frame", "alpha", "font", "align", "layer").contains(key)) {
                throw fail("unknown field " + key);
            }
        }
        return rec;
    }

    /**
     * Returns the expression text of a required field.
     */
    static String need(Map<String, String> k, String key) {
        if (!k.containsKey(key)) throw fail("missing field " + key);
        return k.get(key);
    }

    // A tiny integer expression evaluator: numbers, variables, + - * / % ( ), min(a,b), max(a,b).

    static int eval(String s, Map<String, Integer> vars) {
        // Recursive descent with an int[] cursor shared by all levels. Precedence is sum (+ -)
        // over product (* / %) over atom, all left-associative: '10-3-2' is 5 and '2+3*4' is 14.
        // No spaces are accepted, which matches how lines are split into words. The whole string
        // must be used, so '3)' fails.
        int[] pos = { 0 };
        int v = sum(s, pos, vars);
        if (pos[0] != s.length()) throw fail("bad expression " + s);
        return v;
    }

    static int sum(String s, int[] p, Map<String, Integer> vars) {
        int v = product(s, p, vars);
        while (p[0] < s.length() && (s.charAt(p[0]) == '+' || s.charAt(p[0]) == '-')) {
            char op = s.charAt(p[0]++);
            int r = product(s, p, vars);
            v = op == '+' ? v + r : v - r;
        }
        return v;
    }

    static int product(String s, int[] p, Map<String, Integer> vars) {
        int v = atom(s, p, vars);
        while (p[0] < s.length() && "*/%".indexOf(s.charAt(p[0])) >= 0) {
            char op = s.charAt(p[0]++);
            int r = atom(s, p, vars);
            if (op != '*' && r == 0) throw fail("division by zero in " + s);
            // Division and remainder round toward negative infinity: -7/2 = -4 and -7%2 = 1, so
            // k%2 stays 0 or 1.
            v = op == '*' ? v * r : op == '/' ? Math.floorDiv(v, r) : Math.floorMod(v, r);
        }
        return v;
    }

    static int atom(String s, int[] p, Map<String, Integer> vars) {
        if (p[0] >= s.length()) throw fail("bad expression " + s);
        char ch = s.charAt(p[0]);
        // Unary minus applies to one atom, so '-2*3' is (-2)*3 and '--4' is 4.
        if (ch == '-') { p[0]++; return -atom(s, p, vars); }
        if (ch == '(') {
            p[0]++;
            int v = sum(s, p, vars);
            expect(s, p, ')');
            return v;
        }
        int start = p[0];
        while (p[0] < s.length() && Character.isLetterOrDigit(s.charAt(p[0]))) p[0]++;
        String word = s.substring(start, p[0]);
        if (word.isEmpty()) throw fail("bad expression " + s);
        if (Character.isDigit(word.charAt(0))) return num(word);
        // min and max are found by name and need a pair in parentheses; each argument is a full
        // sum, so 'min(k*8,40)' works.
        if (word.equals("min") || word.equals("max")) {
            expect(s, p, '(');
            int a = sum(s, p, vars);
            expect(s, p, ',');
            int b = sum(s, p, vars);
            expect(s, p, ')');
            return word.equals("min") ? Math.min(a, b) : Math.max(a, b);
        }
        // Names are c, k, header NAME=E values and for variables, matched case-sensitively.
        if (!vars.containsKey(word)) throw fail("unknown name " + word + " in " + s);
        return vars.get(word);
    }

    /**
     * Consumes one required character or fails, quoting the whole expression.
     */
    static void expect(String s, int[] p, char ch) {
        if (p[0] >= s.length() || s.charAt(p[0]) != ch) throw fail("expected '" + ch + "' in " + s);
        p[0]++;
    }
}
