package RenroNex;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A .db table: UTF-8 text, one row a line, fields separated by a tab, no header row. Empty lines
 * are skipped; a row keeps its empty fields.
 */
public final class TableReader
{
	private Vector rows = new Vector();

	/** Returns null when the table is missing. */
	public static TableReader open(String path)
	{
		byte[] bytes = ResourcePack.loadFiles(new String[] { path })[0];
		if (bytes == null)
			return null;
		String text;
		try {
			text = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			text = new String(bytes);
		}
		TableReader table = new TableReader();
		String[] lines = StringUtil.split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			if (line.length() == 0)
				continue;
			Vector fields = new Vector();
			int start = 0;
			int end;
			while ((end = line.indexOf('\t', start)) >= 0) {
				fields.addElement(line.substring(start, end));
				start = end + 1;
			}
			fields.addElement(line.substring(start));
			String[] row = new String[fields.size()];
			fields.copyInto(row);
			table.rows.addElement(row);
		}
		return table;
	}

	public int rowCount()
	{
		return rows.size();
	}

	public String[] getRow(int index)
	{
		return (String[]) rows.elementAt(index);
	}

	/** The first row whose first field is key, or null. */
	public String[] lookup(String key)
	{
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.elementAt(i);
			if (row[0].equals(key))
				return row;
		}
		return null;
	}

	public void close()
	{
		rows.removeAllElements();
	}
}
