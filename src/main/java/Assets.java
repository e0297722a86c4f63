/*
 * Maps integer ids to lines read once from /anims.txt, and parses each line on first request into
 * an int[][] that is then cached. Row 0 of that array is a header holding a hex colour and an x,y
 * offset, and every later row is a frame of numbers. load and loadSurface both call init first, so
 * the table is filled before any lookup. The two static tables are shared by every caller.
 * countItems and unloadNext let callers shrink the parsed cache one entry at a time.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Assets
{
	/**
	 * Raw text by id. It stays null until init has run, and that null is what lets init skip every
	 * later call.
	 */
	private static Hashtable lines;
	/**
	 * Parsed arrays by id, filled lazily by load and emptied only through unloadNext.
	 */
	private static Hashtable items = new Hashtable();

	public static void init()
	{
		if (lines != null)
		{
			return;
		}
		lines = new Hashtable();
		Vector all = Game.readLines("/anims.txt");
		for (int i = 0; i < all.size(); i++)
		{
			String line = (String) all.elementAt(i);
			// Text from '#' onward is dropped. After trimming, a line with no space after its id
			// is skipped, so it never enters the table.
			int comment = line.indexOf('#');
			if (comment >= 0)
			{
				line = line.substring(0, comment);
			}
			line = line.trim();
			int space = line.indexOf(' ');
			if (space > 0)
			{
				lines.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1).trim());
			}
		}
	}

	public static int[][] load(int id)
	{
		init();
		Integer key = new Integer(id);
		int[][] data = (int[][]) items.get(key);
		if (data == null)
		{
			// A miss in lines passes null to parse, which then uses its fallback line; the result
			// is cached under the requested id all the same.
			data = parse((String) lines.get(key));
			items.put(key, data);
		}
		return data;
	}

	private static int[][] parse(String line)
	{
		if (line == null)
		{
			line = "808080 8,8,100";
		}
		Vector tokens = Game.split(line, ' ');
		int[] head = new int[3];
		// The first token is read in base 16. The header's offset stays 0,0 unless an '@' token
		// sets it.
		head[0] = Integer.parseInt((String) tokens.elementAt(0), 16);
		Vector frames = new Vector();
		frames.addElement(head);
		int[] markers = new int[0];
		for (int t = 1; t < tokens.size(); t++)
		{
			String token = (String) tokens.elementAt(t);
			// An '@x,y' token sets the header offset and adds no frame.
			if (token.charAt(0) == '@')
			{
				int[] offset = Game.numbers(token.substring(1));
				head[1] = offset[0];
				head[2] = offset[1];
				continue;
			}
			int repeat = 1;
			int star = token.indexOf('*');
			// A prefix such as '3*' adds the same frame array three times, so those rows are one
			// shared object.
			if (star > 0)
			{
				repeat = Integer.parseInt(token.substring(0, star));
				token = token.substring(star + 1);
			}
			int[] frame = Game.numbers(token);
			// A frame with more than three numbers keeps its extras as markers, and later
			// three-number frames inherit them. For example, after '16,16,50,1,2', a following
			// '16,16,80' is stored as {16,16,80,1,2}.
			if (frame.length > 3)
			{
				markers = new int[frame.length - 3];
				System.arraycopy(frame, 3, markers, 0, markers.length);
			}
			else
			{
				int[] full = new int[3 + markers.length];
				System.arraycopy(frame, 0, full, 0, 3);
				System.arraycopy(markers, 0, full, 3, markers.length);
				frame = full;
			}
			for (int r = 0; r < repeat; r++)
			{
				frames.addElement(frame);
			}
		}
		int[][] data = new int[frames.size()][];
		frames.copyInto(data);
		return data;
	}

	public static Surface loadSurface(int id)
	{
		init();
		// Unknown ids return null here, unlike load, which would fall back.
		if (lines.get(new Integer(id)) == null)
		{
			return null;
		}
		int[][] data = load(id);
		// The surface takes its size from the first frame's first two numbers and its fill colour
		// from the header.
		Surface surface = new Surface(data[1][0], data[1][1]);
		Graphics g = surface.graphics;
		g.setColor(data[0][0]);
		g.fillRect(0, 0, data[1][0], data[1][1]);
		return surface;
	}

	public static FontImage loadFontImage(int id) throws IOException
	{
		Surface surface = loadSurface(id);
		if (surface == null)
		{
			throw new IOException("no image " + id);
		}
		return new FontImage(surface.image);
	}

	public static int countItems()
	{
		return items.size();
	}

	public static void unloadNext()
	{
		// Removes whichever key the Hashtable enumeration yields first. It does nothing when the
		// cache is empty.
		Enumeration keys = items.keys();
		if (keys.hasMoreElements())
		{
			items.remove(keys.nextElement());
		}
	}
}
