/*
 * Keeps an axis-aligned rectangle as four public edges, with right and bottom exclusive, so width
 * is right minus left. Constructors take edges, copy another Rect, or read a Graphics clip. The
 * other methods move, resize or center the rectangle in place, test overlap, or narrow a Graphics
 * clip to it.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {
    public int top, left, bottom, right;

    /**
     * Arguments come in left, top, right, bottom order, which differs from the order the fields
     * are declared in.
     */
    public Rect(final int left, final int top, final int right, final int bottom) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public Rect(final Rect rect) {
        top = rect.top;
        left = rect.left;
        bottom = rect.bottom;
        right = rect.right;
    }
    /**
     * Converts the clip's x, y, width and height into edges; a clip at 10, 20 sized 30 by 40 gives
     * right 40 and bottom 60.
     */
    public Rect(final Graphics g) {
        left = g.getClipX();
        right = left + g.getClipWidth();
        top = g.getClipY();
        bottom = top + g.getClipHeight();
    }
    public final void translate(final int x, final int y) {
        if(x != 0) {
            this.left += x;
            this.right += x;
        }

        if(y != 0) {
            this.bottom += y;
            this.top += y;
        }
    }
    /**
     * Shifts right and bottom by the same distance as left and top, which keeps the size; moving
     * 5..15 to x 20 gives 20..30.
     */
    public final void moveTo(final int x, final int y) {
        this.right += (x - this.left);
        this.bottom += (y - this.top);

        this.left = x;
        this.top = y;
    }
    public final void resize(final int widthDelta, final int heightDelta) {
        this.bottom += heightDelta;
        this.right += widthDelta;
    }
    /**
     * A negative width or height leaves that dimension unchanged, so passing -1 resizes only the
     * other axis.
     */
    public final void setSize(final int width, final int height) {
        if(width >= 0)
            this.right = left + width;

        if(height >= 0)
            this.bottom = top + height;
    }

    public final int width() {
        return this.right - this.left;
    }
    public final int height() {
        return this.bottom - this.top;
    }

    /**
     * Edges that only touch do not overlap: a rect with right 10 and one with left 10 give false.
     */
    public final boolean intersects(final Rect rect) {
        if(this.bottom <= rect.top)
            return false;
        if(this.top >= rect.bottom)
            return false;
        if(this.right <= rect.left)
            return false;
        if(this.left >= rect.right)
            return false;

        return true;
    }

    public final boolean intersectsRect(final int left, final int top, final int right, final int bottom) {
        if(this.bottom <= top)
            return false;
        if(this.top >= bottom)
            return false;
        if(this.right <= left)
            return false;
        if(this.left >= right)
            return false;

        return true;
    }

    /**
     * Resets the clip to 240 by 320 at the origin before intersecting, so any earlier clip is
     * dropped.
     */
    public final void clipTo(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.clipRect(this.left, this.top, this.width(), this.height());
    }

    /**
     * When fromOrigin is true, the result is relative to 0 rather than rect.left. Odd differences
     * round toward zero; for example, a width of 10 centered in 15 gives x = 2.
     */
    public final void centerHorizontally(final Rect rect, final boolean fromOrigin) {
        final int width = (rect.right - rect.left);
        final int myWidth = this.right - this.left;
        int x = (width - myWidth) / 2;

        x += (fromOrigin ? 0 : rect.left);

        this.left = x;
        this.right = x + myWidth;
    }

    public final void centerVertically(final Rect rect, final boolean fromOrigin) {
        final int height = (rect.bottom - rect.top);
        final int myHeight = this.bottom - this.top;
        int y = (height - myHeight) / 2;

        y += (fromOrigin ? 0 : rect.top);

        this.top = y;
        this.bottom = y + myHeight;
    }

    public final void centerIn(final Rect rect, final boolean fromOrigin) {
        this.centerHorizontally(rect, fromOrigin);
        this.centerVertically(rect, fromOrigin);
    }

    /**
     * Gives the same result as centerIn(rect, false).
     */
    public final void centerWithin(final Rect rect) {
        this.centerHorizontally(rect, false);
        this.centerVertically(rect, false);
    }

    public final boolean equalsRect(final Rect rect) {
        if(this.left == rect.left && this.top == rect.top && this.right == rect.right && this.bottom == rect.bottom)
            return true;

        return false;
    }
}
