/*
 * Plays numbered sound resources as WAV through MIDP players, holding at most one music player and
 * one effect player. A negative loop count marks music, which replaces the current track; any
 * other count plays an effect, which replaces the previous effect. Bit 1 of mode enables music and
 * bit 2 enables effects.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Audio
{
	static final Audio player = new Audio();
	static int mode = 3;
	private static int musicId = -1;
	private static Player music;
	private static Player effect;

	static void play(int id, int loops)
	{
		if (loops < 0)
		{
			player.stop();
			// Kept even when music is off, so setMode can start this track once bit 1 is set.
			musicId = id;
			if ((mode & 1) != 0 && id != -1)
			{
				music = open(id, loops);
			}
		}
		else if ((mode & 2) != 0)
		{
			close(effect);
			effect = open(id, loops);
		}
	}

	static void setMode(int value)
	{
		mode = value;
		if ((mode & 1) == 0)
		{
			player.stop();
		}
		else if (music == null && musicId != -1)
		{
			music = open(musicId, -1);
		}
		if ((mode & 2) == 0)
		{
			close(effect);
			effect = null;
		}
	}

	public final void stop()
	{
		close(music);
		music = null;
	}

	private static Player open(int id, int loops)
	{
		Player sound = null;
		try
		{
			InputStream in = Audio.class.getResourceAsStream("/" + id);
			sound = in == null ? null : Manager.createPlayer(in, "audio/x-wav");
			if (sound != null)
			{
				sound.realize();
				sound.prefetch();
				if (loops != 1)
				{
					sound.setLoopCount(loops);
				}
				sound.start();
			}
			return sound;
		}
		catch (Throwable e)
		{
			close(sound);
			return null;
		}
	}

	private static void close(Player sound)
	{
		try
		{
			if (sound != null)
			{
				sound.close();
			}
		}
		catch (Throwable e)
		{
		}
	}
}
