package RenroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.menu2.MenuScreen;

/**
 * The start as KApp runs it: logo, music prompt, loading, title menu; then each title menu job,
 * driven by keys on the game's canvas.
 */
public class StartTest
{
	private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Object title;

	@BeforeClass
	public static void device()
	{
		Emulator.start();
	}

	/** Ends the game's frame loop, so the next test starts alone. */
	@After
	public void stop() throws Exception
	{
		KApp.getInstance().destroyApp(true);
		Thread.sleep(150);
	}

	/** Starts a new MIDlet and waits for the title menu. */
	private void startToTitle(int musicKey) throws Exception
	{
		Game.setScreenId(0);
		new KApp().startApp();
		// an earlier test's game paused on leaving the screen; any key goes on (a pause is static)
		key(FIRE);
		waitFor(16);
		key(musicKey);
		waitFor(14);
		this.title = field(field(KApp.getInstance(), "game"), "mainMenu");
		waitForState(1);
	}

	@Test
	public void startReachesTitleMenuWithEitherMusicAnswer() throws Exception
	{
		startToTitle(LEFT_SOFT);
		assertNotNull(field(this.title, "optionImg"));
		stop();
		startToTitle(FIRE);
		assertEquals(1, state());
	}

	@Test
	public void newGameResetsThePartyAndStaysOnTitle() throws Exception
	{
		startToTitle(FIRE);
		app.stats.Role.BASE_VALUE = 500;
		choose(0);
		Thread.sleep(300);
		assertEquals(14, Game.getScreenId());
		assertEquals(0, app.stats.Role.BASE_VALUE);
		assertEquals(66, ((app.stats.Role[])field(field(KApp.getInstance(), "game"), "roles"))[0].getId() % 100);
	}

	@Test
	public void loadWithoutSaveShowsNoSave() throws Exception
	{
		startToTitle(FIRE);
		choose(1);
		waitForState(3);
		key(FIRE);
		MenuScreen box = (MenuScreen)waitForField(this.title, "subMenu");
		assertEquals("没有存档", box.getElement(0).getText());
		key(FIRE);
		key(RIGHT_SOFT);
		waitForState(1);
	}

	@Test
	public void aboutShowsTextAndGoesBack() throws Exception
	{
		startToTitle(FIRE);
		choose(2);
		waitForState(4);
		assertTrue(((String)field(this.title, "aboutText")).length() > 0);
		key(RIGHT_SOFT);
		waitForState(1);
	}

	@Test
	public void moreGamesAsksTheDeviceForTheUrl() throws Exception
	{
		startToTitle(FIRE);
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
		startToTitle(FIRE);
		choose(4);
		waitForState(6);
		key(RIGHT_SOFT);
		waitForState(1);
		choose(4);
		waitForState(6);
		key(LEFT_SOFT);
		Thread.sleep(300);
		int frames = Game.getFrameCount();
		Thread.sleep(300);
		assertEquals(frames, Game.getFrameCount());
	}

	/** Moves the cursor down to option i and fires. */
	private void choose(int i) throws Exception
	{
		while (((Integer)field(this.title, "cursor")).intValue() != i)
			key(DOWN);
		key(FIRE);
	}

	/** Presses and releases a key, then lets two frames pass (or the game end). */
	private static void key(int code) throws Exception
	{
		Game.canvas.keyPressed(code);
		Game.canvas.keyReleased(code);
		int frame = Game.getFrameCount();
		long end = System.currentTimeMillis() + 1000;
		while (Game.getFrameCount() < frame + 2 && System.currentTimeMillis() < end)
			Thread.sleep(5);
	}

	private static void waitFor(int screen) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (Game.getScreenId() != screen && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(screen, Game.getScreenId());
	}

	private int state() throws Exception
	{
		return ((Integer)field(this.title, "state")).intValue();
	}

	private void waitForState(int s) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (state() != s && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(s, state());
	}

	private static Object waitForField(Object o, String name) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (field(o, name) == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return field(o, name);
	}

	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
