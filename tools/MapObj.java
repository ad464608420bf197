import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Writes a map OBJECT file in the binary format game.tilemap.TileMap reads, from its readable
 * source. Run: java tools/MapObj.java src/main/resources/map/town.obj.txt src/main/resources/map/town.obj
 *
 * Source: one object a line, "type tileX tileY scriptPath"; ';' starts a comment. Types: 0 NPC,
 * 33 route NPC, 44 enemy, 77 arrow. The file holds "BOBJ", version 1, a little-endian count, and
 * per object: type, a spare byte, x and y in pixels (little-endian shorts), the script path (a
 * big-endian byte count and UTF-8) and a spare int.
 */
public class MapObj
{
	public static void main(String[] args) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		Vector objects = new Vector();
		String line;
		while ((line = in.readLine()) != null) {
			int c = line.indexOf(';');
			line = (c < 0 ? line : line.substring(0, c)).trim();
			if (line.length() > 0)
				objects.addElement(line.split("\\s+"));
		}
		in.close();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
		out.writeBytes("BOBJ");
		out.writeByte(1);
		writeShort(out, objects.size());
		for (int i = 0; i < objects.size(); i++) {
			String[] o = (String[])objects.elementAt(i);
			out.writeByte(Integer.parseInt(o[0]));
			out.writeByte(0);
			writeShort(out, Integer.parseInt(o[1]) * 16);
			writeShort(out, Integer.parseInt(o[2]) * 16);
			out.writeUTF(o[3]);
			out.writeInt(0);
		}
		out.close();
	}

	static void writeShort(DataOutputStream out, int v) throws Exception
	{
		out.writeByte(v & 0xFF);
		out.writeByte(v >> 8 & 0xFF);
	}
}
