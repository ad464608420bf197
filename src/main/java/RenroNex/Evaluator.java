/*
 * Callback that computes an int from two objects, an int and a flag.
 */
package RenroNex;

public abstract interface Evaluator
{
	public abstract int apply(Object first, Object second, int value, boolean flag);
}
