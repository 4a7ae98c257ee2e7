import org.junit.BeforeClass;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Base of tests that use javax.microedition.lcdui: installs MicroEmulator's device, without a
 * window, on the handset stand-in stubs/handset/device.xml (on the test classpath, see pom.xml).
 */
public abstract class MidpTestBase {

	@BeforeClass
	public static void setUpDevice() {
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		J2SEDevice device = new J2SEDevice();
		device.init(new HeadlessContext(), "handset/device.xml");
		DeviceFactory.setDevice(device);
	}
}
