package RenroNex;

import javax.microedition.midlet.MIDlet;

import app.menu.MainGame;

/**
 * The MIDlet: creates the game once and runs its frame loop while started.
 */
public class KApp extends MIDlet
{
	private static KApp instance;
	private Game game;

	public static KApp getInstance()
	{
		return instance;
	}

	protected void startApp()
	{
		instance = this;
		if (this.game == null)
			this.game = new MainGame();
		this.game.start(this);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (this.game != null)
			this.game.shutdown();
	}
}
