/*
 * Plays one Sprite animation either forever (-1) or for a set number of passes through its frames,
 * and paints it only while playing. update should run once per frame. It marks a pass as ending
 * when the last frame is reached and counts the pass when the frame index wraps back to 0.
 */
package scene;

import RenroNex.Graphics;
import RenroNex.Sprite;

/**
 * 帧动画播放器 — 基于 SPRITE 精灵表，支持循环播放和播放完成检测，可带偏移绘制
 */
public class AnimationPlayer {
	protected Sprite animation;
	protected boolean playing;
	private boolean finishing;
	private int loopsLeft;
	private int frameCount;
	private int offsetX;
	private int offsetY;

	public final void loadFrames(String spritePath, String pngPath, byte[] spriteData, byte[] pngData) {
		this.animation = new Sprite(spritePath, pngPath, spriteData, pngData);
		this.animation.setLoop(true);
		this.frameCount = this.animation.getFrameCount();
	}

	public final void loadFramesAt(String spritePath, String pngPath,
			byte[] spriteData, byte[] pngData, int offX, int offY) {
		this.loadFrames(spritePath, pngPath, spriteData, pngData);
		this.frameCount = this.animation.getFrameCount();
		this.offsetX = offX;
		this.offsetY = offY;
	}

	/** 开始播放，参数为循环次数（-1 表示无限循环） */
	public final void play(int loopCount) {
		this.loopsLeft = loopCount;
		this.playing = true;
	}

	/** 每帧更新 — 推进帧索引，检测播放完成 */
	public final void update() {
		if (!this.playing) return;
		if (this.loopsLeft == -1) {
			this.animation.nextFrame();
			return;
		}
		if (this.loopsLeft > 0) {
			this.animation.nextFrame();
			// With three frames and play(1), updates show frame 1, then frame 2 (finishing is
			// set), then frame 0, which counts the pass and stops playback. A count of 0 never
			// advances and never stops.
			if (this.animation.getFrame() + 1 >= this.frameCount) {
				this.finishing = true;
			}
		}
		if (this.finishing && this.animation.getFrame() == 0) {
			this.finishing = false;
			--this.loopsLeft;
			if (this.loopsLeft < 1) {
				this.playing = false;
			}
		}
	}

	/** 停止播放 */
	public final void stop() {
		this.playing = false;
	}

	/** 在预设偏移位置绘制当前帧 */
	public final void draw(Graphics g) {
		if (!this.playing) return;
		g.resetClip();
		this.animation.draw(g, this.offsetX, this.offsetY);
	}

	/** 在指定位置绘制当前帧 */
	public final void drawAt(Graphics g, int x, int y) {
		if (!this.playing) return;
		g.resetClip();
		this.animation.draw(g, x, y);
	}

	public final void setFrame(int frame) {
		this.animation.setAction(frame);
		// The frame count is read again after the action changes, so pass counting follows the
		// current action.
		this.frameCount = this.animation.getFrameCount();
	}
}
