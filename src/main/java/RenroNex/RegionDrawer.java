package RenroNex;

/**
 * Draws region regionId at (x, y) and passes flags through unchanged.
 */
public abstract interface RegionDrawer
{
	public abstract void drawRegion(int regionId, int x, int y, int flags);
}
