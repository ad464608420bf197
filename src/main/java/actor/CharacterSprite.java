/*
 * Adds a display name, a script interpreter and a shop position to BaseSprite, and listens for
 * script commands so scripts can drive the sprite. onCommand pops its arguments from the
 * interpreter's stack and maps each command name to a sprite change, a dialogue line or a head
 * image. A dialogue pauses the calling script and hands it to MainGame. A script stored in
 * pendingScript is resumed the first time the sprite is made visible.
 */
package actor;

import RenroNex.Graphics;
import RenroNex.ResourcePack;
import RenroNex.Sprite;

import app.menu.MainGame;
import app.menu.MapScene;

import scene.AnimationPlayer;

import script.CommandListener;
import script.Interpreter;

/**
 * 角色精灵 — 继承自基础精灵，增加名称、对话、面板等角色专用功能
 */
public class CharacterSprite extends BaseSprite implements CommandListener {
	/** 关联的脚本解释器 */
	public Interpreter handler;
	/** 角色名称 */
	private String displayName = "??";
	/** 角色 sprite 文件路径 */
	private String spritePath;
	/** 角色图片路径 */
	private String pngPath;
	/** 是否已设置购买位置 */
	public byte buyFlag = 0;
	/** 购买位置 X */
	public short buyPlaceX = 0;
	/** 购买位置 Y */
	public short buyPlaceY = 0;
	/** 设为可见时恢复运行的脚本解释器 */
	public Interpreter pendingScript;

	/**
	 * 通过关联的脚本解释器启动指定名称的调用
	 * @param callName 调用名称
	 * @param loop 未使用
	 */
	public final void startCall(String callName, boolean loop) {
		// The loop argument is not passed on; the handler always receives false, and handler must
		// be set before this is called.
		this.handler.startCall(callName, false);
	}

	public final String getName() {
		return this.displayName;
	}

	public final void setName(String name) {
		this.displayName = name;
	}

	public final int getBottom() {
		return this.y;
	}

	/**
	 * pendingScript is resumed and cleared on the first switch to visible, so it runs only once.
	 * Hiding the sprite leaves a pending script waiting.
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;
		if (this.pendingScript != null && visible) {
			this.pendingScript.setRunning(true);
			this.pendingScript = null;
		}
	}

	@Override
	public void update() {
		// Invisible characters keep their current animation frame. Unlike BaseSprite.update, a
		// missing sprite is skipped here.
		if (!this.visible) return;
		if (this.sprite != null) {
			this.sprite.nextFrame();
		}
	}

	@Override
	public void draw(Graphics g, int offsetX, int offsetY) {
		super.draw(g, offsetX, offsetY);
	}

	/**
	 * 脚本命令分发 — 处理角色精灵的所有脚本行为
	 */
	@Override
	public void onCommand(Interpreter handler, String command) {
		if (command.equals("setName")) {
			this.displayName = handler.popString();
		} else if (command.equals("initSprite")) {
			// The png path is popped first, so scripts push the sprite path and then the png path.
			this.pngPath = handler.popString();
			this.spritePath = handler.popString();
			this.loadSpriteFiles(this.spritePath, this.pngPath);
		} else if (command.equals("setAlive")) {
			this.setVisible(handler.popBoolean());
		} else if (command.equals("toDialogue")) {
			// 启动对话模式
			MainGame.setScript(handler);
			// Pop order means scripts push the text, then the speed, then the face code; the
			// calling script is paused below.
			int faceCode = handler.popInt();
			int speed = handler.popInt();
			String text = handler.popString();
			handler.setRunning(false);
			// The shown line is the speaker's name, a colon and the text, for example
			// "Guard:Halt".
			MainGame.dialogue.setText(new StringBuffer().append(this.displayName).append(":").append(text).toString());
			MainGame.dialogue.clear();
			MainGame.dialogue.setSpeed(speed);
			MainGame.dialogue.setHidden(false);
			MainGame.markDialogueActive(true);
			// Face code 23 gives group 2, so the second portrait image, and action 23 - 20 = 3.
			// Codes whose tens digit is 0 or above 3, such as 7 or 45, leave the portrait null.
			int faceGroup = faceCode / 10;  // 十位为头像组，个位为动作
			Sprite portrait = null;
			switch (faceGroup) {
				case 1:
					portrait = MapScene.createSprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx1.png");
					portrait.setAction(faceCode - faceGroup * 10);
					break;
				case 2:
					portrait = MapScene.createSprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx2.png");
					portrait.setAction(faceCode - faceGroup * 10);
					break;
				case 3:
					portrait = MapScene.createSprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx3.png");
					portrait.setAction(faceCode - faceGroup * 10);
					break;
				default:
					break;
			}
			MainGame.dialogue.setPortrait(portrait);
		} else if (command.equals("setLook")) {
			int loops = handler.popInt();
			// Pop order means scripts push sprite path, png path, then loop count.
			String pngPath = handler.popString();
			String spritePath = handler.popString();
			byte[][] data = ResourcePack.loadFiles(new String[]{pngPath, spritePath});
			AnimationPlayer animation = new AnimationPlayer();
			animation.loadFrames(spritePath, pngPath, data[1], data[0]);
			animation.play(loops);
			this.setLook(animation);
			// Because drawLook lifts the image 2 more pixels, it appears 16 pixels right of and 34
			// pixels above the draw offset.
			this.setLookOffset(16, -32);
		} else if (command.equals("closeLook")) {
			this.clearLook();
		} else if (command.equals("setAction")) {
			int direction = handler.popInt();   // 方向
			this.setFrame(direction);
		} else if (command.equals("changeOffset")) {
			// Scripts push the x change, then the y change. The move is relative to the current
			// pixel position and leaves the tile index untouched.
			int offsetY = handler.popInt();
			int offsetX = handler.popInt();
			this.setPosition(this.getX() + offsetX, this.getY() + offsetY);
		} else if (command.equals("colorGray")) {
		} else if (command.equals("setPngHSL")) {
		} else if (command.equals("setBuyPlace")) {
			// Scripts push x, then y; buyFlag records that a position has been set.
			this.buyPlaceY = (short) handler.popInt();
			this.buyPlaceX = (short) handler.popInt();
			this.buyFlag = 1;
		}
	}

	/**
	 * 加载角色精灵文件资源
	 * @param spritePath sprite 文件路径
	 * @param pngPath 图片路径
	 */
	public final void loadSpriteFiles(String spritePath, String pngPath) {
		// If the pack cannot be opened, both arrays stay null. If it opens but read returns null,
		// both become empty arrays. In every case, including after an exception, loadSprite still
		// runs with whatever was read.
		byte[] pngData = null;
		byte[] spriteData = null;
		// loaded[0] holds pngPath's bytes and loaded[1] spritePath's, and they are passed on in
		// that pairing.
		String[] paths = new String[]{pngPath, spritePath};
		try {
			ResourcePack pack = ResourcePack.open(ResourcePack.MAIN);
			byte[][] loaded = new byte[][]{new byte[0], new byte[0]};
			if (pack != null) {
				byte[][] result = pack.read(paths);
				if (result != null) {
					loaded = result;
				}
				pngData = loaded[0];
				spriteData = loaded[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.loadSprite(spritePath, pngPath, spriteData, pngData);
	}
}
