/*
 * Column wipe scene: each update adds speedOffset to elapsed and derives a pixel offset, seconds,
 * from it, and render draws count columns that shrink by that offset until the scene ends.
 */
package game.scene;

import app.menu.MainGame;
import RenroNex.Graphics;

public class ProgressScene extends Scene {
	protected int count;
	protected int cellWidth;
	protected int height;
	protected int speedOffset;
	protected int elapsed;
	protected int seconds;
	protected int mode;

	public final void setCount(final int count) {
		this.count = count;
	}

	public final void configure(final int cellWidth, final int height, final int mode) {
		this.cellWidth = cellWidth;
		this.height = height;
		this.mode = mode;
	}

	public final void setSpeedOffset(final int speed) {
		// The 7000 base means speed 0 advances 7 pixels per update, since seconds is elapsed/1000.
		this.speedOffset = speed + 7000;
	}

	@Override
	public void update() {
		this.elapsed += this.speedOffset;
		this.seconds = this.elapsed / 1000;
		if (this.mode == 0) {
			// E.g. cellWidth 240 and speed 0: seconds reaches 245, above 241, on the 35th update,
			// which deactivates the manager.
			if (this.seconds > this.cellWidth + 1) {
				this.manager.setActive(false);
				MainGame.scriptContext.setRunning(true);
				MainGame.dialogueActive = false;
			}
		} else if (this.seconds > this.height + 1) {
			this.manager.setActive(false);
			MainGame.scriptContext.setRunning(true);
			MainGame.dialogueActive = false;
		}
	}

	public void render(final Graphics g) {
		g.resetClip();
		g.setColor(Graphics.WIPE_COLOR);
		for (int i = 0; i < this.count; ++i) {
			g.fillRect(i * this.cellWidth, 0, this.cellWidth - this.seconds, this.height);
		}
	}
}
