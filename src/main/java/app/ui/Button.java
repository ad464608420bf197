/*
 * A widget button driven by the focused-widget key dispatch, reporting to its parent's listener.
 * One pair of key codes sets a pressed flag and sends a click when released, while two other pairs
 * send events only when not pressed. It paints through the skin or as a bevel. While pressed it
 * switches to the pressed look and shifts the caption one pixel right and down.
 */
package app.ui;

import RenroNex.Game;
import RenroNex.Graphics;

public final class Button extends Widget
{
    /**
     * Holds 0 when idle and 1 while a press key is held. The paint code branches on exactly these
     * two values.
     */
    private int pressed;
    public Button()
    {
    }
    /**
     * Press keys only set the flag, and the click is sent on release. The other two key pairs send
     * action 1 with key 2 or 3 at once, and are ignored while a press key is held.
     */
    public final void onKeyPressed(int key)
    {
        // The parent's listener receives the parent's id, with this button's id as the value.
        // parent must be set by attachTo before keys arrive.
        if (Game.getKeyCode(16) == key || Game.getKeyCode(5) == key)
            pressed = 1;
        else if (Game.getKeyCode(13) == key || Game.getKeyCode(8) == key)
            if (pressed == 0)
                parent.notifyListener(this, 1, 2, id);
            else;
        else if (Game.getKeyCode(12) == key || Game.getKeyCode(2) == key)
            if (pressed == 0)
                parent.notifyListener(this, 1, 3, id);
    }
    /**
     * Only releasing a press key while pressed clears the flag and sends action 2, so a release
     * without a matching press sends nothing.
     */
    public final void onKeyReleased(int key)
    {
        if ((Game.getKeyCode(16) == key && pressed != 0) || (Game.getKeyCode(5) == key && pressed != 0))
        {
            pressed = 0;
            parent.notifyListener(this, 2, 1, id);
        }
    }
    private void paintLabel(Graphics g)
    {
        // On the skin path the caption sits 5 pixels below the top, while paintDefault centres it
        // vertically.
        int cx = x + width / 2;
        int cy = y + 5;
        if (pressed == 1)
        {
            cx++;
            cy++;
        }
        int col = g.getColor();
        if (focused == this)
            g.setColor(-1222);
        else
            g.setColor(index);
        g.drawString(caption, cx, cy, 17);
        g.setColor(col);
    }
    public final void paintSkin(Graphics g)
    {
        if (pressed == 0)
        {
            super.paintSkin(g);
            paintLabel(g);
        }
        else if (pressed == 1)
        {
            // When pressed, Widget.paintSkin is bypassed and the skin is drawn directly with fill
            // slot 1.
            skin.drawWithFill(g, x, y, width, height, 1);
            paintLabel(g);
        }
    }
    public final void paintDefault(Graphics g)
    {
        g.setColor(color);
        if (pressed == 0)
        {
            Widget.drawBevel(g, x, y, width, height, true);
        }
        else if (pressed == 1)
        {
            Widget.drawBevel(g, x, y, width, height, false);
        }
        // The focus rectangle is inset by 3 pixels and hidden while pressed. Stroke and colour are
        // put back so the caption starts from the colour in use before.
        if (focused == this && pressed != 1)
        {
            int oldStroke = g.getStrokeStyle();
            int oldColor = g.getColor();
            g.setStrokeStyle(1);
            g.setColor(0);
            g.drawRect(x + 3, y + 3, width - 7, height - 7);
            g.setColor(oldColor);
            g.setStrokeStyle(oldStroke);
        }
        int cx = x + width / 2;
        // For example, height 20 puts the caption line at y+15.
        int cy = y + height / 2 + 5;
        if (pressed == 1)
        {
            cx++;
            cy++;
        }
        int previousColor = g.getColor();
        g.setColor(index);
        g.drawString(caption, cx, cy, 1 | Graphics.BASELINE);
        g.setColor(previousColor);
        g.translate(x, y);
        paintChildren(g);
        g.translate(-x, -y);
    }
}
