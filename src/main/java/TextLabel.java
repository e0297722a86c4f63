/*
 * Measures and draws possibly multi-line text. The constructor chooses bitmap mode when it gets
 * both a Surface or FontImage and glyph data, reading the table into a flat int array; otherwise
 * it uses a device Font. getStringWidth and draw both break text with split, and in bitmap mode
 * both use the same per-character advance, so a measured width matches the width drawn. Characters
 * missing from the table advance by a third of the line height.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn with a bitmap font (an image and its glyph table) or, without one, with a device Font.
 * Glyph table: short glyph count, short line height, then per glyph: short char, short x, short y, byte width
 * (the glyph's rectangle in the image). "\n" (real or written as backslash-n) breaks lines.
 */
public final class TextLabel
{
	/**
	 * Read by Menu to choose between its light and dark box colours.
	 */
	int color;
	/**
	 * A negative value draws no outline; outlines apply only in device-font mode.
	 */
	private int outline;
	private Font font;
	private Image image;
	private int lineHeight;
	/**
	 * Four ints per glyph: character, x, y and width, in table order. find returns the offset of a
	 * glyph's character slot.
	 */
	private int[] glyphs;

	public TextLabel(Object fontImage, DataReader data, Font font, int color, int outline) throws IOException
	{
		this.color = color;
		this.outline = outline;
		if (fontImage instanceof Surface)
		{
			image = ((Surface) fontImage).image;
		}
		else if (fontImage instanceof FontImage)
		{
			image = ((FontImage) fontImage).image;
		}
		if (image != null && data != null)
		{
			// Reads from the reader's current position. A table cut short throws EOFException,
			// which is an IOException.
			int count = data.readShort();
			lineHeight = data.readShort();
			glyphs = new int[count * 4];
			for (int i = 0; i < glyphs.length; i += 4)
			{
				// The character is masked to read it as unsigned; x and y stay signed.
				glyphs[i] = data.readShort() & 0xffff;
				glyphs[i + 1] = data.readShort();
				glyphs[i + 2] = data.readShort();
				glyphs[i + 3] = data.readByte() & 0xff;
			}
		}
		else
		{
			// Resets the image so that an image supplied without data still falls back cleanly to
			// font mode.
			image = null;
			this.font = font != null ? font : Font.getDefaultFont();
		}
	}

	public int getHeight()
	{
		return image != null ? lineHeight : font.getHeight();
	}

	public int getStringWidth(String text)
	{
		int widest = 0;
		String[] lines = split(text);
		for (int i = 0; i < lines.length; i++)
		{
			widest = Math.max(widest, lineWidth(lines[i]));
		}
		return widest;
	}

	public void draw(Graphics g, String text, int x, int y, int anchor)
	{
		if (text == null)
		{
			return;
		}
		String[] lines = split(text);
		int height = getHeight();
		// Bottom and baseline anchors both put the last line's bottom at y. VCENTER moves the
		// block up by half its height: 3 lines of 10 pixels at y = 100 start at 85.
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y -= lines.length * height;
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= lines.length * height / 2;
		}
		for (int i = 0; i < lines.length; i++)
		{
			int left = x;
			// Horizontal anchors are applied line by line, so each line of centred text is centred
			// on its own.
			if ((anchor & Graphics.HCENTER) != 0)
			{
				left -= lineWidth(lines[i]) / 2;
			}
			else if ((anchor & Graphics.RIGHT) != 0)
			{
				left -= lineWidth(lines[i]);
			}
			drawLine(g, lines[i], left, y);
			y += height;
		}
	}

	private void drawLine(Graphics g, String line, int x, int y)
	{
		if (image == null)
		{
			g.setFont(font);
			// The outline is four copies offset by one pixel left, right, up and down, with the
			// text colour drawn over them.
			if (outline >= 0)
			{
				g.setColor(outline);
				g.drawString(line, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(line, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(line, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(line, x, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(color);
			g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		for (int i = 0; i < line.length(); i++)
		{
			int glyph = find(line.charAt(i));
			if (glyph < 0)
			{
				// A missing character advances by lineHeight / 3 (4 pixels at height 12), the same
				// rule lineWidth uses.
				x += lineHeight / 3;
				continue;
			}
			int width = glyphs[glyph + 3];
			// Every glyph region is cut at the full line height, whatever height the glyph itself
			// has.
			g.drawRegion(image, glyphs[glyph + 1], glyphs[glyph + 2], width, lineHeight, 0, x, y,
					Graphics.TOP | Graphics.LEFT);
			x += width;
		}
	}

	private int lineWidth(String line)
	{
		if (image == null)
		{
			return font.stringWidth(line);
		}
		int width = 0;
		for (int i = 0; i < line.length(); i++)
		{
			int glyph = find(line.charAt(i));
			width += glyph < 0 ? lineHeight / 3 : glyphs[glyph + 3];
		}
		return width;
	}

	private int find(char c)
	{
		// Linear scan; if a character appears twice, the first entry wins.
		for (int i = 0; i < glyphs.length; i += 4)
		{
			if (glyphs[i] == c)
			{
				return i;
			}
		}
		return -1;
	}

	static String[] split(String text)
	{
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++)
		{
			// Breaks on a real newline or on a backslash followed by n. "a\\nb" gives "a" and "b",
			// an empty string gives one empty line, and a trailing break gives a trailing empty
			// line.
			if (text.charAt(i) == '\n' || text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n')
			{
				lines.addElement(text.substring(start, i));
				if (text.charAt(i) == '\\')
				{
					i++;
				}
				start = i + 1;
			}
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
