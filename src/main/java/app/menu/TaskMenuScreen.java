/*
 * Shows a list of tasks with at most eight entries enabled at a time, and reports the player's
 * choice to a callback script. initMenu builds the items and opens the screen in state 1. The menu
 * sends picks and focus moves to onTrigger, which records the chosen task or scrolls the list by
 * moving items one itemGap and toggling which are enabled. The script reads the selection code and
 * task id through onCommand, and closing returns to the map and resumes the callback. The owner is
 * expected to call render, handleInput and updateMenu each frame.
 */
package app.menu;

import app.menu2.MenuScreen;
import app.ui.FrameSkin;
import script.CommandListener;
import script.Interpreter;
import scene2.Frame;
import scene2.Group;
import scene2.TriggerListener;
import tasks.Task;

// 任务菜单类
public final class TaskMenuScreen implements CommandListener, TriggerListener {
    FrameSkin taskView;
    public int tabIndex;
    Task task;
    /**
     * 0 is closed, initMenu sets 1, and the script's setTask sets 2.
     */
    int state;
    private MenuScreen taskMenu;
    private MenuScreen popupMenu;
    /**
     * -1 means no task has been picked.
     */
    private int taskId;
    Interpreter callback;
    /**
     * Read by the script through getSelect: 0 on leaving, 100 for a pick from the list, 101 for
     * handleInput's confirm path.
     */
    private int selected;

    public TaskMenuScreen() {
        this.state = 0;
    }

    /**
     * 初始化任务菜单
     * @param ids 任务ID数组
     * @param labels 任务标签数组
     */
    public final void initMenu(int[] ids, String[] labels) {
        this.taskMenu = new MenuScreen();
        MenuScreen menu = this.taskMenu;
        Frame itemFrame;
        (itemFrame = new Frame()).setEffect(MainGame.menuSkin, RenroNex.Game.getScreenWidth() / 2 - 15, 8, 210, 29);
        menu.itemTop = 40;
        menu.itemGap = 30;

        for (int i = 0; i < ids.length; ++i) {
            Group item;
            (item = new Group()).setAnchorY(ids[i]);
            item.setText(labels[i]);
            item.setColor(-16372414, -1);
            item.setAnchorX(i + 100);
            item.setPosition(RenroNex.Game.getScreenWidth() / 2, menu.itemTop + menu.itemGap * i);
            item.setTextAnchors(17, 0);
            item.setFrame(itemFrame);
            // 只显示前 8 项
            if (i >= 8) {
                item.disable();
            } else {
                // visibleCount is the size of the scroll window, at most 8; onTrigger relies on it
                // staying equal to the number of enabled items.
                ++menu.visibleCount;
            }

            menu.addElement(item);
        }

        menu.layoutRing();
        this.taskMenu.setListener(this);
        this.taskView = new FrameSkin(MainGame.dialogSkin);
        this.tabIndex = 0;
        this.taskId = -1;
        this.selected = 0;
        this.state = 1;
    }

    public final void render(RenroNex.Graphics graphics) {
        MainGame.outerSkin.draw(graphics, 0, 0, RenroNex.Game.getScreenWidth(), RenroNex.Game.getScreenHeight());

        // Eight row backgrounds are drawn at fixed slots whatever the item count.
        for (int row = 0; row < 8; ++row) {
            MainGame.highlightSkin.draw(graphics, 20, this.taskMenu.itemTop + row * this.taskMenu.itemGap, 200, 20);
        }

        if (this.taskMenu != null) {
            if (this.taskMenu.getCount() > 0) {
                Group edgeItem;
                // A disabled first item means the list is scrolled down, so an up arrow is shown;
                // a disabled last item means more items lie below.
                if (!(edgeItem = this.taskMenu.getElement(0)).isEnabled()) {
                    graphics.drawImage(MainGame.upImage, RenroNex.Game.getScreenWidth() / 2 - 8, 27, 0);
                }

                if (!(edgeItem = this.taskMenu.getElement(this.taskMenu.getCount() - 1)).isEnabled()) {
                    graphics.drawImage(MainGame.downImage, RenroNex.Game.getScreenWidth() / 2 - 8, 276, 0);
                }
            }

            this.taskMenu.render(graphics);
        }

        if (this.popupMenu != null) {
            this.popupMenu.render(graphics);
        }

        graphics.drawImage(MainGame.confirmImage, 6, RenroNex.Game.getScreenHeight() - 10, 36);
        graphics.drawImage(MainGame.cancelImage, RenroNex.Game.getScreenWidth() - 6, RenroNex.Game.getScreenHeight() - 10, 40);
    }

    public final void handleInput() {
        if (RenroNex.Game.isKeyPressed(32800)) {
            this.tabIndex = 0;
        } else if (RenroNex.Game.isKeyPressed(65664)) {
            this.tabIndex = 1;
        } else {
            if (RenroNex.Game.isKeyPressed(524288)) {
                this.state = 1;
                // Drops the currently picked task from taskLog and returns to the list with
                // nothing selected.
                MainGame.taskLog.removeTask(taskId);
                this.taskId = -1;
                this.selected = 0;
                return;
            }

            if (RenroNex.Game.isKeyPressed(262144)) {
                this.selected = 101;
                // The script runs with code 101 before the map returns and the callback resumes.
                this.callback.call("main");
                MainGame.getInstance().returnToMap();
                this.closeTaskMenu();
                return;
            }
        }

    }

    public final void updateMenu() {
        // While a popup is open, either key just closes it, and the list gets no input that frame.
        if (this.popupMenu != null) {
            if (RenroNex.Game.isKeyPressed(524288)) {
                this.popupMenu = null;
                return;
            }

            if (RenroNex.Game.isKeyPressed(131136)) {
                this.popupMenu = null;
                return;
            }
        } else {
            this.taskMenu.handleInput();
            if (RenroNex.Game.isKeyPressed(524288)) {
                this.selected = 0;
                MainGame.getInstance().returnToMap();
                this.closeTaskMenu();
            }

        }
    }

    /**
     * Also frees the view's image; the callback is resumed but kept for the next opening.
     */
    private void closeTaskMenu() {
        this.state = 0;
        this.taskView.releaseImage();
        if (this.callback != null) {
            this.callback.setRunning(true);
        }

    }

    public final void onTrigger(int triggerId, int second, int third) {
        int itemSlot;
        int itemCount;

        if (triggerId == 1) {
            // For list items, a task not yet held in taskLog is recorded and the script runs;
            // a task already held shows a notice instead.
            if (second >= 100) {
                if (MainGame.taskLog.findTask(third) == null) {
                    this.taskId = third;
                    this.selected = 100;
                    this.callback.call("main");
                } else {
                    this.popupMenu = new MenuScreen();
                    this.popupMenu.showMessage("此任务已接受");
                    this.popupMenu.setListener(this);
                }
            }
        } else if ((triggerId == 3 || triggerId == 2) && second >= 100) {
            // Index of the newly focused item.
            itemSlot = second - 100;

            int actionType = triggerId;
            TaskMenuScreen self = this;
            itemCount = self.taskMenu.getCount();
            int visibleCount = self.taskMenu.visibleCount;
            int startIndex;
            int index;
            Group item;
            if (actionType == 3) {
                // 焦点上移：必要时向上滚动列表
                Group focused;
                int scrollIndex;
                // Focus landing on item 0 resets the window to the top: every item is repositioned
                // by its index, and only the first visibleCount stay enabled. For example, with 12
                // items and 8 visible, items 0–7 are shown.
                if (itemSlot == 0) {
                    startIndex = visibleCount;
                    if (visibleCount >= itemCount) {
                        startIndex = itemCount;
                    }

                    for (index = 0; index < itemCount; ++index) {
                        (item = self.taskMenu.getElement(index)).setPosition(item.getX(), self.taskMenu.itemTop + self.taskMenu.itemGap * index);
                        item.setOffset(item.getOffsetX(), self.taskMenu.subtitleTop + self.taskMenu.itemGap * index);
                        item.enable();
                        if (index >= startIndex) {
                            item.disable();
                        }
                    }
                } else {
                    // Focus reached the hidden item just below the window. With window 0–7 and
                    // focus on 8, item 7's position is copied before the loop moves it, item 0 is
                    // disabled, items 0–7 move up one gap, and the window becomes 1–8.
                    if (!(focused = self.taskMenu.getElement(itemSlot)).isEnabled()) {
                        focused.enable();
                        item = self.taskMenu.getElement(itemSlot - 1);
                        focused.setPosition(item.getX(), item.getY());
                        focused.setOffset(item.getOffsetX(), item.getOffsetY());
                        self.taskMenu.getElement(itemSlot - visibleCount).disable();

                        for (scrollIndex = itemSlot - visibleCount; scrollIndex < itemSlot; ++scrollIndex) {
                            (item = self.taskMenu.getElement(scrollIndex)).setPosition(item.getX(), item.getY() - self.taskMenu.itemGap);
                            item.setOffset(item.getOffsetX(), item.getOffsetY() - self.taskMenu.itemGap);
                        }
                    }
                }
            } else if (actionType == 2) {
                // 焦点下移：必要时向下滚动列表
                int scrollIndex;
                Group focused;
                if (itemSlot == itemCount - 1) {
                    // Focus landing on the last item shows the final window. With 12 items and 8
                    // visible, startIndex is 4, item 4 sits at itemTop, and items 0–3 are
                    // disabled. The start is clamped to 0 when the items fit.
                    startIndex = itemCount - visibleCount;
                    startIndex = startIndex > 0 ? startIndex : 0;

                    for (index = 0; index < itemCount; ++index) {
                        (focused = self.taskMenu.getElement(index)).setPosition(focused.getX(), self.taskMenu.itemTop + self.taskMenu.itemGap * (index - startIndex));
                        focused.setOffset(focused.getOffsetX(), self.taskMenu.subtitleTop + self.taskMenu.itemGap * (index - startIndex));
                        focused.enable();
                        if (index < startIndex) {
                            focused.disable();
                        }
                    }
                } else {
                    // Focus reached the hidden item just above the window. With window 2–9 and
                    // focus on 1, item 9 is disabled, item 1 takes item 2's old position, items
                    // 2–8 move down one gap, and the window becomes 1–8.
                    if (!(focused = self.taskMenu.getElement(itemSlot)).isEnabled()) {
                        focused.enable();
                        self.taskMenu.getElement(itemSlot + visibleCount).disable();
                        Group next = self.taskMenu.getElement(itemSlot + 1);
                        focused.setPosition(next.getX(), next.getY());
                        focused.setOffset(next.getOffsetX(), next.getOffsetY());

                        for (scrollIndex = itemSlot + 1; scrollIndex < itemSlot + visibleCount; ++scrollIndex) {
                            (next = self.taskMenu.getElement(scrollIndex)).setPosition(next.getX(), next.getY() + self.taskMenu.itemGap);
                            next.setOffset(next.getOffsetX(), next.getOffsetY() + self.taskMenu.itemGap);
                        }
                    }
                }
            }
        }

    }

    public final void onCommand(Interpreter interpreter, String command) {
        if (command.equals("getSelect")) {
            interpreter.pushInt(this.selected);
        } else if (command.equals("getTaskId")) {
            interpreter.pushInt(this.taskId);
        } else if (command.equals("setTask")) {
            // Looks the task up in taskLog, which yields null when it is not held, and enters
            // state 2.
            int id = interpreter.popInt();
            this.task = MainGame.taskLog.findTask(id);
            this.state = 2;
        } else if (command.equals("quitTaskMenu")) {
            // Leaving uses the same path as the cancel key: return to the map, then close and
            // resume the callback.
            MainGame.getInstance().returnToMap();
            this.closeTaskMenu();
        } else if (command.equals("setHiht")) {
            String hint = interpreter.popString();
            // Shows the script's text in a popup, which updateMenu closes on either key.
            this.popupMenu = new MenuScreen();
            this.popupMenu.showMessage(hint);
            this.popupMenu.setListener(this);
        }

    }
}
