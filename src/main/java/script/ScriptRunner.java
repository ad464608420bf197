/*
 * Records a suspended caller and its called task; ignores commands.
 */
package script;

public final class ScriptRunner
	implements CommandListener
{
	public Interpreter caller;
	public Interpreter calledTask;

	public final void onCommand(Interpreter interp, String command)
	{
	}
}
