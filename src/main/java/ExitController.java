/*
 * Drives an exit flow of up to three menu screens, shown only when setting 10 is present. The
 * constructor reads the settings and, when setting 12 gives a nonzero limit, increments a launch
 * counter stored in record "pc"; going over the limit moves the start screen from index 0 to index
 * 1. select picks the screen to show, and advanceScreen is then called repeatedly. It builds the
 * screens lazily and shows the chosen one. It forwards input to it and turns the chosen action
 * into a finish result, a link open or an app exit.
 */
import javax.microedition.lcdui.Image;

public final class ExitController implements Runnable
{
	private Menu[] screens;
	/**
	 * Index into screens; a change makes advanceScreen switch to and rebuild the new screen on its
	 * next call.
	 */
	int screenIndex = 0;
	private int count;
	private int maxCount;
	private boolean linkEnabled;
	boolean available;
	boolean quitting;
	int playCount;
	int timeLimit;
	boolean finished;
	private String linkUrl;
	Menu screen;
	boolean visible;
	boolean busy;

	public ExitController()
	{
		byte abyte1[];
		// linkEnabled is also true when the setting is missing, since only the exact text "nolink"
		// turns it off.
		linkUrl = Game.getSetting(10);
		available = linkUrl != null;
		linkEnabled = !"nolink".equals(linkUrl);
		String s;
		if((s = Game.getSetting(11)) != null)
		{
			// The setting is read as seconds; "30" gives 30000.
			timeLimit = Integer.parseInt(s) * 1000;
		}
		if((s = Game.getSetting(12)) != null)
		{
			maxCount = Integer.parseInt(s);
			if(maxCount != 0)
			{
				// stored launch counter
				if((abyte1 = Game.loadBytes("pc")) != null)
				{
					// The counter is kept in one signed byte, so values above 127 read back
					// negative.
					count = abyte1[0];
				} else
				{
					abyte1 = new byte[1];
				}
				count++;
				abyte1[0] = (byte)count;
				Game.saveRecord("pc", abyte1, 1);
				// With maxCount 3, the fourth launch gives count 4 and starts on the second
				// screen.
				if(count > maxCount)
				{
					screenIndex = 1;
				}
			}
		}
	}

	public final void run()
	{
	}

	public final void start()
	{
		visible = true;
	}

	public final void buildScreens()
	{
	        String intro;
	        String status;
	        String linkText;
	        String finalText;
	        String title;
	        intro = Game.getText(164);
	        if(maxCount > 0)
	        {
	                // Appends a backslash and the letter n, not a newline, then the
	                // remaining-launch count; maxCount 5 and count 3 give 3.
	                intro = (new StringBuffer()).append(intro).append("\\n").append(Game.formatText(Game.getText(165), new String[] {
	                            (new StringBuffer()).append("").append(maxCount - count + 1).toString()
	                        })).toString();
	                if(count > maxCount)
	                {
	                        status = Game.getText(166);
	                } else
	                {
	                        status = Game.getText(167);
	                }
	        } else
	        {
	                status = Game.getText(167);
	        }
	        if(linkEnabled)
	        {
	                Game.addCommand(24, 168, null, 0);
	                linkText = (new StringBuffer()).append(status).append("\\n").append(Game.getText(169)).toString();
	                finalText = Game.getText(170);
	        } else
	        {
	                finalText = Game.getText(171);
	                linkText = (new StringBuffer()).append(status).append("\\n").append(finalText).toString();
	        }
	        screens = new Menu[3];
	        title = Game.getText(172);
	        screens[0] = new Menu();
	        screens[0].setLayout(1, 2, 0);
	        screens[0].setTitle(title, null, 1);
	        screens[0].addItem(1, 1, intro, (Image[])null, 0);
	        // Action codes set here are read back by advanceScreen: 1 and 5 finish, 24 opens the
	        // link, 6 quits.
	        screens[0].itemActions[0] = 1;
	        screens[0].setPosition(Game.getScreenWidth(), Game.getScreenHeight(), false);
	        screens[1] = new Menu();
	        screens[1].setLayout(1, 2, 0);
	        screens[1].setTitle(title, null, 1);
	        screens[1].addItem(1, 1, linkText, (Image[])null, 0);
	        if(linkEnabled)
	        {
	                screens[1].itemActions[0] = 24;
	        }
	        screens[1].itemActions[1] = 6;
	        screens[1].setPosition(Game.getScreenWidth(), Game.getScreenHeight(), false);
	        screens[2] = new Menu();
	        screens[2].setLayout(1, 2, 0);
	        screens[2].setTitle(title, null, 1);
	        screens[2].addItem(1, 1, finalText, (Image[])null, 0);
	        if(linkEnabled)
	        {
	                screens[2].itemActions[0] = 24;
	        }
	        if(count > maxCount)
	        {
	                screens[2].itemActions[1] = 6;
	        } else
	        {
	                screens[2].itemActions[1] = 5;
	        }
	        screens[2].setPosition(Game.getScreenWidth(), Game.getScreenHeight(), false);
	}

	public final int advanceScreen(int i)
	{
        // Return codes match getStatus: 2 when the flow is unavailable, 4 when a screen finishes,
        // 0 otherwise.
        int msg[];
        int result;

        if(!available)
        {
            return 2;
        }
        if(quitting)
        {
            return 0;
        }
        result = 0;
        if(screens == null)
        {
            buildScreens();
        }
        // Input is passed to a screen only once it is current; the call that switches screens
        // returns 0 without ticking.
        if(screen != null && screen == screens[screenIndex])
        {
            // msg[1] is the action bound to the pressed soft key
            if((msg = screen.tick(i)) != null)
            {
                if(msg[1] == 1) { finished = true; result = 4; }
                else if(msg[1] == 24) { BaseScreen.openUrl(linkUrl); quitting = true; }
                else if(msg[1] == 5) { finished = true; result = 4; }
                else if(msg[1] == 6) { quitting = true; }
            }
        } else
        {
            screen = screens[screenIndex];
            screen.rebuild();
        }
        // On a finish, the screens are dropped so that the next use rebuilds them.
        if(result != 0) { screenIndex = 0; Game.leaveExitScreen(); screen = null; screens = null; }
        // quitting stays set, so every later call returns 0 at once; failures from destroyApp are
        // ignored.
        if(quitting)
        {
            try
            {
                BaseScreen.midlet.destroyApp(false);
            } catch (Exception ex)
            {
            }
        }
        return result;
	}

	public final int getStatus()
	{
        if(available)
        {
            return 4;
        } else
        {
            return 2;
        }
	}

	public final String getMenuText()
	{
        if(!available)
        {
            return null;
        } else
        {
            return Game.getText(89);
        }
	}

	public final boolean select(int i)
	{
		if(!available)
		{
			return false;
		}
		// 2 opens the flow at its start screen, and 4 jumps to the last screen; any other value is
		// refused.
		if(i == 2)
		{
			Game.enterExitScreen();
			if(count > maxCount)
			{
				screenIndex = 1;
			} else
			{
				screenIndex = 0;
			}
			return true;
		}
		if(i == 4)
		{
			finished = false;
			screenIndex = 2;
			return true;
		} else
		{
			return false;
		}
	}

}
