/*
 * Carries out script-to-script calls. callScript stops the calling interpreter, starts the called
 * script's "main" and pushes a ScriptRunner record. returnScript pops the newest record and
 * restarts its caller.
 */
package script;

import java.util.Vector;
import RenroNex.Log;
import app.menu.MainGame;

public final class CallHandler
	implements CommandListener
{
	/**
	 * This static field is shared by every handler, and each constructor call replaces it, which
	 * drops any pending calls.
	 */
	public static Vector pendingCalls;

	public CallHandler()
	{
		pendingCalls = new Vector();
	}

	public final void onCommand(Interpreter interp, String command)
	{
		Log.log(command);
		if (command.equals("callScript"))
		{
			String path = interp.popString();
			interp.setRunning(false);
			ScriptRunner sr = new ScriptRunner();
			sr.caller = interp;
			sr.calledTask = MainGame.loadScriptAlt(path, sr);
			pendingCalls.addElement(sr);

			sr.calledTask.call("main");
		} else if (command.equals("returnScript")) {
			ScriptRunner sr = null;
			int size = pendingCalls.size();

			if (size < 1)
				sr = null;
			else {
				Log.log(new StringBuffer().append("Temp length :").append(size).toString());
				// The newest record is popped, so nested calls return in LIFO order; with an empty
				// stack, returnScript does nothing.
				sr = (ScriptRunner)pendingCalls.elementAt(size - 1);
				pendingCalls.removeElementAt(size - 1);
			}
			if (sr != null)
				sr.caller.setRunning(true);
		}
	}
}
