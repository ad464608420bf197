package scene2;

import RenroNex.GameImage;
import RenroNex.Sprite;
import app.ui.FrameSkin;

/**
 * A frame drawn behind an entity: a solid fill or a skin effect.
 */
public final class Frame {

    Sprite cursor;

    GameImage image;
    private GameImage imgB;
    private GameImage imgC;

    /**
     * Frame variant:
     *   0 = solid fill,
     *   4 = skin effect.
     */
    short drawType;

    /** Fill rectangle used for drawType 0. */
    short fillX;
    short fillY;
    short fillW;
    short fillH;

    /** Solid fill colour (used when drawType == 0). */
    int fillColor;

    /** Fill colour used when the entity is drawn as an underlay. */
    int tintColor;

    /** True if {@code tintColor} should be drawn via the tint layer. */
    boolean tinted;

    /** Optional skin effect. */
    FrameSkin effect;

    /** Origin offset and size applied to the skin effect. */
    short effectX;
    short effectY;
    short effectW;
    short effectH;

    /** Configures a skin effect. */
    public final void setEffect(final FrameSkin effect, int x, int y, int w, int h) {
        this.effect  = effect;
        effectX      = (short) x;
        effectY      = (short) y;
        effectW      = (short) w;
        effectH      = (short) h;
        // Type 4 is drawn only by drawOverlay. drawUnderlay has no case for it.
        drawType     = 4;
    }

    /** Convenience: set a solid fill and its rectangle. */
    public final void setFill(int color, int x, int y, int w, int h) {
        fillColor = color;
        fillX     = (short) x;
        fillY     = (short) y;
        fillW     = (short) w;
        fillH     = (short) h;
        drawType  = 0;
        // setFill clears the tint, so setTint must be called after setFill to take effect.
        tinted    = false;
    }

    /**
     * Leaves drawType unchanged. The tint is only used when drawType is 0.
     */
    public final void setTint(int color) {
        tintColor   = color;
        tinted      = true;
    }

    /**
     * Only drops references. Nothing held here is released.
     */
    public final void release() {
        cursor = null;
        image  = null;
        imgB   = null;
        imgC   = null;
        if (effect != null) {
            effect = null;
        }
    }
}
