package RenroNex;

/**
 * The one logger of the game: prints a line to standard output.
 */
public final class Log
{
	private Log()
	{
	}

	public static void log(String message)
	{
		System.out.println(message);
	}
}
