package game.tilemap;

import script.CommandListener;
import script.Interpreter;

/**
 * 地图事件格: stepping on it runs its script's "main". Text file: one line per cell,
 * "x y scriptPath" (tile coordinates). Example:  "3 4 /sm/door1.s\n"
 */
public final class MapCell implements CommandListener {
	int mapX;
	int mapY;
	private String scriptName;
	public Interpreter script;

	public final String getScriptName() {
		return scriptName;
	}

	/**
	 * An event cell has no commands of its own.
	 */
	public final void onCommand(Interpreter interpreter, String command) {
	}

	static MapCell[] fromResource(String path) {
		return fromData(Layer.read(path));
	}

	/**
	 * Missing data means a map without events.
	 */
	static MapCell[] fromData(byte[] data) {
		String[][] lines = data == null ? new String[0][] : Layer.rows(data);
		MapCell[] cells = new MapCell[lines.length];
		for (int i = 0; i < lines.length; i++) {
			cells[i] = new MapCell();
			cells[i].mapX = Integer.parseInt(lines[i][0]);
			cells[i].mapY = Integer.parseInt(lines[i][1]);
			cells[i].scriptName = lines[i][2];
		}
		return cells;
	}
}
