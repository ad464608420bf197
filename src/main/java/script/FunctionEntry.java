/*
 * Compiled function read by Script.load: name, frame size, instruction bytes.
 */
package script;

public final class FunctionEntry
{
	String name;
	short frameSize;
	byte[][] code;
}
