package scene;

import app.menu.TextTable;

/**
 * 对话文本 — a dialogue line or option list given by a script is a key of /gamedb/dialogue.db
 * (column 0 key, column 1 text) or, when no row has that key, the text itself.
 */
public final class DialogueText {
	public static String resolve(String key) {
		String text = TextTable.lookupText("/gamedb/dialogue.db", key, 1);
		return text != null ? text : key;
	}
}
