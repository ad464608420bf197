/*
 * Checks Game's per-frame key state. Canvas key events between frames are latched, and each
 * runFrame reports a key as pressed only in its first frame, held while it is down, and released
 * in the frame after it goes up. A press and release between two frames still shows as pressed,
 * held and released for that one frame.
 */
package RenroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
	private static final int FIRE = 131136; // fire or 5
	private static final int UP = 8200; // up or 2

	/** Records what the key queries answer during a frame. */
	static final class KeyGame extends Game
	{
		int mask = FIRE;
		boolean pressed, held, anyPressed, anyHeld, released;

		public void onGameFrame()
		{
			pressed = isKeyPressed(mask);
			held = isKeyHeld(mask);
			anyPressed = isAnyKeyPressed();
			anyHeld = isHeld();
			released = isAnyKeyReleased();
		}

		void check(boolean p, boolean h, boolean ap, boolean ah, boolean r)
		{
			// runFrame calls onGameFrame, which fills the fields asserted below, and adds one to
			// the frame count.
			runFrame();
			assertEquals("pressed", p, pressed);
			assertEquals("held", h, held);
			assertEquals("any pressed", ap, anyPressed);
			assertEquals("any held", ah, anyHeld);
			assertEquals("released", r, released);
		}
	}

	@BeforeClass
	public static void setUp()
	{
		Emulator.start();
	}

	@Test
	public void pressHoldAndRelease()
	{
		KeyGame game = new KeyGame();
		int frames = Game.getFrameCount();
		game.check(false, false, false, false, false);
		Game.canvas.keyPressed(-5);
		game.check(true, true, true, true, false);
		game.check(false, true, false, true, false);
		Game.canvas.keyReleased(-5);
		game.check(false, false, false, false, true);
		game.check(false, false, false, false, false);
		// Five checks ran five frames.
		assertEquals(frames + 5, Game.getFrameCount());
	}

	@Test
	public void tapBetweenFramesCountsForOneFrame()
	{
		KeyGame game = new KeyGame();
		Game.canvas.keyPressed(Game.getKeyCode(5));
		Game.canvas.keyReleased(Game.getKeyCode(5));
		// The tap was latched, so one frame sees it whole; the next sees nothing.
		game.check(true, true, true, true, true);
		game.check(false, false, false, false, false);
	}

	@Test
	public void masksAndKeyCodes()
	{
		KeyGame game = new KeyGame();
		game.mask = UP;
		Game.canvas.keyPressed(Game.getKeyCode(12));
		game.check(true, true, true, true, false);
		Game.canvas.keyPressed(Game.getKeyCode(18)); // right soft, not in the mask
		// The second key is outside the mask, so pressed stays false, but 12 is still down, so
		// held stays true.
		game.check(false, true, true, true, false);
		Game.canvas.keyReleased(Game.getKeyCode(12));
		// 18 is still down, so any-held stays true while 12's release is reported.
		game.check(false, false, false, true, true);
		Game.canvas.keyReleased(Game.getKeyCode(18));
		Game.canvas.keyPressed(9999); // no key of the game
		// The unknown code is ignored, so once 18 is up nothing is held and its release shows.
		game.check(false, false, false, false, true);
		assertFalse(Game.isHeld());
	}
}
