/*
 * Builds one page per usable link for a paged link view. init keeps only entries that are neither
 * null nor "none", and it pulls each page's title, text, icon and hint from the id arrays. A
 * loading page and a no-link page are also built. init finally resets the paging state and the
 * timer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class LinkPanel
{
	static int[][] linkData;
	static String[] links;
	static String selectedLink;
	static Menu[] pages;
	static Menu loadingPage;
	static Menu noLinkPage;
	static Menu active;
	static Image leftArrow;
	static Image rightArrow;
	static int pageCount;
	static int current;
	static int shownIndex;
	static int savedIndex;
	static int confirmAction;
	static int elapsed;

	public static void init(int[] titles, int[] texts, int[] icons, int[] hints, String[] all, int confirm, int back)
	{
		Vector shown = new Vector();
		for (int i = 0; i < all.length; i++)
		{
			if (all[i] != null && !"none".equals(all[i]))
			{
				shown.addElement(new Integer(i));
			}
		}
		pageCount = shown.size();
		links = new String[pageCount];
		pages = new Menu[pageCount];
		confirmAction = confirm;
		int width = Game.getWidth();
		if (pageCount > 1)
		{
			leftArrow = arrow(false);
			rightArrow = arrow(true);
			// With two or more pages, width shrinks by twice the arrow width plus 5 on each side:
			// a 7-pixel arrow takes 24 pixels.
			width -= (rightArrow.getWidth() + 5) << 1;
		}
		for (int p = 0; p < pageCount; p++)
		{
			int i = ((Integer) shown.elementAt(p)).intValue();
			// Link indexes past the end of the id arrays reuse their last column. For example,
			// with 3 titles, link 5 uses column 2.
			int column = Math.min(i, titles.length - 1);
			links[p] = all[i];
			String text = Game.getText(texts[column]);
			if (Game.getText(hints[column]) != null)
			{
				// The hint joins the text with a backslash-n pair, which TextLabel.split treats as
				// a line break.
				text = text + "\\n" + Game.getText(hints[column]);
			}
			pages[p] = Menu.page(Game.getText(titles[column]), icons[column] > 0 ? Game.loadImage(icons[column]) : null, text,
					confirm, back, width);
		}
		// These pages pass -1 as the left command, so only the back command appears as a soft key.
		loadingPage = Menu.page(Game.getText(155), null, Game.getText(156), -1, back, Game.getWidth());
		noLinkPage = Menu.page(Game.getText(155), null, Game.getText(157), -1, back, Game.getWidth());
		current = 0;
		shownIndex = 0;
		savedIndex = 0;
		elapsed = 0;
		active = null;
	}

	private static Image arrow(boolean right)
	{
		// Draws a 7x13 white triangle whose row length is 7 minus the distance from row 6. Row 6
		// is full width, and rows 0 and 12 have one pixel. Pixels left unset stay 0, which is
		// transparent because alpha is processed.
		int w = 7;
		int h = 13;
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			int reach = w - Math.abs(y - (h >> 1));
			for (int x = 0; x < reach; x++)
			{
				// With right set, each row fills from x = 0, so the tip is at the right-hand
				// middle; otherwise the rows are mirrored.
				argb[y * w + (right ? x : w - 1 - x)] = 0xffffffff;
			}
		}
		return Image.createRGBImage(argb, w, h, true);
	}
}
