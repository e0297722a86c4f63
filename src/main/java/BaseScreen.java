/*
 * Base class for screens. Its static fields hold the MIDlet, the canvas, the active screen and a
 * repaint flag, all shared with the MIDlet's loop. Constructing any subclass makes it the current
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	static DCiGlooMIDlet midlet;
	static BaseScreen current;
	static Canvas canvas;
	static boolean needsRepaint;
	boolean quitRequested;
	boolean suspended;

	protected BaseScreen()
	{
		// Runs before the subclass constructor body, so current points at the new screen even
		// while it is still initialising.
		current = this;
	}

	public abstract void update(int deltaTime);

	public abstract void paint(Graphics g);

	public abstract void pointerPressed(int x, int y);

	public abstract void keyPressed(int event);

	public abstract String[][] getHelpText();

	public abstract void showScene(int level);

	public void suspend()
	{
		suspended = true;
	}

	/**
	 * Returns platformRequest's answer, or false if that call throws anything.
	 */
	public static boolean openUrl(String url)
	{
		try
		{
			return midlet.platformRequest(url);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
