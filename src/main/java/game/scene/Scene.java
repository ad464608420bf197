package game.scene;

import RenroNex.Graphics;

/**
 * Base for managed scenes; SceneManager injects itself through setManager, so a scene can
 * deactivate it.
 */
public abstract class Scene {
	protected SceneManager manager;

	public final void setManager(final SceneManager manager) {
		this.manager = manager;
	}

	public abstract void update();

	public abstract void render(Graphics g);
}
