/*
 * Runs an in-game menu as a state machine kept in `state`. State 0 is a row of six icon buttons
 * that slides in from the left; states 1 to 6 are sub-screens opened from it. update() polls keys
 * and feeds the screen that has focus. That screen reports choices back through
 * handleInput(action, buttonId, value), because this object is set as the listener on every
 * MenuScreen it builds. render() then draws whatever the current state holds. The fields
 * characterList (tab row), activeMenu (list), popup, selected and subSelected are shared by all
 * states and rebuilt on each entry. open() must run first, since it loads the label images and
 * frames that releaseResources() later drops.
 */
package game.menu;

import RenroNex.Image;
import RenroNex.ImageLoader;
import RenroNex.Sprite;
import game.EquipDb;
import game.IconTable;
import game.Level;
import game.PartyMember;
import frame.BackgroundFrame;
import hero.HeroDetail;
import app.ui.menu.MenuScreen;
import app.ui.menu.StatusScreen;
import settings.Difficulty;
import widget.Button;
import widget.CommandListener;
import widget.Container;
import widget.ItemFrame;

/**
 * Main in-game menu controller.
 * Manages the menu state machine, rendering, and all sub-screens.
 */
public final class GameMenu implements CommandListener {

    /**
     * Current screen: 0 is the main row, 1 status, 2 equipment, 3 magic, 4 items, 5 detail list, 6
     * save, load and settings. render, update and handleInput all switch on it, and resetMenu puts
     * it back to 0.
     */
    private int state;
    private MenuScreen mainMenu;
    /**
     * Per-update step, in pixels, of the main row's slide. It is decremented on every update, so
     * on the way in it is a slowing speed (17, 16, ... down to a floor of 1). On the way out it
     * starts at 0 and grows more negative (-1, -2, ...), so the row speeds up as it leaves.
     */
    private int slideOffset;
    /**
     * Becomes true once one of the close keys is pressed in state 0. From then on, every update
     * moves the row left until its offset drops below zero.
     */
    private boolean sliding;

    // Overlaid popups
    private MenuScreen popup;

    // Tab row shown at top (party members or categories)
    private MenuScreen characterList;
    // Active list menu
    private MenuScreen activeMenu;


    /**
     * Cleared by open(). When true, key 524288 in states 5 and 6 hands control back through
     * loadState instead of returning to state 0. In state 6 it also turns off the tab-switch
     * branch of handleInput.
     */
    public boolean inGame;

    // Party references
    private PartyMember[] party;
    /**
     * Frame pieces of the volume slider. openOptions loads them, drawPartyPanel draws them, and
     * they are nulled again when state 6 is left.
     */
    private Image soundIcon;
    /**
     * Fill image of the volume slider; drawn up to eight times and clipped to the current volume.
     */
    private Image soundBarIcon;

    // Shared frames
    private BackgroundFrame slotFrame;
    /**
     * Panel frame made in open() from Game.panelFrame. releaseResources releases it and sets it to
     * null, so the sub-screens that draw it need open() to run again first.
     */
    private BackgroundFrame bgFrame;
    // Portrait images
    private Image portraitType1;
    private Image portraitType2;
    private Image portraitType3;
    /**
     * Built lazily by drawPartyStats or the items popup, and built eagerly by openOptions.
     * drawPartyPanel draws it without a null check, so state 6 depends on openOptions having set
     * it.
     */
    private Sprite heroSprite;
    private Sprite npcSprite1;
    private Sprite npcSprite2;
    /**
     * Index inside the current list: the equipment slot (0-4) in state 2, or the save slot in
     * state 6. It is reset to 0 whenever the tab changes.
     */
    private int subSelected;
    /**
     * Holds a different thing in each state. In state 2 it is the role code of the member shown,
     * so picking the same member tab again does nothing. In state 3 it is the chosen spell id, and
     * in state 4 the chosen item id. These are kept between opening the target popup and
     * confirming a target.
     */
    private int lastCardId;
    /**
     * Index of the current tab: the party member in states 1-3, the item category in state 4, the
     * save/load/settings tab in state 6. In state 5 it takes the chosen entry's value. render also
     * uses it to pick the row of the name banner (13 * selected).
     */
    private int selected;
    /**
     * In state 2, true while the choice list for one equipment slot replaces the slot list. In
     * state 5, true while one entry's detail page is shown.
     */
    private boolean showingDetail;
    /**
     * Page of the state 5 detail view: 0 is the summary with skill counts, 1 is the info text.
     * update switches it with keys 32800 and 65664.
     */
    private int detailTab;
    /**
     * True while the state 6 volume popup is open. It enables the slider drawing in drawPartyPanel
     * and the volume keys in update.
     */
    private boolean sliderOpen;

    // Full-bar warning popup
    private MenuScreen fullMessage;

    /**
     * Built once in the constructor for party[0]; state 1 reuses it as `portraits` instead of
     * making a new panel.
     */
    private StatusScreen statusPanel;

    /**
     * The five equipment slot buttons, built once in the constructor, with ids 10-14. State 2
     * makes it activeMenu again each time a slot's choice list closes, after calling setMember on
     * it to refresh the labels.
     */
    private MenuScreen equipMenu;
    /**
     * Stat panel for the selected member in states 2 and 3. It is rebuilt on each entry, and its
     * portrait is swapped when the tab changes.
     */
    private StatusScreen partyPortraits;
    /**
     * State 1 panel. render frames its items 0-2 as small cards and items from index 3 on as wider
     * slots.
     */
    private StatusScreen portraits;
    /**
     * Save slot list shared by the save and load tabs of state 6. It is rebuilt by openOptions and
     * refreshed after each save.
     */
    private MenuScreen titleMenu;

    /**
     * While true, state 6 sends input only to Game.messageBox and draws it over the panel, until
     * it reports selection 12 with a select, or key 524288 is pressed.
     */
    private boolean confirmOpen;
    /**
     * Entry whose detail page state 5 draws. handleInput sets it before setting showingDetail,
     * because drawEquipPanel reads it without a null check.
     */
    private HeroDetail selectedHero;

    /**
     * Position and width of the hint box used by state 3 and the state 2 choice list; the other
     * hint boxes pass literal coordinates.
     */
    private int textX = 20;
    private int textY = 152;
    private int textWidth = 136;
    private Image nameBanner;      // player name banner image
    /**
     * Description shown under the active list. It is null when the list is empty, and it is
     * cleared by resetMenu so old text does not carry into the next screen.
     */
    private String hintText;

    /**
     * Builds the status panel and the five equipment slot buttons from party[0], then the save
     * list. It expects Game to hold at least one member, whose equip id array has at least five
     * entries, because indexes 0-4 are read directly.
     */
    public GameMenu() {
        party = Game.getInstance().getRoles();
        // Main status panel
        statusPanel = new StatusScreen();
        statusPanel.setMember(party[0]);
        // Equipment slots screen
        this.equipMenu = new MenuScreen();
        int slotFontColorA = -14804952;
        MenuScreen slots = equipMenu;
        PartyMember role0 = party[0];
        int dbIndex = 0;
        MenuScreen listScreen = slots;
        PartyMember role = role0;

        int[] equipIds = role.getEquipIds();
        Image slotSprite = Game.menuLabels;
        ItemFrame listVars = new ItemFrame();
        
        // All five slots share this one ItemFrame object, so they use the same highlight area
        // relative to each button.
        listVars.setArea(Game.highlightFrame, 13, 4, 153, 22);
        ItemFrame vars = listVars;
        
        int slotFontColorB = -1222;
        // Slot layout: button i sits at y = 72 + 21i, and its label sits 40 px to the right at y =
        // 69 + 21i. For example, slot 3 is at (24, 135) with its label at (64, 132).
        int labelY = 69;
        int slotX = 24;
        int slotY = 72;
        // i starts at dbIndex (0) and is set before each block. Slot k therefore gets id 10 + k
        // and equip id equipIds[k], and handleInput subtracts 10 to get the slot back.
        int i = dbIndex;

        // Slot 1 - frame 7
        Button slot0 = new Button();
        slot0.setSprite(slotSprite, 0, 7, 25, 13);
        slot0.setFrame(vars);
        slot0.setId(10 + i);
        slot0.setPosition(slotX, slotY + i * 21);
        // The button's value carries the equip id, so a focus move can look up the hint text with
        // EquipDb.getDescription(value).
        slot0.setValue(equipIds[i]);
        slot0.setLabel(EquipDb.getName(equipIds[i]));
        slot0.setColors(slotFontColorB, slotFontColorA);
        slot0.setLabelPos(slotX + 40, labelY + i * 21);
        listScreen.add(slot0);
        i = 1;

        // Slot 2 - frame 8
        Button slot1 = new Button();
        slot1.setSprite(slotSprite, 0, 8, 25, 13);
        slot1.setFrame(vars);
        slot1.setId(10 + i);
        slot1.setPosition(slotX, slotY + i * 21);
        slot1.setValue(equipIds[i]);
        slot1.setLabel(EquipDb.getName(equipIds[i]));
        slot1.setColors(slotFontColorB, slotFontColorA);
        slot1.setLabelPos(slotX + 40, labelY + i * 21);
        listScreen.add(slot1);
        i = 2;

        // Slot 3 - frame 9
        Button slot2 = new Button();
        slot2.setSprite(slotSprite, 0, 9, 25, 13);
        slot2.setFrame(vars);
        slot2.setId(10 + i);
        slot2.setPosition(slotX, slotY + i * 21);
        slot2.setValue(equipIds[i]);
        slot2.setLabel(EquipDb.getName(equipIds[i]));
        slot2.setColors(slotFontColorB, slotFontColorA);
        slot2.setLabelPos(slotX + 40, labelY + i * 21);
        listScreen.add(slot2);
        i = 3;

        // Slot 4 - frame 10
        Button slot3 = new Button();
        slot3.setSprite(slotSprite, 0, 10, 25, 13);
        slot3.setFrame(vars);
        slot3.setId(10 + i);
        slot3.setPosition(slotX, slotY + i * 21);
        slot3.setValue(equipIds[i]);
        slot3.setLabel(EquipDb.getName(equipIds[i]));
        slot3.setColors(slotFontColorB, slotFontColorA);
        slot3.setLabelPos(slotX + 40, labelY + i * 21);
        listScreen.add(slot3);
        i = 4;

        // Slot 5 - frame 11
        Button slot4 = new Button();
        slot4.setSprite(slotSprite, 0, 11, 25, 13);
        slot4.setFrame(vars);
        slot4.setId(10 + i);
        slot4.setPosition(slotX, slotY + i * 21);
        slot4.setValue(equipIds[i]);
        slot4.setLabel(EquipDb.getName(equipIds[i]));
        slot4.setColors(slotFontColorB, slotFontColorA);
        slot4.setLabelPos(slotX + 40, labelY + i * 21);
        listScreen.add(slot4);

        // Wire up button navigation
        slot0.setLinks(slot4, slot1, null, null);
        slot1.setLinks(slot0, slot2, null, null);
        slot2.setLinks(slot1, slot3, null, null);
        slot3.setLinks(slot2, slot4, null, null);
        slot4.setLinks(slot3, slot0, null, null);

        // Focus starts on slot 0, which matches the hint that handleInput sets from equipIds[0]
        // when state 2 opens.
        listScreen.setFocus(slot0);
        // Slot choices go to handleInput; the constructor only builds the list, and state 2
        // decides what a choice does.
        this.equipMenu.setListener(this);

        // Save slot list
        this.titleMenu = new MenuScreen();
        // Save rows are laid out from (45, 55); openOptions clears and rebuilds them with the same
        // origin.
        this.titleMenu.setSaveList(Game.saveList, 45, 55);
        this.titleMenu.setListener(this);
    }

    /**
     * Prepares the menu to be shown: it loads the two label images, makes the frames, reads the
     * party again, and restarts the slide-in. It must run before render draws any sub-state,
     * because those use slotFrame, bgFrame and the label images.
     */
    public final void open() {
        Game.statusLabels = ImageLoader.load("/menu/zi1.png");
        Game.captionLabels = ImageLoader.load("/menu/zi3.png");
        slotFrame = new BackgroundFrame(Game.cardFrame);
        bgFrame = new BackgroundFrame(Game.panelFrame);
        this.inGame = false;
        // Read again here, not only in the constructor, so a roster that changed since then is the
        // one listed.
        this.party = Game.getInstance().getRoles();
        this.sliding = false;
        // Starting step of 18 means the first move is 17 px. The moves then go 16, 15, ... down to
        // 1 (153 px in total) and stay at 1 per update until restX is reached.
        this.slideOffset = 18;
        this.resetMenu();
        // Focus goes back to the first icon on every open, whatever was chosen last time.
        mainMenu.setSelectedIndex(0);
        state = 0;
    }

    /**
     * Returns to state 0 and clears the selection fields. The main row is built only the first
     * time, so later calls keep the same buttons and their current offset.
     */
    private void resetMenu() {
        selected = 0;
        subSelected = 0;
        lastCardId = 0;

        if (mainMenu == null) {
            mainMenu = new MenuScreen();
            Container menu = mainMenu;
            // The icon row sits 34 px above the bottom of the screen; for example, on a
            // 208-px-high screen rowY is 174 and the backing frame starts at 165.
            int rowY = RenroNex.Screen.getHeight() - 34;
            // Placed fully off-screen to the left (x -136, width 136) so update can slide it in.
            // The buttons' x values are negative too, 21 px apart from -127 to -22.
            menu.placeAt(Game.highlightFrame, -136, rowY - 9, 136, 43, 2);

            ItemFrame iconFrame = new ItemFrame();
            iconFrame.setArea(-1186207, 2, 6, 17, 37);
            Image icons = Game.menuIcons;

            Button btn = new Button();
            btn.setSprite(icons, 0, 0, 13, 25);
            btn.setFrame(iconFrame);
            // Ids 0-5 are the buttonId values handleInput switches on in state 0.
            btn.setId(0);
            btn.setPosition(-127, rowY);
            menu.add(btn);

            Button btn2 = new Button();
            btn2.setSprite(icons, 1, 0, 13, 25);
            btn2.setFrame(iconFrame);
            btn2.setId(1);
            btn2.setPosition(-106, rowY);
            menu.add(btn2);

            Button btn3 = new Button();
            btn3.setSprite(icons, 2, 0, 13, 25);
            btn3.setFrame(iconFrame);
            btn3.setId(2);
            btn3.setPosition(-85, rowY);
            menu.add(btn3);

            Button btn4 = new Button();
            btn4.setSprite(icons, 3, 0, 13, 25);
            btn4.setFrame(iconFrame);
            btn4.setId(3);
            btn4.setPosition(-64, rowY);
            menu.add(btn4);

            Button btn5 = new Button();
            btn5.setSprite(icons, 4, 0, 13, 25);
            btn5.setFrame(iconFrame);
            btn5.setId(4);
            btn5.setPosition(-43, rowY);
            menu.add(btn5);

            Button btn6 = new Button();
            btn6.setSprite(icons, 5, 0, 13, 25);
            btn6.setFrame(iconFrame);
            btn6.setId(5);
            btn6.setPosition(-22, rowY);
            menu.add(btn6);

            // Wire cross-axis navigation for the 6 top-level menu buttons
            btn.setLinks(null, null, btn6, btn2);
            btn2.setLinks(null, null, btn, btn3);
            btn3.setLinks(null, null, btn2, btn4);
            btn4.setLinks(null, null, btn3, btn5);
            btn5.setLinks(null, null, btn4, btn6);
            btn6.setLinks(null, null, btn5, btn);
            menu.setFocus(btn);

            mainMenu.setListener(this);
        }

        // Cleared so the next sub-screen does not show the previous screen's description before it
        // sets its own.
        this.hintText = null;
        state = 0;
    }

    /**
     * Draws the current state. Every sub-state first paints the full backdrop, so nothing from the
     * main game shows through; state 0 draws only the sliding row over whatever is already on
     * screen.
     */
    public final void render(RenroNex.Graphics g) {
        switch (state) {
            case 0 -> mainMenu.draw(g);
            case 1 -> { // Status
                drawBackground(g);
                characterList.draw(g);
                drawSelectedPortrait(g);
                // The first three items get small 94-px card frames, each drawn 10 px left and 2
                // px above the item. Items from index 3 on get the wider 146-px slot frame drawn
                // in the loop further down.
                int i = 0;
                while (i < 3) {
                    int cardX = portraits.getItem(i).getX() - 10;
                    int cardY = portraits.getItem(i).getY() - 2;
                    Game.cardFrame.draw(g, cardX, cardY, 94, 18);
                    ++i;
                }
                if (nameBanner == null) {
                    nameBanner = ImageLoader.load("/menu/name.png");
                }
                int bannerX = portraits.getItem(0).getX() - 10;
                int bannerY = portraits.getItem(0).getY() - 4;
                // The clip is a 37x13 window. The banner image is a vertical strip of 13-px rows,
                // drawn shifted up by 13 * selected so the row for the selected member lands in
                // the window; for example, selected 2 draws it 26 px higher.
                g.setClip(bannerX + 52, bannerY + 4, 37, 13);
                g.drawImage(this.nameBanner, bannerX + 52, bannerY + 4 - 13 * selected, 0);
                for (int idx = 3; idx < portraits.count(); idx++) {
                    int slotX = portraits.getItem(idx).getX() - 10;
                    int slotY = portraits.getItem(idx).getY() - 2;
                    slotFrame.draw(g, slotX, slotY, 146, 18);
                }
                portraits.draw(g);
                // Soft-key icons are drawn 5 px in from the two lower corners; every sub-state
                // ends with this same pair.
                g.drawImage(Game.softKeyLeft, 5, RenroNex.Screen.getHeight() - 5, 36);
                g.drawImage(Game.softKeyRight, RenroNex.Screen.getWidth() - 5, RenroNex.Screen.getHeight() - 5, 40);
            }
            case 2 -> { // Equipment
                drawBackground(g);
                // In the choice-list view the slot panel and portraits are replaced by a large
                // frame for the list, with the hint box below it at y 150.
                if (showingDetail) {
                    bgFrame.draw(g, 10, 10, 156, 136);
                    Game.panelFrame.draw(g, 18, 150, 140, 60);
                    TextUtil.drawText(g, hintText, textX, textY, textWidth, 0, 3, -1);
                } else {
                    drawSelectedPortrait(g);
                    // A row frame goes behind each slot button, 10 px left and 3 px above the
                    // button, before the buttons themselves are drawn.
                    for (int i = 0; i < activeMenu.count(); i++) {
                        int x = activeMenu.getButton(i).getX() - 10;
                        int y = activeMenu.getButton(i).getY() - 3;
                        Game.rowFrame.draw(g, x, y, 146, 20);
                    }
                    for (int i = 0; i < partyPortraits.count(); i++) {
                        int x = partyPortraits.getItem(i).getX() - 10;
                        int y = partyPortraits.getItem(i).getY() - 3;
                        slotFrame.draw(g, x, y, 94, 20);
                    }
                    if (nameBanner == null) {
                        nameBanner = ImageLoader.load("/menu/name.png");
                    }
                    int bannerX = partyPortraits.getItem(0).getX() - 10;
                    int bannerY = partyPortraits.getItem(0).getY() - 4;
                    g.setClip(bannerX + 52, bannerY + 4, 37, 13);
                    g.drawImage(nameBanner, bannerX + 52, bannerY + 4 - 13 * selected, 0);
                    characterList.draw(g);
                    partyPortraits.draw(g);
                    Game.panelFrame.draw(g, 18, 175, 140, 40);
                    TextUtil.drawText(g, hintText, 20, 177, 136, 0, 2, -1);
                }
                // The list is drawn in both views, after its frames, so the highlight sits on top
                // of them.
                activeMenu.draw(g);
                // In state 2 the popup is only the level-too-low message, so it is drawn over
                // everything else.
                if (popup != null) {
                    popup.draw(g);
                }
                g.drawImage(Game.softKeyLeft, 5, RenroNex.Screen.getHeight() - 5, 36);
                g.drawImage(Game.softKeyRight, RenroNex.Screen.getWidth() - 5, RenroNex.Screen.getHeight() - 5, 40);
            }
            case 3 -> { // Magic
                drawBackground(g);
                drawSelectedPortrait(g);
                bgFrame.draw(g, 15, 74, 146, 70);
                Game.panelFrame.draw(g, 18, 150, 140, 60);
                characterList.draw(g);
                for (int i = 0; i < partyPortraits.count(); i++) {
                    int x = partyPortraits.getItem(i).getX() - 10;
                    int y = partyPortraits.getItem(i).getY() - 3;
                    slotFrame.draw(g, x, y, 94, 18);
                }
                if (nameBanner == null) {
                    nameBanner = ImageLoader.load("/menu/name.png");
                }
                int bannerX = partyPortraits.getItem(0).getX() - 10;
                int bannerY = partyPortraits.getItem(0).getY() - 4;
                g.setClip(bannerX + 52, bannerY + 4, 37, 13);
                g.drawImage(nameBanner, bannerX + 52, bannerY + 4 - 13 * selected, 0);
                partyPortraits.draw(g);
                // activeMenu is null when the member knows no spells; the list, scroll arrows and
                // hint are then all skipped.
                if (activeMenu != null) {
                    if (activeMenu.count() > 0) {
                        Button btn;
                        btn = activeMenu.getButton(0);
                        // If the first button is not visible, the list has scrolled down, so an up
                        // arrow is shown. The same test on the last button shows the down arrow.
                        if (!btn.isVisible()) {
                            g.drawImage(Game.scrollUp, RenroNex.Screen.getWidth() / 2 - 8, 68, 0);
                        }
                        btn = activeMenu.getButton(activeMenu.count() - 1);
                        if (!btn.isVisible()) {
                            g.drawImage(Game.scrollDown, RenroNex.Screen.getWidth() / 2 - 8, 144, 0);
                        }
                    }
                    activeMenu.draw(g);
                    TextUtil.drawText(g, hintText, textX, textY, textWidth, 0, 3, -1);
                }
                if (popup != null) {
                    popup.draw(g);
                    // Bars and portraits are drawn after the popup so HP and MP sit on top of the
                    // target picker.
                    drawPartyStats(g);
                }
                g.drawImage(Game.softKeyLeft, 5, RenroNex.Screen.getHeight() - 5, 36);
                g.drawImage(Game.softKeyRight, RenroNex.Screen.getWidth() - 5, RenroNex.Screen.getHeight() - 5, 40);
            }
            case 4 -> { // Items
                drawBackground(g);
                bgFrame.draw(g, 10, 38, 156, 106);
                Game.panelFrame.draw(g, 18, 150, 140, 60);
                // The three category tabs get 46-px row frames, offset the same way as the other
                // lists.
                for (int i = 0; i < characterList.count(); i++) {
                    int x = characterList.getButton(i).getX() - 10;
                    int y = characterList.getButton(i).getY() - 3;
                    Game.rowFrame.draw(g, x, y, 46, 20);
                }
                characterList.draw(g);
                if (activeMenu != null) {
                    if (activeMenu.count() > 0) {
                        Button btn;
                        btn = activeMenu.getButton(0);
                        if (!btn.isVisible()) {
                            g.drawImage(Game.scrollUp, RenroNex.Screen.getWidth() / 2 - 8, 32, 0);
                        }
                        btn = activeMenu.getButton(activeMenu.count() - 1);
                        if (!btn.isVisible()) {
                            g.drawImage(Game.scrollDown, RenroNex.Screen.getWidth() / 2 - 8, 143, 0);
                        }
                    }
                    activeMenu.draw(g);
                    TextUtil.drawText(g, hintText, 20, 152, 136, 0, 3, -1);
                }
                if (popup != null) {
                    popup.draw(g);
                    // Items of use kind 3 show each member's remaining charges instead of HP and
                    // MP bars. The member at the focused popup button is drawn in a second colour.
                    if (IconTable.getUseKind(lastCardId) != 3) {
                        drawPartyStats(g);
                    } else {
                        for (int i = 0; i < party.length; i++) {
                            if (party[i].getRoleCode() % 100 == PartyMember.ROLE_HERO) {
                                if (heroSprite == null) {
                                    heroSprite = new Sprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
                                }
                                heroSprite.draw(g, 40, 90 + i * 45);
                            } else if (party[i].getRoleCode() % 100 == PartyMember.ROLE_ALLY) {
                                if (npcSprite1 == null) {
                                    npcSprite1 = new Sprite("/npcpic/b.sprite", "/npcpic/zxt.png", null, null);
                                }
                                npcSprite1.draw(g, 40, 90 + i * 45);
                            } else if (party[i].getRoleCode() % 100 == PartyMember.ROLE_NPC) {
                                if (npcSprite2 == null) {
                                    npcSprite2 = new Sprite("/npcpic/b.sprite", "/npcpic/zlj.png", null, null);
                                }
                                npcSprite2.draw(g, 40, 90 + i * 45);
                            }
                            g.setColor(-461387);
                            // This pairs popup button i with party member i, so it expects the
                            // target popup to hold one button per member, in party order.
                            if (popup.getFocused().equals(popup.getButton(i))) {
                                g.setColor(-16372414);
                            }
                            // A fixed caption line, then the member's charge count followed by a
                            // fixed suffix, drawn where the HP and MP bars would be.
                            g.drawString("\u5269\u4f59", 68, 50 + i * 45, 0);
                            g.drawString("" + party[i].getCharges() + "\u6b21", 68, 70 + i * 45, 0);
                        }
                    }
                }
                // Drawn last so the full-state message covers the target popup beneath it.
                if (fullMessage != null) {
                    fullMessage.draw(g);
                }
                g.drawImage(Game.softKeyLeft, 5, RenroNex.Screen.getHeight() - 5, 36);
                g.drawImage(Game.softKeyRight, RenroNex.Screen.getWidth() - 5, RenroNex.Screen.getHeight() - 5, 40);
            }
            case 5 -> drawEquipPanel(g);
            case 6 -> {
                drawPartyPanel(g);
                // The confirm box is drawn over the panel only while confirmOpen is set; update
                // routes input to it at the same time.
                if (confirmOpen) {
                    Game.messageBox.draw(g);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Draws state 5. It shows either the detail page of selectedHero (tab 0 is the summary, tab 1
     * the info text) or the entry list over seven fixed row frames.
     */
    private void drawEquipPanel(RenroNex.Graphics g) {
        drawBackground(g);
        if (showingDetail) {
            bgFrame.draw(g, 10, 10, 156, 22);
            Game.panelFrame.draw(g, 10, 38, 156, 160);
            int skillsHeight = 0;
            int skillsY = 0;
            if (detailTab == 0) {
                g.setColor(-3538956);
                g.drawString(selectedHero.getName(), RenroNex.Screen.getWidth() / 2, 11, 17);
                g.setColor(-9371679);
                g.drawString(selectedHero.getTitle(), 76, 45, 0);
                TextUtil.drawText(g, selectedHero.getDesc(), 76, 68, 90, 0);
                // The description's height comes from TextUtil.lines after drawText, so the lines
                // after it move down as it wraps. For example, 3 lines with a 12-px font give 68 +
                // 24 = 92, a skill line at 115, and the extra line at 138. With no skill line,
                // extraY is 92 + 23.
                skillsY = skillsHeight = 68 + (TextUtil.lines - 1) * Game.textFont.getHeight();
                int[] skills = selectedHero.getSkills();
                if (skills.length != 0) {
                    skillsY = skillsHeight + 23;
                    int count = 0;
                    for (int i = 0; i < skills.length; i++) {
                        // Each skill entry packs two numbers as first * 100 + second (for example,
                        // 1203 becomes level(12, 3)); only entries with a positive level count
                        // toward the shown total.
                        if (HeroDetail.level(skills[i] / 100, skills[i] % 100) > 0) {
                            count++;
                        }
                    }
                    g.drawString("" + count + "/" + skills.length, 76, skillsY, 0);
                } else if (selectedHero.getMaxSkills() != 0) {
                    skillsY = skillsHeight + 23;
                    g.drawString("" + selectedHero.getSkillCount() + "/" + selectedHero.getMaxSkills(), 76, skillsY, 0);
                }
                int extraY = skillsY + 23;
                g.drawString(selectedHero.getExtra(), 76, extraY, 0);
                // captionLabels is a strip of 13-px rows, and each clip window shows one row by
                // shifting the image. The window at 45 shows row 0, the one at 68 with the image
                // at 42 shows row 2 (offset 26), and the skill line and extra line show rows 3 and
                // 4 (offsets 39 and 52).
                g.setClip(15, 45, 56, 13);
                g.drawImage(Game.captionLabels, 15, 45, 0);
                g.setClip(15, 68, 56, 13);
                g.drawImage(Game.captionLabels, 15, 42, 0);
                if (skills.length != 0 || selectedHero.getMaxSkills() != 0) {
                    g.setClip(15, skillsY, 56, 13);
                    g.drawImage(Game.captionLabels, 15, skillsY - 39, 0);
                }
                g.setClip(15, extraY, 56, 13);
                g.drawImage(Game.captionLabels, 15, extraY - 52, 0);
                g.resetClip();
                // The right arrow shows that page 1 can be reached; page 1 shows the left arrow
                // instead.
                Game.rightArrow.reset();
                Game.rightArrow.draw(g, RenroNex.Screen.getWidth() - 9, RenroNex.Screen.getHeight() / 2);
            } else {
                // The title on page 1 is row 5 of captionLabels: the window at y 12 minus the
                // image at -53 gives offset 65, which is 5 * 13.
                g.setClip(RenroNex.Screen.getWidth() / 2 - 28, 12, 56, 13);
                g.drawImage(Game.captionLabels, RenroNex.Screen.getWidth() / 2, -53, 17);
                g.resetClip();
                g.setColor(-9371679);
                TextUtil.drawText(g, selectedHero.getInfo(), 16, 40, 154, 0);
                g.resetClip();
                Game.leftArrow.reset();
                Game.leftArrow.draw(g, 9, RenroNex.Screen.getHeight() / 2);
            }
        } else {
            // Seven row frames are drawn whatever the list length, spaced by the list's rowSpacing
            // and starting one row above listTop.
            for (int i = 0; i < 7; i++) {
                Game.rowFrame.draw(g, 12,
                        activeMenu.listTop - activeMenu.rowSpacing + i * activeMenu.rowSpacing,
                        152, 20);
            }
            if (activeMenu != null) {
                // The up arrow is tied to button 1, not button 0, so it needs at least two
                // entries.
                if (activeMenu.count() > 1) {
                    Button btn;
                    btn = activeMenu.getButton(1);
                    if (!btn.isVisible()) {
                        g.drawImage(Game.scrollUp, RenroNex.Screen.getWidth() / 2 - 8, 7, 0);
                    }
                    btn = activeMenu.getButton(activeMenu.count() - 1);
                    if (!btn.isVisible()) {
                        g.drawImage(Game.scrollDown, RenroNex.Screen.getWidth() / 2 - 8, 195, 0);
                    }
                }
                activeMenu.draw(g);
            }
            if (popup != null) {
                popup.draw(g);
            }
        }
        g.drawImage(Game.softKeyLeft, 5, RenroNex.Screen.getHeight() - 5, 36);
        g.drawImage(Game.softKeyRight, RenroNex.Screen.getWidth() - 5, RenroNex.Screen.getHeight() - 5, 40);
    }

    /**
     * Draws state 6: the tab row, then three save-slot boxes for the save and load tabs, or a
     * plain panel for the settings tab. Popups and the volume slider go on top.
     */
    private void drawPartyPanel(RenroNex.Graphics g) {
        drawBackground(g);
        for (int i = 0; i < characterList.count(); i++) {
            int x = characterList.getButton(i).getX() - 10;
            int y = characterList.getButton(i).getY() - 3;
            Game.rowFrame.draw(g, x, y, 46, 20);
        }
        // For tabs 0 and 1, each of the three slot boxes is 49 px high at y 41 + rowSpacing * i.
        // The box at subSelected is filled in a second colour, and slots whose text is not blank
        // get the hero sprite.
        if (selected != 2) {
            for (int i = 0; i < 3; i++) {
                int color = -7644068;
                if (subSelected == i) color = -204148;
                g.setColor(color);
                g.fillRect(10, 41 + activeMenu.rowSpacing * i, 156, 49);
                g.setColor(-11986132);
                g.drawRect(10, 41 + activeMenu.rowSpacing * i, 156, 49);
                // Blank text after trimming marks an empty save slot, so no sprite is drawn there;
                // handleInput uses the untrimmed text to choose between a confirm and a message.
                if (!activeMenu.getButton(i).getText().trim().equals("")) {
                    heroSprite.draw(g, 30, activeMenu.getButton(i).getY() + 40);
                }
            }
        } else {
            Game.panelFrame.draw(g, 10, 41, 156, 160);
        }
        characterList.draw(g);
        activeMenu.draw(g);
        if (popup != null) {
            popup.draw(g);
            if (sliderOpen) {
                // Volume slider: frame pieces, filled bar clipped to the volume, then the number
                int x = popup.getX() + 10;
                int y = popup.getY() + 10;
                g.setClip(x, y, 7, 12);
                g.drawImage(soundIcon, x, y, 0);
                // The track is built from the sound image in pieces: a 7-px left cap, twelve 5-px
                // middle pieces, then a 2-px right cap at x + 67, so the track spans 69 px.
                for (int j = 0; j < 12; j++) {
                    g.setClip(x + 7 + j * 5, y, 5, 12);
                    g.drawImage(soundIcon, x + 5 + j * 5, y, 0);
                }
                g.setClip(x + 7 + 60, y, 2, 12);
                g.drawImage(soundIcon, x + 60, y, 0);
                // The filled width is volume * 65 / 100 with integer division; for example, volume
                // 50 gives 32 px and volume 100 gives 65 px. The eight fill images, 9 px apart,
                // are clipped to that width.
                g.setClip(x + 2, y, Game.volume * 65 / 100, 12);
                for (int j = 0; j < 8; j++) {
                    g.drawImage(soundBarIcon, x + 2 + j * 9, y + 1, 0);
                }
                // The volume number is right-aligned 18 px past the track's right cap.
                TextUtil.drawDigitsRight(Game.digitImage, g, String.valueOf(Game.volume),
                        x + 7 + 60 + 18, y + 1, 7, 9);
            }
        }
        g.drawImage(Game.softKeyLeft, 5, RenroNex.Screen.getHeight() - 5, 36);
        g.drawImage(Game.softKeyRight, RenroNex.Screen.getWidth() - 5, RenroNex.Screen.getHeight() - 5, 40);
    }

    /**
     * Draws one 45-px-high row per member: the sprite at y 90 + 45i, the HP bar at 50 + 45i, the
     * MP bar at 70 + 45i, and numbers 6 px under each bar. Sprites are built the first time a role
     * needs one and are kept until releaseResources.
     */
    private void drawPartyStats(RenroNex.Graphics g) {
        for (int i = 0; i < party.length; i++) {
            if (party[i].getRoleCode() % 100 == PartyMember.ROLE_HERO) {
                if (heroSprite == null) {
                    heroSprite = new Sprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
                }
                heroSprite.draw(g, 40, 90 + i * 45);
            } else if (party[i].getRoleCode() % 100 == PartyMember.ROLE_ALLY) {
                if (npcSprite1 == null) {
                    npcSprite1 = new Sprite("/npcpic/b.sprite", "/npcpic/zxt.png", null, null);
                }
                npcSprite1.draw(g, 40, 90 + i * 45);
            } else if (party[i].getRoleCode() % 100 == PartyMember.ROLE_NPC) {
                if (npcSprite2 == null) {
                    npcSprite2 = new Sprite("/npcpic/b.sprite", "/npcpic/zlj.png", null, null);
                }
                npcSprite2.draw(g, 40, 90 + i * 45);
            }
            // Bar width is the current value times the bar image width, divided by the maximum.
            // Multiplying first keeps the precision before the integer division; for example, 30
            // of 120 HP on a 40-px bar gives 10 px. Both maxima act as divisors, so they must be
            // positive.
            int mpWidth = party[i].getMp() * Game.mpBar.getWidth() / party[i].getMaxMp();
            int hpWidth = party[i].getHp() * Game.hpBar.getWidth() / party[i].getMaxHp();
            g.drawImage(Game.barFrame, 67, 50 + i * 45 - 1, 0);
            g.setClip(68, 50 + i * 45, hpWidth, 4);
            g.drawImage(Game.hpBar, 68, 50 + i * 45, 0);
            // The clip is reset to the full screen after each bar, so the next frame and text are
            // not cut to the 4-px bar window.
            g.setClip(0, 0, RenroNex.Screen.getWidth(), RenroNex.Screen.getHeight());
            g.drawImage(Game.barFrame, 67, 70 + i * 45 - 1, 0);
            g.setClip(68, 70 + i * 45, mpWidth, 4);
            g.drawImage(Game.mpBar, 68, 70 + i * 45, 0);
            g.setClip(0, 0, RenroNex.Screen.getWidth(), RenroNex.Screen.getHeight());
            String hpStr = party[i].getHp() + "/" + party[i].getMaxHp();
            String mpStr = party[i].getMp() + "/" + party[i].getMaxMp();
            TextUtil.drawDigits(Game.digitImage, g, hpStr, 68, 56 + i * 45, 7, 9);
            TextUtil.drawDigits(Game.digitImage, g, mpStr, 68, 76 + i * 45, 7, 9);
        }
    }

    /**
     * Left and right arrows are shown only when there is more than one member to switch to. The
     * portrait is clipped to 60x65 at (5, 5) and drawn 10 px left. It is chosen by roleCode % 100,
     * and each of the three kinds is loaded once and cached until releaseResources.
     */
    private void drawSelectedPortrait(RenroNex.Graphics g) {
        if (party.length > 1) {
            Game.rightArrow.reset();
            Game.rightArrow.draw(g, RenroNex.Screen.getWidth() - 9, RenroNex.Screen.getHeight() / 2);
            Game.leftArrow.reset();
            Game.leftArrow.draw(g, 9, RenroNex.Screen.getHeight() / 2);
        }
        g.setClip(5, 5, 60, 65);
        if (party[selected].getRoleCode() % 100 == PartyMember.ROLE_HERO) {
            if (portraitType1 == null) {
                portraitType1 = PortraitLoader.load(1);
            }
            g.drawImage(portraitType1, -10, 0, 0);
        } else if (party[selected].getRoleCode() % 100 == PartyMember.ROLE_ALLY) {
            if (portraitType2 == null) {
                portraitType2 = PortraitLoader.load(2);
            }
            g.drawImage(portraitType2, -10, 0, 0);
        } else if (party[selected].getRoleCode() % 100 == PartyMember.ROLE_NPC) {
            if (portraitType3 == null) {
                portraitType3 = PortraitLoader.load(3);
            }
            g.drawImage(portraitType3, -10, 0, 0);
        }
    }

    /**
     * Fills the whole screen with the backdrop frame; each sub-state calls this first so its
     * screen starts from a full repaint.
     */
    private static void drawBackground(RenroNex.Graphics g) {
        int w = RenroNex.Screen.getWidth();
        int h = RenroNex.Screen.getHeight();
        Game.backdrop.draw(g, 0, 0, w, h);
    }

    /**
     * Advances the current state once. It moves the main row, or passes input to whichever screen
     * has focus: the popup first, then the list and tab row. Key 524288 steps back out one level
     * at a time.
     */
    public final void update() {
        switch (state) {
            case 0 -> { // Main menu: slide in, then wait for input, then slide out
                // Slides in while the row is left of its rest position. The step never goes below
                // 1, so the row keeps moving until it reaches restX.
                if (mainMenu.getOffsetX() < this.mainMenu.restX) {
                    if (!this.sliding) {
                        --this.slideOffset;
                        if (this.slideOffset <= 0) {
                            this.slideOffset = 1;
                        }
                        this.mainMenu.moveBy(this.slideOffset, 0);
                    }
                } else {
                    // Snaps to restX exactly in case the last step went past it.
                    if (this.mainMenu.getOffsetX() != this.mainMenu.restX) {
                        this.mainMenu.setOffsetX(this.mainMenu.restX);
                    }
                    if (!this.sliding) {
                        if (RenroNex.Screen.isPressed(524288) || RenroNex.Screen.isPressed(4) || RenroNex.Screen.isPressed(262144)) {
                            if (!this.sliding) {
                                this.sliding = true;
                                // The step starts at 0, so the first decrement in the slide-out
                                // block gives a 1-px move left.
                                this.slideOffset = 0;
                            } else {
                                this.sliding = false;
                            }
                        } else {
                            // Once at rest with no close key pressed, the row handles its own
                            // navigation and calls handleInput when an icon is chosen.
                            this.mainMenu.update();
                        }
                    }
                }
                if (this.sliding) {
                    --this.slideOffset;
                    this.mainMenu.moveBy(this.slideOffset, 0);
                    // When the row has left the screen (offset below zero), control goes back to
                    // the game: loadState, then releaseResources. The offset is reset to 0 for the
                    // next open.
                    if (this.mainMenu.getOffsetX() < 0) {
                        Game.getInstance().loadState();
                        this.releaseResources();
                        this.mainMenu.setOffsetX(0);
                    }
                }
            }
            case 1 -> {
                characterList.update();
                // Key 524288 only goes back to state 0; the status screen has nothing to save.
                if (RenroNex.Screen.isPressed(524288)) {
                    resetMenu();
                }
            }
            case 2 -> {
                // While a popup is open it gets the input alone, so list focus cannot move
                // underneath it.
                if (popup == null) {
                    activeMenu.update();
                } else {
                    popup.update();
                }
                // In the slot view, the tab row can switch members, and key 524288 leaves for
                // state 0 and calls GameDb.flush. In the choice view, the first press closes an
                // open popup and the next press goes back to the slot list.
                if (!showingDetail) {
                    characterList.update();
                    if (RenroNex.Screen.isPressed(524288)) {
                        this.resetMenu();
                        GameDb.flush();
                    }
                } else if (RenroNex.Screen.isPressed(524288)) {
                    if (popup != null) {
                        popup = null;
                    } else {
                        activeMenu = this.equipMenu;
                        // Going back to the slots restores the hint for the slot that was opened,
                        // using the member's current equip id for it.
                        hintText = EquipDb.getDescription(party[selected].getEquipIds()[subSelected]);
                        showingDetail = false;
                    }
                }
            }
            case 3 -> {
                // Here the popup is the spell target picker; key 524288 closes it and drops the
                // status panel reference.
                if (popup != null) {
                    popup.update();
                    if (RenroNex.Screen.isPressed(524288)) {
                        if (popup != null) {
                            popup.close();
                            popup = null;
                        }
                        portraits = null;
                    }
                } else {
                    characterList.update();
                    if (activeMenu != null) {
                        activeMenu.update();
                    }
                    if (RenroNex.Screen.isPressed(524288)) {
                        // The spell list is closed and nulled before going back, so a later visit
                        // builds a fresh one.
                        if (activeMenu != null) {
                            activeMenu.close();
                            activeMenu = null;
                        }
                        this.resetMenu();
                        GameDb.flush();
                    }
                }
            }
            case 4 -> {
                // While the full-state message is up, either key only dismisses it, and all other
                // input is held back.
                if (fullMessage != null) {
                    if (RenroNex.Screen.isPressed(131136)) {
                        fullMessage = null;
                    } else if (RenroNex.Screen.isPressed(524288)) {
                        fullMessage = null;
                    }
                } else if (popup != null) {
                    popup.update();
                    if (RenroNex.Screen.isPressed(524288)) {
                        if (popup != null) {
                            popup.close();
                            popup = null;
                        }
                    }
                } else {
                    this.characterList.update();
                    if (this.activeMenu != null) {
                        this.activeMenu.update();
                    }
                    if (RenroNex.Screen.isPressed(524288)) {
                        if (this.activeMenu != null) {
                            this.activeMenu.close();
                        }
                        this.resetMenu();
                        GameDb.flush();
                    }
                }
            }
            case 5 -> {
                // In state 5 the popup is only an info message; either key removes it.
                if (popup != null) {
                    if (RenroNex.Screen.isPressed(524288)) {
                        popup = null;
                    } else if (RenroNex.Screen.isPressed(131136)) {
                        popup = null;
                    }
                } else {
                    activeMenu.update();
                    // Keys 32800 and 65664 choose the detail page; state 6 uses the same pair to
                    // change the volume.
                    if (RenroNex.Screen.isPressed(32800)) {
                        detailTab = 0;
                    } else if (RenroNex.Screen.isPressed(65664)) {
                        detailTab = 1;
                    } else if (RenroNex.Screen.isPressed(524288)) {
                        // From the title (inGame false), key 524288 goes back to state 0. In game
                        // it hands control back, and key 256 does the same there too.
                        if (inGame) {
                            Game.getInstance().loadState();
                            releaseResources();
                        } else {
                            resetMenu();
                        }
                    } else if (RenroNex.Screen.isPressed(256) && inGame) {
                        Game.getInstance().loadState();
                        releaseResources();
                    }
                }
            }
            case 6 -> {
                // The confirm box closes when it reports selection 12 and a select happens, or
                // when key 524288 is pressed. The popup is dropped with it in both cases.
                if (confirmOpen) {
                    Game.messageBox.update();
                    if (Game.messageBox.getSelection() == 12) {
                        if (RenroNex.Screen.isJustSelect()) {
                            confirmOpen = false;
                            Game.messageBox.reset();
                            popup = null;
                        }
                    } else if (RenroNex.Screen.isPressed(524288)) {
                        confirmOpen = false;
                        Game.messageBox.reset();
                        popup = null;
                    }
                } else {
                    if (popup != null) {
                        popup.update();
                        if (RenroNex.Screen.isPressed(524288)) {
                            if (popup != null) {
                                popup.close();
                                popup = null;
                            }
                        }
                        // The volume keys use isJustPressed, so one press moves the volume by one
                        // step. It is clamped to 0-100, and setVolume is called only for in-range
                        // values; for example, pressing down at 0 gives -1, which is reset to 0
                        // with no call.
                        if (sliderOpen) {
                            if (RenroNex.Screen.isJustPressed(32800)) {
                                --Game.volume;
                                if (Game.volume < 0) {
                                    Game.volume = 0;
                                } else {
                                    Game.setVolume(Game.volume);
                                }
                            } else if (RenroNex.Screen.isJustPressed(65664)) {
                                ++Game.volume;
                                if (Game.volume > 100) {
                                    Game.volume = 100;
                                } else {
                                    Game.setVolume(Game.volume);
                                }
                                // Rising from 0 to 1 restarts the current music.
                                if (Game.volume == 1) {
                                    Game.playMusic(Game.getMusic());
                                }
                            }
                        }
                    } else {
                        characterList.update();
                        activeMenu.update();
                        // Leaving state 6 drops the slider images and the hero sprite whether it
                        // returns to the game or to state 0; openOptions loads them again.
                        if (RenroNex.Screen.isPressed(524288)) {
                            if (inGame) {
                                Game.getInstance().loadState();
                                releaseResources();
                                soundIcon = null;
                                soundBarIcon = null;
                                heroSprite = null;
                            } else {
                                soundIcon = null;
                                soundBarIcon = null;
                                heroSprite = null;
                                resetMenu();
                            }
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Listener callback from every screen built here. As this code uses it, action 1 is a confirm,
     * actions 2 and 3 come with focus moves in a list (they drive scrollList and hint updates),
     * and actions 4 and 5 come with tab changes. buttonId ranges pick the meaning: 0-2 are tabs,
     * 10-19 are slots, 30-39 are popup targets, 99 is the remove entry, and 100 and up are list
     * entries, with value carrying the entry's id.
     */
    public final void handleInput(int action, int buttonId, int value) {
        switch (state) {
            case 0 -> {
                if (action == 1) {
                    // The ids match the six icons made in resetMenu.
                    if (buttonId == 0) { // Status
                        selected = 0;
                        characterList = new MenuScreen();
                        characterList.setPartyTabs(party);
                        characterList.setListener(this);
                        // The status screen reuses the panel built in the constructor instead of
                        // making one.
                        portraits = statusPanel;
                        portraits.setPortrait(party[0].getPortrait());
                        portraits.setLabels(Game.statusLabels);
                        this.state = 1;
                    } else if (buttonId == 1) { // Equipment
                        this.selected = 0;
                        subSelected = 0;
                        this.characterList = new MenuScreen();
                        this.characterList.setPartyTabs(this.party);
                        this.characterList.setListener(this);
                        this.partyPortraits = new StatusScreen();
                        this.partyPortraits.showMember(this.party[0]);
                        int[] equipIds = this.party[0].getEquipIds();
                        this.activeMenu = this.equipMenu;
                        this.activeMenu.setMember(this.party[0]);
                        this.activeMenu.setSelectedIndex(0);
                        this.hintText = EquipDb.getDescription(equipIds[0]);
                        this.showingDetail = false;
                        // The role code is stored so that choosing the same member's tab again
                        // does not rebuild the slot list.
                        this.lastCardId = this.party[0].getRoleCode();
                        this.state = 2;
                    } else if (buttonId == 2) { // Magic
                        this.selected = 0;
                        this.subSelected = 0;
                        this.characterList = new MenuScreen();
                        this.characterList.setPartyTabs(this.party);
                        this.characterList.setListener(this);
                        this.partyPortraits = new StatusScreen();
                        this.partyPortraits.showMember(this.party[0]);
                        int[] magicIds = this.party[0].getMagicBook().getIds();
                        this.activeMenu = null;
                        this.hintText = null;
                        // No spells means no list: activeMenu stays null and render and update
                        // skip it.
                        if (magicIds.length > 0) {
                            this.activeMenu = new MenuScreen();
                            this.activeMenu.setSkills(magicIds);
                            this.activeMenu.setListener(this);
                            this.activeMenu.setMode(1);
                            this.hintText = Level.getDescription(magicIds[0]);
                        }
                        this.state = 3;
                    } else if (buttonId == 3) { // Items
                        this.selected = 0;
                        this.subSelected = 0;
                        this.characterList = new MenuScreen();
                        // Three category tabs at x 20, 75 and 130, linked sideways in a ring.
                        // Their ids 0-2 become `selected` and choose the inventory, the equipment
                        // bag, or the key items.
                        Container container = this.characterList;
                        Image cursorSprite = Game.menuLabels;

                        ItemFrame itemFrame = new ItemFrame();
                        itemFrame.setArea(Game.highlightFrame, 14, 8, 53, 29);

                        Button btn0 = new Button();
                        btn0.setSprite(cursorSprite, 0, 0, 25, 13);
                        btn0.setId(0);
                        btn0.setPosition(20, 15);
                        btn0.setFrame(itemFrame);
                        container.add(btn0);

                        Button btn1 = new Button();
                        btn1.setSprite(cursorSprite, 0, 1, 25, 13);
                        btn1.setId(1);
                        btn1.setPosition(75, 15);
                        btn1.setFrame(itemFrame);
                        container.add(btn1);

                        Button btn2 = new Button();
                        btn2.setSprite(cursorSprite, 0, 2, 25, 13);
                        btn2.setId(2);
                        btn2.setPosition(130, 15);
                        btn2.setFrame(itemFrame);
                        container.add(btn2);

                        btn0.setLinks(null, null, btn2, btn1);
                        btn1.setLinks(null, null, btn0, btn2);
                        btn2.setLinks(null, null, btn1, btn0);
                        container.setFocus(btn0);

                        this.characterList.setListener(this);
                        int[] itemIds = Game.inventory.getItemIds();
                        String[] nameList = TextUtil.toStrings(Game.inventory.getItemCounts());
                        this.activeMenu = null;
                        this.hintText = null;
                        if (itemIds.length > 0) {
                            this.activeMenu = new MenuScreen();
                            this.activeMenu.setItemList(0, itemIds, nameList, 5);
                            this.activeMenu.setListener(this);
                            this.activeMenu.setMode(1);
                            this.hintText = IconTable.getDescription(itemIds[0]);
                        }
                        this.state = 4;
                    } else if (buttonId == 4) { // Detail list
                        // Opens the state 5 entry list.
                        this.openItemMenu();
                    } else if (buttonId == 5) { // Save, load and settings
                        // Opens the state 6 save, load and settings screen.
                        this.openOptions();
                    }
                }
            }
            case 1 -> {
                // Acts only when focus lands on a different tab. It clears every tab's highlight,
                // highlights the focused one, and swaps the portrait.
                if ((action == 4 || action == 5) && buttonId != this.selected) {
                    this.selected = buttonId;
                    for (int i = 0; i < this.characterList.count(); ++i) {
                        this.characterList.getButton(i).clearHighlight();
                    }
                    characterList.getFocused().highlight();
                    portraits.setPortrait(party[buttonId].getPortrait());
                }
            }
            case 2 -> {
                if (action != 4 && action != 5) {
                    if (action != 2 && action != 3) {
                        if (action == 1) {
                            // A slot id (10-19) opens that slot's choice list: only bag items for
                            // the slot that this member may wear, with owned counts.
                            if (buttonId >= 10 && buttonId < 20) {
                                this.subSelected = buttonId - 10;
                                PartyMember role2 = this.party[this.selected];
                                int slot = this.subSelected;
                                // Equipment for this slot that the member may wear
                                int[] slotIds = Game.equipBag.getIdsForSlot(slot);
                                int[] sameEquipIds = new int[0];
                                for (int i = 0; i < slotIds.length; ++i) {
                                    int typeIndex2 = EquipDb.getEquipRole(slotIds[i]);
                                    // An item is kept if its equip role equals the member's role
                                    // code % 100, the member's sub-role code, or 5.
                                    if (typeIndex2 == role2.getRoleCode() % 100
                                            || typeIndex2 == role2.getSubRoleCode() || typeIndex2 == 5) {
                                        sameEquipIds = TextUtil.grow(sameEquipIds, 1);
                                        sameEquipIds[sameEquipIds.length - 1] = slotIds[i];
                                    }
                                }
                                int[] exclusiveIds2 = sameEquipIds;

                                // A second pass applies the same filter to the counts, so they
                                // stay aligned by index with exclusiveIds2. For example, slot ids
                                // [a, b, c] where b is filtered out give ids [a, c] and counts
                                // [count a, count c].
                                PartyMember role3 = this.party[this.selected];
                                int[] equipArr = Game.equipBag.getIdsForSlot(slot);
                                int[] dbIds2 = Game.equipBag.getCountsForSlot(slot);
                                int[] sameCounts = new int[0];
                                for (int xcount = 0; xcount < dbIds2.length; xcount++) {
                                    int typeIndex3 = EquipDb.getEquipRole(equipArr[xcount]);
                                    if (typeIndex3 == role3.getRoleCode() % 100
                                            || typeIndex3 == role3.getSubRoleCode() || typeIndex3 == 5) {
                                        int[] before = sameCounts;
                                        sameCounts = new int[sameCounts.length + 1];
                                        for (int i = 0; i < before.length; ++i) {
                                            sameCounts[i] = before[i];
                                        }
                                        sameCounts[before.length] = dbIds2[xcount];
                                    }
                                }
                                String[] ownedNames3 = TextUtil.toStrings(sameCounts);

                                this.activeMenu = new MenuScreen();
                                this.activeMenu.setEquipChoices(exclusiveIds2, ownedNames3);
                                this.activeMenu.setListener(this);
                                this.activeMenu.setMode(1);
                                // The fixed hint that goes with the remove entry (id 99) is shown
                                // first; focus moves replace it.
                                this.hintText = "\u5378\u4e0b\u5f53\u524d\u88c5\u5907";
                                this.showingDetail = true;
                                break;
                            }
                            if (buttonId == 99) {
                                // The remove entry takes off whatever is in the open slot and
                                // returns to the slot list with its labels refreshed.
                                int equippedId = this.party[this.selected].getEquipIds()[this.subSelected];
                                this.party[this.selected].unequip(equippedId);
                                this.activeMenu = this.equipMenu;
                                this.activeMenu.setMember(this.party[this.selected]);
                                this.hintText = null;
                                this.showingDetail = false;
                                break;
                            }
                            // A choice entry (100 and up) is equipped only if the member's level
                            // meets the item's required level. Otherwise a message popup opens,
                            // and id 30 or key 524288 closes it.
                            if (buttonId >= 100) {
                                if (this.party[this.selected].getLevel() >= EquipDb.getRequiredLevel(value)) {
                                    this.party[this.selected].equip(value);
                                    int[] equipIds4 = this.party[this.selected].getEquipIds();
                                    this.activeMenu = this.equipMenu;
                                    this.activeMenu.setMember(this.party[this.selected]);
                                    this.hintText = EquipDb.getDescription(equipIds4[this.subSelected]);
                                    this.showingDetail = false;
                                    break;
                                }
                                this.popup = new MenuScreen();
                                this.popup.showMessage("\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f");
                                this.popup.setListener(this);
                                break;
                            }
                            if (buttonId == 30) {
                                popup = null;
                            }
                        }
                    } else {
                        // Focus moves over slots, or over the remove entry, only update the hint
                        // text.
                        if (buttonId >= 10 && buttonId < 20 || buttonId == 99) {
                            if (buttonId == 99) {
                                this.hintText = "\u5378\u4e0b\u5f53\u524d\u88c5\u5907";
                                break;
                            }
                            this.hintText = EquipDb.getDescription(value);
                            break;
                        }
                        // Focus moves over choice entries scroll the list to index buttonId - 100
                        // and show that item's description.
                        if (buttonId >= 100 && buttonId <= 200) {
                            TextUtil.scrollList(this.activeMenu, action, buttonId - 100);
                            this.hintText = EquipDb.getDescription(value);
                            break;
                        }
                    }
                } else if ((buttonId == 0 || buttonId == 1 || buttonId == 2)
                        && this.lastCardId != this.party[buttonId].getRoleCode()) {
                    // Every tab highlight is cleared, and then only the focused tab's highlight is
                    // restored.
                    for (int i = 0; i < this.party.length; ++i) {
                        this.characterList.getButton(i).clearHighlight();
                    }
                    this.characterList.getFocused().highlight();
                    this.partyPortraits.setPortrait(this.party[buttonId].getPortrait());
                    int[] equipIds = this.party[buttonId].getEquipIds();
                    this.activeMenu.setMember(this.party[buttonId]);
                    this.activeMenu.setSelectedIndex(0);
                    this.hintText = EquipDb.getDescription(equipIds[0]);
                    this.lastCardId = this.party[buttonId].getRoleCode();
                    this.selected = buttonId;
                    subSelected = 0;
                }
            }
            case 3 -> {
                if (action != 4 && action != 5) {
                    if (action != 3 && action != 2) {
                        if (action == 1) {
                            // A spell opens a target popup only when field 4 of its record in
                            // /gamedb/magic.db, divided by 100, equals 1; other spells do nothing
                            // here. Integer.parseInt throws if that field is not numeric.
                            if (buttonId >= 100) {
                                String key = String.valueOf(value);
                                if (Integer.parseInt(GameDb.lookup("/gamedb/magic.db", key, 4)) / 100 == 1) {
                                    int targetMode = Level.getTargetMode(value);
                                    this.popup = new MenuScreen();
                                    this.popup.setTargets(this.party);
                                    // The first targets are preselected from the spell's target
                                    // mode, starting at member 0.
                                    this.popup.selectTargets(targetMode, 0);
                                    this.popup.setListener(this);
                                    // Kept so the later target confirm (ids 30-39) knows which
                                    // spell to apply.
                                    this.lastCardId = value;
                                    break;
                                }
                            } else if (buttonId >= 30 && buttonId < 40
                                    && this.party[this.selected].getMp() >= Level.getMpCost(this.lastCardId)) {
                                // The MP cost is taken once before healing, and only when the
                                // caster has at least that much MP; otherwise the confirm does
                                // nothing.
                                this.party[this.selected].addMp(-Level.getMpCost(this.lastCardId));
                                int targetMode = Level.getTargetMode(this.lastCardId);
                                if (targetMode == 1) {
                                    // Mode 1 heals one target by a percentage of that target's own
                                    // max HP; for example, max HP 200 at 30% heals 60.
                                    int amount = this.party[buttonId - 30].getMaxHp() * Level.getHealPercent(this.lastCardId) / 100;
                                    this.party[buttonId - 30].heal(amount);
                                    break;
                                }
                                if (targetMode == 2) {
                                    // Target and the next member, wrapping around
                                    int first = buttonId - 30;
                                    int second = buttonId - 30 + 1;
                                    if (second >= this.party.length) {
                                        second = 0;
                                    }
                                    int amount = this.party[first].getMaxHp() * Level.getHealPercent(this.lastCardId) / 100;
                                    this.party[first].heal(amount);
                                    // The second heal is skipped in a party of one, because there
                                    // second wraps back to index 0, which is the first target. For
                                    // example, in a party of three, targeting index 2 also heals
                                    // index 0.
                                    if (this.party.length > 1) {
                                        int amount2 = this.party[second].getMaxHp() * Level.getHealPercent(this.lastCardId) / 100;
                                        this.party[second].heal(amount2);
                                    }
                                    break;
                                }
                                // Any other target mode heals every member by the percentage of
                                // each member's own max HP.
                                for (int i = 0; i < this.party.length; i++) {
                                    int amount = this.party[i].getMaxHp() * Level.getHealPercent(this.lastCardId) / 100;
                                    this.party[i].heal(amount);
                                }
                            }
                        }
                    } else {
                        if (buttonId >= 100 && buttonId <= 200) {
                            TextUtil.scrollList(this.activeMenu, action, buttonId - 100);
                            this.hintText = Level.getDescription(value);
                            break;
                        }
                        // A focus move inside the target picker reselects targets around the newly
                        // focused member.
                        if (buttonId >= 30 && buttonId <= 40) {
                            int targetMode = Level.getTargetMode(this.lastCardId);
                            this.popup.selectTargets(targetMode, buttonId - 30);
                            break;
                        }
                    }
                } else if (buttonId == 0 || buttonId == 1 || buttonId == 2) {
                    // A member tab change rebuilds the spell list for that member, or leaves it
                    // null if that member has none.
                    for (int i = 0; i < this.party.length; i++) {
                        this.characterList.getButton(i).clearHighlight();
                    }
                    this.characterList.getFocused().highlight();
                    this.partyPortraits.setPortrait(this.party[buttonId].getPortrait());
                    int[] magicIds = this.party[buttonId].getMagicBook().getIds();
                    this.activeMenu = null;
                    this.hintText = null;
                    if (magicIds.length > 0) {
                        this.activeMenu = new MenuScreen();
                        this.activeMenu.setSkills(magicIds);
                        this.activeMenu.setListener(this);
                        this.activeMenu.setMode(1);
                        this.hintText = Level.getDescription(magicIds[0]);
                    }
                    this.selected = buttonId;
                }
            }
            case 4 -> {
                if (action != 4 && action != 5) {
                    if (action != 3 && action != 2) {
                        // Only items in category 0 can be used; the other categories only show
                        // descriptions.
                        if (action == 1 && selected == 0) {
                            if (buttonId >= 100) {
                                int effect = IconTable.getEffect(value);
                                this.popup = new MenuScreen();
                                this.popup.setTargets(this.party);
                                // Items with effect 9 open the picker in target mode 3, and all
                                // other effects use mode 1.
                                if (effect != 9) {
                                    this.popup.selectTargets(1, 0);
                                } else {
                                    this.popup.selectTargets(3, 0);
                                }
                                this.popup.setListener(this);
                                lastCardId = value;
                                this.subSelected = buttonId - 400;
                                break;
                            }
                            if (buttonId >= 30 && buttonId < 40) {
                                // full = 1 means using the item would change nothing, so it is not
                                // used. Effect 0 checks HP, effect 2 checks MP, effect 4 needs
                                // both, and effect 9 is full only if every member has full HP.
                                // Other effects never count as full.
                                int full = 0;
                                int effect = IconTable.getEffect(lastCardId);
                                switch (effect) {
                                    case 0:
                                        if (this.party[buttonId - 30].getHp() >= this.party[buttonId - 30].getMaxHp()) {
                                            full = 1;
                                        }
                                        break;
                                    case 2:
                                        if (this.party[buttonId - 30].getMp() >= this.party[buttonId - 30].getMaxMp()) {
                                            full = 1;
                                        }
                                        break;
                                    case 4:
                                        if (this.party[buttonId - 30].getHp() >= this.party[buttonId - 30].getMaxHp()
                                                && this.party[buttonId - 30].getMp() >= this.party[buttonId - 30].getMaxMp()) {
                                            full = 1;
                                        }
                                        break;
                                    case 9:
                                        full = 1;
                                        for (int i = 0; i < this.party.length; ++i) {
                                            if (this.party[i].getHp() < this.party[i].getMaxHp()) {
                                                full = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (full == 0) {
                                    if (effect == 9) {
                                        // Effect 9 is applied to every member, but only one item
                                        // is removed afterwards.
                                        for (int i = 0; i < this.party.length; i++) {
                                            this.party[i].useItem(lastCardId);
                                        }
                                    } else {
                                        this.party[buttonId - 30].useItem(lastCardId);
                                    }
                                    Game.inventory.remove(lastCardId, 1);
                                    int[] itemIds2 = Game.inventory.getItemIds();
                                    String[] nameList3 = TextUtil.toStrings(Game.inventory.getItemCounts());
                                    // The counts are updated in place while the list still has
                                    // entries.
                                    if (itemIds2.length > 0) {
                                        this.activeMenu.setCounts(nameList3);
                                    }
                                    // When the last one of the item is gone, the picker closes and
                                    // the list is rebuilt without it, with the hint taken from the
                                    // new first item.
                                    if (Game.inventory.count(lastCardId) <= 0) {
                                        if (this.popup != null) {
                                            this.popup.close();
                                            this.popup = null;
                                        }
                                        this.activeMenu = null;
                                        this.hintText = null;
                                        if (itemIds2.length > 0) {
                                            this.activeMenu = new MenuScreen();
                                            this.activeMenu.setItemList(0, itemIds2, nameList3, 5);
                                            this.activeMenu.setListener(this);
                                            this.activeMenu.setMode(1);
                                            this.hintText = IconTable.getDescription(Game.inventory.getItemIds()[0]);
                                        }
                                    }
                                    break;
                                }
                                // Nothing was used; a message says the member is already full, and
                                // update dismisses it.
                                this.fullMessage = new MenuScreen();
                                this.fullMessage.showMessage("\u4eba\u7269\u6b64\u72b6\u6001\u5df2\u6ee1");
                                this.fullMessage.setListener(this);
                            }
                        }
                    } else if (buttonId >= 100) {
                        TextUtil.scrollList(this.activeMenu, action, buttonId - 100);
                        if (this.selected == 0) {
                            this.hintText = IconTable.getDescription(value);
                            break;
                        }
                        if (this.selected == 1) {
                            this.hintText = EquipDb.getDescription(value);
                            break;
                        }
                        if (this.selected == 2) {
                            this.hintText = IconTable.getKeyItemDescription(value);
                            break;
                        }
                    }
                } else {
                    // Switching category rebuilds the list from the matching store. An empty store
                    // leaves activeMenu and hintText null.
                    if (buttonId == 0) {
                        int[] itemIds = Game.inventory.getItemIds();
                        String[] nameList = TextUtil.toStrings(Game.inventory.getItemCounts());
                        this.activeMenu = null;
                        this.hintText = null;
                        if (itemIds.length > 0) {
                            this.activeMenu = new MenuScreen();
                            this.activeMenu.setItemList(0, itemIds, nameList, 5);
                            this.activeMenu.setListener(this);
                            this.activeMenu.setMode(1);
                            this.hintText = IconTable.getDescription(itemIds[0]);
                        }
                        this.selected = buttonId;
                        break;
                    }
                    if (buttonId == 1) {
                        int[] equipIds2 = Game.equipBag.getAllIds();
                        String[] nameList = TextUtil.toStrings(Game.equipBag.getAllCounts());
                        this.activeMenu = null;
                        this.hintText = null;
                        if (equipIds2.length > 0) {
                            this.activeMenu = new MenuScreen();
                            this.activeMenu.setItemList(1, equipIds2, nameList, 5);
                            this.activeMenu.setListener(this);
                            this.activeMenu.setMode(1);
                            this.hintText = EquipDb.getDescription(equipIds2[0]);
                        }
                        this.selected = buttonId;
                        break;
                    }
                    if (buttonId == 2) {
                        int[] keyIds = Game.inventory.getKeyItemIds();
                        String[] nameList = TextUtil.toStrings(Game.inventory.getKeyItemCounts());
                        this.activeMenu = null;
                        this.hintText = null;
                        if (keyIds.length > 0) {
                            this.activeMenu = new MenuScreen();
                            this.activeMenu.setItemList(2, keyIds, nameList, 5);
                            this.activeMenu.setListener(this);
                            this.activeMenu.setMode(1);
                            this.hintText = IconTable.getKeyItemDescription(keyIds[0]);
                        }
                        this.selected = buttonId;
                        break;
                    }
                }
            }
            case 5 -> {
                if (action == 1) {
                    // Choosing an entry opens its detail page; the entry's value both indexes
                    // Game.heroDetails and becomes `selected`.
                    if (buttonId >= 100) {
                        this.selected = value;
                        this.showingDetail = true;
                        selectedHero = Game.heroDetails.get(value);
                        break;
                    }
                    if (buttonId == 99) {
                        // Entry 99 always refers to Game.heroDetails entry 0. It opens the detail
                        // page only when that entry has a non-zero skill maximum; otherwise its
                        // info text is shown in a popup.
                        HeroDetail first = Game.heroDetails.get(0);
                        if (first.getMaxSkills() != 0) {
                            selected = value;
                            showingDetail = true;
                            selectedHero = first;
                            break;
                        }
                        popup = new MenuScreen();
                        popup.showMessage(first.getInfo());
                        popup.setListener(this);
                    }
                } else if ((action == 3 || action == 2) && buttonId >= 100) {
                    TextUtil.scrollList(this.activeMenu, action, buttonId - 100);
                }
            }
            case 6 -> {
                if (action != 4 && action != 5) {
                    if (action == 1) {
                        // Each confirm first closes the slider mode; only id 20 turns it back on.
                        this.sliderOpen = false;
                        // Slot ids 10-19 come from the save list. In the save tab (selected 0),
                        // slot 0 only shows a message. Other slots open a two-button dialog if
                        // saving is enabled, or the shared confirm box if not. In the load tab
                        // (selected 1), a non-empty slot asks for confirmation and an empty one
                        // shows a message.
                        if (buttonId >= 10 && buttonId < 20) {
                            this.popup = new MenuScreen();
                            if (this.selected == 0) {
                                this.subSelected = buttonId - 10;
                                if (this.subSelected == 0) {
                                    this.popup.showMessage("\u6b64\u4e3a\u81ea\u52a8\u5b58\u6863");
                                } else if (Game.saveEnabled) {
                                    Container dialog = this.popup;
                                    Image labels = Game.menuLabels;
                                    int buttonX = RenroNex.Screen.getWidth() / 2 - 12;
                                    BackgroundFrame bg = new BackgroundFrame();
                                    bg.setColors(new int[]{-6077613, -1513321, -6077613}, -16270);
                                    dialog.placeAt(bg, buttonX - 19, 80, 64, 54, 1);
                                    ItemFrame vars = new ItemFrame();
                                    vars.setArea(-6077613, 17, 3, 59, 20);
                                    Button cancelBtn = new Button();
                                    cancelBtn.setSprite(labels, 0, 5, 25, 13);
                                    cancelBtn.setId(50);
                                    cancelBtn.setFrame(vars);
                                    cancelBtn.setPosition(buttonX, 90);
                                    dialog.add(cancelBtn);
                                    Button saveBtn = new Button();
                                    saveBtn.setSprite(labels, 0, 3, 25, 13);
                                    saveBtn.setId(51);
                                    saveBtn.setPosition(buttonX, 110);
                                    saveBtn.setFrame(vars);
                                    dialog.add(saveBtn);
                                    cancelBtn.setLinks(saveBtn, saveBtn, null, null);
                                    saveBtn.setLinks(cancelBtn, cancelBtn, null, null);
                                    dialog.setFocus(cancelBtn);
                                } else {
                                    this.confirmOpen = true;
                                    Game.messageBox.open();
                                }
                            } else if (this.selected == 1) {
                                this.subSelected = buttonId - 10;
                                if (!this.activeMenu.getButton(this.subSelected).getText().equals("")) {
                                    this.popup.showConfirm();
                                } else {
                                    this.popup.showMessage("\u6ca1\u6709\u5b58\u6863");
                                }
                            }
                            // Every branch above leaves a popup, so the listener is set once here;
                            // return ends the callback at this point.
                            this.popup.setListener(this);
                            return;
                        }
                        // Id 20 opens the volume popup. Its single button, id 80, closes it; the
                        // slider is drawn over it in drawPartyPanel.
                        if (buttonId == 20) {
                            this.popup = new MenuScreen();
                            Container curMenu4 = this.popup;
                            BackgroundFrame bg = new BackgroundFrame();
                            bg.setColors(new int[]{-6077613, -1513321, -6077613}, -16270);
                            curMenu4.placeAt(bg, 35, 73, 110, 30, 1);

                            Button sliderBtn = new Button();
                            sliderBtn.setId(80);
                            curMenu4.add(sliderBtn);
                            curMenu4.setFocus(sliderBtn);
                            this.popup.setListener(this);
                            this.sliderOpen = true;
                            return;
                        }
                        // Id 21 opens a two-button dialog: 70 just closes it, and 71 clears
                        // scripts and goes back to the title through resetToMenu.
                        if (buttonId == 21) {
                            this.popup = new MenuScreen();
                            Container dialog = this.popup;
                            Image labels = Game.menuLabels;
                            int buttonX = RenroNex.Screen.getWidth() / 2 - 12;
                            BackgroundFrame bg = new BackgroundFrame();
                            bg.setColors(new int[]{-6077613, -1513321, -6077613}, -16270);
                            dialog.placeAt(bg, buttonX - 19, 110, 64, 54, 1);
                            ItemFrame vars = new ItemFrame();
                            vars.setArea(-6077613, 17, 3, 59, 20);

                            Button firstBtn = new Button();
                            firstBtn.setSprite(labels, 0, 5, 25, 13);
                            firstBtn.setId(70);
                            firstBtn.setPosition(buttonX, 120);
                            firstBtn.setFrame(vars);
                            dialog.add(firstBtn);

                            Button secondBtn = new Button();
                            secondBtn.setSprite(labels, 0, 15, 25, 13);
                            secondBtn.setId(71);
                            secondBtn.setPosition(buttonX, 140);
                            secondBtn.setFrame(vars);
                            dialog.add(secondBtn);

                            firstBtn.setLinks(secondBtn, secondBtn, null, null);
                            secondBtn.setLinks(firstBtn, firstBtn, null, null);
                            dialog.setFocus(firstBtn);
                            this.popup.setListener(this);
                            return;
                        }
                        // Id 22 opens a two-button dialog: 90 sets Difficulty.level to 3 and 91
                        // sets it to 2, each closing the dialog.
                        if (buttonId == 22) {
                            this.popup = new MenuScreen();
                            Container dialog = this.popup;
                            Image labels = Game.menuLabels;
                            int buttonX = RenroNex.Screen.getWidth() / 2 - 12;
                            BackgroundFrame bg = new BackgroundFrame();
                            bg.setColors(new int[]{-6077613, -1513321, -6077613}, -16270);
                            dialog.placeAt(bg, buttonX - 19, 90, 64, 54, 1);

                            ItemFrame vars = new ItemFrame();
                            vars.setArea(-6077613, 17, 3, 59, 20);

                            Button firstBtn = new Button();
                            firstBtn.setSprite(labels, 0, 16, 25, 13);
                            firstBtn.setId(90);
                            firstBtn.setPosition(buttonX, 100);
                            firstBtn.setFrame(vars);
                            dialog.add(firstBtn);

                            Button secondBtn = new Button();
                            secondBtn.setSprite(labels, 0, 17, 25, 13);
                            secondBtn.setId(91);
                            secondBtn.setPosition(buttonX, 120);
                            secondBtn.setFrame(vars);
                            dialog.add(secondBtn);

                            firstBtn.setLinks(secondBtn, secondBtn, null, null);
                            secondBtn.setLinks(firstBtn, firstBtn, null, null);
                            dialog.setFocus(firstBtn);
                            this.popup.setListener(this);
                            return;
                        }
                        if (buttonId == 30) {
                            if (this.popup != null) {
                                this.popup.close();
                                this.popup = null;
                            }
                            return;
                        }
                        if (buttonId == 50) {
                            if (this.popup != null) {
                                this.popup.close();
                                this.popup = null;
                            }
                            return;
                        }
                        if (buttonId == 51) {
                            // The save goes to the slot list and to storage under the slot number
                            // as a string. The save rows are refreshed first, so render shows the
                            // new entry.
                            Game.saveList.save(this.subSelected);
                            this.activeMenu.refreshSaves(Game.saveList);
                            if (this.popup != null) {
                                this.popup.close();
                                this.popup = null;
                            }
                            Game.getInstance().getStorage().save(String.valueOf(this.subSelected));
                            return;
                        }
                        if (buttonId == 60) {
                            this.popup = null;
                            return;
                        }
                        if (buttonId == 61) {
                            // Loading clears the world and scripts before reading the slot from
                            // the list and from storage. The slot also becomes activeSave before
                            // control goes back through loadState.
                            Game.resetWorld();
                            Game.clearScripts(null);
                            Game.saveList.load(this.subSelected);
                            Game.getInstance().getStorage().load(String.valueOf(this.subSelected));
                            Game.activeSave = Game.saveList.getSave(this.subSelected);
                            Game.getInstance().loadState();
                            this.releaseResources();
                            return;
                        }
                        if (buttonId == 80) {
                            if (this.popup != null) {
                                this.popup.close();
                                this.popup = null;
                            }
                            this.sliderOpen = false;
                            return;
                        }
                        if (buttonId == 70) {
                            if (this.popup != null) {
                                this.popup.close();
                                this.popup = null;
                            }
                            return;
                        }
                        if (buttonId == 71) {
                            if (this.popup != null) {
                                this.popup.close();
                                this.popup = null;
                            }
                            Game.clearScripts(null);
                            Game.getInstance().resetToMenu();
                            this.releaseResources();
                            return;
                        }
                        if (buttonId == 90) {
                            if (this.popup != null) {
                                this.popup.close();
                                this.popup = null;
                            }
                            Difficulty.level = 3;
                            return;
                        }
                        if (buttonId == 91) {
                            if (this.popup != null) {
                                this.popup.close();
                                this.popup = null;
                            }
                            Difficulty.level = 2;
                            return;
                        }
                        break;
                    }
                    // Reached only on focus moves (actions 2 and 3); a slot id records subSelected
                    // so render highlights that box.
                    if (action != 2 && action != 3 || buttonId < 10 || buttonId >= 20) {
                        break;
                    }
                    this.subSelected = buttonId - 10;
                    break;
                }

                // Reached only for actions 4 and 5, because the block above ends every other
                // action with break or return. Tab switching happens here only outside the game.
                if (!inGame) {
                    if (buttonId == 0) {
                        // The save and load tabs share titleMenu; only `selected` tells the
                        // confirm handling which one is active.
                        activeMenu = titleMenu;
                        activeMenu.refreshSaves(Game.saveList);
                        activeMenu.setSelectedIndex(0);
                        selected = buttonId;
                        subSelected = 0;
                    } else if (buttonId == 1) {
                        activeMenu = titleMenu;
                        activeMenu.refreshSaves(Game.saveList);
                        activeMenu.setSelectedIndex(0);
                        selected = buttonId;
                        subSelected = 0;
                    } else if (buttonId == 2) {
                        // The settings tab lists ids 20, 22 and 21 from top to bottom in a
                        // vertical ring, with one highlight frame for the icon button and another
                        // for the two wider labels.
                        activeMenu = new MenuScreen();
                        Container settings = activeMenu;
                        BackgroundFrame highlight = new BackgroundFrame();
                        highlight.setColors(new int[]{-1520010}, -1520010);
                        int iconX = RenroNex.Screen.getWidth() / 2 - 12;
                        ItemFrame iconFrame = new ItemFrame();
                        iconFrame.setArea(highlight, iconX - 12, 4, 152, 23);

                        Button setupBtn = new Button();
                        setupBtn.setSprite(Game.menuLabels, 0, 14, 25, 13);
                        setupBtn.setId(20);
                        setupBtn.setPosition(iconX, 80);
                        setupBtn.setFrame(iconFrame);
                        settings.add(setupBtn);

                        int labelX = RenroNex.Screen.getWidth() / 2 - 24;
                        ItemFrame labelFrame = new ItemFrame();
                        labelFrame.setArea(highlight, labelX - 12, 4, 152, 23);

                        Button confirmBtn = new Button();
                        confirmBtn.setSprite(Game.captionLabels, 0, 8, 49, 13);
                        confirmBtn.setId(22);
                        confirmBtn.setPosition(labelX, 110);
                        confirmBtn.setFrame(labelFrame);
                        settings.add(confirmBtn);

                        Button cancelBtn = new Button();
                        cancelBtn.setSprite(Game.captionLabels, 0, 6, 49, 13);
                        cancelBtn.setId(21);
                        cancelBtn.setPosition(labelX, 140);
                        cancelBtn.setFrame(labelFrame);
                        settings.add(cancelBtn);

                        setupBtn.setLinks(cancelBtn, confirmBtn, null, null);
                        confirmBtn.setLinks(setupBtn, cancelBtn, null, null);
                        cancelBtn.setLinks(confirmBtn, setupBtn, null, null);
                        settings.setFocus(setupBtn);

                        activeMenu.setListener(this);
                        selected = buttonId;
                        subSelected = 0;
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Builds state 6: three tabs (0 save, 1 load, 2 settings) at the same positions as the item
     * tabs. It also rebuilds the save list as activeMenu and loads the slider images and the hero
     * sprite that drawPartyPanel uses.
     */
    public final void openOptions() {
        selected = 0;
        subSelected = 0;
        characterList = new MenuScreen();
        Container tabContainer = characterList;
        Image tabSprite = Game.menuLabels;

        ItemFrame tabFrame = new ItemFrame();
        tabFrame.setArea(Game.highlightFrame, 14, 8, 53, 29);

        Button tab0 = new Button();
        tab0.setSprite(tabSprite, 0, 3, 25, 13);
        tab0.setId(0);
        tab0.setPosition(20, 15);
        tab0.setFrame(tabFrame);
        tabContainer.add(tab0);

        Button tab1 = new Button();
        tab1.setSprite(tabSprite, 0, 4, 25, 13);
        tab1.setId(1);
        tab1.setPosition(75, 15);
        tab1.setFrame(tabFrame);
        tabContainer.add(tab1);

        Button tab2 = new Button();
        tab2.setSprite(tabSprite, 0, 6, 25, 13);
        tab2.setId(2);
        tab2.setPosition(130, 15);
        tab2.setFrame(tabFrame);
        tabContainer.add(tab2);

        tab0.setLinks(null, null, tab2, tab1);
        tab1.setLinks(null, null, tab0, tab2);
        tab2.setLinks(null, null, tab1, tab0);
        tabContainer.setFocus(tab0);

        characterList.setListener(this);

        activeMenu = titleMenu;
        // The list is cleared before setSaveList, so the save rows are rebuilt and not added to
        // the rows already there.
        activeMenu.clear();
        activeMenu.setSaveList(Game.saveList, 45, 55);
        activeMenu.setSelectedIndex(0);
        soundIcon = ImageLoader.load("/menu/sound.png");
        soundBarIcon = ImageLoader.load("/menu/soundBar.png");
        heroSprite = new Sprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
        confirmOpen = false;
        state = 6;
    }

    /**
     * Moves the tab focus and `selected` together; characterList must already exist, so a
     * sub-screen has to be open.
     */
    public final void setSelectedIndex(int index) {
        characterList.setSelectedIndex(index);
        selected = index;
    }

    /**
     * Enters state 5 with a list built from Game.heroDetails, starting on the list view and page
     * 0.
     */
    public final void openItemMenu() {
        activeMenu = new MenuScreen();
        activeMenu.setQuests(Game.heroDetails);
        activeMenu.setMode(1);
        activeMenu.setListener(this);
        showingDetail = false;
        detailTab = 0;
        state = 5;
    }

    public final int getState() {
        return state;
    }

    /**
     * Drops the sub-screens, frames, images and sprites when control goes back to the game, and
     * puts the main row back at offset 0. slotFrame and bgFrame are left null, so open() must run
     * before any sub-state is drawn again; mainMenu itself is kept.
     */
    private void releaseResources() {
        if (characterList != null) {
            characterList.close();
            characterList = null;
        }
        activeMenu = null;
        if (popup != null) {
            popup.close();
            popup = null;
        }
        portraits = null;
        partyPortraits = null;
        mainMenu.setOffsetX(0);
        slotFrame.release();
        bgFrame.release();
        soundIcon = null;
        soundBarIcon = null;
        slotFrame = null;
        bgFrame = null;
        portraitType1 = null;
        portraitType2 = null;
        portraitType3 = null;
        heroSprite = null;
        npcSprite1 = null;
        npcSprite2 = null;
        // The shared label images are nulled here and loaded again by open().
        Game.captionLabels = null;
        Game.statusLabels = null;
    }
}
