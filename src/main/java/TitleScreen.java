import javax.microedition.lcdui.Image;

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
		menu = new Menu();
		menu.setLayout(1, 2, 0);
		menu.setTitle(name != null ? name : Game.getText(158), null, 1);
		menu.addItem(1, 1, text, (Image[]) null, 0);
		menu.itemActions[0] = 1;
		menu.setPosition(Game.getScreenWidth(), Game.getScreenHeight(), false);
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
