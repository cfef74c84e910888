package AldeLia;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game once per JVM the way the host does (MicroEmulator in-process) and drives it as
 * a player does: key codes into the canvas, commands into the shown alert.
 */
final class Emulator
{
	/**
	 * The soft keys are -6 and -7; the rest are the MIDP keypad codes for 2, 8, 4, 6 and 5.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

	private static boolean started;

	private Emulator()
	{
	}

	/** Launches the MIDlet; the first call starts MicroEmulator, later calls launch it again. */
	static synchronized void launch() throws Exception
	{
		// This is captured before launching, so the wait below needs a new canvas, not the one
		// left by an earlier launch.
		final SGNCanvas before = GoSGNGameShell.TheCanvas;
		if (!started) {
			started = true;
			// The system class loader lets the tests read the game's static fields directly. The
			// in-memory RMS starts each JVM with no record stores, so the first launch always
			// shows the setup.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "AldeLia.GameMIDlet" });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitUntil("the game to be created", () -> GoSGNGameShell.TheCanvas != before && GoSGNGameShell.TheCanvas.TheGameMIDlet != null, 10000);
	}

	/** Launches the game and waits until it idles in the soft-key setup, its start-up reads done. */
	static void launchToSetup() throws Exception
	{
		launch();
		waitUntil("the soft-key setup", () -> state() == 4, 20000);
	}

	static Game game()
	{
		return (Game) get(GoSGNGameShell.TheCanvas, "gameShell");
	}

	static GameMIDlet midlet()
	{
		return GoSGNGameShell.TheCanvas.TheGameMIDlet;
	}

	static int state()
	{
		return GoSGNGameShell.gameState;
	}

	static Object get(Object target, String name)
	{
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try {
			field(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class type, String name)
	{
		// getDeclaredField only sees a class's own fields, so inherited fields are found by
		// walking up to the superclasses.
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object call(Object target, String name, Class[] types, Object... args) throws Exception
	{
		// getDeclaredMethod looks at the runtime class only, so an inherited method is not found
		// here.
		Method m = target.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// The condition is checked before each sleep, so a condition that is already true
			// passes even with a zero timeout.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A short press, for keys that the game keeps until a loop takes them. */
	static void press(int key) throws InterruptedException
	{
		GoSGNGameShell.TheCanvas.keyPressed(key);
		// The key is held long enough for a pass of the game loop to see it down.
		Thread.sleep(60);
		GoSGNGameShell.TheCanvas.keyReleased(key);
	}

	/**
	 * Presses a key and waits for its effect before letting go, pressing again each second in case
	 * the game cleared its input just after the press; then lets the game finish the loop pass that
	 * showed the effect (it may still clear the input).
	 */
	static void press(int key, String what, BooleanSupplier effect) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		try {
			do {
				GoSGNGameShell.TheCanvas.keyPressed(key);
				// The key is pressed again at most once a second, and never later than the overall
				// deadline.
				long again = Math.min(end, System.currentTimeMillis() + 1000);
				while (!effect.getAsBoolean() && System.currentTimeMillis() < again) {
					Thread.sleep(20);
				}
			} while (!effect.getAsBoolean() && System.currentTimeMillis() < end);
			assertTrue("timed out waiting for " + what, effect.getAsBoolean());
		} finally {
			// The key is released in finally, so a failed wait does not leave it held for the next
			// test.
			GoSGNGameShell.TheCanvas.keyReleased(key);
		}
		Thread.sleep(300);
	}

	/** Holds a key for a while, for moves that should not happen. */
	static void hold(int key, long ms) throws InterruptedException
	{
		GoSGNGameShell.TheCanvas.keyPressed(key);
		Thread.sleep(ms);
		GoSGNGameShell.TheCanvas.keyReleased(key);
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** Chooses a command of the shown alert, as the user does with a soft key. */
	static void chooseAlertCommand(String label) throws Exception
	{
		waitUntil("an alert", () -> current() instanceof Alert, 20000);
		Displayable alert = current();
		// These methods are not part of the MIDP API, so they are reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector) commands.invoke(alert)) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(alert)).commandAction((Command) c, alert);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	static int recordCount(String store) throws Exception
	{
		// Opening with false fails if the store does not exist, rather than creating an empty one.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getNumRecords();
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Reads a record of a store the way the game writes it (one UTF string). */
	static String record(String store, int id) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			// Only the first UTF string of the record is read: a two-byte length followed by the
			// characters.
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF();
		} finally {
			rs.closeRecordStore();
		}
	}
}
