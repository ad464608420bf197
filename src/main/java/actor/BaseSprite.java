/*
 * Holds a sprite's pixel position, tile index, layer, draw pass and visibility, and drives one
 * looping Sprite that loadSprite builds from raw sprite and png bytes. Each frame the caller runs
 * update to advance the animation and draw to paint it at an offset. draw paints nothing while the
 * sprite is invisible or not yet loaded. An optional AnimationPlayer head image is attached with
 * setLook, advanced and painted by drawLook, and dropped by clearLook.
 */
package actor;

import RenroNex.Graphics;
import RenroNex.Sprite;

import scene.AnimationPlayer;

/**
 * 基础精灵 — SPRITE 动画绘制、位置管理、可见性控制
 * 继承链: BaseSprite → CharacterSprite → MovingSprite → ...
 */
public class BaseSprite {
	/** 单元格宽度（像素） */
	public static byte tileWidth = 16;
	/** 单元格高度（像素） */
	public static byte tileHeight = 16;
	/** 精灵帧 */
	public Sprite sprite;
	/** 是否可见 */
	protected boolean visible;
	/** 绘制批次：100 表示在地图绘制开始时绘制 */
	private short drawPass;
	/** 角色 sprite 文件路径 */
	private String spritePath;
	/** 角色图片路径 */
	private String pngPath;
	/** 当前 X 坐标（像素） */
	protected short x;
	/** 当前 Y 坐标（像素） */
	protected short y;
	/** 所在图层 */
	protected short layer;
	/** 单元格 X 索引 */
	private short tileX;
	/** 单元格 Y 索引 */
	private short tileY;
	/** 角色名称标签 */
	public String label;
	/** tips 显示的头像 */
	private AnimationPlayer look;
	/**
	 * True from setLook until clearLook; drawLook touches look only while this is set.
	 */
	private boolean lookShown;
	/** look 图片的 X 偏移 */
	private int lookOffsetX;
	/** look 图片的 Y 偏移 */
	private int lookOffsetY;

	public final void setTile(int tileX, int tileY) {
		this.tileX = (short) tileX;
		this.tileY = (short) tileY;
	}
	public final int getTileX() { return this.tileX; }
	public final int getTileY() { return this.tileY; }

	public void setLayer(int layer) {
		this.layer = (short) layer;
	}

	public final int getX() { return this.x; }
	public final int getY() { return this.y; }

	public final void setDrawPass(int drawPass) {
		this.drawPass = (short) drawPass;
	}
	public final int getDrawPass() { return this.drawPass; }

	public final void setSpritePaths(String spritePath, String pngPath) {
		this.spritePath = spritePath;
		this.pngPath = pngPath;
	}
	public final String getSpritePath() { return this.spritePath; }
	public final String getPngPath() { return this.pngPath; }

	public final void loadSprite(String spritePath, String pngPath,
			byte[] spriteData, byte[] pngData) {
		this.sprite = new Sprite(spritePath, pngPath, spriteData, pngData);
		this.sprite.setLoop(true);
		this.setSpritePaths(spritePath, pngPath);
	}

	/**
	 * A frame outside the action count, or a call before any sprite is loaded, is ignored and the
	 * current action is kept. setAction runs only when the frame actually changes.
	 */
	public final void setFrame(int frame) {
		if (!(this.sprite == null || frame >= this.sprite.getActionCount())) {
			if (this.sprite.getAction() != frame) {
				this.sprite.setAction(frame);
			}
			return;
		}
	}

	public final int getFrame() {
		return this.sprite == null ? 0 : this.sprite.getAction();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	/**
	 * Assumes loadSprite has already run, because the sprite is used without a null check.
	 */
	public void update() {
		this.sprite.nextFrame();
	}

	public void draw(Graphics g, int offsetX, int offsetY) {
		if (!this.visible) return;
		if (this.sprite != null) {
			this.sprite.draw(g, offsetX, offsetY);
		}
	}

	// ── look（头像展示）相关 ──

	public final void setLook(AnimationPlayer animation) {
		this.lookShown = true;
		this.look = animation;
	}

	public final void clearLook() {
		this.look = null;
		this.lookShown = false;
	}

	public final void setLookOffset(int offsetX, int offsetY) {
		this.lookOffsetX = offsetX;
		this.lookOffsetY = offsetY;
	}

	/**
	 * Each call advances the head animation once, so calling it once per frame keeps its speed. It
	 * is painted at the given offset plus the look offset, lifted 2 more pixels.
	 */
	public final void drawLook(Graphics g, int offsetX, int offsetY) {
		if (this.lookShown) {
			this.look.update();
			this.look.drawAt(g, offsetX + this.lookOffsetX, offsetY + this.lookOffsetY - 2);
		}
	}

	public int getBottom() { return this.y; }

	/**
	 * Coordinates are stored as shorts, so values outside -32768..32767 wrap.
	 */
	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public final void clearSprite() {
		this.sprite = null;
	}
}
