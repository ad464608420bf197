/*
 * MenuScreen runs the title and system menu as a state machine keyed on the state field. The
 * constructor starts the script's "init" entry. Script commands arrive through handleCommand,
 * which sets images, option counts, about-page text and the state itself. Each frame, update reads
 * keys for the current state and paint draws the matching screen. Confirming a menu option sets
 * selected to 100 and runs the "main" entry, which can read the choice back through getSelect and
 * getOptionAction. In state 3, onKeyEvent turns save-slot list codes into a confirm menu or a save
 * load. The petal positions advance inside paint, so their speed follows the paint rate.
 */
package game.menu;

import RenroNex.Graphics;
import RenroNex.Image;
import RenroNex.KApp;
import RenroNex.Random;
import RenroNex.Screen;
import RenroNex.Sprite;

import core.CallContext;
import core.GameScreen;
import event.CommandListener;
import ui.MenuList;
import app.ui.menu.StatusScreen;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * MenuScreen - 游戏主菜单/系统UI 屏幕
 * 实现 GameScreen 和 CommandListener 接口
 *
 * 状态常量:
 *   1=菜单选项, 2=不处理, 3=存档槽列表, 4=关于页面,
 *   5=确认链接网站退出, 6=确认退出游戏, 7=不处理, 10=已清理
 */
public final class MenuScreen implements GameScreen, CommandListener {

    // -------- 状态 --------
    /** 当前状态码: 1=菜单选项 3=存档槽列表 4=关于 5=确认链接网站退出 6=确认退出游戏 10=已清理 */
    private int state;

    /** 脚本加载器 */
    private CallContext loader;

    /** 关联的资源标识名 */
    private String resourceName;

    /** 最后选择的菜单编号 */
    private int selected;

    // -------- 菜单数据 --------
    /** 系统菜单的存档槽列表 */
    private MenuList menuList;

    /** 存档确认/提示菜单 */
    private MenuList archiveMenu;

    /** 消息提示框 */
    private StatusScreen messageBox;

    /** 当前菜单对应的精灵 */
    private Sprite sprite;

    // -------- 父屏幕引用 --------
    /** 主游戏屏幕引用 */
    private MainGame owner;

    /** 当前选中的存档槽编号 (0~9) */
    private int selectedIndex;

    // -------- 菜单背景 --------
    /** 菜单背景图 */
    private Image menuBackground;

    /** 菜单背景图路径 */
    private String menuBgName;

    /** 菜单背景X偏移 */
    private int menuBgOffsetX;

    /** 菜单背景Y偏移 */
    private int menuBgOffsetY;

    // -------- 选项图 --------
    /** 选项行高 */
    private short rowHeight;

    /** 选项高亮图 */
    private Image optionImage;

    /** 选项图X坐标 */
    private int optionX;

    /** 选项图Y坐标 */
    private int optionY;

    /** 选项图路径 */
    private String optionImageName;

    /** 方向键映射模式: 0、1、2 三种按键组合 */
    private int optionStyle;

    /** 当前选项索引 */
    int cursor;

    // -------- 关于页面 --------
    /** 关于页面背景图 */
    private Image aboutImage;

    /** 关于页面文本 */
    private String aboutText;

    // -------- 文本排版 --------
    /** 行间距 (像素) */
    private int lineSpacing;

    /** 文本区域宽度 */
    private int textWidth;

    /** 文本滚动偏移量 */
    private int scrollOffset;

    /** 是否还有更多文本 */
    private boolean hasMoreText;

    /** 背景色 R */
    private int bgRed;
    /** 背景色 G */
    private int bgGreen;
    /** 背景色 B */
    private int bgBlue;
    /** 文本色 R */
    private int textRed;
    /** 文本色 G */
    private int textGreen;
    /** 文本色 B */
    private int textBlue;

    /** 更多菜单链接 URL */
    private String moreMenuUrl;

    /** 文本区域高度 */
    private int textAreaHeight;

    // -------- 选项数组 --------
    /** 选项总数 */
    private int optionCount;

    // -------- 花瓣动画 --------
    /** 花朵图1 */
    private static Image flowerImage1;
    /** 花朵图2 */
    private static Image flowerImage2;

    /** 花朵图1 X坐标数组 */
    private int[] flowerX1;
    /** 花朵图1 Y坐标数组 */
    private int[] flowerY1;
    /** 花朵图2 X坐标数组 */
    private int[] flowerX2;
    /** 花朵图2 Y坐标数组 */
    private int[] flowerY2;

    /**
     * 构造主菜单屏幕
     * @param owner  父屏幕 (MainGame)
     * @param resName 资源标识名
     */
    public MenuScreen(MainGame owner, String resName) {
        // optionCount stays 6 until setOptionSpx replaces it. textWidth keeps 20 px free because
        // about-page lines start at x=10, which leaves a 10 px margin on each side. The about page
        // uses black background and white text until setAboutShow overrides them.
        this.optionCount = 6;
        this.textWidth = Screen.getWidth() - 20;
        this.bgRed = 0;
        this.bgGreen = 0;
        this.bgBlue = 0;
        this.textRed = 255;
        this.textGreen = 255;
        this.textBlue = 255;
        this.owner = owner;
        this.resourceName = resName;
        // The slot list is built and filled before load("init"), so it already exists for any
        // initSystemMenu command the script sends.
        menuList = new MenuList();
        menuList.showInfoRows(MainGame.instance, 26, 60);
        menuList.setRowTexts(this);
        load("init");

        // Both petal images are static, so every new MenuScreen reloads them and replaces them for
        // all instances.
        flowerImage1 = Random.loadImage("/syspic/huaban1.png");
        flowerImage2 = Random.loadImage("/syspic/huaban2.png");
        flowerX1 = new int[3];
        flowerY1 = new int[3];
        flowerX2 = new int[2];
        flowerY2 = new int[2];

        int i;
        // Petals start in staggered lanes: x is 190 minus 40 per index minus a random amount, and
        // y is -10, 40 and 90 for the first set and -50 and 30 for the second, so they enter the
        // screen at different times.
        for (i = 0; i < flowerX1.length; i++) {
            flowerX1[i] = 190 - i * 40 - Random.nextInt(40);
            flowerY1[i] = -10 + i * 50;
        }
        for (i = 0; i < flowerX2.length; i++) {
            flowerX2[i] = 190 - i * 40 - Random.nextInt(40);
            flowerY2[i] = -50 + i * 80;
        }
    }

    /**
     * 显示消息提示框
     * @param msg 消息文本
     */
    public final void showMessage(String msg) {
        // Switches to the quit-confirmation state 6. Cancelling there in update drops messageBox
        // again and returns to state 1.
        state = 6;
        messageBox = new StatusScreen();
        messageBox.addItem(msg, 25, 35, 126);
    }

    /**
     * 加载菜单脚本
     * @param method 菜单方法名
     */
    public final void load(String method) {
        // Each call opens a new script context and replaces loader, so only the context started
        // last is kept here.
        loader = MainGame.openScript(resourceName, this);
        loader.start(method, false);
    }

    // ===================== 每帧更新 =====================

    /**
     * 每帧更新 - 根据当前状态处理输入逻辑
     */
    public final void update() {
        // States 2 and 7 have explicit empty branches. State 10, set by clearMenu, and any other
        // value have no branch at all, so no input is handled in them.
        switch (state) {
            case 1:
                // 菜单选项模式
                if (isDirectionPressed(0)) {
                    // The cursor wraps: with optionCount 6, moving up from 0 gives 5 and moving
                    // down from 5 gives 0.
                    cursor--;
                    if (cursor < 0) {
                        cursor = optionCount - 1;
                    }
                } else if (isDirectionPressed(1)) {
                    cursor++;
                    if (cursor > optionCount - 1) {
                        cursor = 0;
                    }
                }

                // 选择当前菜单项, 交由 main 脚本处理
                if (Screen.isKeyPressed(131136)) {
                    // selected is always 100 at this point, so the "main" script tells options
                    // apart by cursor, read through getOptionAction.
                    selected = 100;
                    load("main");
                }
                break;

            case 2:
                // 不做输入处理
                break;

            case 3:
                // 存档槽列表模式
                if (archiveMenu != null) {
                    // While a confirm or message menu is open it takes all input, and the return
                    // skips both the slot list and the back-key check.
                    archiveMenu.handleInput();
                    return;
                }

                menuList.handleInput();

                // 返回菜单选项模式
                if (Screen.isKeyPressed(0x80000)) {
                    // Leaving the slot list drops the sprite. Paint state 3 draws it, so
                    // initSystemMenu must create it again before the slot list is shown.
                    state = 1;
                    sprite = null;
                    break;
                }
                break;

            case 4:
                // 关于页面模式

                // 返回
                if (Screen.isKeyPressed(0x80000)) {
                    state = 1;
                }

                // 向下滚动文本
                if (hasMoreText && Screen.isKeyPressed(0x4200)) {
                    // scrollOffset is always 0 or negative and moves in steps of lineSpacing,
                    // which paint recomputes every frame. hasMoreText is also set by paint, so
                    // scrolling down depends on the last painted frame.
                    scrollOffset -= lineSpacing;
                }

                // 向上滚动文本
                if (scrollOffset < 0 && Screen.isKeyPressed(0x2008)) {
                    scrollOffset += lineSpacing;
                    return;
                }
                break;

            case 5:
                // 确认链接网站退出

                // 确认
                if (Screen.isKeyPressed(0x40000)) {
                    owner.pause();
                    owner.resume();
                }

                // 取消
                if (Screen.isKeyPressed(0x80000)) {
                    state = 1;
                    return;
                }
                break;

            case 6:
                // 确认退出游戏

                // 确认
                if (Screen.isKeyPressed(0x40000)) {
                    // Confirming quits through the owner, calling shutdown before quit.
                    owner.shutdown();
                    owner.quit();
                }

                // 取消
                if (Screen.isKeyPressed(0x80000)) {
                    messageBox = null;
                    state = 1;
                }
                break;

            case 7:
                // 不做输入处理
                break;
        }
    }

    /**
     * 判断方向键是否按下 (根据 optionStyle 区分按键映射)
     * @param direction 0=上一项 1=下一项
     * @return 是否按下
     */
    private boolean isDirectionPressed(int direction) {
        // optionStyle comes from the first int of setOptionSpx. Style 2 accepts either key group
        // of styles 0 and 1, and any other value returns false, so the cursor can never move.
        if (optionStyle == 0) {
            if (direction == 0) {
                return Screen.isKeyPressed(0x8020);
            }
            return Screen.isKeyPressed(0x10080);
        } else if (optionStyle == 1) {
            if (direction == 0) {
                return Screen.isKeyPressed(0x2008);
            }
            return Screen.isKeyPressed(0x4200);
        } else if (optionStyle == 2) {
            // 两组按键合并
            if (direction == 0) {
                return Screen.isKeyPressed(0x8020)
                        || Screen.isKeyPressed(0x2008);
            }
            return Screen.isKeyPressed(0x10080)
                    || Screen.isKeyPressed(0x4200);
        }
        return false;
    }

    // ===================== 渲染 =====================

    /**
     * 渲染菜单 UI
     * 根据当前状态 (this.state) 绘制不同画面:
     *   状态1  -> 主菜单选项
     *   状态3  -> 存档槽列表
     *   状态4  -> 关于页面
     *   状态5  -> 链接网站退出确认
     *   状态6  -> 退出游戏确认
     */
    public final void paint(Graphics g) {
        // Each case draws a whole screen for its state. States without a case, such as 2, 7 and
        // 10, draw nothing, so the previous frame's content is left as it was.
        Graphics graphics = g;

        switch (state) {
            case 1: {
                // 主菜单选项模式
                if (menuBackground == null) {
                    // clearImages nulls menuBackground but keeps menuBgName, so returning to state
                    // 1 reloads the image from the stored path.
                    menuBackground = Random.loadImage(menuBgName);
                }
                graphics.reset();
                graphics.drawImage(menuBackground, 0, 0, 0);

                // 更新并绘制花瓣动画
                int i;
                // Each paint moves every petal left and down by small random steps. A petal past
                // x=-10 is pushed right by a random amount and lifted above the top edge. A petal
                // below the screen returns to its starting lane and is raised by a random value
                // between one screen height and that height plus 50.
                for (i = 0; i < flowerX1.length; i++) {
                    graphics.drawImage(flowerImage1, flowerX1[i], flowerY1[i], 0);
                    flowerX1[i] -= Random.nextInt(2, 4);
                    flowerY1[i] += Random.nextInt(4, 6);
                    if (flowerX1[i] < -10) {
                        flowerX1[i] += Random.nextInt(80, Screen.getWidth() + 100);
                        flowerY1[i] = -50 - Random.nextInt(100);
                    }
                    if (flowerY1[i] > Screen.getHeight()) {
                        flowerX1[i] = 190 - i * 40 - Random.nextInt(40);
                        // Example: with a screen height of 200, a petal at y=204 is lowered by 200
                        // to 250, ending between about -46 and 4, just above or at the top.
                        flowerY1[i] -= Random.nextInt(Screen.getHeight(), Screen.getHeight() + 50);
                    }
                }
                for (i = 0; i < flowerX2.length; i++) {
                    graphics.drawImage(flowerImage2, flowerX2[i], flowerY2[i], 0);
                    flowerX2[i] -= Random.nextInt(2, 3);
                    flowerY2[i] += Random.nextInt(3, 5);
                    if (flowerX2[i] < -10) {
                        flowerX2[i] += Random.nextInt(80, Screen.getWidth() + 150);
                        flowerY2[i] = -50 - Random.nextInt(50);
                    }
                    if (flowerY2[i] > Screen.getHeight()) {
                        // Second-set petals reset into lanes spaced 60 px apart, not the 40 px of
                        // the constructor.
                        flowerX2[i] = 190 - i * 60 - Random.nextInt(40);
                        flowerY2[i] -= Random.nextInt(Screen.getHeight(), Screen.getHeight() + 50);
                    }
                }

                // 绘制选项高亮
                if (optionImage == null) {
                    optionImage = Random.loadImage(optionImageName);
                }
                // The option image is a vertical strip of 78-px-wide rows. The clip shows a single
                // row, and shifting the strip up by cursor*rowHeight selects which one. Example:
                // cursor 2 with rowHeight 18 draws it 36 px above optionY. rowHeight is 0 until
                // setOptionSpx sets it, which leaves an empty clip.
                graphics.setClip(optionX, optionY, 78, rowHeight);
                graphics.drawImage(optionImage, optionX, optionY - cursor * rowHeight, 0);
                break;
            }
            case 3: {
                // 存档槽列表模式
                int w = Screen.getWidth();
                int h = Screen.getHeight();
                MainGame.background.draw(graphics, 0, 0, w, h);

                for (int j = 0; j < 3; j++) {
                    int color = -7644068;
                    if (selectedIndex == j) {
                        color = -204148;
                    }
                    graphics.setColor(color);
                    graphics.fillRect(10, 20 + j * 60, 156, 49);
                    graphics.setColor(-11986132);
                    graphics.drawRect(10, 20 + j * 60, 156, 49);
                    if (!menuList.getItem(j).getText().trim().equals("")) {
                        sprite.draw(graphics, 30, menuList.getItem(j).getY() + 40);
                    }
                }

                menuList.paint(graphics);
                if (archiveMenu != null) {
                    archiveMenu.paint(graphics);
                }

                // 左右软键标签
                graphics.drawImage(MainGame.softKeyLeft, 5,
                        Screen.getHeight() - 5, 36);
                graphics.drawImage(MainGame.softKeyRight,
                        Screen.getWidth() - 5, Screen.getHeight() - 5,
                        40);
                break;
            }
            case 4: {
                // 关于页面模式
                if (aboutImage != null) {
                    graphics.drawImage(aboutImage, 0, 0, 0);
                } else {
                    graphics.setColor(bgRed, bgGreen, bgBlue);
                    graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
                }

                graphics.setColor(textRed, textGreen, textBlue);
                // Font.getFont(0,0,8) is the small plain system font. Each line advances by its
                // height plus 2 px.
                Font font = Font.getFont(0, 0, 8);
                lineSpacing = font.getHeight() + 2;
                int textLen = aboutText.length();
                int lineWidth = 0;
                int lineStart = 0;
                int lineY = 0;
                // The text block starts at y=30 and moves up with scrollOffset, and the clip
                // limits it to the 135-px band below y=30. Example: a font 12 px high gives
                // lineSpacing 14 and maxLines 135/14 = 9.
                int baseY = 30 + scrollOffset;
                textAreaHeight = 135;
                int maxLines = textAreaHeight / lineSpacing;
                graphics.setClip(0, 30, Screen.getWidth(), textAreaHeight);

                // Lines break on the two-character marker "/n" (a slash and an n, not a newline)
                // or when the summed character widths reach textWidth. On a width break the
                // current character is left out of the drawn line and begins the next. A marker in
                // the last two characters is not treated as a break, because of pos < textLen - 2.
                for (int pos = 0; pos < textLen; pos++) {
                    // 检测 "/n" 换行标记
                    if (pos < textLen - 2 && aboutText.substring(pos, pos + 2).equals("/n")) {
                        graphics.drawSubstring(aboutText, lineStart, pos - lineStart,
                                10, baseY + lineY, 0);
                        pos += 2;
                        lineStart = pos;
                        lineY += lineSpacing;
                        lineWidth = 0;
                    }

                    // 累计当前字符宽度
                    lineWidth += font.stringWidth(aboutText.substring(pos, pos + 1));
                    if (lineWidth >= textWidth) {
                        graphics.drawSubstring(aboutText, lineStart, pos - lineStart,
                                10, baseY + lineY, 0);
                        lineStart = pos;
                        lineY += lineSpacing;
                        lineWidth = font.stringWidth(aboutText.substring(pos, pos + 1));
                    }

                    // 处理最后一行
                    if (pos == textLen - 1) {
                        // The final line is drawn when the loop reaches the last character, and
                        // includes that character.
                        graphics.drawSubstring(aboutText, lineStart, pos - lineStart + 1,
                                10, baseY + lineY, 0);
                    }
                }

                // The clip is cleared so the arrows and soft key can be drawn outside the text
                // band, at y=25 and y=170.
                graphics.reset();

                // 绘制滚动指示箭头
                if (scrollOffset < 0) {
                    graphics.drawImage(MainGame.scrollUpIcon, Screen.getWidth() / 2, 25,
                            33);
                }

                // lineY is the top offset of the last line. Example: with lineSpacing 14 and
                // maxLines 9 the threshold is 126; a 12-line text has lineY 154. At offsets 0 and
                // -28 the down arrow shows, and at -42 the total is 112, so scrolling down stops.
                if (lineY + scrollOffset >= lineSpacing * maxLines) {
                    hasMoreText = true;
                    graphics.drawImage(MainGame.scrollDownIcon, Screen.getWidth() / 2,
                            35 + textAreaHeight, 17);
                } else {
                    hasMoreText = false;
                }

                graphics.drawImage(MainGame.softKeyRight, Screen.getWidth() - 5,
                        Screen.getHeight() - 5, 40);
                break;
            }
            case 5: {
                // 确认链接网站退出
                g.setColor(0xFF000000);
                g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
                g.setColor(0xFFFFFFFF);
                g.drawString("是否链接网站退出游戏", Screen.getWidth() / 2,
                        Screen.getHeight() / 2, 33);
                g.drawString("是", 5, Screen.getHeight() - 5,
                        36);
                g.drawString("否", Screen.getWidth() - 5, Screen.getHeight() - 5,
                        40);
                break;
            }
            case 6: {
                // 确认退出游戏
                g.setColor(0xFF000000);
                g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
                g.setColor(0xFFFFFFFF);
                g.drawString("是否退出游戏", Screen.getWidth() / 2,
                        Screen.getHeight() / 2, 33);
                g.drawString("是", 5, Screen.getHeight() - 5,
                        36);
                g.drawString("否", Screen.getWidth() - 5, Screen.getHeight() - 5,
                        40);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 列表事件回调 - 处理存档槽的选择与确认
     * @param eventType 事件类型 (1=执行, 2/3=切换选中)
     * @param x         选项编码 (10~19=存档槽, 30/60=关闭确认菜单, 61=载入所选存档)
     * @param y         未使用
     */
    public final void onKeyEvent(int eventType, int x, int y) {
        // List events take effect only in state 3.
        switch (state) {
            case 1:
                break;
            case 2:
                break;
            case 3: {
                // 存档槽列表模式
                int slotRow = x;
                int pressType = eventType;

                if (pressType == 1) {
                    // 存档槽编码 = 10 + 行号
                    if (slotRow >= 10 && slotRow < 20) {
                        archiveMenu = new MenuList();
                        selectedIndex = slotRow - 10;
                        if (!menuList.getItem(selectedIndex).getText().equals("")) {
                            // 有存档: 显示确认菜单
                            archiveMenu.showConfirm();
                        } else {
                            // 空位: 显示提示
                            archiveMenu.showMessage("没有存档");
                        }
                        archiveMenu.setRowTexts(this);
                    } else {
                        // Codes 30 and 60 only close the open menu. Code 61 loads the slot chosen
                        // last: it clears scripts, selects and flushes the slot, names the map
                        // after the slot number, reads the slot's map name, reloads the map, and
                        // then releases the menu images.
                        if (slotRow == 30) {
                            archiveMenu = null;
                        } else if (slotRow == 60) {
                            archiveMenu = null;
                        } else if (slotRow == 61) {
                            MainGame.clearScripts(null);
                            MainGame.instance.selectSlot(selectedIndex);
                            MainGame.flushState();
                            owner.getMap().setName(String.valueOf(selectedIndex));
                            MainGame.mapName = MainGame.instance.loadMapName(selectedIndex);
                            owner.reloadMap();
                            clearImages();
                            archiveMenu = null;
                        }
                    }
                } else if (pressType == 2 || pressType == 3) {
                    // 更新选中索引
                    if (slotRow >= 10 && slotRow < 20) {
                        // Types 2 and 3 only move the highlighted box and open no menu.
                        selectedIndex = slotRow - 10;
                    }
                }
                break;
            }
        }
    }

    // ===================== 辅助方法 =====================

    /**
     * 清理菜单图像缓存
     */
    private void clearImages() {
        // This releases the four instance images and the static sprite cache. Image paths are kept
        // for lazy reloads in state 1, but state 3 needs initSystemMenu to create a new sprite.
        aboutImage = null;
        sprite = null;
        menuBackground = null;
        optionImage = null;
        Sprite.clearCache();
    }

    // ===================== CommandListener 回调 =====================

    /**
     * 脚本命令处理 (CommandListener 接口)
     *
     * @param ctx 调用上下文
     * @param cmd 命令名
     */
    public final void handleCommand(CallContext ctx, String cmd) {
        // Commands are matched by name. Each branch reads its arguments from ctx in a fixed order,
        // so the script must supply them in that order. Unknown names do nothing.
        if (cmd.equals("setAboutShow")) {
            // 关于页面显示: 文本
            aboutText = ctx.readString();
            // 读取文本色 (B, G, R)
            textBlue = ctx.readInt();
            // Colors are read in blue, green, red order, after the about text.
            textGreen = ctx.readInt();
            textRed = ctx.readInt();

            String bgImg = ctx.readString();
            // A blank background path makes paint fill with the background color instead of
            // drawing an image.
            if (bgImg.trim().equals("")) {
                aboutImage = null;
            } else {
                aboutImage = Random.loadImage(bgImg);
            }

            // 读取背景色 (B, G, R)
            bgBlue = ctx.readInt();
            bgGreen = ctx.readInt();
            bgRed = ctx.readInt();

            // Scrolling restarts from the top, and hasMoreText stays false until the first
            // about-page paint measures the text.
            hasMoreText = false;
            scrollOffset = 0;
            state = 4;
            return;
        }

        if (cmd.equals("setMoreMenu")) {
            // 打开链接 URL
            boolean closeGame = ctx.readBoolean();
            moreMenuUrl = ctx.readString();
            if (MainGame.menuSound != null) {
                MainGame.menuSound.play(0);
            }
            try {
                ((MIDlet) KApp.getInstance()).platformRequest(moreMenuUrl);
                owner.resume();
            } catch (ConnectionNotFoundException e) {
                if (!closeGame) {
                    owner.resume();
                }
                e.printStackTrace();
            } catch (Throwable ex) {
                if (!closeGame) {
                    owner.resume();
                }
            }
            return;
        }

        if (cmd.equals("setSealPlace")) {
            // 读取并忽略两个参数
            ctx.readInt();
            ctx.readInt();
            return;
        }

        if (cmd.equals("initSystemMenu")) {
            // 初始化系统菜单 (存档槽列表)
            sprite = new Sprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
            menuList.clearItems();
            menuList.showInfoRows(MainGame.instance, 26, 60);
            menuList.setMode(0);
            state = 3;
            return;
        }

        if (cmd.equals("setMenuBgSpx")) {
            // 设置菜单背景 (偏移参数被忽略)
            ctx.readInt();
            ctx.readInt();
            String bgPath = ctx.readString();
            ctx.readString();

            menuBackground = Random.loadImage(bgPath);
            menuBgName = bgPath;
            menuBgOffsetX = 0;
            menuBgOffsetY = 0;
            return;
        }

        if (cmd.equals("setOptionSpx")) {
            // 设置选项高亮图
            int mode = ctx.readInt();
            ctx.readInt();
            ctx.readInt();
            String optImg = ctx.readString();
            ctx.readString();
            int count = ctx.readInt();

            optionImage = Random.loadImage(optImg);
            rowHeight = 18;
            optionImageName = optImg;
            optionX = Screen.getWidth() / 2 - 39;
            optionY = Screen.getHeight() - 45;
            optionStyle = mode;
            optionCount = count;
            return;
        }

        if (cmd.equals("getSelect")) {
            // 返回 selected 变量值 (当前菜单选中项)
            ctx.writeInt(selected);
            return;
        }

        if (cmd.equals("getOptionAction")) {
            // 返回 cursor 变量值 (选项索引)
            ctx.writeInt(cursor);
            return;
        }

        if (cmd.equals("initGame")) {
            // 初始化引擎 + 新游戏
            engine.Engine.start();
            // The start time is recorded after Engine.start and before the new game begins.
            MainGame.startTime = System.currentTimeMillis();
            owner.newGame();
            return;
        }

        if (cmd.equals("clearMenu")) {
            // 清理菜单资源
            clearImages();
            // State 10 has no branch in update, paint or onKeyEvent, so the screen neither draws
            // nor reacts until setState changes it.
            state = 10;
            return;
        }

        if (cmd.equals("setState")) {
            // 直接设置状态码
            state = ctx.readInt();
            return;
        }

        if (cmd.equals("getState")) {
            // 返回当前状态码
            ctx.writeInt(state);
        }
    }
}
