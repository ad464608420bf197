/*
 * Checks Sprite with a two-action test sprite. nextFrame wraps to frame 0 and marks the action
 * finished, with looping on or off. setAction(5) ends on the last action, and draw places the
 * current frame's rectangle relative to the given point.
 */
package RenroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
	@BeforeClass
	public static void setUp()
	{
		Emulator.start();
	}

	private static Sprite load()
	{
		return new Sprite("/enginetest/two.sprite", "/enginetest/rb.png", null, null);
	}

	@Test
	public void stepsThroughFramesOfAnAction()
	{
		Sprite s = load();
		assertEquals(2, s.getActionCount());
		assertEquals(2, s.getFrameCount());
		s.nextFrame();
		assertEquals(1, s.getFrame());
		assertFalse(s.isFinished());
		s.nextFrame();
		// Two frames, so the second step wraps to 0 and the action reports finished.
		assertEquals(0, s.getFrame());
		assertTrue(s.isFinished());

		s.setLoop(false);
		s.setAction(1);
		// Changing the action clears finished.
		assertFalse(s.isFinished());
		s.nextFrame();
		assertFalse(s.isFinished());
		s.nextFrame();
		assertTrue(s.isFinished());
		assertEquals(0, s.getFrame());
		assertEquals(4, s.getWidth());

		s.setAction(5);
		// With two actions, 5 is out of range and becomes action 1.
		assertEquals(1, s.getAction());
	}

	@Test
	public void drawsTheFrameRectangleAtItsOffset()
	{
		Sprite s = new Sprite(load());
		s.setFrame(1);
		assertEquals(2, s.getHeight());
		GameImage img = GameImage.createBlank(8, 8);
		s.draw(img.getGraphics(), 5, 5);
		int[] px = new int[1];
		// Drawn at (5,5), pixel (4,3) is blue and (6,3) white, which pins where frame 1's
		// rectangle lands.
		img.image.getRGB(px, 0, 1, 4, 3, 1, 1);
		assertEquals(0x0000FF, px[0] & 0xFFFFFF);
		img.image.getRGB(px, 0, 1, 6, 3, 1, 1);
		assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
	}
}
