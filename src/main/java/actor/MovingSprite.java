/*
 * Walks a character along a route string of direction-letter and single-digit pairs, such as
 * "U3L2", one pair at a time. Each pair snaps the sprite to its tile anchor and sets a pixel
 * target. Each update then adds the per-frame speed, in thousandths of a pixel, to an accumulator
 * and moves whole pixels toward the target without overshooting. When a target is reached the next
 * pair is parsed in the same frame. After the last pair, walking frames revert and, if requested,
 * the paused script is resumed. The tile index changes when a step starts, not while the sprite
 * moves.
 */
package actor;

import RenroNex.Graphics;
import RenroNex.Log;

import script.Interpreter;

/**
 * 移动精灵 — 支持按路线（方向+步数）移动、速度控制、完成通知
 * 继承自 CharacterSprite，增加移动路线解析和累加器移动系统
 */
public class MovingSprite extends CharacterSprite {
	/** 解析前的移动路线（格式: "U3L2R1D4"） */
	private char[] routeCommands;
	/** 每帧移动距离，放大 1000 倍 */
	private short speedX = 4000;
	/**
	 * The default of 4000 moves 4 pixels per frame on each axis.
	 */
	private short speedY = 4000;
	/** 累加 / 1000 换算当前坐标 */
	private short accumX;
	private short accumY;
	/** 是否正在移动中 */
	public boolean moving;
	/** 目标 X 像素 */
	private short targetX;
	/** 目标 Y 像素 */
	private short targetY;
	/** 路线结束后是否通知事件系统 */
	private boolean notifyOnDone;
	/** 路线命令字符串中的当前指针位置 */
	private short routePos;
	/** 移动结束时通知的事件系统 */
	private Interpreter listener;

	/** 设置路线结束时通知的脚本解释器 */
	public final void setListener(Interpreter listener) {
		this.listener = listener;
	}
	/** 设置是否监听结束移动 */
	public final void setNotifyOnDone(boolean notify) {
		this.notifyOnDone = notify;
	}

	/** 根据目标方向更新帧朝向 */
	public final void updateDirection() {
		// Maps walking frames 4-7 back to 0-3 once the route ends; any other frame is left
		// unchanged.
		if (this.getFrame() == 4) {
			this.setFrame(0);
		} else if (this.getFrame() == 6) {
			this.setFrame(2);
		}
		if (this.getFrame() == 5) {
			this.setFrame(1);
		}
		if (this.getFrame() == 7) {
			this.setFrame(3);
		}
	}

	public final void resetAccum() {
		this.accumX = 0;
		this.accumY = 0;
	}
	// 扩大 1000 倍设置移动速度
	public final void setMoveSpeed(int speedX, int speedY) {
		this.speedX = (short) speedX;
		this.speedY = (short) speedY;
	}
	// 获取扩大 1000 倍之后的 speed
	public final int getSpeedX() { return this.speedX; }
	public final int getSpeedY() { return this.speedY; }

	// 设置移动目标坐标
	public final void setTarget(int targetX, int targetY) {
		this.targetX = (short) targetX;
		this.targetY = (short) targetY;
	}
	public final int getTargetX() { return this.targetX; }
	public final int getTargetY() { return this.targetY; }

	@Override
	public void update() {
		super.update();
		if (!this.moving) return;
		// If pairs remain, the next one is parsed and its first pixels are moved in this same
		// frame, so there is no idle frame between steps.
		if (this.atTarget()) {
			// 已到达目标
			if (this.routePos <= this.routeCommands.length - 1) {
				this.parseRouteStep();
				this.accumulate();
				this.stepTowardTarget();
				return;
			}
			// 路线全部结束
			this.moving = false;
			this.updateDirection();
			// The listener is resumed only when a script asked for notification through setRoute.
			// The flag is then cleared so the resume happens once.
			if (this.notifyOnDone) {
				this.listener.setRunning(true);
				this.notifyOnDone = false;
			}
			return;
		}
		this.accumulate();
		this.stepTowardTarget();
	}

	/** 累加移动距离 */
	public final void accumulate() {
		this.accumX = (short) (this.accumX + this.speedX);
		this.accumY = (short) (this.accumY + this.speedY);
	}

	/** 判断是否到达目标像素坐标 */
	public final boolean atTarget() {
		return this.getX() == this.targetX && this.getY() == this.targetY;
	}

	/** 按累加量向目标方向步进，不越过目标 */
	public final void stepTowardTarget() {
		// The sprite moves only when the accumulator exceeds 1000, and the remainder is kept. At
		// speed 1500, frame 1 reaches 1500, moves 1 pixel and keeps 500; frame 2 reaches 2000,
		// moves 2 and keeps 0. Exactly 1000 does not move yet. The clamp ends the last step on the
		// target: from x 30 toward 32 with a step of 4, x becomes 32.
		if (this.getX() != this.targetX && this.accumX > 1000) {
			if (this.getX() > this.targetX) {
				this.x -= this.accumX / 1000;
				this.accumX = (short) (this.accumX % 1000);
				this.x = (short) Math.max(this.targetX, this.x);
			} else {
				this.x += this.accumX / 1000;
				this.accumX = (short) (this.accumX % 1000);
				this.x = (short) Math.min(this.targetX, this.x);
			}
		}
		if (this.getY() != this.targetY && this.accumY > 1000) {
			if (this.getY() > this.targetY) {
				this.y -= this.accumY / 1000;
				this.accumY = (short) (this.accumY % 1000);
				this.y = (short) Math.max(this.targetY, this.y);
			} else {
				this.y += this.accumY / 1000;
				this.accumY = (short) (this.accumY % 1000);
				this.y = (short) Math.min(this.targetY, this.y);
			}
		}
	}

	@Override
	public final void draw(Graphics g, int offsetX, int offsetY) {
		super.draw(g, offsetX, offsetY);
	}

	/** 设置移动路线并立即开始解析第一步 */
	public final void setRoute(String route) {
		// The route needs an even length, because each step reads a letter and the digit after it.
		this.routeCommands = route.toCharArray();
		this.routePos = 0;
		this.moving = true;
		this.parseRouteStep();
	}

	/** 解析下一步移动指令 — 格式: 方向字母 + 步数数字 */
	private void parseRouteStep() {
		// Subtracting 48 ('0') turns the digit character into a step count, so one pair moves 0 to
		// 9 tiles.
		int steps = this.routeCommands[this.routePos + 1] - 48;
		switch (this.routeCommands[this.routePos]) {
			case 68: {   // D = 向下
				this.setFrame(4);
				// The sprite is first snapped to its tile's anchor, the horizontal centre and
				// bottom edge. From tile (3, 5) with "R2", the position becomes (56, 96), the tile
				// (5, 5) and the target (88, 96).
				this.setPosition(BaseSprite.tileWidth * this.getTileX() +
						BaseSprite.tileWidth / 2,
						BaseSprite.tileHeight * this.getTileY() + BaseSprite.tileHeight);
				this.setTile(this.getTileX(), this.getTileY() + steps);
				this.setTarget(this.getX(), this.getY() + steps * BaseSprite.tileHeight);
				break;
			}
			case 76: {   // L = 向左
				this.setFrame(5);
				this.setPosition(BaseSprite.tileWidth * this.getTileX() +
						BaseSprite.tileWidth / 2,
						BaseSprite.tileHeight * this.getTileY() + BaseSprite.tileHeight);
				this.setTile(this.getTileX() - steps, this.getTileY());
				this.setTarget(this.getX() - steps * BaseSprite.tileWidth, this.getY());
				break;
			}
			case 82: {   // R = 向右
				this.setFrame(7);
				this.setPosition(BaseSprite.tileWidth * this.getTileX() +
						BaseSprite.tileWidth / 2,
						BaseSprite.tileHeight * this.getTileY() + BaseSprite.tileHeight);
				this.setTile(this.getTileX() + steps, this.getTileY());
				this.setTarget(this.getX() + steps * BaseSprite.tileWidth, this.getY());
				break;
			}
			case 85: {   // U = 向上
				this.setFrame(6);
				this.setPosition(BaseSprite.tileWidth * this.getTileX() +
						BaseSprite.tileWidth / 2,
						BaseSprite.tileHeight * this.getTileY() + BaseSprite.tileHeight);
				this.setTile(this.getTileX(), this.getTileY() - steps);
				this.setTarget(this.getX(), this.getY() - steps * BaseSprite.tileHeight);
				break;
			}
			// An unknown letter is logged, but the pair is still consumed and the previous target
			// is left as it was.
			default: {
				Log.log(new StringBuffer().append("toSetTarget() 出现了 无法解释的 方向 ")
						.append(this.routeCommands[this.routePos]).toString());
			}
		}
		this.routePos = (short) (this.routePos + 2);
		// Resetting the accumulator keeps leftover fractions from one step out of the next.
		this.resetAccum();
	}

	@Override
	public void onCommand(Interpreter handler, String command) {
		// Character commands run first, so they also work on moving sprites.
		super.onCommand(handler, command);
		if (command.equals("setMoveSpeed")) {
			int y = handler.popInt();
			int x = handler.popInt();
			this.setMoveSpeed(x, y);
		} else if (command.equals("setRoute")) {
			// Scripts push the route string, then the notify flag.
			boolean notify = handler.popBoolean();
			this.setRoute(handler.popString());
			// The flag is stored in notifyOnDone. When it is true, the calling script is paused
			// and becomes the listener that update resumes after the last step.
			if (this.notifyOnDone = notify) {
				handler.setRunning(false);
				this.listener = handler;
			}
		}
	}
}
