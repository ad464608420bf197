/*
 * Runs the in-game menu as a state machine. State 0 slides a six-entry bar in from the left edge.
 * Picking an entry in onTrigger builds the panels for one of six screens (status, equipment,
 * spells, items, tasks, system) and sets state to 1 through 6. For the current state, paint draws
 * the screen and update polls the keys, while panels registered with setListener(this) report
 * choices back through onTrigger, where most screen changes happen. The fields selectedHero,
 * selectedSlot and lastHeroType mean different things in different states, and subPanel,
 * popupPanel and tipPanel are swapped as lists and dialogs open. reset must run before the first
 * paint or update, because it is what creates mainPanel; leaving to the map, loading a save or
 * going back to the title ends in clearPanels.
 */
package app.menu;

import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.Sprite;
import RenroNex.StringUtil;
import app.menu2.InfoPanel;
import app.stats.EquipData;
import app.stats.PhysicData;
import app.stats.Role;
import app.stats.SpellLevel;
import app.ui.FrameSkin;
import battle.BattleScene;
import scene2.Frame;
import scene2.Group;
import scene2.Scene;
import scene2.TriggerListener;
import tasks.Task;

/**
 * Implements TriggerListener so that each panel built here can register this object and report its
 * choices through onTrigger as an index, a value and a count.
 */
public final class MenuScreen implements TriggerListener {
    private int state; /* 菜单进入状态 */
    /**
     * In states 1 to 3 this indexes heroes. In states 4 and 6 it is the tab number 0 to 2, which
     * onTrigger and paintMenu branch on.
     */
    private int selectedHero; /* 当前选择的角色或页签 */
    private int selectedSlot; /* 当前选择的部位或存档位 */
    private int lastHeroType; /* 上次选择的角色职业，或当前使用的物品/技能 */
    private app.menu2.MenuScreen mainPanel; /* 主菜单面板 */
    /**
     * reset sets this to 18. During the slide-in it counts down to a floor of 1; for the slide-out
     * it is set to 0 and then grows more negative each frame.
     */
    private int scrollOffset; /* 主菜单滑入滑出的步长 */
    private boolean scrolling; /* 主界面开始滚动的标志（退出菜单） */
    private app.menu2.MenuScreen itemPanel; /* 顶部页签或角色选择面板 */
    private app.menu2.MenuScreen subPanel; /* 列表面板 */
    private app.menu2.MenuScreen popupPanel; /* 弹出对话或确认框 */
    private InfoPanel statusPanel; /* 角色属性面板 */
    private InfoPanel statPanel; /* 角色简要信息面板 */
    private String description; /* 当前选中项目的描述文本 */
    private int descX = 23; /* 描述渲染区域左上坐标 X */
    private int descY = 253; /* 描述渲染区域左上坐标 Y */
    private int descWidth = 194; /* 描述渲染区域宽度 */
    private InfoPanel statusView; /* 角色属性面板（复用） */
    private app.menu2.MenuScreen listPanel; /* 装备槽位列表面板 */
    private app.menu2.MenuScreen menuPanel; /* 存档列表面板 */
    /**
     * reset clears this. It is only read by the back handling of states 5 and 6 and by the tab
     * switch of state 6, which it blocks.
     */
    public boolean directEntry; /* 为真时退出菜单直接返回地图 */
    private Role[] heroes; /* 玩家队伍中的所有角色数据 */
    private GameImage soundIcon; /* 音量条外框图像 */
    private GameImage soundBar; /* 音量条填充图像 */
    private FrameSkin cellBackground; /* 列表项单元格背景 */
    private FrameSkin frameBackground; /* 弹窗/面板背景 */
    private GameImage warriorIcon; /* 职业1头像（复用） */
    private GameImage mageIcon; /* 职业2头像（复用） */
    private GameImage heroClassIcon; /* 职业3头像（复用） */
    private Sprite heroSprite; /* 角色动画精灵 */
    /**
     * Party sprites drawn beside the target rows by paintHeroBars and by the lives view of state
     * 4. Each is created on first use and dropped by clearPanels.
     */
    private Sprite npcSprite1;
    private Sprite npcSprite2;
    private boolean volumeShown; /* 音量调节弹窗是否打开 */
    private boolean showingDetail; /* 是否显示详情 */
    /**
     * Page of the task detail view. update sets it to 0 or 1 from two keys, and paintDetail shows
     * the summary for 0 and the description for anything else.
     */
    private int detailIndex; /* 任务详情的页码 */
    /**
     * Message box opened when an item would have no effect in state 4. While it is set, update
     * gives it every key in that state, and paint draws it after everything else.
     */
    private app.menu2.MenuScreen tipPanel;
    private Task itemData; /* 当前查看的任务 */
    private boolean noteShown; /* 是否显示提示菜单 */
    private GameImage nameImage; /* 角色名字图像（复用） */

    /**
     * Builds the pieces that live for the whole object: statusView filled from heroes[0],
     * listPanel with five equipment rows, menuPanel with the save slots, and two FrameSkin
     * wrappers. Sub-screens reuse these instead of rebuilding them; clearPanels leaves them in
     * place.
     */
    public MenuScreen() {
        heroes = MainGame.getInstance().getRoles();
        statusView = new InfoPanel();
        statusView.buildPlayerInfo(heroes[0]);
        listPanel = new app.menu2.MenuScreen();
        // Each of the five rows below follows one pattern. The label comes from textImage2 column
        // 0, rows 7 to 11. Anchor X is 10 to 14, the range that onTrigger state 2 turns into
        // selectedSlot = value - 10. Anchor Y holds the equipped id, and the subtitle is that
        // item's name. Rows sit 25 pixels apart, from y 128 to 228.
        Scene scene = listPanel;
        Role heroData = heroes[0];
        // At least five entries are needed, because indices 0 to 4 are read. The rows only show
        // heroes[0]; showEquipment refreshes them when another hero is picked.
        int[] equipIds = heroData.getEquipSlots();
        GameImage headIcon = MainGame.textImage2;

        Frame cellFrame;
        (cellFrame = new Frame()).setEffect(MainGame.menuSkin, 12, 6, 200, 27);
        int textColor = -14804952;
        Group slot1;
        (slot1 = new Group()).setFrame(headIcon, 0, 7, 25, 13);
        slot1.setFrame(cellFrame);
        slot1.setAnchorX(10);
        slot1.setPosition(30, 128);
        slot1.setAnchorY(equipIds[0]);
        slot1.setSubtitle(EquipData.lookupName(equipIds[0]));
        slot1.setColor(-1222, textColor);
        slot1.setOffset(90, 127);
        scene.addElement(slot1);
        Group slot2;
        (slot2 = new Group()).setFrame(headIcon, 0, 8, 25, 13);
        slot2.setFrame(cellFrame);
        slot2.setAnchorX(11);
        slot2.setPosition(30, 153);
        slot2.setAnchorY(equipIds[1]);
        slot2.setSubtitle(EquipData.lookupName(equipIds[1]));
        slot2.setColor(-1222, textColor);
        slot2.setOffset(90, 152);
        scene.addElement(slot2);
        Group slot3;
        (slot3 = new Group()).setFrame(headIcon, 0, 9, 25, 13);
        slot3.setFrame(cellFrame);
        slot3.setAnchorX(12);
        slot3.setPosition(30, 178);
        slot3.setAnchorY(equipIds[2]);
        slot3.setSubtitle(EquipData.lookupName(equipIds[2]));
        slot3.setColor(-1222, textColor);
        slot3.setOffset(90, 177);
        scene.addElement(slot3);
        Group slot4;
        (slot4 = new Group()).setFrame(headIcon, 0, 10, 25, 13);
        slot4.setFrame(cellFrame);
        slot4.setAnchorX(13);
        slot4.setPosition(30, 203);
        slot4.setAnchorY(equipIds[3]);
        slot4.setSubtitle(EquipData.lookupName(equipIds[3]));
        slot4.setColor(-1222, textColor);
        slot4.setOffset(90, 202);
        scene.addElement(slot4);
        Group slot5;
        (slot5 = new Group()).setFrame(headIcon, 0, 11, 25, 13);
        slot5.setFrame(cellFrame);
        slot5.setAnchorX(14);
        slot5.setPosition(30, 228);
        slot5.setAnchorY(equipIds[4]);
        slot5.setSubtitle(EquipData.lookupName(equipIds[4]));
        slot5.setColor(-1222, textColor);
        slot5.setOffset(90, 227);
        scene.addElement(slot5);
        // The first pair of links forms a closed loop: slot1's neighbours are slot5 and slot2, and
        // slot5 leads back to slot1. The second pair stays null, so these rows have no links in
        // the direction the main bar uses.
        slot1.setParts(slot5, slot2, null, null);
        slot2.setParts(slot1, slot3, null, null);
        slot3.setParts(slot2, slot4, null, null);
        slot4.setParts(slot3, slot5, null, null);
        slot5.setParts(slot4, slot1, null, null);
        scene.setFocus(slot1);
        listPanel.setListener(this);

        menuPanel = new app.menu2.MenuScreen();
        // menuPanel is filled once here, and openSystemMenu clears and refills it on each visit to
        // the system screen, so the save rows reflect the latest slots.
        menuPanel.showSaveSlots(MainGame.saveManager, 74);
        menuPanel.setListener(this);

        // cellBackground and frameBackground are separate FrameSkin objects made from frameSkin
        // and dialogSkin. paint uses them alongside the shared skins.
        cellBackground = new FrameSkin(MainGame.frameSkin);
        frameBackground = new FrameSkin(MainGame.dialogSkin);
    }

    /**
     * Prepares a fresh opening of the menu. It clears directEntry, rereads the party so the
     * screens show the current heroes, and restarts the slide-in at step 18. It then builds the
     * bar if needed and moves its focus to the first entry.
     */
    public final void reset() {
        directEntry = false;
        heroes = MainGame.getInstance().getRoles();
        scrolling = false;
        scrollOffset = 18;
        initMainPanel();
        // initMainPanel keeps the bar between visits, so without this call the focus would stay on
        // whatever entry was last chosen.
        mainPanel.focusAt(0);
        this.state = 0;
    }

    /**
     * Returns to the bar of state 0 and clears the three selector fields and description. The back
     * key of every sub-screen goes through here. The bar is built only on the first call, so later
     * calls keep its focus and scroll.
     */
    private void initMainPanel() {
        selectedHero = 0;
        selectedSlot = 0;
        lastHeroType = 0;
        if (mainPanel == null) {
            mainPanel = new app.menu2.MenuScreen();
            Scene panel = mainPanel;
            // baseY places the row 34 pixels above the bottom; with a screen height of 320, for
            // example, the icons sit at y 286 and the panel effect starts at 277.
            int baseY = RenroNex.Game.getScreenHeight() - 34;
            // The panel effect starts at x -136 and each icon has a negative x from -127 to -22,
            // in steps of 21. The whole bar begins off the left edge and only appears as update
            // scrolls it right toward effectW.
            panel.setEffect(MainGame.menuSkin, -136, baseY - 9, 136, 43, 2);
            Frame frame;
            (frame = new Frame()).setFill(-1186207, 2, 6, 17, 37);
            GameImage sheet = MainGame.textImage1;
            Group slot0;
            (slot0 = new Group()).setFrame(sheet, 0, 0, 13, 25);
            slot0.setFrame(frame);
            slot0.setAnchorX(0);
            slot0.setPosition(-127, baseY);
            panel.addElement(slot0);
            Group slot1;
            (slot1 = new Group()).setFrame(sheet, 1, 0, 13, 25);
            slot1.setFrame(frame);
            slot1.setAnchorX(1);
            slot1.setPosition(-106, baseY);
            panel.addElement(slot1);
            Group slot2;
            (slot2 = new Group()).setFrame(sheet, 2, 0, 13, 25);
            slot2.setFrame(frame);
            slot2.setAnchorX(2);
            slot2.setPosition(-85, baseY);
            panel.addElement(slot2);
            Group slot3;
            (slot3 = new Group()).setFrame(sheet, 3, 0, 13, 25);
            slot3.setFrame(frame);
            slot3.setAnchorX(3);
            slot3.setPosition(-64, baseY);
            panel.addElement(slot3);
            Group slot4;
            (slot4 = new Group()).setFrame(sheet, 4, 0, 13, 25);
            slot4.setFrame(frame);
            slot4.setAnchorX(4);
            slot4.setPosition(-43, baseY);
            panel.addElement(slot4);
            Group slot5;
            (slot5 = new Group()).setFrame(sheet, 5, 0, 13, 25);
            slot5.setFrame(frame);
            slot5.setAnchorX(5);
            slot5.setPosition(-22, baseY);
            panel.addElement(slot5);
            // Here the second pair of links forms a ring: slot0's neighbours are slot5 and slot1,
            // so moving past either end wraps around.
            slot0.setParts(null, null, slot5, slot1);
            slot1.setParts(null, null, slot0, slot2);
            slot2.setParts(null, null, slot1, slot3);
            slot3.setParts(null, null, slot2, slot4);
            slot4.setParts(null, null, slot3, slot5);
            slot5.setParts(null, null, slot4, slot0);
            panel.setFocus(slot0);
            mainPanel.setListener(this);
        }
        // Clearing description here keeps a stale text from a sub-screen from showing if a screen
        // is later entered without setting it.
        description = null;
        state = 0;
    }

    /**
     * Draws the screen for the current state. Every sub-screen first fills the display with
     * outerSkin through paintBackground; most then finish with the confirm and cancel icons drawn
     * near the bottom corners.
     */
    public final void paint(Graphics canvas) {
        switch (this.state) {
            case 0: {
                mainPanel.render(canvas);
                return;
            }
            case 1: {
                paintBackground(canvas);
                itemPanel.render(canvas);
                paintHeroIcon(canvas);
                // The first three status labels get 98-wide frameSkin boxes, offset 10 left and 4
                // up from each label. Labels from index 3 on get the 197-wide cellBackground boxes
                // drawn below.
                for (int i = 0; i < 3; i++) {
                    int x = statusPanel.getLabel(i).getX() - 10;
                    int y = statusPanel.getLabel(i).getY() - 4;
                    MainGame.frameSkin.draw(canvas, x, y, 98, 20);
                }
                // nameImage is loaded on first use and is not dropped by clearPanels, so later
                // visits reuse it.
                if (nameImage == null) {
                    nameImage = StringUtil.loadImage("/menu/name.png");
                }
                int x = statusPanel.getLabel(0).getX() - 10;
                int y = statusPanel.getLabel(0).getY() - 4;
                // nameImage holds one name per 13-pixel row. The 37 by 13 clip shows one row, and
                // moving the image up 13 * selectedHero picks the hero: for selectedHero 2 it is
                // drawn at y + 4 - 26.
                canvas.setClip(x + 52, y + 4, 37, 13);
                canvas.drawImage(nameImage, x + 52, y + 4 - 13 * selectedHero, 0);
                for (int i = 3; i < statusPanel.count(); i++) {
                    int cellX = statusPanel.getLabel(i).getX() - 10;
                    int cellY = statusPanel.getLabel(i).getY() - 4;
                    cellBackground.draw(canvas, cellX, cellY, 197, 20);
                }
                statusPanel.draw(canvas);
                canvas.drawImage(MainGame.confirmImage, 6, RenroNex.Game.getScreenHeight() - 10, 36);
                canvas.drawImage(MainGame.cancelImage, RenroNex.Game.getScreenWidth() - 6, RenroNex.Game.getScreenHeight() - 10, 40);
                return;
            }
            case 2: {
                paintBackground(canvas);
                // showingDetail is set when a slot is opened in onTrigger state 2. The hero
                // portrait, stat badges and ring are then replaced by a plain frame, and only the
                // filtered list and its description remain.
                if (showingDetail) {
                    frameBackground.draw(canvas, 20, 20, 200, 215);
                    MainGame.dialogSkin.draw(canvas, 20, 250, 200, 60);
                } else {
                    paintHeroIcon(canvas);
                    // In list mode each equipment row gets a 197-wide frameSkin box placed 10 left
                    // and 3 up from the row element.
                    for (int i = 0; i < subPanel.getCount(); i++) {
                        int x = subPanel.getElement(i).getX() - 10;
                        int y = subPanel.getElement(i).getY() - 3;
                        MainGame.frameSkin.draw(canvas, x, y, 197, 20);
                    }
                    for (int i = 0; i < statPanel.count(); i++) {
                        int x = statPanel.getLabel(i).getX() - 10;
                        int y = statPanel.getLabel(i).getY() - 3;
                        cellBackground.draw(canvas, x, y, 103, 20);
                    }
                    if (nameImage == null) {
                        nameImage = StringUtil.loadImage("/menu/name.png");
                    }
                    int x = statPanel.getLabel(0).getX() - 10;
                    int y = statPanel.getLabel(0).getY() - 4;
                    canvas.setClip(x + 55, y + 4, 37, 13);
                    canvas.drawImage(nameImage, x + 55, y + 4 - 13 * selectedHero, 0);
                    itemPanel.render(canvas);
                    statPanel.draw(canvas);
                }
                MainGame.dialogSkin.draw(canvas, 20, 250, 200, 60);
                subPanel.render(canvas);
                // The description box sits over the dialogSkin area drawn just above, at 24, 254
                // with width 192, inside the 200 by 60 box at 20, 250.
                GraphicsUtil.drawScrollingText(canvas, description, 24, 254, 192, 0, 3, -1);
                // popupPanel here is the level warning that onTrigger opens when an equip fails,
                // drawn last so it covers the list.
                if (popupPanel != null) {
                    popupPanel.render(canvas);
                }
                canvas.drawImage(MainGame.confirmImage, 6, RenroNex.Game.getScreenHeight() - 10, 36);
                canvas.drawImage(MainGame.cancelImage, RenroNex.Game.getScreenWidth() - 6, RenroNex.Game.getScreenHeight() - 10, 40);
                return;
            }
            case 3: {
                paintBackground(canvas);
                paintHeroIcon(canvas);
                // State 3 frames the spell list area at y 125 to 245. The scroll arrows below sit
                // at 118 and 245, just outside its top and bottom edges.
                frameBackground.draw(canvas, 20, 125, 200, 120);
                MainGame.dialogSkin.draw(canvas, 20, 250, 200, 60);
                itemPanel.render(canvas);
                for (int i = 0; i < statPanel.count(); i++) {
                    int x = statPanel.getLabel(i).getX() - 10;
                    int y = statPanel.getLabel(i).getY() - 3;
                    cellBackground.draw(canvas, x, y, 103, 20);
                }
                if (nameImage == null) {
                    nameImage = StringUtil.loadImage("/menu/name.png");
                }
                int x = statPanel.getLabel(0).getX() - 10;
                int y = statPanel.getLabel(0).getY() - 4;
                canvas.setClip(x + 55, y + 4, 37, 13);
                canvas.drawImage(nameImage, x + 55, y + 4 - 13 * selectedHero, 0);
                statPanel.draw(canvas);
                // subPanel is null when the chosen hero knows no spells. The list, arrows and
                // description are then skipped, and only the hero, stats and ring are drawn.
                if (subPanel != null) {
                    if (subPanel.getCount() > 0) {
                        Group first = subPanel.getElement(0);
                        // The up arrow is drawn when the first list entry is not enabled and the
                        // down arrow when the last one is not; the two tests are independent.
                        if (!first.isEnabled()) {
                            canvas.drawImage(MainGame.upImage, RenroNex.Game.getScreenWidth() / 2 - 8, 118, 0);
                        }
                        Group last = subPanel.getElement(subPanel.getCount() - 1);
                        if (!last.isEnabled()) {
                            canvas.drawImage(MainGame.downImage, RenroNex.Game.getScreenWidth() / 2 - 8, 245, 0);
                        }
                    }
                    subPanel.render(canvas);
                    GraphicsUtil.drawScrollingText(canvas, description, descX, descY, descWidth, 0, 3, -1);
                }
                // popupPanel in state 3 is the target chooser opened for a usable spell.
                // paintHeroBars adds each hero's HP and MP beside it.
                if (popupPanel != null) {
                    popupPanel.render(canvas);
                    paintHeroBars(canvas);
                }
                canvas.drawImage(MainGame.confirmImage, 6, RenroNex.Game.getScreenHeight() - 10, 36);
                canvas.drawImage(MainGame.cancelImage, RenroNex.Game.getScreenWidth() - 6, RenroNex.Game.getScreenHeight() - 10, 40);
                return;
            }
            case 4: {
                paintBackground(canvas);
                frameBackground.draw(canvas, 20, 56, 200, 180);
                MainGame.dialogSkin.draw(canvas, 20, 250, 200, 60);
                // Each tab gets a 62 by 20 highlightSkin box, moved 18 left and 3 up from the tab
                // element, before the tabs themselves are drawn on top.
                for (int i = 0; i < itemPanel.getCount(); i++) {
                    MainGame.highlightSkin.draw(canvas, itemPanel.getElement(i).getX() - 18,
                            itemPanel.getElement(i).getY() - 3, 62, 20);
                }
                itemPanel.render(canvas);
                if (subPanel != null) {
                    if (subPanel.getCount() > 0) {
                        Group first = subPanel.getElement(0);
                        if (!first.isEnabled()) {
                            canvas.drawImage(MainGame.upImage, RenroNex.Game.getScreenWidth() / 2 - 8, 48, 0);
                        }
                        Group last = subPanel.getElement(subPanel.getCount() - 1);
                        if (!last.isEnabled()) {
                            canvas.drawImage(MainGame.downImage, RenroNex.Game.getScreenWidth() / 2 - 8, 238, 0);
                        }
                    }
                    subPanel.render(canvas);
                    GraphicsUtil.drawScrollingText(canvas, description, descX, descY, descWidth, 0, 3, -1);
                }
                if (popupPanel != null) {
                    popupPanel.render(canvas);
                    // When lookupPhysicCategory of the selected item returns 3, the target popup shows
                    // each hero's remaining lives instead of HP and MP bars.
                    if (PhysicData.lookupPhysicCategory(lastHeroType) != 3) {
                        paintHeroBars(canvas);
                    } else {
                        // This loop lays out one row per hero, 60 pixels apart, with the sprite at
                        // y 100 + j * 60 and two text lines at 70 and 90 + j * 60.
                        for (int j = 0; j < heroes.length; j++) {
                            if (heroes[j].getId() % 100 == Role.TYPE_ATTACK) {
                                if (heroSprite == null) {
                                    heroSprite = new Sprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png",
                                            null, null);
                                }
                                heroSprite.draw(canvas, 50, 100 + j * 60);
                            } else if (heroes[j].getId() % 100 == Role.TYPE_DEFEND) {
                                if (npcSprite1 == null) {
                                    npcSprite1 = new Sprite("/npcpic/a.sprite", "/npcpic/zxt.png", null, null);
                                }
                                npcSprite1.draw(canvas, 50, 100 + j * 60);
                            } else if (heroes[j].getId() % 100 == Role.TYPE_SPECIAL) {
                                if (npcSprite2 == null) {
                                    npcSprite2 = new Sprite("/npcpic/a.sprite", "/npcpic/zlj.png", null, null);
                                }
                                npcSprite2.draw(canvas, 50, 100 + j * 60);
                            }
                            canvas.setColor(-461387);
                            // Entry j of the popup is compared with its focus, so the popup's
                            // entries follow the order of heroes; the focused hero's text gets the
                            // second colour.
                            if (popupPanel.getFocus().equals(popupPanel.getElement(j))) {
                                canvas.setColor(-16372414);
                            }
                            canvas.drawString("剩余", 120, 70 + j * 60, 0);
                            canvas.drawString((new StringBuffer()).append("").append(heroes[j].getLives()).append("次")
                                    .toString(), 120, 90 + j * 60, 0);
                        }
                    }
                }
                // tipPanel is drawn after the popup, so the full-status message covers both the
                // list and the target chooser.
                if (tipPanel != null) {
                    tipPanel.render(canvas);
                }
                canvas.drawImage(MainGame.confirmImage, 6, RenroNex.Game.getScreenHeight() - 10, 36);
                canvas.drawImage(MainGame.cancelImage, RenroNex.Game.getScreenWidth() - 6, RenroNex.Game.getScreenHeight() - 10, 40);
                return;
            }
            case 5:
                paintDetail(canvas);
                return;
            case 6:
                paintMenu(canvas);
                // The note menu is drawn over the system screen only while noteShown is set;
                // update gives it all input during that time.
                if (noteShown) {
                    MainGame.noteMenu.render(canvas);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the task screen of state 5. With showingDetail set it shows one page of itemData: page
     * 0 shows name, requirement, hint, progress and reward, and any other detailIndex shows the
     * full description. Otherwise it draws the task list with its bands, arrows and popup.
     */
    private void paintDetail(Graphics canvas) {
        paintBackground(canvas);
        canvas.drawImage(MainGame.cancelImage, RenroNex.Game.getScreenWidth() - 6, RenroNex.Game.getScreenHeight() - 10, 40);
        if (showingDetail) {
            frameBackground.draw(canvas, 20, 30, 200, 33);
            MainGame.dialogSkin.draw(canvas, 20, 70, 200, 220);
            if (detailIndex != 0) {
                canvas.setClip(RenroNex.Game.getScreenWidth() / 2 - 28, 38, 56, 13);
                // One 13-pixel slice of textImage3 is shown as the page heading, centred over the
                // panel through the 56 by 13 clip.
                canvas.drawImage(MainGame.textImage3, RenroNex.Game.getScreenWidth() / 2, -27, 17);
                canvas.setColor(-9371679);
                canvas.resetClip();
                GraphicsUtil.drawWrappedText(canvas, itemData.getDescription(), 31, 84, 180, 0);
                // Page 1 draws only the left arrow and page 0 only the right one, which match the
                // two keys that update uses to set detailIndex.
                MainGame.leftArrowSprite.nextFrame();
                MainGame.leftArrowSprite.draw(canvas, 11, RenroNex.Game.getScreenHeight() / 2);
                return;
            }
            canvas.setColor(-3538956);
            canvas.drawString(itemData.getName(), RenroNex.Game.getScreenWidth() / 2, 35, 17);
            canvas.setColor(-9371679);
            canvas.drawString(itemData.getRequirement(), 89, 93, 0);
            GraphicsUtil.drawWrappedText(canvas, itemData.getHint(), 89, 116, 128, 0);
            int hintEnd;
            // hintEnd is the y of the last hint line. GraphicsUtil.lineCount is set by the
            // drawWrappedText call just above, so the two must stay in this order. With three
            // lines and a font height of 16, hintEnd is 116 + 32 = 148.
            int offset = hintEnd = 116 + (GraphicsUtil.lineCount - 1) * MainGame.font.getHeight();
            int[] requirements;
            // When the task has aims, each aim id packs two numbers as id / 100 and id % 100; an
            // aim of 1203 is checked as progressOf(12, 3). The line shows how many aims have
            // positive progress out of the total, such as 2/3.
            if ((requirements = itemData.getAim()).length != 0) {
                offset = hintEnd + 23;
                int completed = 0;
                for (int k = 0; k < requirements.length; k++) {
                    if (Task.progressOf(requirements[k] / 100, requirements[k] % 100) > 0) {
                        completed++;
                    }
                }
                canvas.drawString((new StringBuffer()).append("").append(completed).append("/")
                        .append(requirements.length).toString(), 89, offset, 0);
            } else if (itemData.getCount() != 0) {
                offset = hintEnd + 23;
                canvas.drawString((new StringBuffer()).append("").append(itemData.getProgress()).append("/")
                        .append(itemData.getCount()).toString(), 89, offset, 0);
            }
            int rewardY = offset + 23;
            canvas.drawString(itemData.getReward(), 89, rewardY, 0);
            // The row labels are slices of textImage3 cut out by 56 by 13 clips. Each is drawn
            // higher by a multiple of 13 to bring a different slice under the clip: 116 - 90 = 26
            // shows the slice two rows down. The progress label is drawn only when the progress
            // line exists.
            canvas.setClip(28, 93, 56, 13);
            canvas.drawImage(MainGame.textImage3, 28, 93, 0);
            canvas.setClip(28, 116, 56, 13);
            canvas.drawImage(MainGame.textImage3, 28, 90, 0);
            if (requirements.length != 0 || itemData.getCount() != 0) {
                canvas.setClip(28, offset, 56, 13);
                canvas.drawImage(MainGame.textImage3, 28, offset - 39, 0);
            }
            canvas.setClip(28, rewardY, 56, 13);
            canvas.drawImage(MainGame.textImage3, 28, rewardY - 52, 0);
            canvas.resetClip();
            MainGame.rightArrowSprite.nextFrame();
            MainGame.rightArrowSprite.draw(canvas, RenroNex.Game.getScreenWidth() - 11, RenroNex.Game.getScreenHeight() / 2);
        } else {
            // This reads subPanel.listTop and itemGap, so subPanel must already be set when state
            // 5 paints its list; openTaskList always sets it.
            for (int i = 0; i < 8; i++) {
                // Eight bands are drawn whatever the number of tasks, starting 32 above itemTop
                // and spaced by itemGap, each one text line plus 4 pixels high.
                MainGame.highlightSkin.draw(canvas, 20,
                        subPanel.itemTop - 32 + i * subPanel.itemGap, 200, StringUtil.lineHeight + 4);
            }
            if (subPanel != null) {
                // Here the up arrow tests element 1 instead of element 0 as in states 3 and 4, so
                // at least two elements are needed before any arrow can appear.
                if (subPanel.getCount() > 1) {
                    Group first = subPanel.getElement(1);
                    if (!first.isEnabled()) {
                        canvas.drawImage(MainGame.upImage, RenroNex.Game.getScreenWidth() / 2 - 8, 27, 0);
                    }
                    Group last = subPanel.getElement(subPanel.getCount() - 1);
                    if (!last.isEnabled()) {
                        canvas.drawImage(MainGame.downImage, RenroNex.Game.getScreenWidth() / 2 - 8, 276, 0);
                    }
                }
                subPanel.render(canvas);
            }
            if (popupPanel != null) {
                popupPanel.render(canvas);
            }
            // In list mode the confirm icon is added; the cancel icon drawn at the top of this
            // method appears in both modes.
            canvas.drawImage(MainGame.confirmImage, 6, RenroNex.Game.getScreenHeight() - 10, 36);
        }
    }

    /**
     * Draws the system screen of state 6. heroSprite, soundIcon and soundBar are used without null
     * checks, so openSystemMenu must have loaded them first. Tabs 0 and 1 show three save boxes;
     * tab 2 shows a dialog backdrop behind its option list.
     */
    private void paintMenu(Graphics canvas) {
        paintBackground(canvas);
        for (int i = 0; i < itemPanel.getCount(); i++) {
            MainGame.highlightSkin.draw(canvas, itemPanel.getElement(i).getX() - 18,
                    itemPanel.getElement(i).getY() - 3, 62, 20);
        }
        if (selectedHero != 2) {
            // Three 200 by 75 boxes are spaced 82 apart from y 56. The box at selectedSlot gets
            // the second fill colour; onTrigger keeps selectedSlot in step with the list focus.
            for (int i = 0; i < 3; i++) {
                int color = -7644068;
                if (selectedSlot == i) {
                    color = -204148;
                }
                canvas.setColor(color);
                canvas.fillRect(20, 56 + i * 82, 200, 75);
                canvas.setColor(-11986132);
                canvas.drawRect(20, 56 + i * 82, 200, 75);
                // A slot counts as used when its row text is not blank after trimming, the same
                // test the load branch of onTrigger uses before offering to load.
                if (!subPanel.getElement(i).getText().trim().equals("")) {
                    heroSprite.draw(canvas, 50, subPanel.getElement(i).getY() + 30);
                    canvas.setColor(-461387);
                    if (subPanel.getFocus().equals(subPanel.getElement(i))) {
                        canvas.setColor(-16372414);
                    }
                    // The name comes from heroes[0] of the current party, not from the save
                    // itself.
                    canvas.drawString(heroes[0].getName(), 40, subPanel.getElement(i).getY() + 35, 0);
                }
            }
        } else {
            MainGame.dialogSkin.draw(canvas, 20, 56, 200, 240);
        }
        itemPanel.render(canvas);
        subPanel.render(canvas);
        if (popupPanel != null) {
            popupPanel.render(canvas);
            // The volume bar is built from slices of soundIcon: a 7-pixel left cap, twelve 5-pixel
            // middle pieces from x 82, and a 2-pixel right cap at 142. The fill is clipped to
            // volume * 65 / 100 pixels, so 40 gives 26 and 100 gives 65, across eight soundBar
            // copies 9 pixels apart.
            if (volumeShown) {
                canvas.setClip(75, 140, 7, 12);
                canvas.drawImage(soundIcon, 75, 140, 0);
                for (int i = 0; i < 12; i++) {
                    canvas.setClip(82 + i * 5, 140, 5, 12);
                    canvas.drawImage(soundIcon, 80 + i * 5, 140, 0);
                }
                canvas.setClip(142, 140, 2, 12);
                canvas.drawImage(soundIcon, 135, 140, 0);
                canvas.setClip(77, 140, MainGame.volume * 65 / 100, 12);
                for (int i = 0; i < 8; i++) {
                    canvas.drawImage(soundBar, 77 + i * 9, 141, 0);
                }
                // The volume number is drawn right-aligned at x 160 with digits 7 by 9 cut from
                // numberImage.
                GraphicsUtil.drawDigitsRight(MainGame.numberImage, canvas, String.valueOf(MainGame.volume),
                        160, 141, 7, 9);
            }
        }
        canvas.drawImage(MainGame.confirmImage, 6, RenroNex.Game.getScreenHeight() - 10, 36);
        canvas.drawImage(MainGame.cancelImage, RenroNex.Game.getScreenWidth() - 6, RenroNex.Game.getScreenHeight() - 10, 40);
    }

    /**
     * Draws the portrait for heroes[selectedHero], chosen by getId() % 100. The three class images
     * are loaded on first use into separate fields; any other class value draws no portrait. The
     * side arrows appear only when there is more than one hero to switch between.
     */
    private void paintHeroIcon(Graphics canvas) {
        if (heroes[selectedHero].getId() % 100 == Role.TYPE_ATTACK) {
            if (warriorIcon == null) {
                warriorIcon = CharacterImages.loadCharacterImage(1);
            }
            canvas.drawImage(warriorIcon, 7, 134, 36);
        } else if (heroes[selectedHero].getId() % 100 == Role.TYPE_DEFEND) {
            if (mageIcon == null) {
                mageIcon = CharacterImages.loadCharacterImage(2);
            }
            canvas.drawImage(mageIcon, 7, 134, 36);
        } else if (heroes[selectedHero].getId() % 100 == Role.TYPE_SPECIAL) {
            if (heroClassIcon == null) {
                heroClassIcon = CharacterImages.loadCharacterImage(3);
            }
            canvas.drawImage(heroClassIcon, 7, 134, 36);
        }
        if (heroes.length > 1) {
            MainGame.rightArrowSprite.nextFrame();
            MainGame.rightArrowSprite.draw(canvas, RenroNex.Game.getScreenWidth() - 11, RenroNex.Game.getScreenHeight() / 2);
            MainGame.leftArrowSprite.nextFrame();
            MainGame.leftArrowSprite.draw(canvas, 11, RenroNex.Game.getScreenHeight() / 2);
        }
    }

    /**
     * Draws, for each hero, a class sprite with HP and MP bars and their numbers. Rows are 60
     * apart: the sprite is at 110 + i * 60, the HP bar at 70 and the MP bar at 90 + i * 60.
     */
    private void paintHeroBars(Graphics canvas) {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].getId() % 100 == Role.TYPE_ATTACK) {
                if (heroSprite == null) {
                    heroSprite = new Sprite("/syspic/zhujue1.sprite",
                            "/syspic/zhujue1.png", null, null);
                }
                heroSprite.draw(canvas, 50, 110 + i * 60);
            } else if (heroes[i].getId() % 100 == Role.TYPE_DEFEND) {
                if (npcSprite1 == null) {
                    npcSprite1 = new Sprite("/npcpic/b.sprite", "/npcpic/zxt.png",
                            null, null);
                }
                npcSprite1.draw(canvas, 50, 110 + i * 60);
            } else if (heroes[i].getId() % 100 == Role.TYPE_SPECIAL) {
                if (npcSprite2 == null) {
                    npcSprite2 = new Sprite("/npcpic/b.sprite", "/npcpic/zlj.png", null, null);
                }
                npcSprite2.draw(canvas, 50, 110 + i * 60);
            }
            // Bar widths scale the current value to the bar image width, multiplying before
            // dividing so integer division keeps precision. For example, HP 30 of 120 with a
            // 60-pixel bar gives 30 * 60 / 120 = 15 pixels.
            int mp = heroes[i].getMp() * MainGame.mpImage.getWidth() / heroes[i].getMaxMp();
            int hp = heroes[i].getHp() * MainGame.hpImage.getWidth() / heroes[i].getMaxHp();
            canvas.drawImage(MainGame.hmFrame, 87, 70 + i * 60 - 1, 0);
            canvas.setClip(88, 70 + i * 60, hp, 4);
            canvas.drawImage(MainGame.hpImage, 88, 70 + i * 60, 0);
            // The clip is reset to the full screen after each bar, so the next frame image and the
            // digits are not cut to the bar width.
            canvas.setClip(0, 0, RenroNex.Game.getScreenWidth(), RenroNex.Game.getScreenHeight());
            canvas.drawImage(MainGame.hmFrame, 87, 90 + i * 60 - 1, 0);
            canvas.setClip(88, 90 + i * 60, mp, 4);
            canvas.drawImage(MainGame.mpImage, 88, 90 + i * 60, 0);
            canvas.setClip(0, 0, RenroNex.Game.getScreenWidth(), RenroNex.Game.getScreenHeight());

            String hpText = (new StringBuffer()).append(heroes[i].getHp()).append("/").append(heroes[i].getMaxHp()).toString();
            String mpText = (new StringBuffer()).append(heroes[i].getMp()).append("/").append(heroes[i].getMaxMp()).toString();
            GraphicsUtil.drawDigits(MainGame.numberImage, canvas, hpText, 98, 76 + i * 60, 7, 9);
            GraphicsUtil.drawDigits(MainGame.numberImage, canvas, mpText, 98, 96 + i * 60, 7, 9);
        }
    }

    /**
     * Fills the whole screen with outerSkin; each sub-screen calls this first so nothing from the
     * map shows through.
     */
    private static void paintBackground(Graphics canvas) {
        int w = RenroNex.Game.getScreenWidth();
        int h = RenroNex.Game.getScreenHeight();
        MainGame.outerSkin.draw(canvas, 0, 0, w, h);
    }

    /**
     * Runs once per frame for the current state: it moves panels, passes keys to the panel that
     * has input, and handles the back key. A popup or tip, when open, takes input before the lists
     * beneath it.
     */
    public final void update() {
        switch (state) {
            case 0:
                // The slide-in step drops by 1 per frame with a floor of 1. From 18 the moves are
                // 17, 16 and so on down to 1, then 1 each frame, so the first 17 frames cover 153
                // pixels. Any overshoot past effectW is snapped back.
                if (mainPanel.getScrollX() < mainPanel.effectW) {
                    if (!scrolling) {
                        scrollOffset--;
                        if (scrollOffset <= 0) {
                            scrollOffset = 1;
                        }
                        mainPanel.scroll(scrollOffset, 0);
                    }
                } else {
                    if (mainPanel.getScrollX() != mainPanel.effectW) {
                        mainPanel.setScrollX(mainPanel.effectW);
                    }
                    if (!scrolling) {
                        // Input goes to the bar only once it has fully arrived. Any of the three
                        // keys tested starts the slide-out by setting scrolling and a step of 0.
                        if (!RenroNex.Game.isKeyPressed(524288) && !RenroNex.Game.isKeyPressed(4)
                                && !RenroNex.Game.isKeyPressed(262144)) {
                            mainPanel.handleInput();
                        } else if (!scrolling) {
                            scrolling = true;
                            scrollOffset = 0;
                        } else {
                            scrolling = false;
                        }
                    }
                }
                // This runs in the same frame the flag is set, so the first slide-out step is -1
                // and each frame moves one more pixel. After n frames the bar has moved n(n+1)/2
                // pixels back, for example 120 after 15.
                if (scrolling) {
                    scrollOffset--;
                    mainPanel.scroll(scrollOffset, 0);
                    if (mainPanel.getScrollX() < 0) {
                        // Once the scroll passes below 0 the menu returns to the map. clearPanels
                        // then puts the scroll back at 0 for the next slide-in.
                        MainGame.getInstance().returnToMap();
                        clearPanels();
                        mainPanel.setScrollX(0);
                    }
                }
                return;
            case 1:
                // The status screen has only the hero ring to drive. Back (524288) returns to the
                // bar without dropping the panels.
                itemPanel.handleInput();
                if (RenroNex.Game.isKeyPressed(524288)) {
                    initMainPanel();
                }
                return;
            case 2:
                // Only one of subPanel and popupPanel gets keys in a frame, so the level-warning
                // popup freezes the list until it is closed.
                if (popupPanel == null) {
                    subPanel.handleInput();
                } else {
                    popupPanel.handleInput();
                }
                if (!showingDetail) {
                    itemPanel.handleInput();
                    if (RenroNex.Game.isKeyPressed(524288)) {
                        initMainPanel();
                        TextTable.close();
                    }
                } else if (RenroNex.Game.isKeyPressed(524288)) {
                    if (popupPanel != null) {
                        popupPanel = null;
                    } else {
                        subPanel = listPanel;
                        description = EquipData.lookupDescription(heroes[selectedHero].getEquipSlots()[selectedSlot]);
                        showingDetail = false;
                    }
                }
                return;
            case 3:
                // While the target chooser is open, back closes it and also clears statusPanel,
                // which state 3 does not draw.
                if (popupPanel != null) {
                    popupPanel.handleInput();
                    if (RenroNex.Game.isKeyPressed(524288)) {
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                        statusPanel = null;
                    }
                } else {
                    itemPanel.handleInput();
                    if (subPanel != null) {
                        subPanel.handleInput();
                    }
                    // With no popup, back resets the spell list cursor, drops the list and returns
                    // to the bar; TextTable.close releases the lookups made for descriptions.
                    if (RenroNex.Game.isKeyPressed(524288)) {
                        if (subPanel != null) {
                            subPanel.resetCursor();
                            subPanel = null;
                        }
                        initMainPanel();
                        TextTable.close();
                    }
                }
                return;
            case 4:
                // An open tip blocks all other input and closes on either of the two keys tested;
                // the list and popup underneath stay as they were.
                if (tipPanel != null) {
                    if (RenroNex.Game.isKeyPressed(131136)) {
                        tipPanel = null;
                    } else if (RenroNex.Game.isKeyPressed(524288)) {
                        tipPanel = null;
                    }
                } else if (popupPanel != null) {
                    popupPanel.handleInput();
                    // popupPanel is checked again because handleInput can lead to onTrigger, which
                    // may already have set it to null when an item ran out.
                    if (RenroNex.Game.isKeyPressed(524288) && popupPanel != null) {
                        popupPanel.resetCursor();
                        popupPanel = null;
                    }
                } else {
                    itemPanel.handleInput();
                    if (subPanel != null) {
                        subPanel.handleInput();
                    }
                    if (RenroNex.Game.isKeyPressed(524288)) {
                        if (subPanel != null) {
                            subPanel.resetCursor();
                        }
                        initMainPanel();
                        TextTable.close();
                    }
                }
                return;
            case 5:
                if (popupPanel != null) {
                    if (RenroNex.Game.isKeyPressed(524288)) {
                        popupPanel = null;
                    } else if (RenroNex.Game.isKeyPressed(131136)) {
                        popupPanel = null;
                    }
                } else {
                    subPanel.handleInput();
                    // In the task list, these two keys pick the detail page at any time, and the
                    // same keys' arrows are drawn in paintDetail.
                    if (RenroNex.Game.isKeyPressed(32800)) {
                        detailIndex = 0;
                    } else if (RenroNex.Game.isKeyPressed(65664)) {
                        detailIndex = 1;
                    } else if (RenroNex.Game.isKeyPressed(524288)) {
                        // With directEntry set, back goes straight to the map instead of the main
                        // bar, and so does the key tested as 256.
                        if (directEntry) {
                            MainGame.getInstance().returnToMap();
                            clearPanels();
                        } else {
                            initMainPanel();
                        }
                    } else if (RenroNex.Game.isKeyPressed(256) && directEntry) {
                        MainGame.getInstance().returnToMap();
                        clearPanels();
                    }
                }
                return;
            case 6:
                // While the note menu is open it receives every frame. Once it reports state 12,
                // any key closes it; before that, only back does. Both paths drop popupPanel.
                if (noteShown) {
                    MainGame.noteMenu.update();
                    if (MainGame.noteMenu.getState() == 12) {
                        if (RenroNex.Game.isAnyKeyPressed()) {
                            noteShown = false;
                            popupPanel = null;
                            MainGame.noteMenu.clearState();
                        }
                        return;
                    }
                    if (RenroNex.Game.isKeyPressed(524288)) {
                        noteShown = false;
                        MainGame.noteMenu.clearState();
                        popupPanel = null;
                    }
                    return;
                }
                if (popupPanel != null) {
                    popupPanel.handleInput();
                    if (RenroNex.Game.isKeyPressed(524288) && popupPanel != null) {
                        popupPanel.resetCursor();
                        popupPanel = null;
                    }
                    // Volume keys act while held, one step per frame. The value is clamped to
                    // 0..100, and setVolume is called only while the new value stays inside the
                    // range.
                    if (volumeShown) {
                        if (RenroNex.Game.isKeyHeld(32800)) {
                            if (--MainGame.volume < 0) {
                                MainGame.volume = 0;
                                return;
                            }
                            MainGame.setVolume(MainGame.volume);
                            return;
                        }
                        if (RenroNex.Game.isKeyHeld(65664)) {
                            if (++MainGame.volume > 100) {
                                MainGame.volume = 100;
                            } else {
                                MainGame.setVolume(MainGame.volume);
                            }
                            // A volume of 1 here means it just rose from 0, so the current music
                            // is passed to playMusic.
                            if (MainGame.volume == 1) {
                                MainGame.playMusic(MainGame.getMusic());
                                return;
                            }
                        }
                    }
                    break;
                }
                itemPanel.handleInput();
                subPanel.handleInput();
                // Back from the system screen always drops the sound images and heroSprite that
                // openSystemMenu loaded. With directEntry set it then goes back to the map instead
                // of the bar.
                if (RenroNex.Game.isKeyPressed(524288)) {
                    if (directEntry) {
                        MainGame.getInstance().returnToMap();
                        clearPanels();
                        soundIcon = null;
                        soundBar = null;
                        heroSprite = null;
                        return;
                    }
                    soundIcon = null;
                    soundBar = null;
                    heroSprite = null;
                    initMainPanel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles panel events for the current state. From how each state uses them: index 1 opens or
     * applies the chosen entry, 4 and 5 switch hero or tab, and 2 and 3 come with focus moves and
     * scrolling, carrying values of 100 and up. value is the id set on the element, such as an
     * anchor X, and count carries the entry's id (item, equipment, spell or task).
     */
    @Override
    public final void onTrigger(int index, int value, int count) {
        switch (state) {
            case 0:
                if (index == 1) {
                    // Values 0 to 5 are the anchor X ids of the six bar icons set in
                    // initMainPanel.
                    if (value == 0) { /* 角色属性 */
                        selectedHero = 0;
                        itemPanel = new app.menu2.MenuScreen();
                        itemPanel.buildRing(heroes);
                        itemPanel.setListener(this);
                        statusPanel = statusView;
                        statusPanel.setTexts(heroes[0].getStatusLines());
                        state = 1;
                    } else if (value == 1) { /* 装备 */
                        selectedHero = 0;
                        selectedSlot = 0;
                        itemPanel = new app.menu2.MenuScreen();
                        itemPanel.buildRing(heroes);
                        itemPanel.setListener(this);
                        statPanel = new InfoPanel();
                        statPanel.buildBadge(heroes[0]);
                        int[] equipIds = heroes[0].getEquipSlots();
                        subPanel = listPanel;
                        subPanel.showEquipment(heroes[0]);
                        subPanel.focusAt(0);
                        description = EquipData.lookupDescription(equipIds[0]);
                        this.showingDetail = false;
                        // lastHeroType stores the shown hero's id, so state 2 rebuilds the screen
                        // only when a hero with a different id is picked.
                        lastHeroType = heroes[0].getId();
                        this.state = 2;
                    } else if (value == 2) { /* 技能 */
                        selectedHero = 0;
                        selectedSlot = 0;
                        itemPanel = new app.menu2.MenuScreen();
                        itemPanel.buildRing(heroes);
                        itemPanel.setListener(this);
                        statPanel = new InfoPanel();
                        statPanel.buildBadge(heroes[0]);
                        // The spell list exists only when the hero has at least one spell;
                        // otherwise subPanel and description stay null and paint skips the list.
                        int[] spellIds = heroes[0].getDeck().toArray();
                        subPanel = null;
                        description = null;
                        if (spellIds.length > 0) {
                            subPanel = new app.menu2.MenuScreen();
                            subPanel.showSpells(spellIds);
                            subPanel.setListener(this);
                            subPanel.enableKeyRepeat(1);
                            description = SpellLevel.loadDescription(spellIds[0]);
                        }
                        state = 3;
                    } else if (value == 3) { /* 物品 */
                        selectedHero = 0;
                        selectedSlot = 0;
                        itemPanel = new app.menu2.MenuScreen();
                        Scene tabs = itemPanel;
                        GameImage image = MainGame.textImage2;
                        Frame frame;
                        (frame = new Frame()).setEffect(MainGame.menuSkin, 20, 8, 65, 29);
                        Group tab1;
                        (tab1 = new Group()).setFrame(image, 0, 0, 25, 13);
                        tab1.setAnchorX(0);
                        tab1.setPosition(38, 28);
                        tab1.setFrame(frame);
                        tabs.addElement(tab1);
                        Group tab2;
                        (tab2 = new Group()).setFrame(image, 0, 1, 25, 13);
                        tab2.setAnchorX(1);
                        tab2.setPosition(108, 28);
                        tab2.setFrame(frame);
                        tabs.addElement(tab2);
                        Group tab3;
                        (tab3 = new Group()).setFrame(image, 0, 2, 25, 13);
                        tab3.setAnchorX(2);
                        tab3.setPosition(178, 28);
                        tab3.setFrame(frame);
                        tabs.addElement(tab3);
                        tab1.setParts(null, null, tab3, tab2);
                        tab2.setParts(null, null, tab1, tab3);
                        tab3.setParts(null, null, tab2, tab1);
                        tabs.setFocus(tab1);
                        itemPanel.setListener(this);
                        int[] itemIds = MainGame.itemStore.getSecondKeys();
                        String[] tmp = GraphicsUtil.toStrings(MainGame.itemStore.getSecondCounts());
                        subPanel = null;
                        description = null;
                        if (itemIds.length > 0) {
                            subPanel = new app.menu2.MenuScreen();
                            subPanel.showSelectableList(0, itemIds, tmp, 7);
                            subPanel.setListener(this);
                            subPanel.enableKeyRepeat(1);
                            description = PhysicData.lookupPhysicNote(itemIds[0]);
                        }
                        state = 4;
                    } else if (value == 4) { /* 任务 */
                        openTaskList();
                    } else if (value == 5) { /* 系统 */
                        openSystemMenu();
                    }
                }
                return;
            case 1:
                // Only a change to another hero rebuilds the status lines. Every ring element is
                // disabled and then the focused one re-enabled, so only the current hero is
                // marked.
                if ((index == 4 || index == 5) && value != selectedHero) {
                    selectedHero = value;
                    for (int i = 0; i < itemPanel.getCount(); i++) {
                        itemPanel.getElement(i).disable();
                    }
                    itemPanel.getFocus().enable();
                    statusPanel.setTexts(heroes[value].getStatusLines());
                }
                return;
            case 2:
                if (index == 4 || index == 5) {
                    // Only values 0 to 2 are accepted, and nothing changes when the picked hero's
                    // id equals lastHeroType. Switching always goes back to slot 0 and that slot's
                    // description.
                    if ((value == 0 || value == 1 || value == 2) && lastHeroType != heroes[value].getId()) {
                        for (int i = 0; i < heroes.length; i++) {
                            itemPanel.getElement(i).disable();
                        }
                        itemPanel.getFocus().enable();
                        statPanel.setTexts(heroes[value].getStatusLines());
                        int[] equipIndices = heroes[value].getEquipSlots();
                        subPanel.showEquipment(heroes[value]);
                        subPanel.focusAt(0);
                        description = EquipData.lookupDescription(equipIndices[0]);
                        lastHeroType = heroes[value].getId();
                        selectedHero = value;
                        selectedSlot = 0;
                    }
                } else if (index == 2 || index == 3) {
                    // Focus moves in the slot list (10 to 19) or onto the unequip entry (99) only
                    // change the text. In the filtered list, values 100 to 200 also scroll it by
                    // value - 100.
                    if (value >= 10 && value < 20 || value == 99) {
                        if (value == 99) {
                            description = "卸下当前装备";
                        } else {
                            description = EquipData.lookupDescription(count);
                        }
                    } else if (value >= 100 && value <= 200) {
                        GraphicsUtil.scrollItems(subPanel, index, value - 100);
                        description = EquipData.lookupDescription(count);
                    }
                } else if (index == 1) {
                    if (value >= 10 && value < 20) {
                        selectedSlot = value - 10;
                        Role hero1 = heroes[selectedHero];
                        // Two passes over the store for this slot type use the same class test:
                        // one collects ids, the other their counts, so each label lines up with
                        // matchingIds. For example, ids a, b, c whose lookupClass values are the
                        // hero's class, 7 and 5 keep a and c.
                        int itemType = selectedSlot;
                        int[] equipIndices = MainGame.equipStore.getEquipIds(itemType);
                        int[] newEquipIndices = new int[0];
                        for (int i = 0; i < equipIndices.length; i++) {
                            int i1;
                            // An equipment id is kept when its lookupClass value equals the
                            // hero's class type (classId % 100), equals the hero's tier, or is 5,
                            // which this test accepts for every hero.
                            if ((i1 = EquipData.lookupClass(equipIndices[i])) == hero1.getId() % 100 || i1 == hero1.getTier() || i1 == 5) {
                                (newEquipIndices = GraphicsUtil.growArray(newEquipIndices, 1))[newEquipIndices.length - 1] = equipIndices[i];
                            }
                        }
                        int[] matchingIds = newEquipIndices;
                        Role hero3 = heroes[selectedHero];
                        int itemType3 = selectedSlot;
                        int[] allIds = MainGame.equipStore.getEquipIds(itemType3);
                        int[] counts = MainGame.equipStore.getEquipCounts(itemType3);
                        int[] newQuantities = new int[0];
                        for (int j = 0; j < counts.length; j++) {
                            int classId;
                            if ((classId = EquipData.lookupClass(allIds[j])) == hero3.getId() % 100 || classId == hero3.getTier() || classId == 5) {
                                int[] temp = newQuantities;
                                newQuantities = new int[newQuantities.length + 1];
                                for (int k = 0; k < temp.length; k++) {
                                    newQuantities[k] = temp[k];
                                }
                                newQuantities[temp.length] = counts[j];
                            }
                        }
                        String[] labels = GraphicsUtil.toStrings(newQuantities);
                        subPanel = new app.menu2.MenuScreen();
                        subPanel.showLabeledList(matchingIds, labels);
                        subPanel.setListener(this);
                        subPanel.enableKeyRepeat(1);
                        description = "卸下当前装备";
                        showingDetail = true;
                    } else if (value == 99) {
                        // Unequipping takes the id now in the selected slot and then shows
                        // listPanel again. description is left null until focus moves.
                        int toRemove = heroes[selectedHero].getEquipSlots()[selectedSlot];
                        heroes[selectedHero].unequip(toRemove);
                        subPanel = listPanel;
                        subPanel.showEquipment(heroes[selectedHero]);
                        description = null;
                        showingDetail = false;
                    } else if (value >= 100) {
                        // An entry is equipped only when the hero's level reaches the required level.
                        // Otherwise a message popup opens and the filtered list stays; value 30
                        // closes that popup.
                        if (heroes[selectedHero].getLevel() >= EquipData.lookupRequiredLevel(count)) {
                            // After equipping, the slot list is rebuilt from the hero's updated
                            // slots, and the description is that of the newly equipped id.
                            heroes[selectedHero].equip(count);
                            int[] eq = heroes[selectedHero].getEquipSlots();
                            subPanel = listPanel;
                            subPanel.showEquipment(heroes[selectedHero]);
                            description = EquipData.lookupDescription(eq[selectedSlot]);
                            showingDetail = false;
                        } else {
                            popupPanel = new app.menu2.MenuScreen();
                            popupPanel.showMessage("你的等级不够");
                            popupPanel.setListener(this);
                        }
                    } else if (value == 30) {
                        popupPanel = null;
                    }
                }
                return;
            case 3:
                if (index == 4 || index == 5) {
                    if (value == 0 || value == 1 || value == 2) {
                        for (int i = 0; i < heroes.length; i++) {
                            itemPanel.getElement(i).disable();
                        }
                        itemPanel.getFocus().enable();
                        statPanel.setTexts(heroes[value].getStatusLines());
                        int[] spells = heroes[value].getDeck().toArray();
                        subPanel = null;
                        description = null;
                        if (spells.length > 0) {
                            subPanel = new app.menu2.MenuScreen();
                            subPanel.showSpells(spells);
                            subPanel.setListener(this);
                            subPanel.enableKeyRepeat(1);
                            description = SpellLevel.loadDescription(spells[0]);
                        }
                        selectedHero = value;
                    }
                } else if (index == 3 || index == 2) {
                    if (value >= 100 && value <= 200) {
                        GraphicsUtil.scrollItems(subPanel, index, value - 100);
                        description = SpellLevel.loadDescription(count);
                    } else if (value >= 30 && value <= 40) {
                        // While the target chooser is open, focus moves (30 to 40) repaint its
                        // highlight. loadCellH of the spell in lastHeroType picks the highlight
                        // mode, and value - 30 is the target row.
                        int k = SpellLevel.loadCellH(lastHeroType);
                        popupPanel.applyHighlight(k, value - 30);
                    }
                } else if (index == 1) {
                    if (value >= 100) {
                        // 只有类型为 1xx 的魔法可以在菜单中使用
                        if (Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", String.valueOf(count), 4))
                                / 100 == 1) {
                            // The spell's loadCellH value sets the chooser's highlight mode.
                            // lastHeroType keeps the spell id for the cast that follows.
                            int k = SpellLevel.loadCellH(count);
                            popupPanel = new app.menu2.MenuScreen();
                            popupPanel.showTargets(heroes);
                            popupPanel.applyHighlight(k, 0);
                            popupPanel.setListener(this);
                            lastHeroType = count;
                        }
                    } else if (value >= 30 && value < 40
                            && heroes[selectedHero].getMp() >= SpellLevel.loadDuration(lastHeroType)) {
                        heroes[selectedHero].addMp(-SpellLevel.loadDuration(lastHeroType));
                        int k;
                        // Mode 1 heals the chosen hero by loadCount percent of max HP; maxHp 200
                        // with a count of 25 adds 50. Mode 2 heals the chosen hero and the next
                        // one, wrapping to index 0: with three heroes, value 32 heals heroes 2 and
                        // 0. Other modes heal every hero.
                        if ((k = SpellLevel.loadCellH(lastHeroType)) == 1) {
                            int lifeAmount = heroes[value - 30].getMaxHp()
                                    * SpellLevel.loadCount(lastHeroType) / 100;
                            heroes[value - 30].addHp(lifeAmount);
                        } else if (k == 2) {
                            int currentHeroIndex = value - 30;
                            int nextHeroIndex;
                            if ((nextHeroIndex = value - 30 + 1) >= heroes.length) {
                                nextHeroIndex = 0;
                            }
                            int lifeAmount = heroes[currentHeroIndex].getMaxHp()
                                    * SpellLevel.loadCount(lastHeroType) / 100;
                            heroes[currentHeroIndex].addHp(lifeAmount);
                            // With a single hero the next index wraps to that same hero, so this
                            // check keeps mode 2 from healing it twice.
                            if (heroes.length > 1) {
                                int nextAmount = heroes[nextHeroIndex].getMaxHp() * SpellLevel.loadCount(lastHeroType)
                                        / 100;
                                heroes[nextHeroIndex].addHp(nextAmount);
                            }
                        } else {
                            for (int ii = 0; ii < heroes.length; ii++) {
                                int lifeAmount = heroes[ii].getMaxHp()
                                        * SpellLevel.loadCount(lastHeroType) / 100;
                                heroes[ii].addHp(lifeAmount);
                            }
                        }
                    }
                }
                return;
            case 4:
                if (index == 4 || index == 5) {
                    // Each tab reloads its own list. Tab 0 uses the item store's second keys, tab
                    // 1 the equipment store, and tab 2 the plain keys. Tab 2 starts description as
                    // an empty string instead of null. selectedHero records the tab for the
                    // description lookups below.
                    if (value == 0) {
                        int[] itemIds = MainGame.itemStore.getSecondKeys();
                        String[] labels = GraphicsUtil.toStrings(MainGame.itemStore.getSecondCounts());
                        subPanel = null;
                        description = null;
                        if (itemIds.length > 0) {
                            subPanel = new app.menu2.MenuScreen();
                            subPanel.showSelectableList(0, itemIds, labels, 7);
                            subPanel.setListener(this);
                            subPanel.enableKeyRepeat(1);
                            description = PhysicData.lookupPhysicNote(itemIds[0]);
                        }
                        selectedHero = value;
                    } else if (value == 1) {
                        int[] itemIds = MainGame.equipStore.getEquipIds();
                        String[] labels = GraphicsUtil.toStrings(MainGame.equipStore.getEquipCounts());
                        subPanel = null;
                        description = null;
                        if (itemIds.length > 0) {
                            subPanel = new app.menu2.MenuScreen();
                            subPanel.showSelectableList(1, itemIds, labels, 7);
                            subPanel.setListener(this);
                            subPanel.enableKeyRepeat(1);
                            description = EquipData.lookupDescription(itemIds[0]);
                        }
                        selectedHero = value;
                    } else if (value == 2) {
                        int[] itemIds = MainGame.itemStore.getKeys();
                        String[] labels = GraphicsUtil.toStrings(MainGame.itemStore.getCounts());
                        subPanel = null;
                        description = "";
                        if (itemIds.length > 0) {
                            subPanel = new app.menu2.MenuScreen();
                            subPanel.showSelectableList(2, itemIds, labels, 7);
                            subPanel.setListener(this);
                            subPanel.enableKeyRepeat(1);
                            description = PhysicData.lookupTaskDescription(itemIds[0]);
                        }
                        selectedHero = value;
                    }
                } else if (index == 3 || index == 2) {
                    // Scroll events move the list by value - 100 and pick the description source
                    // for the current tab.
                    if (value >= 100) {
                        GraphicsUtil.scrollItems(subPanel, index, value - 100);
                        if (selectedHero == 0) {
                            description = PhysicData.lookupPhysicNote(count);
                        } else if (selectedHero == 1) {
                            description = EquipData.lookupDescription(count);
                        } else if (selectedHero == 2) {
                            description = PhysicData.lookupTaskDescription(count);
                        }
                    }
                } else if (index == 1 && selectedHero == 0) {
                    if (value >= 100) {
                        int kind = PhysicData.lookupPhysicKind(count);
                        popupPanel = new app.menu2.MenuScreen();
                        popupPanel.showTargets(heroes);
                        // Kind 9 items act on the whole party, so the chooser uses highlight mode
                        // 3; all other kinds use mode 1.
                        if (kind != 9) {
                            popupPanel.applyHighlight(1, 0);
                        } else {
                            popupPanel.applyHighlight(3, 0);
                        }
                        popupPanel.setListener(this);
                        lastHeroType = count;
                        selectedSlot = value - 400;
                    } else if (value >= 30 && value < 40) {
                        boolean fullStat = false;
                        int kind;
                        // An item is refused when it would change nothing. For kind 0 that is when
                        // HP is full, kind 2 when MP is full, kind 4 when both are full, and kind
                        // 9 when every hero has full HP. Any other kind is always allowed.
                        switch (kind = PhysicData.lookupPhysicKind(lastHeroType)) {
                            case 0:
                                if (heroes[value - 30].getHp() >= heroes[value - 30].getMaxHp()) {
                                    fullStat = true;
                                }
                                break;
                            case 2:
                                if (heroes[value - 30].getMp() >= heroes[value - 30].getMaxMp()) {
                                    fullStat = true;
                                }
                                break;
                            case 4:
                                if (heroes[value - 30].getHp() >= heroes[value - 30].getMaxHp() && heroes[value - 30].getMp() >= heroes[value - 30].getMaxMp()) {
                                    fullStat = true;
                                }
                                break;
                            case 9: {
                                fullStat = true;
                                for (int j = 0; j < heroes.length; j++) {
                                    if (heroes[j].getHp() < heroes[j].getMaxHp()) {
                                        fullStat = false;
                                    }
                                }
                            }
                                break;
                            default:
                                break;
                        }
                        if (!fullStat) {
                            if (kind == 9) {
                                for (int j = 0; j < heroes.length; j++) {
                                    heroes[j].applyEffect(lastHeroType);
                                }
                            } else {
                                heroes[value - 30].applyEffect(lastHeroType);
                            }
                            // One unit is used up and the labels are refreshed. When the stock
                            // reaches zero the chooser is closed and the list rebuilt from the
                            // remaining keys, with the description of the new first entry; an
                            // empty store leaves no list.
                            MainGame.itemStore.subtractSecond(lastHeroType, 1);
                            int[] itemIds = MainGame.itemStore.getSecondKeys();
                            String[] labels = GraphicsUtil.toStrings(MainGame.itemStore.getSecondCounts());
                            if (itemIds.length > 0) {
                                subPanel.setItemTexts(labels);
                            }
                            if (MainGame.itemStore.secondCountOf(lastHeroType) <= 0) {
                                if (popupPanel != null) {
                                    popupPanel.resetCursor();
                                    popupPanel = null;
                                }
                                subPanel = null;
                                description = null;
                                if (itemIds.length > 0) {
                                    subPanel = new app.menu2.MenuScreen();
                                    subPanel.showSelectableList(0, itemIds, labels, 6);
                                    subPanel.setListener(this);
                                    subPanel.enableKeyRepeat(1);
                                    description = PhysicData
                                            .lookupPhysicNote(MainGame.itemStore.getSecondKeys()[0]);
                                }
                            }
                        } else {
                            // A refused use opens tipPanel instead of using the item, and update
                            // closes it on either of its two keys.
                            tipPanel = new app.menu2.MenuScreen();
                            tipPanel.showMessage("人物此状态已满");
                            tipPanel.setListener(this);
                        }
                    }
                }
                return;
            case 5:
                if (index == 1) {
                    if (value >= 100) {
                        // Value 100 and up looks the task up by count; value 99 always opens task
                        // 0. Both show its description in a popup that update closes.
                        itemData = MainGame.taskLog.findTask(count);
                        popupPanel = new app.menu2.MenuScreen();
                        popupPanel.showMessage(itemData.getDescription());
                        popupPanel.setListener(this);
                    } else if (value == 99) {
                        itemData = MainGame.taskLog.findTask(0);
                        popupPanel = new app.menu2.MenuScreen();
                        popupPanel.showMessage(itemData.getDescription());
                        popupPanel.setListener(this);
                    }
                } else if ((index == 3 || index == 2) && value >= 100) {
                    GraphicsUtil.scrollItems(subPanel, index, value - 100);
                }
                return;
            case 6:
                // In the system screen selectedHero is the tab (0, 1 or 2) and selectedSlot the
                // save row. Tab changes are ignored while directEntry is set.
                if (index == 4 || index == 5) {
                    if (!directEntry) {
                        if (value == 0) {
                            subPanel = menuPanel;
                            subPanel.refreshSaveSlots(MainGame.saveManager);
                            subPanel.focusAt(0);
                            selectedHero = value;
                            selectedSlot = 0;
                        } else if (value == 1) {
                            subPanel = menuPanel;
                            subPanel.refreshSaveSlots(MainGame.saveManager);
                            subPanel.focusAt(0);
                            selectedHero = value;
                            selectedSlot = 0;
                        } else if (value == 2) {
                            // Tab 2 builds its option list here. The rows report 20 at y 130, 22
                            // at 160 and 21 at 190, so screen order and value order differ, and
                            // the same values select the popups further down.
                            subPanel = new app.menu2.MenuScreen();
                            Scene menu1 = subPanel;
                            FrameSkin panel;
                            (panel = new FrameSkin())
                                    .setPattern(new int[] { -1520010 }, -1520010);
                            int menuWidth = RenroNex.Game.getScreenWidth() / 2 - 12;
                            Frame frame1;
                            (frame1 = new Frame()).setEffect(panel, menuWidth - 22, 4, 196, 23);
                            Group group1;
                            (group1 = new Group()).setFrame(MainGame.textImage2, 0, 14, 25, 13);
                            group1.setAnchorX(20);
                            group1.setPosition(menuWidth, 130);
                            group1.setFrame(frame1);
                            menu1.addElement(group1);
                            int labelX = RenroNex.Game.getScreenWidth() / 2 - 24;
                            Frame frame2;
                            (frame2 = new Frame()).setEffect(panel, labelX - 22, 4, 196, 23);
                            Group group2;
                            (group2 = new Group()).setFrame(MainGame.textImage3, 0, 8, 49, 13);
                            group2.setAnchorX(22);
                            group2.setPosition(labelX, 160);
                            group2.setFrame(frame2);
                            menu1.addElement(group2);
                            Group group3;
                            (group3 = new Group()).setFrame(MainGame.textImage3, 0, 6, 49, 13);
                            group3.setAnchorX(21);
                            group3.setPosition(labelX, 190);
                            group3.setFrame(frame2);
                            menu1.addElement(group3);
                            group1.setParts(group3, group2, null, null);
                            group2.setParts(group1, group3, null, null);
                            group3.setParts(group2, group1, null, null);
                            menu1.setFocus(group1);
                            subPanel.setListener(this);
                            selectedHero = value;
                            selectedSlot = 0;
                        }
                    }
                } else if (index == 1) {
                    volumeShown = false;
                    if (value >= 10 && value < 20) {
                        // On tab 0 (save), slot 0 only shows a message. Other slots open a
                        // two-button popup (50 and 51) when MainGame.canArchive is set, and
                        // otherwise start the note menu's reward flow. On tab 1 (load), a used
                        // slot asks for confirmation and an empty one shows a message.
                        popupPanel = new app.menu2.MenuScreen();
                        if (selectedHero == 0) {
                            selectedSlot = value - 10;
                            if (selectedSlot == 0) {
                                popupPanel.showMessage("此为自动存档");
                            } else if (MainGame.canArchive) {
                                Scene panel = popupPanel;
                                GameImage image = MainGame.textImage2;
                                int buttonX = RenroNex.Game.getScreenWidth() / 2 - 12;
                                FrameSkin skin = new FrameSkin();
                                skin.setPattern(new int[] { -6077613, -1513321, -6077613 }, -16270);
                                panel.setEffect(skin, buttonX - 19, 145, 64, 54, 1);
                                Frame frame1;
                                (frame1 = new Frame()).setFill(-6077613, 17, 3, 59, 20);
                                Group group1;
                                (group1 = new Group()).setFrame(image, 0, 5, 25, 13);
                                group1.setAnchorX(50);
                                group1.setFrame(frame1);
                                group1.setPosition(buttonX, 155);
                                panel.addElement(group1);
                                Group group2;
                                (group2 = new Group()).setFrame(image, 0, 3, 25, 13);
                                group2.setAnchorX(51);
                                group2.setPosition(buttonX, 175);
                                group2.setFrame(frame1);
                                panel.addElement(group2);
                                group1.setParts(group2, group2, null, null);
                                group2.setParts(group1, group1, null, null);
                                panel.setFocus(group1);
                            } else {
                                noteShown = true;
                                MainGame.noteMenu.startReward();
                            }
                        } else if (selectedHero == 1) {
                            selectedSlot = value - 10;
                            if (!subPanel.getElement(selectedSlot).getText().trim().equals("")) {
                                popupPanel.showLoadConfirm();
                            } else {
                                popupPanel.showMessage("没有存档");
                            }
                        }
                        popupPanel.setListener(this);
                    } else if (value == 20) {
                        popupPanel = new app.menu2.MenuScreen();
                        Scene panel = popupPanel;
                        FrameSkin skin = new FrameSkin();
                        skin.setPattern(new int[] { -6077613, -1513321, -6077613 }, -16270);
                        // The volume popup has one invisible element with anchor 80; paintMenu
                        // draws the bar over it while volumeShown is set.
                        panel.setEffect(skin, 62, 127, 118, 37, 1);
                        Group group1;
                        (group1 = new Group()).setAnchorX(80);
                        panel.addElement(group1);
                        panel.setFocus(group1);
                        popupPanel.setListener(this);
                        // volumeShown marks the volume popup; paintMenu draws the bar, and
                        // update handles the volume keys, only while it is set. Command 80 clears
                        // it.
                        volumeShown = true;
                    } else if (value == 21) {
                        popupPanel = new app.menu2.MenuScreen();
                        Scene panel = popupPanel;
                        GameImage image = MainGame.textImage2;
                        int buttonX = RenroNex.Game.getScreenWidth() / 2 - 12;
                        FrameSkin skin = new FrameSkin();
                        skin.setPattern(new int[] { -6077613, -1513321, -6077613 }, -16270);
                        panel.setEffect(skin, buttonX - 19, 170, 64, 54, 1);
                        Frame frame1;
                        (frame1 = new Frame()).setFill(-6077613, 17, 3, 59, 20);
                        Group group1;
                        (group1 = new Group()).setFrame(image, 0, 5, 25, 13);
                        group1.setAnchorX(70);
                        group1.setPosition(buttonX, 180);
                        group1.setFrame(frame1);
                        panel.addElement(group1);
                        Group group2;
                        (group2 = new Group()).setFrame(image, 0, 15, 25, 13);
                        group2.setAnchorX(71);
                        group2.setPosition(buttonX, 200);
                        group2.setFrame(frame1);
                        panel.addElement(group2);
                        group1.setParts(group2, group2, null, null);
                        group2.setParts(group1, group1, null, null);
                        panel.setFocus(group1);
                        popupPanel.setListener(this);
                    } else if (value == 22) {
                        popupPanel = new app.menu2.MenuScreen();
                        Scene panel = popupPanel;
                        GameImage image = MainGame.textImage2;
                        int buttonX = RenroNex.Game.getScreenWidth() / 2 - 12;
                        FrameSkin skin = new FrameSkin();
                        skin.setPattern(new int[] { -6077613, -1513321, -6077613 }, -16270);
                        panel.setEffect(skin, buttonX - 19, 150, 64, 54, 1);
                        Frame frame1;
                        (frame1 = new Frame()).setFill(-6077613, 17, 3, 59, 20);
                        Group group1;
                        (group1 = new Group()).setFrame(image, 0, 16, 25, 13);
                        group1.setAnchorX(90);
                        group1.setPosition(buttonX, 160);
                        group1.setFrame(frame1);
                        panel.addElement(group1);
                        Group group2;
                        (group2 = new Group()).setFrame(image, 0, 17, 25, 13);
                        group2.setAnchorX(91);
                        group2.setPosition(buttonX, 180);
                        group2.setFrame(frame1);
                        panel.addElement(group2);
                        group1.setParts(group2, group2, null, null);
                        group2.setParts(group1, group1, null, null);
                        panel.setFocus(group1);
                        popupPanel.setListener(this);
                    } else if (value == 30) {
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                    } else if (value == 50) {
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                    } else if (value == 51) {
                        // Command 51 calls saveToSlot for the selected slot, refreshes the save
                        // rows, closes the popup, then passes that slot to saveGame.
                        MainGame.saveManager.saveToSlot(selectedSlot);
                        subPanel.refreshSaveSlots(MainGame.saveManager);
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                        MainGame.getInstance().getMap().saveGame(String.valueOf(selectedSlot));
                    } else if (value == 60) {
                        popupPanel = null;
                    } else if (value == 61) {
                        // Loading resets game state and script first, then reads the slot in
                        // saveManager and the map. It takes the map name from the slot and returns
                        // to the map before clearing the panels.
                        MainGame.resetState();
                        MainGame.clearScript(null);
                        MainGame.saveManager.loadSlot(selectedSlot);
                        MainGame.getInstance().getMap().loadGame(String.valueOf(selectedSlot));
                        MainGame.mapName = MainGame.saveManager.getSlotMapName(selectedSlot);
                        MainGame.getInstance().returnToMap();
                        clearPanels();
                    } else if (value == 80) {
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                        volumeShown = false;
                    } else if (value == 70) {
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                    } else if (value == 71) {
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                        // Command 71 clears the script and goes back to the title menu before the
                        // panels are dropped.
                        MainGame.clearScript(null);
                        MainGame.getInstance().resetToMenu();
                        clearPanels();
                    } else if (value == 90) {
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                        // Commands 90 and 91 close the popup and set BattleScene.mode to 3 or 2
                        // respectively; nothing else changes.
                        BattleScene.mode = 3;
                    } else if (value == 91) {
                        if (popupPanel != null) {
                            popupPanel.resetCursor();
                            popupPanel = null;
                        }
                        BattleScene.mode = 2;
                    }
                } else if (index == 2 || index == 3) {
                    // Focus moves in the save list update selectedSlot, so paintMenu highlights
                    // the same box before any slot is picked.
                    if (value >= 10 && value < 20) {
                        selectedSlot = value - 10;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the system screen on tab 0. It builds three tabs reporting 0 to 2 and reuses menuPanel
     * as the save list, cleared and refilled. It loads the sound images and the hero sprite that
     * paintMenu needs without null checks. Both the back key in update and clearPanels drop these
     * again.
     */
    public final void openSystemMenu() {
        selectedHero = 0;
        selectedSlot = 0;
        itemPanel = new app.menu2.MenuScreen();
        Scene panel = itemPanel;
        GameImage image = MainGame.textImage2;
        Frame frame;
        (frame = new Frame()).setEffect(MainGame.menuSkin, 20, 8, 65, 29);
        Group group1;
        (group1 = new Group()).setFrame(image, 0, 3, 25, 13);
        group1.setAnchorX(0);
        group1.setPosition(38, 28);
        group1.setFrame(frame);
        panel.addElement(group1);
        Group group2;
        (group2 = new Group()).setFrame(image, 0, 4, 25, 13);
        group2.setAnchorX(1);
        group2.setPosition(108, 28);
        group2.setFrame(frame);
        panel.addElement(group2);
        Group group3;
        (group3 = new Group()).setFrame(image, 0, 6, 25, 13);
        group3.setAnchorX(2);
        group3.setPosition(178, 28);
        group3.setFrame(frame);
        panel.addElement(group3);
        group1.setParts(null, null, group3, group2);
        group2.setParts(null, null, group1, group3);
        group3.setParts(null, null, group2, group1);
        panel.setFocus(group1);
        itemPanel.setListener(this);
        this.subPanel = menuPanel;
        this.subPanel.clear();
        this.subPanel.showSaveSlots(MainGame.saveManager, 74);
        this.subPanel.focusAt(0);
        soundIcon = StringUtil.loadImage("/menu/sound.png");
        soundBar = StringUtil.loadImage("/menu/soundBar.png");
        heroSprite = new Sprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
        noteShown = false;
        this.state = 6;
    }

    /**
     * Moves the tab focus and keeps selectedHero equal to it, which paintMenu uses to choose
     * between the save boxes and the tab 2 backdrop.
     */
    public final void selectTab(int index) {
        itemPanel.focusAt(index);
        selectedHero = index;
    }

    /**
     * Opens the task list directly. Each call builds a new list from the task log and starts on
     * page 0 of the detail view; the selector fields are left as they are.
     */
    public final void openTaskList() {
        this.subPanel = new app.menu2.MenuScreen();
        subPanel.showTasks(MainGame.taskLog);
        subPanel.enableKeyRepeat(1);
        subPanel.setListener(this);
        showingDetail = false;
        detailIndex = 0;
        state = 5;
    }

    /**
     * Returns the current screen number, 0 for the bar and 1 to 6 for the sub-screens.
     */
    public final int getState() {
        return state;
    }

    /**
     * Drops the sub-screen panels and every lazily loaded icon and sprite; the paint code loads
     * them again on demand. mainPanel is kept but set back to scroll 0 for the next slide-in.
     * listPanel, menuPanel and statusView, built once in the constructor, are left as they are.
     */
    private void clearPanels() {
        if (itemPanel != null) {
            itemPanel.resetCursor();
            itemPanel = null;
        }
        subPanel = null;
        if (popupPanel != null) {
            popupPanel.resetCursor();
            popupPanel = null;
        }
        statusPanel = null;
        statPanel = null;
        // mainPanel is never set to null, so the next reset only refocuses it; putting the scroll
        // at 0 makes the next opening slide in from off-screen.
        mainPanel.setScrollX(0);
        // nameImage is not in this list, so it stays loaded across openings.
        soundIcon = null;
        soundBar = null;
        warriorIcon = null;
        mageIcon = null;
        heroClassIcon = null;
        heroSprite = null;
        npcSprite1 = null;
        npcSprite2 = null;
    }
}
