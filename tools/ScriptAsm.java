import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Assembles a readable script source (the .txt beside each .s) into the binary .s format that
 * script.Script reads. Run: java tools/ScriptAsm.java src/main/resources/sm/logo.txt src/main/resources/sm/logo.s
 *
 * Source: one statement a line, ';' starts a comment.
 *   import name          an imported script, loaded as "/name.s"
 *   var name             a script variable
 *   func name [locals]   starts a function (frame size, default 0); "end" closes it
 *   label:               a jump target inside the function
 *   op operand, ...      an instruction
 * Operands: 12 or -3 (int), "text" (string constant), $name (script variable), @n (local
 * stack[sp-n]), A B R (registers, R = the command result), :label (jump target).
 * Ops: mov add sub mul div mod not inc dec and or xor shl shr jmp jeq jne jgt jlt jge jle
 * push pop call ret cmd wait. "cmd map_setState" sends a command; "call f" calls a function.
 */
public class ScriptAsm
{
	static final String[] OPS = { "mov", "add", "sub", "mul", "div", "mod", "", "not", "inc", "dec",
		"and", "or", "xor", "", "shl", "shr", "", "", "", "jmp", "jeq", "jne", "jgt", "jlt", "jge",
		"jle", "push", "pop", "call", "ret", "cmd", "wait" };

	static Vector imports = new Vector(), vars = new Vector(), constants = new Vector();
	static Vector funcNames = new Vector(), funcLines = new Vector(), funcLocals = new Vector();

	public static void main(String[] args) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		Vector lines = null;
		String line;
		while ((line = in.readLine()) != null) {
			line = stripComment(line).trim();
			if (line.length() == 0)
				continue;
			String[] w = line.split("\\s+", 2);
			if (w[0].equals("import"))
				imports.addElement(w[1]);
			else if (w[0].equals("var"))
				vars.addElement(w[1]);
			else if (w[0].equals("func")) {
				String[] f = w[1].split("\\s+");
				funcNames.addElement(f[0]);
				funcLocals.addElement(new Integer(f.length > 1 ? Integer.parseInt(f[1]) : 0));
				lines = new Vector();
				funcLines.addElement(lines);
			} else if (w[0].equals("end"))
				lines = null;
			else
				lines.addElement(line);
		}
		in.close();

		Vector[] insts = new Vector[funcNames.size()];
		for (int i = 0; i < funcNames.size(); i++)
			insts[i] = assemble((Vector)funcLines.elementAt(i));

		DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
		writeStrings(out, imports);
		out.writeInt(vars.size());
		for (int i = 0; i < vars.size(); i++) {
			out.writeUTF((String)vars.elementAt(i));
			out.writeInt(i);
		}
		out.writeInt(0);
		out.writeInt(0);
		writeStrings(out, constants);
		out.writeInt(funcNames.size());
		for (int i = 0; i < funcNames.size(); i++) {
			out.writeUTF((String)funcNames.elementAt(i));
			out.writeInt(((Integer)funcLocals.elementAt(i)).intValue());
			out.writeInt(insts[i].size());
			for (int j = 0; j < insts[i].size(); j++) {
				byte[] b = (byte[])insts[i].elementAt(j);
				out.writeInt(b.length);
				out.write(b);
			}
		}
		out.close();
	}

	static String stripComment(String s)
	{
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ';' && !quoted)
				return s.substring(0, i);
		}
		return s;
	}

	static Vector assemble(Vector lines) throws Exception
	{
		Hashtable labels = new Hashtable();
		Vector body = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String s = (String)lines.elementAt(i);
			if (s.endsWith(":"))
				labels.put(s.substring(0, s.length() - 1), new Integer(body.size()));
			else
				body.addElement(s);
		}
		Vector result = new Vector();
		for (int i = 0; i < body.size(); i++) {
			String s = (String)body.elementAt(i);
			String[] w = s.split("\\s+", 2);
			int op = indexOf(OPS, w[0]);
			if (op < 0)
				throw new Exception("unknown op: " + s);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(op);
			String[] ops = w.length > 1 ? splitOperands(w[1]) : new String[0];
			for (int k = 0; k < ops.length; k++) {
				String o = ops[k];
				if (op == 30) {
					out.writeByte(18);
					out.writeInt(constant(o));
				} else if (op == 28) {
					out.writeByte(12);
					out.writeInt(funcNames.indexOf(o));
				} else
					operand(out, o, labels, s);
			}
			result.addElement(bytes.toByteArray());
		}
		return result;
	}

	static void operand(DataOutputStream out, String o, Hashtable labels, String s) throws Exception
	{
		char c = o.charAt(0);
		if (c == '"') {
			out.writeByte(3);
			out.writeInt(constant(o.substring(1, o.length() - 1)));
		} else if (c == '$') {
			int v = vars.indexOf(o.substring(1));
			if (v < 0)
				throw new Exception("unknown variable: " + s);
			out.writeByte(6);
			out.writeInt(v);
		} else if (c == '@') {
			out.writeByte(8);
			out.writeInt(Integer.parseInt(o.substring(1)));
		} else if (c == ':') {
			Integer t = (Integer)labels.get(o.substring(1));
			if (t == null)
				throw new Exception("unknown label: " + s);
			out.writeByte(19);
			out.writeInt(t.intValue());
		} else if (o.equals("A") || o.equals("B") || o.equals("R"))
			out.writeByte(15 + "ABR".indexOf(c));
		else {
			out.writeByte(1);
			out.writeInt(Integer.parseInt(o));
		}
	}

	static String[] splitOperands(String s)
	{
		Vector v = new Vector();
		StringBuffer b = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				quoted = !quoted;
			if (c == ',' && !quoted) {
				v.addElement(b.toString().trim());
				b.setLength(0);
			} else
				b.append(c);
		}
		v.addElement(b.toString().trim());
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	static int constant(String s)
	{
		int i = constants.indexOf(s);
		if (i < 0) {
			constants.addElement(s);
			i = constants.size() - 1;
		}
		return i;
	}

	static int indexOf(String[] a, String s)
	{
		for (int i = 0; i < a.length; i++)
			if (a[i].equals(s))
				return i;
		return -1;
	}

	static void writeStrings(DataOutputStream out, Vector v) throws Exception
	{
		out.writeInt(v.size());
		for (int i = 0; i < v.size(); i++)
			out.writeUTF((String)v.elementAt(i));
	}
}
