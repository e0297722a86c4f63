import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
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
 * The game on MicroEmulator, in this VM (system class loader, so the game's statics are the test's),
 * headless, 240x320, memory RMS, app properties from a JAD. After the start the MIDlet's own loop is
 * held (BaseScreen.suspend) and the test runs the game in steps of 40 ms: DCiGloo.update, then the
 * canvas paint into an image; keys go in through the MIDlet's canvas.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** URLs handed to MIDlet.platformRequest. */
	static final List<String> links = new ArrayList<String>();

	private static Common emulator;
	private static Image frame;

	static void start(String... settings) throws Exception
	{
		File jad = File.createTempFile("dcigloo", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder("MIDlet-Name: DCiGloo\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n"
				+ "MIDlet-1: DCiGloo,,DCiGlooMIDlet\n");
		for (String s : settings)
		{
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
				return false;
			}
		});
		emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"--resizableDevice", "240", "320", "DCiGlooMIDlet", "--propertiesjad", jad.getPath())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		frame = Image.createImage(240, 320);
		launch();
	}

	private static void launch() throws Exception
	{
		BaseScreen.current = null;
		emulator.initMIDlet(true);
		for (int i = 0; i < 500 && (BaseScreen.current == null || !BaseScreen.canvas.isShown()); i++)
		{
			Thread.sleep(10);
		}
		BaseScreen.current.suspend();
		Thread.sleep(150);
	}

	/** Quits the MIDlet and starts it again on the same phone (records kept). */
	static void restart() throws Exception
	{
		BaseScreen.midlet.destroyApp(true);
		Game.setAudioMode(3);
		launch();
	}

	static void step(int ms)
	{
		BaseScreen.current.update(ms);
		Graphics g = frame.getGraphics();
		BaseScreen.current.paint(g);
		Game.paintSoftKeys(g);
	}

	static void run(int ms)
	{
		for (int t = 0; t < ms; t += 40)
		{
			step(40);
		}
	}

	static void press(int... keys)
	{
		for (int key : keys)
		{
			canvas().keyPressed(key);
			step(40);
			canvas().keyReleased(key);
			step(40);
		}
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

	static Scene scene()
	{
		return (Scene) get(BaseScreen.current, "activeScene");
	}

	/** The screen of the flow (resource 65536) the game shows, -1 while it loads. */
	static int screen()
	{
		Scene scene = scene();
		return scene == null || scene.getStatus() != -1 ? -1 : (Integer) get(scene, "screen");
	}

	static void waitFor(int screen, int ms)
	{
		for (int t = 0; t < ms && screen() != screen; t += 40)
		{
			step(40);
		}
		if (screen() != screen)
		{
			fail("screen " + screen + " not shown, at " + screen());
		}
	}

	static Menu menu()
	{
		return (Menu) get(scene(), "menu");
	}

	static byte[] record(String name) throws Exception
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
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
		RecordStore store = RecordStore.openRecordStore(name, true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	static Object get(Object owner, String name)
	{
		try
		{
			Class<?> type = owner.getClass();
			while (true)
			{
				try
				{
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(owner);
				}
				catch (NoSuchFieldException e)
				{
					type = type.getSuperclass();
				}
			}
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
