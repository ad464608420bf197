package RenroNex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A named resource pack. A pack exists when the class resource of its name exists; its entries
 * are class resources under their own paths (a missing leading '/' is added).
 */
public final class ResourcePack
{
	public static final String MAIN = "/main.rc";
	/** The pack maps are read from; null reads them from class resources. */
	public static String packName = null;

	/** Returns null when there is no such pack. */
	public static ResourcePack open(String name)
	{
		if (name == null || readResource(name) == null)
			return null;
		return new ResourcePack();
	}

	/** Returns null when there is no such entry. */
	public byte[] read(String entry)
	{
		return readResource(entry);
	}

	/** One element per name, null where the entry is missing. */
	public byte[][] read(String[] entries)
	{
		return loadFiles(entries);
	}

	public void close()
	{
	}

	/** Reads class resources: one element per name, null where the resource is missing. */
	public static byte[][] loadFiles(String[] names)
	{
		byte[][] result = new byte[names.length][];
		for (int i = 0; i < names.length; i++)
			result[i] = readResource(names[i]);
		return result;
	}

	private static byte[] readResource(String path)
	{
		if (!path.startsWith("/"))
			path = "/" + path;
		InputStream in = ResourcePack.class.getResourceAsStream(path);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
