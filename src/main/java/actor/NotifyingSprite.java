package actor;

import app.menu.MapScene;

/**
 * 带通知的移动精灵 — 每次更新时通知场景箭头跟随，用于剧情场景中某些移动角色
 */
public final class NotifyingSprite extends MovingSprite {
	private MapScene listener2;

	public final void setListener(MapScene arrowHandler) {
		this.listener2 = arrowHandler;
	}

	@Override
	public final void update() {
		if (!this.visible) return;
		super.update();
		// The listener must be set before a visible sprite updates; it runs after movement, so it
		// sees the new position.
		this.listener2.moveArrow(this);
	}
}
