/*
 * Screen properties read from the resource live in parallel arrays indexed by screen number. A
 * move runs go, which may run a command, skips unavailable screens, unloads stages the target does
 * not need and counts the load steps; update then runs one load step per call and, once all are
 * done, enter builds the menu and soft keys. Loaded stages form one int mask, so stages shared by
 * consecutive screens stay loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the screen flow read from a text resource (its format is described at the top of the resource):
 * the current screen, its menu built through GameScreen's callbacks, key events, moves between screens
 * and the loading stages each screen needs.
 */
public final class Scene
{
	/**
	 * Screen numbers in the resource must be below 64, and stage numbers below 32 since stages are
	 * bits of an int.
	 */
	private static final int SCREENS = 64;

	private final GameScreen game;
	private final int[] need = new int[SCREENS];
	private final int[] flag = new int[SCREENS];
	private final int[] next = new int[SCREENS];
	private final int[] alt = new int[SCREENS];
	private final int[] kind = new int[SCREENS];
	private final int[] count = new int[SCREENS];
	private final int[] style = new int[SCREENS];
	private final int[] mode = new int[SCREENS];
	private final int[] title = new int[SCREENS];
	private final int[] softLeft = new int[SCREENS];
	private final int[] softRight = new int[SCREENS];
	private final int[] cursor = new int[SCREENS];
	private final boolean[] reset = new boolean[SCREENS];
	private final Vector[] items = new Vector[SCREENS];
	private final Vector[] rules = new Vector[SCREENS];

	private int screen = -1;
	private int target;
	private Menu menu;
	private boolean loading;
	private int loaded;
	private int step;
	private int done;
	private int total;

	public Scene(int resourceId, GameScreen game)
	{
		this.game = game;
		for (int i = 0; i < SCREENS; i++)
		{
			// -1 means none for next, alt, menu kind, title and both soft keys.
			next[i] = alt[i] = kind[i] = title[i] = softLeft[i] = softRight[i] = -1;
			items[i] = new Vector();
			rules[i] = new Vector();
		}
		go(parse(Game.readLines("/" + resourceId)), -1);
	}

	private int parse(Vector data)
	{
		int first = 0;
		int s = 0;
		for (int l = 0; l < data.size(); l++)
		{
			String line = (String) data.elementAt(l);
			if (line.indexOf('#') >= 0)
			{
				// '#' starts a comment that runs to the end of the line.
				line = line.substring(0, line.indexOf('#'));
			}
			Vector words = Game.split(line, ' ');
			if (words.isEmpty())
			{
				continue;
			}
			String key = (String) words.elementAt(0);
			int[] n = new int[words.size()];
			for (int i = 1; i < n.length; i++)
			{
				String word = (String) words.elementAt(i);
				// Words with a comma become 0 here; need and option read them again as lists from
				// the word itself. Other words must be integers or parsing throws.
				n[i] = word.indexOf(',') < 0 ? Integer.parseInt(word) : 0;
			}
			if (key.equals("start"))
			{
				first = n[1];
			}
			else if (key.equals("caption"))
			{
				Game.addCommand(n[1], n[2], null, 0);
			}
			else if (key.equals("screen"))
			{
				s = n[1];
			}
			else if (key.equals("need"))
			{
				int[] stages = Game.numbers((String) words.elementAt(1));
				for (int i = 0; i < stages.length; i++)
				{
					// For example "need 0,2" sets bits 0 and 2, a mask of 5.
					need[s] |= 1 << stages[i];
				}
			}
			else if (key.equals("reset"))
			{
				reset[s] = true;
			}
			else if (key.equals("if"))
			{
				flag[s] = n[1];
			}
			else if (key.equals("next"))
			{
				next[s] = n[1];
			}
			else if (key.equals("alt"))
			{
				alt[s] = n[1];
			}
			else if (key.equals("menu"))
			{
				kind[s] = n[1];
				count[s] = n[2];
				style[s] = n[3];
				mode[s] = n[4];
			}
			else if (key.equals("title"))
			{
				title[s] = n[1];
			}
			else if (key.equals("soft"))
			{
				softLeft[s] = n[1];
				softRight[s] = n[2];
			}
			else if (key.equals("on"))
			{
				// A rule maps an action to a target screen and a command.
				rules[s].addElement(new int[] { n[1], n[2], n[3] });
			}
			else if (key.equals("text"))
			{
				// Entries are {kind, menu index, label id, target, command, flag}, kind 0 for
				// text, 1 for item and 2 for option; text has no target or command.
				items[s].addElement(new int[] { 0, n[1], n[2], -1, -1, n.length > 3 ? n[3] : 0 });
			}
			else if (key.equals("item"))
			{
				items[s].addElement(new int[] { 1, n[1], n[2], n[3], n[4], n.length > 5 ? n[5] : 0 });
			}
			else if (key.equals("option"))
			{
				int[] choices = Game.numbers((String) words.elementAt(5));
				int[] entry = new int[6 + choices.length];
				// Options keep flag 0 and hold their choice text ids from index 6 on.
				entry[0] = 2;
				System.arraycopy(n, 1, entry, 1, 4);
				System.arraycopy(choices, 0, entry, 6, choices.length);
				items[s].addElement(entry);
			}
		}
		return first;
	}

	public void update(int ms)
	{
		int[] event;
		if (loading)
		{
			// Keys pressed while loading are thrown away so they do not act on the next screen.
			while (Game.pollKey() != null)
			{
			}
			load();
			return;
		}
		while ((event = Game.pollKey()) != null)
		{
			if (menu != null)
			{
				menu.keyEvent(event[0], event[1]);
			}
			game.handleCheatInput(screen, event[0], event[1]);
		}
		int result = game.handleKey(screen, ms);
		// -2 follows next and -3 follows alt; a result of 0 or more is an action looked up in the
		// rules.
		if (result == -2 || result == -3)
		{
			go(result == -2 ? next[screen] : alt[screen], -1);
			return;
		}
		if (result >= 0 && act(-1, result))
		{
			return;
		}
		if (menu != null && (event = menu.tick(ms)) != null)
		{
			act(event[0], event[1]);
		}
	}

	public void paint(Graphics g)
	{
		Game.getGraphics().bind(g);
		if (loading)
		{
			game.paintProgressBar(getStatus());
		}
		else if (menu != null)
		{
			game.paintWithMenu(screen, g, menu);
		}
		else if (screen >= 0)
		{
			game.paint(screen, g);
		}
	}

	public int getStatus()
	{
		if (!loading)
		{
			return -1;
		}
		// For example 3 of 8 steps done gives 37; with no steps it reports 100.
		return total > 0 ? Math.min(100, done * 100 / total) : 100;
	}

	public void close()
	{
		// Every stage is unloaded, then the current screen's stages are counted again so update
		// reloads them.
		unload(0);
		if (!loading && screen >= 0)
		{
			start(screen);
		}
	}

	public void pause()
	{
		game.resetInput();
		game.setActive(false);
	}

	public void resume()
	{
		game.setActive(true);
		game.resume();
	}

	public void pointerPressed(int x, int y)
	{
	}

	private boolean act(int side, int action)
	{
		// Side 2 is a menu selection: the first non-text entry at the selected index wins;
		// otherwise the rules decide.
		if (side == 2)
		{
			for (int i = 0; i < items[screen].size(); i++)
			{
				int[] entry = (int[]) items[screen].elementAt(i);
				if (entry[1] == menu.selectedIndex && entry[0] != 0)
				{
					go(entry[3], entry[4]);
					return true;
				}
			}
		}
		for (int i = 0; i < rules[screen].size(); i++)
		{
			int[] rule = (int[]) rules[screen].elementAt(i);
			if (rule[0] == action)
			{
				go(rule[1], rule[2]);
				return true;
			}
		}
		return false;
	}

	private void go(int to, int command)
	{
		if (command >= 0)
		{
			game.handleCommand(command);
		}
		// A screen whose flag is unset or that GameScreen reports unavailable is replaced by its
		// next; if the chain ends at -1 the move is dropped and the current screen stays.
		while (to >= 0 && (flag[to] != 0 && !game.queryFlag(flag[to]) || !GameScreen.isItemAvailable(to)))
		{
			to = next[to];
		}
		if (to < 0)
		{
			return;
		}
		if (screen >= 0)
		{
			game.runCommand(screen, 2);
			// The cursor is saved so a return to this screen restores the selection.
			cursor[screen] = menu != null ? menu.selectedIndex : 0;
		}
		// Going to the same screen unloads everything so all its stages reload; otherwise only
		// stages the target needs are kept.
		unload(to == screen ? 0 : need[to]);
		start(to);
	}

	private void unload(int keep)
	{
		for (int s = 0; s < 32; s++)
		{
			if ((loaded & ~keep & 1 << s) != 0)
			{
				game.unloadStage(s);
			}
		}
		loaded &= keep;
	}

	private void start(int to)
	{
		target = to;
		step = 0;
		done = 0;
		total = 0;
		for (int s = 0; s < 32; s++)
		{
			if ((need[to] & ~loaded & 1 << s) != 0)
			{
				total += GameScreen.getLoadStepCount(s);
			}
		}
		loading = true;
	}

	private void load()
	{
		int wanted = need[target] & ~loaded;
		if (wanted == 0)
		{
			enter();
			return;
		}
		int s = 0;
		// The lowest unloaded stage loads first, one step per update, so the progress bar is
		// painted between steps.
		while ((wanted & 1 << s) == 0)
		{
			s++;
		}
		int steps = GameScreen.getLoadStepCount(s);
		if (step < steps)
		{
			game.loadStage(s, step++);
			done++;
		}
		if (step >= steps)
		{
			loaded |= 1 << s;
			step = 0;
		}
	}

	private void enter()
	{
		int from = screen;
		loading = false;
		screen = target;
		// A reset screen clears the saved cursor of every screen.
		for (int i = 0; reset[screen] && i < SCREENS; i++)
		{
			cursor[i] = 0;
		}
		menu = kind[screen] >= 0 ? build(screen) : null;
		Game.clearSoftKeys();
		if (menu == null)
		{
			// Script soft keys apply only without a menu; a menu gets them through setSlotValue in
			// build.
			if (softLeft[screen] >= 0)
			{
				Game.setSoftKey(softLeft[screen], 0);
			}
			if (softRight[screen] >= 0)
			{
				Game.setSoftKey(softRight[screen], 1);
			}
		}
		game.enterScreen(from, screen, menu);
		game.runCommand(screen, 1);
		if (menu != null)
		{
			menu.rebuild();
		}
	}

	private Menu build(int s)
	{
		Menu m = new Menu();
		game.addItem(s, m, kind[s], count[s], style[s]);
		game.configureMenu(s, m, 1);
		if (title[s] >= 0)
		{
			game.setItemText(m, Game.getText(title[s]), null, style[s]);
		}
		for (int i = 0; i < items[s].size(); i++)
		{
			int[] entry = (int[]) items[s].elementAt(i);
			String text = game.getMenuLabel(s, entry[2], entry[1]);
			// Entries with no label or a failing flag are left out.
			if (text == null || entry[5] != 0 && !game.queryFlag(entry[5]))
			{
				continue;
			}
			if (entry[0] == 2)
			{
				String[] choices = new String[entry.length - 6];
				for (int c = 0; c < choices.length; c++)
				{
					choices[c] = Game.getText(entry[6 + c]);
				}
				game.addTextItem(s, m, entry[1], text, null, null, choices, null, null, entry[4]);
			}
			else
			{
				// Text entries pass 1 and no command; items pass their command, at least 0.
				game.addDualItem(s, m, entry[1], entry[0] == 0 ? 1 : 0, text, null, null,
						entry[0] == 0 ? -1 : Math.max(0, entry[4]));
			}
		}
		game.setSlotValue(m, softLeft[s], 0);
		game.setSlotValue(m, softRight[s], 1);
		GameScreen.applyMode(m, mode[s]);
		m.setCursor(cursor[s]);
		game.configureMenu(s, m, 2);
		if (GameScreen.usesDefaultLayout(s))
		{
			game.layoutMenu(m);
		}
		else
		{
			m.setBounds(0, 0, Game.getWidth(), Game.getHeight());
		}
		return m;
	}
}
