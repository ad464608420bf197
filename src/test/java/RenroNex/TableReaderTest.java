/*
 * Checks TableReader against a three-row test table: lookup by first field returns that row or
 * null, rows keep their own field counts, and an empty field reads as an empty string. A missing
 * file opens as null.
 */
package RenroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class TableReaderTest
{
	@BeforeClass
	public static void setUp()
	{
		Emulator.start();
	}

	@Test
	public void looksUpRowsByFirstField()
	{
		TableReader t = TableReader.open("/enginetest/table.db");
		assertEquals(3, t.rowCount());
		assertEquals("卫道", t.lookup("1")[1]);
		assertEquals(2, t.lookup("2").length);
		assertEquals("", t.lookup("3")[1]);
		assertEquals("x", t.getRow(2)[2]);
		assertNull(t.lookup("4"));
		t.close();
	}

	@Test
	public void missingTableIsNull()
	{
		assertNull(TableReader.open("/enginetest/none.db"));
	}
}
