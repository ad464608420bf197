/*
 * Runs a small state machine for a screen that shows either script-written text pages or a
 * text-message sending flow. Each start method, and some keys and triggers, sets selectCode and
 * loads the page script at a label. The script reads that code through onCommand and drives the
 * screen by setting the state, body text, costs and hint target, and by starting sends. update
 * runs every frame: it first checks a pending SmsSender and resumes the paused script with the
 * result, and otherwise handles keys for the current state. render draws that state, and for text
 * pages it also computes lineHeight and isContentEnd, which update's scroll keys depend on.
 */
package app.menu;

import app.menu2.InfoPanel;
import app.menu2.MenuScreen;
import javax.microedition.lcdui.Font;
import script.CommandListener;
import script.Interpreter;
import scene2.Label;
import scene2.TriggerListener;

// 短信便签屏幕（既是短信界面也是文本阅读界面，通过脚本切换模式）
public final class SmsNoteScreen implements CommandListener, TriggerListener {
    /**
     * Static, so it is shared by every instance; holds the time in milliseconds taken when the
     * last sendSMS command arrived.
     */
    public static long lastSendTime; // 上次发送消息的系统时间
    /**
     * Reported to the script by getSendResult after update resumes it.
     */
    private boolean sendSucceeded; // 发送是否成功
    public boolean isRevival; // 是否是复活界面
    /**
     * 0 is the menu, 1–4, 6–10, 13 and 15–17 are scrollable text pages, 5, 12 and 20 show
     * noteCueMenu, 11 is the level-limit dialog, and 30 is idle, where nothing is drawn or
     * handled.
     */
    private int state;
    /**
     * Captured by beginSend and returned to the script by getSendState.
     */
    private int savedState; // 开始发送前的状态备份
    private int hintState; // 提示关闭后要转回的状态（14 表示返回地图）
    public boolean isAtMap; // 是否在地图
    /**
     * Gates key handling in update. loadPage clears it while the page script runs; setNoteState,
     * returnMap and a finished send set it again.
     */
    private boolean needRefresh;
    MenuScreen menu;
    private MenuScreen noteCueMenu; // 提示信息
    private InfoPanel dialog; // 对话框
    /**
     * Extra height of wrapped dialog lines, measured by showLevelLimitDialog and used by render in
     * state 11 to size the box and place the button images.
     */
    private int textHeight;
    private MainGame game;
    Interpreter sendCall; // 当前页面脚本
    private Interpreter callback; // 返回地图时要恢复运行的脚本
    private String pageName; // 页面脚本名称
    private String phoneNumber; // 发送的号码
    private String smsContent; // 内容
    /**
     * Together with smsTime, replaced by setNoteString and read back by getSMSMoney and
     * getSMSTime.
     */
    private int smsMoney = 2; // 所需短信费用
    private int smsTime = 1; // 发送短信时间
    private int lineHeight; // 行间距
    private String bodyText; // 正文
    private int textOffset; // 文本偏移量
    private int textWidth; // 文本最大显示范围
    /**
     * Written by render each frame; update allows scrolling down only while it is true.
     */
    private boolean isContentEnd;
    private boolean waitingSend; // 开始发送后等待恢复脚本的标志
    /**
     * Tells the script why the page was loaded: 1, 6, 7, 9, 13, 15, 16 or 17 from the start
     * methods, 100, 101 or 102 from keys, 10 from the level-limit dialog, or a menu item index
     * from onTrigger.
     */
    private int selectCode;
    private int textAreaHeight;
    private int fightRoleId; // 战斗角色id
    RenroNex.GameImage overlay;
    int overlayX;
    int overlayY;
    private SmsSender sendTask; // 短信发送任务
    /**
     * Content string of the pending send; update counts the send as successful when the sender's
     * status equals this string.
     */
    private String sendTaskKey;

    /**
     * Begins idle in state 30; no script is loaded until an entry method, key or trigger calls
     * loadPage.
     */
    public SmsNoteScreen(MainGame game, String pageName) {
        this.pageName = pageName;
        this.game = game;
        this.needRefresh = true;
        this.sendSucceeded = false;
        this.state = 30;
    }

    // 返回到短信功能一级菜单
    public final void resetToMain() {
        this.isAtMap = false;
        this.menu.focusAt(0);
        this.state = 0;
    }

    public final int getState() {
        return this.state;
    }

    public final void setCallback(Interpreter callback) {
        this.callback = callback;
    }

    /**
     * Loads a fresh script instance each time, with this screen as its command listener, and
     * starts it at the given label. needRefresh is cleared so that keys are ignored until the
     * script sets a state or otherwise re-enables them.
     */
    private void loadPage(String page) {
        this.needRefresh = false;
        this.sendCall = MainGame.loadScriptAlt(this.pageName, this);
        this.sendCall.startCall(page, false);
    }

    /**
     * Once per frame: a send result takes priority over all key handling, and keys are read only
     * while needRefresh is set.
     */
    public final void update() {
        // 已有发送结果
        if (this.sendTask != null && this.sendTask.status != null) {
            // 发送成功了
            if (this.sendTask.status.equals(this.sendTaskKey)) {
                // Resumes the script that sendSMS paused, so that it can query getSendResult.
                this.sendCall.setRunning(true);
                this.sendSucceeded = true;
                this.needRefresh = true;
                this.sendTask = null;
                this.sendTaskKey = null;
                return;
            }

            // 发送失败
            this.sendCall.setRunning(true);
            this.sendSucceeded = false;
            this.needRefresh = true;
            // 发送任务已结束时清除
            if (this.sendTask.failed) {
                this.sendTask = null;
                this.sendTaskKey = null;
            }
            return;
        }

        // 没有发新消息的情况下
        if (this.needRefresh) {
            switch (this.state) {
                case 0:
                    // Either key loads the "main" label with code 102; the menu still receives
                    // input in this same frame.
                    if (RenroNex.Game.isKeyPressed(524288) || RenroNex.Game.isKeyPressed(16)) {
                        this.selectCode = 102;
                        this.loadPage("main");
                    }
                    this.menu.handleInput();
                    return;
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                case 15:
                case 16:
                case 17:
                    if (this.isContentEnd && RenroNex.Game.isKeyPressed(16896)) {
                        this.textOffset -= this.lineHeight; // 向下滚动一行
                    }

                    // Scrolling up is allowed only while the offset is negative, and steps are a
                    // whole lineHeight, so the offset returns exactly to 0 and stops there.
                    if (this.textOffset < 0 && RenroNex.Game.isKeyPressed(8200)) {
                        this.textOffset += this.lineHeight; // 向上滚动一行
                    }

                    // Both keys load the "send" label; codes 100 and 101 let the script tell them
                    // apart. The second key returns at once.
                    if (RenroNex.Game.isKeyPressed(262144)) {
                        this.selectCode = 100;
                        this.loadPage("send");
                    }

                    if (RenroNex.Game.isKeyPressed(524288)) {
                        this.selectCode = 101;
                        this.loadPage("send");
                        return;
                    }
                    break;
                case 5:
                    // Leaves the cue state for hintState, or for the map when hintState is 14.
                    if (RenroNex.Game.isKeyPressed(131136)) {
                        if (this.hintState == 14) {
                            this.returnToMap();
                            return;
                        }

                        this.state = this.hintState;
                        return;
                    }
                    break;
                case 11:
                    // Keys for the level-limit dialog: one reloads "main" with code 10 and a reset
                    // scroll, the other leaves for the map.
                    if (RenroNex.Game.isKeyPressed(262144)) {
                        this.selectCode = 10;
                        this.isContentEnd = false;
                        this.textOffset = 0;
                        this.loadPage("main");
                    }

                    if (RenroNex.Game.isKeyPressed(524288)) {
                        this.returnToMap();
                        return;
                    }
                    break;
                case 12:
                    return;
                case 20:
                    // beginSend entered this state. The paused script is resumed once on the next
                    // refresh frame, and clearing waitingSend stops later frames from resuming it
                    // again.
                    if (this.waitingSend) {
                        this.sendCall.setRunning(true);
                        this.waitingSend = false;
                    }
            }
        }
    }

    /**
     * Resumes the stored callback script once and drops it, then clears the page objects and goes
     * idle in state 30.
     */
    private void returnToMap() {
        this.game.returnToMap();
        if (this.callback != null) {
            this.callback.setRunning(true);
        }

        this.callback = null;
        this.clearState();
        this.state = 30;
    }

    /**
     * Only state 0 reacts: trigger id 1 makes second the new selectCode and loads "main". Any
     * other id falls through to default and is ignored.
     */
    public final void onTrigger(int triggerId, int second, int third) {
        switch (this.state) {
            case 0:
                int callId = triggerId;
                int targetIndex = second;
                if (callId == 1) {
                    this.selectCode = targetIndex;
                    this.isContentEnd = false;
                    this.textOffset = 0;
                    this.loadPage("main");
                    return;
                }
            default:
        }
    }

    /**
     * Opens a page from the map with code 6. Like the other start methods, it resets scrolling so
     * that a new page does not inherit the old offset.
     */
    public final void startTalkEvent() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 6;
        this.isContentEnd = false;
        this.textOffset = 0;
        this.loadPage("main");
    }

    public final void startBattle() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 1;
        this.isContentEnd = false;
        this.textOffset = 0;
        this.loadPage("main");
    }

    public final void startShop() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 7;
        this.isContentEnd = false;
        this.textOffset = 0;
        this.loadPage("main");
    }

    public final void startMapMove() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 13;
        this.isContentEnd = false;
        this.textOffset = 0;
        this.loadPage("main");
    }

    /**
     * Like startQuest, this leaves isAtMap as it was.
     */
    public final void startFight(int roleId) {
        this.state = 30;
        // Kept for the script to read through getFightRoleId.
        this.fightRoleId = roleId;
        this.selectCode = 15;
        this.isContentEnd = false;
        this.textOffset = 0;
        this.loadPage("main");
    }

    public final void startQuest() {
        this.state = 30;
        this.selectCode = 9;
        this.isContentEnd = false;
        this.textOffset = 0;
        this.loadPage("main");
    }

    /**
     * Unlike the map entries, this one clears isAtMap.
     */
    public final void startReward() {
        this.state = 30;
        this.isAtMap = false;
        this.selectCode = 17;
        this.isContentEnd = false;
        this.textOffset = 0;
        this.loadPage("main");
    }

    public final void startMapSelect() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 16;
        this.isContentEnd = false;
        this.textOffset = 0;
        this.loadPage("main");
    }

    /**
     * Builds a one-label dialog and switches to state 11. textHeight is measured here because
     * render needs it to size the box.
     */
    public final void showLevelLimitDialog() {
        this.isAtMap = true;
        String text = "已达到等级限制，您是否开通？";
        this.dialog = new InfoPanel();
        Label label = new Label();
        label.setAltText(text);
        label.setTextColor(-198);
        label.setPosition(55, 96);
        label.setWrapWidth(133);
        this.dialog.addLabel(label);
        this.state = 11;
        Font font = Font.getFont(0, 0, 8);
        this.textHeight = 0;
        char[] chars = text.toCharArray();
        int lineWidth = 0;

        // 按 133 像素宽度换行估算文本高度
        for (int i = 0; i < chars.length; ++i) {
            lineWidth += font.charWidth(chars[i]);
            // If each character is 12 px wide, the width reaches 144 ≥ 133 on the 12th character:
            // one line height is added, and the count restarts at that character's width. A text
            // that fits on one line gives 0, and render adds a fixed 52 px to the box.
            if (lineWidth >= 133) {
                this.textHeight += font.getHeight();
                lineWidth = font.charWidth(chars[i]);
            }
        }
    }

    /**
     * Drops the script, cue, dialog and overlay and goes idle; callback, sendTask and the scroll
     * state are left as they are.
     */
    public final void clearState() {
        this.sendCall = null;
        this.noteCueMenu = null;
        this.dialog = null;
        this.overlay = null;
        this.state = 30;
    }

    /**
     * Script commands. Arguments are popped in reverse of the order in which the script pushed
     * them.
     */
    public final void onCommand(Interpreter interpreter, String command) {
        int extra;
        if (command.equals("sendSMS")) {
            // Pauses the script until update sees a send result and resumes it.
            interpreter.setRunning(false);
            // The number is popped first, so the script pushes the content before the number.
            this.phoneNumber = interpreter.popString();
            this.smsContent = interpreter.popString();
            lastSendTime = System.currentTimeMillis();
            String content = this.smsContent;
            String phone = this.phoneNumber;
            String contentCopy = content;
            // A new SmsSender is made only when none is pending. A second sendSMS during a pending
            // send keeps the old task but changes the key that its status is matched against.
            sendTaskKey = contentCopy;
            if (sendTask == null) {
                sendTask = new SmsSender(phone, contentCopy);
            }
        } else if (command.equals("setNoteString")) {
            // The last value pushed becomes smsTime, the one before it smsMoney, and the first the
            // body text.
            extra = interpreter.popInt();
            int time = interpreter.popInt();
            this.bodyText = interpreter.popString();
            this.smsMoney = time;
            this.smsTime = extra;
        } else if (command.equals("getSMSMoney")) {
            interpreter.pushInt(this.smsMoney);
        } else if (command.equals("getSMSTime")) {
            interpreter.pushInt(this.smsTime);
        } else if (command.equals("getNoteState")) {
            interpreter.pushInt(this.state);
        } else if (command.equals("setNoteState")) {
            // Pauses the script and hands control to update's key handling for the new state.
            this.state = interpreter.popInt();
            interpreter.setRunning(false);
            this.needRefresh = true;
        } else if (command.equals("toNoteCue")) {
            String cue = interpreter.popString();
            this.noteCueMenu = new MenuScreen();
            this.noteCueMenu.showMessage(cue);
        } else if (command.equals("getSendNoteCount")) {
            interpreter.pushInt(MainGame.sendCount2);
        } else if (command.equals("setSendNoteCount")) {
            extra = interpreter.popInt();
            // Stored in MainGame's static field and saved to the config at once.
            MainGame.sendCount2 = extra;
            MainGame.saveGameConfig();
        } else if (command.equals("getSendResult")) {
            interpreter.pushBoolean(this.sendSucceeded);
        } else if (command.equals("setHintState")) {
            this.hintState = interpreter.popInt();
        } else if (command.equals("setIsAtMap")) {
            this.isAtMap = interpreter.popBoolean();
        } else if (command.equals("getSendState")) {
            interpreter.pushInt(this.savedState);
        } else if (command.equals("setIsRevival")) {
            this.isRevival = interpreter.popBoolean();
        } else if (command.equals("getSelect")) {
            interpreter.pushInt(this.selectCode);
        } else if (command.equals("returnMap")) {
            interpreter.setRunning(false);
            this.returnToMap();
            this.needRefresh = true;
        } else if (command.equals("beginSend")) {
            String cue = interpreter.popString();
            this.noteCueMenu = new MenuScreen();
            this.noteCueMenu.showMessage(cue);
            // Saves the current state for getSendState, then enters state 20 with waitingSend set,
            // so that update resumes the script on the next frame.
            this.savedState = this.state;
            this.state = 20;
            this.waitingSend = true;
        } else if (command.equals("getIsAtMap")) {
            interpreter.pushBoolean(this.isAtMap);
        } else if (command.equals("getFightRoleId")) {
            interpreter.pushInt(this.fightRoleId);
        } else if (command.equals("clearNote")) {
            this.clearState();
        }

    }

    /**
     * Draws the current state; idle state 30 and states without a case draw nothing.
     */
    public final void render(RenroNex.Graphics graphics) {
        switch (this.state) {
            case 0:
                this.menu.render(graphics);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 15:
            case 16:
            case 17: {
                int screenWidth = RenroNex.Game.getScreenWidth();
                int screenHeight = RenroNex.Game.getScreenHeight();
                MainGame.outerSkin.draw(graphics, 0, 0, screenWidth, screenHeight);
                // Each 25×13 clip shows one slice of textImage2. Drawing the image shifted up by
                // 156 or 65 px selects which slice shows through.
                graphics.setClip(15, screenHeight - 23, 25, 13);
                graphics.drawImage(MainGame.textImage2, 15, screenHeight - 23 - 156, 0);
                graphics.setClip(200, screenHeight - 23, 25, 13);
                graphics.drawImage(MainGame.textImage2, 200, screenHeight - 23 - 65, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                Font contentFont = Font.getFont(0, 0, 8);
                this.textWidth = RenroNex.Game.getScreenWidth() - 40;
                this.lineHeight = contentFont.getHeight() + 1;
                int textLength = this.bodyText.length();
                int lineWidth = 0;
                int startIndex = 0;
                int drawY = 0;
                // Text starts 50 px down, shifted by the scroll offset; the clip from y 50 with a
                // height of 220 hides lines scrolled out of view.
                int baseY = 50 + this.textOffset;
                this.textAreaHeight = 220;
                // With a line height of 13, 220 / 13 gives 16 full lines.
                int visibleLines = this.textAreaHeight / this.lineHeight;
                graphics.setClip(0, 50, RenroNex.Game.getScreenWidth(), this.textAreaHeight);
                graphics.setColor(-1);

                int baseX = 20;
                for (int i = 0; i < textLength; ++i) {
                    // "/n" 为换行标记
                    if (i < textLength - 2 && this.bodyText.substring(i, i + 2).equals("/n")) {
                        graphics.drawSubstring(this.bodyText, startIndex, i - startIndex, baseX, baseY + drawY, 0);
                        i += 2;
                        startIndex = i;
                        drawY += this.lineHeight;
                        lineWidth = 0;
                    }

                    lineWidth += contentFont.stringWidth(this.bodyText.substring(i, i + 1));
                    // When the running width reaches textWidth, the line is drawn without the
                    // current character, which begins the next line.
                    if (lineWidth >= this.textWidth) {
                        graphics.drawSubstring(this.bodyText, startIndex, i - startIndex, baseX, baseY + drawY, 0);
                        startIndex = i;
                        drawY += this.lineHeight;
                        lineWidth = contentFont.stringWidth(this.bodyText.substring(i, i + 1));
                    }

                    // Draws the remaining segment, including the last character.
                    if (i == textLength - 1) {
                        graphics.drawSubstring(this.bodyText, startIndex, i - startIndex + 1, baseX, baseY + drawY, 0);
                    }
                }

                graphics.resetClip();
                if (this.textOffset < 0) {
                    graphics.drawImage(MainGame.upImage, RenroNex.Game.getScreenWidth() / 2, 45, 33);
                }

                // drawY is the top of the last line. With 16 lines of 13 px, drawY 208 at offset 0
                // gives 208 ≥ 208, so more text lies below: the down arrow shows and update
                // permits scrolling down.
                if (drawY + this.textOffset >= this.lineHeight * visibleLines) {
                    this.isContentEnd = true;
                    graphics.drawImage(MainGame.downImage, RenroNex.Game.getScreenWidth() / 2, 55 + this.textAreaHeight, 17);
                } else {
                    this.isContentEnd = false;
                }

                return;
            }
            case 5:
                this.noteCueMenu.render(graphics);
                return;
            case 11:
                // The box grows with textHeight, and both button slices are placed 36 px below its
                // wrapped text.
                MainGame.menuSkin.drawWithFill(graphics, 48, 90, 144, this.textHeight + 52, 1);
                graphics.setClip(60, 88 + this.textHeight + 36, 25, 13);
                graphics.drawImage(MainGame.textImage2, 60, 88 + this.textHeight + 36 - 156, 0);
                graphics.setClip(155, 88 + this.textHeight + 36, 25, 13);
                graphics.drawImage(MainGame.textImage2, 155, 88 + this.textHeight + 36 - 65, 0);
                graphics.setClip(0, 0, RenroNex.Game.getScreenWidth(), RenroNex.Game.getScreenHeight());
                this.dialog.draw(graphics);
                return;
            case 12:
                this.noteCueMenu.render(graphics);
                return;
            case 20:
                this.noteCueMenu.render(graphics);
        }

    }
}
