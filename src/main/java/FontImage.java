/*
 * Wraps an Image so it can be passed to TextLabel as a bitmap-font source.
 */
import javax.microedition.lcdui.Image;

public final class FontImage
{
	public Image image;

	public FontImage(Image image)
	{
		this.image = image;
	}
}
