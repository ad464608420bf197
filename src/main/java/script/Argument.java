package script;

/**
 * One decoded operand of the instruction being run: its type byte and the payload that type
 * carries (see Interpreter.readFirstArgs).
 */
final class Argument
{
	byte type;
	short function;
	short slot;
	short indexedSlot;
	short field;
	short indexedField;
	short target;
	short local;
	short indexedLocal;
	int number;
	String text;
	String className;
	String varName;
	String command;

	/**
	 * The interpreter is not kept; it fills the fields as it reads each operand.
	 */
	Argument(Interpreter owner)
	{
	}
}
