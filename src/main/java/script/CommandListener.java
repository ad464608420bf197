package script;

/**
 * Receives named commands from an Interpreter. ScriptCache.dispatch routes each command by its
 * registered name.
 */
public abstract interface CommandListener
{
	public abstract void onCommand(Interpreter interpreter, String command);
}
