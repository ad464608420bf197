/*
 * A base UI node: a rectangle with an id, caption, colours, an optional FrameSkin and child
 * widgets. paint draws the widget's own face, either skinned or default, then draws the children
 * translated to its origin, so child positions are relative to the parent. One static focused
 * widget receives key events through the static dispatchers once root is set. Child widgets report
 * to their parent through notifyListener, which passes the event on to the parent's listener.
 */
package app.ui;

import RenroNex.Graphics;
import RenroNex.EventListener;
import RenroNex.Rectangle;

import java.util.Vector;

public class Widget extends Rectangle
{
    /**
     * Shared by every widget, so only one widget holds focus at a time. Key dispatch and focus
     * drawing both read it.
     */
    static Widget focused;
    /**
     * In this class root is only compared with null, and key dispatch is ignored until it is set.
     */
    public static Widget root;
    private boolean skinned;
    private EventListener listener;
    protected int id;
    /**
     * Children are kept in attach order, which is also paint order, so later ones draw on top.
     */
    private Vector children = new Vector(0);
    protected Widget parent;
    protected int color;
    protected int index;
    protected String caption;
    protected FrameSkin skin;
    public Widget()
    {
        super(0, 0);
    }
    public final void setId(int id)
    {
        this.id = id;
    }
    public final void setListener(EventListener listener)
    {
        this.listener = listener;
    }
    public static final void dispatchKeyPressed(int keyId)
    {
        if (root == null)
            return;
        if (focused != null)
            focused.onKeyPressed(keyId);
    }
    public static final void dispatchKeyReleased(int keyId)
    {
        if (root == null)
            return;
        if (focused != null)
            focused.onKeyReleased(keyId);
    }
    /**
     * Places the widget at left 0 and the given top, in the parent's coordinates, and resets color
     * to the default fill. It is not removed from any earlier parent, so attaching twice adds it
     * twice.
     */
    public final boolean attachTo(Widget newParent, int position, int x, int y, int width, int height)
    {
        parent = newParent;
        setBounds(0, y, width, height);
        newParent.children.addElement(this);
        color = Graphics.rgb(212, 208, 200);
        return true;
    }
    public final void setCaption(String text)
    {
        caption = text;
    }
    public final void setIndex(int idx)
    {
        index = idx;
    }
    /**
     * Values are cast to short, so anything outside -32768..32767 wraps.
     */
    public final void setBounds(int left, int top, int width, int height)
    {
        x = (short)left;
        y = (short)top;
        this.width = (short)width;
        this.height = (short)height;
    }
    /**
     * Takes focus from whichever widget had it, and the previous holder is not told.
     */
    public final boolean focus()
    {
        focused = this;
        return true;
    }
    public final void paintChildren(Graphics g)
    {
        int s = children.size();
        for (int i = 0; i < s; i++)
        {
            ((Widget)children.elementAt(i)).paint(g);
        }
    }
    public void onKeyPressed(int key)
    {
    }
    public void onKeyReleased(int key)
    {
    }
    /**
     * Draws the widget's own face first, then translates to its origin so child bounds are read
     * relative to this widget, and translates back.
     */
    public final void paint(Graphics g)
    {
        if (!skinned)
            paintDefault(g);
        else
            paintSkin(g);
        g.translate(x, y);
        paintChildren(g);
        g.translate(-x, -y);
    }
    /**
     * A null skin returns the widget to default painting, which keeps skin non-null whenever
     * skinned is true.
     */
    public final void setSkin(FrameSkin newSkin)
    {
        if (newSkin == null)
        {
            skin = null;
            skinned = false;
            return;
        }

        skin = newSkin;
        skinned = true;
    }
    public void paintSkin(Graphics g)
    {
        g.save();
        {
            // Fill slot 1 always fills with the skin's first colour slot.
            skin.drawWithFill(g, x, y, width, height, 1);
        }

        g.restore();
    }
    /**
     * Fills the bounds with color. When focused, it outlines the bounds and leaves stroke style 1
     * and colour 0 set afterwards.
     */
    public void paintDefault(Graphics g)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);

        if (focused == this)
        {
            g.setStrokeStyle(1);
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }
    /**
     * Does nothing when no listener is set. The listener receives this widget's id, not the
     * sender's id.
     */
    public final void notifyListener(Widget w, int action, int key, int value)
    {
        if (listener == null)
            return;
        listener.onEvent(id, action, key, value);
    }
    /**
     * Raised puts the light lines top and left and the dark lines bottom and right, and sunken
     * swaps them. The outer bottom and right lines sit at x+w and y+h, so the bevel covers w+1 by
     * h+1 pixels.
     */
    public static void drawBevel(Graphics graphics, int x, int y, int w, int h, boolean raised)
    {
        if (raised)
        {
            graphics.setColor(Graphics.rgb(255, 255, 255));
            graphics.drawLine(x, y, x + w - 1, y);
            graphics.drawLine(x, y, x, y + h - 1);
            graphics.setColor(Graphics.rgb(64, 64, 64));
            graphics.drawLine(x + w, y, x + w, y + h);
            graphics.drawLine(x, y + h, x + w, y + h);
            graphics.setColor(Graphics.rgb(128, 128, 128));
            graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
            graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
            graphics.setColor(Graphics.rgb(212, 208, 200));
            graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
        else
        {
            graphics.setColor(Graphics.rgb(64, 64, 64));
            graphics.drawLine(x, y, x, y + h - 1);
            graphics.drawLine(x, y, x + w - 1, y);
            graphics.setColor(Graphics.rgb(255, 255, 255));
            graphics.drawLine(x + w, y, x + w, y + h);
            graphics.drawLine(x, y + h, x + w, y + h);
            graphics.setColor(Graphics.rgb(128, 128, 128));
            graphics.drawLine(x + 1, y + 1, x + 1, y + h - 2);
            graphics.drawLine(x + 1, y + 1, x + w - 2, y + 1);
            graphics.setColor(Graphics.rgb(212, 208, 200));
            graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
            graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
            graphics.fillRect(x + 2, y + 2, w - 2, h - 2);
        }
    }
}
