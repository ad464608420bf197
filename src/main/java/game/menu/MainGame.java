/*
 * Runs the game as one script-driven screen. Each frame, updateFrame advances the script manager,
 * sends input to whichever part owns the current Screen state (map, game menu, shop, task list,
 * logo, loading, fight, note menu, main menu or music prompt), paints that state, and then draws
 * the shared overlays on top. Scripts reach the game through runCommand, which reads its arguments
 * from the calling CallContext. For dialogues, tips, shops, fights, effects and scrolling text,
 * runCommand stops the script by clearing its running flag until a later frame or onEvent sets it
 * again. Static fields hold the state shared with menus and script handlers: the dialogue and tip
 * boxes, the current script, the settings and the flag that blocks map shortcuts. Settings are
 * written by saveState and read back at loading step 11 in the same field order, and a member's
 * stats go to a per-id record on deleteRole and come back through loadRole.
 */
package game.menu;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import RenroNex.Debug;
import RenroNex.EventListener;
import RenroNex.Graphics;
import RenroNex.Picture;
import RenroNex.Random;
import RenroNex.RecordFile;
import RenroNex.ResourceLoader;
import RenroNex.Screen;
import RenroNex.Sprite;
import actor.MapCharacter;
import data.EquipBag;
import game.EquipDb;
import game.IconTable;
import game.Inventory;
import game.PartyMember;
import game.TextSource;
import dialog.DialogueBox;
import dialog.TitleBar;
import effect.Effect;
import effect.EffectLayer;
import effect.FadeEffect;
import effect.SlideEffect;
import fight.Difficulty;
import fight.FightBackground;
import player.Actor;
import scene.AnimationPlayer;
import scene.EventTable;
import scene.LogoScreen;
import scene.TextTable;
import script.CallContext;
import script.GameScreen;
import script.ScriptManager;
import script.TempScript;
import task.HeroDetail;
import task.ItemModel;
import tile.TileMap;
import ui.BackgroundFrame;
import ui.InputState;
import widget.ButtonGroup;

/**
 * Keeps its one live object in instance for getInstance. It implements EventListener so dialogue
 * and logo endings arrive in onEvent, and GameScreen so scripts can call runCommand on it.
 */
public final  class MainGame extends Screen implements EventListener, GameScreen {
    /**
     * Set once in the constructor. The static script loaders, setPaused and shutdown all call it,
     * so a MainGame must exist before any of them is used.
     */
    private static ScriptManager scriptManager;
    /**
     * Script that is resumed when a dialogue closes or scrolling text finishes; onEvent and the
     * scroll code set its running flag back to true.
     */
    public static CallContext currentScript;
    private MapView map;
    public static DialogueBox dialogueBox;
    /**
     * Option index from the last dialogue closed with state 1, stored by onEvent and handed back
     * by the getSelect command.
     */
    private int selectedOption;
    private AnimationPlayer animation;
    /**
     * Set by dialogue, tip and effect commands; cleared when a tip closes or returnToMap runs.
     * While it is set, the map-state key shortcuts are ignored.
     */
    public static boolean scriptBlocked;
    private EventTable eventTable;
    private TempScript tempScript;
    public static String mapName = "";
    /**
     * Bar near the top of the map view that shows text from toCue and setMapName for a given
     * duration; it is updated and painted only in state 2.
     */
    private TitleBar cueBox;
    /**
     * Transition effects queued by toPlayEffect; they are updated and painted only while the state
     * is 2.
     */
    private static EffectLayer effects;
    /**
     * When backgroundOn is set, a full-screen fill of backgroundColor covers whatever the state
     * painted, and the scrolling text goes on top of it.
     */
    private static int backgroundColor;
    private static boolean backgroundOn;
    public static SoundPlayer soundPlayer;
    private LogoScreen logo;
    private Graphics graphics;
    /**
     * Label and frame counter for the state-33 loading overlay; loadMap resets the counter so the
     * dot cycle starts again.
     */
    private String loadingText = "加载中";
    private int loadingFrame;
    /**
     * These three, like the other values written by saveState, are restored from the settings
     * record at loading step 11.
     */
    public static int expMultiple = 1;
    public static int moneyMultiple = 1;
    public static int extraSetting = 1;
    public static boolean canArchive;
    /**
     * Wanted volume. updateFrame pushes it to the sound player whenever the two differ, so
     * assigning this field directly takes effect on the next unpaused frame.
     */
    public static int volume = 50;
    public static boolean musicOn;
    /**
     * Name of the last track passed to playMusic; setPaused replays it when the game resumes.
     */
    public static String lastMessage;
    private GameMenu gameMenu;
    private ShopMenu shop;
    public static NoteMenu noteMenu;
    public static ItemModel itemModel;
    private TaskMenu taskMenu;
    static TipBox tipBox;
    private MenuScreen menu;
    /**
     * Three party slots. A null entry is an empty slot, and findEmptySlot always hands out the
     * lowest free index.
     */
    public PartyMember[] roles = new PartyMember[3];
    public static Inventory inventory;
    public static EquipBag equipBag;
    public static TextSource textSource;
    private static MainGame instance;
    /**
     * Made anew by toFight and goFight, loaded frame by frame in state 10 and run in state 15.
     */
    private Difficulty fight;
    /**
     * Step counter shared by start-up loading in state 21 and fight loading in state 10. Fight
     * loading sets it back to 0 once it reaches 17.
     */
    public int loadStep = 0;
    public static long timestamp;
    public boolean fightWon;
    /**
     * Made on the first frame that paints state 10 or 21. It is set to null when fight loading
     * ends, so the next load builds it again.
     */
    private Sprite loadingSprite;

    public static BackgroundFrame listFrame, optionFrame, outerFrame, optionFrameCopy, highlightFrame, bottomFrame;
    public static Picture groundImage, numberImage, statusFrameImage, hpImage, mpImage, upImage, downImage;
    public static Sprite leftArrow, rightArrow;
    public static Picture confirmImage, cancelImage, extraImage1, textImage2, textImage3, extraImage2, textImage5,
            extraImage3;
    /**
     * Record store names. A role record is named roleStore followed by id % 100, and startNewGame
     * appends "a" to roleStore.
     */
    public static String tollGateStore = "tollGate13";
    private static String noteStore = "note13";
    public static String saveStore = "save3", rmsStore = "rms3", roleStore = "role3";
    /**
     * Small plain system font from the lcdui constants; its height spaces the lines of the task
     * description.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);

    /**
     * While true, updateFrame skips all updating except the right soft key check that unpauses;
     * painting and overlays still run.
     */
    private static boolean paused;
    /**
     * Set by toDialogue when it names a character ("0" for the player), so onEvent can end that
     * character's talk when the dialogue closes.
     */
    private boolean npcDialogue;
    private String dialogueNpc;
    /**
     * Both are written by saveState. setGate changes gateOpen without saving, while setSendCount2
     * saves at once.
     */
    private static boolean gateOpen;
    private static int sendCount2;
    // position and text of the scrolling text shown over the background
    private static int scrollX, scrollY;
    private static String scrollText;
    /**
     * Frames counted while text scrolls; the text moves only on ticks that are multiples of
     * scrollInterval.
     */
    private static int scrollTick;
    /**
     * Colour components of the scrolling text, set by setBackStr.
     */
    private static int textBlue, textGreen, textRed;
    /**
     * Pixels moved per step and frames between steps, both read from setBackStr arguments.
     */
    private static int scrollStep, scrollInterval;

    public static String getMapName() {
        return mapName;
    }

    public static void setScript(CallContext script) {
        currentScript = script;
    }

    // true blocks the map shortcuts while a script holds the screen, false frees them
    public static void blockScript(boolean flag) {
        scriptBlocked = flag;
    }

    /**
     * Registers this screen and its helpers under the names scripts use to reach them: main, temp,
     * map, event, taskMenu, note and task. The dialogue box starts hidden with this object as its
     * listener, so its closing reaches onEvent. The script manager is obtained first because every
     * later register call needs it, and the logo script's main entry runs last, after everything
     * it might call is in place.
     */
    public MainGame() {
        instance = this;
        (scriptManager = ScriptManager.getInstance()).resume();
        scriptManager.register(this, "main");
        tempScript = new TempScript();
        scriptManager.register(tempScript, "temp");
        map = new MapView();
        scriptManager.register(map, "map");
        eventTable = new EventTable();
        scriptManager.register(eventTable, "event");
        optionFrame = new BackgroundFrame();
        optionFrame.load("/menu/xuanxiang.ini");
        // Built from optionFrame and handed to the cue box below.
        optionFrameCopy = new BackgroundFrame(optionFrame);
        groundImage = Random.loadImage("/fightUI/dihua.png");
        dialogueBox = new DialogueBox();
        dialogueBox.setEventTable(eventTable);
        dialogueBox.load("/Dialogue.ini");
        dialogueBox.setSpeed(10);
        dialogueBox.setListener(this);
        dialogueBox.setHidden(true);
        animation = new AnimationPlayer();

        Font font = Font.getFont(0, 0, 8);
        // Cue bar inset 40 px on both sides and 12 px taller than one font line; on a 176 px wide
        // screen it is 96 px wide at x 40.
        cueBox = new TitleBar(40, 10, getWidth() - 80, font.getHeight() + 12);
        cueBox.setFrame(optionFrameCopy);

        effects = new EffectLayer();
        taskMenu = new TaskMenu();
        scriptManager.register(taskMenu, "taskMenu");
        noteMenu = new NoteMenu(this, "/sm/smsmenu.s");
        scriptManager.register(noteMenu, "note");
        tipBox = new TipBox();
        itemModel = new ItemModel();
        scriptManager.register(itemModel, "task");
        soundPlayer = SoundPlayer.getInstance();

        logo = new LogoScreen();
        currentScript = scriptManager.load("/sm/logo.s", this);
        currentScript.run("main", false);
    }

    /**
     * Goes back to the title menu: state 0, player detached and map cleared, then the menu's
     * setMenu entry with the cursor at the top. It needs textSource and menu, which exist only
     * after loading steps 14 and 17.
     */
    public final void resetToMenu() {
        Screen.state = 0;
        textSource.mode = 3;

        map.setPlayer((Actor) null);
        map.clear();

        MenuScreen menu1 = this.menu;
        menu1.load("setMenu");
        menu1.cursor = 0;
    }

    // loads the resources belonging to the current loading step
    private void initStage() {
        // Reads the settings in exactly the order saveState writes them. If the store does not
        // open, the static defaults stay; on a read error the values read before it remain
        // applied.
        if (loadStep == 11) {
            RecordFile file = new RecordFile();
            if (file.open(noteStore, 1)) {
                try {
                    PartyMember.levelRestrict = file.readInt();
                    expMultiple = file.readInt();
                    moneyMultiple = file.readInt();
                    FlyConfig.enabled = file.readBoolean();
                    extraSetting = file.readInt();
                    gateOpen = file.readBoolean();
                    sendCount2 = file.readInt();
                    canArchive = file.readBoolean();
                    // The flag array is sized from the stored count, so its length follows the
                    // saved data.
                    EventTable.flags = new int[file.readInt()];
                    for (int i = 0; i < EventTable.flags.length; i++)
                        EventTable.flags[i] = file.readInt();
                    file.close();
                } catch (IOException e) {
                }
            }
            // Fresh inventory and equipment bag, and a party whose first slot holds a blank
            // member.
            inventory = new Inventory();
            equipBag = new EquipBag();
            roles = new PartyMember[3];
            roles[0] = new PartyMember();
        }
        else if (loadStep == 12) {
            // nothing is loaded at this step
        }
        else if (loadStep == 14) {
            // Made here because resetToMenu, the shop commands and the file menus need textSource,
            // gameMenu and shop; Database is set up at the same step.
            textSource = new TextSource(this);
            gameMenu = new GameMenu();
            shop = new ShopMenu(this);
            Database.init();
        }
        else if (loadStep == 17) {
            // Registered as "menu" so scripts can drive the title menu.
            menu = new MenuScreen(this, "/sm/mainmenu.s");
            scriptManager.register(menu, "menu");
        }
        // Advances one step on every call, whether or not the step did any work.
        loadStep++;
    }

    /**
     * Starts a new party. roleStore grows by "a" each time, so role records saved under the
     * earlier name are not read back: with "role3", the first new game looks for "role3a66" for id
     * 66. With no such record, addRole(66, 1) makes a fresh level 1 member in slot 0, and its
     * stats are then overwritten with the fixed starting values.
     */
    public final void startNewGame() {
        inventory.clear();
        equipBag.clear();
        itemModel.reset();
        roleStore = roleStore + "a";
        PartyMember.money = 0;
        // Cleared before addRole so that slot 0 is free for the hero.
        roles = new PartyMember[3];
        addRole(66, 1);
        roles[0].setMaxHp(8000);
        roles[0].setHp(8000);
        roles[0].setMaxMp(3000);
        roles[0].setMp(3000);
        roles[0].setAttack(400);
        roles[0].setDefense(1000);
        roles[0].setWine(10);
        Database.init();
    }

    public final MapView getMap() {
        return map;
    }

    /**
     * Only switches to state 0, the black screen; unlike resetToMenu it touches no map or menu.
     */
    public static void resetGameState() {
        Screen.state = 0;
    }

    /**
     * Trims surrounding whitespace from the path before loading; loadScriptRaw passes the path
     * unchanged.
     */
    public static CallContext loadScript(String path, GameScreen screen) {
        path = path.trim();
        return scriptManager.load(path, screen);
    }

    public static final CallContext loadScriptRaw(String path, GameScreen screen) {
        return scriptManager.load(path, screen);
    }

    /**
     * Runs one frame in two phases. If not paused, it syncs the volume, advances scripts and
     * updates the part that owns the current state. It then paints by state and draws the overlays
     * in a fixed order: background and scrolling text, loading overlay, dialogue, animation, tip
     * box, mini map and effects, each covering the ones before it. Dialogue, animation and tip box
     * update in the paint phase, so they keep running while paused.
     */
    public final void updateFrame() {
        graphics = Screen.currentGraphics();
        // While paused, only the right soft key is checked; scripts and state updates are skipped.
        if (paused) {
            if (Screen.isRightSoftPressed()) {
                setPaused(false);
            }
        }
        else {
            // Keeps the player in step with the volume field, so code that only assigns volume
            // still changes the sound.
            if (soundPlayer.getVolume() != volume) {
                setVolume(volume);
            }

            // Scripts are resumed and stepped every unpaused frame, before the switch below reads
            // Screen.getState().
            scriptManager.resume();
            scriptManager.update();
            switch (Screen.getState()) {
            case 2:
                map.update();
                effects.update();
                // Map shortcuts work only when no script holds the screen, the map is idle and its
                // mode is not 1. The first three key tests form one else-if chain, so a single
                // frame opens at most one of them.
                if (!scriptBlocked && map.isIdle() && map.mode != 1) {
                    if (Screen.isKeyPressed(4)
                            || Screen.isKeyPressed(262144)) {
                        // Opens the game menu and moves to state 3, where gameMenu takes over
                        // update and paint.
                        gameMenu.open();
                        Screen.setState(3);
                    }
                    else if (Screen.isKeyPressed(524288)
                            || Screen.isKeyPressed(16)) {
                        (currentScript = scriptManager.loadShared(
                                "/sm/smsmenu.s", this)).run("ini",
                                        false);
                    }
                    else if (Screen.isKeyPressed(256)) {
                        // Opens the game menu straight on its item page.
                        gameMenu.open();
                        gameMenu.openItemMenu();

                        gameMenu.inGame = true;

                        Screen.setState(3);
                    }

                    // Tested outside the chain above, so it can fire in the same frame as one of
                    // those shortcuts.
                    if (Screen.isKeyPressed(1024) && !FlyConfig.canFly()) {
                        noteMenu.openMapScene();
                    }
                }
                break;
            case 3:
                gameMenu.update();
                break;
            case 4:
                // Shop sub-states: 0 is the confirm dialog, 1 and 2 show the item list, and 3
                // closes. Both 0 (on key 524288) and 3 resume the script stored in shop.script and
                // return to the map.
                ShopMenu npc = shop;
                switch (npc.state) {
                    case 0:
                        npc.confirmDialog.update();
                        if (Screen.isKeyPressed(524288)) {
                            npc.game.returnToMap();
                            if (npc.script != null) {
                                npc.script.running = true;
                                npc.script = null;
                            }
                            npc.close();
                        }
                        break;
                    case 1:
                        // While a payment note is up, the list takes no input. Note state 5 plus
                        // the right soft key sends the payment with the current money and the
                        // price as strings, and key 524288 cancels. Both paths break before
                        // noteMenu.update for that frame.
                        if (npc.confirming) {
                            if (noteMenu.getNoteState() == 5) {
                                if (Screen.isRightSoftPressed()) {
                                    npc.confirming = false;
                                    noteMenu.clearNote();
                                    npc.payment.send(String.valueOf(PartyMember.money),
                                            String.valueOf(npc.price), true);
                                    break;
                                }
                            }
                            else if (Screen.isKeyPressed(524288)) {
                                npc.confirming = false;
                                noteMenu.clearNote();
                                break;
                            }
                            noteMenu.update();
                        } else if (npc.subMenu != null) {
                            npc.subMenu.update();
                        } else {
                            // List input: key 524288 confirms the current row, and a pointer
                            // release moves the selection to the touched cell.
                            npc.list.update();
                            if (Screen.isKeyPressed(524288)) {
                                npc.confirm();
                            }

                            if (Screen.isPointerReleased()) {
                                npc.selectedRow = npc.touchRow;
                                npc.selectedCol = npc.touchCol;
                            }
                        }
                        break;
                    case 2:
                        if (npc.subMenu != null)
                            npc.subMenu.update();
                        else {
                            npc.list.update();
                            if (Screen.isKeyPressed(524288)) {
                                npc.confirm();
                                PartyMember.money = npc.price;
                            }

                            if (Screen.isPointerReleased()) {
                                npc.selectedRow = npc.touchRow;
                                npc.selectedCol = npc.touchCol;
                            }
                        }
                        break;
                    // Closing runs the same steps as the cancel in sub-state 0, without waiting
                    // for a key.
                    case 3:
                        npc.game.returnToMap();
                        if (npc.script != null) {
                            npc.script.running = true;
                            npc.script = null;
                        }
                        npc.close();
                        break;
                }
                break;
            case 23:
                // visibleCount picks the input handler: 1 for the popup, 2 for the full task page.
                // Any other value takes no input.
                TaskMenu tasks = taskMenu;
                switch (tasks.visibleCount) {
                case 1:
                    tasks.updatePopupKeys();
                    break;
                case 2:
                    tasks.updateKeys();
                    break;
                }
                break;
            case 9:
                logo.update();
                break;
            case 10:
                // The first loading frame prepares the map for the fight and sets the tip timeout
                // to 1 ms, so a showing tip expires at the next tip check. This branch never
                // increments loadStep itself. Once it reaches 17, the fight runs in state 15,
                // loadStep goes back to 0 for the next load and the loading sprite is dropped.
                if (loadStep == 1) {
                    map.prepareFight();
                    tipBox.timeout = 1;
                }
                fight.load();
                if (loadStep >= 17) {
                    Screen.setState(15);
                    loadStep = 0;
                    loadingSprite = null;
                }
                break;
            case 11:
                noteMenu.update();
                break;
            case 14:
                menu.update();
                break;
            case 15:
                fight.update();
                break;
            case 16:
                // Key 262144 turns music on, restoring the default 50 if the volume was 0 or less;
                // the right soft key mutes. Either choice continues to start-up loading in state
                // 21.
                if (Screen.isKeyPressed(262144)) {
                    if (volume <= 0)
                        volume = 50;
                    musicOn = true;
                    setVolume(volume);
                    Screen.setState(21);
                }
                else if (Screen.isRightSoftPressed()) {
                    musicOn = false;
                    setVolume(0);
                    Screen.setState(21);
                }
                break;
            case 21:
                // Start-up loading spreads its work over frames. Steps 2, 4, 6, 8 and 10 load UI
                // pieces and advance, and initStage then runs in the same frame and advances
                // again. Traced from 0, the frames go 0→1, 1→2, 2→4, 4→6, 6→8, 8→10, 10→12 (step
                // 11 reads the settings right after the images), 12→13, 13→14, 14→15, 15→16, 16→17
                // and 17→18, where the main menu is built.
                if (loadStep == 2) {
                    outerFrame = new BackgroundFrame();
                    outerFrame.load("/menu/waikuang.ini");
                    highlightFrame = new BackgroundFrame();
                    highlightFrame.setColors(new int[]{
                                    -11986132
                            }, -3832970);
                    bottomFrame = new BackgroundFrame();
                    bottomFrame.load("/menu/dikuang2.ini");
                    listFrame = new BackgroundFrame();
                    listFrame.setColors(new int[]{
                            -11986132
                    }, -7644068);
                    loadStep++;
                }
                else if (loadStep == 4) {
                    confirmImage = Random.loadImage("/menu/queding.png");
                    cancelImage = Random.loadImage("/menu/quxiao.png");
                    loadStep++;
                }
                else if (loadStep == 6) {
                    upImage = Random.loadImage("/menu/up.png");
                    downImage = Random.loadImage("/menu/down.png");
                    leftArrow = Tools.loadSprite("/menu/zuojiantou.sprite",
                            "/menu/zuojiantou.png");
                    rightArrow = Tools.loadSprite("/menu/youjiantou.sprite",
                            "/menu/youjiantou.png");
                    loadStep++;
                }
                else if (loadStep == 8) {
                    hpImage = Random.loadImage("/menu/hp.png");
                    mpImage = Random.loadImage("/menu/mp.png");
                    numberImage = Random.loadImage("/menu/num.png");
                    statusFrameImage = Random.loadImage("/menu/hmkuang.png");
                    loadStep++;
                }
                else if (loadStep == 10) {
                    textImage2 = Random.loadImage("/menu/zi2.png");
                    textImage3 = Random.loadImage("/menu/zi3.png");
                    textImage5 = Random.loadImage("/menu/zi5.png");
                    loadStep++;
                }

                initStage();
                break;
            default:
                break;
            }

            // scroll the background text upwards until it has left the screen
            if (backgroundOn && scrollText != null) {
                scrollTick++;
                if (scrollY > 10 - Tools.textHeight) {
                    if (scrollTick % scrollInterval == 0)
                        scrollY -= scrollStep;
                    if (Screen.isKeyDown(131136)) {
                        scrollY -= (scrollStep + 3);
                    }
                }
                else {
                    currentScript.running = true;
                    scrollText = null;
                    scrollTick = 0;
                }
            }
        }

        // Paint phase: runs even while paused, so the screen keeps showing the last state.
        Graphics gfx = this.graphics;
        switch (Screen.getState()) {
        case 0:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, Screen.screenWidth(), Screen.screenHeight());
            break;
        case 2:
            map.paint(gfx);
            // The cue box ticks here in the paint phase, so its display time also runs while
            // paused.
            if (cueBox != null) {
                gfx.reset();
                cueBox.update();
                cueBox.paint(gfx);
            }
            break;
        case 3:
            // The map is drawn under the menu only while the menu's own state is 0.
            if (gameMenu.getState() == 0)
                map.paint(gfx);
            gameMenu.render(gfx);
            break;
        case 4:
            map.paint(gfx);
            ShopMenu shopView = shop;
            switch (shopView.state) {
                case 0:
                    shopView.confirmDialog.paint(gfx);
                    break;
                case 1:
                    shopView.paint(gfx);
                    if (shopView.confirming) {
                        noteMenu.paint(gfx);
                    }
                    break;
                case 2:
                    shopView.paint(gfx);
                    break;
                default:
                    break;
            }
            break;
        case 9:
            logo.paint(gfx);
            break;
        case 10:
        case 21:
            // The loading sprite is shared by fight loading (10) and start-up loading (21), and is
            // animated one frame per paint at the screen centre.
            if (loadingSprite == null) {
                loadingSprite = Tools.loadSprite(
                        "/syspic/loadingz.sprite",
                        "/syspic/loadingz.png");
            }
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, Screen.screenWidth(), Screen.screenHeight());
            loadingSprite.nextFrame();
            loadingSprite.draw(gfx, Screen.screenWidth() / 2,
                    Screen.screenHeight() / 2);
            break;
        case 11:
            map.paint(gfx);
            noteMenu.paint(gfx);
            break;
        case 12:
            map.paint(gfx);
            break;
        case 14:
            menu.paint(gfx);
            break;
        case 15:
            fight.paint(gfx);
            break;
        case 16:
            gfx.setColor(0xFF000000);
            gfx.fillRect(0, 0, Screen.screenWidth(), Screen.screenHeight());
            gfx.setColor(0xffffffff);
            gfx.drawString("是否开启音乐", Screen.screenWidth() / 2,
                    Screen.screenHeight() / 2, 33);
            Tools.drawText(gfx, "关闭音乐游戏更流畅", Screen.screenWidth() / 2,
                    Screen.screenHeight() / 2 + 20, Screen.screenWidth(), 33);
            gfx.drawString("是", 5, Screen.screenHeight() - 5, 36);
            gfx.drawString("否", Screen.screenWidth() - 5,
                    Screen.screenHeight() - 5, 40);
            break;
        case 23:
            TaskMenu taskView = taskMenu;
            // Paints what the input switch above handles: the popup for 1, the full task page for
            // 2, and nothing extra for other counts.
            switch (taskView.visibleCount) {
            case 1:
                taskView.paint(gfx);
                break;
            case 2:
                outerFrame.paint(gfx, 0, 0, Screen.screenWidth(), Screen.screenHeight());
                taskView.scrollBar.paint(gfx, 10, 10, 156, 22);
                listFrame.paint(gfx, 10, 38, 156, 160);
                if (taskView.pageIndex == 0) {
                    gfx.setColor(-3538956);
                    gfx.drawString(taskView.taskInfo.getTitle(), Screen.screenWidth() / 2, 12, 17);
                    gfx.setColor(-9371679);
                    gfx.drawString(taskView.taskInfo.getName(), 76, 42, 0);
                    Tools.drawText(gfx, taskView.taskInfo.getDescription(), 76, 64, 90, 0);
                    // Tools.lineCount is read right after the description is drawn, so descBottom
                    // is the y of its last line: three lines in a 12 px font give 64 + 24 = 88.
                    int descBottom = 64 + (Tools.lineCount - 1) * smallFont.getHeight();
                    int y = descBottom;
                    int[] items;
                    // The counter line goes 22 px below the description and shows found out of
                    // required items, or current out of target count. Each required value packs
                    // two numbers for HeroDetail.progress, value / 100 and value % 100, so 1203
                    // checks (12, 3).
                    if ((items = taskView.taskInfo.getRequiredItems()).length != 0) {
                        y = descBottom + 22;
                        int found = 0;
                        for (int i3 = 0; i3 < items.length; i3++)
                            if (HeroDetail.progress(items[i3] / 100, items[i3] % 100) > 0)
                                found++;
                        gfx.drawString("" + found + "/" + items.length, 76, y, 0);
                    }
                    else if (taskView.taskInfo.getTargetCount() != 0) {
                        y = descBottom + 22;
                        gfx.drawString("" + taskView.taskInfo.getCurrentCount() + "/"
                                + taskView.taskInfo.getTargetCount(), 76, y, 0);
                    }
                    // The reward line always sits 22 px below the counter line, or below the
                    // description when no counter was drawn.
                    int i4 = y + 22;
                    gfx.drawString(taskView.taskInfo.getReward(), 76, i4, 0);
                    // Labels come from one strip image, textImage3. A 56x13 clip shows one label,
                    // and the image is shifted up so the wanted slice falls inside it. The slices
                    // used are 0, 26, 39 and 52 px from the top, and the counter label appears
                    // only when a counter line was drawn.
                    gfx.setClip(15, 42, 56, 13);
                    gfx.drawImage(textImage3, 15, 42, 0);
                    gfx.setClip(15, 64, 56, 13);
                    gfx.drawImage(textImage3, 15, 38, 0);
                    if (items.length != 0 || taskView.taskInfo.getTargetCount() != 0) {
                        gfx.setClip(15, y, 56, 13);
                        gfx.drawImage(textImage3, 15, y - 39, 0);
                    }

                    gfx.setClip(15, i4, 56, 13);
                    gfx.drawImage(textImage3, 15, i4 - 52, 0);
                    gfx.reset();

                    rightArrow.nextFrame();
                    rightArrow.draw(gfx, Screen.screenWidth() - 9, Screen.screenHeight() / 2);
                }
                else {
                    // Detail page: the title slice lies 65 px down in textImage3, because the clip
                    // top is 12 and the image top is -53.
                    gfx.setClip(Screen.screenWidth() / 2 - 28, 12, 56, 13);
                    gfx.drawImage(textImage3, Screen.screenWidth() / 2, -53, 17);
                    gfx.reset();
                    gfx.setColor(-9371679);
                    Tools.drawText(gfx, taskView.taskInfo.getDetail(), 14, 42, 150, 0);
                    gfx.reset();

                    leftArrow.nextFrame();
                    leftArrow.draw(gfx, 9, Screen.screenHeight() / 2);
                }
                int stageWidth = Screen.screenWidth();
                int stageHeight = Screen.screenHeight();
                // Soft key labels are taken from textImage2 at slice offsets 169 for the left one
                // and 65 for the right one, 20 px above the bottom.
                gfx.setClip(5, stageHeight - 20, 25, 13);
                gfx.drawImage(textImage2, 5, stageHeight - 20 - 169, 0);
                gfx.setClip(144, stageHeight - 20, 25, 13);
                gfx.drawImage(textImage2, 144, stageHeight - 20 - 65, 0);
                gfx.setClip(0, 0, stageWidth, stageHeight);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // Drawn after the state has painted, so when backgroundOn is set it hides the map or menu
        // beneath it.
        if (backgroundOn) {
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, 0, Screen.screenWidth(), Screen.screenHeight());
            if (scrollText != null) {
                // The text is clipped 10 px inside every screen edge and wrapped to the width
                // between equal margins: scrollX 12 on a 176 px screen gives 152 px.
                gfx.setClip(10, 10, Screen.screenWidth() - 20, Screen.screenHeight() - 20);
                gfx.setColor(textRed, textGreen, textBlue);
                Tools.drawText(gfx, scrollText, scrollX, scrollY,
                        Screen.screenWidth() - (scrollX << 1), 0);
                gfx.setClip(0, 0, Screen.screenWidth(), Screen.screenHeight());
            }
        }

        // Drawn over everything painted so far. loadingFrame mod 6 picks the dots: remainder 0
        // gives one, 2 gives two and 4 gives three. Odd frames keep the previous text, so the
        // cycle repeats every six frames.
        if (Screen.getState() == 33) {
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, Screen.screenWidth(), Screen.screenHeight());
            loadingFrame++;
            if (loadingFrame % 6 == 0)
                loadingText = "加载中.";
            else if (loadingFrame % 6 == 2) {
                loadingText = "加载中..";
            }
            else if (loadingFrame % 6 == 4) {
                loadingText = "加载中...";
            }
            gfx.setColor(0xffffffff);
            gfx.drawString(loadingText, Screen.screenWidth() / 2 - 30,
                    Screen.screenHeight() - 10, 36);
        }
        // The dialogue box and the animation update here in the paint phase, so they keep moving
        // while paused.
        if (dialogueBox != null) {
            dialogueBox.update();
            dialogueBox.paint(gfx);
        }

        if (animation != null) {
            animation.update();
            animation.paint(gfx);
        }

        if (tipBox != null) {
            gfx.reset();
            TipBox queue;
            // A showing tip closes after timeout ms when timeout is non-zero, or on the right soft
            // key once minTime ms have passed. Either way the waiting script resumes and the map
            // shortcuts unblock. With timeout 0 and minTime 500, the tip waits for the key, and
            // the key works only after half a second.
            if ((queue = tipBox).showing) {
                if (queue.timeout != 0 && System.currentTimeMillis()
                        - queue.startTime > queue.timeout) {
                    if (queue.script != null) {
                        queue.script.running = true;
                        queue.script = null;
                    }
                    queue.showing = false;
                    scriptBlocked = false;
                }
                else if (System.currentTimeMillis() - queue.startTime > queue.minTime
                        && Screen.isRightSoftPressed()) {
                    if (queue.script != null) {
                        queue.script.running = true;
                        queue.script = null;
                    }
                    scriptBlocked = false;
                    queue.showing = false;
                }
            }
            tipBox.paint(gfx);
        }

        // mini map: one cell per tile, scaled to fit the screen
        TileMap img;
        if (map != null && map.isMiniMapVisible() && (img = map.getMiniMap()) != null) {
            gfx.reset();
            int hTiles = img.getColumns();
            int vTiles = img.getRows();
            // Cells are square, sized by the smaller of the two per-tile fits and at least 1 px. A
            // 40x30 map on a 176x208 screen gives min(4, 6) = 4 px; a map with more columns than
            // screen pixels gets 1 px cells and runs past the edge.
            int pixelWidth = Math.min(Math.max(1, getWidth() / hTiles),
                    Math.max(1, getHeight() / vTiles));
            int pixelHeight = pixelWidth;
            gfx.setColor(Graphics.mapBorderColor);
            gfx.drawRect(0, 0, hTiles * pixelWidth, vTiles * pixelHeight);
            for (int y = 0; y < vTiles; y++) {
                for (int x = 0; x < hTiles; x++) {
                    // Colour priority: unvisited cells are hidden first, then marked cells blink,
                    // then walls are filled. Visited walkable cells are left unfilled.
                    if (!map.isVisited(x, y)) {
                        gfx.setColor(Graphics.mapHiddenColor);
                        gfx.fillRect(x * pixelWidth, y
                                * pixelHeight, pixelWidth, pixelHeight);
                    }
                    else if (map.isMarked(x, y)) {
                        // Only frame counts with remainder 5 draw the marked colour, so the cell
                        // is lit one frame in six.
                        if (getFrameCount() % 6 > 4) {
                            gfx.setColor(Graphics.mapBlinkColor);
                            gfx.fillRect(x * pixelWidth, y
                                    * pixelHeight, pixelWidth, pixelHeight);
                        }
                    }
                    else if (!map.isWalkable(x, y)) {
                        gfx.setColor(Graphics.mapWallColor);
                        gfx.fillRect(x * pixelWidth, y
                                * pixelHeight, pixelWidth, pixelHeight);
                    }
                }
            }
            // The player's cell is drawn last and covers whatever colour its cell got.
            gfx.setColor(Graphics.mapPlayerColor);
            gfx.fillRect(map.getPlayer().getTileX() * pixelWidth,
                    map.getPlayer().getTileY() * pixelHeight, pixelWidth, pixelHeight);
        }
        // Effects are only drawn on the map state, matching where they are updated.
        if (Screen.state == 2) {
            effects.paint(gfx);
        }

        this.graphics.reset();
    }

    /**
     * Empties the pending temp-script list and both script tables. With keep null every slot is
     * cleared; otherwise the slot holding keep in each table survives, keep.slot in the normal
     * table and keep.sharedSlot() in the shared one. The clearScript command passes the caller, so
     * the calling script keeps its place.
     */
    public static void clearScripts(CallContext keep) {
        TempScript.pending.removeAllElements();
        if (keep == null) {
            int length = ScriptManager.scripts.length;
            for (int i = 0; i < length; i++) {
                ScriptManager.activeFlags[i] = false;
                ScriptManager.scripts[i] = null;
            }
            int length1 = ScriptManager.sharedScripts.length;
            for (int i = 0; i < length1; i++) {
                ScriptManager.sharedActiveFlags[i] = false;
                ScriptManager.sharedScripts[i] = null;
            }
            return;
        }
        int length = ScriptManager.scripts.length;
        for (int i = 0; i < length; i++) {
            if (keep.slot != i) {
                ScriptManager.activeFlags[i] = false;
                ScriptManager.scripts[i] = null;
            }
        }
        int length1 = ScriptManager.sharedScripts.length;
        for (int i = 0; i < length1; i++) {
            if (keep.sharedSlot() != i) {
                ScriptManager.sharedActiveFlags[i] = false;
                ScriptManager.sharedScripts[i] = null;
            }
        }
    }

    /**
     * Rewrites the settings record from scratch. It deletes the store, opens it with mode 6 (the
     * mode both writers here use) and writes the fields in the order loading step 11 reads them,
     * so a field added here must be added there at the same position. Write errors are caught and
     * dropped.
     */
    public static void saveState() {
        RecordFile file = new RecordFile();
        RecordFile.delete(noteStore);
        file.open(noteStore, 6);
        try {
            file.writeInt(PartyMember.levelRestrict);
            file.writeInt(expMultiple);
            file.writeInt(moneyMultiple);
            file.writeBoolean(FlyConfig.enabled);
            file.writeInt(extraSetting);
            file.writeBoolean(gateOpen);
            file.writeInt(sendCount2);
            file.writeBoolean(canArchive);
            int length = EventTable.flags.length;
            file.writeInt(length);
            for (int i = 0; i < length; i++) {
                file.writeInt(EventTable.flags[i]);
            }
            file.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * True when any occupied slot holds a member with this id.
     */
    private boolean hasRole(int id) {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null) {
                if (roles[i].getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    // stores the role's data and removes it from the party
    private void deleteRole(int id) {
        // Writes level, max HP, max MP, HP, MP, exp, attack, defense, magic, resist, speed, luck,
        // dodge and wine, then one int per equip slot, then the magic count and ids; loadRole
        // reads the same order. The record name is roleStore plus id % 100, so id 66 with "role3"
        // goes to "role366". The slot then becomes null and the next addRole can reuse it.
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null) {
                if (roles[i].getId() == id) {

                    if (hasRole(id)) {
                        RecordFile file = new RecordFile();
                        String store;
                        RecordFile.delete(store = roleStore.concat(String.valueOf(id % 100)));
                        file.open(store, 6);
                        try {
                            file.writeInt(roles[i].getLevel());
                            file.writeInt(roles[i].getMaxHp());
                            file.writeInt(roles[i].getMaxMp());
                            file.writeInt(roles[i].getHp());
                            file.writeInt(roles[i].getMp());

                            file.writeInt(roles[i].getExp());
                            file.writeInt(roles[i].getAttack());
                            file.writeInt(roles[i].getDefense());
                            file.writeInt(roles[i].getMagic());

                            file.writeInt(roles[i].getResist());
                            file.writeInt(roles[i].getSpeed());

                            file.writeInt(roles[i].getLuck());
                            file.writeInt(roles[i].getDodge());

                            file.writeInt(roles[i].getWine());
                            for (int j = 0; j < roles[i].getEquips().length; j++) {
                                file.writeInt(roles[i].getEquips()[j]);
                            }
                            int len = roles[i].getMagicList().toArray().length;
                            file.writeInt(len);
                            for (int j = 0; j < len; j++)
                                file.writeInt(roles[i].getMagicList().toArray()[j]);
                            file.close();
                        }
                        catch (IOException e) {
                        }

                    }
                    roles[i].release();
                    roles[i] = null;
                }
            }
        }
    }

    /**
     * Lowest null index, or -1 when all three slots are taken.
     */
    private int findEmptySlot() {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing if the id is already in the party or no slot is free. A positive level restores
     * a saved record and grows it to that level, or makes a fresh member when none is stored. A
     * negative level always makes a fresh member at -level and ignores any record. Level 0 only
     * restores, and adds nobody when no record exists. addRole(66, -5) gives a new member with id
     * 66 grown to level 5.
     */
    private void addRole(int id, int level) {
        if (!hasRole(id)) {
            int slot;
            if ((slot = findEmptySlot()) != -1) {
                if (level != 0) {
                    if (level > 0) {
                        loadRole(id);
                        // loadRole fills the first empty slot, which is this same slot, so a
                        // non-null entry here means a record was found.
                        if (roles[slot] != null) {
                            roles[slot].growToLevel(level);
                        }
                        else {

                            roles[slot] = new PartyMember();
                            roles[slot].init(id);
                            roles[slot].growToLevel(level);
                            roles[slot].setSlot(slot);
                        }
                    }
                    else {

                        roles[slot] = new PartyMember();
                        roles[slot].init(id);
                        roles[slot].growToLevel(Math.abs(level));
                        roles[slot].setSlot(slot);
                    }
                }
                else {
                    loadRole(id);
                }
            }
        }
    }

    /**
     * Opens the per-id record with mode 1 and fills the first empty slot in the order deleteRole
     * writes. If the store does not open, it prints a message and leaves the party unchanged. The
     * number of equip values read is the new member's getEquips length rather than a stored count,
     * so writer and reader must agree on that length.
     */
    private void loadRole(int id) {
        RecordFile file = new RecordFile();

        if (!file.open(roleStore.concat(String.valueOf(id % 100)), 1)) {
            System.out.println("\u8bfb\u53d6\u5931\u8d25");
        }
        else {
            int slot;
            try {
                slot = findEmptySlot();
                roles[slot] = new PartyMember();
                roles[slot].setId(id);
                roles[slot].setSlot(slot);
                roles[slot].setLevel(file.readInt());

                roles[slot].setMaxHp(file.readInt());
                roles[slot].setMaxMp(file.readInt());
                roles[slot].setHp(file.readInt());
                roles[slot].setMp(file.readInt());
                roles[slot].setExp(file.readInt());
                roles[slot].setAttack(file.readInt());
                roles[slot].setDefense(file.readInt());

                roles[slot].setMagic(file.readInt());
                roles[slot].setResist(file.readInt());

                roles[slot].setSpeed(file.readInt());
                roles[slot].setLuck(file.readInt());
                roles[slot].setDodge(file.readInt());
                roles[slot].setWine(file.readInt());

                for (int i = 0; i < roles[slot].getEquips().length; i++) {
                    roles[slot].setEquip(i, file.readInt());
                }
                int len = file.readInt();
                for (int j = 0; j < len; j++) {
                    roles[slot].getMagicList().add(file.readInt());
                }
                file.close();
            }
            catch (IOException e) {

            }
        }
    }

    /**
     * Coming back from a fight (state 15) restores the map first. Unblocking the shortcuts here
     * lets the player move again at once.
     */
    public final void returnToMap() {
        if (Screen.state == 15)
            map.restoreAfterFight();
        scriptBlocked = false;
        Screen.setState(2);
    }

    /**
     * Packs the occupied slots into a new array in slot order: [A, null, C] gives [A, C].
     * getRoleLength counts members through this.
     */
    public final PartyMember[] getRoles() {
        Vector list = new Vector();
        for (int t = 0; t < roles.length; t++) {
            if (roles[t] != null) {
                list.addElement(roles[t]);
            }
        }
        PartyMember[] result = new PartyMember[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * Pausing shows a tip with no timeout and no minimum time, and mutes the sound. Resuming
     * restores the volume field, replays the last track and resumes the script manager.
     */
    private static void setPaused(boolean value) {
        paused = value;
        if (value) {
            tipBox.show("\u6682\u505c", 0, 0);
            soundPlayer.setVolume(0);
        } else {
            soundPlayer.setVolume(volume);
            playMusic(lastMessage);
            scriptManager.resume();
        }
    }

    /**
     * Keeps the name in lastMessage so setPaused and getMusic can return to it; nothing is played
     * or stored when no sound player exists.
     */
    public static void playMusic(String name) {
        if (soundPlayer != null) {
            System.out.println(name);
            lastMessage = name;
            soundPlayer.play(name, -1);
        }
    }

    /**
     * Both the field and the player change only when a sound player exists.
     */
    public static void setVolume(int value) {
        if (soundPlayer != null) {
            volume = value;
            soundPlayer.setVolume(value);
        }
    }

    public static String getMusic() {
        return lastMessage;
    }

    public static MainGame getInstance() {
        return instance;
    }

    /**
     * Uses its own fixed colour, replacing any colour an earlier toBackGround chose.
     */
    public static void setBackground(boolean on) {
        backgroundColor = -16777216;
        backgroundOn = on;
    }

    public static String getVersion() {
        return GameInfo.version;
    }

    public final void showNotify() {
    }

    /**
     * Pauses when the app is hidden, unless noteMenu has a sender set or the game is already
     * paused. showNotify does nothing, so play resumes only when the player presses the right soft
     * key.
     */
    public final void hideNotify() {
        if (noteMenu.sender == null && !paused) {
            setPaused(true);
        }
    }

    /**
     * Loads into the shared script table, as the map shortcut for smsmenu.s does.
     */
    public static final CallContext loadSharedScript(String path, GameScreen screen) {
        return scriptManager.loadShared(path, screen);
    }

    public final void onKeyPressed(int key) {
        InputState.press(key);
    }

    public final void onKeyReleased(int key) {
        InputState.release(key);
    }

    /**
     * Handles one script command by name. Arguments come from nextInt, nextString and nextBoolean
     * in the order each branch reads them, and results go back through the return calls. A branch
     * that clears script.running leaves the script stopped until something sets it again: onEvent,
     * the tip box, the shop close or the scroll end. An unknown name only produces the log line.
     */
    public final void runCommand(CallContext script, String cmd) {
        Debug.log(cmd);
        if (cmd.equals("toBackGround")) {
            // The script gives a colour index that EventTable.colorOf turns into the fill colour.
            backgroundColor = EventTable.colorOf(script.nextInt());
            backgroundOn = true;
        }
        else if (cmd.equals("closeBackGround")) {
            backgroundOn = false;
        }
        else if (cmd.equals("toCue")) {
            // Duration is read before the text, the same order setMapName uses.
            int duration = script.nextInt();
            cueBox.setText(script.nextString());
            cueBox.setDuration(duration);
        }
        else if (cmd.equals("clearScript")) {
            clearScripts(script);
        }
        else if (cmd.equals("playerAnimation")) {
            // Reads the loop count, two ints, then the data and image paths. Both files load in
            // one ResourceLoader call in the order of temp, so fs[0] is the data and fs[1] the
            // image. The two ints reach load in reverse of the order they were read.
            int loops = script.nextInt();
            int arg2 = script.nextInt();
            int arg3 = script.nextInt();
            String dataPath = script.nextString();
            String imagePath = script.nextString();
            String[] temp = new String[2];
            temp[0] = dataPath;
            temp[1] = imagePath;
            byte[][] fs = ResourceLoader.loadAll(temp);
            animation.load(imagePath, dataPath, fs[1], fs[0], arg3, arg2);
            animation.setLoops(loops);
        }
        else if (cmd.equals("closeAnimation")) {
            animation.close();
        }
        else if (cmd.equals("addActor")) {
            String name = script.nextString();
            Actor actor = new Actor();
            actor.setName(name);
            actor.loadSprite("/syspic/zhujue1.sprite",
                    "/syspic/zhujue1.png", null, null);
            map.setPlayer(actor);
        }
        else if (cmd.equals("loadMap")) {
            // State 33 puts the loading overlay over the map while it loads, and loadingFrame
            // restarts its dot cycle. The map is emptied and the sprite cache cleared before the
            // new map loads. The follow area is centre ±16 px on each axis: on 176x208 it is given
            // as 88, 120, 72 and 104.
            Screen.state = 33;
            loadingFrame = 0;
            String path = script.nextString();
            map.clear();
            map.setBufferSize(4, 4);
            Sprite.clearCache();
            map.loaded = false;
            MapView.reload = true;
            map.load(path);
            map.setViewport(0, 0, Screen.screenWidth(), Screen.screenHeight());
            map.setSpeed(1);
            map.setFollowArea(Screen.screenHeight() / 2 - 16,
                    Screen.screenHeight() / 2 + 16, Screen.screenWidth()
                            / 2 - 16, Screen.screenWidth() / 2 + 16);
            map.start();
            map.mode = 3;
        }
        else if (cmd.equals("toState")) {
            Screen.setState(script.nextInt());
        }
        else if (cmd.equals("toDialogue")) {
            // Reads a direction and a character name. A non-empty name turns that character ("0"
            // is the player) and is remembered so onEvent can end its talk. Portrait, style and a
            // text key looked up in TextTable follow. The script stops and the map shortcuts block
            // until the dialogue closes and onEvent resumes currentScript.
            int direction = script.nextInt();
            String npcName;
            if (!(npcName = script.nextString()).equals("")) {
                npcDialogue = true;
                dialogueNpc = npcName;
                if (npcName.equals("0"))
                    map.turnPlayer(-1, direction);
                else
                    map.turnNpc(npcName, -1, direction);
            }
            currentScript = script;
            int portrait = script.nextInt();
            int style = script.nextInt();

            String text = TextTable.lookup(script.nextString());
            script.running = false;
            dialogueBox.setText(text);
            dialogueBox.open();
            dialogueBox.setStyle(style);
            dialogueBox.setHidden(false);

            scriptBlocked = true;
            dialogueBox.setPortrait(CharacterImageLoader
                    .loadCharacterImage(portrait));
        }
        else if (cmd.equals("toSelectDialogue")) {
            // Like toDialogue without turning anyone; both the question and the option list are
            // looked up in TextTable, and the choice comes back later through getSelect.
            currentScript = script;
            int portrait = script.nextInt();
            int style = script.nextInt();
            String options = script.nextString();
            String text = script.nextString();

            script.running = false;
            dialogueBox.open();
            dialogueBox.setStyle(style);
            dialogueBox.setHidden(false);

            scriptBlocked = true;
            dialogueBox.setText(TextTable.lookup(text));
            dialogueBox.setOptions(TextTable.lookup(options));
            dialogueBox.setPortrait(CharacterImageLoader
                    .loadCharacterImage(portrait));
        }
        else if (cmd.equals("getSelect")) {
            script.returnInt(selectedOption);
        }
        else if (cmd.equals("getRandomNum")) {
            // Read order is min then max, and Random.nextInt receives them as (max, min).
            int min = script.nextInt();
            int max = script.nextInt();
            script.returnInt(Random.nextInt(max, min));
        }
        else if (cmd.equals("toAppointBuyMenu")) {
            // The three ints reach setup in reverse of the read order. The script waits in
            // shop.script until the shop closes from sub-state 0 or 3.
            int arg1 = script.nextInt();
            int arg2 = script.nextInt();
            int arg3 = script.nextInt();
            shop.reset();
            shop.setup(arg3, arg2, arg1);
            Screen.setState(4);
            script.running = false;
            shop.script = script;
        }
        else if (cmd.equals("toFight"))
        {
            // Reads four ints. The first becomes sceneId, and setEnemies receives the fourth,
            // third and second. State 10 then loads the fight over several frames while the script
            // waits in fight.
            script.running = true;
            fight = new Difficulty();
            int monster1 = script.nextInt(), monster2 = script.nextInt(), monster3 = script
                    .nextInt();
            int mapResId = script.nextInt();
            fight.sceneId = monster1;
            fight.setEnemies(mapResId, monster3, monster2);
            Screen.setState(10);
            script.running = false;
            fight.setScript(script);
        }
        else if (cmd.equals("toFightBg"))
        {
            FightBackground.bgName = script.nextString();
            FightBackground.bgImage = script.nextString();
        }
        else if (cmd.equals("goFight"))
        {
            // Reads a background id, a count n, then n select values and n monster ids. Both
            // arrays are filled from the last index down, so the first value read lands at n - 1.
            // With n 2 and values 7, 8, 30, 31, selects is {8, 7} and mids is {31, 30}.
            script.running = true;
            fight = new Difficulty();
            int bgid = script.nextInt();
            fight.setBackground(bgid);
            int i, len = script.nextInt();
            int[] selects = new int[len];
            for (i = len - 1; i >= 0; i--)
            {
                selects[i] = script.nextInt();
            }
            int[] mids = new int[len];
            for (i = len - 1; i >= 0; i--)
            {
                mids[i] = script.nextInt();
            }
            fight.setEnemies(len, mids, selects);
            Screen.setState(10);
            script.running = false;
            fight.setScript(script);
        }
        else if (cmd.equals("getFightIsWin")) {
            script.returnBoolean(fightWon);
        }
        else if (cmd.equals("fullPlayerState")) {
            // Restores HP and MP of every present member to their maximums.
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    roles[i].setHp(roles[i].getMaxHp());
                    roles[i].setMp(roles[i].getMaxMp());
                }
            }

        }
        else if (cmd.equals("getRoleResNum")) {
            // Type 0 counts items, 1 the equipment bag and 3 key items; any other type returns 0.
            int id = script.nextInt();
            int type = script.nextInt();
            int output = 0;
            if (type == 0) {
                output = inventory.itemCount(id);
            }
            else if (type == 1) {
                output = equipBag.count(id);
            }
            else if (type == 3) {
                output = inventory.keyItemCount(id);
            }
            script.returnInt(output);
        }
        else if (cmd.equals("getMoney")) {
            script.returnInt(PartyMember.money);
        }
        else if (cmd.equals("NpcPropObtain")) {
            // Reads the show flag, use, count, id and type. A non-zero use removes; zero adds and,
            // when the flag is set, shows a tip (no timeout, 500 ms before the key closes it) and
            // stops the script until the tip closes. Types are 0 items, 1 equipment, 3 key items
            // and 4 money; type 2 does nothing, and removals never show a tip.
            boolean can = script.nextBoolean();
            int use = script.nextInt();
            int num = script.nextInt();
            int pid = script.nextInt();
            int type = script.nextInt();
            if (type == 0) {

                if (use != 0) {
                    inventory.removeItem(pid, num);
                }
                else {
                    inventory.addItem(pid, num);
                    if (can) {
                        tipBox.show("获得“"
                                + EquipDb.itemName(pid) +
                                "”x" + num, 0, 500);
                        script.running = false;
                        tipBox.script = script;
                        scriptBlocked = true;
                    }
                }
            }
            else if (type == 1) {
                if (use != 0) {
                    equipBag.remove(pid, num);
                }
                else {
                    equipBag.add(pid, num);
                    if (can) {
                        tipBox.show("获得“"
                                + IconTable.equipName(pid) +
                                "”x" + num, 0, 500);
                        script.running = false;
                        tipBox.script = script;
                        scriptBlocked = true;
                    }
                }
            }
            else if (type == 2) {
                // nothing to do for this type
            }
            else if (type == 3) {
                if (use != 0) {
                    inventory.removeKeyItem(pid, num);
                }
                else {
                    inventory.addKeyItem(pid, num);
                    if (can) {
                        tipBox.show("获得“"
                                + EquipDb.keyItemName(pid) +
                                "”x" + num, 0, 500);
                        script.running = false;
                        tipBox.script = script;
                        scriptBlocked = true;
                    }
                }
            }
            else if (type == 4) {
                if (use == 0) {
                    PartyMember.money += num;
                    System.out.println("金钱 " + num);
                    if (can) {
                        tipBox.show("获得游戏币" + num, 0, 500);
                        script.running = false;
                        tipBox.script = script;
                        scriptBlocked = true;
                    }
                }
                else {
                    PartyMember.money -= num;
                }
            }
        }
        else if (cmd.equals("addRole")) {
            // Level is read before the id; see addRole for what positive, negative and zero levels
            // do.
            int level = script.nextInt();
            int id = script.nextInt();
            addRole(id, level);
        }
        else if (cmd.equals("deleteRole")) {
            int id = script.nextInt();
            deleteRole(id);
        }

        else if (cmd.equals("addRoleExp")) {
            // Every present member gets the same amount.
            int exp = script.nextInt();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    roles[i].addExp(exp);
                }
            }
        }
        else if (cmd.equals("setMapName")) {
            // Like toCue, but also stores the text in mapName for getMapName.
            int duration = script.nextInt();
            mapName = script.nextString();
            cueBox.setText(mapName);
            cueBox.setDuration(duration);
        }
        else if (cmd.equals("toCueRim")) {
            // Reads minTime, timeout and text. A text of "2" after trimming shows nothing and the
            // script carries on; any other text shows a tip and the script waits for it to close.
            int minTime = script.nextInt();
            int timeout = script.nextInt();
            String text;
            if (!(text = script.nextString()).trim().equals("2")) {
                tipBox.show(text, timeout, minTime);
                script.running = false;
                tipBox.script = script;
                scriptBlocked = true;
            }
        }
        else if (cmd.equals("toBeginCartoon")) {
            // nothing to do
        }
        else if (cmd.equals("toBeginMenu")) {
            resetToMenu();
        }
        else if (cmd.equals("toMoneyNote")) {
            noteMenu.openBattleScene();
        }
        else if (cmd.equals("toEquipNote")) {
            noteMenu.openHintScene();
        }
        else if (cmd.equals("toKeyNote")) {
            noteMenu.openShopScene();
        }
        else if (cmd.equals("toReadFilesMenu")) {
            // Opens the options page with index 1 selected, the same page toDepositFilesMenu opens
            // at index 0.
            gameMenu.open();
            gameMenu.openOptions();
            gameMenu.setSelectedIndex(1);
            gameMenu.inGame = true;
            Screen.setState(3);
        }
        else if (cmd.equals("toDepositFilesMenu")) {
            int slotNumber;
            // A non-zero number saves straight to slot number - 1: 1 writes textSource slot 0 and
            // the map under "0". Zero opens the options page at index 0 so the player chooses.
            if ((slotNumber = script.nextInt()) != 0) {
                int slot = slotNumber - 1;
                textSource.saveSlot(slot);
                map.saveTo(String.valueOf(slot));
            }
            else {
                gameMenu.open();
                gameMenu.openOptions();
                gameMenu.setSelectedIndex(0);
                gameMenu.inGame = true;
                Screen.setState(3);
            }
        }
        else if (cmd.equals("toExit")) {
            // A false flag stops the sound, shuts down and quits; a true flag shows the title text
            // in the main menu and switches to state 14 instead.
            boolean can = script.nextBoolean();
            String title = script.nextString();
            if (!can) {
                if (soundPlayer != null)
                    soundPlayer.stop();
                shutdown();
                super.quit();
            }
            else {
                menu.showMessage(title);
                Screen.setState(14);
            }

        }
        else if (cmd.equals("toPlayEffect")) {
            // Reads a duration and a type. Type 1 is a plain effect and 2 a slide. Types 3 to 8
            // are fades that vary the third setup value (1, 0 or 2) and the direction (0 or 1),
            // with 4, 6 and 8 sized 10 px past the screen on one side. Any other type yields a
            // null effect. The script stops with currentScript pointing at it, and the map
            // shortcuts block.
            int duration = script.nextInt();
            int tp = script.nextInt();
            scriptBlocked = true;
            Effect effect;
            if (tp == 1) {
                Effect plain = new Effect();
                plain.setup(16, 220, 0);
                plain.setDuration(duration);
                plain.setSpeed(11);
                effect = plain;
            }
            else if (tp == 2) {
                Effect slide = new SlideEffect();
                slide.setup(Screen.screenWidth(), 16, 0);
                slide.setDuration(duration);
                slide.setSpeed(11);
                effect = slide;
            }
            else if (tp == 3) {
                FadeEffect fade = new FadeEffect();
                fade.setup(Screen.screenWidth(), Screen.screenHeight(), 1);
                fade.setDuration(duration);
                fade.setSpeed(1);
                fade.setDirection(0);
                effect = fade;
            }
            else if (tp == 4) {
                FadeEffect fade = new FadeEffect();
                fade.setup(Screen.screenWidth(), Screen.screenHeight() + 10, 1);
                fade.setDuration(duration);
                fade.setSpeed(1);
                fade.setDirection(1);
                effect = fade;
            }
            else if (tp == 5) {
                FadeEffect fade = new FadeEffect();
                fade.setup(Screen.screenWidth(), Screen.screenHeight(), 0);
                fade.setDuration(duration);
                fade.setSpeed(1);
                fade.setDirection(0);
                effect = fade;
            }
            else if (tp == 6) {
                FadeEffect fade = new FadeEffect();
                fade.setup(Screen.screenWidth() + 10, Screen.screenHeight(), 0);
                fade.setDuration(duration);
                fade.setSpeed(1);
                fade.setDirection(1);
                effect = fade;
            }
            else if (tp == 7) {
                FadeEffect fade = new FadeEffect();
                fade.setup(Screen.screenWidth(), Screen.screenHeight(), 2);
                fade.setDuration(duration);
                fade.setSpeed(1);
                fade.setDirection(0);
                effect = fade;
            }
            else if (tp == 8) {
                FadeEffect fade = new FadeEffect();
                fade.setup(Screen.screenWidth() + 10, Screen.screenHeight(), 2);
                fade.setDuration(duration);
                fade.setSpeed(1);
                fade.setDirection(1);
                effect = fade;
            }
            else {
                effect = null;
            }
            effects.add(effect);
            effects.setActive(true);
            script.running = false;
            currentScript = script;
        }
        else if (cmd.equals("setBgSound")) {
            playMusic(script.nextString());
        }
        else if (cmd.equals("getIsCanFly")) {
            script.returnBoolean(FlyConfig.canFly());
        }
        else if (cmd.equals("toFlyNote")) {
            noteMenu.openMapScene();
        }
        else if (cmd.equals("setExpMultiple")) {
            // This setter, like the money, fly, level-restrict and archive setters, saves the
            // whole settings record at once.
            expMultiple = script.nextInt();
            saveState();
        }
        else if (cmd.equals("setMoneyMultiple")) {
            moneyMultiple = script.nextInt();
            saveState();
        }
        else if (cmd.equals("getExpMultiple")) {
            script.returnInt(expMultiple);
        }
        else if (cmd.equals("getMoneyMultiple")) {
            script.returnInt(moneyMultiple);
        }
        else if (cmd.equals("setCanFly")) {
            FlyConfig.enabled = script.nextBoolean();
            saveState();
        }
        else if (cmd.equals("setLevelRestrict")) {
            PartyMember.levelRestrict = script.nextInt();
            saveState();
        }
        else if (cmd.equals("getLevelRestrict")) {
            script.returnInt(PartyMember.levelRestrict);
        }
        else if (cmd.equals("addSpriteLogo")) {
            // Reads z and two paths; logo.addSprite receives the paths in the opposite order and a
            // spot 25 px below the centre.
            int z = script.nextInt();
            String pathdata = script.nextString();
            String pathinfo = script.nextString();
            logo.addSprite(pathinfo, pathdata, null, null,
                    getWidth() / 2,
                    getHeight() / 2 + 25, z);
        }
        else if (cmd.equals("addImageLogo")) {
            int z = script.nextInt();
            String path = script.nextString();
            logo.addImage(path, null, z,
                    getWidth() / 2,
                    getHeight() / 2);
        }
        else if (cmd.equals("toLogo")) {
            // Event id 9 makes the logo's end arrive in onEvent as type 9, which moves on to the
            // music prompt.
            logo.setListener(this);
            logo.setEventId(9);
            logo.start(0);

            Screen.setState(9);
        }
        else if (cmd.equals("setFightMode"))
        {
            Difficulty.mode = script.nextInt();
        }
        else if (cmd.equals("setLogoBgColor")) {
            // The three ints reach logo.setBackground in reverse of the read order.
            int color1 = script.nextInt();
            int color2 = script.nextInt();
            int count = script.nextInt();
            logo.setBackground(count, color2, color1);
        }
        else if (cmd.equals("intNoteMenuSd")) {
            // Starts a new button group with the note menu as listener. The button image loads
            // only on the first call. type is the number of frames stacked in it, so a 60 px tall
            // image with type 3 gives 20 px buttons.
            int type = script.nextInt();
            String path = script.nextString();
            NoteMenu note = noteMenu;
            note.buttons = new ButtonGroup();
            note.buttons.setListener(note);
            if (note.buttonImage == null) {
                note.buttonImage = Random.loadImage(path);
                note.buttonWidth = note.buttonImage.getWidth();
                note.buttonHeight = note.buttonImage.getHeight() / type;
            }
        }
        else if (cmd.equals("addNoteButton")) {
            // Reads z, y and x, and creates the group if none exists yet. Buttons take the image
            // and size set by intNoteMenuSd.
            int z = script.nextInt();
            int y = script.nextInt();
            int x = script.nextInt();
            NoteMenu note = noteMenu;
            if (note.buttons == null) {
                note.buttons = new ButtonGroup();
                note.buttons.setListener(note);
            }
            note.buttons.addButton(note.buttonImage, note.buttonWidth, note.buttonHeight, y, z);
        }
        else if (cmd.equals("toNote")) {
            noteMenu.reset();
            Screen.setState(11);
        }
        else if (cmd.equals("getPlayerExceedLevel")) {
            // True when any member's level is at least the given one: levels 12 and 20 against 15
            // give true.
            boolean can = false;
            int lv = script.nextInt();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    if (roles[i].getLevel() >= lv)
                    {
                        can = true;
                        break;
                    }
                }
            }
            script.returnBoolean(can);
        }
        else if (cmd.equals("roleWearEquip")) {
            // Reads the equipment id, then the role id; only the first member with that id is
            // changed.
            int id = script.nextInt();
            int role = script.nextInt();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    if (roles[i].getId() == role)
                    {
                        roles[i].wearEquip(id);
                        break;
                    }
                }
            }
        }
        else if (cmd.equals("roleAddJiu")) {
            // The first int is added to that member's wine value.
            int id = script.nextInt();
            int role = script.nextInt();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    if (roles[i].getId() == role)
                    {
                        roles[i].setWine(roles[i].getWine() + id);
                        break;
                    }
                }
            }
        }
        else if (cmd.equals("roleAddMagic")) {
            int id = script.nextInt();
            int role = script.nextInt();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    if (roles[i].getId() == role)
                    {
                        roles[i].learnMagic(id);
                        break;
                    }
                }
            }
        }
        else if (cmd.equals("roleDeleteMagic")) {

            int id = script.nextInt();
            int role = script.nextInt();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    if (roles[i].getId() == role)
                    {
                        roles[i].getMagicList().remove(id);
                        break;
                    }
                }
            }
        }
        else if (cmd.equals("roleDoffEquip")) {
            // Reads a role id and a count, then count equipment ids. For the matching member, each
            // id is taken off and one copy is removed from the equipment bag.
            int role = script.nextInt();
            int count = script.nextInt();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    if (roles[i].getId() == role)
                    {
                        for (int j = 0; j < count; ++j)
                        {
                            int id = script.nextInt();
                            roles[i].takeOffEquip(id);
                            equipBag.remove(id, 1);
                        }
                        break;
                    }
                }
            }
        }
        else if (cmd.equals("setRoleLevelLimit")) {
            // Not written by saveState, unlike the level restrict.
            PartyMember.levelLimit = script.nextInt();
        } else if (cmd.equals("getScreenWidth")) {
            script.returnInt(Screen.screenWidth());
        } else if (cmd.equals("getScreenHeight")) {
            script.returnInt(Screen.screenHeight());
        } else if (cmd.equals("toTaskMenu")) {
            // Reads a count n, then n pairs of text and id, filling both arrays from the last
            // index down, so the first pair read ends at index n - 1. The script is kept in
            // returnContext and the task list opens in state 23.
            int i, len = script.nextInt();
            int[] ids = new int[len];
            String[] texts = new String[len];
            for (i = len - 1; i >= 0; i--) {
                texts[i] = script.nextString();
                ids[i] = script.nextInt();
            }
            taskMenu.returnContext = script;
            taskMenu.initTaskList(ids, texts);
            Screen.state = 23;
        }
        else if (cmd.equals("toBuyPurchase")) {
            int arg1 = script.nextInt();
            int arg2 = script.nextInt();
            int arg3 = script.nextInt();
            shop.reset();
            shop.setup(arg3, arg2, arg1);
            script.running = false;
            shop.script = script;
            shop.openPurchase();
            Screen.setState(4);
        }
        else if (cmd.equals("toBuySale")) {
            int arg1 = script.nextInt();
            int arg2 = script.nextInt();
            int arg3 = script.nextInt();
            shop.reset();
            shop.setup(arg3, arg2, arg1);
            script.running = false;
            shop.script = script;
            shop.openSale();
            Screen.setState(4);
        }
        else if (cmd.equals("getRoleLevel")) {
            int id = script.nextInt();
            if (roles != null) {
                int t = 1;
                for (int i = 0; i < roles.length; i++) {
                    if (roles[i] != null) {
                        if (roles[i].getId() == id) {
                            script.returnInt(roles[i].getLevel());
                            t = 0;
                            break;
                        }
                    }
                }
                if (t != 0) {
                    script.returnInt(0);
                }
            }
            else
                script.returnInt(0);
        }
        else if (cmd.equals("getRoleLength")) {
            script.returnInt(getRoles().length);
        }
        else if (cmd.equals("toFightBgSpx")) {
            FightBackground.spxName = script.nextString();
            FightBackground.spxImage = script.nextString();
        }
        else if (cmd.equals("getMultiply")) {
            script.returnInt(script.nextInt() * script.nextInt());
        }
        else if (cmd.equals("randomLevelEquip")) {
            // Collects every equipment id in column 0 of equip.db whose type is not 6 and whose
            // level has the same tens as the one asked: 37 matches levels 30 to 39. The array
            // grows one element per match, and one match is then picked at random.
            int level = script.nextInt();
            String[] ids = Database.readColumn("/gamedb/equip.db", 0);
            int[] matches = new int[0];
            for (int t = 0; t < ids.length; t++) {
                int p;
                if (IconTable.equipType(p = Integer.parseInt(ids[t])) != 6
                        && IconTable.equipLevel(p) / 10 == level / 10) {
                    matches = Tools.grow(matches, 1);
                    matches[matches.length - 1] = p;
                }
            }
            script.returnInt(matches[Random.nextInt(matches.length)]);
        }
        else if (cmd.equals("getResName")) {
            // Types 0, 1 and 3 choose the name table as in getRoleResNum; other types return an
            // empty name.
            int result = script.nextInt();
            int type = script.nextInt();
            String name = "";
            if (type == 0) {
                name = EquipDb.itemName(result);
            }
            else if (type == 1) {
                name = IconTable.equipName(result);
            }
            else if (type == 3) {
                name = EquipDb.keyItemName(result);
            }
            script.returnString(name);
        }
        else if (cmd.equals("setCanArchive")) {
            canArchive = script.nextBoolean();
            saveState();
        }
        else if (cmd.equals("toGateNote")) {
            noteMenu.openRevivalScene();
        }
        else if (cmd.equals("setGate")) {
            // Changes only the field; the value reaches the store the next time saveState runs.
            gateOpen = script.nextBoolean();
        }
        else if (cmd.equals("getGate")) {
            script.returnBoolean(gateOpen);
        }
        else if (cmd.equals("getSendCount2")) {
            script.returnInt(sendCount2);
        }
        else if (cmd.equals("setSendCount2")) {
            sendCount2 = script.nextInt();
            saveState();
        }
        else if (cmd.equals("setBackStr")) {
            // Stops the script and reads red, green, blue, step interval, step size, start y and
            // left margin, then the text. updateFrame scrolls it and resumes currentScript once it
            // has risen far enough. It is shown and moved only while backgroundOn is set.
            currentScript = script;
            script.running = false;
            int red = script.nextInt();
            int green = script.nextInt();
            int blue = script.nextInt();
            scrollInterval = script.nextInt();
            scrollStep = script.nextInt();
            int startY = script.nextInt();
            int marginX = script.nextInt();
            textBlue = blue;
            textGreen = green;
            textRed = red;

            String text = script.nextString();
            scrollX = marginX;
            scrollY = startY;
            scrollText = text;
            return;
        }
        else if (cmd.equals("getCanArchive")) {
            script.returnBoolean(canArchive);
        }
        else if (cmd.equals("toArchiveNote")) {
            noteMenu.openTaskScene();
        }
        else if (cmd.equals("doffRoleEquip")) {
            // Takes off every equipment value in the first member with that id, reading getEquips
            // afresh on each pass.
            int role = script.nextInt();
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    if (roles[i].getId() == role)
                    {
                        int len = roles[i].getEquips().length;
                        for (int j = 0; j < len; ++j)
                        {
                            roles[i].takeOffEquip(roles[i].getEquips()[j]);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Type 10 is a closed dialogue and type 9 the end of the logo; type 88 and all other types are
     * ignored.
     */
    public final void onEvent(int type, int value, int state, int extra) {
        if (type != 88) {
            if (type == 10) {
                // a dialogue has been closed
                if (state == 1) {
                    // Only state 1 resumes the script, and the chosen option is kept for
                    // getSelect. For a character dialogue it also ends that character's talk.
                    selectedOption = value;
                    currentScript.running = true;
                    if (npcDialogue) {
                        if (dialogueNpc.equals("0"))
                            map.getPlayer().endTalk();
                        else {
                            MapCharacter npc;
                            if ((npc = map.findNpc(dialogueNpc)) != null)
                                npc.endTalk();
                        }

                        npcDialogue = false;
                        return;
                    }
                }
            }
            else if (type != 99 && type == 9) {
                // the logo sequence has finished
                Screen.state = 0;

                // Logo resources are released and the reference dropped; state 16 then asks
                // whether music should play.
                logo.release();
                logo = null;
                Screen.state = 16;
            }
        }
    }

    /**
     * Releases the script manager after the base shutdown; toExit calls this before quitting.
     */
    public final void shutdown() {
        super.shutdown();
        scriptManager.release();
    }

    public final void quit() {
        super.quit();
    }
}
