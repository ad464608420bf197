package RenroNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game base: owns the canvas and its 240x320 back buffer, the screen id, the key state and the
 * frame loop. Key index i (0-9 digits, 10 '*', 11 '#', 12 up, 13 down, 14 left, 15 right, 16 fire,
 * 17 left soft, 18 right soft) has the mask bit 1 << (i + 1).
 */
public abstract class Game
{
	private static final int WIDTH = 240;
	private static final int HEIGHT = 320;
	private static final int FRAME_TIME = 60;
	private static final int[] KEY_CODES = {
		Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
		Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
		Canvas.KEY_STAR, Canvas.KEY_POUND, -1, -2, -3, -4, -5, -6, -7
	};

	public static int screenId;
	// 0: fire talks to the one faced; 1: walking into someone talks
	public static int inputMode;

	static GameView canvas;
	private static javax.microedition.lcdui.Image buffer;
	private static Graphics paintGraphics;
	private static int frameCount;
	// key events since the last frame, and keys down now; guarded by Game.class
	private static int newPressed;
	private static int newReleased;
	private static int down;
	// key state latched for the current frame
	private static int pressed;
	private static int released;
	private static int held;

	private MIDlet midlet;
	private Thread loop;
	private volatile boolean running;

	public Game()
	{
		canvas = new GameView(this);
		buffer = javax.microedition.lcdui.Image.createImage(WIDTH, HEIGHT);
		paintGraphics = new Graphics(WIDTH, HEIGHT);
		paintGraphics.setGraphics(buffer.getGraphics());
	}

	public abstract void onGameFrame();

	public void showNotify()
	{
	}

	public void hideNotify()
	{
	}

	/** Shows the canvas and starts the frame loop, unless it already runs. */
	public final void start(MIDlet midlet)
	{
		this.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(canvas);
		if (this.loop != null)
			return;
		this.running = true;
		this.loop = new Thread(new Runnable() {
			public void run()
			{
				while (running) {
					long start = System.currentTimeMillis();
					try {
						runFrame();
					} catch (Exception e) {
						e.printStackTrace();
					}
					long rest = FRAME_TIME - (System.currentTimeMillis() - start);
					try {
						Thread.sleep(rest > 0 ? rest : 1);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		this.loop.start();
	}

	/** Clean-up before exit: the frame loop ends after the current frame. */
	public void shutdown()
	{
		this.running = false;
		this.loop = null;
	}

	/** Leaves the game: stops the loop and ends the MIDlet. */
	public void quit()
	{
		shutdown();
		if (this.midlet != null)
			this.midlet.notifyDestroyed();
	}

	/** One frame: latch the keys, update and paint, show the buffer, drop this frame's edges. */
	public final void runFrame()
	{
		synchronized (Game.class) {
			pressed = newPressed;
			released = newReleased;
			held = down | newPressed;
			newPressed = 0;
			newReleased = 0;
		}
		paintGraphics.resetClip();
		onGameFrame();
		canvas.repaint();
		canvas.serviceRepaints();
		pressed = 0;
		released = 0;
		frameCount++;
	}

	public static int getScreenId()
	{
		return screenId;
	}

	public static void setScreenId(int id)
	{
		screenId = id;
	}

	public static int getScreenWidth()
	{
		return WIDTH;
	}

	public static int getScreenHeight()
	{
		return HEIGHT;
	}

	public static Graphics getPaintGraphics()
	{
		return paintGraphics;
	}

	public static int getFrameCount()
	{
		return frameCount;
	}

	/** Device key code of key index. */
	public static int getKeyCode(int index)
	{
		return KEY_CODES[index];
	}

	/** A key of the mask went down this frame. */
	public static boolean isKeyPressed(int mask)
	{
		return (pressed & mask) != 0;
	}

	/** A key of the mask is held this frame. */
	public static boolean isKeyHeld(int mask)
	{
		return (held & mask) != 0;
	}

	/** Any key went down this frame. */
	public static boolean isAnyKeyPressed()
	{
		return pressed != 0;
	}

	/** Any key is held this frame. */
	public static boolean isHeld()
	{
		return held != 0;
	}

	/** A key was released this frame. */
	public static boolean isAnyKeyReleased()
	{
		return released != 0;
	}

	private static int maskOf(int keyCode)
	{
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (KEY_CODES[i] == keyCode)
				return 1 << (i + 1);
		}
		int action;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action)
		{
		case Canvas.UP:
			return 1 << 13;
		case Canvas.DOWN:
			return 1 << 14;
		case Canvas.LEFT:
			return 1 << 15;
		case Canvas.RIGHT:
			return 1 << 16;
		case Canvas.FIRE:
			return 1 << 17;
		}
		return 0;
	}

	/** The canvas: takes the keys and shows the back buffer. */
	static final class GameView extends Canvas
	{
		private final Game game;

		GameView(Game game)
		{
			this.game = game;
			setFullScreenMode(true);
		}

		protected void paint(javax.microedition.lcdui.Graphics g)
		{
			g.drawImage(buffer, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		}

		protected void keyPressed(int keyCode)
		{
			int mask = maskOf(keyCode);
			synchronized (Game.class) {
				newPressed |= mask;
				down |= mask;
			}
		}

		protected void keyReleased(int keyCode)
		{
			int mask = maskOf(keyCode);
			synchronized (Game.class) {
				newReleased |= mask;
				down &= ~mask;
			}
		}

		protected void showNotify()
		{
			this.game.showNotify();
		}

		protected void hideNotify()
		{
			this.game.hideNotify();
		}
	}
}
