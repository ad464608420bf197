/*
 * Draws the battle backdrop: a background image loaded from the static shiwaiPath, an optional
 * animated sprite chosen by the static bgSpxName and bgSpxImage fields, and an 80-pixel framed bar
 * along the bottom of the screen. loadBackground has to run before draw, because it sets the image
 * and the starting offsets. setShaking makes the next draw move the background up or down. release
 * drops the images and the bar, so the panel can't be drawn again and a new one must be built.
 */
package battle;

import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.Sprite;
import RenroNex.StringUtil;
import app.menu.MapScene;
import app.menu.MainGame;
import app.ui.FrameSkin;

public final class FightPanel {
    private GameImage bgImage;
    private GameImage frameImage;
    private FrameSkin bottomBar;
    private int drawX;
    private int drawY;
    /**
     * Restored into drawX, not drawY, when a shake ends; it is 0 after loadBackground.
     */
    private int prevDrawY;
    private int targetY;
    private int frameCount;
    private boolean shaking;
    public static String shiwaiPath = "/fightUI/shiwai.png";
    public static String ywkuangPath = "/fightUI/ywkuang.png";
    public static String bgSpxName = "";
    public static String bgSpxImage = "";
    private Sprite infoSprite = null;
    private String loadedPath;

    public FightPanel() {
        bottomBar = new FrameSkin(MainGame.frameSkin);
        frameImage = MainGame.fightBackground;
    }

    public final void loadBackground() {
        // The image is reloaded only when shiwaiPath has changed since the last load, so calling
        // this again for the same path keeps the cached image.
        if (!FightPanel.shiwaiPath.equals(loadedPath)) {
            bgImage = null;
            bgImage = StringUtil.loadImage(FightPanel.shiwaiPath);
            loadedPath = shiwaiPath;
        }
        System.out.println(" bgSpxSprite   " + bgSpxName);
        // An empty bgSpxName means no sprite; otherwise the sprite is rebuilt on every call.
        if (bgSpxName.equals("")) {
            infoSprite = null;
        } else {
            infoSprite = MapScene.createSprite(bgSpxName, bgSpxImage);
        }
        drawX = 0;
        // drawY and targetY both start at -2, so the background rests two pixels above the screen
        // top.
        drawY = -2;
        prevDrawY = 0;
        targetY = -2;
    }

    public final void release() {
        bgImage = null;
        frameImage = null;
        bottomBar.releaseImage();
        bottomBar = null;
        infoSprite = null;
    }

    public final void draw(Graphics g) {
        g.drawImage(bgImage, drawX, drawY, 0);
        if (infoSprite != null) {
            infoSprite.nextFrame();
            // The sprite moves one frame per draw call and sits 90 pixels below the background's
            // current top, so it shakes with it.
            infoSprite.draw(g, 10, drawY + 90);
        }
        // The bar is 80 pixels tall at the bottom of the screen, and frameImage is inset 4 pixels
        // inside it.
        int bottomY = Game.getScreenHeight() - 80;
        g.drawImage(frameImage, 4, bottomY + 4, 0);
        bottomBar.drawWithFill(g, 0, bottomY, Game.getScreenWidth(), 80, 0);
        // while shaking, the background jumps two pixels up and down around its resting offset
        if (shaking) {
            ++frameCount;
            // With targetY -2, even frames draw at 0 and odd frames at -4; the new offset shows on
            // the next draw.
            if (frameCount % 2 == 0) {
                drawY = targetY + 2;
            } else {
                drawY = targetY - 2;
            }
        } else if (drawY != targetY) {
            drawX = prevDrawY;
            drawY = targetY;
        }
        // Cleared after every draw, so setShaking(true) has to be called each frame to keep the
        // shake going.
        shaking = false;
    }

    public final void setShaking(boolean shaking) {
        this.shaking = shaking;
    }
}
