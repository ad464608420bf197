package scene2;

import RenroNex.Game;
import RenroNex.Graphics;
import RenroNex.Sprite;
import app.ui.FrameSkin;
import java.util.Vector;

/**
 * A flat list of {@link Entity} objects with a single focused selection (cursor).
 *
 * <p>Major fields:</p>
 * <ul>
 *   <li>{@code elements} — all entities in the current screen/menu</li>
 *   <li>{@code focus}    — the currently highlighted entity</li>
 *   <li>{@code cursor}   — animated tile drawn at the origin</li>
 *   <li>{@code originX/Y}— screen origin for the cursor and background effect</li>
 * </ul>
 */
public class Scene {

    /** All entities rendered by this scene. */
    protected Vector elements = new Vector<>();

    /** Currently highlighted / selected entity. Null when nothing is selected. */
    protected Entity focus;

    /** Optional trigger callback. */
    protected TriggerListener listener;

    /**
     * The cursor and the background effect share originX/originY. Calling setEffect after this
     * moves the cursor too.
     */
    public final void setCursor(final Sprite tile, int x, int y) {
        cursor  = tile;
        originX = (short) x;
        originY = (short) y;
    }

    /**
     * Null is ignored, so the focus cannot be cleared through this method.
     */
    public final void setFocus(final Entity entity) {
        if (entity != null) {
            focus = entity;
        }
    }

    public final void focusAt(int index) {
        setFocus(getElement(index));
    }

    public final void setListener(final TriggerListener l) {
        listener = l;
    }

    public final void setEffect(final FrameSkin effect, int x, int y, int w, int h, int frame) {
        effects   = effect;
        hasEffect  = true;
        originX   = (short) x;
        originY   = (short) y;
        effectW   = (short) w;
        effectH   = (short) h;
        effectFrame = (short) frame;
    }

    public final void addElement(final Entity entity) {
        elements.addElement(entity);
    }

    /**
     * Casts to Group, so a non-Group element at the index throws ClassCastException. An
     * out-of-range index throws from Vector.elementAt.
     */
    public final Group getElement(int index) {
        return (Group) elements.elementAt(index);
    }

    public final Entity getFocus() {
        return focus;
    }

    public final int getCount() {
        return elements.size();
    }

    /**
     * The focus is kept, so the old focused entity is still drawn after clearing.
     */
    public final void clear() {
        elements.removeAllElements();
    }

    // -----------------------------------------------------------------------
    //  Rendering
    // -----------------------------------------------------------------------

    public final void render(final Graphics g) {
        // Optional background effect
        if (hasEffect) {
            // Drawn first so the elements paint over it. The clip is then restored to the full
            // screen.
            effects.drawWithFill(g, originX + scrollX, originY + scrollY,
                                   effectW, effectH, effectFrame);
            g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
        }

        // Paint-back for all non-focused elements
        final int count = elements.size();
        // Elements are drawn in insertion order, so later ones cover earlier ones. The focus is
        // skipped here and drawn last.
        for (int i = 0; i < count; i++) {
            final Entity e = (Entity) elements.elementAt(i);
            if (e.enabled && e != focus) {
                e.drawUnderlay(g, scrollX, scrollY);
            }
        }

        // Focused element on top (so it draws over neighbouring elements)
        if (focus != null) {
            // drawOverlay does not check enabled, so a disabled focus is still drawn.
            focus.drawOverlay(g, scrollX, scrollY);
            // Keeps the cursor tile's frame in step with the focused element's frame index.
            if (cursor != null && cursor.getFrame() != focus.getFrameIndex()) {
                cursor.setFrame(focus.getFrameIndex());
            }
        }

        // Draw cursor tile
        if (cursor != null) {
            // The cursor advances once per render, so its animation speed follows the render rate.
            cursor.nextFrame();
            cursor.draw(g, originX + scrollX, originY + scrollY);
        }
    }

    // -----------------------------------------------------------------------
    //  Scroll
    // -----------------------------------------------------------------------

    public final void scroll(final int dx, final int dy) {
        scrollX += (short) dx;
        scrollY += (short) dy;
    }

    public final void setScrollX(final int x) {
        scrollX = (short) x;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public void resetCursor() {
        cursor = null;
    }

    // -----------------------------------------------------------------------
    //  Fields
    // -----------------------------------------------------------------------

    /** Optional background frame effect. */
    private FrameSkin effects;

    /** Origin for the cursor tile and background effect (top-left anchor). */
    private short originX;
    private short originY;

    /** Background effect dimensions. */
    public short effectW;
    private short effectH;
    private short effectFrame;

    /** True if a background effect is active. */
    private boolean hasEffect;

    /** Scene scroll offset applied to all elements during rendering. */
    private short scrollX;
    private short scrollY;

    /** Cursor tile drawn at the origin (cleared by resetCursor). */
    private Sprite cursor;
}
