package app.menu;

import RenroNex.Game;
import RenroNex.Graphics;
import script.Interpreter;

import javax.microedition.lcdui.Font;

/**
 * A short message in a framed box in the middle of the screen. MainGame closes it after duration
 * ms, or (duration 0) on a key once interval ms have passed, and then resumes listener.
 */
public final class MessageBox {

    private static final int TEXT_WIDTH = 180;

    public boolean visible;
    public long startTime;
    public int duration;
    public int interval;
    public Interpreter listener;
    private String[] lines;

    public final void show(String text, int duration, int interval) {
        lines = GraphicsUtil.wrapLines(text, TEXT_WIDTH);
        this.duration = duration;
        this.interval = interval;
        startTime = System.currentTimeMillis();
        visible = true;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        Font font = Font.getFont(0, 0, 8);
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, font.stringWidth(lines[i]));
        }
        w += 24;
        int h = lines.length * font.getHeight() + 16;
        int x = (Game.getScreenWidth() - w) / 2;
        int y = (Game.getScreenHeight() - h) / 2;
        MainGame.menuSkin.drawWithFill(g, x, y, w, h, 1);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], Game.getScreenWidth() / 2, y + 8 + i * font.getHeight(), 17);
        }
    }
}
