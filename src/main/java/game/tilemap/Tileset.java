package game.tilemap;

import RenroNex.GameImage;
import RenroNex.Graphics;

/**
 * 图块集. Text file: first line "tileWidth tileHeight", then one line per tile (see MapTile):
 * "walkable blockLevel timeSlice [imageIndex delayMs ...]". Image index n is the n-th tile of the
 * image (same name + ".png"), counted left to right, then top to bottom; a static tile n shows image n.
 * Example, grass, a wall, and water animated over images 2 and 3:  "16 16\n1 0 0\n0 1 0\n0 0 0 2 400 3 400\n"
 */
public final class Tileset {
	public MapTile[] tiles;
	public int[] frames;// 每个图块当前显示的图片序号
	public GameImage image;
	private int tileWidth;
	private int tileHeight;

	static Tileset fromResource(String path) {
		return fromData(Layer.read(path), Layer.read(path + ".png"));
	}

	/**
	 * Returns null when either file is missing or the text is malformed.
	 */
	static Tileset fromData(byte[] data, byte[] png) {
		if (data == null || png == null) {
			return null;
		}
		try {
			String[][] lines = Layer.rows(data);
			Tileset tileset = new Tileset();
			tileset.tileWidth = Integer.parseInt(lines[0][0]);
			tileset.tileHeight = Integer.parseInt(lines[0][1]);
			tileset.tiles = new MapTile[lines.length - 1];
			tileset.frames = new int[tileset.tiles.length];
			for (int i = 0; i < tileset.tiles.length; i++) {
				tileset.tiles[i] = new MapTile(lines[i + 1]);
				tileset.frames[i] = i;
			}
			tileset.image = GameImage.createFromBytes(png);
			return tileset;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public final MapTile getTile(int index) {
		if (index < 0 || index >= tiles.length) {
			return null;
		}
		return tiles[index];
	}

	/**
	 * Draws the image tile currently shown for tile index at (x, y), top-left anchored. flag is the
	 * MIDP drawing transform (Sprite.TRANS_*, 0 = none).
	 */
	public final void drawTile(Graphics g, int x, int y, int index, int flag) {
		int shown = frames[index];
		int columns = image.getWidth() / tileWidth;
		g.drawRegion(image, shown % columns * tileWidth, shown / columns * tileHeight,
				tileWidth, tileHeight, flag, x, y, 20);
	}
}
