package script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;

import app.menu.MapScene;

/**
 * Runs hand-assembled scripts (the *.s format Script.load reads) through ScriptCache and an
 * Interpreter, with a handler registered under "t" that records what the script sends it.
 */
public class InterpreterTest
{
	/** Records each command with the arguments it pops; "get" answers 2 in the return register. */
	static final class Recorder implements CommandListener
	{
		final Vector seen = new Vector();

		public void onCommand(Interpreter task, String command)
		{
			if (command.equals("greet")) {
				int n = task.popInt();
				seen.addElement(command + " " + task.popString() + " " + n);
			} else if (command.equals("get")) {
				task.pushInt(2);
			} else if (command.equals("put")) {
				seen.addElement(command + " " + task.popInt());
			}
		}
	}

	/**
	 * Script image: no imports, one variable "x" (slot 0), entry point 0, no local names, the given
	 * constants and one function "main" with frame 0 whose instructions are given in hex.
	 */
	private static String install(String name, String[] constants, String[] code) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeInt(1);
		out.writeUTF("x");
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(constants.length);
		for (int i = 0; i < constants.length; i++)
			out.writeUTF(constants[i]);
		out.writeInt(1);
		out.writeUTF("main");
		out.writeInt(0);
		out.writeInt(code.length);
		for (int i = 0; i < code.length; i++) {
			String hex = code[i].replaceAll(" ", "");
			out.writeInt(hex.length() / 2);
			for (int k = 0; k < hex.length(); k += 2)
				out.writeByte(Integer.parseInt(hex.substring(k, k + 2), 16));
		}
		// Script.load reads class resources: the image goes beside this class on the test classpath.
		File dir = new File(InterpreterTest.class.getResource("InterpreterTest.class").toURI()).getParentFile();
		FileOutputStream file = new FileOutputStream(new File(dir, name));
		file.write(bytes.toByteArray());
		file.close();
		return "/script/" + name;
	}

	private static Recorder run(String path)
	{
		Recorder handler = new Recorder();
		ScriptCache cache = ScriptCache.getInstance();
		cache.registerHandler(handler, "t");
		cache.createTask(path, handler).startCall("main", false);
		cache.resume();
		cache.update();
		return handler;
	}

	@Test
	public void commandReachesRegisteredHandlerWithPushedArguments() throws Exception
	{
		String path = install("greet.s", new String[] {"t_greet", "hello"}, new String[] {
			"1A 03 00000001",   // PUSH constants[1]
			"1A 01 00000007",   // PUSH 7
			"1E 12 00000000",   // CMD constants[0]
			"1D"});             // RET
		assertEquals("[greet hello 7]", run(path).seen.toString());
	}

	@Test
	public void movArithmeticAndCompareJumps() throws Exception
	{
		String path = install("arith.s", new String[] {"t_get", "t_put"}, new String[] {
			"00 06 00000000 01 00000006",                 // 0 MOV x, 6
			"03 06 00000000 01 00000007",                 // 1 MUL x, 7       x = 42
			"1E 12 00000000",                             // 2 CMD t_get      return register 2
			"02 06 00000000 11",                          // 3 SUB x, ret     x = 40
			"14 06 00000000 01 00000028 13 00000006",     // 4 JE x, 40 -> 6 (taken)
			"00 06 00000000 01 00000000",                 // 5 MOV x, 0 (skipped)
			"16 06 00000000 01 00000028 13 00000009",     // 6 JGT x, 40 -> 9 (not taken)
			"1A 06 00000000",                             // 7 PUSH x
			"1E 12 00000001",                             // 8 CMD t_put
			"1D"});                                       // 9 RET
		assertEquals("[put 40]", run(path).seen.toString());
	}

	@Test
	public void bitFlipStoresIntoItsOperand() throws Exception
	{
		String path = install("flip.s", new String[] {"t_put"}, new String[] {
			"00 06 00000000 01 00000005",   // MOV x, 5
			"0D 06 00000000",               // opcode 13 on x: x = ~5
			"1A 06 00000000",               // PUSH x
			"1E 12 00000000",               // CMD t_put
			"1D"});                         // RET
		assertEquals("[put -6]", run(path).seen.toString());
	}

	/** A missing script, read from class resources or from a pack, loads as one without functions. */
	@Test
	public void missingScriptRunsNothing()
	{
		Recorder handler = new Recorder();
		ScriptCache cache = ScriptCache.getInstance();
		cache.createTask("/script/none.s", handler).startCall("main", false);
		MapScene.demoMode = true;
		try {
			cache.createTask("/script/nopack.s", handler).startCall("main", false);
		} finally {
			MapScene.demoMode = false;
		}
		cache.update();
		assertEquals("[]", handler.seen.toString());
	}

	/** With every task slot, or every script slot, in use no task is made. */
	@Test
	public void fullPoolsGiveNoTask() throws Exception
	{
		String path = install("idle.s", new String[0], new String[] {"1D"});
		Recorder handler = new Recorder();
		ScriptCache cache = ScriptCache.getInstance();
		boolean[] taskUsed = (boolean[])ScriptCache.taskUsed.clone();
		Interpreter[] tasks = (Interpreter[])ScriptCache.tasks.clone();
		boolean[] scriptUsed = (boolean[])ScriptCache.scriptUsed.clone();
		Script[] scripts = (Script[])ScriptCache.scripts.clone();
		try {
			for (int i = 0; i < 200; i++)
				cache.createTask(path, handler);
			assertNull(cache.createTask(path, handler));
			assertNull(cache.reuseTask(path, new Recorder()));
			ScriptCache.taskUsed = (boolean[])taskUsed.clone();
			for (int i = 0; i < 50; i++)
				ScriptCache.loadScript("/script/none" + i + ".s");
			assertNull(cache.createTask("/script/new.s", handler));
			assertNull(cache.reuseTask("/script/new.s", handler));
		} finally {
			ScriptCache.taskUsed = taskUsed;
			ScriptCache.tasks = tasks;
			ScriptCache.scriptUsed = scriptUsed;
			ScriptCache.scripts = scripts;
		}
	}

	/** A call that waits for its end returns even when the script ends before the caller waits. */
	@Test
	public void waitingCallReturnsWhenScriptEndsFirst() throws Exception
	{
		String path = install("flagged.s", new String[] {"t_put"}, new String[] {
			"1A 01 00000001",   // PUSH 1
			"1E 12 00000000",   // CMD t_put
			"1D"});             // RET
		Recorder handler = new Recorder();
		ScriptCache cache = ScriptCache.getInstance();
		cache.registerHandler(handler, "t");
		final Interpreter task = cache.createTask(path, handler);
		cache.resume();
		Thread caller = new Thread() {
			public void run()
			{
				task.startCall("main", true);
			}
		};
		caller.setDaemon(true);
		synchronized (task.lock) {
			caller.start();
			// The caller has set up its call and stands before the wait.
			while (caller.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			cache.update();
		}
		caller.join(2000);
		assertFalse(caller.isAlive());
		assertEquals("[put 1]", handler.seen.toString());
	}
}
