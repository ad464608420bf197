/*
 * Writes typed values through RecordStore and reads them back, using the emulator's in-memory
 * stores. It also checks that opening a record that does not exist for reading fails.
 */
package RenroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreTest
{
	@BeforeClass
	public static void setUp()
	{
		Emulator.start();
	}

	@Test
	public void readsBackWhatWasWritten() throws Exception
	{
		// The stores live in memory for the whole JVM, so deleting first keeps an earlier run from
		// leaking in.
		RecordStore.deleteRecord("save1");
		RecordStore rs = new RecordStore();
		assertTrue(rs.open("save1", 6));
		rs.writeInt(-7);
		rs.writeBoolean(true);
		rs.writeString("卫道");
		rs.writeByte(200);
		rs.close();

		rs = new RecordStore();
		assertTrue(rs.open("save1", 1));
		assertEquals(-7, rs.readInt());
		assertTrue(rs.readBoolean());
		assertEquals("卫道", rs.readString());
		// writeByte(200) reads back as 200, not -56: read gives the byte unsigned, and -1 once the
		// data ends.
		assertEquals(200, rs.read());
		assertEquals(-1, rs.read());
		rs.close();
	}

	@Test
	public void openingAMissingRecordForReadingFails()
	{
		RecordStore.deleteRecord("none");
		assertFalse(new RecordStore().open("none", 1));
	}
}
