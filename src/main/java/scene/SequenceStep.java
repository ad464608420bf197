/*
 * Holds one step of a SequencePlayer sequence: either a still image shown for a duration or an
 * AnimationPlayer played for a number of passes. A step can also carry a background fill colour
 * that SequencePlayer paints first.
 */
package scene;

import RenroNex.GameImage;

/**
 * 序列动画的单个步骤 — 包含一张静态图片或一组动画帧
 * type: 1=静态图片, 2=动画
 */
final class SequenceStep {
	GameImage resource;   // 静态图片
	AnimationPlayer animation; // 动画
	boolean finished;
	boolean hasBackground; // 是否已经设置过背景填充

	int type;       // 1:静态图片, 2:动画
	long startTime; // 步骤开始时间
	int duration;   // 显示时长（毫秒，仅静态图片用）
	int originX;    // 绘制偏移 X
	int originY;    // 绘制偏移 Y
	int red;        // 背景填充颜色分量 1
	int green;      // 背景填充颜色分量 2
	int blue;       // 背景填充颜色分量 3

	/** 构造静态图片步骤 */
	public SequenceStep(SequencePlayer owner, String imgName, byte[] imgData,
			int duration, int x, int y) {
		// If the image cannot be created, the error is printed and type stays 0, which isComplete
		// treats as done.
		try {
			this.resource = GameImage.createImage(imgName, imgData);
			// For steps after the first, SequencePlayer.markStepStart sets this again when the
			// step becomes current, so the duration counts from that moment.
			this.startTime = System.currentTimeMillis();
			this.duration = duration;
			this.type = 1;
			this.originX = x;
			this.originY = y;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 构造动画步骤 */
	public SequenceStep(SequencePlayer owner, String spritePath, String pngPath,
			byte[] spriteData, byte[] pngData, int offsetX, int offsetY, int repeatCount) {
		this.animation = new AnimationPlayer();
		this.animation.loadFramesAt(spritePath, pngPath, spriteData, pngData, offsetX, offsetY);
		this.animation.play(repeatCount);
		this.type = 2;
	}

	/** 判断当前步骤是否已播放完毕 */
	final boolean isComplete() {
		if (type == 1) {
			return finished;
		} else if (type == 2) {
			// An animation step ends once its player stops after the requested passes.
			return !animation.playing;
		}
		return true;
	}
}
