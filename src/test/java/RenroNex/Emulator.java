/*
 * Builds one headless MicroEmulator device per JVM. An emulator context supplies the display,
 * input, font and resource hooks, and DeviceFactory gets a J2SE device made from it. Common, with
 * an in-memory record store manager, becomes the bridge's emulator, and an empty MIDlet is made
 * current. start is synchronized and guarded by a flag, so test classes that each call it share
 * the one setup.
 */
package RenroNex;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sets up MicroEmulator's device in this JVM without a window, so that lcdui images, graphics,
 * fonts and canvases, and RMS record stores (in memory) work in tests.
 */
public final class Emulator
{
	/**
	 * Set only after every step succeeds, so a start that threw is tried again on the next call.
	 */
	private static boolean started;
	/** The last URL the program asked the device to open. */
	public static String requestedUrl;

	private Emulator()
	{
	}

	public static synchronized void start()
	{
		if (started)
			return;
		// Headless mode lets the AWT-backed images and fonts work without a display.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod()
			{
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager()
			{
				return fontManager;
			}

			public InputStream getResourceAsStream(String name)
			{
				// Resources come from the test class path.
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				// Records the URL for tests to read instead of opening anything.
				requestedUrl = url;
				return false;
			}
		};
		try {
			DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
					DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		} catch (Exception e) {
			// Turns the checked failure into an unchecked one; started stays false.
			throw new RuntimeException("no emulated device: " + e);
		}
		Common common = new Common(context);
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletBridge.setMicroEmulator(common);
		// Code that finds resources through the bridge's current MIDlet needs one even before a
		// game MIDlet starts.
		MIDletBridge.setCurrentMIDlet(new MIDlet() {
			protected void startApp()
			{
			}

			protected void pauseApp()
			{
			}

			protected void destroyApp(boolean unconditional)
			{
			}
		});
		started = true;
	}
}
