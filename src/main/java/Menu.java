/*
 * Holds a fixed number of item slots in parallel arrays sized by setLayout; the add and set
 * methods then fill those slots by index, so setLayout must run first. layout(w) turns the slots
 * into wrapped lines, per-item offsets and heights and a content size, and caches them until a
 * setter marks the menu dirty or the width changes. Painting centres a box on screen, scrolls it
 * so the selected item stays visible, and draws the items; kind 3 instead draws the title, the
 * selected child page and arrows. keyEvent turns keys into selection moves, value changes or a
 * queued event, which tick hands out once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of items: plain text / image / sprite items, option items (values[] picks one of the options,
 * left/right change it) and step items (values[] between 0 and a limit). Layout kind 3 shows one child
 * menu per item as pages turned with left/right; the other kinds list the items from top to bottom.
 * Item flag 1 marks an item that cannot be selected. tick returns {side, action}: side 0/1 for the
 * soft key whose command is itemActions[side], 2 for an item's action.
 */
public final class Menu
{
	/**
	 * Shared fallbacks for menus without setLabels: label(0) falls back to hintLabel, label(1) to
	 * subtitleLabel, and titleLabel is used for flag-1 items.
	 */
	public static TextLabel titleLabel;
	public static TextLabel subtitleLabel;
	public static TextLabel hintLabel;
	public static Sprite leftSprites;
	public static Sprite rightSprites;
	public static Sprite topSprites;
	public static Sprite bottomSprites;
	public static int leftHeight;
	public static int rightHeight;
	public static int topHeight;
	public static int bottomWidth;

	/**
	 * Margin on every side of the box; text wraps to the width minus 2 * PAD.
	 */
	private static final int PAD = 5;

	public int itemCount;
	public int selectedIndex;
	public int menuType;
	/**
	 * Soft-key commands for sides 0 and 1; -1 leaves that side empty.
	 */
	public int[] itemActions = { -1, -1 };
	/**
	 * The chosen option index for a type-2 item, or the current step for a type-3 item.
	 */
	public int[] values;
	public int[] itemWidths;
	public Sprite[] itemSprites;
	public Sprite[] secondSprites;
	public TextLabel[] itemLabels;
	/**
	 * Optional per-item frame durations; while the odd frame of the cycle is showing, the item is
	 * drawn with itemLabels[i].
	 */
	public int[][] frameDurations;
	public Sprite itemSprite;
	public boolean hasSprite;

	private int kind;
	private int style;
	private int columns;
	private String title;
	private Image titleImage;
	private TextLabel[] labels;
	/**
	 * 0 is an empty slot that is never laid out, painted or selected; 1 is a plain item or a page;
	 * 2 is an option item; 3 is a step item.
	 */
	private int[] types;
	private int[] flags;
	private int[] actions;
	private int[] limits;
	private boolean[] hidden;
	private String[] texts;
	private Image[][] images;
	private String[][] options;
	private Menu[] children;
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * At most one event waits for tick; a newer one overwrites an older one that has not been
	 * taken.
	 */
	private int[] pending;
	private int scrollY;
	private int time;

	private boolean dirty;
	private int laidWidth;
	private String[][] lines;
	private String[] titleLines;
	/**
	 * Offsets measured from just below the title, not from the box top.
	 */
	private int[] itemY;
	private int[] itemH;
	private int titleH;
	private int contentW;
	private int contentH;

	public Menu()
	{
		// Starts as a list menu with no slots. Call setLayout with a count before adding items, or
		// indexing fails.
		setLayout(1, 0, 0);
	}

	/**
	 * Replaces every per-item array. Earlier items, values and sprites are lost, and itemLabels
	 * and frameDurations go back to null.
	 */
	public void setLayout(int kind, int count, int style)
	{
		this.kind = kind;
		this.style = style;
		itemCount = count;
		types = new int[count];
		flags = new int[count];
		actions = new int[count];
		limits = new int[count];
		hidden = new boolean[count];
		texts = new String[count];
		images = new Image[count][];
		options = new String[count][];
		children = new Menu[count];
		values = new int[count];
		itemWidths = new int[count];
		itemSprites = new Sprite[count];
		secondSprites = new Sprite[count];
		itemLabels = null;
		frameDurations = null;
		selectedIndex = 0;
		scrollY = 0;
		dirty = true;
	}

	static Menu page(String title, Image icon, String text, int left, int right, int width)
	{
		Menu page = new Menu();
		// Only slot 1 is filled, with flag 1, so a page has nothing selectable. The Fire key then
		// falls through to the soft-key command in keyEvent.
		page.setLayout(1, 2, 0);
		page.setTitle(title, icon, 1);
		page.addItem(1, 1, text, (Image[]) null, 0);
		page.itemActions[0] = left;
		page.itemActions[1] = right;
		page.setPosition(width, Game.getHeight(), false);
		return page;
	}

	public void setColumns(int columns)
	{
		this.columns = columns;
	}

	public void setMode(int mode)
	{
		menuType = mode;
	}

	public void setTitle(String text, Image image, int style)
	{
		title = text;
		titleImage = image;
		dirty = true;
	}

	public void setLabels(TextLabel title, TextLabel item, TextLabel selected)
	{
		labels = new TextLabel[] { title, item, selected };
		dirty = true;
	}

	public void addItem(int index, int flags, String text, Object art, int action)
	{
		types[index] = 1;
		this.flags[index] = flags;
		texts[index] = text;
		actions[index] = action;
		// Any other non-null art throws ClassCastException on the Image[] cast; null leaves the
		// item without an image.
		if (art instanceof Sprite)
		{
			itemSprites[index] = (Sprite) art;
		}
		else
		{
			images[index] = (Image[]) art;
		}
		dirty = true;
	}

	public void setDualItem(int index, String text, Image[] icons, String[] choices, Image[] choiceIcons, int action)
	{
		addItem(index, 0, text, icons, action);
		types[index] = 2;
		// Does not reset values[index], so the item keeps its previous choice (0 after setLayout).
		options[index] = choices;
	}

	public void setStepItem(int index, String text, Image[] icons, int value, int limit, int action)
	{
		addItem(index, 0, text, icons, action);
		types[index] = 3;
		values[index] = value;
		limits[index] = limit;
	}

	public void setChild(int index, Menu child)
	{
		children[index] = child;
		// The slot becomes type 1, so kind-3 layout and selection count it even without text.
		types[index] = 1;
		dirty = true;
	}

	public void hideItem(int index)
	{
		if (!hidden[index])
		{
			hidden[index] = true;
			dirty = true;
			// Hiding the selected item moves the selection forward to the next selectable one.
			if (selectedIndex == index)
			{
				move(1);
			}
		}
	}

	public void clear()
	{
		setLayout(kind, 0, style);
		title = null;
		titleImage = null;
		pending = null;
	}

	public void setCursor(int index)
	{
		// Out-of-range indexes are ignored; whether the index is selectable is not checked.
		if (index >= 0 && index < itemCount)
		{
			selectedIndex = index;
		}
	}

	public void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		setPosition(width, height, false);
	}

	public void setPosition(int width, int height, boolean keep)
	{
		this.width = width;
		this.height = height;
		dirty = true;
	}

	public int fitWidth(int maxWidth)
	{
		layout(maxWidth);
		// Content plus padding, capped: content 100 wide with a limit of 200 gives 110.
		return Math.min(maxWidth, contentW + 2 * PAD);
	}

	public int fitHeight(int width, int maxHeight)
	{
		layout(width);
		return Math.min(maxHeight, contentH + 2 * PAD);
	}

	public void rebuild()
	{
		dirty = true;
		// Repairs a selection that points at an unselectable slot. With nothing selectable,
		// selectedIndex stays where it was.
		if (!selectable(selectedIndex))
		{
			move(1);
		}
		// Soft keys are replaced only when this menu sets at least one side; otherwise the ones
		// already on screen stay.
		if (itemActions[0] >= 0 || itemActions[1] >= 0)
		{
			Game.clearSoftKeys();
			for (int side = 0; side < 2; side++)
			{
				if (itemActions[side] >= 0)
				{
					Game.setSoftKey(itemActions[side], side);
				}
			}
		}
	}

	public void keyEvent(int key, int type)
	{
		// Type 3 carries a soft-key command. A command matching one of this menu's sides is queued
		// as {side, command}, except that command 0 is consumed when fire() succeeds.
		if (type == 3)
		{
			int side = key == itemActions[0] ? 0 : key == itemActions[1] ? 1 : -1;
			if (side >= 0 && !(key == 0 && fire()))
			{
				pending = new int[] { side, key };
			}
			return;
		}
		if (type != 0)
		{
			return;
		}
		// Codes 50 and 56 step the selection back and forward, 52 and 54 change the value, and 53
		// fires.
		switch (Game.getKeyChar(key))
		{
			case 50:
				step(-1);
				break;
			case 56:
				step(1);
				break;
			case 52:
				change(-1);
				break;
			case 54:
				change(1);
				break;
			case 53:
				if (!fire() && count() == 0)
				{
					// With nothing selectable, fire queues the right command if one is set, or
					// else the left one.
					int side = itemActions[1] >= 0 ? 1 : 0;
					if (itemActions[side] >= 0)
					{
						pending = new int[] { side, itemActions[side] };
					}
				}
				break;
			default:
				break;
		}
	}

	public void scroll(int ms)
	{
		time += ms;
	}

	/**
	 * Returns the queued event only once, then clears it; returns null when nothing is waiting. It
	 * also advances the blink clock.
	 */
	public int[] tick(int ms)
	{
		scroll(ms);
		int[] event = pending;
		pending = null;
		return event;
	}

	public void paint(Graphics g)
	{
		paintAt(g, x, y);
	}

	public void paintAt(Graphics g, int px, int py)
	{
		// A width or height of 0 means the full screen.
		paintIn(g, px, py, width > 0 ? width : Game.getWidth(), height > 0 ? height : Game.getHeight());
	}

	private void paintIn(Graphics g, int px, int py, int w, int h)
	{
		// A box that would stick out sideways is narrowed to the screen and centred: w = 260 at px
		// = -10 on a 240-pixel screen becomes w = 240 at px = 0.
		if (px < 0 || px + w > Game.getWidth())
		{
			w = Math.min(w, Game.getWidth());
			px = (Game.getWidth() - w) / 2;
		}
		// Keeps clear of the soft keys or the subtitle line, whichever is taller. A box that
		// crosses that bottom edge is shortened to it.
		int bottom = Game.getHeight() - Math.max(Game.getSoftKeyHeight(), textHeight(subtitleLabel) + 2);
		if (py < bottom && py + h > bottom)
		{
			h = bottom - py;
		}
		layout(w);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (kind == 3)
		{
			paintTitle(g, px + w / 2, py + PAD);
			Menu page = selectable(selectedIndex) ? children[selectedIndex] : null;
			int top = py + PAD + titleH;
			if (page != null)
			{
				// A page with no size of its own takes the area minus 4 * PAD in width and the
				// rest of the height.
				int pw = page.width > 0 ? Math.min(page.width, w) : w - 4 * PAD;
				int ph = page.height > 0 ? Math.min(page.height, py + h - top) : py + h - top;
				page.paintIn(g, px + (w - pw) / 2, top + (py + h - top - ph) / 2, pw, ph);
			}
			TextLabel arrows = label(0);
			if (count() > 1 && arrows != null)
			{
				arrows.draw(g, "<", px + 1, top + (py + h - top) / 2, Graphics.LEFT | Graphics.VCENTER);
				arrows.draw(g, ">", px + w - 1, top + (py + h - top) / 2, Graphics.RIGHT | Graphics.VCENTER);
			}
			return;
		}
		if (contentW == 0)
		{
			return;
		}
		TextLabel item = label(1);
		// Light text (red, green and blue summing to more than 384, e.g. 0xffffff gives 765) gets
		// a dark blue box; other text gets a light grey box.
		boolean light = item != null && ((item.color >> 16 & 255) + (item.color >> 8 & 255) + (item.color & 255)) > 384;
		// The box is at least half the area wide: with w = 240 and contentW = 60 it is max(70,
		// 120) = 120.
		int bw = Math.min(w, Math.max(contentW + 2 * PAD, w / 2));
		int bh = Math.min(h, contentH + 2 * PAD);
		int bx = px + (w - bw) / 2;
		int by = py + (h - bh) / 2;
		g.setColor(light ? 0x1d3a6e : 0xf0f0f0);
		g.fillRect(bx, by, bw, bh);
		g.setColor(light ? 0xffffff : 0x000000);
		g.drawRect(bx, by, bw - 1, bh - 1);
		paintTitle(g, bx + bw / 2, by + PAD);
		int top = by + PAD + titleH;
		int view = by + bh - PAD - top;
		if (selectable(selectedIndex))
		{
			// First brings the selected item's top into view, then its bottom. If the item is
			// taller than the view, the bottom wins. Example: itemY 80, itemH 20, view 60, scrollY
			// 0 gives 40.
			scrollY = Math.min(scrollY, itemY[selectedIndex]);
			scrollY = Math.max(scrollY, itemY[selectedIndex] + itemH[selectedIndex] - view);
		}
		// Clamps to the range from 0 to the height of all items minus the view.
		scrollY = Math.max(0, Math.min(scrollY, contentH - titleH - view));
		// clipRect intersects with the existing clip, so the saved clip is restored after the
		// items are drawn.
		g.clipRect(bx, top, bw, view);
		for (int i = 0; i < itemCount; i++)
		{
			if (types[i] != 0 && !hidden[i])
			{
				paintItem(g, i, bx + PAD, top + itemY[i] - scrollY, bw - 2 * PAD, light ? 0x3a6ab0 : 0xc8d8f0);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void paintTitle(Graphics g, int cx, int top)
	{
		if (titleImage != null)
		{
			g.drawImage(titleImage, cx, top, Graphics.TOP | Graphics.HCENTER);
			top += titleImage.getHeight();
		}
		if (itemSprite != null)
		{
			itemSprite.draw(g, cx - itemSprite.getWidth() / 2, top);
			top += itemSprite.getHeight();
		}
		TextLabel label = label(0);
		for (int i = 0; label != null && i < titleLines.length; i++)
		{
			label.draw(g, titleLines[i], cx, top, Graphics.TOP | Graphics.HCENTER);
			top += label.getHeight();
		}
	}

	private void paintItem(Graphics g, int i, int ix, int iy, int iw, int mark)
	{
		if (i == selectedIndex && selectable(i))
		{
			g.setColor(mark);
			g.fillRect(ix - 2, iy, iw + 4, itemH[i] - 1);
		}
		int cx = ix + iw / 2;
		if (itemSprites[i] != null)
		{
			itemSprites[i].draw(g, cx - itemSprites[i].getWidth() / 2, iy);
			iy += itemSprites[i].getHeight();
		}
		if (images[i] != null && images[i].length > 0 && images[i][0] != null)
		{
			g.drawImage(images[i][0], cx, iy, Graphics.TOP | Graphics.HCENTER);
			iy += images[i][0].getHeight();
		}
		TextLabel label = itemLabel(i);
		// The alternate label is used only when frameDurations and itemLabels both have an entry
		// for this item.
		if (frameDurations != null && frameDurations[i] != null && itemLabels != null && itemLabels[i] != null
				&& blinkFrame(frameDurations[i]) % 2 == 1)
		{
			label = itemLabels[i];
		}
		// Option and step lines are rebuilt at paint time, so a changed value shows even before
		// layout runs again.
		String[] text = types[i] >= 2 ? new String[] { valueLine(i) } : lines[i];
		for (int l = 0; label != null && l < text.length; l++)
		{
			if (style == 0)
			{
				label.draw(g, text[l], ix, iy, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				label.draw(g, text[l], cx, iy, Graphics.TOP | Graphics.HCENTER);
			}
			iy += label.getHeight();
		}
	}

	private int blinkFrame(int[] durations)
	{
		int total = 0;
		for (int i = 0; i < durations.length; i++)
		{
			total += durations[i];
		}
		// Finds the current frame by cycling through the durations: with {200, 100}, time 650
		// gives t = 50 and frame 0, and time 520 gives t = 220 and frame 1. The last frame absorbs
		// any leftover time; a total of 0 gives frame 0.
		int t = total > 0 ? time % total : 0;
		int frame = 0;
		while (frame < durations.length - 1 && t >= durations[frame])
		{
			t -= durations[frame++];
		}
		return frame;
	}

	private String valueLine(int i)
	{
		String value;
		if (types[i] == 3)
		{
			// A step item with text "Volume", value 3 and limit 5 reads "Volume: < 3/5 >". An
			// out-of-range option shows an empty value.
			value = values[i] + "/" + limits[i];
		}
		else
		{
			value = options[i] != null && values[i] >= 0 && values[i] < options[i].length ? options[i][values[i]] : "";
		}
		return (texts[i] != null ? texts[i] + ": " : "") + "< " + value + " >";
	}

	private void layout(int w)
	{
		// Recomputed only when something changed or the width differs from the last layout.
		if (!dirty && w == laidWidth)
		{
			return;
		}
		dirty = false;
		laidWidth = w;
		int inner = w - 2 * PAD;
		TextLabel label = label(0);
		titleLines = wrap(label, title, inner);
		titleH = titleLines.length * textHeight(label);
		contentW = width(label, titleLines);
		if (titleImage != null)
		{
			titleH += titleImage.getHeight();
			contentW = Math.max(contentW, titleImage.getWidth());
		}
		if (itemSprite != null)
		{
			titleH += itemSprite.getHeight();
			contentW = Math.max(contentW, itemSprite.getWidth());
		}
		lines = new String[itemCount][];
		itemY = new int[itemCount];
		itemH = new int[itemCount];
		int total = 0;
		for (int i = 0; i < itemCount; i++)
		{
			// Empty and hidden slots still get an offset, but add no height.
			itemY[i] = total;
			if (types[i] == 0 || hidden[i])
			{
				continue;
			}
			int h = 0;
			int iw = 0;
			if (kind == 3)
			{
				if (children[i] != null)
				{
					Menu page = children[i];
					iw = page.width > 0 ? page.width : page.fitWidth(inner);
					h = page.height > 0 ? page.height : page.fitHeight(iw, 1000);
					// Pages overlap in kind 3, so the content height is the tallest page, not the
					// sum. itemH keeps no per-page height, so it stays 0 for these slots.
					total = Math.max(total, h);
				}
				contentW = Math.max(contentW, iw + 4 * PAD);
				continue;
			}
			label = itemLabel(i);
			lines[i] = types[i] >= 2 ? new String[] { valueLine(i) } : wrap(label, texts[i], inner);
			h = lines[i].length * textHeight(label);
			iw = Math.max(width(label, lines[i]), itemWidths[i]);
			if (itemSprites[i] != null)
			{
				h += itemSprites[i].getHeight();
				iw = Math.max(iw, itemSprites[i].getWidth());
			}
			if (images[i] != null && images[i].length > 0 && images[i][0] != null)
			{
				h += images[i][0].getHeight();
				iw = Math.max(iw, images[i][0].getWidth());
			}
			// Each list item gets 2 pixels of extra spacing.
			itemH[i] = h + 2;
			total += itemH[i];
			contentW = Math.max(contentW, iw);
		}
		contentH = titleH + total;
	}

	private static int width(TextLabel label, String[] text)
	{
		int widest = 0;
		for (int i = 0; label != null && i < text.length; i++)
		{
			widest = Math.max(widest, label.getStringWidth(text[i]));
		}
		return widest;
	}

	private static String[] wrap(TextLabel label, String text, int width)
	{
		Vector result = new Vector();
		if (text != null && label != null)
		{
			String[] paragraphs = TextLabel.split(text);
			for (int p = 0; p < paragraphs.length; p++)
			{
				String rest = paragraphs[p];
				// Breaks at the last space that still fits. "aa bb cc" with room for five
				// characters gives "aa bb", then "cc". A word too wide to fit is kept as one
				// overlong line. A null text or label gives no lines.
				while (label.getStringWidth(rest) > width)
				{
					int cut = rest.lastIndexOf(' ');
					while (cut > 0 && label.getStringWidth(rest.substring(0, cut)) > width)
					{
						cut = rest.lastIndexOf(' ', cut - 1);
					}
					if (cut <= 0)
					{
						break;
					}
					result.addElement(rest.substring(0, cut));
					rest = rest.substring(cut + 1);
				}
				result.addElement(rest);
			}
		}
		String[] wrapped = new String[result.size()];
		result.copyInto(wrapped);
		return wrapped;
	}

	private static int textHeight(TextLabel label)
	{
		return label != null ? label.getHeight() : 0;
	}

	private TextLabel label(int role)
	{
		if (labels != null)
		{
			// With setLabels, a missing role falls back to the item label.
			return labels[role] != null ? labels[role] : labels[1];
		}
		return role == 0 ? hintLabel : subtitleLabel;
	}

	private TextLabel itemLabel(int i)
	{
		// Flag-1 items use titleLabel only when no labels were set with setLabels.
		if (labels == null && (flags[i] & 1) != 0 && titleLabel != null)
		{
			return titleLabel;
		}
		return label(1);
	}

	private boolean selectable(int i)
	{
		// Kind 3 needs a child page in the slot; other kinds need flag bit 1 to be clear.
		return i >= 0 && i < itemCount && types[i] != 0 && !hidden[i]
				&& (kind == 3 ? children[i] != null : (flags[i] & 1) == 0);
	}

	private int count()
	{
		int n = 0;
		for (int i = 0; i < itemCount; i++)
		{
			if (selectable(i))
			{
				n++;
			}
		}
		return n;
	}

	private boolean move(int direction)
	{
		for (int n = 1; n <= itemCount; n++)
		{
			// Steps through the items with wraparound, trying the current index last. Example: 4
			// items, selection 0, direction -1 tries 3 first. With no items the loop never runs.
			int i = ((selectedIndex + direction * n) % itemCount + itemCount) % itemCount;
			if (selectable(i))
			{
				selectedIndex = i;
				return true;
			}
		}
		return false;
	}

	private void step(int direction)
	{
		if (kind == 3)
		{
			return;
		}
		if (!move(direction))
		{
			// With nothing selectable, up and down scroll by one text line, at least 1 pixel;
			// painting clamps the result.
			scrollY += direction * Math.max(1, textHeight(label(1)));
		}
	}

	private void change(int direction)
	{
		// In kinds 0 and 3, left and right move the selection; in kind 3 this turns the page.
		if (kind == 3 || kind == 0)
		{
			move(direction);
			return;
		}
		int i = selectedIndex;
		if (!selectable(i) || types[i] < 2)
		{
			return;
		}
		if (types[i] == 2)
		{
			int n = options[i] != null ? options[i].length : 1;
			// Options wrap around: value 2 of 3 plus 1 gives 0. A step value is clamped, so 5 of 5
			// plus 1 stays 5 but still queues the item's action.
			values[i] = ((values[i] + direction) % n + n) % n;
		}
		else
		{
			values[i] = Math.max(0, Math.min(limits[i], values[i] + direction));
		}
		dirty = true;
		if (actions[i] >= 0)
		{
			pending = new int[] { 2, actions[i] };
		}
	}

	/**
	 * Option and step items advance by one, and plain items queue their action. Returns false when
	 * nothing happened, so keyEvent can fall back to a soft-key command.
	 */
	private boolean fire()
	{
		int i = selectedIndex;
		if (kind == 3 || !selectable(i))
		{
			return false;
		}
		if (types[i] >= 2)
		{
			change(1);
			return true;
		}
		if (actions[i] < 0)
		{
			return false;
		}
		pending = new int[] { 2, actions[i] };
		return true;
	}
}
