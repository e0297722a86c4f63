/*
 * Runs the app's lifecycle and frame loop. startApp creates the full-screen canvas and a DCiGloo
 * once, then starts a single thread whose run method updates the current screen about every 40 ms
 * and repaints it. Screen updates, painting, pointer presses and the lifecycle codes 1 (pause or
 * hide) and 5 (resume or show) all go through one lock. This keeps the loop thread and the UI
 * event thread from touching screen state at the same time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class DCiGlooMIDlet extends MIDlet implements Runnable
{
	/**
	 * Lock shared by update, paint, pointer input and event. It is static, so the nested View uses
	 * the same object.
	 */
	private static final Object lock = new Object();
	private View view;
	private Thread loop;
	private boolean destroyed;

	protected void startApp()
	{
		BaseScreen.midlet = this;
		if (view == null)
		{
			view = new View();
			BaseScreen.canvas = view;
			new DCiGloo();
		}
		Display.getDisplay(this).setCurrent(view);
		// Relies on BaseScreen.current having been set by the time this line runs.
		if (BaseScreen.current.suspended)
		{
			event(5);
		}
		// Only one loop thread is ever started, even if startApp runs again after a pause.
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp()
	{
		event(1);
	}

	public void destroyApp(boolean unconditional)
	{
		// destroyApp can be reached from the loop when quitRequested is set and also from the
		// platform; this flag makes the second call do nothing.
		if (destroyed)
		{
			return;
		}
		destroyed = true;
		Audio.player.stop();
		notifyDestroyed();
	}

	static void event(int code)
	{
		BaseScreen screen = BaseScreen.current;
		if (screen == null)
		{
			return;
		}
		// Clears suspended before delivering code 5, so the loop resumes updating right after.
		if (code == 5)
		{
			screen.suspended = false;
		}
		synchronized (lock)
		{
			screen.keyPressed(code);
		}
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (!destroyed)
		{
			long now = System.currentTimeMillis();
			BaseScreen screen = BaseScreen.current;
			try
			{
				if (!screen.suspended)
				{
					synchronized (lock)
					{
						// Elapsed time is capped at 1000 ms. After a 5-second stall, update
						// receives 1000.
						screen.update((int) Math.min(now - last, 1000));
					}
					view.repaint();
					view.serviceRepaints();
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			last = now;
			if (screen.quitRequested)
			{
				destroyApp(true);
			}
			try
			{
				// Aims for 40 ms per frame: a 12 ms frame sleeps 28 ms, and a frame of 35 ms or
				// more sleeps the 5 ms minimum.
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	static final class View extends Canvas
	{
		View()
		{
			setFullScreenMode(true);
		}

		protected void paint(Graphics g)
		{
			synchronized (lock)
			{
				BaseScreen.current.paint(g);
				Game.paintSoftKeys(g);
			}
			BaseScreen.needsRepaint = false;
		}

		protected void keyPressed(int key)
		{
			key(key, 0);
		}

		protected void keyReleased(int key)
		{
			key(key, 1);
		}

		private void key(int key, int type)
		{
			// Key codes -6 and -7 map to soft-key sides 0 and 1. Other keys are pushed with type 0
			// for press and 1 for release. A soft-key press is pushed as type 3 carrying
			// Game.getSoftKey's value, unless that value is -1. Soft-key releases are dropped.
			int side = key == -6 ? 0 : key == -7 ? 1 : -1;
			if (side < 0)
			{
				Game.pushKey(key, type);
			}
			else if (type == 0 && Game.getSoftKey(side) != -1)
			{
				Game.pushKey(Game.getSoftKey(side), 3);
			}
		}

		protected void pointerPressed(int x, int y)
		{
			synchronized (lock)
			{
				BaseScreen.current.pointerPressed(x, y);
			}
		}

		protected void showNotify()
		{
			event(5);
		}

		protected void hideNotify()
		{
			event(1);
		}
	}
}
