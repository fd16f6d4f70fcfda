import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
 * Starts the MIDlet Bobby in MicroEmulator's headless mode, as the host does, on a 240x320 screen (or another size)
 * with a record store in memory, and plays it through the phone's keys.
 */
final class GameHost {
	/**
	 * Only digit keys are used. Each name is the role the tests give that digit, not the MIDP game
	 * action.
	 */
	static final int SELECT = Canvas.KEY_NUM1;
	static final int BACK = Canvas.KEY_NUM3;
	static final int FIRE = Canvas.KEY_NUM5;
	static final int RIGHT = Canvas.KEY_NUM2;
	static final int LEFT = Canvas.KEY_NUM8;
	static final int UP = Canvas.KEY_NUM4;
	static final int DOWN = Canvas.KEY_NUM6;

	// The game's states, as GameCanvas numbers them.
	static final int TITLE = 2, MENU = 3, PLAY = 4, WAIT = 5, PAUSE = 6, CLEARED = 7, SCORES = 8, END = 11,
			MESSAGE = 12, HELP = 13, DIALOG = 14, MENU_WORLD = 15, MENU_LANGUAGE = 16, NAME = 17;

	private final MemoryRecordStoreManager store;
	private final int width, height;
	private MIDletAccess access;

	private GameHost(MemoryRecordStoreManager store, int width, int height) throws Exception {
		this.store = store;
		this.width = width;
		this.height = height;
		Headless headless = new Headless();
		// Headless keeps its Common emulator in a private field named "emulator". Reflection
		// reaches it so the screen size and record store can be set before the MIDlet starts.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		List<String> args = new ArrayList<>();
		args.add("--quiet");
		// The two numbers that follow give the screen size; "Bobby" is the MIDlet class to start.
		args.add("--resizableDevice");
		args.add(String.valueOf(width));
		args.add(String.valueOf(height));
		args.add("Bobby");
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// This must come before initMIDlet, which starts the game, so the game opens its records
		// in this memory store.
		emulator.setRecordStoreManager(store);
		emulator.initMIDlet(true);
		// Read only after initMIDlet, since the bridge holds the MIDlet started there.
		access = MIDletBridge.getMIDletAccess();
	}

	/** Starts the game on a fresh record store. */
	static GameHost start() throws Exception {
		return start(new MemoryRecordStoreManager());
	}

	static GameHost start(MemoryRecordStoreManager store) throws Exception {
		return new GameHost(store, 240, 320);
	}

	/** Ends the game as the host does and starts it again on the same record store. */
	GameHost restart() throws Exception {
		stop();
		return new GameHost(store, width, height);
	}

	void stop() throws Exception {
		if (running()) {
			access.destroyApp(true);
			// destroyApp can return while the game's thread is still in run. Waiting here keeps
			// running() true for no later host; it fails after 5 s.
			waitFor("the game loop to end", () -> !running(), 5000);
		}
	}

	/** True while the game loop runs. */
	static boolean running() {
		// This searches every thread in the process, so a game left running by an earlier host
		// also counts. Class names are compared as strings because GameCanvas comes from the
		// MIDlet's class loader.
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
			// getDeclaredField finds only fields declared by the canvas class itself. A wrong name
			// or access fails the test as an AssertionError with the cause.
			Field field = game.getClass().getDeclaredField(name);
			field.setAccessible(true);
			// The cast is unchecked: a wrong T surfaces as a ClassCastException where the caller
			// uses the value.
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
		// The condition is checked at least once, even with a zero time-out, then polled every 10
		// ms.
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
		// "now" is read once, when the message is built, so it shows the state at the start of the
		// wait.
		waitFor("state " + state + " (now " + state() + ")", () -> state() == state, 15000);
	}

	/** Waits until the game has run the given number of ticks. */
	void ticks(int count) {
		ticks(count, () -> false);
	}

	/** Waits until the game has run the given number of ticks, or the condition holds first. */
	void ticks(int count, BooleanSupplier until) {
		// The counter is taken to cycle through 0..31, so each poll adds the wrapped difference.
		// For example, 30 then 2 counts (2 - 30 + 32) % 32 = 4 ticks. More than 31 ticks between
		// two polls would be undercounted. The array lets the lambda keep the last value and the
		// total.
		int[] seen = {this.<Byte>get("blinkCounter"), 0};
		waitFor(count + " ticks", () -> {
			int now = this.<Byte>get("blinkCounter");
			seen[1] += (now - seen[0] + 32) % 32;
			seen[0] = now;
			return seen[1] >= count || until.getAsBoolean();
		}, 20000);
	}

	/** True while Bobby stands still and takes keys. */
	boolean ready() {
		if (state() != PLAY) {
			return false;
		}
		int ride = this.<Byte>get("rideEntity");
		// All must hold at once. If he rides an entity, that entity's direction must be 4 as well.
		return this.<Integer>get("heroDir") <= 4 && this.<Integer>get("moveRemaining") == 0 && this.<Integer>get("pendingTicks") == 0
				&& !this.<Boolean>get("rideStart") && (ride == -1 || this.<byte[]>get("entityDir")[ride] == 4);
	}

	/** Bobby's tile on the map. */
	int[] hero() {
		return new int[]{this.<Integer>get("heroTileX"), this.<Integer>get("heroTileY")};
	}

	/**
	 * Holds a key until Bobby leaves his tile, or for eight ticks when he can't, then waits until he stands
	 * still again, wherever a raft or a current has taken him. Returns whether he moved.
	 */
	boolean step(int key) {
		// Waiting first makes "from" his resting tile and starts the press from a still Bobby.
		waitFor("Bobby to take keys", this::ready, 20000);
		int[] from = hero();
		display().keyPressed(key);
		// The key is released as soon as he leaves the tile, so each call aims at one step.
		ticks(8, () -> !java.util.Arrays.equals(from, hero()));
		display().keyReleased(key);
		boolean moved = !java.util.Arrays.equals(from, hero());
		// A raft or a current may carry him on: he stands still once he stays ready across two ticks.
		while (moved) {
			waitFor("Bobby to stand still", () -> ready() || state() != PLAY, 20000);
			int[] at = hero();
			ticks(2);
			// This breaks when the game left play (level cleared or restarted), or when he is
			// still ready on the same tile two ticks later.
			if (state() != PLAY || ready() && java.util.Arrays.equals(at, hero())) {
				break;
			}
		}
		return moved;
	}

	/** Takes the steps one after another, failing when one is refused. */
	void walk(int... keys) {
		for (int key : keys) {
			if (!step(key)) {
				throw new AssertionError("Bobby could not step with key " + key + " from " + hero()[0] + "," + hero()[1]);
			}
		}
	}

	/** Takes the steps of a string of key digits, such as "2684". */
	void walk(String digits) {
		// Character codes of digits equal MIDP's KEY_NUM codes. For example, "2684" gives 50, 54,
		// 56, 52: RIGHT, DOWN, LEFT, UP.
		walk(digits.chars().toArray());
	}

	/** Opens New game from the title and starts world 1. */
	void newGame() {
		// Each SELECT takes the first entry: New game, then world 1.
		press(SELECT);
		waitForState(MENU);
		press(SELECT);
		waitForState(MENU_WORLD);
		press(SELECT);
		waitFor("Bobby to take keys", this::ready, 20000);
	}

	/** On the result screen of a first time: goes on through the record screen and the name entry. */
	void keepRecord() {
		waitForState(CLEARED);
		press(SELECT);
		// clearedStep 1 is the record screen that follows the result.
		waitFor("the record screen", () -> this.<Integer>get("clearedStep") == 1, 5000);
		press(SELECT);
		waitForState(NAME);
		press(SELECT);
		waitFor("the name entry to end", () -> state() != NAME && state() != CLEARED, 15000);
	}

	/** Paints the game as the host does and returns the colour at a point of the screen. */
	int pixel(int x, int y) throws Exception {
		Image image = Image.createImage(240, 320);
		Object game = game();
		game.getClass().getMethod("paint", Graphics.class).invoke(game, image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Presses a key, holds it across two ticks and releases it. */
	void press(int key) {
		display().keyPressed(key);
		// The key is held across two ticks so at least one tick of the game sees it down.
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
		return onTitle(240, 320);
	}

	static GameHost onTitle(int width, int height) throws Exception {
		GameHost host = new GameHost(new MemoryRecordStoreManager(), width, height);
		// A fresh store asks for the language first; its first selected entry is English.
		host.waitForState(MENU_LANGUAGE);
		host.press(SELECT);
		host.waitForState(TITLE);
		return host;
	}

	/** Reads a record of the game's record store. */
	byte[] record(int id) throws Exception {
		// Opened without creating, so this throws if the game has not made its store yet. RMS
		// record ids start at 1.
		RecordStore rs = store.openRecordStore("Bobby3Data", false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}
}
