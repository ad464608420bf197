/*
 * Holds the game's global tables as static arrays and lets scripts read and write them through
 * onCommand. The tables are sized from /config.ini when the class is first loaded; save labels are
 * fixed at 50 entries. In the setter commands, scripts push the index and then the value. Getter
 * commands push the stored value back onto the interpreter's stack.
 */
package scene;

import RenroNex.Config;
import RenroNex.Graphics;
import RenroNex.ResourcePack;

import script.CommandListener;
import script.Interpreter;

/**
 * 游戏配置数据 — 从 config.ini 加载字符串/整型表，供脚本命令查询
 * 同时管理主线/支线逻辑标记、保存标记、键盘映射等全局状态
 */
public final class GameConfig implements CommandListener {
	/** 字符串表 */
	private static String[] strings;
	/** 整型数据表 */
	public static int[] intInfos;
	/** 角色名表 */
	private static String[] roles;
	/** 主线逻辑标记 */
	public static int[] mainLabels;
	/** 支线逻辑标记 */
	public static byte[] boxLabels;
	/** 保存标记 */
	public static int[] saveLabels = new int[50];
	/** 键盘映射 */
	private static int[] palette;
	/** 当前主线事件编号 */
	private static int mainEventNum;

	static {
		loadConfig();
		mainEventNum = 0;
	}

	/** 加载游戏配置，读取表大小参数 */
	public static void loadConfig() {
		String[] configPath = new String[]{"/config.ini"};
		byte[] configData = new byte[0];
		byte[][] loaded = ResourcePack.loadFiles(configPath);
		// If the file cannot be loaded, Config receives an empty byte array rather than null.
		if (loaded != null) {
			configData = loaded[0];
		}

		Config cfg = new Config(configPath[0], configData);
		strings = new String[cfg.getInt("STRING_SIZE", 10)];
		intInfos = new int[cfg.getInt("INT_SIZE", 100)];
		roles = new String[cfg.getInt("ROLE_SIZE", 20)];
		roles[0] = "卫道";
		mainLabels = new int[cfg.getInt("MAIN_LABEL_SIZE", 200)];
		boxLabels = new byte[cfg.getInt("BOX_LABEL_SIZE", 500)];
		// Always eight entries, so getPaletteColor accepts 0 to 7.
		palette = new int[8];
		palette[0] = Graphics.PALETTE_0;
		palette[1] = Graphics.PALETTE_1;
		palette[2] = Graphics.PALETTE_2;
		palette[3] = Graphics.PALETTE_3;
		palette[4] = Graphics.PALETTE_4;
		palette[5] = Graphics.PALETTE_5;
		palette[6] = Graphics.PALETTE_6;
		palette[7] = Graphics.PALETTE_7;
	}

	public static void setMainEventNum(int num) {
		mainEventNum = num;
	}

	public static int getMainEventNum() {
		return mainEventNum;
	}

	public static String getString(int index) {
		return strings[index];
	}

	public static int getInt(int index) {
		return intInfos[index];
	}

	public static String getRole(int index) {
		return roles[index];
	}

	public static int getPaletteColor(int index) {
		return palette[index];
	}

	/**
	 * 处理脚本命令 — 主线/支线标记查改、整型数据访问、保存读取
	 */
	@Override
	public final void onCommand(Interpreter handler, String command) {
		if (command.equals("getMainEventNum")) {
			handler.pushInt(mainEventNum);
		} else if (command.equals("setMainEventNum")) {
			mainEventNum = handler.popInt();
		} else if (command.equals("getMainLabel")) {
			// Indexes are used as given, so one outside a table throws
			// ArrayIndexOutOfBoundsException.
			int index = handler.popInt();
			handler.pushInt(mainLabels[index]);
		} else if (command.equals("setMainLabel")) {
			int value = handler.popInt();
			int index = handler.popInt();
			mainLabels[index] = value;
		} else if (command.equals("getMainLabel")) {
			int index = handler.popInt();
			handler.pushInt(mainLabels[index]);
		} else if (command.equals("getBoxLabel")) {
			int index = handler.popInt();
			handler.pushInt(boxLabels[index]);
		} else if (command.equals("setBoxLabel")) {
			int value = handler.popInt();
			int index = handler.popInt();
			// Values are narrowed to a byte, so 200 is stored and later read back as -56.
			boxLabels[index] = (byte) value;
		} else if (command.equals("getIntInformation")) {
			int index = handler.popInt();
			handler.pushInt(intInfos[index]);
		} else if (command.equals("setIntInformation")) {
			int value = handler.popInt();
			int index = handler.popInt();
			intInfos[index] = value;
		} else if (command.equals("setSaveLabel")) {
			int value = handler.popInt();
			int index = handler.popInt();
			saveLabels[index] = value;
			// Each save label write calls MainGame.saveGameConfig at once.
			app.menu.MainGame.saveGameConfig();
		} else if (command.equals("getSaveLabel")) {
			int index = handler.popInt();
			handler.pushInt(saveLabels[index]);
		}
	}
}
