/*
 * Parses key=value text into a string table read back through getInt and getString. The source is
 * a byte array or, when the array is null or empty, a classpath resource. readStream decides the
 * encoding from the first byte it sees: 0xFF means UTF-16LE, and any other byte means single-byte
 * text. Each line ending at CR is split on its first '=', and both sides are trimmed. readStream
 * clears earlier entries first, so a later load replaces the table rather than merging into it.
 */
package RenroNex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Config
{
	/**
	 * Holds trimmed String keys mapped to trimmed String values; when a key appears twice, the
	 * later line overwrites the earlier value.
	 */
	private Hashtable entries = new Hashtable();
	// -1: encoding not yet detected, 0: single-byte text, 1: UTF-16LE text
	private int encoding = -1;

	public Config()
	{
	}

	public Config(String path, byte[] data)
	{
		this();
		if (data == null || data.length < 1)
			loadResource(path);
		else
			loadBytes(data);
	}

	public final void clear()
	{
		this.entries.clear();
		// Resetting encoding to -1 makes the next readStream detect the encoding again from its
		// first byte.
		this.encoding = -1;
	}

	private boolean readStream(InputStream inputStream)
	{
		clear();
		if (inputStream == null)
			return false;

		try {
			while (true) {
				String line;
				StringBuffer buffer = new StringBuffer();

				// A -1 here, at the start of a line, ends parsing; a last line with no CR still
				// becomes an entry, because its inner loop stops at -1 and keeps the buffer.
				int b = inputStream.read();
				if (b == -1)
					line = null;
				else {
					int b1 = 0;

					if (this.encoding == -1) {
						// a leading 0xFF 0xFE byte order mark selects UTF-16LE
						if (b == 255) {
							// The byte after 0xFF is skipped unchecked; b and b1 then hold the low
							// and high byte of the first character.
							inputStream.skip(1L);
							b = inputStream.read();
							b1 = inputStream.read();
							this.encoding = 1;
						} else {
							this.encoding = 0;
						}
					} else if (this.encoding == 1) {
						// In UTF-16LE each character takes two reads, so the first high byte of
						// every later line is read here.
						b1 = inputStream.read();
					}

					switch (this.encoding)
					{
					case 0:
						// read up to CR and skip the following LF
						while (b != -1) {
							if (b == 13) {
								inputStream.skip(1L);
								break;
							}
							buffer.append((char)b);
							b = inputStream.read();
						}
						line = buffer.toString();
						break;

					case 1:
						// read up to CR and skip the following LF
						while ((b != -1) && (b1 != -1)) {
							if ((b == 13) && (b1 == 0)) {
								inputStream.skip(2L);
								break;
							}
							// The two bytes are combined low byte first; bytes 0x41 0x00 give 'A',
							// and bytes 0x2D 0x4E give char 0x4E2D.
							buffer.append((char)(b & 0xFF | (b1 & 0xFF) << 8));
							b = inputStream.read();
							b1 = inputStream.read();
						}
						line = buffer.toString();
						break;

					case 2:
						line = buffer.toString();
						break;

					default:
						line = null;
					}
				}
				if (line == null) {
					break;
				}
				// The ';' test runs on the untrimmed line, so a space before ';' does not mark the
				// line as a comment.
				if ((line.equals("")) || (line.charAt(0) == ';'))
					continue;
				// Only the first '=' splits the line, so "a = b=c" stores key "a" with value
				// "b=c".
				int separatorIndex = line.indexOf("=");
				if (separatorIndex == -1) {
					continue;
				}

				String key = line.substring(0, separatorIndex);
				String value = line.substring(separatorIndex + 1, line.length());

				this.entries.put(key.trim(), value.trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException returns false but keeps the entries parsed before it.
			return false;
		}
		return true;
	}

	public final boolean loadBytes(byte[] data)
	{
		if (data == null) {
			return false;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		boolean result = readStream(bais);
		try {
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public final boolean loadResource(String path)
	{
		InputStream is = getClass().getResourceAsStream(path);
		if (is == null) {
			return false;
		}
		boolean result = readStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public final int getInt(String key, int defaultValue)
	{
		String value = (String)this.entries.get(key);
		if (value == null) {
			return defaultValue;
		}
		// The default applies only to a missing key; a present but non-numeric value makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(value);
	}

	public final String getString(String key, String defaultValue)
	{
		String value = (String)this.entries.get(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}
}
