package RenroNex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers: image loading, random numbers, time, string splitting, sorting and reading
 * numbers and strings from a stream in either byte order.
 */
public final class StringUtil
{
	/** Line height of the game's font, Font.getFont(0, 0, 8). */
	public static int lineHeight = 12;

	private static Random rnd = new Random();

	/** Returns null when the image cannot be loaded. */
	public static GameImage loadImage(String path)
	{
		try {
			return GameImage.loadImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** A number in [0, n). */
	public static int random(int n)
	{
		return n > 0 ? rnd.nextInt(n) : 0;
	}

	/** A number in [lo, hi], both included. */
	public static int random(int lo, int hi)
	{
		return lo + random(hi - lo + 1);
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	/** Splits at each separator; empty pieces are dropped. */
	public static String[] split(String s, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(separator, start);
			if (end < 0)
				end = s.length();
			if (end > start)
				parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Sorts a[lo..hi] in place, stable, so that cmp.apply(a[i], a[j], kind, reverse) is not
	 * positive for i before j.
	 */
	public static void sort(Object[] a, int lo, int hi, boolean reverse, int kind, Evaluator cmp)
	{
		for (int i = lo + 1; i <= hi; i++) {
			Object o = a[i];
			int j = i - 1;
			while (j >= lo && cmp.apply(a[j], o, kind, reverse) > 0) {
				a[j + 1] = a[j];
				j--;
			}
			a[j + 1] = o;
		}
	}

	public static int readByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return (byte) b;
	}

	/** mode 0: big-endian, 1: little-endian. */
	public static int readShort(InputStream in, int mode) throws IOException
	{
		return (short) readNumber(in, 2, mode);
	}

	public static int readInt(InputStream in, int mode) throws IOException
	{
		return readNumber(in, 4, mode);
	}

	/** An unsigned 16-bit byte count (in the mode's byte order), then that many bytes of UTF-8. */
	public static String readString(InputStream in, int mode) throws IOException
	{
		byte[] b = new byte[readNumber(in, 2, mode)];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) readByte(in);
		return new String(b, "UTF-8");
	}

	private static int readNumber(InputStream in, int size, int mode) throws IOException
	{
		int v = 0;
		for (int i = 0; i < size; i++) {
			int b = readByte(in) & 0xFF;
			v = mode == 1 ? v | b << (8 * i) : v << 8 | b;
		}
		return v;
	}
}
