package scene;

import RenroNex.Graphics;
import RenroNex.EventListener;

import java.util.Vector;

/**
 * 序列动画播放器 — 按顺序播放多个静态图片或动画，支持背景填充和回调通知
 * 用于剧情场景中展示连续图片或序列动画
 */
public final class SequencePlayer {
	/**
	 * Holds SequenceStep objects in play order; currentIndex always points into this list.
	 */
	private Vector steps; // SequenceStep 列表
	private int currentIndex;
	private int state; // 完成后回调的状态码
	private EventListener callback;
	private int configuredCount = 0; // 已设置背景填充的步骤数

	public SequencePlayer() {
		steps = new Vector();
	}

	public final void setCallback(EventListener callback) {
		this.callback = callback;
	}
	// 参数未使用，状态码固定为 9
	public final void setState(int state) { this.state = 9; }

	/**
	 * 添加静态图片播放步骤
	 * @param name  图片名称
	 * @param data  图片数据（未使用，加载时传入 null）
	 * @param duration 显示时长（毫秒）
	 * @param offsetX  绘制 X 偏移
	 * @param offsetY  绘制 Y 偏移
	 */
	public final void addStep(String name, byte[] data, int duration, int offsetX, int offsetY) {
		SequenceStep step = new SequenceStep(this, name, null, duration, offsetX, offsetY);
		steps.addElement(step);
	}

	/**
	 * 添加动画播放步骤
	 * @param spritePath  帧数据（sprite）路径
	 * @param pngPath     帧图片路径
	 * @param spriteData  帧数据（未使用，加载时传入 null）
	 * @param pngData     帧图片数据（未使用，加载时传入 null）
	 * @param offsetX     绘制 X 偏移
	 * @param offsetY     绘制 Y 偏移
	 * @param repeatCount 重复次数
	 */
	public final void addAnimStep(String spritePath, String pngPath,
			byte[] spriteData, byte[] pngData,
			int offsetX, int offsetY, int repeatCount) {
		SequenceStep step = new SequenceStep(this, spritePath, pngPath,
				null, null, offsetX, offsetY, repeatCount);
		steps.addElement(step);
	}

	/**
	 * 为下一个未配置的步骤设置背景填充颜色（按注册顺序逐个配置）
	 */
	public final void setStepBackground(int red, int green, int blue) {
		// Background fills go to steps in the order they were added; calls beyond the step count
		// are ignored, so add steps first.
		if (configuredCount < steps.size()) {
			SequenceStep step = (SequenceStep) steps.elementAt(configuredCount);
			step.hasBackground = true;
			step.red = red;
			step.green = green;
			step.blue = blue;
			configuredCount++;
		}
	}

	/** 每帧更新 — 检查当前步骤是否完成，完成则切换到下一步 */
	public final void update() {
		// Requires at least one step; elementAt on an empty list throws.
		SequenceStep current = (SequenceStep) steps.elementAt(currentIndex);
		if (current.type == 1) {
			// 静态图片 → 检查显示时长是否到了
			if (!current.finished && System.currentTimeMillis() - current.startTime > current.duration) {
				current.finished = true;
			}
		} else if (current.type == 2) {
			// 动画 → 更新帧
			current.animation.update();
		}

		if (current.isComplete()) {
			// currentIndex stays on the last step, so every later update repeats the callback
			// until the caller stops updating.
			if (currentIndex < steps.size() - 1) {
				// 切换到下一步
				currentIndex++;
				// A static step's clock starts when it is built; resetting it here counts its
				// duration from when it becomes current.
				markStepStart(currentIndex);
			} else {
				// 全部完成 → 回调
				callback.onEvent(state, 2, 0, 0);
			}
		}
	}

	/** 记录步骤开始时间 */
	public final void markStepStart(int index) {
		SequenceStep step = (SequenceStep) steps.elementAt(index);
		step.startTime = System.currentTimeMillis();
	}

	/** 绘制当前步骤的内容 */
	public final void draw(Graphics g) {
		SequenceStep step = (SequenceStep) steps.elementAt(currentIndex);
		if (step.hasBackground) {
			// The three stored values are passed as the fill colour's components.
			g.setColor(step.red, step.green, step.blue);
			g.fillRect(0, 0, RenroNex.Game.getScreenWidth(), RenroNex.Game.getScreenHeight());
		}
		if (step.type == 1) {
			g.resetClip();
			g.drawImage(step.resource, step.originX, step.originY, 3);
		} else if (step.type == 2) {
			step.animation.draw(g);
		}
	}

	/** 释放所有步骤的资源引用 */
	public final void dispose() {
		// steps becomes null, so any call after dispose throws.
		int size = steps.size();
		for (int i = 0; i < size; i++) {
			SequenceStep step = (SequenceStep) steps.elementAt(i);
			step.resource = null;
			step.animation = null;
		}
		steps.removeAllElements();
		steps = null;
	}
}
