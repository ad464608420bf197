/*
 * Variant of the column wipe that turns the background off on creation and draws count pairs of
 * horizontal strips retracting in opposite directions; timing and completion come from the
 * inherited update.
 */
package game.scene;

import app.menu.MainGame;
import RenroNex.Graphics;

public final class DoubleProgressScene extends ProgressScene {
	public DoubleProgressScene() {
		super();
		MainGame.setBackground(false);
	}

	@Override
	public final void render(final Graphics g) {
		g.resetClip();
		g.setColor(Graphics.WIPE_COLOR);
		for (int i = 0; i < this.count; ++i) {
			g.fillRect(0, (i << 1) * this.height, this.cellWidth - this.seconds, this.height);
		}
		for (int i = 0; i < this.count; ++i) {
			g.fillRect(this.seconds, (i << 1) * this.height + this.height, this.cellWidth - this.seconds,
					this.height);
		}
	}
}
