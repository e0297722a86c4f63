/**
 * Shows a page with the app name and text, adding a version line when the property exists. After
 * start, update rebuilds the page once. It returns 1 when the page yields an event, after 3000 ms
 * unless select(0) asked to wait for a key, or when no page exists, and returns 0 otherwise.
 */
public final class TitleScreen
{
	Menu menu;
	private boolean waitForKey;
	private boolean shown;
	private int elapsed;

	public final boolean select(int mode)
	{
		waitForKey = mode == 0;
		return true;
	}

	public final void start()
	{
		String name = Game.getAppProperty("MIDlet-Name");
		String version = Game.getAppProperty("MIDlet-Version");
		String text = Game.getText(162);
		if (version != null)
		{
			text = text + "\\n" + Game.formatText(Game.getText(163), new String[] { version });
		}
		menu = Menu.page(name != null ? name : Game.getText(158), null, text, 1, -1, Game.getScreenWidth());
		shown = false;
		elapsed = 0;
	}

	public final int update(int ms)
	{
		if (menu == null)
		{
			return 1;
		}
		if (!shown)
		{
			menu.rebuild();
			shown = true;
		}
		elapsed += ms;
		if (menu.tick(ms) != null || !waitForKey && elapsed > 3000)
		{
			menu = null;
			waitForKey = false;
			return 1;
		}
		return 0;
	}
}
