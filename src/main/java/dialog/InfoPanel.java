package dialog;

import RenroNex.Graphics;
import app.ui.Widget;

/**
 * A caption bar shown for a while: setIndex gives the number of frames (update calls) it stays.
 * It is drawn through its skin (setSkin).
 */
public final class InfoPanel extends Widget {

    public InfoPanel(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public final void update() {
        if (index > 0) {
            index--;
        }
    }

    public final void paintSkin(Graphics g) {
        if (index > 0) {
            super.paintSkin(g);
            g.setColor(0xFFFFFF);
            g.drawString(caption, x + width / 2, y + 6, 17);
        }
    }
}
