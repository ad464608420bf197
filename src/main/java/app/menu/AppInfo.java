package app.menu;

import RenroNex.KApp;

/**
 * The game's version: the suite's MIDlet-Version property when it is set, else 1.0.
 */
final class AppInfo {
    static final String version = readVersion();

    private static String readVersion() {
        KApp app = KApp.getInstance();
        String v = app == null ? null : app.getAppProperty("MIDlet-Version");
        return v == null ? "1.0" : v;
    }
}
