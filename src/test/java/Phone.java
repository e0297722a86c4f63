import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game on MicroEmulator in this VM: headless, a 240x320 device, memory RMS, app properties from
 * a JAD, the MIDlet loaded by the system class loader (Fresh gives each test its own). Once the MIDlet
 * shows its canvas, its loop is held (BaseScreen.suspend) and the test runs the game in steps of
 * 40 ms as the loop does, under the MIDlet's lock (DCiGloo.update, then the canvas paint into an
 * image); keys go in through the MIDlet's canvas (keyPressed / keyReleased), soft keys as -6 / -7.
 */
final class Phone
{
	/**
	 * Key codes handed to the canvas. Soft keys are -6 and -7, and press() and hold() pass these
	 * values as they stand.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** URLs the game handed to MIDlet.platformRequest. */
	static final List<String> links = new ArrayList<String>();
	static Image frame;
	private static Common emulator;
	/**
	 * The MIDlet's own static lock. step() holds it, so the game's loop thread and the test never
	 * update or paint at the same time.
	 */
	private static final Object LOCK = get(DCiGlooMIDlet.class, "lock");

	static void start(String... settings) throws Exception
	{
		boot(settings);
		launch();
	}

	/** A new phone with these app properties ("DCHOC-16=1"); its RMS is ready, the game not started. */
	static void boot(String... settings) throws Exception
	{
		// Ends a MIDlet left from an earlier phone, so its loop thread and sound do not run beside
		// the new one.
		end();
		File jad = File.createTempFile("dcigloo", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder("MIDlet-Name: DCiGloo\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n"
				+ "MIDlet-1: DCiGloo,,DCiGlooMIDlet\n");
		for (String s : settings)
		{
			// Only the first '=' turns into ": ". "DCHOC-16=1" becomes "DCHOC-16: 1", and a value
			// that holds '=' keeps it.
			text.append(s.replaceFirst("=", ": ")).append('\n');
		}
		FileOutputStream out = new FileOutputStream(jad);
		out.write(text.toString().getBytes("UTF-8"));
		out.close();
		emulator = new Common(new EmulatorContext()
		{
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return display;
			}

			public InputMethod getDeviceInputMethod()
			{
				return input;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager()
			{
				return fonts;
			}

			public InputStream getResourceAsStream(String name)
			{
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				links.add(url);
				// The URL is only recorded. Nothing is opened.
				return false;
			}
		});
		// The system class loader lets the MIDlet share the classes, and so the statics, this test
		// reads. Memory RMS keeps records only while this emulator lives, so restart() keeps them.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--usesystemclassloader", "--rms", "memory",
				"--resizableDevice", "240", "320", "DCiGlooMIDlet", "--propertiesjad", jad.getPath())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// Same size as the resizable device, so the canvas paints onto a full frame.
		frame = Image.createImage(240, 320);
	}

	/**
	 * Starts the MIDlet. A phone starts it in a new VM: what the game keeps in statics for the life of
	 * the VM (exit controller with its launch count, sound mode, texts) is dropped first. The MIDlet's
	 * lock is held while it starts, so that its loop runs at most the first update of the loading
	 * before it is held (again after the canvas' showNotify, which lets the loop go).
	 */
	static void launch() throws Exception
	{
		set(Game.class, "exitController", null);
		Game.setAudioMode(3);
		Game.setLevel(-1);
		BaseScreen.current = null;
		synchronized (LOCK)
		{
			emulator.initMIDlet(true);
			// Waits up to 500 x 10 ms = 5 s for the MIDlet's first screen.
			for (int i = 0; i < 500 && BaseScreen.current == null; i++)
			{
				Thread.sleep(10);
			}
			Thread.sleep(200);
			// Holds the loop before the lock is let go, so it can run no further than the first
			// update of the loading.
			BaseScreen.current.suspend();
		}
		// The canvas' showNotify releases the loop again, so it is held once more on each of 30
		// rounds about 10 ms apart.
		for (int i = 0; i < 30; i++)
		{
			Thread.sleep(10);
			synchronized (LOCK)
			{
				BaseScreen.current.suspend();
			}
		}
	}

	/** Ends the MIDlet (its loop thread and sound) at the end of a test. */
	static void end()
	{
		// Null before any MIDlet has started, for example on the first boot.
		if (BaseScreen.midlet != null)
		{
			BaseScreen.midlet.destroyApp(true);
		}
	}

	/** Quits the MIDlet and starts it again on the same phone: the records stay. */
	static void restart() throws Exception
	{
		end();
		launch();
	}

	static void step(int ms)
	{
		synchronized (LOCK)
		{
			BaseScreen.current.update(ms);
			Graphics g = frame.getGraphics();
			BaseScreen.current.paint(g);
			Game.paintSoftKeys(g);
		}
	}

	static void run(int ms)
	{
		// Rounds up to whole 40 ms steps: run(100) runs 3 steps, 120 ms. run(0) runs none.
		for (int t = 0; t < ms; t += 40)
		{
			step(40);
		}
	}

	static void press(int... keys)
	{
		// Each key gets a step after its press and after its release, so the game sees both. A key
		// costs 80 ms.
		for (int key : keys)
		{
			canvas().keyPressed(key);
			step(40);
			canvas().keyReleased(key);
			step(40);
		}
	}

	/** Presses the soft key that carries the command. */
	static void soft(int command)
	{
		assertTrue("soft key " + command, Game.getSoftKey(0) == command || Game.getSoftKey(1) == command);
		// If both soft keys carry the command, the left one is pressed.
		press(Game.getSoftKey(0) == command ? SOFT_LEFT : SOFT_RIGHT);
	}

	static void hold(int key, int ms)
	{
		canvas().keyPressed(key);
		run(ms);
		canvas().keyReleased(key);
		step(40);
	}

	private static DCiGlooMIDlet.View canvas()
	{
		return (DCiGlooMIDlet.View) BaseScreen.canvas;
	}

	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, leaving 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Runs the game until the MIDlet ended (its loop ends it once BaseScreen.quitRequested). */
	static boolean quit() throws InterruptedException
	{
		// At most 500 steps. The short sleep gives the loop thread time to destroy the MIDlet.
		for (int i = 0; i < 500 && !(Boolean) get(BaseScreen.midlet, "destroyed"); i++)
		{
			step(40);
			Thread.sleep(2);
		}
		return (Boolean) get(BaseScreen.midlet, "destroyed");
	}

	static Scene scene()
	{
		return (Scene) get(BaseScreen.current, "activeScene");
	}

	/** The screen of the flow (resource 65536) on show, -1 while none is or one loads. */
	static int screen()
	{
		Scene scene = scene();
		// A scene whose status is not -1 counts as none on show.
		return scene == null || scene.getStatus() != -1 ? -1 : (Integer) get(scene, "screen");
	}

	static void waitFor(int screen)
	{
		// Up to 20000 ms of game time, 500 steps. The extra step lets the screen update and paint
		// once after it shows.
		for (int t = 0; t < 20000 && screen() != screen; t += 40)
		{
			step(40);
		}
		assertEquals("screen", screen, screen());
		step(40);
	}

	/** From the start to the main menu as a new user: fire on the language choice. */
	static void home()
	{
		reach(0);
	}

	/** Runs from the start until the screen shows, firing on the language choice of a first start. */
	static void reach(int screen)
	{
		for (int t = 0; t < 20000 && screen() != screen; t += 80)
		{
			// Fire is pressed on screen 9 unless screen 9 is the target. Each round counts 80 ms,
			// the same as a press.
			if (screen() == 9 && screen != 9)
			{
				press(FIRE);
			}
			else
			{
				run(80);
			}
		}
		assertEquals("screen", screen, screen());
		step(40);
	}

	static Menu menu()
	{
		return (Menu) get(scene(), "menu");
	}

	/** Moves the cursor of the menu on show to the item, then fire. */
	static void choose(int item)
	{
		Menu menu = menu();
		// Moves down only, at most itemCount times. An item the cursor cannot reach that way fails
		// the assert.
		for (int i = 0; i < menu.itemCount && menu.selectedIndex != item; i++)
		{
			press(DOWN);
		}
		assertEquals("menu item", item, menu.selectedIndex);
		press(FIRE);
	}

	static String text(Menu menu, int item)
	{
		return ((String[]) get(menu, "texts"))[item];
	}

	static GameScreen game()
	{
		return (GameScreen) get(scene(), "game");
	}

	static LevelScreen level()
	{
		return (LevelScreen) get(game(), "scene");
	}

	static LevelScreen2 map()
	{
		return (LevelScreen2) get(game(), "helpScreen");
	}

	static Actor hero()
	{
		return (Actor) get(level(), "hero");
	}

	/** Main menu, Play, then the mode (0 story, 1 time attack, 2 endless): the map, its popups closed. */
	static void toMap(int mode)
	{
		choose(2);
		waitFor(16);
		choose(mode);
		waitFor(39);
		closePopups();
	}

	static void closePopups()
	{
		// Up to 20 rounds of fire and 400 ms.
		for (int i = 0; i < 20 && !mapShown(); i++)
		{
			press(FIRE);
			run(400);
		}
		assertTrue("map", mapShown());
	}

	static boolean mapShown()
	{
		LevelScreen2 map = map();
		// Shown means state 0, mode 0 and no popup sprite.
		return (Integer) get(map, "state") == 0 && (Integer) get(map, "mode") == 0 && get(map, "popupSprite") == null;
	}

	/** On the map: fire on the chosen level, fire on the first hero: the level, its intro closed. */
	static void playLevel()
	{
		closePopups();
		press(FIRE);
		// The first fire takes the level, the second the hero.
		run(400);
		press(FIRE);
		waitFor(28);
		closeDialogs();
	}

	static Object dialog()
	{
		return get(level(), "dialog");
	}

	/** Closes the level's tutorial, intro and hints with fire until the level is played. */
	static void closeDialogs()
	{
		// Up to 40 rounds. It ends once no dialog is open and previousState is 0.
		for (int i = 0; i < 40 && (dialog() != null || (Integer) get(level(), "previousState") != 0); i++)
		{
			run(200);
			press(FIRE);
		}
	}

	/** Waits until the hero stands (not hopping or dying). */
	static void idle()
	{
		// Up to 5 s of game time.
		for (int t = 0; t < 5000 && !hero().isIdle(); t += 40)
		{
			step(40);
		}
	}

	/** Hops up to the top row, then walks into the door. */
	static void reachDoor()
	{
		// Up to 12 hops, each made only once the hero stands again.
		for (int i = 0; i < 12 && hero().row != 0; i++)
		{
			idle();
			press(UP);
		}
		idle();
		int y;
		// Keeps pressing UP on the top row until y no longer changes.
		do
		{
			y = hero().y;
			press(UP);
		}
		while (hero().y != y);
		// Door centre: flagX plus half the width of playerFrame.
		int doorX = (Integer) get(level(), "flagX") + ((Point) get(level(), "playerFrame")).width / 2;
		// Steers the centre of the hero's hit box toward doorX until state 9, at most 60 presses.
		for (int i = 0; i < 60 && hero().state != 9; i++)
		{
			press(hero().x + hero().hitX + hero().hitWidth / 2 > doorX ? LEFT : RIGHT);
		}
	}

	/** Waits for the level's result panel (level state 2). */
	static void result()
	{
		// Up to 20000 ms of game time for previousState 2.
		for (int t = 0; t < 20000 && (Integer) get(level(), "previousState") != 2; t += 40)
		{
			step(40);
		}
		assertEquals("level over", 2, get(level(), "previousState"));
	}

	/** Fire on the level's result panel until the map shows. */
	static void leaveResult()
	{
		for (int i = 0; i < 20; i++)
		{
			run(400);
			// Checked before each fire, because a fire that lands on the map would pick a level.
			if (screen() == 39)
			{
				break;
			}
			press(FIRE);
		}
		waitFor(39);
	}

	static byte[] record(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Reads the first record only. saveRecord() writes stores with a single record. Any
			// failure, such as a missing store, gives null.
			byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static void saveRecord(String name, byte[] data) throws Exception
	{
		try
		{
			// Fails when the store does not exist yet, which is ignored. The store then holds only
			// the new record.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
		RecordStore store = RecordStore.openRecordStore(name, true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	private static Field field(Object owner, String name) throws Exception
	{
		// A Class owner means a static field of that class. Otherwise the field comes from the
		// object's runtime class.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		while (true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				// Walks up the superclasses, so inherited private fields are found.
				// NoSuchFieldException is thrown once no class declares the name.
				type = type.getSuperclass();
				if (type == null)
				{
					throw e;
				}
			}
		}
	}

	/** A field the game keeps private (owner: an object, or a class for a static). */
	static Object get(Object owner, String name)
	{
		try
		{
			return field(owner, name).get(owner instanceof Class ? null : owner);
		}
		catch (Exception e)
		{
			// Reflection failures fail the test with their cause, so callers need no throws
			// clause.
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
