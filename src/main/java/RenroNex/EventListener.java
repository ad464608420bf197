package RenroNex;

/**
 * Takes the events of the dialogue, the widgets and the logo sequence: type, value, state, extra.
 */
public abstract interface EventListener
{
	public abstract void onEvent(int type, int value, int state, int extra);
}
