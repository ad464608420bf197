package dialog;

import RenroNex.Config;
import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.EventListener;
import RenroNex.Sprite;
import RenroNex.StringUtil;
import app.menu.GraphicsUtil;
import app.menu.MainGame;
import app.ui.FrameSkin;
import script.CommandListener;

import javax.microedition.lcdui.Font;

/**
 * The dialogue box: text typed out page by page, an optional list of options and a portrait
 * standing on the box. Fire completes a page, turns to the next, and on the last page closes the
 * box; the chosen option (0 without options) goes to the EventListener as onEvent(10, choice,
 * 1, 0).
 * Its .ini holds the FrameSkin keys of the frame and X, Y, WIDTH, HEIGHT (the box) and COLOR
 * (text colour, decimal RGB).
 */
public final class Dialogue {

    private static final int INSET = 8;

    /** The host's command handler; the box sends it nothing of its own. */
    private CommandListener listener;
    private EventListener eventListener;
    private FrameSkin skin;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int textColor;

    /** Frames each page ignores the keys, and characters typed per frame (0 or less: at once). */
    private int delay;
    private int speed;

    private boolean hidden = true;
    private String[] lines = new String[0];
    private int page;
    /** Characters of the page shown so far, and frames left before keys count. */
    private int shown;
    private int wait;
    private String[] options;
    private int cursor;
    private GameImage portraitImage;
    private Sprite portraitSprite;

    public final void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public final void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public final void load(String path) {
        skin = new FrameSkin();
        skin.load(path);
        Config cfg = new Config(path, null);
        boxW = cfg.getInt("WIDTH", Game.getScreenWidth());
        boxH = cfg.getInt("HEIGHT", 80);
        boxX = cfg.getInt("X", 0);
        boxY = cfg.getInt("Y", Game.getScreenHeight() - boxH);
        textColor = cfg.getInt("COLOR", 0xFFFFFF);
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /** True hides the box, false shows it. */
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final void setText(String text) {
        lines = GraphicsUtil.wrapLines(text, boxW - 2 * INSET);
    }

    /** Options separated by '|'. */
    public final void setOption(String text) {
        options = StringUtil.split(text, '|');
        cursor = 0;
    }

    public final void setPortrait(GameImage image) {
        portraitImage = image;
        portraitSprite = null;
    }

    public final void setPortrait(Sprite sprite) {
        portraitSprite = sprite;
        portraitImage = null;
    }

    /** Opens the box on the first page, without options. */
    public final void clear() {
        page = 0;
        shown = 0;
        wait = delay;
        options = null;
        cursor = 0;
    }

    private int linesPerPage() {
        int n = (boxH - 2 * INSET) / Font.getFont(0, 0, 8).getHeight();
        return n > 0 ? n : 1;
    }

    private boolean lastPage() {
        return (page + 1) * linesPerPage() >= lines.length;
    }

    private int pageLength() {
        int n = 0;
        for (int i = page * linesPerPage(); i < lines.length && i < (page + 1) * linesPerPage(); i++) {
            n += lines[i].length();
        }
        return n;
    }

    private boolean pageShown() {
        return speed <= 0 || shown >= pageLength();
    }

    public final void update() {
        if (hidden) {
            return;
        }
        if (portraitSprite != null) {
            portraitSprite.nextFrame();
        }
        boolean pageShown = pageShown();
        if (!pageShown) {
            shown += speed;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        if (pageShown && lastPage() && options != null) {
            if (Game.isKeyPressed(8200)) {
                cursor = cursor == 0 ? options.length - 1 : cursor - 1;
            } else if (Game.isKeyPressed(16896)) {
                cursor = cursor == options.length - 1 ? 0 : cursor + 1;
            }
        }
        if (!Game.isKeyPressed(131136)) {
            return;
        }
        if (!pageShown) {
            shown = pageLength();
        } else if (!lastPage()) {
            page++;
            shown = 0;
            wait = delay;
        } else {
            hidden = true;
            MainGame.dialogueActive = false;
            eventListener.onEvent(10, options != null ? cursor : 0, 1, 0);
        }
    }

    public final void render(Graphics g) {
        if (hidden) {
            return;
        }
        if (portraitImage != null) {
            g.drawImage(portraitImage, boxX + INSET, boxY, 36);
        } else if (portraitSprite != null) {
            portraitSprite.draw(g, boxX + INSET, boxY);
        }
        skin.drawWithFill(g, boxX, boxY, boxW, boxH, 1);
        int lineHeight = Font.getFont(0, 0, 8).getHeight();
        int left = pageShown() ? Integer.MAX_VALUE : shown;
        g.setColor(textColor);
        int first = page * linesPerPage();
        for (int i = first; i < lines.length && i < first + linesPerPage() && left > 0; i++) {
            String line = lines[i].length() > left ? lines[i].substring(0, left) : lines[i];
            g.drawString(line, boxX + INSET, boxY + INSET + (i - first) * lineHeight, 20);
            left -= line.length();
        }
        if (pageShown() && lastPage() && options != null) {
            Font font = Font.getFont(0, 0, 8);
            int w = 0;
            for (int i = 0; i < options.length; i++) {
                w = Math.max(w, font.stringWidth(options[i]));
            }
            w += 2 * INSET;
            int h = options.length * lineHeight + 2 * INSET;
            int x = boxX + boxW - w;
            int y = boxY - h;
            skin.drawWithFill(g, x, y, w, h, 1);
            for (int i = 0; i < options.length; i++) {
                g.setColor(i == cursor ? 0xFFFF00 : textColor);
                g.drawString(options[i], x + INSET, y + INSET + i * lineHeight, 20);
            }
        }
    }
}
