/*
 * Script variable holding an int, short or string value, as chosen by kind.
 */
package script;

public final class LazyValue
{
	// 0: int, 1: short, 2: string
	byte kind;
	volatile int intValue;
	volatile short shortValue;
	volatile String stringValue;

	/**
	 * Converts the current value to text and stores it back as kind 2; for example, intValue 42
	 * becomes "42". An unknown kind gives "".
	 */
	public final String asString()
	{
		String result = "";
		if (this.kind == 0) {
			result = new StringBuffer().append(result).append(this.intValue).toString();
		} else if (this.kind == 1) {
			result = new StringBuffer().append(result).append(this.shortValue).toString();
		} else if (this.kind == 2) {
			result = new StringBuffer().append(result).append(this.stringValue).toString();
		}
		this.kind = 2;
		this.stringValue = result;
		return result;
	}
}
