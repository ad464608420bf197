/*
 * Reads a compiled script into imports, variable slots with their name-to-index symbols, an entry
 * point, constants and functions. It then loads each import through ScriptCache as "/name.s". In
 * demo mode the bytes come from a resource pack chosen by the path; otherwise they come straight
 * from the classpath. createInstance starts an Interpreter at entryPoint, tagged with cacheId,
 * which ScriptCache assigns before calling load. findFunction and findVariable look names up in
 * the loaded tables.
 */
package script;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import app.menu.MapScene;
import RenroNex.ResourcePack;
import RenroNex.StringUtil;

/**
 * Compiled script. Its sections are read in fixed order: imports, symbols, entry point, local
 * names, constants, functions. Each section is an int count followed by its entries.
 */
public final class Script
{
	/**
	 * path is set before any bytes are read, so even a script that fails to load matches its path
	 * in ScriptCache.loadScript.
	 */
	public String path;
	private InputStream stream;
	private DataInputStream dataStream;
	public String[] imports;
	public LazyValue[] variables;
	/**
	 * Starts empty so that findFunction returns -1 rather than failing when no functions were
	 * loaded.
	 */
	public FunctionEntry[] functions = new FunctionEntry[0];
	public String[] constants;
	private String[] localNames;
	public short entryPoint;
	private SymbolRef[] symbols;
	private short instanceCount;
	/**
	 * Index of this script's slot in ScriptCache, copied into the classIndex of each Interpreter
	 * created from it.
	 */
	public short cacheId;

	public Script()
	{
		this.instanceCount = 0;
	}

	public final void load(String path)
	{
		if (MapScene.demoMode) {
			this.path = path;
			try {
				ByteArrayInputStream stream = null;
				try {
					// Starting at 1 skips the leading slash, so a path with no second
					// slash reads from "/ss.rc".
					int idx = path.indexOf('/', 1);

					String packPath;
					if (idx == -1) {
						packPath = "/ss.rc";
					}
					else {
						String[] parts = StringUtil.split(path, '/');
						packPath = new StringBuffer().append("/").append(parts[0]).append(".rc").toString();
					}

					ResourcePack pack = null;
					try {
						// If opening the pack fails, pack stays null, so stream stays null and the
						// not-found branch below is taken.
						pack = ResourcePack.open(packPath);
					} catch (Exception e) {
					}
					if (pack != null) {
						byte[] buffer = pack.read(path);
						stream = buffer == null ? null : new ByteArrayInputStream(buffer);
						// The entry's bytes are already in buffer, so the pack can be closed
						// before parsing.
						pack.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				this.dataStream = new DataInputStream(stream);

				// Returning here also skips the import loop, and every table keeps its earlier
				// value.
				if (stream == null) {
					System.out.println(new StringBuffer().append("脚本").append(path).append("没有找到").toString());

					return;
				}

				// The sections must be read in exactly this order; readInt and readUTF expect
				// big-endian ints and length-prefixed modified UTF-8 strings.
				int count = this.dataStream.readInt();
				this.imports = new String[count];
				for (int i = 0; i < count; i++) {
					this.imports[i] = this.dataStream.readUTF();
				}

				count = this.dataStream.readInt();
				this.variables = new LazyValue[count];
				this.symbols = new SymbolRef[count];
				for (int i = 0; i < count; i++) {
					this.variables[i] = new LazyValue();
					this.symbols[i] = new SymbolRef(this);
					this.symbols[i].name = this.dataStream.readUTF();
					// findVariable returns this stored index, not the symbol's position i.
					this.symbols[i].index = (short)this.dataStream.readInt();
				}

				this.entryPoint = (short)this.dataStream.readInt();

				count = this.dataStream.readInt();
				this.localNames = new String[count];
				for (int i = 0; i < count; i++) {
					this.localNames[i] = this.dataStream.readUTF();
				}

				count = this.dataStream.readInt();
				this.constants = new String[count];
				for (int i = 0; i < count; i++) {
					this.constants[i] = this.dataStream.readUTF();
				}

				count = this.dataStream.readInt();
				this.functions = new FunctionEntry[count];
				for (int i = 0; i < count; i++) {
					this.functions[i] = new FunctionEntry();
					this.functions[i].name = this.dataStream.readUTF();
					this.functions[i].frameSize = (short)this.dataStream.readInt();

					// Each instruction is stored as an int byte count followed by that many bytes;
					// a count of 3 reads the next three bytes as one instruction.
					int instCount = this.dataStream.readInt();
					this.functions[i].code = new byte[instCount][];
					for (int j = 0; j < instCount; j++) {
						int instLen = this.dataStream.readInt();
						this.functions[i].code[j] = new byte[instLen];
						for (int k = 0; k < instLen; k++) {
							this.functions[i].code[j][k] = this.dataStream.readByte();
						}
					}
				}
				stream.close();
				this.dataStream = null;
			} catch (Exception e) {
				// After a read error, fields keep whatever was read, and the import loop below
				// still runs on the imports field.
				e.printStackTrace();
			}

			// Imports go through ScriptCache.loadScript. Because path was set first, a script that
			// imports its importer gets the existing slot back instead of loading again.
			int strCount = this.imports.length;
			for (int i = 0; i < strCount; i++) {
				ScriptCache.loadScript(new StringBuffer().append("/").append(this.imports[i]).append(".s").toString());
			}
			return;
		}
		this.path = path;
		try {
			// Outside demo mode the script is read directly as a classpath resource, and the
			// stream is dropped after parsing.
			this.stream = getClass().getResourceAsStream(path);
			this.dataStream = new DataInputStream(this.stream);

			if (this.stream == null) {
				System.out.println(new StringBuffer().append("脚本").append(path).append("没有找到").toString());

				return;
			}

			int strCount = this.dataStream.readInt();
			this.imports = new String[strCount];
			for (int i = 0; i < strCount; i++) {
				this.imports[i] = this.dataStream.readUTF();
			}

			int symCount = this.dataStream.readInt();
			this.variables = new LazyValue[symCount];
			this.symbols = new SymbolRef[symCount];
			for (int i = 0; i < symCount; i++) {
				this.variables[i] = new LazyValue();
				this.symbols[i] = new SymbolRef(this);
				this.symbols[i].name = this.dataStream.readUTF();
				this.symbols[i].index = (short)this.dataStream.readInt();
			}

			this.entryPoint = (short)this.dataStream.readInt();

			int localCount = this.dataStream.readInt();
			this.localNames = new String[localCount];
			for (int i = 0; i < localCount; i++) {
				this.localNames[i] = this.dataStream.readUTF();
			}

			int constantCount = this.dataStream.readInt();
			this.constants = new String[constantCount];
			for (int i = 0; i < constantCount; i++) {
				this.constants[i] = this.dataStream.readUTF();
			}

			int funcCount = this.dataStream.readInt();
			this.functions = new FunctionEntry[funcCount];
			for (int i = 0; i < funcCount; i++) {
				this.functions[i] = new FunctionEntry();
				this.functions[i].name = this.dataStream.readUTF();
				this.functions[i].frameSize = (short)this.dataStream.readInt();

				int instCount = this.dataStream.readInt();
				this.functions[i].code = new byte[instCount][];
				for (int j = 0; j < instCount; j++) {
					int instLen = this.dataStream.readInt();
					this.functions[i].code[j] = new byte[instLen];
					for (int k = 0; k < instLen; k++) {
						this.functions[i].code[j][k] = this.dataStream.readByte();
					}
				}
			}
			this.stream.close();
			this.dataStream = null;
			this.stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		int strCount = this.imports.length;
		for (int i = 0; i < strCount; i++)
			ScriptCache.loadScript(new StringBuffer().append("/").append(this.imports[i]).append(".s").toString());
	}

	public final Interpreter createInstance(CommandListener listener)
	{
		this.instanceCount++;
		Interpreter interp = new Interpreter(listener);
		interp.classIndex = this.cacheId;
		interp.reset();
		interp.sp = this.entryPoint;
		return interp;
	}

	/**
	 * Linear scan: with duplicate names the first match wins, and a missing name gives -1.
	 */
	public final int findFunction(String name)
	{
		int len = this.functions.length;
		for (int i = 0; i < len; i++) {
			if (this.functions[i].name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the symbol's stored slot index, or -1 when the name is missing.
	 */
	public final int findVariable(String name)
	{
		int len = this.symbols.length;
		for (int i = 0; i < len; i++) {
			if (this.symbols[i].name.equals(name)) {
				return this.symbols[i].index;
			}
		}
		return -1;
	}
}
