/*
 * Callback that receives named commands together with the issuing Interpreter.
 */
package script;

public interface CommandListener
{
	void onCommand(Interpreter interpreter, String command);
}
