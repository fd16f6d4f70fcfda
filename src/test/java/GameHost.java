import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the MIDlet Bobby in MicroEmulator's headless mode, as the host does, on a 240x320 screen
 * with a record store in memory, and plays it through the phone's keys.
 */
final class GameHost {
	static final int SELECT = Canvas.KEY_NUM1;
	static final int BACK = Canvas.KEY_NUM3;
	static final int FIRE = Canvas.KEY_NUM5;
	static final int RIGHT = Canvas.KEY_NUM2;
	static final int LEFT = Canvas.KEY_NUM8;
	static final int UP = Canvas.KEY_NUM4;
	static final int DOWN = Canvas.KEY_NUM6;

	// The game's states, as GameCanvas numbers them.
	static final int TITLE = 2, MENU = 3, PLAY = 4, WAIT = 5, PAUSE = 6, CLEARED = 7, SCORES = 8, END = 11,
			MESSAGE = 12, HELP = 13, DIALOG = 14, MENU_LEVEL = 15, MENU_LANGUAGE = 16, NAME = 17;

	private final MemoryRecordStoreManager store;
	private MIDletAccess access;

	private GameHost(MemoryRecordStoreManager store) throws Exception {
		this.store = store;
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		List<String> args = new ArrayList<>();
		args.add("--quiet");
		args.add("--resizableDevice");
		args.add("240");
		args.add("320");
		args.add("Bobby");
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.setRecordStoreManager(store);
		emulator.initMIDlet(true);
		access = MIDletBridge.getMIDletAccess();
	}

	/** Starts the game on a fresh record store. */
	static GameHost start() throws Exception {
		return new GameHost(new MemoryRecordStoreManager());
	}

	/** Ends the game as the host does and starts it again on the same record store. */
	GameHost restart() throws Exception {
		stop();
		return new GameHost(store);
	}

	void stop() throws Exception {
		Object game = game();
		access.destroyApp(true);
		waitFor("the game loop to end", () -> !isRunning(game), 5000);
	}

	private static boolean isRunning(Object game) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement element : thread.getStackTrace()) {
				if (element.getClassName().equals("GameCanvas") && element.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	DisplayAccess display() {
		return access.getDisplayAccess();
	}

	/** The screen the host shows: the game's canvas, or an alert. */
	Displayable current() {
		return display().getCurrent();
	}

	/** The game's canvas, loaded by MicroEmulator's MIDlet class loader. */
	Object game() throws Exception {
		Field field = access.midlet.getClass().getDeclaredField("game");
		field.setAccessible(true);
		return field.get(access.midlet);
	}

	@SuppressWarnings("unchecked")
	<T> T get(String name) {
		try {
			Object game = game();
			Field field = game.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	int state() {
		return this.<Integer>get("state");
	}

	String[] strings() {
		return get("strings");
	}

	byte[][] tiles() {
		return get("tiles");
	}

	/** Waits until the condition holds, failing after the time-out. */
	static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void waitForState(int state) {
		waitFor("state " + state + " (now " + state() + ")", () -> state() == state, 15000);
	}

	/** Waits until the game has run the given number of ticks. */
	void ticks(int count) {
		int[] seen = {this.<Byte>get("blinkCounter"), 0};
		waitFor(count + " ticks", () -> {
			int now = this.<Byte>get("blinkCounter");
			seen[1] += (now - seen[0] + 32) % 32;
			seen[0] = now;
			return seen[1] >= count;
		}, 20000);
	}

	/** Presses a key, holds it across two ticks and releases it. */
	void press(int key) {
		display().keyPressed(key);
		ticks(2);
		display().keyReleased(key);
	}

	/** Presses the keys one after another. */
	void keys(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	/** Starts the game past the language menu, with English chosen, on the title screen. */
	static GameHost onTitle() throws Exception {
		GameHost host = start();
		host.waitForState(MENU_LANGUAGE);
		host.press(SELECT);
		host.waitForState(TITLE);
		return host;
	}

	/** Reads a record of the game's record store. */
	byte[] record(int id) throws Exception {
		RecordStore rs = store.openRecordStore("Bobby3Data", false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}
}
