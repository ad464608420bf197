package script;

import java.util.Hashtable;

/**
 * Fixed pools of 50 scripts and 200 tasks, where a slot index is the id. The static arrays exist
 * only after the first getInstance call.
 */
public final class ScriptCache
{
	private static ScriptCache instance = null;
	private static int maxScripts = 50;
	private static int maxTasks = 200;
	public static Interpreter[] tasks;
	public static boolean[] taskUsed;
	public static boolean[] scriptUsed;
	public static Script[] scripts;
	private boolean paused = false;
	private Hashtable handlers;

	private ScriptCache()
	{
		scripts = new Script[maxScripts];
		scriptUsed = new boolean[maxScripts];

		for (int i = 0; i < maxScripts; i++) {
			scripts[i] = new Script();
		}

		tasks = new Interpreter[maxTasks];
		taskUsed = new boolean[maxTasks];

		for (int i = 0; i < maxTasks; i++) {
			taskUsed[i] = false;
			tasks[i] = null;
		}

		this.handlers = new Hashtable();
	}

	public static ScriptCache getInstance()
	{
		if (instance == null)
			instance = new ScriptCache();
		return instance;
	}

	public final void registerHandler(CommandListener listener, String name)
	{
		this.handlers.put(name, listener);
	}

	public final void dispatch(Interpreter interpreter, String handlerName, String command)
	{
		CommandListener listener = (CommandListener)this.handlers.get(handlerName);
		if (listener != null)
			listener.onCommand(interpreter, command);
	}

	public final Interpreter createTask(String path, CommandListener callback)
	{
		// The task goes into the lowest free task slot; null when no task or script slot is free.
		int scriptId = loadScript(path);
		int slot = -1;

		for (int i = 0; i < maxTasks; i++) {
			if (!taskUsed[i]) {
				slot = i;
				break;
			}
		}

		return createTaskAt(scriptId, slot, callback);
	}

	public final void resume() {
		this.paused = false;
	}

	public final void pause() {
		this.paused = true;
	}

	public final void update()
	{
		// While paused, no task runs, but each task keeps its state.
		if (this.paused) return;

		for (int i = 0; i < maxTasks; i++)
		{
			if ((taskUsed[i]) && (tasks[i] != null)) {
				// Each live task runs once per update, in slot order.
				tasks[i].execute();
				Interpreter task = tasks[i];
				if (task.callerWaiting)
				{
					// wake threads waiting for the task to reach its saved position
					if ((task.savedClass == task.curClass) && (task.savedFunc == task.curFunc) && (task.savedPc == task.pc))
					{
						// Clearing callerWaiting makes the waiters get notified only once per saved
						// position.
						task.callerWaiting = false;
						synchronized (task.lock) {
							task.lock.notifyAll();
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the cached id if the path is already loaded. Otherwise it loads into the lowest free
	 * slot, or returns -1 when all 50 are in use.
	 */
	public static int loadScript(String path) {
		boolean found = false;

		for (int i = 0; i < maxScripts; i++) {
			if ((scripts[i] != null) && (scripts[i].path != null) && (scripts[i].path.equals(path))) {
				found = true;
				break;
			}
		}

		if (found) {
			for (int i = 0; i < maxScripts; i++) {
				if ((scripts[i] != null) && path.equals(scripts[i].path)) {
					return i;
				}
			}
		}

		int slot = -1;
		for (int i = 0; i < maxScripts; i++) {
			if (!scriptUsed[i]) {
				slot = i;
				break;
			}
		}

		if (slot == -1) return -1;

		scripts[slot] = new Script();
		scripts[slot].cacheId = (short)slot;
		// The slot is marked used before load, because load pulls in referenced scripts
		// recursively. A reference back to this path then matches by path instead of loading
		// again.
		scriptUsed[slot] = true;
		scripts[slot].load(path);

		return slot;
	}

	public static int findScript(String name)
	{
		// For example "town" becomes "/town.s". Only loaded scripts are searched, and nothing is
		// loaded here.
		String path = new StringBuffer().append("/").append(name).append(".s").toString();
		for (int i = 0; i < maxScripts; i++) {
			if ((scriptUsed[i]) && (scripts[i].path.equals(path))) {
				return i;
			}
		}
		return -1;
	}

	private static Interpreter createTaskAt(int scriptId, int slot, CommandListener callback)
	{
		if (scriptId == -1 || slot == -1)
			return null;
		taskUsed[slot] = true;
		tasks[slot] = scripts[scriptId].createInstance(callback);
		// The task records its own slot, and reuseTask matches on getSlot() equal to the slot.
		tasks[slot].setSlot(slot);

		tasks[slot].classIndex = (short)scriptId;
		return tasks[slot];
	}

	/**
	 * Replaces a task with the same script and callback by a fresh one in its slot. Otherwise it
	 * takes the lowest free slot, or returns null when none is free.
	 */
	public final Interpreter reuseTask(String path, CommandListener callback)
	{
		int scriptId = loadScript(path);
		int freeSlot = -1;

		if (scriptId != -1)
		{
			for (int i = 0; i < maxTasks; i++) {
				if ((tasks[i] != null) && (tasks[i].getSlot() == i) && 
					(tasks[i].classIndex == scriptId) && (tasks[i].host.equals(callback)))
				{
					taskUsed[i] = true;
					// Unlike createInstance, this neither calls reset() nor counts an instance.
					tasks[i] = new Interpreter(callback);
					tasks[i].sp = scripts[scriptId].entryPoint;
					tasks[i].setSlot(i);

					tasks[i].classIndex = (short)scriptId;
					return tasks[i];
				}
			}
		}

		for (int i = 0; i < maxTasks; i++) {
			if (!taskUsed[i]) {
				freeSlot = i;
				break;
			}
		}

		return createTaskAt(scriptId, freeSlot, callback);
	}
}
