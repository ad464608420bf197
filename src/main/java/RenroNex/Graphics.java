package RenroNex;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Draws into one surface (the screen buffer or an image) of a known size through an lcdui
 * Graphics. Text uses the game's font, Font.getFont(0, 0, 8).
 */
public final class Graphics
{
	public static final int BASELINE = javax.microedition.lcdui.Graphics.BASELINE;
	// wipe colour of the scene transitions
	public static final int WIPE_COLOR = 0x000000;
	// palette of the script command toBackGround
	public static final int PALETTE_0 = 0x000000;
	public static final int PALETTE_1 = 0xFFFFFF;
	public static final int PALETTE_2 = 0xFF0000;
	public static final int PALETTE_3 = 0x00FF00;
	public static final int PALETTE_4 = 0x0000FF;
	public static final int PALETTE_5 = 0xFFFF00;
	public static final int PALETTE_6 = 0x00FFFF;
	public static final int PALETTE_7 = 0xFF00FF;
	// minimap colours
	public static final int COLOR_FLOOR = 0x303848;
	public static final int COLOR_BLOCKED = 0x909090;
	public static final int COLOR_HIGHLIGHT = 0xFFFF00;
	public static final int COLOR_OCCUPIED = 0x00C000;
	public static final int COLOR_PLAYER = 0xFF0000;

	private final int width;
	private final int height;
	private javax.microedition.lcdui.Graphics g;
	// saved states: clip x, y, width, height, colour, stroke style
	private Vector saved = new Vector();

	public Graphics(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public final void setGraphics(javax.microedition.lcdui.Graphics g)
	{
		this.g = g;
		g.setFont(Font.getFont(0, 0, 8));
	}

	public static int rgb(int r, int g, int b)
	{
		return (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	public final void setColor(int rgb)
	{
		this.g.setColor(rgb);
	}

	public final void setColor(int r, int g, int b)
	{
		this.g.setColor(r, g, b);
	}

	public final int getColor()
	{
		return this.g.getColor();
	}

	public final int getStrokeStyle()
	{
		return this.g.getStrokeStyle();
	}

	public final void setStrokeStyle(int style)
	{
		this.g.setStrokeStyle(style);
	}

	public final void fillRect(int x, int y, int w, int h)
	{
		this.g.fillRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h)
	{
		this.g.drawRect(x, y, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		this.g.drawLine(x1, y1, x2, y2);
	}

	public final void setClip(int x, int y, int w, int h)
	{
		this.g.setClip(x, y, w, h);
	}

	public final void clipRect(int x, int y, int w, int h)
	{
		this.g.clipRect(x, y, w, h);
	}

	public final int getClipX()
	{
		return this.g.getClipX();
	}

	public final int getClipY()
	{
		return this.g.getClipY();
	}

	public final int getClipWidth()
	{
		return this.g.getClipWidth();
	}

	public final int getClipHeight()
	{
		return this.g.getClipHeight();
	}

	/** Sets the clip back to the whole surface, whatever the translation. */
	public final void resetClip()
	{
		this.g.setClip(-this.g.getTranslateX(), -this.g.getTranslateY(), this.width, this.height);
	}

	public final void translate(int x, int y)
	{
		this.g.translate(x, y);
	}

	/** Keeps clip, colour and stroke style until the matching restore(). */
	public final void save()
	{
		this.saved.addElement(new int[] {getClipX(), getClipY(), getClipWidth(), getClipHeight(),
				getColor(), getStrokeStyle()});
	}

	public final void restore()
	{
		int[] s = (int[])this.saved.lastElement();
		this.saved.removeElementAt(this.saved.size() - 1);
		setClip(s[0], s[1], s[2], s[3]);
		setColor(s[4]);
		setStrokeStyle(s[5]);
	}

	public final void drawString(String s, int x, int y, int anchor)
	{
		this.g.drawString(s, x, y, anchor);
	}

	public final void drawSubstring(String s, int offset, int length, int x, int y, int anchor)
	{
		this.g.drawSubstring(s, offset, length, x, y, anchor);
	}

	public final void drawImage(GameImage img, int x, int y, int anchor)
	{
		this.g.drawImage(img.image, x, y, anchor);
	}

	/** Draws a part of img; transform is one of lcdui Sprite.TRANS_*. */
	public void drawRegion(GameImage img, int srcX, int srcY, int width, int height, int transform,
			int x, int y, int anchor)
	{
		this.g.drawRegion(img.image, srcX, srcY, width, height, transform, x, y, anchor);
	}
}
