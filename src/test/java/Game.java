import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts cGameMIDlet headless in MicroEmulator as the emulator does (from the test jad, in a new
 * MIDletClassLoader each time, so each start has fresh statics; the record store stays), presses
 * the handset's keys on its canvas and reads GameState's fields.
 */
public class Game extends MidpTestBase {

	static Common emulator;

	Class<?> gs;
	Object canvas;

	/** Starts the MIDlet and waits for the canvas. */
	static Game start() throws Exception {
		if (emulator == null) {
			setUpDevice();
			emulator = new Common(new HeadlessContext());
			emulator.setDevice(DeviceFactory.getDevice());
			emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "cGameMIDlet",
					"--propertiesjad", Game.class.getResource("/cards.jad").getPath())), null, J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		Game game = new Game();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		game.gs = midlet.getClass().getClassLoader().loadClass("GameState");
		Field canvas = midlet.getClass().getDeclaredField("game");
		canvas.setAccessible(true);
		game.canvas = canvas.get(null);
		return game;
	}

	/** Starts the game and answers the sound question: up to the main menu (state 11). */
	static Game toMenu(boolean music) throws Exception {
		Game game = start();
		game.waitState(50);
		game.key(music ? -22 : -21);
		game.waitState(54);
		game.key(-20);
		game.waitState(11);
		return game;
	}

	Field field(String name) throws Exception {
		Field f = gs.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(name).get(null);
	}

	int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** Element [k] of an array field, as an int. */
	int i(String name, int k) throws Exception {
		return ((Number) Array.get(get(name), k)).intValue();
	}

	boolean b(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	Object call(String name, Object... args) throws Exception {
		for (Method m : gs.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Presses a key with the code the handset sends, as the emulator does (through a method handle:
	 * Method.invoke fails after 15 calls under the MIDlet class loader), and waits until the game
	 * has taken it from its queue.
	 */
	void key(int code) throws Exception {
		try {
			MethodHandles.publicLookup().findVirtual(gs, "keyPressed", MethodType.methodType(void.class, int.class))
					.invoke(canvas, code);
		} catch (Throwable e) {
			throw new Exception(e);
		}
		for (int n = 0; i("keyCount") != 0 && n < 500; n++) {
			frames(1);
		}
		frames(4);
	}

	void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	/** Waits until the frame counter (animTick or the run loop) has moved on n times. */
	void frames(int n) throws Exception {
		Thread.sleep(30L * n);
	}

	void waitState(int state) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (i("gameState") != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + i("gameState") + ", expected " + state);
			}
			Thread.sleep(10);
		}
		frames(3);
	}

	/** Ends the game as run() does on an exit request; the record store stays for the next start. */
	void stop() throws Exception {
		set("exitRequested", true);
		frames(5);
	}
}
