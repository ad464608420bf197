/*
 * Holds two global booleans: the public `enabled`, read by isEnabled, and the private `active`,
 * used only through its getter and setter.
 */
package app.menu;

public final class Flags {

	public static boolean enabled = false;

	private static boolean active;

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean enabled) {
		active = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

}
