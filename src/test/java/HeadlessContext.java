/*
 * Gives MicroEmulator a windowless display, a J2SE input method, device display and font manager,
 * and serves resources through the running MIDlet's class, or through this class when no MIDlet is
 * running.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's context without a window, as org.microemu.app.Headless builds it. */
class HeadlessContext implements EmulatorContext {
	private final DisplayComponent component = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	/**
	 * Built with this context while its fields are still being set: component and inputMethod are
	 * already assigned here, but fonts is still null.
	 */
	private final DeviceDisplay display = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();

	public DisplayComponent getDisplayComponent() { return component; }
	public InputMethod getDeviceInputMethod() { return inputMethod; }
	public DeviceDisplay getDeviceDisplay() { return display; }
	public FontManager getDeviceFontManager() { return fonts; }
	public InputStream getResourceAsStream(String name) {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// Going through the MIDlet's class uses the loader that loaded it, so its own resources
		// are found.
		return (midlet != null ? midlet.getClass() : HeadlessContext.class).getResourceAsStream(name);
	}
	public boolean platformRequest(String url) { return false; }
}
