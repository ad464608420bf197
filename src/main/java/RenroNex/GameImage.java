/*
 * Wraps an LCDUI Image that is created blank, loaded from a resource path or decoded from bytes.
 * It also exposes the image's size and a Graphics wrapper sized to it.
 */
package RenroNex;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameImage
{
	Image image;

	private GameImage()
	{
	}

	public static GameImage createBlank(int width, int height) {
		GameImage img = new GameImage();
		img.image = Image.createImage(width, height);
		return img;
	}

	public static GameImage loadImage(String path) {
		GameImage img = new GameImage();
		try {
			img.image = Image.createImage(path);
		} catch (IOException e) {
			// A missing or unreadable image gives null instead of an exception, so callers must
			// check the result.
			return null;
		}
		return img;
	}

	public static GameImage createImage(String path, byte[] data) {
		// Any non-null array, even an empty one, goes to createFromBytes, and the path is then
		// ignored.
		if (data != null)
			return createFromBytes(data);
		return loadImage(path);
	}

	public static GameImage createFromBytes(byte[] data) {
		GameImage img = new GameImage();
		img.image = Image.createImage(data, 0, data.length);
		return img;
	}

	public final Graphics getGraphics() {
		Graphics g = new Graphics(this.image.getWidth(), this.image.getHeight());
		g.setGraphics(this.image.getGraphics());
		return g;
	}

	public final int getHeight() {
		return this.image.getHeight();
	}

	public final int getWidth() {
		return this.image.getWidth();
	}
}
