package scene2;

import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;

/**
 * Base class for scene elements.
 * Holds position, size, text, image, colour, and visibility state.
 */
public abstract class Entity {

    /** Visual frame/border descriptor for this element. */
    protected Frame frame;

    /** True when a frame has been assigned (guards against null drawType reads). */
    private boolean hasFrame;

    /** Top-left position on screen. */
    protected short posX;
    protected short posY;

    /** Anchor values set by subclasses. */
    private short anchorX;
    private short anchorY;

    /** Wrapped text label. */
    protected String text;

    /** Maximum pixel width before text wraps. Defaults to screen width with padding. */
    protected short maxWidth = (short)(Game.getScreenWidth() - 50);

    /** Text fill colour (ARGB int). */
    protected int color = -65536; // 0xFFFF0000

    /** Tint overlay colour (ARGB int). */
    protected int tint;

    /** Secondary text layer offset within this element. */
    protected short offsetX;
    protected short offsetY;

    /** Optional subtitle text. */
    protected String subtitle;

    /** Optional second text drawn to the right of the subtitle. */
    protected String shadowText;

    /** Shadow text drawn this many pixels to the right of the subtitle. */
    protected short shadowOffset;

    /** Optional image used as the element's icon or background. */
    protected GameImage image;

    /** True when {@code image} is valid. */
    protected boolean hasImage;

    /** Source X offset inside the image sheet (slice origin). */
    protected short imageOffsetX;

    /** Source Y offset inside the image sheet (slice origin). */
    protected short imageOffsetY;

    /** Image offsets used when the back layer is drawn clipped. */
    protected short imageShadowX;
    protected short imageShadowY;

    /** Per-frame clip dimensions. */
    protected short cellW;
    protected short cellH;

    /** Extra arguments passed to the text drawing calls. */
    protected short subtitleAnchor;
    protected short textAnchor;

    /** When false the element is hidden but not removed from its container. */
    protected boolean enabled = true;

    /** Animation frame of this element; the scene copies it to its cursor tile. */
    private short frameIndex;

    // -----------------------------------------------------------------------
    //  Accessors

    public final void setFrameIndex(int frame, int unused) { this.frameIndex = (short) frame; }
    public final int  getFrameIndex()                      { return frameIndex; }

    /**
     * Values are cast to short, so anything outside -32768..32767 wraps, for example 40000 becomes
     * -25536.
     */
    public final void setPosition(int x, int y) { posX = (short) x; posY = (short) y; }
    public final int  getX()                    { return posX; }
    public final int  getY()                    { return posY; }

    public final void setAnchorX(int val) { anchorX = (short) val; }
    public final int  getAnchorX()        { return anchorX; }

    public final void setAnchorY(int val) { anchorY = (short) val; }
    public final int  getAnchorY()        { return anchorY; }

    /**
     * text defaults to null, so this throws NullPointerException until setText has been called.
     */
    public final String getText() {
        return text.trim();
    }

    public final void setFrame(final Frame f) {
        // hasFrame is never cleared once set.
        hasFrame = true;
        frame    = f;
    }

    public final void enable()   { enabled = true; }
    public final void disable()  { enabled = false; }
    public final boolean isEnabled() { return enabled; }

    // -----------------------------------------------------------------------
    //  Rendering hooks (override in subclasses)
    // -----------------------------------------------------------------------

    /**
     * Draws the frame, then delegates to {@link #paintFront}.
     * Used for the focused element.
     */
    public final void drawOverlay(final Graphics g, int sceneOffX, int sceneOffY) {
        // The frame is drawn before paintFront so the element's content sits on top of it.
        if (hasFrame) {
            final Frame f   = frame;
            final int   ax  = posX + sceneOffX;
            final int   ay  = posY + sceneOffY;
            switch (f.drawType) {
                case 0:  // Solid colour fill
                    g.setColor(f.fillColor);
                    // The rectangle starts fillX/fillY before the element. For example, posX 20
                    // and fillX 4 start the fill at x 16.
                    g.fillRect(ax - f.fillX, ay - f.fillY, f.fillW, f.fillH);
                    break;
                case 2:  // Image frame with clip
                    g.setClip(ax, ay, 0, f.image.getHeight());
                    g.resetClip();
                    break;
                case 3:  // Animated cursor tile over image
                    if (f.cursor.getFrame() != 0) {
                        f.cursor.setFrame(0);
                    }
                    f.cursor.nextFrame();
                    f.cursor.draw(g, ax, ay);
                    break;
                case 4:  // Skin effect
                    // The skin is offset by subtracting effectX/effectY, in the same way as the
                    // solid fill.
                    f.effect.draw(g, ax - f.effectX, ay - f.effectY,
                                  f.effectW, f.effectH);
                    break;
            }
        }
        paintFront(g, sceneOffX, sceneOffY);
    }

    /**
     * When enabled, draws the frame's tint background, then delegates to {@link #paintBack}.
     */
    public final void drawUnderlay(final Graphics g, int sceneOffX, int sceneOffY) {
        // Disabled elements draw nothing here, neither the frame nor the content.
        if (enabled) {
            if (hasFrame) {
                final Frame  f   = frame;
                final int    ax  = posX + sceneOffX;
                final int    ay  = posY + sceneOffY;
                switch (f.drawType) {
                    case 0:  // Tint background colour
                        // Uses the same rectangle as the overlay fill, but only when a tint has
                        // been set.
                        if (f.tinted) {
                            g.setColor(f.tintColor);
                            g.fillRect(ax - f.fillX, ay - f.fillY, f.fillW, f.fillH);
                        }
                        break;
                    case 3:  // Animated cursor tile (also drawn in overlay for frontmost layer)
                        if (f.cursor.getFrame() != 0) {
                            f.cursor.setFrame(0);
                        }
                        f.cursor.nextFrame();
                        f.cursor.draw(g, ax, ay);
                        break;
                }
            }
            // Runs after the frame so the content covers the tint.
            paintBack(g, sceneOffX, sceneOffY);
        }
    }

    /** Draws the element with its back colour — called by {@link #drawUnderlay}. */
    public abstract void paintBack(Graphics g, int dx, int dy);

    /** Draws the element with its front colour — called by {@link #drawOverlay}. */
    public abstract void paintFront(Graphics g, int dx, int dy);
}
