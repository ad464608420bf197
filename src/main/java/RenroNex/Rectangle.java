package RenroNex;

/**
 * Base of the widgets: a rectangle with a position and a size.
 */
public class Rectangle
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
