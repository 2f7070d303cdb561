/*
 * Loads a program's packed resources from five classpath files, one per library index, and keeps
 * the decoded results in shared static arrays. Each library has a stream, a read position and an
 * offset table; loadEntries reads entries by absolute offset into a per-library byte cache,
 * skipping forward or reopening the stream to go back. loadLibrary is called repeatedly to load
 * the libraries step by step: library 0 becomes an attribute table and groups of records that
 * decodeFrame, parseRecord and createElement turn into sprites; library 2 becomes images; library
 * 3 stays as cached text; library 4 becomes state entries. markNeededImages, resetCounters and
 * advance then use those entries to unload images a state does not need and load missing ones one
 * per call, so loadPayload and splitPayload must have run first.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    public ResourceLoader()
    {
    }
    
    /**
     * Resource base names indexed by library number 0 to 4; openStream turns index 2 into
     * "/gfx.res".
     */
    private static final String[] resourceNames;
    /**
     * Per-library count of bytes consumed from the current stream, so loadEntries can skip forward
     * to an offset or tell that it must reopen to go back.
     */
    private static int[] readPos;

    /**
     * Per-library entry bytes, indexed [library][entry]; an entry is read once and served from
     * here until its slot is set back to null.
     */
    private static byte[][][] chunkCache;
    /**
     * Per-library absolute stream positions of each entry, built by readOffsets; set to null after
     * a full read of the library and after sound loading.
     */
    private static int[][] offsets;
    public static InputStream[] streams;
    /**
     * Per-library progress counter advanced by loadLibrary; hasRemaining compares it with
     * maxCounts.
     */
    public static int[] indices;
    /**
     * Number of entries each library is expected to hold, set in the static block.
     */
    public static int[] maxCounts;
    /**
     * How many entries one loadLibrary call may read; only the values for libraries 2 and 3 are
     * read.
     */
    public static int[] loopCounts;

    /* Workspace for the update loop. */
    public static boolean[] liveFlags; // images needed by the current state
    /**
     * Slot where advance resumes its scan of liveFlags.
     */
    public static short cursor;
    public static short loadedCount; // images loaded so far
    public static short pendingCount; // images still to load
    /**
     * Slots 105 to 108 lie beyond liveFlags, pixelData and frameData, so markNeededImages and
     * unloadImage never touch them.
     */
    public static Image[] images = new Image[109];

    /**
     * Pixels of paletted images, kept by loadImage and cleared by unloadImage.
     */
    public static int[][] pixelData;
    /**
     * Per image, its frame table split by splitChunks; getSpriteWidth and getSpriteHeight read
     * these chunks.
     */
    public static byte[][][] frameData;
    /**
     * Groups from library 0; each entry is a 3-short head, whose last short is its record count,
     * followed by its records, one byte value per short.
     */
    public static short[][][] groups;
    /**
     * All standalone attribute records of library 0, packed back to back; a record is found only
     * by walking from the start with attrCounts, as decodeFrame does.
     */
    public static short[] attrs;
    public static short[] attrCounts; // field count per control type
    public static int[] palettedFlags = new int[4]; // 4 x 32 flag bits
    public static byte[] payload; // raw fsm.res data
    public static byte[][] entries; // payload split into entries

    /**
     * Opens the library's resource from the classpath root and resets its read position, since a
     * fresh stream starts at byte 0. getResourceAsStream returns null for a missing resource,
     * which leaves the slot null.
     */
    public static final void openStream(int library)
    {
        try
        {
            streams[library] = "".getClass().getResourceAsStream("/" + resourceNames[library] + ".res");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        readPos[library] = 0;
    }

    /**
     * Closes and clears the stream if one is open; a null slot is left alone, so a second call
     * does nothing.
     */
    public static final void closeStream(int library)
    {
        try
        {
            if (streams[library] != null)
            {
                streams[library].close();
                // Clearing the slot is how getChunk and loadEntries tell the stream is closed and
                // must be reopened.
                streams[library] = null;
            }
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Closes all five library streams; because the try surrounds the loop, a failing close stops
     * it and leaves later streams open.
     */
    public static final void closeAllStreams()
    {
        try
        {
            for (int i = 0; i < 5; i++)
            {
                if (streams[i] != null)
                {
                    streams[i].close();
                    streams[i] = null;
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns a cached entry, or else reads the whole library into chunkCache, opening the stream
     * only for this call when none was open and closing it afterwards. A full read also drops the
     * offset table, so a later miss rereads it.
     */
    public static final byte[] getChunk(byte library, int index)
    {
        if (chunkCache[library] != null && chunkCache[library][index] != null)
        {
            return chunkCache[library][index];
        }
        boolean opened = false;
        if (streams[library] == null)
        {
            openStream(library);
            opened = true;
        }
        if (offsets[library] == null)
        {
            readOffsets(library);
        }
        // Passing -1 reads every entry of the library, including ones already cached, not just the
        // requested index.
        loadEntries(library, -1);
        if (opened)
        {
            closeStream(library);
        }
        return chunkCache[library][index];
    }

    /**
     * Reads the next step of one library and returns its progress counter after the step. Library
     * 0 is parsed in one call from a stream the caller must already have opened; libraries 1 and 4
     * load whole; libraries 2 and 3 read at most loopCounts entries per call, so the caller
     * repeats until hasRemaining is false. Library 0 must precede library 2, since its type-1
     * records set the flags that choose paletted decoding.
     */
    public static final int loadLibrary(byte library)
    {
        switch (library)
        {
            case 0: // animations
                try
                {
                    // The first byte is the number of control types; their record lengths follow,
                    // two per byte. Example: three types with bytes 0x75 and 0x60 give attrCounts
                    // 7, 5 and 6.
                    int packed = streams[0].read();
                    int typeCount = packed;
                    new StringBuffer().append("No ctrl types: ").append(packed).toString();
                    attrCounts = new short[typeCount];

                    for (int t = 0; t < typeCount; t++)
                    {
                        if ((t & 1) == 0) // even: high nibble of a new byte
                        {
                            packed = streams[0].read();
                            attrCounts[t] = (short)(packed >> 4 & 0xf);
                        }
                        else // odd: low nibble
                        {
                            attrCounts[t] = (short)(packed >> 0 & 0xf);
                        }
                    }

    /* END: load control type mapping. [attrCounts] */

    /* BEGIN: load attribute table. [attrCounts[x]] */

                    short[] buffer = new short[6000];
                    int offset = 0;
                    int total = 0;
                    // Two-byte count, low byte first: bytes 0x10 and 0x01 give 272 records.
                    int attrCount = streams[0].read() & 0xff | (streams[0].read() & 0xff) << 8;
                    if (attrCount > 0)
                    {
                        short record[][] = new short[attrCount][];
                        for (int r = 0; r < attrCount; r++)
                        {
                            // Each stream byte becomes its own short, so a record of length n uses
                            // n bytes; the header's high nibble is the type that fixes n, header
                            // included.
                            int header = streams[0].read();
                            header = (short)header;
                            int type = header >> 4 & 0xf;
                            record[r] = new short[attrCounts[type]];
                            total += record[r].length;
                            record[r][0] = (short)header;

                            for (int f = 1; f < record[r].length; f++)
                            {
                                int value = streams[0].read();
                                value = (short) value;
                                record[r][f] = (short)value;
                            }

                            // A type-1 record holds an image index in the 10 bits from bit 24, the
                            // field parseRecord returns as values[3]; flagging it makes
                            // loadLibrary and advance decode that image paletted.
                            if (type == 1)
                            {
                                short flagIndex = (short)BitReader.read(10, record[r], 24);
                                setFlag(flagIndex);
                            }
                        }

                        // Records are kept in separate arrays first because the total length is
                        // only known after the last header.
                        attrs = new short[total];

                        for (int r = 0; r < attrCount; r++)
                        {
                            System.arraycopy(record[r], 0, attrs, offset, record[r].length);
                            offset += record[r].length;
                        }

                    }

    /* END: Load attribute table. [attrs] */

    /* BEGIN: Load object tables. [groups 2D:2D:1D Array] */

                    int groupCount = streams[0].read();
                    groups = new short[groupCount][][];
                
                    for (int g = 0; g < groupCount; g++)
                    {
                        // One byte gives the number of entries in this group.
                        int entryCount = streams[0].read();
                        groups[g] = new short[entryCount][];
                        groups[g][0] = attrs;

                        for (int e = 0; e < entryCount; e++)
                        {
                            // The head holds three one-byte values; the last is the number of
                            // records that follow.
                            short head[] = new short[3];

                            for (int h = 0; h < head.length; h++)
                            {
                                int value = streams[0].read();
                                value = (short) value;
                                head[h] = (short)value;
                            }

                            int length = 0;
                            int recordCount = head[head.length - 1];

                            // buffer holds one entry's records at a time before being copied out,
                            // so one entry's records must fit in 6000 shorts.
                            for (int r = 0; r < recordCount; r++)
                            {
                                int code = streams[0].read();
                                code = (short) code;
                                buffer[length++] = (short)code;

                                // A reference record takes three bytes: the flagged first byte and
                                // the next form the attribute index, and the third is the value
                                // decodeFrame puts in place of the record's last field.
                                if ((buffer[length - 1] & 0x80) != 0)
                                {
                                    // reference into the attribute table
                                    int second = streams[0].read();
                                    second = (short) second;
                                    buffer[length++] = (short)second;
                                    int third = streams[0].read();
                                    third = (short) third;
                                    buffer[length++] = (short)third;
                                }
                                else
                                {
                                    // An inline record reads the remaining attrCounts[type] - 1
                                    // bytes after the header already stored.
                                    int type = buffer[length - 1] >> 4 & 0xf;
                                    int start = length - 1;

                                    for (int f = attrCounts[type] - 1; f > 0; f--)
                                    {
                                        int value = streams[0].read();
                                        value = (short) value;
                                        buffer[length++] = (short)value;
                                    }

                                    if (type == 1)
                                    {
                                        // start * 8 turns the record's element position into a bit
                                        // position at one byte per element, so bit 24 of this
                                        // record is read as for standalone records.
                                        short flagIndex = (short)BitReader.read(10, buffer, start * 8 + 24);
                                        setFlag(flagIndex);
                                    }
                                }
                            }

                            // The stored entry is the head followed by its records, so record data
                            // starts at index 3, where decodeFrame begins.
                            groups[g][e] = new short[length + head.length];
                            System.arraycopy(head, 0, groups[g][e], 0, head.length);
                            System.arraycopy(buffer, 0, groups[g][e], head.length, length);
                        }
                    }

                    // Library 0 is parsed in one pass, so the counter jumps to maxCounts; with the
                    // increment at the end the call returns 81 and hasRemaining(0) is false.
                    indices[0] = maxCounts[0];
                }
                catch (IOException ioexception)
                {
                    // Read errors are printed and the tables built so far are kept.
                    ioexception.printStackTrace();
                    new StringBuffer().append("loadNext exception! lib: ").append(library).append(" index: ").append(indices[library]).toString();
                }
            break;

            case 1: // sounds

                if (offsets[1] == null)
                {
                    // Only the first four sound entries are read, one at a time; the cache and
                    // offsets are freed once SoundManager has set up its clips.
                    readOffsets(1);
                }
                for (int j = 0; j < 4; j++)
                {
                    loadEntries((byte)1, j);
                }

                new SoundManager();
                SoundManager.initVolumeLevels();
                SoundManager.loadClips();
                chunkCache[1] = null;
                offsets[1] = null;
                break;

            case 2: // graphics
                if (offsets[2] == null)
                {
                    readOffsets(2);
                }
                // Each pass loads one image entry, decodes it and drops its raw bytes, so only one
                // encoded image is cached at a time. Starting at 0, images 0 to 4 load, indices[2]
                // reaches 5, drops to 4 below and returns as 5, the next image to load.
                for (int k = 0; k < loopCounts[2] && hasRemaining(2); k++)
                {
                    loadEntries((byte)2, indices[2]);
                    if (hasFlag(indices[2]))
                    {
                        loadImage(indices[2], true, (byte[])null);
                    }
                    else
                    {
                        loadImage(indices[2], false, (byte[])null);
                    }
                    // getChunk inside loadImage found the bytes loaded just above; once decoded
                    // they are no longer needed.
                    chunkCache[2][indices[2]] = null;
                    indices[2]++;
                }

                // Undoes one step so the shared increment at the end leaves the counter on the
                // next unread entry.
                indices[2]--;
                break;

            case 3: // text

                if (offsets[3] == null)
                {
                    readOffsets(3);
                }
                for (int l = 0; l < loopCounts[3] && hasRemaining(3); l++)
                {
                    // Text entries stay in chunkCache so getString and getBytes can read them
                    // later without the stream.
                    loadEntries((byte)3, indices[3]);
                    indices[3]++;
                }

                indices[3]--;
                break;

            case 4: // fsm

                // The fsm data is read whole once; later calls only advance the counter.
                if (payload == null)
                {
                    loadPayload();
                }
                break;
            default:
                break;

        }
        // For libraries 1 and 4 the counter goes from 0 to 1, which equals maxCounts, so one call
        // finishes them.
        return ++indices[library];
    }

    public static final boolean hasRemaining(int library)
    {
        // True while the library's counter is below its expected entry count.
        if (indices[library] < maxCounts[library])
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Decodes the image at imageIndex. A paletted image also keeps its palette. A plain image also
     * reads its font table, and images 0, 2, 3 and 4 each produce a second image stored at
     * 105..108.
     */
    public static final void loadImage(int imageIndex, boolean paletted, byte frameTable[])
    {
        // fontTable stays null for paletted images, which skips the font setup below.
        byte fontTable[] = null;
        if (paletted)
        {
            images[imageIndex] = ImageDecoder.decode(getChunk((byte)2, imageIndex), 0, 8, true);
            // Paletted images also keep their decoded pixel array.
            pixelData[imageIndex] = ImageDecoder.readPixels();
        }
        else
        {
            images[imageIndex] = ImageDecoder.decode(getChunk((byte)2, imageIndex), 0, 0, false);
            fontTable = ImageDecoder.readFontTable();
            // The second decode of the same chunk uses a first argument of 1, and the slots are
            // not in index order: image 2 goes to 105 and image 0 to 106.
            switch (imageIndex)
            {
                case 0:
                    images[106] = ImageDecoder.decode(getChunk((byte)2, imageIndex), 1, 0, false);
                    break;
                case 2:
                    images[105] = ImageDecoder.decode(getChunk((byte)2, imageIndex), 1, 0, false);
                    break;
                case 3:
                    images[107] = ImageDecoder.decode(getChunk((byte)2, imageIndex), 1, 0, false);
                    break;
                case 4:
                    images[108] = ImageDecoder.decode(getChunk((byte)2, imageIndex), 1, 0, false);
                    break;
            }
        }
                
        // The frameTable argument is replaced here by the decoder's own table; the callers in this
        // class pass null.
        frameTable = ImageDecoder.readFrameTable();
        if (frameTable != null)
        {
            // Each image's frame table is split into per-frame chunks for the size getters.
            frameData[imageIndex] = splitChunks(frameTable);
        }
        if (fontTable != null)
        {
            int fontIndex;
            // Finds the font index whose texture matches the image. When none matches, fontIndex
            // ends at textureIndex.length.
            for (fontIndex = 0; fontIndex < BitmapFont.textureIndex.length && imageIndex != BitmapFont.textureIndex[fontIndex]; fontIndex++)
            {
            }
            BitmapFont.loadFont(fontTable, fontIndex, 0);
        }
        // Releases decoder state; the readFontTable and readFrameTable results must be taken before
        // this call.
        ImageDecoder.release();
    }

    /**
     * Frees one image with its frame and pixel data; the extra images at 105 to 108 made from
     * images 0, 2, 3 and 4 stay loaded.
     */
    public static final void unloadImage(int imageIndex)
    {
        images[imageIndex] = null;
        frameData[imageIndex] = null;
        pixelData[imageIndex] = null;
    }

    /**
     * The first byte is the chunk count; each chunk starts with a byte n and spans 4 + 8 * n bytes
     * including that byte. Example: count 2, then n = 1 and n = 0, gives chunks of 12 and 4 bytes,
     * 17 bytes in all.
     */
    public static final byte[][] splitChunks(byte data[])
    {
        int pos = 0;
        byte count = data[pos++];
        byte chunks[][] = new byte[count][];
        for (int j = 0; j < count; j++)
        {
            int size = 4 + 8 * data[pos];
            chunks[j] = new byte[size];
            for (int l = pos; l < pos + size; l++)
            {
                chunks[j][l - pos] = data[l];
            }

            pos += size;
        }

        return chunks;
    }

    public static final int getSpriteWidth(int imageIndex, int frameIndex)
    {
        // Width is 12 bits: all of byte 1, then the high nibble of byte 2. Bytes 0x01 and 0x23
        // give 0x012 = 18.
        return (frameData[imageIndex][frameIndex][1] & 0xff) << 4 | (frameData[imageIndex][frameIndex][2] & 0xf0) >> 4;
    }

    public static final int getSpriteHeight(int imageIndex, int frameIndex)
    {
        // Height is 12 bits: the low nibble of byte 2, then byte 3. Bytes 0x23 and 0x45 give 0x345
        // = 837.
        return (frameData[imageIndex][frameIndex][2] & 0xf) << 8 | frameData[imageIndex][frameIndex][3] & 0xff;
    }

    public static final int lowWord(int value)
    {
        // Low 16 bits: 0x00030011 gives 17.
        return value & 0xffff;
    }

    public static final int highWord(int value)
    {
        // Shifting before masking keeps the sign from spreading: -1 gives 0xffff and 0x00030011
        // gives 3.
        return value >> 16 & 0xffff;
    }

    public static final int mapTransform(int code)
    {
        // Maps a code to a value from 0 to 7; code 3 and every unlisted code both give 0.
        switch (code)
        {
            default:
                return 0;
            case 3:
                return 0;
            case 1:
                return 1;
            case 11:
                return 2;
            case 9:
                return 3;
            case 12:
                return 4;
            case 14:
                return 5;
            case 4:
                return 6;
            case 6:
                return 7;
        }
    }

    /**
     * 128 flags, 32 per int: index >> 5 picks the word and index & 31 picks the bit. Index 40 is
     * word 1, bit 8; an index of 128 or more is out of range.
     */
    public static final void setFlag(int index)
    {
        palettedFlags[index >> 5] |= 1 << (index & 0x1f);
    }

    public static final boolean hasFlag(int index)
    {
        // Tests the bit setFlag sets; an index of 128 or more throws, since palettedFlags has four
        // words.
        if ((palettedFlags[index >> 5] & 1 << (index & 0x1f)) == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static final String getString(int index)
    {
        // Decodes the text entry with the platform default charset; an entry not yet cached makes
        // getChunk read the whole text library.
        return new String(getChunk((byte)3, index));
    }

    public static final byte[] getBytes(int index)
    {
        return getChunk((byte)3, index);
    }

    public static final int getGroupCount(int group)
    {
        // Number of entries in the group, not records in an entry.
        return groups[group].length;
    }

    public static final int getEntryValue(int group, int entry)
    {
        // Returns the third head short, which loadLibrary fills with the entry's record count, or
        // 0 for an empty slot.
        if (groups[group][entry] == null)
        {
            return 0;
        }
        else
        {
            return groups[group][entry][2];
        }
    }

    /**
     * Builds a sprite from a values array laid out as decodeFrame returns it: values[0] is the
     * type, values[1] and values[2] the position and the last value the layer. Types 0 to 3 give a
     * sprite; any other type gives null.
     */
    public static final Sprite createElement(int values[])
    {
        int type = values[0];
        int x = values[1];
        int y = values[2];
        int layer = values[values.length - 1];
        Sprite sprite = null;
        switch (type)
        {
            case 0:
                // The frame field fills the low 16 bits; the second byte, if not negative as a
                // byte, is stored plus one in the high 16 bits, so zero there means none. Example:
                // 17 and 2 give 17 | 3 << 16 = 196625, whose lowWord is 17 and highWord 3; 255
                // casts to -1 and adds nothing.
                int opaqueFrameInfo = values[3];
                int opaqueFrame;
                if ((opaqueFrame = (byte)values[4]) >= 0)
                {
                    opaqueFrameInfo |= opaqueFrame + 1 << 16;
                }
                sprite = new FrameSprite((short)x, (short)y, opaqueFrameInfo, (byte)layer);
                break;
            case 1:
                int alphaFrameInfo = values[3];
                int alphaFrame;
                if ((alphaFrame = (byte)values[4]) >= 0)
                {
                    alphaFrameInfo |= alphaFrame + 1 << 16;
                }
                // Cast to byte, so a stored 200 arrives as -56.
                int opacity = (byte)values[5];
                sprite = new FrameSprite((short)x, (short)y, alphaFrameInfo, (byte)opacity, (byte)layer);
                break;
            case 2:
                int tileWidth = values[3];
                int tileHeight = values[4];
                sprite = new Tile((short)x, (short)y, (short)tileWidth, (short)tileHeight, 0xff00ff);
                sprite.layer = (byte)layer;
                break;
            case 3:
                int boxWidth = values[3];
                int boxHeight = values[4];
                int font = (byte)values[5];
                int align = (byte)values[6];
                sprite = new Box((short)x, (short)y, (short)boxWidth, (short)boxHeight, -1, (byte)font, (byte)align, (byte)layer);
                break;
        }
        return sprite;
    }

    /**
     * Resets an existing sprite from a values array laid out as for createElement. The sprite must
     * be of the class createElement makes for that type, or the cast throws ClassCastException;
     * any other type leaves it unchanged.
     */
    public static final void updateElement(Sprite sprite, int values[])
    {
        int type = values[0];
        int x = values[1];
        int y = values[2];
        int layer = values[values.length - 1];
        switch (type)
        {
            case 0:
                int opaqueFrameInfo = values[3];
                int opaqueFrame;
                if ((opaqueFrame = (byte)values[4]) >= 0)
                {
                    opaqueFrameInfo |= opaqueFrame + 1 << 16;
                }
                ((FrameSprite)sprite).reset((short)x, (short)y, opaqueFrameInfo, (byte)layer);
                break;
            case 1:
                int alphaFrameInfo = values[3];
                int alphaFrame;
                if ((alphaFrame = (byte)values[4]) >= 0)
                {
                    alphaFrameInfo |= alphaFrame + 1 << 16;
                }
                int opacity = (byte)values[5];
                ((FrameSprite)sprite).resetWithOpacity((short)x, (short)y, alphaFrameInfo, (byte)opacity, (byte)layer);
                break;
            case 2:
                int tileWidth = values[3];
                int tileHeight = values[4];
                ((Tile)sprite).setRegion((short)x, (short)y, (short)tileWidth, (short)tileHeight, 0xff00ff);
                sprite.layer = (byte)layer;
                break;
            case 3:
                int boxWidth = values[3];
                int boxHeight = values[4];
                int font = (byte)values[5];
                int align = (byte)values[6];
                ((Box)sprite).setBounds((short)x, (short)y, (short)boxWidth, (short)boxHeight, -1, (byte)font, (byte)align, (byte)layer);
                break;
            default:
                break;
        }
    }

    public static final int mapDirection(int type)
    {
        // Maps types 0 to 5 onto 2 to 5: 0 and 1 share 3, 4 and 5 share 2, and any other type
        // gives -1.
        switch (type)
        {
            default:
                return -1;
            case 0:
                return 3;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 2;
            case 5:
                return 2;
        }
    }

    /**
     * Walks skip records past the 3-short head of the given entry in the group and returns the
     * parsed next record. A reference record is resolved through attrs, and its third short
     * replaces the last value unless it is -1.
     */
    public static final int[] decodeFrame(int group, int entry, int skip)
    {
        short override = -1;
        // Records of an entry begin after its 3-short head.
        int pos = 3;
        for (int i = 0; i < skip; i++)
        {
            // A flagged reference always spans three shorts; an inline record spans its type's
            // length.
            if ((groups[group][entry][pos] & 0x80) != 0)
            {
                pos += 3;
            }
            else
            {
                // Stored header values are 0 to 255 here, so >> 4 gives the type without a mask.
                int type = groups[group][entry][pos] >> 4;
                pos += attrCounts[type];
            }
        }

        short record[];
        if ((groups[group][entry][pos] & 0x80) != 0)
        {
            // reference into the shared attribute table
            // The reference index is 15 bits: the low 7 bits of the first short, then the low byte
            // of the second. For example, 0x81 and 0x05 give 261.
            int index = (groups[group][entry][pos++] & ~0x80) << 8 | groups[group][entry][pos] & 0xff;
            int attrPos = 0;
            // Attribute records differ in length, so record i is reached by walking i records from
            // the start of attrs.
            for (int i = 0; i < index; i++)
            {
                int type = attrs[attrPos] >> 4;
                attrPos += attrCounts[type];
            }

            int type = attrs[attrPos] >> 4;
            record = new short[attrCounts[type]];
            System.arraycopy(attrs, attrPos, record, 0, record.length);
            // After pos++ above, pos + 1 is the third short of the reference.
            override = groups[group][entry][pos + 1];
        }
        else
        {
            int type = groups[group][entry][pos] >> 4;
            record = new short[attrCounts[type]];
            System.arraycopy(groups[group][entry], pos, record, 0, record.length);
        }
        // The type is taken again from the header's high nibble, which a referenced record carries
        // too.
        int values[] = parseRecord(record, record[0] >> 4);
        if (override != -1)
        {
            values[values.length - 1] = override;
        }
        return values;
    }

    /**
     * Loops because one read may return fewer bytes than asked; errors are printed and leave the
     * buffer partly filled.
     */
    public static final void readFully(InputStream stream, byte buffer[])
    {
        try
        {
            for (int i = 0; i < buffer.length;)
            {
                i += stream.read(buffer, i, buffer.length - i);
            }

        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the offset table from the start of the stream: a two-byte count, low byte first,
     * then four bytes per offset, each relative to the end of that header. With count 3 the header
     * is 14 bytes, so a stored 0 becomes position 14.
     */
    public static final void readOffsets(int library)
    {
        try
        {
            // A stream left open by the caller is closed first, since the table is read from the start.
            closeStream(library);
            openStream(library);
            int count = (streams[library].read() & 0xff) + ((streams[library].read() & 0xff) << 8);
            offsets[library] = new int[count];
            byte table[] = new byte[count * 4];
            readFully(streams[library], table);
            int headerSize = 2 + count * 4;
            for (int i = 0; i < count; i++)
            {
                offsets[library][i] = headerSize + BitReader.read(table, i * 4, false);
            }

            // The stream now sits just after the table, which loadEntries uses to work out skip
            // distances.
            readPos[library] = headerSize;
        }
        catch (Exception exception)
        {
            // Failures are dropped without a message; offsets may then be null or partly filled.
            return;
        }

    }

    /**
     * Reads the given entry of a library into chunkCache, or every entry when entry is -1. Offsets
     * must already be loaded; the table has one more offset than there are entries, so entry n
     * spans offsets[n] to offsets[n + 1].
     */
    public static final void loadEntries(byte library, int entry)
    {
        if (chunkCache[library] == null)
        {
            // One slot per entry, one fewer than the offsets.
            chunkCache[library] = new byte[offsets[library].length - 1][];
        }
        boolean all = false;
        if (entry == -1)
        {
            all = true;
            entry = 0;
        }
        do
        {
            chunkCache[library][entry] = new byte[offsets[library][entry + 1] - offsets[library][entry]];
            if (readPos[library] > offsets[library][entry])
            {
                // stream cannot seek backwards, reopen it
                closeStream(library);
                openStream(library);
            }
            try
            {
                // After a reopen readPos is 0, so the skip covers the entry's full offset;
                // otherwise it covers the gap, so readPos 14 and offset 40 skip 26.
                streams[library].skip(offsets[library][entry] - readPos[library]);
                readFully(streams[library], chunkCache[library][entry]);
            }
            catch (IOException exception)
            {
            }
            // Records where the stream now stands, so the next entry can be reached by skipping.
            readPos[library] = offsets[library][entry + 1];
            entry++;
        }
        while (entry < chunkCache[library].length && all);
        if (all)
        {
            // After a full read the table is no longer needed; getChunk rereads it when it finds
            // offsets null.
            offsets[library] = null;
        }
    }

    /**
     * Unpacks a record by type, each field read as a bit count at a bit offset. Every type starts
     * with a 4-bit type and two 10-bit fields and ends with the 6-bit field createElement uses as
     * layer. Types 0, 2 and 4 span 48 bits, 1 and 3 span 56 and 5 spans 64, that is six, seven and
     * eight one-byte elements. Any other type returns null.
     */
    public static final int[] parseRecord(short record[], int type)
    {
        int values[] = null;
        int j = 0;
        switch (type)
        {
            case 0:
                values = new int[6];
                values[j++] = BitReader.read(4, record, 0);
                values[j++] = BitReader.read(10, record, 4);
                values[j++] = BitReader.read(10, record, 14);
                values[j++] = BitReader.read(10, record, 24);
                values[j++] = BitReader.read(8, record, 34);
                values[j++] = BitReader.read(6, record, 42);
                break;
            case 1:
                values = new int[7];
                values[j++] = BitReader.read(4, record, 0);
                values[j++] = BitReader.read(10, record, 4);
                values[j++] = BitReader.read(10, record, 14);
                values[j++] = BitReader.read(10, record, 24);
                values[j++] = BitReader.read(8, record, 34);
                values[j++] = BitReader.read(8, record, 42);
                values[j++] = BitReader.read(6, record, 50);
                break;
            case 2:
                values = new int[6];
                values[j++] = BitReader.read(4, record, 0);
                values[j++] = BitReader.read(10, record, 4);
                values[j++] = BitReader.read(10, record, 14);
                values[j++] = BitReader.read(9, record, 24);
                values[j++] = BitReader.read(9, record, 33);
                values[j++] = BitReader.read(6, record, 42);
                break;
            case 3:
                values = new int[8];
                values[j++] = BitReader.read(4, record, 0);
                values[j++] = BitReader.read(10, record, 4);
                values[j++] = BitReader.read(10, record, 14);
                values[j++] = BitReader.read(9, record, 24);
                values[j++] = BitReader.read(9, record, 33);
                values[j++] = BitReader.read(5, record, 42);
                values[j++] = BitReader.read(3, record, 47);
                values[j++] = BitReader.read(6, record, 50);
                break;
            case 4:
                values = new int[6];
                values[j++] = BitReader.read(4, record, 0);
                values[j++] = BitReader.read(10, record, 4);
                values[j++] = BitReader.read(10, record, 14);
                values[j++] = BitReader.read(10, record, 24);
                values[j++] = BitReader.read(8, record, 34);
                values[j++] = BitReader.read(6, record, 42);
                break;
            case 5:
                values = new int[9];
                values[j++] = BitReader.read(4, record, 0);
                values[j++] = BitReader.read(10, record, 4);
                values[j++] = BitReader.read(10, record, 14);
                values[j++] = BitReader.read(9, record, 24);
                values[j++] = BitReader.read(9, record, 33);
                values[j++] = BitReader.read(4, record, 42);
                values[j++] = BitReader.read(4, record, 46);
                values[j++] = BitReader.read(8, record, 50);
                values[j++] = BitReader.read(6, record, 58);
                break;
        }
        return values;
    }

    /**
     * Reads the whole fsm resource, a two-byte length, low byte first, then that many bytes, with
     * its own open and close. The length is cast to short, so it must stay below 32768.
     */
    public static final void loadPayload()
    {
        openStream(4);
        try
        {
            payload = new byte[(short)((short)streams[4].read() | (short)(streams[4].read() << 8))];
            readFully(streams[4], payload);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        closeStream(4);
    }

    /**
     * Only an entry whose header byte has bit 7 set carries a link; for it the first of the two
     * link bytes is replaced, and other entries are left as they are.
     */
    public static final void setChunkByte(int entry, int value)
    {
        short header;
        if (((header = (short)entries[entry][0]) & 0xff80) != 0)
        {
            entries[entry][1] = (byte)value;
        }
    }

    /**
     * Cuts the payload into entries by walking each layout: a header byte; two link bytes if bit 7
     * is set; if bit 0, a length byte and that many bytes; if bit 1, a two-byte count and that
     * many two-byte values. Example: header 0x83 with length 3 and count 2 gives 1 + 2 + 1 + 3 + 2
     * + 4 = 13 bytes. Needs loadPayload first and frees payload afterwards.
     */
    public static final void splitPayload()
    {
        int pos = 0;
        short count = BitReader.read(payload, 0);
        pos += 2;
        entries = new byte[count][];
        for (int j = 0; j < count; j++)
        {
            int start = pos;
            byte header = 0;
            // The header is a signed byte, so the 0xff80 test is true exactly when bit 7 is set.
            if (((header = payload[pos++]) & 0xff80) != 0)
            {
                pos += 2;
            }
            if ((header & 1) != 0)
            {
                byte length = payload[pos++];
                pos += length;
            }
            if ((header & 2) != 0)
            {
                short pairs = BitReader.read(payload, pos);
                pos += 2;
                pos += pairs * 2;
            }
            int size = pos - start;
            entries[j] = new byte[size];
            System.arraycopy(payload, start, entries[j], 0, size);
        }

        payload = null;
        System.gc();
    }

    /**
     * Returns one part of the entry. Part 2 is the header, 3 is the 16-bit link (only when the
     * header is negative), 0 is the byte list and 1 is the short list. A missing part yields an
     * empty array.
     */
    public static final short[] readAttributes(int entry, int part)
    {
        int header = (short)entries[entry][0];
        if (part == 2)
        {
            return new short[] {
                (short)header
            };
        }
        // Skips the header byte; the link bytes are skipped only when bit 7 shows they are
        // present.
        int pos = 1;
        if ((header & 0xff80) != 0)
        {
            if (part == 3)
            {
                short result[] = new short[1];
                result[0] = BitReader.read(entries[entry], 1);
                return result;
            }
            pos += 2;
        }
        if ((header & 1) != 0)
        {
            // Byte values are copied as signed numbers.
            byte length = entries[entry][pos++];
            if (part == 0)
            {
                short result[] = new short[length];
                for (int i = 0; i < length; i++)
                {
                    result[i] = entries[entry][i + pos];
                }

                return result;
            }
            pos += length;
        }
        if ((header & 2) != 0)
        {
            short count = BitReader.read(entries[entry], pos);
            pos += 2;
            if (part == 1)
            {
                short result[] = new short[count];
                for (int i = 0; i < count; i++)
                {
                    result[i] = BitReader.read(entries[entry], 2 * i + pos);
                }

                return result;
            }
        }
        // Reached for an absent part, or for part 3 on an entry without a link.
        return new short[0];
    }

    /**
     * Marks in liveFlags the images a state needs: entry 0's short list, the state's own list, and
     * the list of each entry reached by following links from the state until one has no link, so
     * links must not form a cycle. Unless bit 2 of the state's header is set, unmarked loaded
     * images are unloaded. Returns true when some marked image is not loaded.
     */
    public static final boolean markNeededImages(short state)
    {
        boolean missing = false;
        boolean keepLoaded = false;
        short list[];
        if (((list = readAttributes(state, 2))[0] & 4) != 0)
        {
            keepLoaded = true;
        }
        for (int i = 0; i < liveFlags.length; i++)
        {
            liveFlags[i] = false;
        }

        // Entry 0's list is marked for every state.
        list = readAttributes(0, 1);
        for (int j = 0; j < list.length; j++)
        {
            liveFlags[list[j]] = true;
        }

        list = readAttributes(state, 1);
        for (int k = 0; k < list.length; k++)
        {
            liveFlags[list[k]] = true;
        }

        list = readAttributes(state, 3);
        // Each pass follows the link of the entry reached last; an entry without a link yields an
        // empty array, which ends the loop.
        for (; list.length > 0; list = readAttributes(list[0], 3))
        {
            short links[] = readAttributes(list[0], 1);
            for (int i = 0; i < links.length; i++)
            {
                liveFlags[links[i]] = true;
            }

        }

        // Only slots 0 to 104 are checked, so the extras at 105 to 108 are never unloaded here.
        for (int i = 0; i < liveFlags.length; i++)
        {
            if (!keepLoaded && images[i] != null && !liveFlags[i])
            {
                unloadImage(i);
                continue;
            }
            if (!missing && liveFlags[i] && images[i] == null)
            {
                missing = true;
            }
        }
        return missing;
    }

    /**
     * Run after markNeededImages: counts marked images still missing into pendingCount and unmarks
     * the loaded ones, so advance visits only the missing.
     */
    public static final void resetCounters()
    {
        cursor = 0;
        loadedCount = 0;
        pendingCount = 0;
        for (int i = 0; i < liveFlags.length; i++)
        {
            if (liveFlags[i])
            {
                if (images[i] == null)
                {
                    pendingCount++;
                }
                else
                {
                    liveFlags[i] = false;
                }
            }
        }
        return;
    }

    /**
     * Loads the next missing marked image, one per call, and returns false once all pending images
     * are done. Example: marks at 3 and 7, both missing, give pendingCount 2; the first call scans
     * to 3 and loads it, the second loads 7, the third returns false.
     */
    public static final boolean advance()
    {
        if (loadedCount == pendingCount)
        {
            return false;
        }
        // While loadedCount is below pendingCount a marked slot remains ahead, which stops this
        // scan.
        while (!liveFlags[cursor])
        {
            cursor++;
        }
        // An image loaded elsewhere since the reset is not decoded again but still counts as
        // loaded.
        if (images[cursor] == null)
        {
            loadImage(cursor, hasFlag(cursor), (byte[])null);
        }
        cursor++;
        loadedCount++;
        return true;
    }

    static 
    {
        // Five libraries; maxCounts gives 105 images, matching liveFlags, pixelData and frameData,
        // while images keeps four more slots.
        resourceNames = (new String[] {
            "ani", "snd", "gfx", "txt", "fsm"
        });
        readPos = new int[5];
        chunkCache = new byte[5][][];
        offsets = new int[5][];
        streams = new InputStream[5];
        indices = new int[5];
        maxCounts = (new int[] {
            80, 1, 105, 921, 1
        });
        loopCounts = (new int[] {
            80, 2, 5, 10, 1
        });
        liveFlags = new boolean[105];
        images = new Image[109];
        pixelData = new int[105][];
        frameData = new byte[105][][];
        palettedFlags = new int[4];
    }
}
