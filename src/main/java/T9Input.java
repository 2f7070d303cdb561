/*
 * A text field sprite for phone-keypad multi-tap entry into a byte buffer of fixed capacity.
 * setActive registers the field's keys and creates two Dialog timers, a repeating one with id 48
 * and a one-shot one with id 49; both ids are also registered keys, and handleControl toggles the
 * cursor on 48 and ends a multi-tap on 49. handleControl handles backspace and cursor moves, and
 * for digit presses either inserts a new character or, on a repeat of the same key, cycles the
 * last inserted one. keyChars filters each key's characters by inputFlags bits: 1 lowercase, 2
 * digits, 4 space, 8 dot, 16 forced uppercase, 32 a leading plus, and 64 a fixed-width mask. draw
 * renders the text and the cursor.
 */
import javax.microedition.lcdui.Graphics;

public final class T9Input extends Sprite
{
    /**
     * The table follows the keypad layout. pollKey maps KeyState 1 to 9 onto indices 0 to 8 and
     * KeyState 0 onto index 10, so "*" at index 9 and "#" at index 11 are never chosen.
     */
    private static final String[] t9Letters = {"1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
                                               "*", " .0+", "#"};

    /**
     * Timer ids are -1 while no timer exists; setActive creates the timers and releaseTimers
     * clears them.
     */
    public int     blinkTimerId;
    public int     commitTimerId;
    private byte[]  buffer;
    public byte    fontId;
    public byte    alignment;
    public boolean active;
    public boolean cursorVisible;
    public int     length;

    private int     inputFlags;
    private int     lastKey;
    private int     currentKey;
    /**
     * currentChars holds the characters the last key offers, so a repeated press cycles through
     * them.
     */
    private String  currentChars;
    private boolean cursorOn;
    /**
     * position is the cursor index from 0 to length; a new character goes in at this index.
     */
    public int     position;
    /**
     * charIndex is the index into currentChars of the character shown at position - 1 during a
     * multi-tap.
     */
    private int     charIndex;
    /**
     * firstKeyPress is true until a character is inserted after the last resetInput, and it
     * decides whether a repeated key cycles or starts a new character.
     */
    private boolean firstKeyPress;
    public boolean upperCase;

    public T9Input(Rect rect, byte fontId, int maxLen, int flags, boolean showCursor, byte alignment)
    {
        super(rect);
        this.blinkTimerId   = -1;
        this.commitTimerId   = -1;
        this.active         = false;
        this.inputFlags     = 1;
        this.cursorVisible  = true;
        this.lastKey        = -1;
        this.currentKey     = -1;
        this.currentChars   = "";
        this.cursorOn       = true;
        this.position       = 0;
        this.charIndex      = 0;
        this.firstKeyPress  = true;
        this.upperCase      = false;

        this.inputFlags   = flags;
        this.cursorVisible = showCursor;
        this.length       = 0;
        this.fontId       = fontId;
        this.buffer       = new byte[maxLen];
        this.alignment    = alignment;
        this.frame        = 6;
    }

    /**
     * Registers the keypad digits and the edit, cursor, case and timer events this field handles.
     * Called when the field becomes active.
     */
    private final void registerKeys()
    {
        for (int i = 0; i <= 9; i++) KeyState.register(this, (byte)i);
        KeyState.register(this, (byte)19);
        KeyState.register(this, (byte)14);
        KeyState.register(this, (byte)15);
        KeyState.register(this, (byte)49);
        KeyState.register(this, (byte)68);
        KeyState.register(this, (byte)48);
    }

    /**
     * Removes the handlers registered by registerKeys(). Triggered when the field is deactivated.
     */
    private final void unregisterKeys()
    {
        for (int i = 0; i <= 9; i++) KeyState.unregister(this, (byte)i);
        KeyState.unregister(this, (byte)19);
        KeyState.unregister(this, (byte)14);
        KeyState.unregister(this, (byte)15);
        KeyState.unregister(this, (byte)49);
        KeyState.unregister(this, (byte)68);
        KeyState.unregister(this, (byte)48);
    }

    public final byte[] getBytes()
    {
        // The copy holds only the first length bytes, so an empty field gives a zero-length array.
        byte[] data = new byte[this.length];
        if (this.length > 0 )
            System.arraycopy(this.buffer, 0, data, 0, this.length);
        return data;
    }

    public final void draw(Graphics g, Rect clip)
    {
        if (!this.visible) return;

        // Both branches clip to the field's bounds; a given clip only narrows that further.
        if (clip == null)
        {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
        }
        else
        {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
            g.clipRect(clip.left, clip.top, clip.width(), clip.height());
        }

        int textX = this.bounds.left;
        if (this.alignment == 1)
        {
            // Alignment 1 centres the text: with a width of 100 and text 40 pixels wide, textX is
            // left + 30.
            textX += (this.bounds.width() - BitmapFont.measureRange(this.buffer, 0, this.length, this.fontId)) >> 1;
        }
        int cursorX = textX + BitmapFont.measureRange(this.buffer, 0, this.position, this.fontId);
        // textY is an offset inside the field and is added to bounds.top when the text is drawn.
        int textY = (this.bounds.height() - BitmapFont.getFontHeight(this.fontId)) >> 1;
        BitmapFont.drawTextAt(this.buffer, 0, this.length, textX, this.bounds.top + textY, g, this.fontId);

        if (this.cursorOn && this.cursorVisible)
        {
            g.setColor(0);
            g.fillRect(cursorX, this.bounds.top, 2, BitmapFont.getFontHeight(this.fontId));
        }

        this.needsRedraw = false;
    }

    private final int pollKey()
    {
        // The first set flag wins, checked in the order 1 to 9, 10, 0, 11; keys 10 and 11 and no
        // key at all give -1.
        this.currentKey = -1;
        if (KeyState.isSet(1))
        {
            this.currentKey = 0;
        }
        else if (KeyState.isSet(2))
        {
            this.currentKey = 1;
        }
        else if (KeyState.isSet(3))
        {
            this.currentKey = 2;
        }
        else if (KeyState.isSet(4))
        {
            this.currentKey = 3;
        }
        else if (KeyState.isSet(5))
        {
            this.currentKey = 4;
        }
        else if (KeyState.isSet(6))
        {
            this.currentKey = 5;
        }
        else if (KeyState.isSet(7))
        {
            this.currentKey = 6;
        }
        else if (KeyState.isSet(8))
        {
            this.currentKey = 7;
        }
        else if (KeyState.isSet(9))
        {
            this.currentKey = 8;
        }
        else if (KeyState.isSet(10))
        {
            this.currentKey = -1;
        }
        else if (KeyState.isSet(0))
        {
            this.currentKey = 10;
        }
        else if (KeyState.isSet(11))
        {
            this.currentKey = -1;
        }

        // The bound check keeps any index used in keyChars inside t9Letters.
        if (this.currentKey >= t9Letters.length)
        {
            this.currentKey = -1;
        }
        return this.currentKey;
    }

    /**
     * Each character of the key is checked against every flag in turn. With bit 2 set and the
     * buffer starting with '0', no digits are offered, which keeps a leading zero alone; bit 64
     * lifts that rule.
     */
    private final String keyChars(int keyIndex)
    {
        String result = "";
        if (keyIndex == -1) return "";

        int len;
        if ((len = t9Letters[keyIndex].length()) == 0) return "";

        for (int i = 0; i < len; i++)
        {
            char ch = t9Letters[keyIndex].charAt(i);

            if ((this.inputFlags & 1) != 0 && ch >= 'a' && ch <= 'z')
            {
                result = new StringBuffer().append(result).append(ch).toString();
            }

            if (ch == ' ' && (this.inputFlags & 4) != 0)
            {
                result = new StringBuffer().append(result).append(ch).toString();
            }

            if ((this.inputFlags & 2) != 0)
            {
                // Outside mask mode (bit 64) a '0' is never offered as the first digit, and once
                // buffer[0] is '0' no further digits are offered.
                if (((ch > '0' && ch <= '9') || ch == '0' && (this.position != 0 || (this.inputFlags & 64) != 0))
                            && (this.position == 0 || this.buffer[0] != '0' || (this.inputFlags & 64) != 0))
                {
                    result = new StringBuffer().append(result).append(ch).toString();
                }
            }

            if ((this.inputFlags & 8) != 0 && ch == '.')
            {
                result = new StringBuffer().append(result).append(ch).toString();
            }

            if ((this.inputFlags & 32) != 0 && ch == '+' && this.length == 0)
            {
                result = new StringBuffer().append(result).append(ch).toString();
            }

            if ((this.inputFlags & 16) != 0 && ch >= 'a' && ch <= 'z')
            {
                result = new StringBuffer().append(result).append((char)(ch - 32)).toString();
            }

            // In mask mode the result is cut to its first character and then checked against the
            // cursor position: position 0 takes only '0' to '2', position 1 takes at most '3' when
            // buffer[0] is '2', position 2 takes nothing, position 3 takes at most '5', and
            // position 4 takes anything. With "2" entered, a '4' at position 1 is refused.
            if ((this.inputFlags & 64) != 0 && result != "")
            {
                char first = result.charAt(0);
                result = "";
                switch (this.position)
                {
                    case 0:
                        if (first == '0' || first == '1' || first == '2')
                        {
                            result = new StringBuffer().append(result).append(first).toString();
                        }
                        break;

                    case 1:
                        if (this.buffer[0] == '2')
                        {
                            if (first <= '3')
                                result = new StringBuffer().append(result).append(first).toString();
                        }
                        else
                        {
                            result = new StringBuffer().append(result).append(first).toString();
                        }
                        break;

                    case 2:
                        break;

                    case 3:
                        if (first <= '5')
                        {
                            result = new StringBuffer().append(result).append(first).toString();
                        }
                        break;

                    case 4:
                        result = new StringBuffer().append(result).append(first).toString();
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Both timers are stopped and forgotten; setActive creates new ones the next time the field is
     * activated.
     */
    public final void releaseTimers()
    {
        if (this.commitTimerId >= 0)
        {
            Dialog.stop(this.commitTimerId);
            this.commitTimerId = -1;
        }
        if (this.blinkTimerId >= 0)
        {
            Dialog.stop(this.blinkTimerId);
            this.blinkTimerId = -1;
        }
    }

    /**
     * resetInput ends any multi-tap, so the next press starts a new character. It shows the
     * cursor, restarts the blink timer and re-arms the commit timer.
     */
    private final void resetInput()
    {
        this.firstKeyPress = true;
        this.currentKey    = -1;
        this.lastKey       = -1;
        this.cursorOn      = true;
        Dialog.start(this.blinkTimerId);
        Dialog.reset(this.commitTimerId);
        refresh((byte)50);
    }

    public final void handleControl(byte ctrlId)
    {
        // An inactive field hides its cursor and ignores every control.
        if (!this.active)
        {
            this.cursorOn    = false;
            this.needsRedraw = false;
            return;
        }

        // Control 68 toggles case unless bit 16 forces uppercase; there is no return, so it goes
        // on to the key-polling branch below.
        if (ctrlId == 68 && (this.inputFlags & 16) == 0)
        {
            this.upperCase = !this.upperCase;
        }

        if (ctrlId == 48)
        {
            this.cursorOn = !this.cursorOn;
            refresh((byte)50);
            return;
        }

        if (ctrlId == 49)
        {
            resetInput();
            return;
        }

        if (ctrlId == 19)   // backspace
        {
            this.needsRedraw = true;
            // At position 0 there is nothing before the cursor, so only the input state is reset.
            if (this.position <= 0)
            {
                resetInput();
                return;
            }

            // A mask keeps its length and blanks a byte with a space instead of shifting. From
            // position 3 it blanks index 1 and goes back to 1, passing over index 2.
            if ((this.inputFlags & 64) != 0)
            {
                if (this.position == 3)
                {
                    this.buffer[this.position - 2] = ' ';
                    this.position = 1;
                }
                else
                {
                    this.buffer[this.position - 1] = ' ';
                    this.position--;
                }
                resetInput();
                return;
            }

            if ((this.inputFlags & 1) != 0 || (this.inputFlags & 2) != 0)
            {
                // The bytes after the cursor move one place left over the deleted one: "abc" with
                // the cursor at 2 becomes "ac" with the cursor at 1.
                int i = this.position;
                while (i != this.length)
                {
                    this.buffer[i - 1] = this.buffer[i++];
                }
                this.position--;
                this.length--;
                resetInput();
                return;
            }
        }
        else if (ctrlId == 14)   // cursor left
        {
            if (this.position == 0) return;
            this.position--;
            resetInput();
            return;
        }
        else if (ctrlId == 15)   // cursor right
        {
            if (this.position == this.length) return;
            this.position++;
            resetInput();
            return;
        }
        else
        {
            this.currentKey = pollKey();
            if (this.currentKey == -1) return;

            byte[] newBuf;

            // The same key again, after a character was inserted, replaces that character with the
            // next one in currentChars. With flags 1 and 2, key "abc2" cycles a, b, c, 2, a.
            if (this.currentKey == this.lastKey)
            {
                if (this.currentChars.length() > 1)
                {
                    if (!this.firstKeyPress)
                    {
                        if (this.position > 0)
                        {
                            this.charIndex = (this.charIndex + 1) % this.currentChars.length();
                            char ch = this.currentChars.charAt(this.charIndex);
                            if (this.upperCase && ch >= 'a' && ch <= 'z' && (this.inputFlags & 16) == 0)
                            {
                                ch = (char)(ch - 32);
                            }
                            BitmapFont.setCharAt(this.buffer, ch, this.position - 1);
                            this.cursorOn = false;
                            Dialog.reset(this.commitTimerId);
                            refresh((byte)50);
                            return;
                        }
                    }
                    else
                    {
                        // After a commit (firstKeyPress true) the cycle starts again at index 0,
                        // and the code below inserts a new character.
                        this.charIndex = 0;
                    }
                }
            }
            else
            {
                // A full buffer of one byte drops its character so the new one replaces it; a
                // longer full buffer ignores the key unless it is in mask mode.
                if (this.length == this.buffer.length)
                {
                    if (this.buffer.length == 1)
                    {
                        this.needsRedraw = true;
                        // At position 0 the character is after the cursor, and that one is dropped.
                        if (this.position == 0) this.position++;
                        int i = this.position;
                        while (i != this.length)
                        {
                            this.buffer[i - 1] = this.buffer[i++];
                        }
                        this.position--;
                        this.length--;
                    }
                    else if ((this.inputFlags & 64) == 0)
                    {
                        return;
                    }
                }
                // The character set is taken when a new key is pressed, so flags that depend on
                // position or length (the '+' and digit rules) use the state at that first press.
                this.currentChars = keyChars(this.currentKey);
                this.lastKey = this.currentKey;
                this.charIndex = 0;
            }
            if (this.length < this.buffer.length && this.currentChars.length() > 0)
            {
                // The insert builds a new array: the prefix, the new character, then the rest
                // shifted right by one. The last old byte is dropped, which is past length because
                // length is below capacity here.
                newBuf = new byte[this.buffer.length];
                System.arraycopy(this.buffer, 0, newBuf, 0, this.position);
                char ch = this.currentChars.charAt(0);
                if (this.upperCase && ch >= 'a' && ch <= 'z' && (this.inputFlags & 16) == 0)
                {
                    ch = (char)(ch - 32);
                }
                // A space is never inserted as the first character.
                if (ch == ' ' && this.position == 0) return;
                BitmapFont.setCharAt(newBuf, ch, this.position);
                System.arraycopy(this.buffer, this.position, newBuf, this.position + 1, this.buffer.length - (this.position + 1));
                this.length++;
                this.buffer = newBuf;
                // Arming the commit timer opens the multi-tap window, a full one for each new
                // character. The cursor stays hidden while a character is pending.
                Dialog.reset(this.commitTimerId);
                Dialog.start(this.commitTimerId);
                this.firstKeyPress = false;
                Dialog.start(this.blinkTimerId);
                this.cursorOn = false;
                this.position++;
                refresh((byte)50);
            }
            else if ((this.inputFlags & 64) != 0 && this.position != this.buffer.length && this.currentChars != "")
            {
                // A full mask is overwritten in place at the cursor, and the cursor passes over
                // index 2: position 1 goes to 3.
                char ch = this.currentChars.charAt(0);
                BitmapFont.setCharAt(this.buffer, ch, this.position);
                Dialog.start(this.commitTimerId);
                this.firstKeyPress = false;
                Dialog.start(this.blinkTimerId);
                this.cursorOn = false;
                this.position++;
                if (this.position == 2) this.position++;
                refresh((byte)50);
            }
        }
    }

    /**
     * Timers are created only when their ids are negative, so reactivating an active field reuses
     * them. Deactivating unregisters the keys and releases both timers.
     */
    public final void setActive(boolean active)
    {
        this.active = active;
        if (active)
        {
            registerKeys();
 this.cursorOn = true;
 if (this.blinkTimerId < 0) this.blinkTimerId = Dialog.create(512, 48, true);
 if (this.commitTimerId < 0) this.commitTimerId = Dialog.create(1000, 49, false);
 Dialog.start(this.blinkTimerId);
 Dialog.start(this.commitTimerId);
        }
        else
        {
 this.cursorOn = false;
 unregisterKeys();
 releaseTimers();
        }
        refresh((byte)50);
    }
}
