/*
 * Wraps an Image with an optional Graphics for drawing and clipping. It can also report a width
 * and height set by setRegion in place of the image's own size. An immutable image gets no
 * Graphics unless one is supplied through bind, and drawing calls need one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Surface
{
	Image image;
	Graphics graphics;
	int[] pixels;
	int[][] pixelRows;
	int clipX;
	int clipY;
	int regionWidth;
	int regionHeight;

	public Surface(Image backing)
	{
		this.image = backing;
		// Only mutable images can hand out a Graphics; otherwise graphics stays null.
		if (backing.isMutable())
		{
			graphics = backing.getGraphics();
		}
	}

	public Surface(int width, int height)
	{
		this.image = Image.createImage(width, height);
		graphics = this.image.getGraphics();
	}

	public Surface(int resId)
	{
		this(Game.loadImage(resId));
	}

	/**
	 * offset is not used; the region always starts at 0,0.
	 */
	public final void setRegion(int offset, int width, int height)
	{
		clipX = 0;
		clipY = 0;
		regionWidth = width;
		regionHeight = height;

		if (image.isMutable())
		{
			// The region clips only when both sides are nonzero; a zero side falls back to the
			// full image.
			if (hasRegion())
			{
				graphics.setClip(0, 0, regionWidth, regionHeight);
			}
			else
			{
				graphics.setClip(0, 0, image.getWidth(), image.getHeight());
			}
		}
	}

	public final boolean hasRegion()
	{
		if (regionWidth != 0 && regionHeight != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Width and height are checked separately, so a region 100 wide and 0 high reports width 100
	 * and the image's own height.
	 */
	public final int getHeight()
	{
		if (regionHeight != 0)
		{
			return regionHeight;
		}
		return image.getHeight();
	}

	public final void readPixels(int[] rgbData, int offset, int scanlength, int x, int y, int width,
			int height)
	{
		if (hasRegion())
		{
		}
		image.getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	public final int getWidth()
	{
		if (regionWidth != 0)
		{
			return regionWidth;
		}
		return image.getWidth();
	}

	public final void bind(Graphics g)
	{
		graphics = g;
	}

	/**
	 * Clips to the reported size, which is the region when one is set.
	 */
	public final void reset()
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public final void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}
}
