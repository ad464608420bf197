/*
 * Each test starts the MIDlet to its title menu through Play, picks an option by pressing DOWN
 * until the cursor field matches and then FIRE, and polls the menu's state field for the state it
 * expects. The @After stop ends the game's frame loop, so each test starts alone. The states
 * waited on are 1 for the menu, 3 after load, 4 after about and 6 after exit.
 */
package RenroNex;

import static RenroNex.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.menu2.MenuScreen;

/**
 * The start as KApp runs it: logo, music prompt, loading, title menu; then each title menu job,
 * driven by keys on the game's canvas.
 */
public class StartTest
{
	/**
	 * Read by the anonymous Callables, so it is a field, not a local.
	 */
	private Object title;

	@After
	public void end() throws Exception
	{
		stop();
	}

	@Test
	public void startReachesTitleMenuWithEitherMusicAnswer() throws Exception
	{
		this.title = startToTitle(LEFT_SOFT);
		assertNotNull(field(this.title, "optionImg"));
		// Stopped so the second start, with the other music answer, begins from scratch.
		stop();
		this.title = startToTitle(FIRE);
		assertEquals(1, intField(this.title, "state"));
	}

	@Test
	public void loadWithoutSaveShowsNoSave() throws Exception
	{
		this.title = startToTitle(FIRE);
		choose(1);
		waitForState(3);
		key(FIRE);
		waitUntil(new java.util.concurrent.Callable() {
			public Object call() throws Exception
			{
				// The sub menu shows up some frames after the key, so it is polled for.
				return Boolean.valueOf(field(title, "subMenu") != null);
			}
		});
		assertEquals("没有存档", ((MenuScreen)field(this.title, "subMenu")).getElement(0).getText());
		key(FIRE);
		key(RIGHT_SOFT);
		waitForState(1);
	}

	@Test
	public void aboutShowsTextAndGoesBack() throws Exception
	{
		this.title = startToTitle(FIRE);
		choose(2);
		waitForState(4);
		assertTrue(((String)field(this.title, "aboutText")).length() > 0);
		key(RIGHT_SOFT);
		waitForState(1);
	}

	@Test
	public void moreGamesAsksTheDeviceForTheUrl() throws Exception
	{
		this.title = startToTitle(FIRE);
		// Cleared so the loop sees only the request this choice makes.
		Emulator.requestedUrl = null;
		choose(3);
		long end = System.currentTimeMillis() + 5000;
		while (Emulator.requestedUrl == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("http://www.example.com/", Emulator.requestedUrl);
	}

	@Test
	public void exitAsksThenEndsTheGame() throws Exception
	{
		this.title = startToTitle(FIRE);
		choose(4);
		waitForState(6);
		key(RIGHT_SOFT);
		waitForState(1);
		choose(4);
		waitForState(6);
		key(LEFT_SOFT);
		// After confirming the exit, frames must stop: two reads of the count 300 ms apart are
		// equal.
		Thread.sleep(300);
		int frames = Game.getFrameCount();
		Thread.sleep(300);
		assertEquals(frames, Game.getFrameCount());
	}

	/** Moves the cursor down to option i and fires. */
	private void choose(int i) throws Exception
	{
		// The cursor starts wherever the menu leaves it; each DOWN moves it until it reaches i.
		while (intField(this.title, "cursor") != i)
			key(DOWN);
		key(FIRE);
	}

	private void waitForState(final int s) throws Exception
	{
		waitUntil(new java.util.concurrent.Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(intField(title, "state") == s);
			}
		});
	}
}
