/*
 * Runs a note and SMS screen whose behaviour is driven by a script. The entry methods and key
 * presses store a selection code in selectState and start a script function through openNote. The
 * script calls back into dispatchCall to read that code, set the note text, change noteState or
 * ask for a send. update and paint both switch on noteState, so each state value pairs a key
 * branch with a drawing branch. A send pauses the script and creates a NoteRequest, which update
 * polls before resuming the script and recording the outcome for getSendResult.
 */
package game.menu;

import RenroNex.Graphics;
import RenroNex.Screen;
import javax.microedition.lcdui.Font;
import app.ui.menu.MenuScreen;
import app.ui.menu.StatusScreen;
import script.CallContext;
import script.GameScreen;
import widget.CommandListener;
import widget.Label;

public final class NoteMenu implements GameScreen, CommandListener {
    /**
     * Static, so it is shared by every instance; it is stamped with the current time on each
     * sendSMS call.
     */
    public static long lastSendTime;
    /**
     * Holds the noteState that was current when beginSend switched to state 20; the script reads
     * it back through getSendState.
     */
    private int sendState;
    /**
     * 30 is set by the entry methods and by closeNote and matches no case in update or paint, so
     * the screen stays idle until the script calls setNoteState.
     */
    private int noteState = 0;
    /**
     * Tells the script what started it, read through getSelect: 100, 101 and 102 come from key
     * presses, and the other values come from the entry methods and onCommand.
     */
    private int selectState;
    private int smsTime = 1;
    private int smsMoney = 2;
    private StatusScreen noteDialog;
    private MenuScreen noteCue;
    private String text;
    /**
     * update handles keys only while this is true; openNote clears it, and setNoteState, returnMap
     * or a resolved send set it again.
     */
    private boolean dirty;
    private MainGame owner;

    private int boxHeight;

    /**
     * At most one request is kept; sendSMS creates a new one only when this is null.
     */
    private NoteRequest sendTask;

    MenuScreen mapMenu;

    private boolean sendSucceeded = false;
    /**
     * Message text of the latest sendSMS call; update compares it with the request's phone field
     * to decide success.
     */
    private String pendingContent;

    private String phoneNumber;
    private String smsContent;
    CallContext sendContext;

    private CallContext returnContext;

    private int lineHeight;
    private String noteString;
    private int textWidth;
    /**
     * Set by paint when text reaches below the visible box; update lets the note scroll down only
     * while it is true.
     */
    private boolean scrolledToEnd;
    /**
     * Always zero or negative, moved in whole lineHeight steps, and added to the text's top y so
     * the text shifts up.
     */
    private int scrollOffset;

    private boolean pendingSend;
    /**
     * State to return to when state 5 is confirmed; the value 14 closes the note instead.
     */
    private int hintState;
    RenroNex.GameCanvas gameCanvas;

    int boxLeft;
    int boxTop;
    /**
     * Height added by wrapping in the level-limit prompt; paint sizes the state 11 dialog from it.
     */
    private int textHeight;
    private int fightRoleId;
    public boolean isRevival;

    public boolean isAtMap;

    /**
     * text is the script source that openNote compiles on every call; dirty starts true so keys
     * are handled before any script has run.
     */
    public NoteMenu(MainGame owner, String text) {
        this.dirty = true;
        this.sendSucceeded = false;
        this.text = text;
        this.owner = owner;
    }

    /**
     * mapMenu must already be set, because its focus is reset here.
     */
    public final void reset() {
        this.isAtMap = false;
        this.mapMenu.setFocus(0);
        this.noteState = 0;
    }

    public final int getNoteState() {
        return this.noteState;
    }

    public final void setReturnContext(CallContext context) {
        this.returnContext = context;
    }

    /**
     * A fresh script context is built from text on each call, with this object as the call target,
     * and the named function is started; clearing dirty stops key handling until the script sets a
     * state.
     */
    private void openNote(String function) {
        this.dirty = false;
        System.out.println("   " + this.text);
        this.sendContext = MainGame.createScript(this.text, this);
        this.sendContext.start(function, false);
    }

    public final void update() {
        // While a request exists and has a phone value, all key handling is skipped and only the
        // send outcome is processed.
        if (this.sendTask != null && this.sendTask.phone != null) {
            // A match counts as success and the request is dropped at once; otherwise failure is
            // reported and the request is kept, so the script is resumed each frame until the
            // request reports done.
            if (this.sendTask.phone.equals(this.pendingContent)) {
                this.sendContext.running = true;
                this.sendSucceeded = true;
                this.dirty = true;
                this.sendTask = null;
                this.pendingContent = null;
            } else {
                this.sendContext.running = true;
                this.sendSucceeded = false;
                this.dirty = true;
                if (this.sendTask.done) {
                    this.sendTask = null;
                    this.pendingContent = null;
                }
            }

        } else {
            if (this.dirty) {
                switch (this.noteState) {
                case 0:
                    // In state 0 this key runs "main" with selection code 102; mapMenu is still
                    // updated in the same frame.
                    if (Screen.isKeyPressed(524288) || Screen.isKeyPressed(16)) {
                        this.selectState = 102;
                        this.openNote("main");
                    }

                    this.mapMenu.update();
                    break;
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
                    // scrolledToEnd comes from the last paint, so a down press moves the text up
                    // one line only if paint saw more lines below the box; an up press moves back
                    // only while the offset is negative.
                    if (this.scrolledToEnd && Screen.isKeyPressed(16896)) {
                        this.scrollOffset -= this.lineHeight;
                    }

                    if (this.scrollOffset < 0 && Screen.isKeyPressed(8200)) {
                        this.scrollOffset += this.lineHeight;
                    }

                    // The two soft keys both run "send" and differ only in selection code, 100 or
                    // 101.
                    if (Screen.isKeyPressed(262144)) {
                        this.selectState = 100;
                        this.openNote("send");
                    }

                    if (Screen.isKeyPressed(524288)) {
                        this.selectState = 101;
                        this.openNote("send");
                    }
                    break;
                case 5:
                    // State 5 shows the noteCue; confirming goes back to hintState, or closes the
                    // note when hintState is 14.
                    if (Screen.isKeyPressed(131136)) {
                        if (this.hintState == 14) {
                            this.closeNote();
                        } else {
                            this.noteState = this.hintState;
                        }
                    }
                    break;
                case 11:
                    // State 11 is the level-limit prompt: one key runs "main" with selection 10,
                    // the other closes the note.
                    if (Screen.isKeyPressed(262144)) {
                        this.selectState = 10;
                        this.scrolledToEnd = false;
                        this.openNote("main");
                    }

                    if (Screen.isKeyPressed(524288)) {
                        this.closeNote();
                    }
                    break;
                case 12:
                    break;
                case 20:
                    // beginSend does not pause the script; this resumes it once, while paint shows
                    // noteCue.
                    if (this.pendingSend) {
                        this.sendContext.running = true;
                        this.pendingSend = false;
                    }
                }
            }

        }
    }

    /**
     * The caller's context is resumed and then dropped so a later close cannot resume it twice;
     * the note is then parked in idle state 30.
     */
    private void closeNote() {
        this.owner.closeMenu();
        if (this.returnContext != null) {
            this.returnContext.running = true;
        }

        this.returnContext = null;
        this.clearNote();
        this.noteState = 30;
    }

    /**
     * Only state 0 reacts; for type 1 the command id itself becomes the selection code passed to
     * "main".
     */
    public final void onCommand(int type, int id, int value) {
        switch (this.noteState) {
        default:
            break;
        case 0:
            if (type == 1) {
                this.selectState = id;
                this.scrolledToEnd = false;
                this.openNote("main");
            }
        }

    }

    /**
     * Each entry method parks the note in state 30, stores a selection code and runs "main"; the
     * script must call setNoteState before anything is shown.
     */
    public final void openMapScene() {
        this.noteState = 30;
        this.isAtMap = true;
        this.selectState = 6;
        this.scrolledToEnd = false;
        this.openNote("main");
    }

    public final void openBattleScene() {
        this.noteState = 30;
        this.isAtMap = true;
        this.selectState = 1;
        this.scrolledToEnd = false;
        this.openNote("main");
    }

    public final void openShopScene() {
        this.noteState = 30;
        this.isAtMap = true;
        this.selectState = 7;
        this.scrolledToEnd = false;
        this.openNote("main");
    }

    /**
     * The role id is stored before the script starts so getFightRoleId can return it.
     */
    public final void openFightRole(int roleId) {
        this.noteState = 30;
        this.fightRoleId = roleId;
        this.selectState = 15;
        this.scrolledToEnd = false;
        this.openNote("main");
    }

    /**
     * Unlike the map, battle, shop, revival and hint scenes, the rank and task scenes leave
     * isAtMap unchanged.
     */
    public final void openRankScene() {
        this.noteState = 30;
        this.selectState = 9;
        this.scrolledToEnd = false;
        this.openNote("main");
    }

    public final void openTaskScene() {
        this.noteState = 30;
        this.selectState = 17;
        this.scrolledToEnd = false;
        this.openNote("main");
    }

    public final void openRevivalScene() {
        this.noteState = 30;
        this.isAtMap = true;
        this.selectState = 16;
        this.scrolledToEnd = false;
        this.openNote("main");
    }

    public final void openHintScene() {
        this.noteState = 30;
        this.isAtMap = true;
        this.selectState = 13;
        this.scrolledToEnd = false;
        // Only the hint scene resets the scroll offset here; the other scenes rely on
        // setNoteString to do it.
        this.scrollOffset = 0;
        this.openNote("main");
    }

    /**
     * Builds a one-label StatusScreen and enters state 11 directly, with no script run, then
     * measures the wrapped prompt height for paint.
     */
    public final void showLevelLimitPrompt() {
        this.isAtMap = true;
        String prompt = "\u5df2\u8fbe\u5230\u7b49\u7ea7\u9650\u5236\uff0c\u60a8\u662f\u5426\u5f00\u901a\uff1f";
        this.noteDialog = new StatusScreen();
        Label label = new Label();
        label.setText(prompt);
        label.setColor(-1);
        label.setPosition(35, 65);
        label.setWidth(120);
        this.noteDialog.addLabel(label);
        this.noteState = 11;
        Font font = Font.getFont(0, 0, 8);
        this.textHeight = 0;
        int lineWidth = 0;
        char[] chars = prompt.toCharArray();
        int wrapHeight = 0;

        // measure how high the wrapped prompt text gets
        for(char index = 0; index < chars.length; ++index) {
            // Widths add up until they reach 133; then one line height is counted and the new line
            // starts with this char. With 12-pixel chars, 11 chars make 132 and the 12th makes
            // 144, which wraps. The last partial line adds nothing, so a one-line prompt gives 0.
            lineWidth += font.charWidth(chars[index]);
            if (lineWidth >= 133) {
                wrapHeight += font.getHeight();
                lineWidth = font.charWidth(chars[index]);
            }
        }

        this.textHeight += wrapHeight;
    }

    /**
     * Drops the script context and the displayed objects; mapMenu, text and noteString are kept.
     */
    public final void clearNote() {
        this.sendContext = null;
        this.noteCue = null;
        this.noteDialog = null;
        this.gameCanvas = null;
    }
    /**
     * Dispatches calls from the script by name, and unknown names are ignored. Arguments are
     * popped in the order shown for each name.
     */
    public final void dispatchCall(CallContext ctx, String method) {
        if (method.equals("sendSMS")) {
            // Pausing the script here lets update resume it once the request resolves; if a
            // request is already pending, no new one is made, but pendingContent is still
            // replaced.
            ctx.running = false;
            phoneNumber = ctx.popString();
            smsContent = ctx.popString();
            lastSendTime = System.currentTimeMillis();
            pendingContent = smsContent;
            if (sendTask == null) {
                sendTask = new NoteRequest(phoneNumber, smsContent);
            }
            return;
        }

        if (method.equals("setNoteString")) {
            // Pops time, then money, then the text, and resets scrolling so new text starts at the
            // top.
            smsTime = ctx.popInt();
            smsMoney = ctx.popInt();
            noteString = ctx.popString();
            scrolledToEnd = false;
            scrollOffset = 0;
            return;
        }
        if (method.equals("getSMSMoney")) {
            ctx.pushInt(smsMoney);
            return;
        }
        if (method.equals("getSMSTime")) {
            ctx.pushInt(smsTime);
            return;
        }
        if (method.equals("getNoteState")) {
            ctx.pushInt(noteState);
            return;
        }
        if (method.equals("setNoteState")) {
            // Pauses the script and sets dirty so update handles the new state from the next
            // frame.
            noteState = ctx.popInt();
            ctx.running = false;
            dirty = true;
            return;
        }
        if (method.equals("toNoteCue")) {
            String cue = ctx.popString();
            noteCue = new MenuScreen();
            noteCue.setText(cue);
            return;
        }
        if (method.equals("getSendNoteCount")) {
            ctx.pushInt(MainGame.sendNoteCount);
            return;
        }
        if (method.equals("setSendNoteCount")) {
            // The new count is persisted at once through MainGame.saveNoteCount.
            MainGame.sendNoteCount = ctx.popInt();
            MainGame.saveNoteCount();
            return;
        }
        if (method.equals("getSendResult")) {
            ctx.pushBoolean(sendSucceeded);
            return;
        }
        if (method.equals("setHintState")) {
            hintState = ctx.popInt();
            return;
        }
        if (method.equals("setIsAtMap")) {
            isAtMap = ctx.popBoolean();
            return;
        }
        if (method.equals("getSendState")) {
            ctx.pushInt(sendState);
            return;
        }
        if (method.equals("setIsRevival")) {
            isRevival = ctx.popBoolean();
            return;
        }
        if (method.equals("getSelect")) {
            ctx.pushInt(selectState);
            return;
        }
        if (method.equals("returnMap")) {
            // Pauses the script and closes the note; dirty is set afterwards, but the note is now
            // in idle state 30.
            ctx.running = false;
            closeNote();
            dirty = true;
            return;
        }
        if (method.equals("beginSend")) {
            String cue = ctx.popString();
            noteCue = new MenuScreen();
            noteCue.setText(cue);
            // The current state is saved for getSendState before the switch to state 20, where
            // update resumes the script.
            sendState = noteState;
            noteState = 20;
            pendingSend = true;
            return;
        }
        if (method.equals("getIsAtMap")) {
            ctx.pushBoolean(isAtMap);
            return;
        }
        if (method.equals("getFightRoleId")) {
            ctx.pushInt(fightRoleId);
            return;
        }
        if (method.equals("clearNote")) {
            clearNote();
            return;
        }
    }

    public final void paint(Graphics graphics) {
        switch (this.noteState) {
        default:
            break;
        case 0:
            this.mapMenu.paint(graphics);
            break;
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
            // The text states share one layout: background, two 25x13 button icons cut from the
            // buttonIcons sheet by clipping with a shifted draw position, then the wrapped note
            // text.
            int screenWidth = Screen.getWidth();
            int screenHeight = Screen.getHeight();
            MainGame.backgroundPanel.draw(graphics, 0, 0, screenWidth, screenHeight);
            graphics.setClip(5, screenHeight - 20, 25, 13);
            graphics.drawImage(MainGame.buttonIcons, 5, screenHeight - 20 - 156, 0);
            graphics.setClip(144, screenHeight - 20, 25, 13);
            graphics.drawImage(MainGame.buttonIcons, 144, screenHeight - 20 - 65, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Font font = Font.getFont(0, 0, 8);
            this.textWidth = Screen.getWidth() - 20;
            // Text starts 10 pixels in and wraps 20 pixels short of the screen width; each line is
            // one pixel taller than the font.
            this.lineHeight = font.getHeight() + 1;
            int length = this.noteString.length();
            int lineWidth = 0;
            int lineStart = 0;
            int lineOffset = 0;
            int textTop = 25 + this.scrollOffset;
            this.boxHeight = 145;
            // A font 12 pixels high gives lineHeight 13 and 145 / 13 = 11 visible lines.
            int visibleLines = this.boxHeight / this.lineHeight;
            graphics.setClip(0, 25, Screen.getWidth(), this.boxHeight);
            graphics.setColor(-1);

            for(int index = 0; index < length; ++index) {
                // "/n" in the note text marks a line break
                if (index < length - 2 && this.noteString.substring(index, index + 2).equals("/n")) {
                    // Text before the "/n" marker is drawn and both marker chars are skipped, so
                    // the next line starts at the char after it; a marker in the last two chars is
                    // not recognised.
                    graphics.drawSubstring(this.noteString, lineStart, index - lineStart, 10, textTop + lineOffset, 0);
                    index += 2;
                    lineStart = index;
                    lineOffset += this.lineHeight;
                    lineWidth = 0;
                }

                lineWidth += font.stringWidth(this.noteString.substring(index, index + 1));
                if (lineWidth >= this.textWidth) {
                    // The line that overflows is drawn without the current char, which then starts
                    // the next line.
                    graphics.drawSubstring(this.noteString, lineStart, index - lineStart, 10, textTop + lineOffset, 0);
                    lineStart = index;
                    lineOffset += this.lineHeight;
                    lineWidth = font.stringWidth(this.noteString.substring(index, index + 1));
                }

                if (index == length - 1) {
                    // The last char ends the final line, so the remainder is drawn including it.
                    graphics.drawSubstring(this.noteString, lineStart, index - lineStart + 1, 10, textTop + lineOffset, 0);
                }
            }

            graphics.resetClip();
            if (this.scrollOffset < 0) {
                graphics.drawImage(MainGame.arrowUp, Screen.getWidth() / 2, 15, 33);
            }

            // With 11 visible lines of 13 pixels, the limit is 143; 12 text lines give lineOffset
            // 143 and show the down arrow, and after one scroll (offset -13) they give 130, so
            // scrolling stops.
            if (lineOffset + this.scrollOffset >= this.lineHeight * visibleLines) {
                this.scrolledToEnd = true;
                graphics.drawImage(MainGame.arrowDown, Screen.getWidth() / 2, 30 + this.boxHeight, 17);
            } else {
                this.scrolledToEnd = false;
            }
            break;
        case 5:
            this.noteCue.paint(graphics);
            break;
        case 11:
            // The dialog grows by textHeight, and the two button icons sit 27 pixels below the
            // text top.
            MainGame.dialogPanel.drawStyled(graphics, 28, 60, 126, this.textHeight + 45, 1);
            graphics.setClip(34, 60 + this.textHeight + 27, 25, 13);
            graphics.drawImage(MainGame.buttonIcons, 34, 60 + this.textHeight + 27 - 156, 0);
            graphics.setClip(123, 60 + this.textHeight + 27, 25, 13);
            graphics.drawImage(MainGame.buttonIcons, 123, 60 + this.textHeight + 27 - 65, 0);
            graphics.resetClip();
            this.noteDialog.paint(graphics);
            break;
        case 12:
            this.noteCue.paint(graphics);
            break;
        case 20:
            this.noteCue.paint(graphics);
        }

    }
}
