package actor;

import app.menu.MapScene;

/**
 * 带通知的移动精灵 — 每次更新时通知场景箭头跟随，用于剧情场景中某些移动角色
 */
public final class NotifyingSprite extends MovingSprite {
	private MapScene map;

	public final void setMap(MapScene map) {
		this.map = map;
	}

	@Override
	public final void update() {
		if (!this.visible) return;
		super.update();
		// The map must be set before a visible sprite updates; it runs after movement, so it
		// sees the new position.
		this.map.moveArrow(this);
	}
}
