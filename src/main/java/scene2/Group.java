/*
 * Draws a menu element made of text, an optional subtitle and second text, and an optional image
 * cut from a sheet by cell size. paintBack and paintFront share drawParts and differ in colour:
 * paintBack uses tint and the shadow image offsets, paintFront uses color and the front offsets.
 * The four linked parts are stored as given by setParts for callers to move between elements.
 * release drops the frame and image references.
 */
package scene2;

import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import app.menu.GraphicsUtil;

/**
 * A scene element holding four linked {@link Entity} parts, with text and an optional image.
 */
public final class Group extends Entity {

    private Entity up;
    private Entity down;
    private Entity left;
    private Entity right;

    public final Entity getUp() { return up; }
    public final Entity getDown() { return down; }
    public final Entity getLeft() { return left; }
    public final Entity getRight() { return right; }

    /**
     * Sets the four linked parts.
     *
     * @param up part reached with the up key
     * @param down part reached with the down key
     * @param left part reached with the left key
     * @param right part reached with the right key
     */
    public final void setParts(final Entity up, final Entity down,
                               final Entity left, final Entity right) {
        this.up = up;
        this.down = down;
        this.left = left;
        this.right = right;
    }

    // -----------------------------------------------------------------------
    //  Scene parser accessors
    // -----------------------------------------------------------------------

    public final void setText(final String s) {
        text = s;
    }

    public final void setColor(final int front, final int back) {
        color = front;
        tint  = back;
    }

    public final void setFrame(final GameImage img, int srcX, int srcY, int w, int h) {
        this.image    = img;
        cellW         = (short) w;
        cellH         = (short) h;
        // srcX and srcY are cell indices, not pixels: srcX 2 with w 16 gives imageOffsetX 32. The
        // shadow offsets start equal to the front ones.
        imageOffsetX  = (short)(srcX * cellW);
        imageOffsetY  = (short)(srcY * cellH);
        imageShadowX  = imageOffsetX;
        imageShadowY  = imageOffsetY;
        hasImage      = true;
    }

    public final void setMaxWidth(int w)                     { maxWidth = (short) w; }
    public final void setSubtitle(String s)                  { subtitle = s; }
    public final void setShadowText(String s, int offset)    { shadowText = s; shadowOffset = (short) offset; }
    public final void setOffset(int x, int y)                { offsetX = (short) x; offsetY = (short) y; }
    public final void setTextAnchors(int textAnchor, int subtitleAnchor) { this.textAnchor = (short) textAnchor; this.subtitleAnchor = (short) subtitleAnchor; }
    public final int  getOffsetX()                           { return offsetX; }
    public final int  getOffsetY()                           { return offsetY; }

    // -----------------------------------------------------------------------
    //  Paint
    // -----------------------------------------------------------------------

    public final void paintBack(final Graphics g, final int dx, final int dy) {
        g.resetClip();
        drawParts(g, dx, dy, tint);
        if (hasImage) {
            // The image is clipped to one cell only when both cell sizes are positive. The early
            // return follows the clip reset, so the unclipped draw below runs only when a cell
            // size is zero or less.
            if (cellW > 0 && cellH > 0) {
                g.setClip(posX + dx, posY + dy, cellW, cellH);
                g.drawImage(image, posX - imageShadowX + dx, posY - imageShadowY + dy, 0);
                g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
                return;
            }
            g.drawImage(image, posX - imageOffsetX + dx, posY - imageOffsetY + dy, 0);
        }
    }

    public final void paintFront(final Graphics g, final int dx, final int dy) {
        g.resetClip();
        drawParts(g, dx, dy, color);
        if (hasImage) {
            // Unlike paintBack, the single drawImage call serves both cases, and the clip is reset
            // to the full screen whether or not it was set.
            if (cellW > 0 && cellH > 0) {
                g.setClip(posX + dx, posY + dy, cellW, cellH);
            }
            g.drawImage(image, posX - imageOffsetX + dx, posY - imageOffsetY + dy, 0);
            g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
        }
    }

    private void drawParts(final Graphics g, final int dx, final int dy, final int paintColor) {
        // The caller's colour is saved and restored, so painting one element leaves it unchanged
        // for the next.
        final int prevColor = g.getColor();
        g.setColor(paintColor);
        if (text != null) {
            GraphicsUtil.drawWrappedText(g, text, posX + dx, posY + dy, maxWidth, textAnchor);
        }
        if (subtitle != null) {
            // The subtitle and second text are placed from offsetX/offsetY plus the scene offset,
            // not from posX/posY. offsetX 10 and shadowOffset 30 put the second text at x 40.
            g.drawString(subtitle, offsetX + dx, offsetY + dy, subtitleAnchor);
        }
        if (shadowText != null) {
            g.drawString(shadowText, offsetX + shadowOffset + dx, offsetY + dy, subtitleAnchor);
        }
        g.setColor(prevColor);
    }

    // -----------------------------------------------------------------------

    public final void release() {
        // The frame's own references are released before the element drops the frame.
        if (frame != null) { frame.release(); frame = null; }
        image = null;
    }
}
