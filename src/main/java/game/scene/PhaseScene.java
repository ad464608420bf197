/*
 * Two-phase wipe that closes bars in from opposite edges and later opens them out again. setPhase
 * picks the direction: phase 0 starts empty and grows, phase 1 starts fully covered and shrinks.
 * mode selects horizontal-moving bars (0), vertical-moving bars (1) or both (2). update moves
 * elapsed by speedOffset and, once the bars pass the closed or open limit, deactivates the manager
 * and resumes the script.
 */
package game.scene;

import app.menu.MainGame;
import RenroNex.Graphics;

public final class PhaseScene extends ProgressScene {
	private int phase;

	/**
	 * Call this before updates begin, since phase decides both the start value of elapsed and
	 * which way update moves it.
	 */
	public final void setPhase(final int phase) {
		this.phase = phase;
		if (this.phase == 0) {
			this.elapsed = 0;
		} else if (this.phase == 1) {
			MainGame.setBackground(false);
			if (this.mode == 0) {
				// Half the width in thousandths, so the bars start meeting at the centre:
				// cellWidth 240 gives elapsed 120000, and two 120-pixel bars cover the screen.
				this.elapsed = this.cellWidth * 1000 / 2;
			} else if (this.mode == 1) {
				this.elapsed = this.height * 1000 / 2;
			} else if (this.mode == 2) {
				this.elapsed = this.height * 1000 / 2;
			}
		}
	}

	@Override
	public final void update() {
		if (this.phase == 0) {
			this.elapsed += this.speedOffset;
			this.seconds = this.elapsed / 1000;
			if (this.mode == 0) {
				// The extra 2 lets the bars run just past the centre before finishing; the
				// background is restored only on this closing path.
				if (this.seconds > this.cellWidth / 2 + 2) {
					this.manager.setActive(false);
					MainGame.scriptContext.setRunning(true);
					MainGame.setBackground(true);
					MainGame.dialogueActive = false;
				}
			} else if (this.mode == 1) {
				if (this.seconds > this.height / 2 + 2) {
					this.manager.setActive(false);
					MainGame.scriptContext.setRunning(true);
					MainGame.setBackground(true);
					MainGame.dialogueActive = false;
				}
			} else if (this.mode == 2) {
				if (this.seconds > this.height / 2 + 2) {
					this.manager.setActive(false);
					MainGame.scriptContext.setRunning(true);
					MainGame.setBackground(true);
					MainGame.dialogueActive = false;
				}
			}
		} else if (this.phase == 1) {
			this.elapsed -= this.speedOffset;
			this.seconds = this.elapsed / 1000;
			// Integer division truncates toward zero, so this needs elapsed at or below -3000.
			if (this.seconds < -2) {
				this.manager.setActive(false);
				MainGame.scriptContext.setRunning(true);
				MainGame.dialogueActive = false;
			}
		}
	}

	@Override
	public final void render(final Graphics g) {
		g.resetClip();
		g.setColor(Graphics.WIPE_COLOR);
		if (this.mode == 0) {
			// Each edge bar is seconds wide, followed by a 7-pixel and a 3-pixel stripe a few
			// pixels further in.
			g.fillRect(0, 0, seconds, this.height);
			g.fillRect(seconds + 5, 0, 7, this.height);
			g.fillRect(seconds + 15, 0, 3, this.height);
			g.fillRect(this.cellWidth - seconds - 12, 0, 7, this.height);
			g.fillRect(this.cellWidth - seconds - 18, 0, 3, this.height);
			g.fillRect(this.cellWidth - seconds, 0, seconds, this.height);
		} else if (this.mode == 1) {
			g.fillRect(0, 0, this.cellWidth, seconds);
			g.fillRect(0, seconds + 5, this.cellWidth, 7);
			g.fillRect(0, seconds + 15, this.cellWidth, 3);
			g.fillRect(0, this.height - seconds - 12, this.cellWidth, 7);
			g.fillRect(0, this.height - seconds - 18, this.cellWidth, 3);
			g.fillRect(0, this.height - seconds, this.cellWidth, seconds);
		} else if (this.mode == 2) {
			// The horizontal-moving bars use elapsed/800 and so move 1.25 times as fast as the
			// vertical-moving ones using elapsed/1000; the local hides the field of the same name.
			final int seconds = this.elapsed / 800;
			final int c = this.elapsed / 1000;
			g.fillRect(0, 0, seconds, this.height);
			g.fillRect(seconds + 5, 0, 7, this.height);
			g.fillRect(seconds + 15, 0, 3, this.height);
			g.fillRect(this.cellWidth - seconds - 12, 0, 7, this.height);
			g.fillRect(this.cellWidth - seconds - 18, 0, 3, this.height);
			g.fillRect(this.cellWidth - seconds, 0, seconds, this.height);
			g.fillRect(0, 0, this.cellWidth, c);
			g.fillRect(0, c + 5, this.cellWidth, 7);
			g.fillRect(0, c + 15, this.cellWidth, 3);
			g.fillRect(0, this.height - c - 12, this.cellWidth, 7);
			g.fillRect(0, this.height - c - 18, this.cellWidth, 3);
			g.fillRect(0, this.height - c, this.cellWidth, c);
		}
	}
}
