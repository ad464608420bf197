/*
 * Loops a sprite through a list of tile waypoints, one tile at a time, and returns to the first
 * waypoint after the last. It reuses MovingSprite's accumulator stepping but not its route
 * strings. update advances the animation and then, by state, either steps toward the pixel target
 * (1) or picks the next tile (3); any other state only animates. The map must be set and a route
 * given through setCycleRoute before beginCycleRoute starts it.
 */
package actor;

import RenroNex.Log;

import app.menu.MapScene;

import script.Interpreter;

/**
 * 循环路线精灵 — 按预设路线在地图格子之间循环移动，到达终点后自动回到起点
 */
public final class RouteSprite extends MovingSprite {
	private MapScene map;
	public int[][] route;     // 路线坐标列表
	public int routeIndex;    // 当前路线序号
	public int returnFrame;   // returnRoute 时恢复的动作
	public int state;         // 1:正在移动, 2:暂停, 3:选择下一步

	public final void setMap(MapScene map) {
		this.map = map;
	}

	public final void setState(int state) {
		this.state = state;
	}

	@Override
	public final void update() {
		if (!super.isVisible()) return;
		super.sprite.nextFrame();
		switch (this.state) {
			case 1: {
				// The state is set to 3 before choosing, so if the next tile is occupied the
				// choice is retried every frame until the tile frees up.
				if (super.atTarget()) {
					this.state = 3;
					this.resetAccum();
					this.parseRouteStep();
					break;
				}
				super.accumulate();
				super.stepTowardTarget();
				break;
			}
			case 3: {
				this.parseRouteStep();
				break;
			}
		}
	}

	/** 解析路线中的下一个目标坐标 — 先走 X 再走 Y，到达终点后回到起点 */
	private void parseRouteStep() {
		// Wraps back to the first waypoint once the last one has been passed.
		if (this.routeIndex > this.route.length - 1) {
			this.routeIndex = 0;
		}
		// 逐步移动方向：先 X 后 Y
		if (super.getTileX() < this.route[this.routeIndex][0]) {
			if (this.map.isNotOccupied(super.getTileX() + 1, super.getTileY())) {
				this.setTile(super.getTileX() + 1, super.getTileY());
				this.setTarget(super.getTileX() * super.tileWidth + 8,
						super.getTileY() * super.tileHeight + 16);
				this.setFrame(7);
				this.state = 1;
				return;
			}
		} else if (super.getTileX() > this.route[this.routeIndex][0]) {
			if (this.map.isNotOccupied(super.getTileX() - 1, super.getTileY())) {
				this.setTile(super.getTileX() - 1, super.getTileY());
				this.setTarget(super.getTileX() * super.tileWidth + 8,
						super.getTileY() * super.tileHeight + 16);
				this.setFrame(5);
				this.state = 1;
				return;
			}
		} else if (super.getTileY() < this.route[this.routeIndex][1]) {
			if (this.map.isNotOccupied(super.getTileX(), super.getTileY() + 1)) {
				this.setTile(super.getTileX(), super.getTileY() + 1);
				this.setTarget(super.getTileX() * super.tileWidth + 8,
						super.getTileY() * super.tileHeight + 16);
				this.setFrame(4);
				this.state = 1;
				return;
			}
		} else if (super.getTileY() > this.route[this.routeIndex][1]) {
			if (this.map.isNotOccupied(super.getTileX(), super.getTileY() - 1)) {
				this.setTile(super.getTileX(), super.getTileY() - 1);
				this.setTarget(super.getTileX() * super.tileWidth + 8,
						super.getTileY() * super.tileHeight + 16);
				this.setFrame(6);
				this.state = 1;
				return;
			}
		} else {
			// 到达当前路线点，前往下一个
			++this.routeIndex;
			this.parseRouteStep();
		}
	}

	@Override
	public final void onCommand(Interpreter handler, String command) {
		Log.log(new StringBuffer().append("ROute:").append(command).toString());
		super.onCommand(handler, command);
		if (command.equals("setCycleRoute")) {
			int length;
			// Scripts push each waypoint's x then y, in order, then the count; popping fills the
			// array from the end. Pushing 2, 3, 5, 3, 2 gives route[0] = (2, 3) and route[1] = (5,
			// 3). A count under 2 is logged and the old route is kept.
			if ((length = handler.popInt()) < 2) {
				Log.log(new StringBuffer().append("路线设置长度错误 ").append(length).toString());
				return;
			}
			this.route = new int[length][2];
			for (int i = length - 1; i > -1; --i) {
				this.route[i][1] = handler.popInt();
				this.route[i][0] = handler.popInt();
			}
		} else if (command.equals("beginCycleRoute")) {
			this.routeIndex = 0;
			this.state = 3;
		} else if (command.equals("returnRoute")) {
			// Resumes walking toward the target set before the pause, facing returnFrame.
			this.setFrame(this.returnFrame);
			this.state = 1;
		}
	}
}
