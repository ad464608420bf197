package RenroNex;

/**
 * Base of things drawn at a position with a size in pixels (the tile map).
 */
public class Displayable
{
	public int x;
	public int y;
	public int pixelWidth;
	public int pixelHeight;

	public Displayable()
	{
	}

	public final int getPixelWidth()
	{
		return this.pixelWidth;
	}

	public final int getPixelHeight()
	{
		return this.pixelHeight;
	}
}
