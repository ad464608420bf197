/*
 * Runs a menu scene as a state machine on `state`: each frame, update reads keys and render draws
 * for the current state. Script commands arrive in onCommand, where they load images, set options
 * and switch states, and MenuScreen events arrive in onTrigger. The constructor fills sysMenu with
 * save slots, runs the script's "init" entry and seeds the falling petals. The option view (state
 * 1) needs the paths set by setMenuBgSpx and setOptionSpx. The slot view (state 3) draws the
 * portrait that initSystemMenu creates. Scripts read choices back through getSelect and
 * getOptionAction.
 */
package app.menu;

import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.KApp;
import RenroNex.Sprite;
import RenroNex.StringUtil;
import app.menu2.InfoPanel;
import app.menu2.MenuScreen;
import scene.GameConfig;
import scene2.TriggerListener;
import script.CommandListener;
import script.Interpreter;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;

public final class MainScene implements CommandListener, TriggerListener {

	private MainGame game;

	private Interpreter script;

	private String sceneName;

	public MainScene(MainGame g, String name) {

		game = g;

		sceneName = name;

		// sysMenu exists before runScript, so an initSystemMenu command issued by "init" finds it
		// non-null; its events come back through onTrigger.
		this.sysMenu = new MenuScreen();
		sysMenu.showSaveSlots(MainGame.saveManager, 54);
		sysMenu.setListener(this);

		this.runScript("init");

		initPetals();

	}

	/**
	 * Mode switched on by update and render: 1 option menu, 3 slot menu, 4 about text, 5 link
	 * prompt, 6 exit prompt; clearMenu sets 10 and setState may set any value.
	 */
	private int state;

	/**
	 * 0 until update sets it to 100 just before the "main" entry runs; scripts read it with
	 * getSelect.
	 */
	private int selectIndex;

	// 系统菜单
	private MenuScreen sysMenu;

	// 子菜单
	private MenuScreen subMenu;

	/**
	 * Built by showTextBox for the exit prompt and dropped when state 6 returns to state 1.
	 */
	private InfoPanel textBox;

	/**
	 * Drawn beside each non-empty slot in state 3; initSystemMenu creates it, and leaving state 3
	 * or clearState nulls it.
	 */
	private Sprite portrait;

	// 正在编辑的存档
	private int saveSlot;

	// 菜单背景
	private GameImage menuBg;

	/**
	 * Kept so render can reload menuBg after clearState has nulled it.
	 */
	private String menuBgPath;

	private int menuBgX;

	private int menuBgY;

	// option
	private GameImage optionImg;

	private int optionX;

	private int optionY;

	/**
	 * Same role for the option strip: render reloads optionImg from it when null.
	 */
	private String optionPath;

	/**
	 * Set by setOptionSpx; isMenuKeyDown uses it to pick which key codes move the cursor.
	 */
	private int menuType;

	/**
	 * Highlighted option, kept within 0..optionCount-1 by wrap-around in update and pushed to
	 * scripts by getOptionAction.
	 */
	int cursor;

	/**
	 * Row height in the option strip, 18 after setOptionSpx and 0 before it.
	 */
	private short optionSpacing;

	/**
	 * Static, so shared by every scene; each constructor reloads them.
	 */
	private static GameImage flowerImg1;
	private static GameImage flowerImg2;
	private static GameImage flowerImg3;
	/**
	 * Positions of three big petals, two small petals and one leaf, moved every frame render
	 * spends in state 1.
	 */
	private int[] bigPetalX;
	private int[] bigPetalY;
	private int[] smallPetalX;
	private int[] smallPetalY;
	private int[] leafX;
	private int[] leafY;

	private GameImage aboutImg;
	private String aboutText;

	/**
	 * Set in render as font height plus 2; update scrolls by it, so scrolling moves nothing until
	 * the about view has been drawn once.
	 */
	private int lineHeight;

	/**
	 * Wrap width for the about text, e.g. 220 on a 240-pixel-wide screen; computed once when the
	 * scene is created.
	 */
	private int textWidth = Game.getScreenWidth() - 20;

	/**
	 * Shift of the about text, 0 or negative, changed one lineHeight per key press.
	 */
	private int scrollOffset;

	/**
	 * Set by render when text lies below the visible area; update allows scrolling down only while
	 * it is true.
	 */
	private boolean atBottom;

	/**
	 * Background used when no about image is set; setAboutShow overwrites these and the text
	 * color.
	 */
	private int bgRed = 0;

	private int bgGreen = 0;

	private int bgBlue = 0;

	private int textRed = 255;

	private int textGreen = 255;

	private int textBlue = 255;

	private String moreUrl;

	private int textAreaHeight;

	/**
	 * Option count for cursor wrapping, 6 until setOptionSpx supplies one.
	 */
	private int optionCount = 6; 
	
	/**
	 * Enters the exit prompt and builds a fresh panel; update then waits for a yes or no key.
	 */
	public final void showTextBox(String text) {
		state = 6;
		textBox = new InfoPanel();
		textBox.addText(text, 25, 35, 126);

	}

	public final void runScript(String name) {

		// Each call loads a new interpreter, replacing the previous one, then starts the named
		// entry.
		script = MainGame.loadScriptAlt(sceneName, this);
		script.startCall(name, false);

	}

	// 初始化花瓣
	private void initPetals() {
		flowerImg1 = StringUtil.loadImage("/syspic/huaban1.png");
		flowerImg2 = StringUtil.loadImage("/syspic/huaban2.png");
		flowerImg3 = StringUtil.loadImage("/syspic/huaban3.png");

		bigPetalX = new int[3];
		bigPetalY = new int[3];
		smallPetalX = new int[2];
		smallPetalY = new int[2];
		leafX = new int[1];
		leafY = new int[1];

		// Sprites start near the right edge, 60 pixels apart (100 for the leaf) minus a random
		// offset, and staggered vertically; e.g. big petal 1 starts at x 200 minus a random
		// amount, y 40.
		for (int i = 0; i < bigPetalX.length; i++) {
			bigPetalX[i] = 260 - i * 60 - StringUtil.random(40);
			bigPetalY[i] = -10 + i * 50;
		}

		for (int i = 0; i < smallPetalX.length; i++) {
			smallPetalX[i] = 260 - i * 60 - StringUtil.random(40);
			smallPetalY[i] = -50 + i * 80;
		}

		for (int i = 0; i < leafX.length; i++) {
			leafX[i] = 300 - i * 100 - StringUtil.random(40);
			leafY[i] = -50 - i * 100;
		}
	}

	public final void update() {

		switch (state) {
		case 1: // 菜单选项
			// Key type 0 moves back and 1 forward, one step per frame; with optionCount 6, back
			// from 0 wraps to 5 and forward from 5 wraps to 0.
			boolean flag = isMenuKeyDown(0);
			if (flag) {
				cursor--;
				if (cursor < 0) {
					cursor = optionCount - 1;
				}
			} else {
				boolean flag1 = isMenuKeyDown(1);
				if (flag1) {
					cursor++;
					if (cursor > optionCount - 1) {
						cursor = 0;
					}
				}
			}
			// selectIndex is set before runScript so the "main" entry can read it through
			// getSelect.
			if (Game.isKeyPressed(131136)) {
				this.selectIndex = 100;
				this.runScript("main");
			}
			break;
		case 2:
			break;
		case 3:
			// An open submenu takes all input, so the slot menu and its leave key are ignored
			// until the submenu closes.
			if (subMenu != null) {
				subMenu.handleInput();
				break;
			}
			this.sysMenu.handleInput();
			if (Game.isKeyPressed(524288)) {
				this.state = 1;
				portrait = null;
			}
			break;
		case 4: // 关于
			if (Game.isKeyPressed(524288)) {
				state = 1;
			}
			// Scrolling down subtracts one lineHeight only while atBottom is true; scrolling up
			// stops at 0, e.g. with 16-pixel lines two down steps give -32 and two up steps return
			// to 0.
			if (atBottom) {
				if (Game.isKeyPressed(16896)) {
					scrollOffset -= lineHeight;
				}
			}
			if (scrollOffset < 0) {
				if (Game.isKeyPressed(8200)) {
					scrollOffset += lineHeight;
				}
			}
			break;
		case 5: // 链接
			// Both prompts end the game on key code 262144 and go back to the option menu on
			// 524288.
			if (Game.isKeyPressed(262144)) {
				game.shutdown();
				game.quit();
			}
			if (Game.isKeyPressed(524288)) {
				state = 1;
			}
			break;
		case 6: // 退出
			if (Game.isKeyPressed(262144)) {
				game.shutdown();
				game.quit();
			}
			if (Game.isKeyPressed(524288)) {
				textBox = null;
				state = 1;
			}
			break;
		case 7:
			break;
		}

	}
	
	/**
	 * Reports the back key (keyType 0) or forward key (any other keyType) for the current
	 * menuType: 0 and 1 each use one pair of key codes, 2 accepts either pair, and any other
	 * menuType never reports a press.
	 */
	private boolean isMenuKeyDown(int keyType) {
		boolean keyDown = false;

		if (menuType == 0) {
			if (keyType == 0) {
				keyDown = Game.isKeyPressed(32800);
			} else {
				keyDown = Game.isKeyPressed(65664);
			}
		} else if (menuType == 1) {
			if (keyType == 0) {
				keyDown = Game.isKeyPressed(8200);
			} else {
				keyDown = Game.isKeyPressed(16896);
			}
		} else if (menuType == 2) {
			if (keyType == 0) {
				keyDown = Game.isKeyPressed(32800)
						|| Game.isKeyPressed(8200);
			} else {
				keyDown = Game.isKeyPressed(65664)
						|| Game.isKeyPressed(16896);
			}
		}

		return keyDown;
	}

	public final void render(Graphics g) {

		Graphics graphics;
		Graphics graphics2;
		switch (state) {
		case 1: // 菜单选项
			graphics = g;
			// Images nulled by clearState are reloaded here from their saved paths.
			if (menuBg == null) {
				menuBg = StringUtil.loadImage(menuBgPath);
			}

			graphics.resetClip();
			graphics.drawImage(menuBg, 0, 0, 0);

			graphics2 = graphics;

			// Each petal is drawn at its current spot, then drifts left and down by small random
			// steps.
			for (int i = 0; i < bigPetalX.length; i++) {
				graphics2.drawImage(flowerImg1, bigPetalX[i], bigPetalY[i], 0);
				bigPetalX[i] -= StringUtil.random(2, 4);
				bigPetalY[i] += StringUtil.random(4, 6);
				// Past x -10 a petal jumps right by a random 100 to screen width plus 150 and
				// restarts above the top; below the screen it returns near its starting column and
				// moves up by at least one screen height.
				if (bigPetalX[i] < -10) {
					bigPetalX[i] += StringUtil.random(100,
							Game.getScreenWidth() + 150);
					bigPetalY[i] = -50 - StringUtil.random(100);
				}
				if (bigPetalY[i] > Game.getScreenHeight()) {
					bigPetalX[i] = 280 - i * 60 - StringUtil.random(40);
					bigPetalY[i] -= StringUtil.random(Game.getScreenHeight(),
							Game.getScreenHeight() + 50);
				}
			}

			for (int i = 0; i < smallPetalX.length; i++) {
				graphics2.drawImage(flowerImg2, smallPetalX[i], smallPetalY[i], 0);
				smallPetalX[i] -= StringUtil.random(2, 3);
				smallPetalY[i] += StringUtil.random(3, 5);
				if (smallPetalX[i] < -10) {
					smallPetalX[i] += StringUtil.random(100,
							Game.getScreenWidth() + 200);
					smallPetalY[i] = -50 - StringUtil.random(50);
				}
				if (smallPetalY[i] > Game.getScreenHeight()) {
					smallPetalX[i] = 260 - i * 60 - StringUtil.random(40);
					smallPetalY[i] -= StringUtil.random(Game.getScreenHeight(),
							Game.getScreenHeight() + 50);
				}
			}

			for (int i = 0; i < leafX.length; i++) {
				graphics2.drawImage(flowerImg3, leafX[i], leafY[i], 0);
				leafX[i] -= StringUtil.random(3, 6);
				leafY[i] += StringUtil.random(2, 3);
				if (leafX[i] < -10) {
					// flag picks one of two re-entry points: with 0 the leaf restarts at y -50,
					// with 1 it restarts 200 pixels further right at y 100.
					int flag = StringUtil.random(0, 1);
					leafX[i] += 150 + flag * 200 + StringUtil.random(100);
					leafY[i] = -50 + flag * 150;
				}
				if (leafY[i] > Game.getScreenHeight()) {
					leafX[i] = 300 - i * 100 - StringUtil.random(40);
					leafY[i] -= StringUtil.random(Game.getScreenHeight(),
							Game.getScreenHeight() + 50);
				}
			}

			if (this.optionImg == null) {
				this.optionImg = StringUtil.loadImage(this.optionPath);
			}
			// Only a 78x18 window at (81, optionY) shows, and the strip moves up by cursor rows,
			// so cursor 2 with spacing 18 shows strip rows 36 to 53.
			g.setClip(81, this.optionY, 78, 18);
			g.drawImage(this.optionImg, this.optionX, this.optionY - this.cursor
					* optionSpacing, 0);
			g.resetClip();

			break;
		case 2:
			break;
		case 3:
			// 绘制系统菜单
			graphics = g;

			int width = Game.getScreenWidth();
			int height = Game.getScreenHeight();
			MainGame.outerSkin.draw(graphics, 0, 0, width, height);

			graphics2 = graphics;
			graphics2.drawImage(MainGame.confirmImage, 13, height - 13, 36);
			graphics2.drawImage(MainGame.cancelImage, width - 13,
					height - 13, 40);

			// 绘制存档槽背景
			for (int i = 0; i < 3; i++) {
				// Three 200x75 slot boxes start at y 36, 82 apart (slot 2 at y 200); the slot held
				// in saveSlot gets the light fill.
				int background = 0xff8b5c5c;

				if (saveSlot == i) {
					background = 0xfffce28c;
				}

				g.setColor(background);
				g.fillRect(20, 36 + i * 82, 200, 75);

				// 绘制边框
				g.setColor(0xff491b2c);
				g.drawRect(20, 36 + i * 82, 200, 75);

				// 绘制存档信息
				String jobTitle = this.sysMenu.getElement(i).getText().trim();

				// A slot whose menu text is blank after trimming counts as empty and gets no
				// portrait or name.
				if (!jobTitle.equals("")) {
					// 绘制角色头像
					portrait.draw(graphics, 50, this.sysMenu.getElement(i)
							.getY() + 25);

					g.setColor(0xfff8f5b5);

					// The focused slot's name is drawn in a dark color.
					if (this.sysMenu.getFocus().equals(
							this.sysMenu.getElement(i))) {
						g.setColor(0xff062d42);
					}

					// 绘制名字
					g.drawString("郝仁", 40, this.sysMenu.getElement(i)
							.getY() + 30, 0);
				}
			}

			// The submenu is drawn after the slot menu, so it covers the slots.
			this.sysMenu.render(graphics);

			// 绘制子菜单
			if (subMenu != null) {
				this.subMenu.render(graphics);
			}

			break;
		case 4: // 关于
			graphics2 = g;

			if (aboutImg != null) {
				graphics2.drawImage(aboutImg, 0, 0, 0);
			} else {
				graphics2.setColor(bgRed, bgGreen, bgBlue);
				graphics2.fillRect(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
			}

			graphics2.setColor(textRed, textGreen, textBlue);

			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);

			// Stored in the field so update can scroll by the same step.
			lineHeight = font.getHeight() + 2;
			String text = aboutText;
			int textLength = text.length();
			int lineWidth = 0;
			int lineStart = 0;
			int lineOffset = 0;

			int startY = 50 + scrollOffset;
			textAreaHeight = 220;

			// Number of lines that fit in the 220-pixel text area, e.g. 13 when lineHeight is 16.
			int i = textAreaHeight / lineHeight;

			// Drawing is clipped to the text area, so lines that scrollOffset pushes outside it
			// are hidden.
			graphics2.setClip(0, 50, Game.getScreenWidth(), textAreaHeight);

			// Text wraps character by character: a two-character "/n" ends a line, reaching
			// textWidth ends a line before the current character, and the last character flushes
			// the rest; lineOffset ends as the offset of the last line.
			for (int j = 0; j < textLength; j++) {
				if (j < textLength - 2) {
					String line = text.substring(j, j + 2);
					if (line.equals("/n")) {
						graphics2.drawSubstring(text, lineStart, j - lineStart,
								10, startY + lineOffset, 0);
						lineStart = j += 2;
						lineOffset += lineHeight;
						lineWidth = 0;
					}
				}

				lineWidth += font.stringWidth(text.substring(j, j + 1));

				if (lineWidth >= textWidth) {
					graphics2.drawSubstring(text, lineStart, j - lineStart, 10,
							startY + lineOffset, 0);
					lineStart = j;
					lineOffset += lineHeight;
					lineWidth = font.stringWidth(text.substring(j, j + 1));
				}

				// 处理最后一行
				if (j == textLength - 1) {
					graphics2.drawSubstring(text, lineStart, j - lineStart + 1,
							10, startY + lineOffset, 0);
				}
			}

			// 恢复剪切区域
			graphics2.resetClip();

			// 上箭头
			if (scrollOffset < 0) {
				graphics2.drawImage(MainGame.upImage, Game.getScreenWidth() / 2, 45,
						33);
			}

			// More text lies below when the last line's scrolled offset reaches visible lines
			// times lineHeight; e.g. 13 lines of 16 pixels means an offset of 208 or more.
			if (lineOffset + scrollOffset >= lineHeight * i) {
				atBottom = true;
				// 下箭头
				graphics2.drawImage(MainGame.downImage, Game.getScreenWidth() / 2, 50
						+ 5 + textAreaHeight, 17);
			} else {
				atBottom = false;
			}

			graphics2.drawImage(MainGame.cancelImage, Game.getScreenWidth() - 5,
					Game.getScreenHeight() - 5, 40);
			break;
		case 5: // 链接
			graphics2 = g;
			graphics2.setColor(0xff000000);
			graphics2.fillRect(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
			graphics2.setColor(0xffffffff);
			graphics2.drawString("是否链接网站退出游戏", Game.getScreenWidth() / 2, Game
					.getScreenHeight()
					/ 2, 33);
			graphics2.drawString("是", 5, Game.getScreenHeight() - 5, 36);
			graphics2.drawString("否", Game.getScreenWidth() - 5, Game.getScreenHeight() - 5,
					40);

			break;
		case 6: // 退出
			graphics2 = g;
			g.setColor(0xff000000);
			graphics2.fillRect(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
			graphics2.setColor(0xffffffff);
			graphics2.drawString("是否退出游戏", Game.getScreenWidth() / 2, Game.getScreenHeight() / 2,
					33);
			graphics2.drawString("是", 5, Game.getScreenHeight() - 5, 36);
			graphics2.drawString("否", Game.getScreenWidth() - 5, Game.getScreenHeight() - 5,
					40);
			break;
		case 7:
			break;
		}

	}

	/**
	 * Acts only in the slot menu (state 3): type 1 handles a selection, types 2 and 3 only record
	 * the slot an index names, and all other states ignore events.
	 */
	public final void onTrigger(int type, int index, int id) {

		switch (state) {
		case 1:
			break;
		case 2:
			break;
		case 3:
			switch (type) {
			case 1:
				// Indexes 10 to 19 name slots, e.g. index 12 gives saveSlot 2; the submenu offers
				// to load it, or reports no save when its text is blank.
				if (index >= 10 && index < 20) {
					subMenu = new MenuScreen();

					saveSlot = index - 10;

					if (!this.sysMenu.getElement(saveSlot).getText().trim()
							.equals("")) {
						subMenu.showLoadConfirm();
					} else {
						subMenu.showMessage("没有存档");
					}

					// The submenu reports back here too; indexes 30 and 60 just close it.
					subMenu.setListener(this);
					return;
				} else if (index == 30) {
					subMenu = null;
					return;
				} else if (index == 60) {
					subMenu = null;
					return;
				} else if (index == 61) { // 重新游戏
					// The slot is loaded first; its map name is read from the same slot below.
					MainGame.saveManager.loadSlot(this.saveSlot);

					// Global state is reset after the slot is loaded and before the map loads that
					// slot's game.
					MainGame.resetState();

					// 设置存档数据
					this.game.getMap().loadGame("" + this.saveSlot);
					MainGame.mapName = MainGame.saveManager
							.getSlotMapName(saveSlot);

					// Control returns to the map only once it is loaded, and clearState then drops
					// this scene's images.
					this.game.returnToMap();
					this.clearState();

					// 关闭子菜单
					subMenu = null;
					break;
				}
				break;
			case 2:
			case 3:
				if (index >= 10 && index < 20) {
					saveSlot = index - 10;
				}
				break;
			}
			break;

		case 4: // 关于
			break;
		case 5: // 链接
			break;
		case 6: // 退出
			break;
		case 7:
			break;
		}

	}

	/**
	 * menuBg and optionImg come back lazily in render from their paths; aboutImg and portrait
	 * return only through setAboutShow and initSystemMenu.
	 */
	private void clearState() {
		aboutImg = null;

		portrait = null;

		menuBg = null;

		optionImg = null;
	}

	/**
	 * Dispatches script commands by name; each command pops its arguments in a fixed order the
	 * script must match, the get commands push results, and unknown names are ignored.
	 */
	public final void onCommand(Interpreter task, String cmd) {

		// 游戏脚本
		if (cmd.equals("setAboutShow")) { // 关于

			// Pop order: text, then text blue, green, red, then image path, then background blue,
			// green, red.
			aboutText = task.popString();
			textBlue = task.popInt();
			textGreen = task.popInt();
			textRed = task.popInt();

			String imagePath = task.popString();

			// A blank path means no image, so render fills the background color instead.
			if (imagePath.trim().equals("")) {
				aboutImg = null;
			} else {
				aboutImg = StringUtil.loadImage(imagePath);
			}

			bgBlue = task.popInt();
			bgGreen = task.popInt();
			bgRed = task.popInt();

			// Each showing starts scrolled to the top.
			atBottom = false;
			scrollOffset = 0;

			state = 4;

		} else if (cmd.equals("setMoreMenu")) {

			boolean flag = task.popBoolean();
			moreUrl = task.popString();

			String tmpUrl = moreUrl;
			int temp = 0;
			// temp2 is 1 only when the script passed false; then a failed request quits
			// once more.
			if (flag == false) {
				temp = 1;
			}
			final int temp2 = temp;
			try {
				game.quit();

				KApp.getInstance().platformRequest(tmpUrl);
			} catch (ConnectionNotFoundException e) {
				if (temp2 != 0) {
					game.quit();
				}
				e.printStackTrace();
			} catch (Throwable e) {
				if (temp2 != 0) {
					game.quit();
				}
			}

		} else if (cmd.equals("setSealPlace")) {
			// Only consumes two integer arguments.
			task.popInt();
			task.popInt();
		} else if (cmd.equals("initSystemMenu")) { // 系统选单
			// Created before state 3 is entered, because the slot view draws it for every
			// non-empty slot.
			portrait = new Sprite("/syspic/zhujue1.sprite",
					"/syspic/zhujue1.png", null, null);

			this.sysMenu.clear();
			sysMenu.showSaveSlots(MainGame.saveManager, 54);
			this.sysMenu.enableKeyRepeat(0);

			this.state = 3;
		} else if (cmd.equals("setMenuBgSpx")) {
			// The two leading integers are popped and discarded; the image loads now, and its path
			// is kept for reloading after clearState.
			task.popInt();
			task.popInt();
			String path = task.popString();
			String sprx = task.popString();
			this.menuBg = StringUtil.loadImage(path);
			this.menuBgPath = path;
			this.menuBgX = 0;
			this.menuBgY = 0;
		} else if (cmd.equals("setOptionSpx")) {
			// type becomes menuType and count becomes optionCount; the option window is fixed at
			// (81, 265) with 18-pixel rows.
			int type = task.popInt();
			task.popInt();
			task.popInt();
			String path = task.popString();
			String sprx = task.popString();
			int count = task.popInt();
			this.optionImg = StringUtil.loadImage(path);
			optionSpacing = 18;
			this.optionPath = path;
			this.optionX = 81;
			this.optionY = 265;
			this.menuType = type;
			this.optionCount = count;
		} else if (cmd.equals("getSelect")) {
			task.pushInt(this.selectIndex);
		} else if (cmd.equals("getOptionAction")) {
			System.out.println("          " + this.cursor);
			task.pushInt(this.cursor);
		} else if (cmd.equals("initGame")) {
			GameConfig.loadConfig();
			MainGame.startTime = System.currentTimeMillis();
			this.game.reloadData();
		} else if (cmd.equals("clearMenu")) {
			this.clearState();
			// No case handles state 10, so update, render and onTrigger do nothing until setState
			// changes it.
			state = 10;
		} else if (cmd.equals("setState")) {
			state = task.popInt();
		} else if (cmd.equals("getState")) {
			task.pushInt(this.state);
		}

	}

}
