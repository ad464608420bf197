package scene2;

import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import app.menu.GraphicsUtil;
import app.menu.MainGame;

/**
 * A text label with an optional clipped image and digit text.
 */
public final class Label {

    /** True when {@code image} contains a valid source bitmap for the icon frame. */
    private boolean hasImage;

    /** Source image. */
    private GameImage image;

    /** Source X and Y offset of the icon slice within {@code image}. */
    private short imageOffsetX;
    private short imageOffsetY;

    /** Width/height of the clipped icon region (set by {@code setImage}). */
    private short boxW;
    private short boxH;

    /** Label position. */
    private short x;
    private short y;

    /** Position of the text and digits drawn with the image. */
    private short textX;
    private short textY;

    /** Text drawn with the image, and digit text (null = none). */
    private String text    = "";
    private String iconText = null;

    /** Text drawn at the label position when there is no image. */
    private String altText = "";

    private int fontSize   = 0;

    /** Text colour. */
    private int textColor;

    /** Wrap width for the text; 0 draws it unwrapped. */
    private short wrapWidth;
    public boolean visible = true;

    /**
     * Also moves the text position. Call setTextPosition after this to place the text separately.
     */
    public final void setPosition(int x2, int y2) {
        x = (short) x2;
        y = (short) y2;

        this.textX = (short) x2;
        this.textY = (short) y2;
    }

    public final void setTextPosition(int x2, int y2) {
        this.textX = (short) x2;
        this.textY = (short) y2;
    }
    public final void setImage(GameImage img, int xx, int yy, int x2, int y2) {
    	// From here on, draw() takes the image branch and stops drawing altText.
    	this.hasImage = true;
        this.image = img;
        
        this.imageOffsetX = (short)xx;
        this.imageOffsetY = (short)yy;
      
        this.boxW = (short)x2;
        this.boxH = (short)y2;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
    public final void setAltText(final String midText) {
        this.altText = midText;
    }

    public final void setTextColor(int i) {
        this.textColor = i;
    }

    public final void setWrapWidth(final int width) {
        this.wrapWidth = (short)width;
    }
    public final void setText(final String str) {
       
        this.text = str;
        
    }

    public final void setIconText(final String s) {
        this.iconText = s;
    }
    /**
     * The image branch draws the image, the digits and text at textX/textY. The other branch draws
     * altText at x/y and the digits at textX/textY.
     */
    public final void draw(final Graphics g, int dx, int dy) {
        if (this.hasImage) {
          
            if (this.boxW > 0 && this.boxH > 0) {
                g.setClip(this.x + dx, this.y + dy, this.boxW, this.boxH);
            }
            g.drawImage(this.image, this.x - this.imageOffsetX + dx, this.y - this.imageOffsetY + dy, 0);
            // The full-screen clip is restored even when no clip was set above.
            g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
            if (this.iconText != null) {
                GraphicsUtil.drawDigits(MainGame.numberImage, g, this.iconText, this.textX + dx, this.textY + dy, 7, 9);
            }
            // text starts as "", so this only skips when it has been set to null.
            if (this.text != null) {
                g.setColor(this.textColor);
                // wrapWidth 0 draws one unwrapped line. Any other value is used as the wrap width.
                if (this.wrapWidth == 0) {
                    g.drawString(this.text, this.textX + dx, this.textY + dy, 0);
                }else{
                    GraphicsUtil.drawWrappedText(g, this.text, this.textX + dx, this.textY + dy, this.wrapWidth, 0);
                }
            }
        }else{
            // The colour is set before the null check, so it stays set even when altText is null.
            g.setColor(this.textColor);
            if (this.altText != null) {
                if (this.wrapWidth == 0) {
                    g.drawString(this.altText, this.x + dx, this.y + dy, 0);
                }else{
                    GraphicsUtil.drawWrappedText(g, this.altText, this.x + dx, this.y + dy, this.wrapWidth, 0);
                }
            }
            if (this.iconText != null) {
                GraphicsUtil.drawDigits(MainGame.numberImage, g, this.iconText, this.textX + dx, this.textY + dy, 7, 9);
            }
        }
    }

   
}
