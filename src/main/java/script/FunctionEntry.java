package script;

public final class FunctionEntry
{
	String name;
	short index;
	/**
	 * One byte array per instruction, in file order.
	 */
	byte[][] code;
}
