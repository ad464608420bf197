package game.tilemap;

/**
 * 图块: one line of a tileset file (see Tileset), "walkable blockLevel timeSlice" and, for an
 * animated tile, one pair "imageIndex delayMs" per frame.
 */
public final class MapTile {
	public int frame;// 当前动画帧
	public long nextTime;// 下一帧的时间（毫秒）
	private boolean walkable;
	private int blockLevel;
	private int timeSlice;
	private int[] images;
	private int[] delays;

	MapTile(String[] fields) {
		walkable = Integer.parseInt(fields[0]) != 0;
		blockLevel = Integer.parseInt(fields[1]);
		timeSlice = Integer.parseInt(fields[2]);
		int count = (fields.length - 3) / 2;
		images = new int[count];
		delays = new int[count];
		for (int i = 0; i < count; i++) {
			images[i] = Integer.parseInt(fields[3 + i * 2]);
			delays[i] = Integer.parseInt(fields[4 + i * 2]);
		}
	}

	/**
	 * 0 for a static tile.
	 */
	public final int getFrameCount() {
		return images.length;
	}

	/**
	 * Image index of the current frame.
	 */
	public final int getFrameIndex() {
		return images[frame];
	}

	/**
	 * Milliseconds the current frame is shown.
	 */
	public final int getFrameDelay() {
		return delays[frame];
	}

	/**
	 * Drawing pass within its layer; higher passes are drawn later.
	 */
	public final int getTimeSlice() {
		return timeSlice;
	}

	public final int getBlockLevel() {
		return blockLevel;
	}

	public final boolean isWalkable() {
		return walkable;
	}
}
