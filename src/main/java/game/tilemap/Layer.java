package game.tilemap;

import java.util.Vector;

import RenroNex.ResourcePack;

/**
 * 地图图层. Text file: first line "columns rows", then one line of cell values per row (numbers
 * separated by spaces or commas). A cell value is 16 bits: bits 12-15 tileset number + 1 (0 = empty
 * cell), bits 9-11 the drawing transform (0 = none), bits 0-8 tile number + 1.
 * Example, tile 0 of tileset 0 everywhere but one empty cell:  "2 2\n4097 4097\n4097 0\n"
 */
public final class Layer {
	public int cellWidth = 16;// 格子宽（像素）
	public int cellHeight = 16;// 格子高（像素）
	private int columns;
	private int rows;
	private short[] cells;

	/**
	 * Cells outside the layer are empty.
	 */
	public final int getCell(int col, int row) {
		if (col < 0 || row < 0 || col >= columns || row >= rows) {
			return 0;
		}
		return cells[row * columns + col] & 0xFFFF;
	}

	static Layer fromResource(String path) {
		return fromData(read(path));
	}

	/**
	 * Returns null when the data is missing or malformed.
	 */
	static Layer fromData(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			String[][] lines = rows(data);
			Layer layer = new Layer();
			layer.columns = Integer.parseInt(lines[0][0]);
			layer.rows = Integer.parseInt(lines[0][1]);
			layer.cells = new short[layer.columns * layer.rows];
			for (int r = 0; r < layer.rows; r++) {
				for (int c = 0; c < layer.columns; c++) {
					layer.cells[r * layer.columns + c] = (short) Integer.parseInt(lines[r + 1][c]);
				}
			}
			return layer;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Class resource bytes, or null when it is missing.
	 */
	static byte[] read(String path) {
		return ResourcePack.loadFiles(new String[] { path })[0];
	}

	/**
	 * Splits plain text into its non-empty lines, each into fields separated by spaces, tabs or
	 * commas.
	 */
	static String[][] rows(byte[] data) {
		String text = new String(data);
		Vector lines = new Vector();
		Vector fields = new Vector();
		StringBuffer field = new StringBuffer();
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c != ' ' && c != ',' && c != '\t' && c != '\r' && c != '\n') {
				field.append(c);
				continue;
			}
			if (field.length() > 0) {
				fields.addElement(field.toString());
				field.setLength(0);
			}
			if (c == '\n' && fields.size() > 0) {
				String[] line = new String[fields.size()];
				fields.copyInto(line);
				lines.addElement(line);
				fields.removeAllElements();
			}
		}
		String[][] result = new String[lines.size()][];
		lines.copyInto(result);
		return result;
	}
}
