/*
 * Animations are int tables: row 0 holds a colour and x, y offsets, and each later row is a frame
 * with width, height, duration and groups of four marker values. A frame is drawn as a filled
 * rectangle of that colour. update adds elapsed time and walks the durations to pick the frame;
 * setFrame goes the other way, from frame to time.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	private int[][][] animations;
	private int animation;
	private int frame;
	private int elapsed;
	private boolean loop = true;
	private boolean cached;

	public Sprite(int[][] data)
	{
		this(data, false);
	}

	public Sprite(int[][] data, boolean cached)
	{
		animations = new int[][][] { data };
		this.cached = cached;
	}

	public Sprite(int[] animationIds)
	{
		animations = new int[animationIds.length][][];
		for (int i = 0; i < animationIds.length; i++)
		{
			animations[i] = Assets.load(animationIds[i]);
		}
	}

	public Sprite(int animationId)
	{
		this(new int[] { animationId });
	}

	public void update(int ms)
	{
		elapsed += ms;
		int duration = getDuration();
		if (duration <= 0)
		{
			return;
		}
		// A looping sprite wraps time, a one-shot stops on the last frame; for durations 100, 100,
		// 200, elapsed 450 gives frame 0 when looping and frame 2 otherwise.
		int time = loop ? elapsed % duration : Math.min(elapsed, duration - 1);
		int[][] data = animations[animation];
		frame = 0;
		while (frame < data.length - 2 && time >= data[frame + 1][2])
		{
			time -= data[frame + 1][2];
			frame++;
		}
	}

	public void setFrame(int index)
	{
		// The index is clamped and elapsed set to the frame's start, so the next update stays on
		// it.
		frame = Math.max(0, Math.min(index, getFrameCount() - 1));
		elapsed = 0;
		for (int i = 0; i < frame; i++)
		{
			elapsed += animations[animation][i + 1][2];
		}
	}

	public int getFrame()
	{
		return frame;
	}

	public int getFrameCount()
	{
		return animations[animation].length - 1;
	}

	public int getDuration()
	{
		int duration = 0;
		for (int i = 1; i < animations[animation].length; i++)
		{
			duration += animations[animation][i][2];
		}
		return duration;
	}

	public boolean isBusy()
	{
		// True once elapsed reaches the total duration.
		return elapsed >= getDuration();
	}

	public void draw(int x, int y)
	{
		draw(Game.getGraphics().graphics, x, y);
	}

	public void draw(Graphics g, int x, int y)
	{
		int[] head = animations[animation][0];
		int[] data = animations[animation][frame + 1];
		g.setColor(head[0]);
		g.fillRect(x + head[1], y + head[2], data[0], data[1]);
	}

	public int getWidth()
	{
		int width = 0;
		for (int i = 0; i < getFrameCount(); i++)
		{
			width = Math.max(width, getFrameWidth(i));
		}
		return width;
	}

	public int getHeight()
	{
		int height = 0;
		for (int i = 0; i < getFrameCount(); i++)
		{
			height = Math.max(height, getFrameHeight(i));
		}
		return height;
	}

	public int getFrameWidth(int index)
	{
		return animations[animation][index + 1][0];
	}

	public int getFrameHeight(int index)
	{
		return animations[animation][index + 1][1];
	}

	public int getAnimationCount()
	{
		return animations.length;
	}

	public void setAnimation(int index)
	{
		animation = index;
		frame = 0;
		elapsed = 0;
	}

	public void place(int index, int frameIndex, boolean loop)
	{
		setAnimation(index);
		this.loop = loop;
		if (frameIndex >= 0)
		{
			setFrame(frameIndex);
		}
	}

	public Point getFrame(int marker)
	{
		int[] data = animations[animation][frame + 1];
		// Marker n sits at 3 + 4n; a frame without it gives its whole box at offset 0, 0.
		int at = 3 + marker * 4;
		if (at + 3 >= data.length)
		{
			return new Point(0, 0, data[0], data[1]);
		}
		return new Point(data[at], data[at + 1], data[at + 2], data[at + 3]);
	}

	public Point[] getPoints()
	{
		Point[] points = new Point[(animations[animation][frame + 1].length - 3) / 4];
		for (int i = 0; i < points.length; i++)
		{
			points[i] = getFrame(i);
		}
		return points;
	}

	public void release()
	{
		setAnimation(0);
		// Only uncached sprites drop their tables.
		if (!cached)
		{
			animations = null;
		}
	}
}
