/*
 * Stores a name and an x/y position that other code sets and reads. As a command listener it
 * ignores every command it receives.
 */
package scene;

import script.CommandListener;
import script.Interpreter;

/**
 * 命名坐标点 — 存储一个有名称的 x/y 坐标，供脚本引擎通过命令名引用
 */
public final class NamedPosition implements CommandListener {
	private String name;
	private int x;
	private int y;
	public Interpreter handler;

	public final void setName(String name) { this.name = name; }
	public final String getName() { return this.name; }

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
	public final int getX() { return this.x; }
	public final int getY() { return this.y; }

	@Override
	public final void onCommand(Interpreter handler, String command) {
	}
}
