package RenroNex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An animated picture: a .sprite file (actions made of frames) over one PNG. Several PNGs may
 * share one .sprite file.
 *
 * .sprite format: plain text (UTF-8), one item a line, items split by spaces or tabs; blank lines
 * and lines starting with '#' are skipped.
 *   action                   starts the next action (numbered from 0)
 *   frame [ticks]            starts the next frame of that action, shown for ticks calls of
 *                            nextFrame (default 1)
 *   srcX srcY w h dx dy      a w x h rectangle of the PNG at (srcX, srcY), drawn with its top
 *                            left corner at (dx, dy) from the sprite's origin; a frame has one
 *                            or more of them
 * Parsed files and loaded images are kept by path until clearCache().
 */
public final class Sprite
{
	private static Hashtable dataCache = new Hashtable();
	private static Hashtable imageCache = new Hashtable();

	// data[action][frame] = { ticks, then srcX, srcY, w, h, dx, dy per rectangle }
	private int[][][] data;
	private GameImage image;
	private int action;
	private int frame;
	private int tick;
	private boolean loop = true;
	private boolean finished;
	private boolean visible = true;
	private int x;
	private int y;

	public Sprite(String spritePath, String pngPath, byte[] spriteData, byte[] pngData)
	{
		data = (int[][][]) dataCache.get(spritePath);
		if (data == null) {
			if (spriteData == null || spriteData.length == 0)
				spriteData = ResourcePack.loadFiles(new String[] { spritePath })[0];
			data = parse(spriteData);
			dataCache.put(spritePath, data);
		}
		image = (GameImage) imageCache.get(pngPath);
		if (image == null) {
			if (pngData == null || pngData.length == 0)
				image = StringUtil.loadImage(pngPath);
			else {
				try {
					image = GameImage.createFromBytes(pngData);
				} catch (Exception e) {
				}
			}
			if (image != null)
				imageCache.put(pngPath, image);
		}
	}

	/** Shares the other sprite's data and image; animation state and position start afresh. */
	public Sprite(Sprite other)
	{
		data = other.data;
		image = other.image;
	}

	private static int[][][] parse(byte[] bytes)
	{
		Vector actions = new Vector();
		if (bytes != null) {
			String text;
			try {
				text = new String(bytes, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				text = new String(bytes);
			}
			Vector frames = null;
			Vector frame = null;
			String[] lines = StringUtil.split(text, '\n');
			for (int i = 0; i < lines.length; i++) {
				String[] t = StringUtil.split(lines[i].replace('\t', ' ').replace('\r', ' '), ' ');
				if (t.length == 0 || t[0].startsWith("#"))
					continue;
				if (t[0].equals("action")) {
					frames = new Vector();
					actions.addElement(frames);
				} else if (t[0].equals("frame")) {
					frame = new Vector();
					frame.addElement(new Integer(t.length > 1 ? Integer.parseInt(t[1]) : 1));
					frames.addElement(frame);
				} else {
					for (int k = 0; k < 6; k++)
						frame.addElement(new Integer(Integer.parseInt(t[k])));
				}
			}
		}
		int[][][] result = new int[actions.size()][][];
		for (int a = 0; a < result.length; a++) {
			Vector frames = (Vector) actions.elementAt(a);
			result[a] = new int[frames.size()][];
			for (int f = 0; f < result[a].length; f++) {
				Vector frame = (Vector) frames.elementAt(f);
				result[a][f] = new int[frame.size()];
				for (int k = 0; k < frame.size(); k++)
					result[a][f][k] = ((Integer) frame.elementAt(k)).intValue();
			}
		}
		return result;
	}

	/** Drops the shared caches; sprites already made keep their data. */
	public static void clearCache()
	{
		dataCache.clear();
		imageCache.clear();
	}

	public final void setLoop(boolean loop)
	{
		this.loop = loop;
	}

	public final int getActionCount()
	{
		return data.length;
	}

	public final int getAction()
	{
		return action;
	}

	/** Starts the action from its first frame; an action the file lacks is ignored. */
	public final void setAction(int action)
	{
		if (action < 0 || action >= data.length)
			return;
		this.action = action;
		setFrame(0);
	}

	public final int getFrame()
	{
		return frame;
	}

	public final void setFrame(int frame)
	{
		this.frame = frame;
		tick = 0;
		finished = false;
	}

	public final int getFrameCount()
	{
		return action < data.length ? data[action].length : 0;
	}

	/**
	 * Advances one tick. After the last frame a looping sprite starts the action again, another
	 * one stays on the last frame; either way the action counts as finished.
	 */
	public final void nextFrame()
	{
		int[] f = current();
		if (f == null || ++tick < f[0])
			return;
		tick = 0;
		if (frame + 1 < getFrameCount()) {
			frame++;
		} else {
			finished = true;
			if (loop)
				frame = 0;
		}
	}

	public final boolean isFinished()
	{
		return finished;
	}

	/** Draws the current frame with its origin at (x, y). */
	public final void draw(Graphics g, int x, int y)
	{
		int[] f = current();
		if (f == null || image == null || !visible)
			return;
		for (int k = 1; k + 5 < f.length; k += 6)
			g.drawRegion(image, f[k], f[k + 1], f[k + 2], f[k + 3], 0, x + f[k + 4], y + f[k + 5], 20);
	}

	/** Draws the current frame at the sprite's own position. */
	public final void paint(Graphics g)
	{
		draw(g, x, y);
	}

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}

	public final void setX(int x)
	{
		this.x = x;
	}

	public final void setY(int y)
	{
		this.y = y;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void move(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/** Left edge of the current frame on screen. */
	public final int getLeft()
	{
		return x + bound(4, true);
	}

	public final int getWidth()
	{
		return bound(4, false) - bound(4, true);
	}

	public final int getHeight()
	{
		return bound(5, false) - bound(5, true);
	}

	// Smallest start (low) or largest end of the current frame's rectangles along x (4) or y (5).
	private int bound(int axis, boolean low)
	{
		int[] f = current();
		if (f == null || f.length < 7)
			return 0;
		int v = low ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		for (int k = 1; k + 5 < f.length; k += 6) {
			int start = f[k + axis];
			int end = start + f[k + axis - 2];
			v = low ? Math.min(v, start) : Math.max(v, end);
		}
		return v;
	}

	private int[] current()
	{
		if (action >= data.length || frame < 0 || frame >= data[action].length)
			return null;
		return data[action][frame];
	}
}
