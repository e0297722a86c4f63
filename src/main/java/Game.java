/*
 * Gathers the platform services the game calls statically: screen size, localized texts,
 * application settings, record-store saves, a key queue, two soft-key slots with their labels,
 * sound control passed on to Audio, and loading of numbered resources. Texts load on first use
 * through setLevel, which picks a locale and reads its texts resource. Each record store holds one
 * record, read by loadBytes and overwritten by saveRecord. Key events go in through pushKey and
 * come out oldest first through pollKey.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game
{
	public static boolean splashPending;

	private static final String[][] locales = { { "English", "en" }, { "Fran\u00e7ais", "fr" } };
	private static int localeIndex = -1;
	private static String[] texts;
	private static final Vector keys = new Vector();
	private static final int[] softKeys = { -1, -1 };
	private static final Hashtable commands = new Hashtable();
	private static final Hashtable images = new Hashtable();
	private static Surface screen;
	private static ExitController exitController;
	private static TextLabel label;

	public static int getScreenWidth()
	{
		return BaseScreen.canvas != null ? BaseScreen.canvas.getWidth() : 176;
	}

	public static int getScreenHeight()
	{
		return BaseScreen.canvas != null ? BaseScreen.canvas.getHeight() : 208;
	}

	public static int getWidth()
	{
		return getScreenWidth();
	}

	public static int getHeight()
	{
		return getScreenHeight();
	}

	public static int getSoftKeyHeight()
	{
		// The soft-key strip is as tall as the taller menu soft key, or the label height plus 2
		// pixels of padding if that is more.
		return Math.max(Math.max(Menu.leftHeight, Menu.rightHeight), label != null ? label.getHeight() + 2 : 0);
	}

	public static int getBottomMargin()
	{
		return getSoftKeyHeight();
	}

	public static String getText(int id)
	{
		if (texts == null)
		{
			setLevel(-1);
		}
		// Ids outside the 256 slots, and ids no line of the texts file set, give null.
		return id >= 0 && id < texts.length ? texts[id] : null;
	}

	/**
	 * Replaces each "{i}" with args[i], searching the whole buffer again after every insert; for
	 * example "{0} of {1}" with {"2", "5"} gives "2 of 5".
	 */
	public static String formatText(String text, String[] args)
	{
		StringBuffer result = new StringBuffer(text);
		for (int i = 0; args != null && i < args.length; i++)
		{
			String slot = "{" + i + "}";
			int at;
			while ((at = result.toString().indexOf(slot)) >= 0)
			{
				result.delete(at, at + slot.length());
				result.insert(at, args[i]);
			}
		}
		return result.toString();
	}

	public static String[][] getLocales()
	{
		return locales;
	}

	public static int getLocaleIndex()
	{
		if (texts == null)
		{
			setLevel(-1);
		}
		return localeIndex;
	}

	public static void selectLocale(String code)
	{
		for (int i = 0; i < locales.length; i++)
		{
			// Naming the locale already in use does nothing, so texts are reloaded only on a real
			// change.
			if (locales[i][1].equals(code) && i != localeIndex)
			{
				setLevel(i);
			}
		}
	}

	public static void setLevel(int index)
	{
		if (index < 0 || index >= locales.length)
		{
			String wanted = getSetting(7);
			if (wanted == null)
			{
				wanted = System.getProperty("microedition.locale");
			}
			index = 0;
			// Each code is a prefix test on the lowercased wanted value, so "fr-FR" selects index
			// 1; with no match, index 0 stays.
			for (int i = 0; wanted != null && i < locales.length; i++)
			{
				if (wanted.toLowerCase().startsWith(locales[i][1]))
				{
					index = i;
				}
			}
		}
		localeIndex = index;
		texts = readTexts("/texts_" + locales[index][1] + ".txt");
	}

	public static Vector readLines(String name)
	{
		try
		{
			InputStream in = Game.class.getResourceAsStream(name);
			if (in != null)
			{
				// Lines come back trimmed with blank ones dropped; a missing resource or a read
				// error gives an empty Vector.
				return split(new String(readAll(in), "UTF-8"), '\n');
			}
		}
		catch (IOException e)
		{
		}
		return new Vector();
	}

	/**
	 * Pieces are trimmed and empty ones dropped, so "a, ,b" split on ',' gives "a" and "b";
	 * looping while start is at most the length keeps the piece after the last separator.
	 */
	public static Vector split(String text, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		while (start <= text.length())
		{
			int end = text.indexOf(separator, start);
			if (end < 0)
			{
				end = text.length();
			}
			String part = text.substring(start, end).trim();
			if (part.length() > 0)
			{
				parts.addElement(part);
			}
			start = end + 1;
		}
		return parts;
	}

	public static int[] numbers(String text)
	{
		Vector parts = split(text, ',');
		int[] values = new int[parts.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = Integer.parseInt((String) parts.elementAt(i));
		}
		return values;
	}

	private static String[] readTexts(String name)
	{
		Vector lines = readLines(name);
		// Lines look like "12=Play"; lines starting with '#', without '=', or with '=' first are
		// skipped, ids outside 0 to 255 are ignored, and a later line for the same id replaces an
		// earlier one.
		String[] result = new String[256];
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			int equals = line.indexOf('=');
			if (line.startsWith("#") || equals < 1)
			{
				continue;
			}
			int id = Integer.parseInt(line.substring(0, equals).trim());
			if (id >= 0 && id < result.length)
			{
				result[id] = line.substring(equals + 1);
			}
		}
		return result;
	}

	public static String getSetting(int n)
	{
		// Settings are application properties named "DCHOC-" plus the number; a blank value counts
		// as absent.
		String value = getAppProperty("DCHOC-" + n);
		if (value != null)
		{
			value = value.trim();
			if (value.length() == 0)
			{
				value = null;
			}
		}
		return value;
	}

	public static String getAppProperty(String name)
	{
		return BaseScreen.midlet != null ? BaseScreen.midlet.getAppProperty(name) : null;
	}

	public static byte[] loadBytes(String name)
	{
		RecordStore store = null;
		byte[] data = null;
		try
		{
			// The store is not created if missing; only the first enumerated record is read and
			// any failure gives null. close runs after the try, so the store is closed on failure
			// too.
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement())
			{
				data = records.nextRecord();
			}
		}
		catch (Exception e)
		{
		}
		close(store);
		return data;
	}

	public static DataReader loadRecord(String name)
	{
		byte[] data = loadBytes(name);
		return data == null ? null : new DataReader(data);
	}

	public static void saveRecord(String name, DataReader data, int flags)
	{
		saveRecord(name, data == null ? null : data.toByteArray(), flags);
	}

	public static void saveRecord(String name, byte[] data, int flags)
	{
		if (data == null)
		{
			try
			{
				// Null data deletes the whole store; a missing store is ignored.
				RecordStore.deleteRecordStore(name);
			}
			catch (Exception e)
			{
			}
			return;
		}
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			// Overwriting the first record, or adding one to an empty store, keeps a single record
			// per store; failures are dropped without notice.
			if (records.hasNextElement())
			{
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
		}
		close(store);
	}

	private static void close(RecordStore store)
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void pushKey(int key, int type)
	{
		synchronized (keys)
		{
			// Each event is {key, type}; the lock on keys lets pushKey and pollKey run on
			// different threads.
			keys.addElement(new int[] { key, type });
		}
	}

	public static int[] pollKey()
	{
		synchronized (keys)
		{
			if (keys.isEmpty())
			{
				return null;
			}
			int[] event = (int[]) keys.elementAt(0);
			keys.removeElementAt(0);
			return event;
		}
	}

	public static int getKeyChar(int key)
	{
		// Digit keys '0' to '9' pass through unchanged.
		if (key >= 48 && key <= 57 || BaseScreen.canvas == null)
		{
			return key;
		}
		int action = 0;
		try
		{
			// getGameAction may throw for a code the canvas does not know; that case counts as no
			// action and keeps the raw key.
			action = BaseScreen.canvas.getGameAction(key);
		}
		catch (RuntimeException e)
		{
		}
		switch (action)
		{
			// Arrows and fire become keypad digits, UP '2', LEFT '4', FIRE '5', RIGHT '6', DOWN
			// '8', so both act the same.
			case Canvas.UP:
				return 50;
			case Canvas.LEFT:
				return 52;
			case Canvas.FIRE:
				return 53;
			case Canvas.RIGHT:
				return 54;
			case Canvas.DOWN:
				return 56;
			default:
				return key;
		}
	}

	public static void setSoftKey(int command, int side)
	{
		softKeys[side] = command;
	}

	public static void addCommand(int command, int priority)
	{
		// Fills the left slot first, then the right; later calls keep overwriting the right slot.
		softKeys[softKeys[0] == -1 ? 0 : 1] = command;
	}

	public static void clearSoftKeys()
	{
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	public static int getSoftKey(int side)
	{
		return softKeys[side];
	}

	public static void addCommand(int command, int textId, String text, int flags)
	{
		// A text id is stored rather than its text, so the label is looked up on each draw and
		// follows a locale change.
		commands.put(new Integer(command), text != null ? text : new Integer(textId));
	}

	public static void showMessage(int command, int textId, String text, int flags)
	{
		addCommand(command, textId, text, flags);
	}

	public static String getCommandLabel(int command)
	{
		Object label = commands.get(new Integer(command));
		if (label instanceof Integer)
		{
			return getText(((Integer) label).intValue());
		}
		return (String) label;
	}

	public static void paintSoftKeys(Graphics g)
	{
		for (int side = 0; side < 2 && label != null; side++)
		{
			String text = getCommandLabel(softKeys[side]);
			if (text != null)
			{
				// Left labels sit 2 pixels from the left edge, right labels 2 pixels from the
				// right, both 2 pixels above the bottom; nothing is drawn until showLabel supplies
				// a TextLabel.
				int x = side == 0 ? 2 : getScreenWidth() - 2;
				label.draw(g, text, x, getScreenHeight() - 2, Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
			}
		}
	}

	public static void playSound(int id, int loops)
	{
		Audio.play(id, loops);
	}

	public static void stopMusic()
	{
		// Id -1 with a negative loop count stops music and forgets the track, so setMode will not
		// restart it.
		Audio.play(-1, -1);
	}

	public static int getAudioMode()
	{
		return Audio.mode;
	}

	public static void setAudioMode(int mode)
	{
		Audio.setMode(mode);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	public static byte[] loadResource(int id)
	{
		try
		{
			InputStream in = Game.class.getResourceAsStream("/" + id);
			return in == null ? null : readAll(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static DataReader readData(int id)
	{
		byte[] data = loadResource(id);
		return data == null ? null : new DataReader(data);
	}

	public static Image loadImage(int id)
	{
		Surface surface = Assets.loadSurface(id);
		// A missing image becomes a blank 8 by 8 image, so callers get no null here.
		return surface != null ? surface.image : Image.createImage(8, 8);
	}

	public static void addSprite(int type, int id, Image image, int transform)
	{
		if (image != null)
		{
			images.put(new Integer(id), image);
		}
	}

	public static Surface getGraphics()
	{
		if (screen == null)
		{
			// The shared Surface is made once; the screen size at that moment is passed to
			// setRegion.
			screen = new Surface(1, 1);
			screen.setRegion(0, getScreenWidth(), getScreenHeight());
		}
		return screen;
	}

	public static ExitController getExitController()
	{
		if (exitController == null)
		{
			exitController = new ExitController();
		}
		return exitController;
	}

	public static void enterExitScreen()
	{
		restoreDisplay();
	}

	public static void leaveExitScreen()
	{
		restoreDisplay();
	}

	public static void restoreDisplay()
	{
		clearSoftKeys();
		BaseScreen.needsRepaint = true;
	}

	public static TitleScreen createTitleScreen()
	{
		return new TitleScreen();
	}

	public static void showLabel(TextLabel textLabel)
	{
		label = textLabel;
	}
}
