/*
 * Draws up to two labels in a fixed black strip at y 300..319 across 240 pixels, and stores event
 * bytes for the left, middle and right positions. setState replaces all six values at once, and
 * pushState and popState save and restore them in a stack of at most three entries. Each change
 * calls refresh(50). draw paints the strip, then the left label 4 pixels in from the left edge and
 * the right label ending 4 pixels from the right; middleText is stored but not drawn here.
 */
import javax.microedition.lcdui.Graphics;

public final class HudPanel
extends Sprite {
    /**
     * Resource ids of the labels; a negative id means no label on that side.
     */
    public int leftText;
    public int rightText;
    public int middleText;
    public byte leftEvent;
    public byte rightEvent;
    public byte fireEvent;
    public byte align;
    /**
     * Stack of saved states, allocated on the first push. Each entry holds the three ids and three
     * events in setState's order.
     */
    private int[][] history;
    private int depth;
    public boolean textVisible = true;

    public HudPanel(short x, short y, short width, short height, byte align) {
        super(new Rect(x, y, x + width, y + height));
        this.align = align;
        this.frame = 0;
    }

    public final void setState(int leftTextId, byte leftEvent, int middleTextId, byte fireEvent, int rightTextId, byte rightEvent) {
        this.leftText = leftTextId;
        this.leftEvent = leftEvent;
        this.middleText = middleTextId;
        this.fireEvent = fireEvent;
        this.rightText = rightTextId;
        this.rightEvent = rightEvent;
        this.refresh((byte)50);
    }

    public final void pushState() {
        if (this.history == null) {
            this.history = new int[3][];
            this.depth = 0;
        }
        // A fourth push is dropped, so the next pop restores the third saved state, not the state
        // current at that push.
        if (this.depth >= 3) {
            return;
        }
        this.history[this.depth] = new int[6];
        this.history[this.depth][0] = this.leftText;
        this.history[this.depth][1] = this.leftEvent;
        this.history[this.depth][2] = this.middleText;
        this.history[this.depth][3] = this.fireEvent;
        this.history[this.depth][4] = this.rightText;
        this.history[this.depth][5] = this.rightEvent;
        ++this.depth;
    }

    public final void popState() {
        if (this.history == null || this.depth - 1 < 0) {
            return;
        }
        --this.depth;
        this.leftText = this.history[this.depth][0];
        this.leftEvent = (byte)this.history[this.depth][1];
        this.middleText = this.history[this.depth][2];
        this.fireEvent = (byte)this.history[this.depth][3];
        this.rightText = this.history[this.depth][4];
        this.rightEvent = (byte)this.history[this.depth][5];
        this.history[this.depth] = null;
        this.refresh((byte)50);
    }

    public final void handleControl(byte eventId) {
        // The event id is not used; every call only calls refresh(50).
        this.refresh((byte)50);
    }

    public final void draw(Graphics graphics, Rect rect) {
        byte[] text;
        if (rect == null) {
            graphics.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
        } else {
            graphics.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
            graphics.clipRect(rect.left, rect.top, rect.width(), rect.height());
        }
        if (!this.visible) {
            return;
        }
        // From here drawing uses the fixed strip as clip, whatever bounds and rect were.
        graphics.setClip(0, 300, 240, 20);
        graphics.setColor(0);
        graphics.fillRect(0, 300, 240, 20);
        // With textVisible false, only the black strip is drawn and no text appears.
        if (!this.textVisible) {
            return;
        }
        if (this.leftText >= 0) {
            text = Utf8.copy(ResourceLoader.getBytes(this.leftText));
            BitmapFont.drawText(text, this.bounds.left + 4, this.bounds.top + 2, graphics, this.align);
        }
        if (this.rightText >= 0) {
            text = Utf8.copy(ResourceLoader.getBytes(this.rightText));
            // Right-aligns by measuring first: with bounds.right 240 and a 40-pixel label, x is
            // 240 - 4 - 40 = 196.
            BitmapFont.drawText(text, this.bounds.right - 4 - BitmapFont.measureText(text, this.align), this.bounds.top + 2, graphics, this.align);
        }
    }

    public final void setTextVisible(boolean textVisible) {
        this.textVisible = textVisible;
        this.refresh((byte)50);
    }

    @Override
    public final String toString() {
        return new StringBuffer().append("adr: ").append(this.hashCode()).append("; type: ").append(this.getClass()).append("; bounds: ").append(this.bounds).toString();
    }
}
