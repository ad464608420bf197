/*
 * Lists tasks as buttons in a MenuScreen of which seven rows show at once, and works with a script
 * through returnContext. Choosing a row stores the task id and a selection code, then calls the
 * script's "main", which reads them back through getSelect and getTaskId. onCommand also handles
 * focus moves by moving, showing and hiding buttons so the focused row stays on screen. A popup
 * MenuScreen lies over the list for messages and takes keys first. resetState resumes
 * returnContext when the menu closes, and returnContext must be non-null before a row is chosen or
 * the soft key is pressed.
 */
package game.menu;

import RenroNex.Graphics;
import RenroNex.Screen;
import data.HeroDetail;
import frame.BackgroundFrame;
import app.ui.menu.MenuScreen;
import script.CallContext;
import script.GameScreen;
import widget.Button;
import widget.CommandListener;
import widget.ItemFrame;

public final class TaskMenu implements GameScreen, CommandListener {
	/**
	 * This class sets it to 0 when closed, 1 once the list is built and 2 after setTask.
	 */
	int menuState = 0;
	private MenuScreen taskList;
	private MenuScreen popupList;
	private int taskId;
	/**
	 * Read by the script through getSelect: 100 after a row is chosen, 101 after the soft key in
	 * updateKeys, 0 after a reset or a close.
	 */
	private int selected;
	HeroDetail taskInfo;
	BackgroundFrame scrollBar;
	public int pageIndex;
	CallContext returnContext;

	public TaskMenu() {
		this.menuState = 0;
	}

	/**
	 * Both arrays are read from index 0, so each entry becomes a row. taskNames must be at
	 * least as long as taskIds.
	 */
	public final void initTaskList(int[] taskIds, String[] taskNames) {
		this.taskList = new MenuScreen();
		MenuScreen list = this.taskList;
		ItemFrame frame;
		(frame = new ItemFrame()).init(MainGame.cursorImage, Screen.getWidth() / 2 - 15, 8, 210, 29);
		// Rows start at y 15 and are 30 apart, so row 3 sits at 15 + 30 * 3 = 105; paint draws its
		// row backgrounds on the same grid.
		list.listTop = 15;
		list.rowSpacing = 30;

		for (int index = 0; index < taskIds.length; ++index) {
			Button button;
			(button = new Button()).setValue(taskIds[index]);
			button.setText(taskNames[index]);
			button.setColors(-16372414, -1);
			// Ids start at 100 so onCommand can tell list rows from other commands.
			button.setId(index + 100);
			button.setPosition(Screen.getWidth() / 2, list.listTop + list.rowSpacing * index);
			button.setAnchor(17, 0);
			button.setFrame(frame);
			// Only the first seven buttons are shown, and visibleCount is raised once for each of
			// them.
			if (index >= 7) {
				button.hide();
			} else {
				++list.visibleCount;
			}

			list.addItem(button);
		}

		// Runs after every button has been added so the links cover the whole list.
		list.linkItems();
		this.taskList.setListener(this);
		this.scrollBar = new BackgroundFrame(MainGame.frameImage);
		// The title image loaded here is released again in resetState.
		MainGame.titleImage = RenroNex.Random.loadImage("/menu/zi3.png");
		this.pageIndex = 0;
		// -1 marks that no task has been chosen yet.
		this.taskId = -1;
		this.selected = 0;
		this.menuState = 1;
	}

	public final void paint(Graphics graphics) {
		MainGame.backgroundPanel.draw(graphics, 0, 0, Screen.getWidth(), Screen.getHeight());

		// Seven row backgrounds are drawn whatever the number of tasks.
		for (int row = 0; row < 7; ++row) {
			MainGame.rowPanel.draw(graphics, 12, this.taskList.listTop + row * this.taskList.rowSpacing - 2, 152, 20);
		}

		if (this.taskList != null) {
			if (this.taskList.getItemCount() > 0) {
				Button item;
				// The up arrow shows when the first button is hidden, and the down arrow when the
				// last one is hidden.
				if (!(item = this.taskList.getItem(0)).isVisible()) {
					graphics.drawImage(MainGame.arrowUp, Screen.getWidth() / 2 - 8, 7, 0);
				}

				if (!(item = this.taskList.getItem(this.taskList.getItemCount() - 1)).isVisible()) {
					graphics.drawImage(MainGame.arrowDown, Screen.getWidth() / 2 - 8, 195, 0);
				}
			}

			this.taskList.paint(graphics);
		}

		if (this.popupList != null) {
			this.popupList.paint(graphics);
		}

		// Soft key icons are drawn last so they stay above the list and the popup.
		graphics.drawImage(MainGame.leftSoftKeyIcon, 5, Screen.getHeight() - 5, 36);
		graphics.drawImage(MainGame.rightSoftKeyIcon, Screen.getWidth() - 5, Screen.getHeight() - 5, 40);
	}

	public final void updateKeys() {
		// Only the first matching key in this chain is handled each frame.
		if (Screen.isKeyPressed(32800)) {
			this.pageIndex = 0;
		} else if (Screen.isKeyPressed(65664)) {
			this.pageIndex = 1;
		} else if (Screen.isKeyPressed(524288)) {
			// Confirming adds the chosen task to the task manager and returns to the list with no
			// selection.
			this.menuState = 1;
			MainGame.taskManager.addTask(this.taskId);
			this.taskId = -1;
			this.selected = 0;
		} else {
			if (Screen.isKeyPressed(262144)) {
				this.selected = 101;
				this.returnContext.call("main");
				MainGame.getInstance().closeMenu();
				this.resetState();
			}

		}
	}

	public final void updatePopupKeys() {
		// While a popup is open, either key only dismisses it; otherwise the list updates and the
		// key closes the menu with selection 0.
		if (this.popupList != null) {
			if (Screen.isKeyPressed(524288)) {
				this.popupList = null;
			} else {
				if (Screen.isKeyPressed(131136)) {
					this.popupList = null;
				}

			}
		} else {
			this.taskList.update();
			if (Screen.isKeyPressed(524288)) {
				this.selected = 0;
				MainGame.getInstance().closeMenu();
				this.resetState();
			}

		}
	}

	private void resetState() {
		this.menuState = 0;
		// scrollBar must exist, which initTaskList ensures.
		this.scrollBar.dispose();
		MainGame.titleImage = null;
		if (this.returnContext != null) {
			this.returnContext.running = true;
		}

	}

	public final void onCommand(int type, int id, int value) {
		if (type == 1) {
			// Ids of 100 and up are list rows, and value is the task id stored with setValue; a
			// task already accepted only gets a popup message.
			if (id >= 100) {
				if (MainGame.taskManager.getAcceptedTask(value) == null) {
					this.taskId = value;
					this.selected = 100;
					this.returnContext.call("main");
				} else {
					this.popupList = new MenuScreen();
					this.popupList.setText("\u6b64\u4efb\u52a1\u5df2\u63a5\u53d7");
					this.popupList.setListener(this);
				}
			}
		} else if ((type == 3 || type == 2) && id >= 100) {
			// type 3 moves the focus up, type 2 moves it down; scroll the list to keep it visible
			int index = id - 100;
			int count = this.taskList.getItemCount();
			int visible = this.taskList.visibleCount;
			Button item;
			if (type == 3) {
				// Focus on row 0 restacks every row from listTop and shows only the first
				// min(visible, count).
				if (index == 0) {
					int shown = visible >= count ? count : visible;

					for (int row = 0; row < count; ++row) {
						(item = this.taskList.getItem(row)).setPosition(item.getX(), this.taskList.listTop + this.taskList.rowSpacing * row);
						item.setLabelPosition(item.getLabelX(), this.taskList.labelTop + this.taskList.rowSpacing * row);
						item.show();
						if (row >= shown) {
							item.hide();
						}
					}

				} else {
					// A hidden row reached here takes the place of the row before it, and the top
					// row of the window is hidden. With 7 visible, reaching row 7 hides row 0 and
					// moves rows 0 to 6 up by 30.
					if (!(item = this.taskList.getItem(index)).isVisible()) {
						item.show();
						Button previous = this.taskList.getItem(index - 1);
						item.setPosition(previous.getX(), previous.getY());
						item.setLabelPosition(previous.getLabelX(), previous.getLabelY());
						this.taskList.getItem(index - visible).hide();

						for (int row = index - visible; row < index; ++row) {
							(item = this.taskList.getItem(row)).setPosition(item.getX(), item.getY() - this.taskList.rowSpacing);
							item.setLabelPosition(item.getLabelX(), item.getLabelY() - this.taskList.rowSpacing);
						}
					}

				}
			} else if (type == 2) {
				// Focus on the last row places row (count - visible) at listTop; with 10 rows and
				// 7 visible, rows 0 to 2 go above the list and are hidden.
				if (index == count - 1) {
					int hidden;
					if ((hidden = count - visible) <= 0) {
						hidden = 0;
					}

					int total = count;

					for (int row = 0; row < total; ++row) {
						(item = this.taskList.getItem(row)).setPosition(item.getX(), this.taskList.listTop + this.taskList.rowSpacing * (row - hidden));
						item.setLabelPosition(item.getLabelX(), this.taskList.labelTop + this.taskList.rowSpacing * (row - hidden));
						item.show();
						if (row < hidden) {
							item.hide();
						}
					}

				} else {
					// A hidden row reached here takes the place of the row after it; row index +
					// visible is hidden and the rows between move down by one spacing.
					if (!(item = this.taskList.getItem(index)).isVisible()) {
						item.show();
						this.taskList.getItem(index + visible).hide();
						Button next = this.taskList.getItem(index + 1);
						item.setPosition(next.getX(), next.getY());
						item.setLabelPosition(next.getLabelX(), next.getLabelY());

						for (int row = index + 1; row < index + visible; ++row) {
							(item = this.taskList.getItem(row)).setPosition(item.getX(), item.getY() + this.taskList.rowSpacing);
							item.setLabelPosition(item.getLabelX(), item.getLabelY() + this.taskList.rowSpacing);
						}
					}

				}
			}
		}
	}

	public final void dispatchCall(CallContext ctx, String method) {
		if (method.equals("getSelect")) {
			ctx.pushInt(this.selected);
		} else if (method.equals("getTaskId")) {
			ctx.pushInt(this.taskId);
		} else if (method.equals("setTask")) {
			// setTask looks up the accepted task by the popped id and sets menuState to 2.
			int id = ctx.popInt();
			this.taskInfo = MainGame.taskManager.getAcceptedTask(id);
			this.menuState = 2;
		} else if (method.equals("quitTaskMenu")) {
			MainGame.getInstance().closeMenu();
			this.resetState();
		} else if (method.equals("setHiht")) {
			String hint = ctx.popString();
			this.popupList = new MenuScreen();
			this.popupList.setText(hint);
			this.popupList.setListener(this);
		}
	}
}
