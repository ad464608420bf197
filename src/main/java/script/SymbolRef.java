/*
 * Holds a variable's name and slot index for findVariable.
 */
package script;

public final class SymbolRef
{
	public String name;
	public short index;

	public SymbolRef(Script script)
	{
	}
}
