/*
 * Runs one scene at a time, forwarding update and render only while active; setScene must come
 * before activation because both calls use the scene directly.
 */
package game.scene;

import RenroNex.Graphics;

public final class SceneManager {
	private Scene scene;
	private boolean active;

	public final void setActive(final boolean active) {
		this.active = active;
	}

	public final void setScene(final Scene scene) {
		scene.setManager(this);
		this.scene = scene;
	}

	public final void update() {
		if (!this.active) {
			return;
		}
		this.scene.update();
	}

	public final void render(final Graphics g) {
		if (!this.active) {
			return;
		}
		this.scene.render(g);
	}
}
