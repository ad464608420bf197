package RenroNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;

/**
 * One saved file: the single record of the MIDP record store of that name, read or written as a
 * data stream. Writing collects the data and close() stores it.
 */
public final class RecordStore
{
	private javax.microedition.rms.RecordStore store;
	private DataInputStream in;
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;

	/** mode 1 reads an existing store; 6 writes, creating the store if needed. */
	public boolean open(String name, int mode)
	{
		try {
			if (mode == 1) {
				store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
				if (store.getNumRecords() == 0) {
					close();
					return false;
				}
				RecordEnumeration e = store.enumerateRecords(null, null, false);
				in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
				e.destroy();
			} else {
				store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
				bytes = new ByteArrayOutputStream();
				out = new DataOutputStream(bytes);
			}
			return true;
		} catch (Exception e) {
			store = null;
			return false;
		}
	}

	public static void deleteRecord(String name)
	{
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	public int readInt() throws IOException
	{
		return in.readInt();
	}

	public boolean readBoolean() throws IOException
	{
		return in.readBoolean();
	}

	public String readString() throws IOException
	{
		return in.readUTF();
	}

	/** The next byte, 0-255, or -1 at the end of the record. */
	public int read() throws IOException
	{
		return in.read();
	}

	public void writeInt(int v) throws IOException
	{
		out.writeInt(v);
	}

	public void writeBoolean(boolean v) throws IOException
	{
		out.writeBoolean(v);
	}

	public void writeString(String s) throws IOException
	{
		out.writeUTF(s);
	}

	public void writeByte(int v) throws IOException
	{
		out.writeByte(v);
	}

	/** Stores what was written (replacing the record) and closes the store. */
	public void close()
	{
		try {
			if (out != null) {
				byte[] data = bytes.toByteArray();
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					RecordEnumeration e = store.enumerateRecords(null, null, false);
					store.setRecord(e.nextRecordId(), data, 0, data.length);
					e.destroy();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
		in = null;
		out = null;
		bytes = null;
	}
}
