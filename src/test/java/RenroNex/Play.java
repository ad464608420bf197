package RenroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Drives the game as a player does: starts KApp on the emulated device, presses keys on the
 * game's canvas and waits for what the frames show. Fields are read by name.
 */
public final class Play
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, KEY_9 = 57;

	private Play()
	{
	}

	public static Object game() throws Exception
	{
		return field(KApp.getInstance(), "game");
	}

	/** Starts a new MIDlet and waits for the title menu; returns the title menu. */
	public static Object startToTitle(int musicKey) throws Exception
	{
		Emulator.start();
		Game.setScreenId(0);
		KApp app = new KApp();
		// the game's thread finds resources through the bridge's current MIDlet, whose context a
		// game that ended with notifyDestroyed has taken away
		org.microemu.MIDletBridge.setCurrentMIDlet(app);
		app.startApp();
		// an earlier test's game paused on leaving the screen; any key goes on (a pause is static)
		key(FIRE);
		waitFor(16);
		key(musicKey);
		waitFor(14);
		final Object title = field(game(), "mainMenu");
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(((Integer)field(title, "state")).intValue() == 1);
			}
		});
		return title;
	}

	/** From the title menu's new game to the town map, once the map takes keys; returns the map. */
	public static Object newGame() throws Exception
	{
		Object title = startToTitle(FIRE);
		while (((Integer)field(title, "cursor")).intValue() != 0)
			key(DOWN);
		key(FIRE);
		waitFor(2);
		final Object map = field(game(), "map");
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(Game.getScreenId() == 2 && ((Integer)field(map, "state")).intValue() == 3
						&& ((app.menu.MapScene)map).isControllable() && !app.menu.MainGame.dialogueActive);
			}
		});
		return map;
	}

	/** Ends the game's frame loop, so the next test starts alone. */
	public static void stop() throws Exception
	{
		KApp.getInstance().destroyApp(true);
		Thread.sleep(150);
	}

	/** Presses and releases a key, then lets two frames pass (or the game end). */
	public static void key(int code) throws Exception
	{
		Game.canvas.keyPressed(code);
		Game.canvas.keyReleased(code);
		frames(2);
	}

	/** Holds a key down for that many frames. */
	public static void hold(int code, int count) throws Exception
	{
		press(code);
		frames(count);
		release(code);
		frames(1);
	}

	public static void press(int code)
	{
		Game.canvas.keyPressed(code);
	}

	public static void release(int code)
	{
		Game.canvas.keyReleased(code);
	}

	public static void frames(int count) throws Exception
	{
		int frame = Game.getFrameCount();
		long end = System.currentTimeMillis() + 5000 + count * 100;
		while (Game.getFrameCount() < frame + count && System.currentTimeMillis() < end)
			Thread.sleep(1);
	}

	public static void waitFor(int screen) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (Game.getScreenId() != screen && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(screen, Game.getScreenId());
	}

	/** Waits up to twenty seconds (a busy machine draws fewer frames) for the condition to answer true. */
	public static void waitUntil(Callable condition) throws Exception
	{
		waitUntil(condition, 20000);
	}

	public static void waitUntil(Callable condition, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!Boolean.TRUE.equals(condition.call()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(Boolean.TRUE.equals(condition.call()));
	}

	/** Waits for the SMS note screen's state. */
	public static void waitNote(final int state) throws Exception
	{
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(app.menu.MainGame.noteMenu.getState() == state);
			}
		});
	}

	public static app.core.Player player() throws Exception
	{
		return ((app.menu.MapScene)field(game(), "map")).getPlayer();
	}

	/** Holds the key until the player's step onto the tile starts. */
	public static void stepOnto(int code, int x, int y) throws Exception
	{
		press(code);
		long end = System.currentTimeMillis() + 8000;
		while ((player().getTileX() != x || player().getTileY() != y) && System.currentTimeMillis() < end)
			Thread.sleep(2);
		release(code);
	}

	/** Walks onto the tile and lets the step end. */
	public static void walkTo(int code, int x, int y) throws Exception
	{
		stepOnto(code, x, y);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(player().atTarget());
			}
		});
		frames(3);
		assertEquals(x + "," + y, player().getTileX() + "," + player().getTileY());
	}

	/** The text of the message box, or null while it is closed. */
	public static String messageText() throws Exception
	{
		Object box = field(app.menu.MainGame.class, "messageBox");
		return ((Boolean)field(box, "visible")).booleanValue() ? String.join("", (String[])field(box, "lines")) : null;
	}

	/** The colours (0xRRGGBB) of w pixels of a row, read as soon as the frame being drawn ends. */
	public static int[] pixels(int x, int y, int w) throws Exception
	{
		frames(1);
		int[] rgb = new int[w];
		((javax.microedition.lcdui.Image)field(Game.class, "buffer")).getRGB(rgb, 0, w, x, y, w, 1);
		for (int i = 0; i < w; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	public static int pixel(int x, int y) throws Exception
	{
		return pixels(x, y, 1)[0];
	}

	public static Object field(Object o, String name) throws Exception
	{
		Class c = o instanceof Class ? (Class)o : o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	public static int intField(Object o, String name) throws Exception
	{
		return ((Number)field(o, name)).intValue();
	}

	/** The device hides the game's canvas, as when a call comes in. */
	public static void hide()
	{
		Game.canvas.hideNotify();
	}
}
