/*
 * Loads a tile map and draws the part of it inside a viewport. loadMap reads a config with NAME,
 * SIZE, TILESET, LAYER, EVENT and OBJECT keys from a resource pack, loads the files those keys
 * name, and passes each object record to the event handler; when the pack can't be opened,
 * loadResourceMap reads the same layout from classpath resources. render clips to the view set by
 * setViewport or scroll and paints the shared Screen buffer. Without offscreen it then draws
 * layers from index 1 up, in time-slice passes, with the painter called between passes.
 * updateAnimations advances tile frames, and Screen notices this by summing nextTime values.
 * mapDir and screen are static, so every instance shares them.
 */
package game.tilemap;

import RenroNex.Config;
import RenroNex.Displayable;
import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.ResourcePack;
import RenroNex.StringUtil;

import app.menu.MapScene;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TileMap extends Displayable {
	/**
	 * Directory part of the last map path, used as a prefix for layer, event and object names;
	 * "maps/town/a.map" gives "maps/town", and a path with no slash or only a leading one gives
	 * "".
	 */
	private static String mapDir;
	/**
	 * When true, the Screen buffer holds every layer and render skips the per-layer slice passes;
	 * the value is copied into the screen when it is created and on each render.
	 */
	public static boolean offscreen = false;
	private int width;// 地图宽度
	private int height;// 地图高度
	private int viewX;// 视窗X
	private int viewY;// 视窗Y
	private int viewWidth;// 视窗宽
	private int viewHeight;// 视窗高
	private Tileset[] tilesets;// 图块集
	private Layer[] layers;// 地图图层
	private MapCell[] events;// 事件

	private MapScene painter;// 图层前绘制
	private MapScene eventHandler;// 事件回调
	/**
	 * Created by the first successful load and reused by later ones, so its buffer keeps the first
	 * map's cell size until release sets it back to null.
	 */
	private static Screen screen;// 屏幕
	
	public static String getMapDir() {
		return mapDir;
	}

	public TileMap() {
	}

	public final void setEventHandler(MapScene eventHandler) {
		this.eventHandler = eventHandler;
	}

	public final int getLayerCount() {
		return layers.length;
	}

	/**
	 * Must run after layers are stored, since the Screen constructor reads the cell size of layer
	 * 0. The buffer is sized from the full game screen, not the map-clamped bounds.
	 */
	private static void initScreen(TileMap map) {
		TileMap.screen = new Screen(map);
		TileMap.screen.offscreen = TileMap.offscreen;
		// Bounds are the game screen clamped to the map's pixel size, so a map smaller than the
		// screen is not painted past its edge.
		TileMap.screen.setBounds(0, 0,
				Math.min(Game.getScreenWidth(), map.getPixelWidth()),
				Math.min(Game.getScreenHeight(), map.getPixelHeight()));
		int display_width = Game.getScreenWidth();
		int display_height = Game.getScreenHeight();

		int viewWidth = display_width;
		int viewHeight = display_height;
		int frameW = screen.cellWidth;
		int frameH = screen.cellHeight;
		// One extra cell covers a view that starts mid-cell, and a second covers a screen size
		// that is not a whole number of cells: width 240 with 16-pixel cells gives 16 columns (256
		// pixels), width 250 gives 17 (272 pixels).
		screen.columns = viewWidth / frameW + 1;
		if (viewWidth % frameW != 0) {
			screen.columns++;
		}
		screen.rows = viewHeight / frameH + 1;
		if (viewHeight % frameH != 0) {
			screen.rows++;
		}
		screen.bufferWidth = screen.columns * frameW;
		screen.bufferHeight = screen.rows * frameH;
		screen.buffer = GameImage.createBlank(screen.bufferWidth, screen.bufferHeight);
		screen.bufferGraphics = screen.buffer.getGraphics();
	}

	/**
	 * Redraws the whole buffer: it fills it with opaque black, anchors it at the cell under the
	 * screen's current view, and draws columns by rows cells from there.
	 */
	private static void renderScreen(TileMap map) {
		screen.setBounds(0, 0,
				Math.min(Game.getScreenWidth(), map.getPixelWidth()),
				Math.min(Game.getScreenHeight(), map.getPixelHeight()));
		// reset has to come before drawCells, because drawCells places each cell relative to the
		// origin set here and the start cells below match that origin.
		screen.reset();
		screen.bufferGraphics.setColor(0xff000000);
		screen.bufferGraphics.fillRect(0, 0,
				screen.buffer.getWidth(), screen.buffer.getHeight());
		int startCellX = screen.viewX / screen.cellWidth;
		int startCellY = screen.viewY / screen.cellHeight;
		screen.drawCells(startCellX, startCellY,
				startCellX + screen.columns,
				startCellY + screen.rows);
	}

	/**
	 * Exceptions from opening the pack are printed and treated as no pack, which sends the load to
	 * the classpath path.
	 */
	public final boolean loadMap(String pathname, String resname) {
		ResourcePack pack = null;
		try {
			pack = ResourcePack.open(resname);
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		if (resname == null || pack == null) {
			return loadResourceMap(pathname);
		}
		int index = pathname.lastIndexOf('/');
		if (index < 1) {
			mapDir = "";
		} else {
			mapDir = pathname.substring(0, index);
		}
		// 加载地图的配置内容
		Config config = new Config();
		byte[] bytes = null;
		try {
			bytes = pack.read(pathname);
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
		if (config.loadBytes(bytes) == false) {
			System.out.println((new StringBuffer())
					.append("不能打开地图文件:")
					.append(pathname).toString());
			return false;
		}
		// 读取名称字段
		String name = config.getString("NAME", null);
		if (name == null) {
			System.out.println((new StringBuffer())
					.append("找不到地图名称字段:")
					.append(pathname).toString());
			return false;
		}
		// 读取大小字段
		int mapWidth = 0;
		int mapHeight = 0;
		String temp = config.getString("SIZE", null);
		if (temp == null) {
			System.out.println((new StringBuffer())
					.append("找不到地图大小字段:")
					.append(pathname).toString());
			return false;
		}
		String temp1[] = StringUtil.split(temp, ',');
		if (temp1 == null) {
			System.out.println((new StringBuffer())
					.append("解析地图大小字段出错:")
					.append(pathname).toString());
			return false;
		} else {
			// A single SIZE value leaves the height at 0; "40,30" gives a map of 40 by 30 cells,
			// 640 by 480 pixels.
			mapWidth = Integer.parseInt(temp1[0]);
			if (temp1.length > 1) {
				mapHeight = Integer.parseInt(temp1[1]);
			}
		}
		// 读取图块集字段（图块集路径）
		temp = config.getString("TILESET", null);
		if (temp == null) {
			System.out.println((new StringBuffer())
					.append("找不到图块集字段:")
					.append(pathname).toString());
			return false;
		}
		temp1 = StringUtil.split(temp, ',');
		if (temp1 == null) {
			System.out.println((new StringBuffer())
					.append("解析图块集字段出错:")
					.append(pathname).toString());
			return false;
		}
		// 读取图层字段
		temp = config.getString("LAYER", null);
		if (temp == null) {
			System.out.println((new StringBuffer())
					.append("找不到图层字段:")
					.append(pathname).toString());
			return false;
		}
		String temp2[] = StringUtil.split(temp, ',');
		if (temp2 == null) {
			System.out.println((new StringBuffer())
					.append("解析图层字段出错:")
					.append(pathname).toString());
			return false;
		}
		// 读取事件字段
		temp = config.getString("EVENT", null);// 事件数据
		if (temp == null) {
			System.out.println((new StringBuffer())
					.append("找不到事件字段:")
					.append(pathname).toString());
			return false;
		}
		// 读取对象字段
		String filename = config.getString("OBJECT", null);// 对象数据
		if (filename == null) {
			System.out.println((new StringBuffer())
					.append("找不到事件字段:")
					.append(pathname).toString());
			return false;
		}
		// 准备要从资源包读取的文件名
		String data[] = new String[temp1.length * 2 + 1 + temp2.length
				+ 1];
		for (int i = 0; i < temp1.length; i++) {
			// Tileset names get only the "tilesets" prefix and not mapDir, and the image name is
			// the data name plus ".png".
			data[i * 2] = (new StringBuffer()).append(
					"tilesets").append(temp1[i]).toString();// 图块集
			data[i * 2 + 1] = (new StringBuffer()).append(
					data[i * 2]).append(".png").toString();// 图块集图片
		}
		for (int i = 0; i < temp2.length; i++) {
			data[i + temp1.length * 2] = (new StringBuffer())
					.append(mapDir).append(temp2[i])
					.toString();// 图层
		}
		data[temp1.length * 2 + temp2.length] = (new StringBuffer())
				.append(mapDir).append(temp).toString();// 地图事件
		data[(temp1.length * 2 + temp2.length) + 1] = (new StringBuffer())
				.append(mapDir).append(filename).toString();// 对象
		// 资源包读取
		byte[][] contents = null;
		try {
			// The indexing below takes contents to be in the same order as data.
			contents = pack.read(data);
		} catch (Exception ex3) {
			ex3.printStackTrace();
			return false;
		}
		// 读取图块集
		Tileset tiles[] = new Tileset[temp1.length];
		for (int i = 0; i < temp1.length; i++) {
			// Map fields are assigned only at the end, so any false return leaves width, layers,
			// tilesets and events holding the previous map, while mapDir has already changed.
			tiles[i] = Tileset.fromData(contents[i * 2],
					contents[i * 2 + 1]);
			if (tiles[i] == null) {
				System.out.println((new StringBuffer())
						.append("不能加载图块集:")
						.append(pathname).append(",")
						.append(mapDir).append(temp1[i])
						.toString());
				return false;
			}
		}
		// 读取图层
		Layer layers[] = new Layer[temp2.length];
		for (int i = 0; i < temp2.length; i++) {
			layers[i] = Layer.fromData(contents[i
					+ temp1.length * 2]);
			if (layers[i] == null) {
				System.out.println((new StringBuffer())
						.append("不能加载图层:").append(pathname)
						.append(",").append(mapDir)
						.append(temp2[i]).toString());
				return false;
			}
		}
		// 读取事件
		MapCell eventObjects[] = MapCell
				.fromData(contents[temp1.length * 2
						+ temp2.length]);
		// 读取对象
		InputStream input = new ByteArrayInputStream(contents[(temp1.length * 2 + temp2.length)
				+ 1]);
		try {
			// 校验文件头和版本
			if (!(StringUtil.readInt(input, 0) == 1112490570 && StringUtil.readByte(input) == 1)) {
				return false;
			}
			// Record layout after a short count: type byte, one ignored byte, x short, y short, a
			// string, and one ignored int.
			int count = StringUtil.readShort(input, 1);
			for (int i = 0; i < count; i++) {
				int type = StringUtil.readByte(input);
				StringUtil.readByte(input);
				int mapX = StringUtil.readShort(input, 1);
				int mapY = StringUtil.readShort(input, 1);
				String text = StringUtil.readString(input, 0);
				StringUtil.readInt(input, 1);
				// eventHandler has to be set through setEventHandler before loading a map that has
				// object records, or this call throws a NullPointerException.
				eventHandler.addMapObject(type, mapX, mapY, text);
			}
		} catch (IOException ex) {
			System.out.println((new StringBuffer())
					.append("对象加载出错:").append(pathname)
					.append(",").append(mapDir)
					.append(filename).toString());
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 保存地图
		this.width = mapWidth;
		this.height = mapHeight;
		tilesets = tiles;
		this.layers = layers;
		events = eventObjects;
		// Pixel sizes take 16-pixel cells and keep 16 bits, so sizes up to 2047 cells (32752
		// pixels) fit.
		pixelWidth = (short) (mapWidth * 16);
		pixelHeight = (short) (mapHeight * 16);
		// Tiles are reset before the screen redraws, so the animation sum the screen records
		// matches the reset state.
		resetTiles();
		if (screen == null) {
			initScreen(this);
		}
		renderScreen(this);
		return true;
	}

	/**
	 * Reads the same config from classpath resources: tilesets from "/tilesets" plus name, and
	 * layers, events and objects under mapDir. A missing object file is skipped and the map still
	 * loads.
	 */
	private boolean loadResourceMap(String map) {
		int index = map.lastIndexOf('/');
		if (index < 1) {
			mapDir = "";
		} else {
			mapDir = map.substring(0, index);
		}
		// 加载地图的配置内容
		Config config = new Config();
		if (!config.loadResource(map)) {
			System.out.println((new StringBuffer())
					.append("不能打开地图文件:")
					.append(map).toString());
			return false;
		}
		// 读取名称字段
		String name = config.getString("NAME", null);
		if (name == null) {
			System.out.println((new StringBuffer())
					.append("找不到地图名称字段:")
					.append(map).toString());
			return false;
		}
		// 读取大小字段
		int mapw = 0;
		int maph = 0;
		String temp = config.getString("SIZE", null);
		if (temp == null) {
			System.out.println((new StringBuffer())
					.append("找不到地图大小字段:")
					.append(map).toString());
			return false;
		}
		String temp1[] = StringUtil.split(temp, ',');
		if (temp1 == null) {
			System.out.println((new StringBuffer())
					.append("解析地图大小字段出错:")
					.append(map).toString());
			return false;
		} else {
			mapw = Integer.parseInt(temp1[0]);
			if (temp1.length > 1) {
				maph = Integer.parseInt(temp1[1]);
			}
		}
		// 读取图块集字段（图块集路径）
		temp = config.getString("TILESET", null);
		if (temp == null) {
			System.out.println((new StringBuffer())
					.append("找不到图块集字段:")
					.append(map).toString());
			return false;
		}
		temp1 = StringUtil.split(temp, ',');
		if (temp1 == null) {
			System.out.println((new StringBuffer())
					.append("解析图块集字段出错:")
					.append(map).toString());
			return false;
		}
		// 读取图层字段
		temp = config.getString("LAYER", null);
		if (temp == null) {
			System.out.println((new StringBuffer())
					.append("找不到图层字段:")
					.append(map).toString());
			return false;
		}
		String temp2[] = StringUtil.split(temp, ',');
		if (temp2 == null) {
			System.out.println((new StringBuffer())
					.append("解析图层字段出错:")
					.append(map).toString());
			return false;
		}
		// 读取事件字段
		temp = config.getString("EVENT", null);// 事件数据
		if (temp == null) {
			System.out.println((new StringBuffer())
					.append("找不到事件字段:")
					.append(map).toString());
			return false;
		}
		// 读取对象字段
		String filename = config.getString("OBJECT", null);// 对象数据
		if (filename == null) {
			System.out.println((new StringBuffer())
					.append("找不到事件字段:")
					.append(map).toString());
			return false;
		}

		// 读取图块集
		Tileset tiles[] = new Tileset[temp1.length];
		for (int i = 0; i < temp1.length; i++) {
			tiles[i] = Tileset.fromResource(new StringBuffer().append("/tilesets").append(temp1[i]).toString());
			if (tiles[i] == null) {
				System.out.println((new StringBuffer())
						.append("不能加载图块集:")
						.append(map).append(",")
						.append("/tilesets").append(temp1[i])
						.toString());
				return false;
			}
		}
		// 读取图层
		Layer layers[] = new Layer[temp2.length];
		for (int i = 0; i < temp2.length; i++) {
			layers[i] = Layer.fromResource(new StringBuffer().append(mapDir).append(temp2[i]).toString());
			if (layers[i] == null) {
				System.out.println((new StringBuffer())
						.append("不能加载图层:").append(map)
						.append(",").append(mapDir)
						.append(temp2[i]).toString());
				return false;
			}
		}
		// 读取事件
		MapCell eventObjects[] = MapCell.fromResource(new StringBuffer().append(mapDir).append(temp).toString());
		// 读取对象
		InputStream s = TileMap.class.getResourceAsStream(new StringBuffer().append(mapDir).append(filename).toString());
		if (s != null) {
			try {
				// 校验文件头和版本
				if (!(StringUtil.readInt(s, 0) == 1112490570 && StringUtil.readByte(s) == 1)) {
					return false;
				}
				int count = StringUtil.readShort(s, 1);
				for (int i = 0; i < count; i++) {
					int type = StringUtil.readByte(s);
					StringUtil.readByte(s);
					int mapX = StringUtil.readShort(s, 1);
					int mapY = StringUtil.readShort(s, 1);
					String text = StringUtil.readString(s, 0);
					StringUtil.readInt(s, 1);
					eventHandler.addMapObject(type, mapX, mapY, text);
				}
			} catch (IOException ex) {
				System.out.println((new StringBuffer())
						.append("对象加载出错:").append(map)
						.append(",").append(mapDir)
						.append(filename).toString());
			} finally {
				try {
					s.close();
				} catch (IOException ignored) {
					ignored.printStackTrace();
				}
			}
		}
		// 保存地图
		width = mapw;
		height = maph;
		tilesets = tiles;
		this.layers = layers;
		events = eventObjects;
		pixelWidth = (short) (mapw * 16);
		pixelHeight = (short) (maph * 16);
		resetTiles();
		if (screen == null) {
			initScreen(this);
		}
		renderScreen(this);
		return true;
	}

	/**
	 * 初始化所有图块
	 */
	private void resetTiles() {
		for (int i = 0; i < tilesets.length; i++) {
			Tileset tileset = tilesets[i];
			for (int j = 0; j < tileset.tiles.length; j++) {
				MapTile tile = tileset.tiles[j];
				if (tile.getFrameCount() != 0) {
					tile.frame = 0;
					tile.nextTime = -1L;
				}
				tileset.frames[j] = j;
			}
		}
	}

	/**
	 * 更新定时图块的动画帧, 但不会重新生成图块
	 */
	public final void updateAnimations() {
		if (tilesets == null) {
			return;
		}
		for (int i = 0; i < tilesets.length; i++) {
			Tileset tileset = tilesets[i];
			for (int j = 0; j < tileset.tiles.length; j++) {
				MapTile tile = tileset.tiles[j];
				if (tile.getFrameCount() == 0) {
					continue;
				}
				// 首次从第0帧开始
				if (tile.nextTime == -1L) {
					tile.frame = 0;
					int tileindex = tile.getFrameIndex();
					int tiledelay = tile.getFrameDelay();
					// Every change to nextTime also changes Screen's sum, which makes the buffer
					// redraw on its next update.
					tile.nextTime = StringUtil.now() + tiledelay;
					tileset.frames[j] = tileindex;
					continue;
				}
				long curr = StringUtil.now();
				if (curr < tile.nextTime) {
					continue;
				}
				tile.frame = (tile.frame + 1) % tile.getFrameCount();
				int tileindex = tile.getFrameIndex();
				int tiledelay = tile.getFrameDelay();
				tile.nextTime = StringUtil.now() + tiledelay;
				tileset.frames[j] = tileindex;
			}

		}

	}

	/**
	 * 渲染图块地图
	 */
	public final void render(Graphics g) {
		// Layer 0 is drawn only through the Screen buffer, so the loop below begins at layer 1.
		int firstLayer = 1;
		// 计算出视窗覆盖的起始和结束格子
		int startCellX = viewX / 16;
		int startCellY = viewY / 16;
		int endCellX = (viewX + viewWidth) / 16;
		int endCellY = (viewY + viewHeight) / 16;
		// 限制在视窗地图范围之内
			startCellX = Math.max(0, startCellX);
			startCellX = Math.min(this.width - 1, startCellX);// 含下标
			endCellX = Math.max(0, endCellX);
			endCellX = Math.min(this.width - 1, endCellX);
			startCellY = Math.max(0, startCellY);
			startCellY = Math.min(this.height - 1, startCellY);
			endCellY = Math.max(0, endCellY);
			endCellY = Math.min(this.height - 1, endCellY);

		// 保存当前裁剪区域
		int pClipX = g.getClipX();
		int pClipY = g.getClipY();
		int pClipWidth = g.getClipWidth();
		int pClipHeight = g.getClipHeight();
		// 计算第一个格子的坐标
		// This is the screen position of the first visible cell and is negative when the view
		// starts mid-cell. With viewX 37, startCellX is 2 and firstCellX is x + 32 - 37 = x - 5.
		int firstCellX = x + (startCellX * 16) - viewX;
		int firstCellY = y + (startCellY * 16) - viewY;
		// 设置一个viewport
		g.clipRect(x, y, viewWidth, viewHeight);
		// -------------- 地图绘制开始
		if (offscreen) {
			if (screen != null) {
				// The flag is copied on every frame, but the buffer's content changes only when
				// update finds a reason to redraw.
				TileMap.screen.offscreen = true;
				TileMap.screen.moveTo(viewX, viewY);
				TileMap.screen.update();
				TileMap.screen.paint(g);
				g.resetClip();
			}
			if (painter != null) {
				// In this mode the painter gets only these two calls, with no per-layer or
				// per-slice calls.
				painter.render(g, 100, 100, 100, this);
				painter.render(g, -1, -1, -1, this);
			}
		} else {
			if (screen != null) {
				TileMap.screen.offscreen = false;
				TileMap.screen.moveTo(viewX, viewY);
				TileMap.screen.update();
				TileMap.screen.paint(g);
				g.resetClip();
			}
			// 当前时间片,在各图层之间延续
			int slice = 0;
			if (layers != null) {
				// 逐个地图图层
				for (int layerIndex = firstLayer; layerIndex < layers.length; layerIndex++) {
					Layer layer = getLayer(layerIndex);
					int cellWidth = layer.cellWidth;
					int cellHeight = layer.cellHeight;
					// 地图图层
					int prevSlice = -1;
					// Each layer is drawn in passes, one per time slice. A pass draws only the
					// tiles whose time slice equals slice and records the smallest later one. The
					// loop ends when no later slice exists, so slices are drawn in ascending order
					// and the painter can draw between them.
					do {
						// 该时间片的前面绘制,不会被图块所覆盖
						if (painter != null) {
							// Called before each pass with the layer, the slice just drawn (-1 on
							// the first pass) and the slice about to be drawn, so anything drawn
							// here lies under this pass's tiles.
							painter.render(g, layerIndex, prevSlice, slice, this);
						}
						// 下一个时间片的时间点
						int nextSlice = -1;
						int drawX = firstCellX;
						int drawY = firstCellY;
						// y轴
						for (int row = startCellY; row <= endCellY; row++) {
							// x轴
							for (int col = startCellX; col <= endCellX; col++) {
								int cellValue = layer.getCell(col, row);
								// Cell bits: 12 to 15 hold the tileset number plus one (0 means
								// empty), 9 to 11 a flag passed to drawTile, and 0 to 8 the tile
								// number plus one. 0x2205 gives tileset 1, flag 1 and tile 4.
								int tilesetIndex = (cellValue >> 12) & 15;// 图块集序号
								// The assignment makes the index zero-based. Since it was 1 to 15,
								// the -1 test always passes.
								if (tilesetIndex != 0
										&& (tilesetIndex = (tilesetIndex - 1)) != -1) {
									Tileset tileset = getTileset(tilesetIndex);
									if (tileset != null) {
										int tileIndex = (cellValue & 511) - 1;// 图块序号
										int flag = cellValue >> 9 & 7;
										MapTile tile = tileset.getTile(tileIndex);
										if (tile != null) {

											int tileSlice = tile.getTimeSlice();// 图块所在的时间点
											if (tileSlice == slice) {
												// 只有在这个时间片绘图
												tileset.drawTile(g, drawX, drawY, tileIndex,
														flag);

											}
											// 寻找这个时间片之后最近的一个时间点
											else if (tileSlice > slice) {
												// Keeps the smallest slice above the current one:
												// slices 0, 3 and 1 on a layer are drawn in passes
												// 0, 1, 3.
												if (nextSlice == -1 || nextSlice > tileSlice) {
													nextSlice = tileSlice;
												}
											}
										}
									}
								}
								// Advances for empty cells too, so every column stays on its grid
								// position.
								drawX += cellWidth;
							}
							drawY += cellHeight;
							drawX = firstCellX;
						}
						prevSlice = slice;
						slice = nextSlice;
					} while (slice != -1);
					// 这层图层,所有时间片绘制完毕之后,在这层最后一个时间片后面绘制
					if (painter != null) {
						// After the last pass the painter gets slice -1, and after all layers it
						// gets layer -1.
						painter.render(g, layerIndex, prevSlice, -1, this);
					}
				}
				// 地图逐层绘制完毕
				if (painter != null) {
					painter.render(g, -1, -1, -1, this);
				}
			}
		}
		// 还原裁剪区域
		g.setClip(pClipX, pClipY, pClipWidth, pClipHeight);
	}

	/**
	 * Coordinates are compared directly with each event's mapX and mapY, and null means no event
	 * there. events is null until a load succeeds.
	 */
	public final MapCell findEvent(int x, int y) {
		// Scans from the end, so the last object on the tile wins.
		for (int i = events.length - 1; i >= 0; i--) {
			MapCell object = events[i];
			if (object.mapX != x) {
				continue;
			}
			if (object.mapY != y) {
				continue;
			}
			return object;
		}

		return null;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void setPainter(MapScene o) {
		painter = o;
	}

	public final Layer getLayer(int index) {
		if (index < 0 || index >= layers.length) {
			throw new IndexOutOfBoundsException();
		} else {
			return layers[index];
		}
	}

	/**
	 * Indexes past the end give null, and a negative index is not checked; the callers in this
	 * class pass only zero or more.
	 */
	public final Tileset getTileset(int index) {
		if (tilesets == null) {
			return null;
		}
		if (index > tilesets.length - 1) {
			return null;
		} else {
			return tilesets[index];
		}
	}

	/**
	 * Decodes the cell the same way as render, returning null for an empty tileset or tile field
	 * and throwing for a layer index out of range.
	 */
	public final MapTile getTile(int layerIndex, int col, int row) {
		if (layerIndex < 0 || layerIndex >= layers.length) {
			throw new IndexOutOfBoundsException();
		}
		Layer layer = layers[layerIndex];
		int cellValue = layer.getCell(col, row);
		int idValue = (cellValue >> 12) & 15;
		idValue--;
		if (idValue < 0) {
			return null;
		}
		Tileset tileset = getTileset(idValue);
		if (tileset == null) {
			return null;
		}
		idValue = cellValue & 511;
		idValue--;
		if (idValue < 0) {
			return null;
		}
		return tileset.getTile(idValue);
	}

	/**
	 * Negative sizes become 0. Size is stored before clampView because clamping uses viewWidth and
	 * viewHeight.
	 */
	public final void setViewport(int x, int y, int width, int height) {
		if (width < 0) {
			viewWidth = 0;
		} else {
			viewWidth = width;
		}
		if (height < 0) {
			viewHeight = 0;
		} else {
			viewHeight = height;
		}
		clampView(x, y);
	}

	/**
	 * Keeps the view inside the map's pixels: with pixelWidth 640 and viewWidth 240, x 500 becomes
	 * 400. A map narrower than the view pins it to 0.
	 */
	private void clampView(int x, int y) {
		if (x < 0) {
			viewX = 0;
		} else if (x + viewWidth > pixelWidth) {
			viewX = pixelWidth - viewWidth;
			if (viewX < 0) {
				viewX = 0;
			}
		} else {
			viewX = x;
		}
		if (y < 0) {
			viewY = 0;
			return;
		}
		if (y + viewHeight > pixelHeight) {
			viewY = pixelHeight - viewHeight;
			if (viewY < 0) {
				viewY = 0;
				return;
			}
		} else {
			viewY = y;
		}
	}

	/**
	 * Moves by a pixel offset, stopping at the map edges through clampView.
	 */
	public final void scroll(int cx, int cy) {
		cx = viewX + cx;
		cy = viewY + cy;
		clampView(cx, cy);
	}

	public final int getViewX() {
		return viewX;
	}

	public final int getViewY() {
		return viewY;
	}

	/**
	 * Drops the shared screen and each tileset image. The next load builds a new screen, and until
	 * then render draws no layer 0.
	 */
	public final void release() {
		screen = null;

		if (tilesets != null) {
			int length = tilesets.length;
			for (int i = 0; i < length; i++) {
				Tileset tileset = tilesets[i];
				tileset.image = null;
			}
		}
	}

	/**
	 * 屏幕缓冲: layer 0 (every layer when offscreen) drawn into an image one or two cells larger
	 * than the view, which scrolls over it. It is drawn again when the view crosses a cell edge or
	 * an animated tile changes frame.
	 */
	private static final class Screen {
		private final TileMap map;
		boolean offscreen;
		/**
		 * Cell size taken from layer 0 when the screen is built; the buffer grid uses it, while
		 * TileMap.render uses 16 for its cell ranges.
		 */
		int cellWidth;
		int cellHeight;
		int columns;
		int rows;
		int bufferWidth;
		int bufferHeight;
		GameImage buffer;
		Graphics bufferGraphics;
		/**
		 * Last view position from moveTo, compared with the origin to decide on a redraw.
		 */
		int viewX;
		int viewY;
		private int left, top, width, height;// 屏幕上的区域
		private int originX, originY;// 缓冲左上角的格子
		/**
		 * Sum of every tile's nextTime at the last redraw.
		 */
		private long animationTime;

		Screen(TileMap map) {
			this.map = map;
			cellWidth = map.layers[0].cellWidth;
			cellHeight = map.layers[0].cellHeight;
		}

		void setBounds(int x, int y, int w, int h) {
			left = x;
			top = y;
			width = w;
			height = h;
		}

		/**
		 * Anchors the buffer at the cell under the view's top-left corner.
		 */
		void reset() {
			originX = viewX / cellWidth;
			originY = viewY / cellHeight;
			animationTime = animationTime();
		}

		void drawCells(int x0, int y0, int x1, int y1) {
			// Draws the half-open cell range x0 to x1-1 and y0 to y1-1: layer 0 only, or every
			// layer in order when offscreen, with later layers on top. Cell (originX + c, originY
			// + r) lands at pixel (c * cellWidth, r * cellHeight) in the buffer.
			int count = offscreen ? map.layers.length : 1;
			for (int l = 0; l < count; l++) {
				for (int row = y0; row < y1; row++) {
					for (int col = x0; col < x1; col++) {
						int cellValue = map.layers[l].getCell(col, row);
						int set = ((cellValue >> 12) & 15) - 1;
						Tileset tileset = set < 0 ? null : map.getTileset(set);
						int tileIndex = (cellValue & 511) - 1;
						if (tileset != null && tileset.getTile(tileIndex) != null) {
							tileset.drawTile(bufferGraphics, (col - originX) * cellWidth,
									(row - originY) * cellHeight, tileIndex, cellValue >> 9 & 7);
						}
					}
				}
			}
		}

		void moveTo(int x, int y) {
			viewX = x;
			viewY = y;
		}

		/**
		 * With cellWidth 16 and originX 2, moving viewX from 37 to 47 keeps the buffer, while 48
		 * enters cell 3 and redraws it; any change in the animation sum also redraws.
		 */
		void update() {
			if (viewX / cellWidth != originX || viewY / cellHeight != originY
					|| animationTime() != animationTime) {
				renderScreen(map);
			}
		}

		void paint(Graphics g) {
			g.clipRect(left, top, width, height);
			// Places the origin cell relative to the view: originX 2 and viewX 37 put the buffer
			// at left - 5, so it scrolls by pixels between redraws.
			g.drawImage(buffer, left + originX * cellWidth - viewX,
					top + originY * cellHeight - viewY, 20);
		}

		/**
		 * Changes whenever an animated tile moves on to its next frame.
		 */
		private long animationTime() {
			// A frame advance changes that tile's nextTime, so comparing one sum with the stored
			// one detects advances without keeping every value.
			long sum = 0;
			for (int i = 0; i < map.tilesets.length; i++) {
				MapTile[] tiles = map.tilesets[i].tiles;
				for (int j = 0; j < tiles.length; j++) {
					sum += tiles[j].nextTime;
				}
			}
			return sum;
		}
	}
}
