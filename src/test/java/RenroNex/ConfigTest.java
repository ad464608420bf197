/*
 * Checks that Config reads key=value text from bytes: CRLF line ends, lines starting with ';'
 * skipped, lines without '=' ignored, and the value taken after the first '='. It also reads a
 * UTF-16LE file that begins with the FF FE byte order mark.
 */
package RenroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigTest
{
	@Test
	public void readsCrLfLinesAndSkipsComments() throws Exception
	{
		byte[] data = "a = 1\r\n;b=2\r\nnoValue\r\nname=x=y\r\na=3".getBytes("ISO-8859-1");
		Config cfg = new Config(null, data);
		// a appears twice; the later a=3 wins, even on a last line with no line end.
		assertEquals(3, cfg.getInt("a", 0));
		assertNull(cfg.getString("b", null));
		assertNull(cfg.getString("noValue", null));
		assertEquals("x=y", cfg.getString("name", null));
		assertEquals(7, cfg.getInt("missing", 7));
	}

	@Test
	public void readsUtf16LeWithByteOrderMark() throws Exception
	{
		byte[] text = "名字=卫道\r\n;c=3\r\nd=4\r\n".getBytes("UTF-16LE");
		byte[] data = new byte[text.length + 2];
		data[0] = (byte)0xFF;
		data[1] = (byte)0xFE;
		System.arraycopy(text, 0, data, 2, text.length);
		Config cfg = new Config(null, data);
		assertEquals("卫道", cfg.getString("名字", null));
		assertEquals(4, cfg.getInt("d", 0));
		// c is commented out, so the default comes back.
		assertEquals(0, cfg.getInt("c", 0));
	}
}
