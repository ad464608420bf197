/*
 * Runs the game loop, the script commands and the dialogue and logo callbacks from one shared,
 * mostly static state. The constructor registers handlers with the script cache and starts the
 * logo script. Each frame, onGameFrame first updates the current screen, chosen by its id, unless
 * the game is paused. It then draws that screen and, in a fixed order, the layers above it:
 * background, loading text, dialogue, animation, message box, minimap, effects and temporary
 * image. onCommand pops a script's arguments in the reverse of their push order. Commands that
 * must wait suspend the task with setRunning(false) and store it where the dialogue, message box,
 * shop, battle, scrolling text or temporary image resumes it once. The stage counter spreads asset
 * loading over frames on screens 21 and 10, and saveGameConfig writes the settings record in the
 * same field order that advanceInit stage 13 reads it.
 */
package app.menu;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.menu2.MenuScreen;
import app.core.Player;
import app.stats.CountTable;
import app.stats.EquipData;
import app.stats.ItemBag;
import app.stats.PhysicData;
import app.stats.Role;
import app.stats.SaveManager;
import app.ui.FrameSkin;
import app.ui.SoundControl;
import battle.BattleScene;
import battle.BattleUnit;
import battle.FightPanel;
import game.scene.DoubleProgressScene;
import game.scene.PhaseScene;
import game.scene.ProgressScene;
import game.scene.SceneManager;
import game.tilemap.TileMap;
import dialog.Dialogue;
import dialog.InfoPanel;
import actor.BaseSprite;
import scene.AnimationPlayer;
import scene.DialogueText;
import scene.GameConfig;
import scene.SequencePlayer;
import script.CallHandler;
import script.CommandListener;
import script.Interpreter;
import script.ScriptCache;
import tasks.Task;
import tasks.TaskList;

/**
 * Holds the whole game: the per-frame update and draw selected by screen id, the script commands
 * in onCommand and the dialogue and logo callbacks in onEvent. Most state is static and shared
 * with the screens through this class.
 */
public final class MainGame extends RenroNex.Game implements RenroNex.EventListener, CommandListener {
    /**
     * Shared script cache. Handlers are registered on it under "main", "temp", "map", "event",
     * "taskMenu", "note", "task" and "menu". onGameFrame resumes and updates it each unpaused
     * frame.
     */
    private static ScriptCache scriptCache;
    /**
     * The suspended task that onEvent resumes when a dialogue choice arrives and that the
     * scrolling text resumes when it ends. Every command that waits on one of these must point it
     * at the calling task first.
     */
    public static Interpreter scriptContext;
    private MapScene map;
    public static Dialogue dialogue;
    /**
     * The option index from the last dialogue choice event. onEvent stores it and getSelect pushes
     * it back to the script.
     */
    private int selectedIndex;
    private AnimationPlayer animation;
    /**
     * While true, the map screen ignores the player's map keys. Dialogues, message boxes and
     * effects set it. A closing message box and returnToMap clear it.
     */
    public static boolean dialogueActive;
    private GameConfig eventHandler;
    private CallHandler tempHandler;
    public static String mapName = "";
    private InfoPanel cueMenu;
    private static SceneManager effectManager;
    /**
     * The colour and flag of the full-screen fill that is drawn over the current screen but under
     * the dialogue, the message box and later layers.
     */
    private static int backgroundColor;
    private static boolean backgroundShown;
    public static MusicPlayer musicPlayer;
    /**
     * Drives the logo sequence on screen 9. onEvent key 9 disposes it and sets it to null, so
     * screen 9 must not be entered again afterwards.
     */
    private SequencePlayer logoHandler;
    private RenroNex.Graphics graphics;
    /**
     * The task suspended by setTempImage, resumed once when the image's frame count runs out.
     */
    private Interpreter tempScriptContext;
    private RenroNex.GameImage tempImage;
    private short tempImageX;
    private short tempImageY;
    /**
     * tempFrameCount is compared before it is incremented, so the image is drawn for
     * tempFrameLimit + 2 frames. With a limit of 3, the counts 0 to 3 pass and the check fails on
     * the fifth frame, which still draws the image.
     */
    private short tempFrameCount;
    private short tempFrameLimit;
    private boolean tempImageShown;
    /**
     * When false, toFight does nothing, and the calling script keeps running without a battle.
     */
    public static boolean fightEnabled = true;
    /**
     * The loading caption on screen 33. loadingTick cycles the number of trailing dots.
     */
    private String loadingText = "加载中";
    private int loadingTick;
    /**
     * The multipliers, the level value, the fly flag, the gate flag, sendCount2, canArchive and
     * the save labels form the settings record. saveGameConfig writes it and advanceInit stage 13
     * reads it back.
     */
    public static int expMultiple = 1;
    public static int moneyMultiple = 1;
    public static int levelRestrict = 1;
    public static boolean canArchive = false;
    public static int volume = 50;
    public static boolean musicOn;
    public static String music;
    private app.menu.MenuScreen gameMenu;
    private ShopScreen buyMenu;
    private TaskMenuScreen taskMenu;
    public static SmsNoteScreen noteMenu;
    public static TaskList taskLog;
    static MessageBox messageBox;
    private MainScene mainMenu;
    /**
     * The party has three fixed slots, and a null slot is empty. getRoles compacts the non-null
     * slots, and most role commands act only on the first slot whose id matches.
     */
    public Role[] roles = new Role[3];
    public static CountTable itemStore;
    public static ItemBag equipStore;
    public static SaveManager saveManager;
    private static MainGame instance;
    private BattleScene fightScene;
    /**
     * A step counter for incremental loading. advanceInit raises it by one per call. Screen 21
     * adds asset loads on even stages, and screen 10 leaves for 15 once it reaches 23 and resets
     * it to 0.
     */
    public int stage = 0;
    public static long startTime;
    /**
     * The battle result that getFightIsWin pushes to the script after a battle.
     */
    public boolean fightWon;
    private RenroNex.Sprite loadingSprite;
    public static FrameSkin dialogSkin;
    public static FrameSkin menuSkin;
    public static FrameSkin outerSkin;
    public static FrameSkin optionSkin;
    public static FrameSkin highlightSkin;
    public static FrameSkin frameSkin;
    public static RenroNex.GameImage fightBackground;
    public static RenroNex.GameImage numberImage;
    public static RenroNex.GameImage hmFrame;
    public static RenroNex.GameImage hpImage;
    public static RenroNex.GameImage mpImage;
    public static RenroNex.GameImage upImage;
    public static RenroNex.GameImage downImage;
    public static RenroNex.Sprite leftArrowSprite;
    public static RenroNex.Sprite rightArrowSprite;
    public static RenroNex.GameImage confirmImage;
    public static RenroNex.GameImage cancelImage;
    public static RenroNex.GameImage textImage1;
    public static RenroNex.GameImage textImage2;
    public static RenroNex.GameImage textImage3;
    public static RenroNex.GameImage textImage4;
    public static RenroNex.GameImage textImage5;
    public static RenroNex.GameImage textImage6;
    /**
     * Record store and script names. roleName is the prefix of the per-role records: the name is
     * roleName plus id % 100, so role 166 with prefix "role3" uses "role366".
     */
    public static String startMapName = "tollGate13";
    private static String noteSaveName = "note13";
    public static String saveName = "save3";
    public static String rmsName = "rms3";
    public static String roleName = "role3";
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * While set, onGameFrame skips every update and only draws, and any key press resumes the
     * game.
     */
    private static boolean paused;
    /**
     * The speaker chosen by toDialogue, whose facing onEvent clears once the dialogue is answered.
     * "0" means the player.
     */
    private boolean hasDialogueTarget;
    private String dialogueTarget;
    private static boolean gateOpen;
    /**
     * The state of the upward-scrolling text that setBackStr starts. Its X and Y are pixel
     * positions, R, G and B are its colour, speed is the pixels moved per step and period is the
     * frames between steps.
     */
    private static String backStr;
    private static int backStrTimer = 0;
    private static int backStrX = 10;
    private static int backStrY = 10;
    static int sendCount2;
    private static int backStrR;
    private static int backStrG;
    private static int backStrB;
    private static int backStrSpeed;
    private static int backStrPeriod;

    public static String getMapName() {
        return mapName;
    }

    public static void setScript(Interpreter task) {
        scriptContext = task;
    }

    public static void markDialogueActive(boolean value) {
        dialogueActive = value;
    }

    /**
     * The handlers, skins, dialogue, menus and music player are all created and registered before
     * the logo script is created and its "main" call is started, so the logo commands find them in
     * place.
     */
    public MainGame() {
        instance = this;
        scriptCache = ScriptCache.getInstance();
        scriptCache.resume();
        scriptCache.registerHandler(this, "main");
        this.tempHandler = new CallHandler();
        scriptCache.registerHandler(this.tempHandler, "temp");
        this.map = new MapScene();
        scriptCache.registerHandler(this.map, "map");
        this.eventHandler = new GameConfig();
        scriptCache.registerHandler(this.eventHandler, "event");
        menuSkin = new FrameSkin();
        menuSkin.load("/menu/xuanxiang.ini");
        // The option skin is built from the menu skin loaded just above, so the load must come
        // first.
        optionSkin = new FrameSkin(menuSkin);
        fightBackground = RenroNex.StringUtil.loadImage("/fightUI/dihua.png");
        dialogue = new Dialogue();
        // Dialogue events are split: option handling goes to the GameConfig event handler, and
        // choice and logo events reach onEvent through setEventListener(this). The dialogue starts
        // hidden until a toDialogue command shows it.
        dialogue.setListener(this.eventHandler);
        dialogue.load("/Dialogue.ini");
        dialogue.setDelay(10);
        dialogue.setEventListener(this);
        dialogue.setHidden(true);
        this.animation = new AnimationPlayer();
        Font cueFont = Font.getFont(0, 0, 8);
        // The cue panel spans the screen width minus 40 px on each side, and its height is one
        // text line plus 12 px.
        this.cueMenu = new InfoPanel(40, 10, getScreenWidth() - 80, cueFont.getHeight() + 12);
        this.cueMenu.setSkin(optionSkin);
        effectManager = new SceneManager();
        this.taskMenu = new TaskMenuScreen();
        scriptCache.registerHandler(this.taskMenu, "taskMenu");
        noteMenu = new SmsNoteScreen(this, "/sm/smsmenu.s");
        scriptCache.registerHandler(noteMenu, "note");
        messageBox = new MessageBox();
        taskLog = new TaskList();
        scriptCache.registerHandler(taskLog, "task");
        musicPlayer = MusicPlayer.getInstance();
        this.logoHandler = new SequencePlayer();
        // The first running script is the logo script. Its commands build the logo steps and
        // switch to screen 9.
        scriptContext = scriptCache.createTask("/sm/logo.s", this);
        scriptContext.startCall("main", false);
    }

    /**
     * This needs saveManager and mainMenu, which exist only after advanceInit passes stages 17
     * and 23.
     */
    public final void resetToMenu() {
        // Returns to the blank screen 0 and points the save manager at slot 3. It then drops the
        // player and map state and re-runs the main menu's "setMenu" call with the cursor at the
        // top.
        screenId = 0;
        saveManager.currentSlot = 3;
        this.map.setPlayer(null);
        this.map.reset();
        this.mainMenu.runScript("setMenu");
        this.mainMenu.cursor = 0;
    }

    /**
     * Each call does one loading step and raises stage by one. Only stages 13, 15, 17 and 23 do
     * work: stage 13 at the bottom of the method, 15 loads role and battle sprites, 17 builds the
     * save manager and menus, and 23 builds the main menu. Screen 21 calls it once per frame after
     * its own even-stage step, so from stage 0 the frames run 0→1, 1→2, 2→3→4, 4→5→6 and so on, up
     * to 12→13 and then one stage per frame.
     */
    private void advanceInit() {
        if (this.stage != 13) {
            if (this.stage == 15) {
                Role.loadImages();
                BattleUnit.loadSprite();
            } else if (this.stage == 17) {
                saveManager = new SaveManager(this);
                this.gameMenu = new app.menu.MenuScreen();
                this.buyMenu = new ShopScreen(this);
                TextTable.close();
            } else if (this.stage == 23) {
                this.mainMenu = new MainScene(this, "/sm/mainmenu.s");
                scriptCache.registerHandler(this.mainMenu, "menu");
            }
            this.stage++;
            return;
        }
        // Stage 13 reads the settings record in exactly the order saveGameConfig writes it. If the
        // record cannot be opened, the defaults stay. An IOException partway through keeps the
        // values read so far and the defaults for the rest.
        RenroNex.RecordStore recordStore = new RenroNex.RecordStore();
        boolean ret = recordStore.open(noteSaveName, 1);
        if (ret) {
            try {
                Role.LEVEL_CAP = recordStore.readInt();
                expMultiple = recordStore.readInt();
                moneyMultiple = recordStore.readInt();
                Flags.enabled = recordStore.readBoolean();
                levelRestrict = recordStore.readInt();
                gateOpen = recordStore.readBoolean();
                sendCount2 = recordStore.readInt();
                canArchive = recordStore.readBoolean();
                int len = recordStore.readInt();
                // The label array is always recreated with 50 entries, and the stored length
                // decides how many are filled from the record.
                GameConfig.saveLabels = new int[50];
                for (int b = 0; b < len; b++) {
                    GameConfig.saveLabels[b] = recordStore.readInt();
                }
                recordStore.close();
            } catch (IOException e) {
            }
        }
        // Item and equipment stores are created empty, and the party starts with one blank Role in
        // slot 0.
        itemStore = new CountTable();
        equipStore = new ItemBag();
        this.roles = new Role[3];
        this.roles[0] = new Role();
        BattleScene.loadAssets();
        this.stage++;
    }

    /**
     * Clears the items, equipment, task log and party for a new game. Appending "a" to roleName,
     * which turns "role3" into "role3a", makes loadRole and removeRole use fresh per-role record
     * names. Money returns to 0 and role 66 is added new at level 1 through the negative-level
     * path of addRole.
     */
    public final void reloadData() {
        itemStore.clear();
        equipStore.clear();
        taskLog.clear();
        this.roles = new Role[3];
        roleName += "a";
        Role.BASE_VALUE = 0;
        addRole(66, -1);
        TextTable.close();
    }

    public final MapScene getMap() {
        return this.map;
    }

    public static void resetState() {
        screenId = 0;
    }

    /**
     * Unlike loadScript, the file name is trimmed before the task is created. loadScriptAlt uses
     * reuseTask instead of createTask.
     */
    public static Interpreter runScript(String fileName, CommandListener listener) {
        return scriptCache.createTask(fileName.trim(), listener);
    }

    public static final Interpreter loadScript(String file, CommandListener listener) {
        return scriptCache.createTask(file, listener);
    }

    /**
     * The update half runs only when not paused. The draw half below always runs, so a paused game
     * keeps showing its last state and the pause notice.
     */
    public final void onGameFrame() {
        this.graphics = getPaintGraphics();
        if (paused) {
            if (isAnyKeyPressed()) {
                setPausedState(false);
            }
        } else {
            // The music level is brought back to volume on every frame where they differ, so
            // setting volume alone is enough to change the playing level.
            if (musicPlayer.getLevel() != volume) {
                setVolume(volume);
            }
            scriptCache.resume();
            scriptCache.update();
            switch (getScreenId()) {
                case 2:
                    this.map.update();
                    effectManager.update();
                    // Map keys are read only when no dialogue or box is up, the map allows control
                    // and its state is not 1. The first two key codes open the game menu at its
                    // default page, and the branches below open the note script, the task list or
                    // the fly event.
                    if (!dialogueActive && this.map.isControllable() && this.map.state != 1) {
                        if (!isKeyPressed(4) && !isKeyPressed(262144)) {
                            if (isKeyPressed(524288) || isKeyPressed(16)) {
                                // The "ini" call of the note script runs with this game as its
                                // command listener and becomes the current scriptContext.
                                scriptContext = scriptCache.reuseTask("/sm/smsmenu.s", this);
                                scriptContext.startCall("ini", false);
                            } else if (isKeyPressed(256)) {
                                this.gameMenu.reset();
                                this.gameMenu.openTaskList();
                                // directEntry marks the menu as opened straight onto a sub-page
                                // rather than through its main page.
                                this.gameMenu.directEntry = true;
                                setScreenId(3);
                            } else if (isKeyPressed(1024) && !Flags.isEnabled()) {
                                noteMenu.startTalkEvent();
                            }
                        } else {
                            this.gameMenu.reset();
                            setScreenId(3);
                        }
                    }
                    break;
                case 3:
                    this.gameMenu.update();
                    break;
                case 4:
                    ShopScreen shop = this.buyMenu;
                    // Shop states: 0 is the info panel, 1 the buy list, 2 the sell list, and 3
                    // closes the shop. Leaving always returns to the map and resumes the script
                    // that opened the shop, once, before its caller is cleared.
                    switch (shop.state) {
                        case 0:
                            shop.menu.handleInput();
                            if (isKeyPressed(524288)) {
                                shop.game.returnToMap();
                                if (shop.caller != null) {
                                    shop.caller.setRunning(true);
                                    shop.caller = null;
                                }
                                shop.reset();
                            }
                            break;
                        case 1:
                            // While the note prompt is shown over the buy list, all input goes to
                            // the note menu. In note state 5 any key closes the prompt and
                            // refreshes the money display from Role.BASE_VALUE and shop.gold. The
                            // key code 524288 closes it without a refresh.
                            if (shop.notePromptShown) {
                                if (noteMenu.getState() == 5) {
                                    if (isAnyKeyPressed()) {
                                        shop.notePromptShown = false;
                                        noteMenu.clearState();
                                        shop.moneyDisplay.updateMoney(String.valueOf(Role.BASE_VALUE), String.valueOf(shop.gold), true);
                                        break;
                                    }
                                } else if (isKeyPressed(524288)) {
                                    shop.notePromptShown = false;
                                    noteMenu.clearState();
                                    break;
                                }
                                noteMenu.update();
                                break;
                            }
                            // With no confirmation dialog open, the trade list takes input and the
                            // key code 524288 rebuilds the shop menu. Releasing any key restores
                            // the normal arrow icons.
                            if (shop.dialog == null) {
                                shop.tradeMenu.handleInput();
                                if (isKeyPressed(524288)) {
                                    shop.buildMenu();
                                }
                                if (isAnyKeyReleased()) {
                                    shop.leftArrowIcon = shop.leftArrowImage;
                                    shop.rightArrowIcon = shop.rightArrowImage;
                                }
                                break;
                            }
                            shop.dialog.handleInput();
                            break;
                        case 2:
                            if (shop.dialog != null) {
                                shop.dialog.handleInput();
                                break;
                            }
                            // The sell list works like the buy list, but leaving with the key code
                            // 524288 also copies shop.gold into Role.BASE_VALUE.
                            shop.tradeMenu.handleInput();
                            if (isKeyPressed(524288)) {
                                shop.buildMenu();
                                Role.BASE_VALUE = shop.gold;
                            }
                            if (isAnyKeyReleased()) {
                                shop.leftArrowIcon = shop.leftArrowImage;
                                shop.rightArrowIcon = shop.rightArrowImage;
                            }
                            break;
                        case 3:
                            shop.game.returnToMap();
                            if (shop.caller != null) {
                                shop.caller.setRunning(true);
                                shop.caller = null;
                            }
                            shop.reset();
                            break;
                    }
                    break;
                case 9:
                    this.logoHandler.update();
                    break;
                case 10:
                    // At stage 1 the message box duration is set to 1 ms, so a visible box closes
                    // on the next frame check and resumes its listener.
                    if (this.stage == 1) {
                        messageBox.duration = 1;
                    }
                    this.fightScene.update();
                    // When stage reaches 23 the battle moves to its turn screen 15. The stage
                    // counter and the loading sprite are reset, so the next loading screen starts
                    // again from 0 and builds a new sprite.
                    if (this.stage >= 23) {
                        setScreenId(15);
                        this.stage = 0;
                        this.loadingSprite = null;
                    }
                    break;
                case 11:
                    noteMenu.update();
                    break;
                case 14:
                    this.mainMenu.update();
                    break;
                case 15:
                    this.fightScene.runTurn();
                    break;
                // The music prompt: the key code 262144 turns music on, restoring volume 50 if it
                // was 0 or less. Any other key turns music off with volume 0. Both go on to the
                // loading screen 21.
                case 16:
                    if (isKeyPressed(262144)) {
                        if (volume <= 0) {
                            volume = 50;
                        }
                        musicOn = true;
                        setVolume(volume);
                        setScreenId(21);
                        break;
                    } else if (isAnyKeyPressed()) {
                        musicOn = false;
                        setVolume(0);
                        setScreenId(21);
                        break;
                    } else {
                        break;
                    }
                case 21:
                    // These asset loads run only on even stages, and each one raises stage once
                    // itself before advanceInit raises it again. Stage 12 has no asset step here
                    // and reaches advanceInit alone.
                    if (this.stage == 2) {
                        outerSkin = new FrameSkin();
                        outerSkin.load("/menu/waikuang.ini");
                        highlightSkin = new FrameSkin();
                        highlightSkin.setPattern(new int[]{-11986132}, -3832970);
                        frameSkin = new FrameSkin();
                        frameSkin.load("/menu/dikuang2.ini");
                        dialogSkin = new FrameSkin();
                        dialogSkin.setPattern(new int[]{-11986132}, -7644068);
                        this.stage++;
                    } else if (this.stage == 4) {
                        confirmImage = RenroNex.StringUtil.loadImage("/menu/queding.png");
                        cancelImage = RenroNex.StringUtil.loadImage("/menu/quxiao.png");
                        this.stage++;
                    } else if (this.stage == 6) {
                        upImage = RenroNex.StringUtil.loadImage("/menu/up.png");
                        downImage = RenroNex.StringUtil.loadImage("/menu/down.png");
                        leftArrowSprite = MapScene.createSprite("/menu/zuojiantou.sprite", "/menu/zuojiantou.png");
                        rightArrowSprite = MapScene.createSprite("/menu/youjiantou.sprite", "/menu/youjiantou.png");
                        this.stage++;
                    } else if (this.stage == 8) {
                        hpImage = RenroNex.StringUtil.loadImage("/menu/hp.png");
                        mpImage = RenroNex.StringUtil.loadImage("/menu/mp.png");
                        numberImage = RenroNex.StringUtil.loadImage("/menu/num.png");
                        hmFrame = RenroNex.StringUtil.loadImage("/menu/hmkuang.png");
                        this.stage++;
                    } else if (this.stage == 10) {
                        textImage1 = RenroNex.StringUtil.loadImage("/menu/zi1.png");
                        textImage2 = RenroNex.StringUtil.loadImage("/menu/zi2.png");
                        textImage3 = RenroNex.StringUtil.loadImage("/menu/zi3.png");
                        textImage4 = RenroNex.StringUtil.loadImage("/menu/zi4.png");
                        textImage5 = RenroNex.StringUtil.loadImage("/menu/zi5.png");
                        textImage6 = RenroNex.StringUtil.loadImage("/menu/zi6.png");
                        this.stage++;
                    }
                    advanceInit();
                    break;
                case 23:
                    TaskMenuScreen menu2 = this.taskMenu;
                    // The task menu updates its list in state 1 and its detail page in state 2,
                    // and other states do nothing.
                    switch (menu2.state) {
                        case 1:
                            menu2.updateMenu();
                            break;
                        case 2:
                            menu2.handleInput();
                            break;
                    }
            }
            // scroll the background text upward until it has left the top edge
            if (backgroundShown && backStr != null) {
                backStrTimer++;
                // The text moves up by backStrSpeed every backStrPeriod frames, and holding the
                // key code 131136 moves it by speed + 3 more each frame. For example, period 4 and
                // speed 1 move it 1 px every fourth frame. backStrPeriod must not be 0, as the
                // modulo would then throw.
                if (backStrY > 10 - GraphicsUtil.textHeight) {
                    if (backStrTimer % backStrPeriod == 0) {
                        backStrY -= backStrSpeed;
                    }
                    if (isKeyHeld(131136)) {
                        backStrY -= backStrSpeed + 3;
                    }
                } else {
                    // Once the text has passed above the top edge, the task stored by setBackStr
                    // resumes and the text is dropped. The background fill itself stays until
                    // closeBackGround.
                    scriptContext.setRunning(true);
                    backStr = null;
                    backStrTimer = 0;
                }
            }
        }
        RenroNex.Graphics g = this.graphics;
        // Draws the current screen. Screen ids not listed here draw nothing of their own, and the
        // layers below still draw.
        switch (getScreenId()) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                break;
            case 2:
                this.map.draw(g);
                // The cue panel is updated and painted only on the map screen. toCue and
                // setMapName set its caption and index.
                if (this.cueMenu != null) {
                    g.resetClip();
                    this.cueMenu.update();
                    this.cueMenu.paint(g);
                    break;
                }
                break;
            case 3:
                // In menu state 0 the map is drawn behind the menu, and in other states the menu
                // covers it alone.
                if (this.gameMenu.getState() == 0) {
                    this.map.draw(g);
                }
                this.gameMenu.paint(g);
                break;
            case 4:
                this.map.draw(g);
                ShopScreen shopView = this.buyMenu;
                switch (shopView.state) {
                    case 0:
                        shopView.menu.render(g);
                        break;
                    case 1:
                        shopView.paint(g);
                        if (shopView.notePromptShown) {
                            noteMenu.render(g);
                        }
                        break;
                    case 2:
                        shopView.paint(g);
                        break;
                }
                break;
            case 9:
                this.logoHandler.draw(g);
                break;
            case 10:
            case 21:
                // The loading sprite is created on first use and shared by screens 10 and 21.
                // Screen 10 sets it to null when leaving, so it is rebuilt next time.
                if (this.loadingSprite == null) {
                    this.loadingSprite = MapScene.createSprite("/syspic/loadingz.sprite", "/syspic/loadingz.png");
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                this.loadingSprite.nextFrame();
                this.loadingSprite.draw(g, getScreenWidth() / 2, getScreenHeight() / 2);
                break;
            case 11:
                this.map.draw(g);
                noteMenu.render(g);
                break;
            case 12:
                this.map.draw(g);
                break;
            case 14:
                this.mainMenu.render(g);
                break;
            case 15:
                this.fightScene.paint(g);
                break;
            case 16:
                g.setColor(-16777216);
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                g.setColor(-1);
                g.drawString("是否开启音乐", getScreenWidth() / 2, getScreenHeight() / 2, 33);
                g.drawString("关闭音乐游戏更流畅", getScreenWidth() / 2, (getScreenHeight() / 2) + 20, 33);
                g.drawString("是", 5, getScreenHeight() - 5, 36);
                g.drawString("否", getScreenWidth() - 5, getScreenHeight() - 5, 40);
                break;
            case 23:
                TaskMenuScreen menu = this.taskMenu;
                switch (menu.state) {
                    case 1:
                        menu.render(g);
                        break;
                    case 2:
                        // The task detail page has tab 0 for name, requirement, hint, progress and
                        // reward, and tab 1 for the description. The labels are strips of
                        // textImage3, each 56 px wide and 13 px high, chosen by shifting the image
                        // up in steps of 13 px.
                        outerSkin.draw(g, 0, 0, getScreenWidth(), getScreenHeight());
                        menu.taskView.draw(g, 20, 30, 200, 33);
                        dialogSkin.draw(g, 20, 70, 200, 220);
                        if (menu.tabIndex == 0) {
                            g.setColor(-3538956);
                            g.drawString(menu.task.getName(), getScreenWidth() / 2, 35, 17);
                            g.setColor(-9371679);
                            g.drawString(menu.task.getRequirement(), 89, 93, 0);
                            GraphicsUtil.drawWrappedText(g, menu.task.getHint(), 89, 116, 128, 0);
                            // renderY sits below the last wrapped line of the hint text.
                            // Three lines with a 12 px font give 116 + 2 * 12 = 140.
                            int renderY = 116 + ((GraphicsUtil.lineCount - 1) * font.getHeight());
                            int[] taskIds = menu.task.getAim();
                            if (taskIds.length != 0) {
                                renderY += 23;
                                int count = 0;
                                for (int p = 0; p < taskIds.length; p++) {
                                    // Each aim id packs two values as id / 100 and id % 100, so id
                                    // 305 checks progressOf(3, 5). count is the number of aims
                                    // whose progress is above 0.
                                    if (Task.progressOf(taskIds[p] / 100, taskIds[p] % 100) > 0) {
                                        count++;
                                    }
                                }
                                g.drawString("" + count + "/" + taskIds.length, 89, renderY, 0);
                            } else if (menu.task.getLevel() != 0) {
                                renderY += 23;
                                g.drawString("" + menu.task.progressByType() + "/" + menu.task.getLevel(), 89, renderY, 0);
                            }
                            int renderY2 = renderY + 23;
                            g.drawString(menu.task.getReward(), 89, renderY2, 0);
                            g.setClip(28, 93, 56, 13);
                            // The clip window shows one 13 px label. Drawing at 93 shows rows 0 to
                            // 12 of textImage3, and at 116 - 26 it shows rows 26 to 38. The later
                            // labels use rows 39 and 52.
                            g.drawImage(textImage3, 28, 93, 0);
                            g.setClip(28, 116, 56, 13);
                            g.drawImage(textImage3, 28, 116 - 26, 0);
                            // The progress label is drawn only when the progress line above was
                            // drawn, so the labels stay aligned with the text.
                            if (taskIds.length != 0 || menu.task.getLevel() != 0) {
                                g.setClip(28, renderY, 56, 13);
                                g.drawImage(textImage3, 28, renderY - 39, 0);
                            }
                            g.setClip(28, renderY2, 56, 13);
                            g.drawImage(textImage3, 28, renderY2 - 52, 0);
                            g.resetClip();
                            rightArrowSprite.nextFrame();
                            rightArrowSprite.draw(g, getScreenWidth() - 11, getScreenHeight() / 2);
                        } else {
                            // On tab 1 the title label comes from row 65 of textImage3, since the
                            // image top sits at -27 and the clip starts at 38.
                            g.setClip((getScreenWidth() / 2) - 28, 38, 56, 13);
                            g.drawImage(textImage3, getScreenWidth() / 2, -27, 17);
                            g.setColor(-9371679);
                            g.resetClip();
                            GraphicsUtil.drawWrappedText(g, menu.task.getDescription(), 31, 84, 180, 0);
                            leftArrowSprite.nextFrame();
                            leftArrowSprite.draw(g, 11, getScreenHeight() / 2);
                        }
                        // The two key-hint labels come from textImage2 at rows 169 and 65, each in
                        // a 25 by 13 clip at a bottom corner.
                        g.setClip(7, getScreenHeight() - 23, 25, 13);
                        g.drawImage(textImage2, 7, (getScreenHeight() - 23) - 169, 0);
                        g.setClip(210, getScreenHeight() - 23, 25, 13);
                        g.drawImage(textImage2, 210, (getScreenHeight() - 23) - 65, 0);
                        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
                        break;
                }
        }
        // The background fill covers every screen drawn above. The dialogue, message box and later
        // layers are drawn after it and stay visible. The scrolling text is clipped to a 10 px
        // inset.
        if (backgroundShown) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            if (backStr != null) {
                g.setClip(10, 10, getScreenWidth() - 20, getScreenHeight() - 20);
                g.setColor(backStrR, backStrG, backStrB);
                GraphicsUtil.drawWrappedText(g, backStr, backStrX, backStrY, getScreenWidth() - (backStrX * 2), 0);
                g.setClip(0, 0, getScreenWidth(), getScreenHeight());
            }
        }
        // Screen 33 is set by loadMap. Ticks 0, 2 and 4 of each 6-frame cycle set one, two and
        // three dots, and the odd ticks keep the previous caption.
        if (getScreenId() == 33) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            this.loadingTick++;
            if (this.loadingTick % 6 == 0) {
                this.loadingText = "加载中.";
            } else if (this.loadingTick % 6 == 2) {
                this.loadingText = "加载中..";
            } else if (this.loadingTick % 6 == 4) {
                this.loadingText = "加载中...";
            }
            g.setColor(-1);
            g.drawString(this.loadingText, (getScreenWidth() / 2) - 30, getScreenHeight() - 10, 36);
        }
        // The dialogue is updated and rendered on every frame, also when hidden, so its own state
        // decides what shows.
        if (dialogue != null) {
            dialogue.update();
            dialogue.render(g);
        }
        if (this.animation != null) {
            this.animation.update();
            this.animation.draw(g);
        }
        // A visible box closes once duration ms have passed when duration is non-zero. Otherwise
        // it closes on any key after interval ms. Both ways resume its listener once and clear
        // dialogueActive. show(text, 0, 500) therefore waits for a key press after half a second.
        if (messageBox != null) {
            g.resetClip();
            MessageBox dialog = messageBox;
            if (dialog.visible) {
                if (dialog.duration != 0 && System.currentTimeMillis() - dialog.startTime > dialog.duration) {
                    if (dialog.listener != null) {
                        dialog.listener.setRunning(true);
                        dialog.listener = null;
                    }
                    dialog.visible = false;
                    dialogueActive = false;
                } else if (System.currentTimeMillis() - dialog.startTime > dialog.interval && isAnyKeyPressed()) {
                    if (dialog.listener != null) {
                        dialog.listener.setRunning(true);
                        dialog.listener = null;
                    }
                    dialogueActive = false;
                    dialog.visible = false;
                }
            }
            messageBox.paint(g);
        }
        // minimap overlay: blocked, highlighted and occupied tiles plus the player position
        if (this.map != null && this.map.isLocked()) {
            TileMap trackLayer = this.map.getTileMap();
            if (trackLayer != null) {
                g.resetClip();
                int cols = trackLayer.getWidth();
                int rows = trackLayer.getHeight();
                int scale = Math.max(1, getScreenWidth() / cols);
                int scale2 = Math.min(scale, Math.max(1, getScreenHeight() / rows));
                g.setColor(RenroNex.Graphics.COLOR_FLOOR);
                g.clipRect(0, 0, cols * scale2, rows * scale2);
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < cols; x++) {
                        // Each tile gets one colour by priority: blocked, then object, then
                        // occupied by an NPC. Object tiles blink and show only when the frame
                        // count % 6 is 5, one frame in six.
                        if (!this.map.isFloorFree(x, y)) {
                            g.setColor(RenroNex.Graphics.COLOR_BLOCKED);
                            g.fillRect(x * scale2, y * scale2, scale2, scale2);
                        } else if (this.map.hasObjectAt(x, y)) {
                            if (getFrameCount() % 6 > 4) {
                                g.setColor(RenroNex.Graphics.COLOR_HIGHLIGHT);
                                g.fillRect(x * scale2, y * scale2, scale2, scale2);
                            }
                        } else if (!this.map.isFreeOfNpc(x, y)) {
                            g.setColor(RenroNex.Graphics.COLOR_OCCUPIED);
                            g.fillRect(x * scale2, y * scale2, scale2, scale2);
                        }
                    }
                }
                g.setColor(RenroNex.Graphics.COLOR_PLAYER);
                // The player cell is drawn last, so it shows over any tile colour.
                g.fillRect(this.map.getPlayer().getTileX() * scale2, this.map.getPlayer().getTileY() * scale2, scale2, scale2);
            }
        }
        // Effects are rendered only on the map screen and above the minimap. They are updated in
        // the map branch of the update phase.
        if (screenId == 2) {
            effectManager.render(g);
        }
        if (this.tempImageShown) {
            g.resetClip();
            g.drawImage(this.tempImage, this.tempImageX, this.tempImageY, 17);
            // The count is compared before incrementing, so the image stays for tempFrameLimit + 2
            // frames. The waiting task resumes once and its reference is cleared.
            if (this.tempFrameCount++ > this.tempFrameLimit) {
                if (this.tempScriptContext != null) {
                    this.tempScriptContext.setRunning(true);
                    this.tempScriptContext = null;
                }
                this.tempImageShown = false;
            }
        }
        this.graphics.resetClip();
    }

    /**
     * A null task empties every script and task slot. Otherwise it keeps only the script slot
     * whose index equals task.classIndex and the task slot whose index equals task.getSlot(), and
     * clears the rest.
     */
    public static void clearScript(Interpreter task) {
        // Pending calls are always dropped, whether or not a task slot is kept.
        CallHandler.pendingCalls.removeAllElements();
        if (task == null) {
            for (int i = 0; i < ScriptCache.scripts.length; i++) {
                ScriptCache.scriptUsed[i] = false;
                ScriptCache.scripts[i] = null;
            }
            for (int i2 = 0; i2 < ScriptCache.tasks.length; i2++) {
                ScriptCache.taskUsed[i2] = false;
                ScriptCache.tasks[i2] = null;
            }
            return;
        }
        for (int i3 = 0; i3 < ScriptCache.scripts.length; i3++) {
            if (task.classIndex != i3) {
                ScriptCache.scriptUsed[i3] = false;
                ScriptCache.scripts[i3] = null;
            }
        }
        for (int i4 = 0; i4 < ScriptCache.tasks.length; i4++) {
            if (task.getSlot() != i4) {
                ScriptCache.taskUsed[i4] = false;
                ScriptCache.tasks[i4] = null;
            }
        }
    }

    /**
     * Arguments come off the task's stack in reverse push order, and each branch pops exactly the
     * values its command takes. Commands that must wait call setRunning(false) and leave the task
     * where a screen or box resumes it.
     */
    public final void onCommand(Interpreter task, String cmd) {
        RenroNex.Log.log(cmd);
        if (cmd.equals("toBackGround")) {
            // The popped value is a palette index, turned into a colour by GameConfig.
            backgroundColor = GameConfig.getPaletteColor(task.popInt());
            backgroundShown = true;
        } else if (cmd.equals("closeBackGround")) {
            backgroundShown = false;
        } else if (cmd.equals("toCue")) {
            // The frame count is popped before the caption, so the script pushes the caption
            // first.
            int frames = task.popInt();
            this.cueMenu.setCaption(task.popString());
            this.cueMenu.setIndex(frames);
        } else if (cmd.equals("clearScript")) {
            clearScript(task);
        } else if (cmd.equals("playerAnimation")) {
            int speed = task.popInt();
            int h = task.popInt();
            int w = task.popInt();
            String img = task.popString();
            String dat = task.popString();
            // The image and data files are loaded together. r[0] is the image and r[1] the data,
            // and they are passed back in the order that loadFramesAt takes.
            byte[][] r = RenroNex.ResourcePack.loadFiles(new String[]{img, dat});
            this.animation.loadFramesAt(dat, img, r[1], r[0], w, h);
            this.animation.play(speed);
        } else if (cmd.equals("closeAnimation")) {
            this.animation.stop();
        } else if (cmd.equals("addActor")) {
            String actorPath = task.popString();
            // The actor name comes from the script, and the sprite files are fixed.
            Player player = new Player();
            player.setName(actorPath);
            player.loadSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
            this.map.setPlayer(player);
        } else if (cmd.equals("loadMap")) {
            // Switches to the screen 33 loading text while the map is rebuilt. Sprites are cleared
            // from the cache before the new map loads, and the map ends in state 3.
            screenId = 33;
            this.loadingTick = 0;
            String mapFile = task.popString();
            this.map.reset();
            this.map.setCameraStep(4, 4);
            RenroNex.Sprite.clearCache();
            this.map.loaded = false;
            MapScene.mapCanFly = true;
            this.map.loadMap(mapFile);
            this.map.setViewSize(0, 0, getScreenWidth(), getScreenHeight());
            this.map.setMode(1);
            // Passes a 32 px box around the screen centre. A 240 by 320 screen gives (144, 176,
            // 104, 136), in the order top, bottom, left, right of the call.
            this.map.setBounds((getScreenHeight() / 2) - 16, (getScreenHeight() / 2) + 16, (getScreenWidth() / 2) - 16, (getScreenWidth() / 2) + 16);
            this.map.rebuildSpriteListWithPlayer();
            this.map.state = 3;
        } else if (cmd.equals("toState")) {
            setScreenId(task.popInt());
        } else if (cmd.equals("toDialogue")) {
            // An empty target turns nobody. "0" turns the player. Any other value is an NPC name.
            // The target is kept so onEvent can release it once the dialogue is answered.
            int dir = task.popInt();
            String target = task.popString();
            if (!target.equals("")) {
                this.hasDialogueTarget = true;
                this.dialogueTarget = target;
                if (target.equals("0")) {
                    this.map.setPlayerFace(-1, dir);
                } else {
                    this.map.setNpcFace(target, -1, dir);
                }
            } else {
                this.hasDialogueTarget = false;
            }
            // The dialogue suspends this script. onEvent resumes scriptContext when a choice
            // arrives, so it must point at this task.
            scriptContext = task;
            // Portrait, speed and text are popped after the target and direction, so the script
            // pushes the text first and the direction last.
            int portrait = task.popInt();
            int speed2 = task.popInt();
            String text = DialogueText.resolve(task.popString());
            // The task stays suspended until onEvent receives the choice for region 1 and resumes
            // scriptContext.
            task.setRunning(false);
            dialogue.setText(text);
            dialogue.clear();
            dialogue.setSpeed(speed2);
            dialogue.setHidden(false);
            dialogueActive = true;
            dialogue.setPortrait(CharacterImages.loadCharacterImage(portrait));
        } else if (cmd.equals("toSelectDialogue")) {
            // A select dialogue turns nobody, so onEvent has no facing to clear.
            this.hasDialogueTarget = false;
            scriptContext = task;
            int portrait2 = task.popInt();
            int speed3 = task.popInt();
            String sel2 = task.popString();
            String text2 = task.popString();
            task.setRunning(false);
            dialogue.clear();
            dialogue.setSpeed(speed3);
            dialogue.setHidden(false);
            dialogueActive = true;
            dialogue.setText(DialogueText.resolve(text2));
            dialogue.setOption(DialogueText.resolve(sel2));
            dialogue.setPortrait(CharacterImages.loadCharacterImage(portrait2));
        } else if (cmd.equals("getSelect")) {
            task.pushInt(this.selectedIndex);
        } else if (cmd.equals("getRandomNum")) {
            // max is popped first and min second, then both go to random(min, max).
            int max = task.popInt();
            task.pushInt(RenroNex.StringUtil.random(task.popInt(), max));
        } else if (cmd.equals("toAppointBuyMenu")) {
            // Unlike toBuyPurchase and toBuySale, this opens the shop without choosing a list. The
            // script waits as the shop caller until the player leaves.
            int maxPrice = task.popInt();
            int minPrice = task.popInt();
            this.buyMenu.loadImages();
            this.buyMenu.loadItemsInRange(task.popInt(), minPrice, maxPrice);
            setScreenId(4);
            task.setRunning(false);
            this.buyMenu.caller = task;
        } else if (cmd.equals("toFight")) {
            // The task is resumed and then suspended again, so it ends waiting either way. The
            // battle scene is its listener from then on.
            if (fightEnabled) {
                task.setRunning(true);
                this.fightScene = new BattleScene();
                int rareChance = task.popInt();
                int maxLevel = task.popInt();
                int minLevel = task.popInt();
                int count = task.popInt();
                this.fightScene.rareChance = rareChance;
                this.fightScene.setEncounter(count, minLevel, maxLevel);
                setScreenId(10);
                task.setRunning(false);
                this.fightScene.setListener(task);
            }
        } else if (cmd.equals("toFightBg")) {
            // Two path strings for the battle panel, popped as the frame path first and then the
            // outer path.
            FightPanel.ywkuangPath = task.popString();
            FightPanel.shiwaiPath = task.popString();
        } else if (cmd.equals("goFight")) {
            task.setRunning(true);
            this.fightScene = new BattleScene();
            // Pop order is stage, count, then count positions (-1: by order) from last to first, then
            // count role.db ids from last to first. The script pushes id0, id1, pos0, pos1, 2, stage.
            int stageId = task.popInt();
            this.fightScene.setPhase(stageId);
            int size = task.popInt();
            int[] ids = new int[size];
            for (int i = ids.length - 1; i >= 0; i--) {
                ids[i] = task.popInt();
            }
            int[] levels = new int[ids.length];
            for (int i2 = levels.length - 1; i2 >= 0; i2--) {
                levels[i2] = task.popInt();
            }
            this.fightScene.setFixedEncounter(size, levels, ids);
            setScreenId(10);
            task.setRunning(false);
            this.fightScene.setListener(task);
        } else if (cmd.equals("getFightIsWin")) {
            task.pushBoolean(this.fightWon);
        } else if (cmd.equals("fullPlayerState")) {
            // Restores HP and MP to their maximum for every occupied slot.
            for (int i3 = 0; i3 < this.roles.length; i3++) {
                if (this.roles[i3] != null) {
                    this.roles[i3].setHp(this.roles[i3].getMaxHp());
                    this.roles[i3].setMp(this.roles[i3].getMaxMp());
                }
            }
        } else if (cmd.equals("getRoleResNum")) {
            // Type 0 counts itemStore's second table, type 1 the equipment store and type 3
            // itemStore's main table. Any other type pushes 0.
            int id = task.popInt();
            int type = task.popInt();
            int count = 0;
            if (type == 0) {
                count = itemStore.secondCountOf(id);
            } else if (type == 1) {
                count = equipStore.countOf(id);
            } else if (type == 3) {
                count = itemStore.countOf(id);
            }
            task.pushInt(count);
        } else if (cmd.equals("getMoney")) {
            task.pushInt(Role.BASE_VALUE);
        } else if (cmd.equals("NpcPropObtain")) {
            // Pops show, remove, amount, id and type. A non-zero remove takes the amount away, and
            // zero adds it. Only an add with show set opens a box and suspends the task until the
            // box closes. Type 4 changes money by the amount.
            boolean show = task.popBoolean();
            int remove = task.popInt();
            int a3 = task.popInt();
            int a22 = task.popInt();
            int type2 = task.popInt();
            if (type2 == 0) {
                if (remove != 0) {
                    itemStore.subtractSecond(a22, a3);
                } else {
                    itemStore.addSecond(a22, a3);
                    if (show) {
                        String name = PhysicData.lookupPhysicName(a22);
                        messageBox.show("获得“" + name + "”x" + a3, 0, 500);
                        task.setRunning(false);
                        messageBox.listener = task;
                        dialogueActive = true;
                        return;
                    }
                }
            } else if (type2 == 1) {
                if (remove != 0) {
                    equipStore.remove(a22, a3);
                } else {
                    equipStore.addEquip(a22, a3);
                    if (show) {
                        String name2 = EquipData.lookupName(a22);
                        messageBox.show("获得“" + name2 + "”x" + a3, 0, 500);
                        task.setRunning(false);
                        messageBox.listener = task;
                        dialogueActive = true;
                        return;
                    }
                }
            } else if (type2 == 3) {
                if (remove != 0) {
                    itemStore.subtract(a22, a3);
                } else {
                    itemStore.add(a22, a3);
                    if (show) {
                        String name3 = PhysicData.lookupTaskTitle(a22);
                        messageBox.show("获得“" + name3 + "”x" + a3, 0, 500);
                        task.setRunning(false);
                        messageBox.listener = task;
                        dialogueActive = true;
                        return;
                    }
                }
            } else if (type2 == 4) {
                if (remove == 0) {
                    Role.BASE_VALUE += a3;
                    System.out.println("金钱 " + a3);
                    if (show) {
                        messageBox.show("获得游戏币" + a3, 0, 500);
                        task.setRunning(false);
                        messageBox.listener = task;
                        dialogueActive = true;
                        return;
                    }
                } else {
                    Role.BASE_VALUE -= a3;
                }
            }
        } else if (cmd.equals("addRole")) {
            // The level is popped before the id. See addRole for how its sign picks fresh or saved
            // data.
            int level = task.popInt();
            int id = task.popInt();
            addRole(id, level);
        } else if (cmd.equals("deleteRole")) {
            removeRole(task.popInt());
        } else if (cmd.equals("addRoleExp")) {
            int exp = task.popInt();
            // Every occupied slot receives the same experience amount.
            for (int i6 = 0; i6 < this.roles.length; i6++) {
                if (this.roles[i6] != null) {
                    this.roles[i6].addExp(exp);
                }
            }
        } else if (cmd.equals("setMapName")) {
            // The map name is kept in the static mapName and shown on the cue panel for the popped
            // frame count.
            int frames = task.popInt();
            mapName = task.popString();
            this.cueMenu.setCaption(mapName);
            this.cueMenu.setIndex(frames);
        } else if (cmd.equals("toCueRim")) {
            int interval = task.popInt();
            int duration = task.popInt();
            String caption = task.popString();
            // A caption of "2", after trimming, shows no box, and the script keeps running.
            if (!caption.trim().equals("2")) {
                messageBox.show(caption, duration, interval);
                task.setRunning(false);
                messageBox.listener = task;
                dialogueActive = true;
            }
        } else if (!cmd.equals("toBeginCartoon")) {
            if (cmd.equals("setMenuSkin")) {
                return;
            }
            if (cmd.equals("addMenuButton")) {
                return;
            }
            // Sends the game back to the main menu. This needs the main menu built by advanceInit
            // stage 23.
            if (cmd.equals("toBeginMenu")) {
                resetToMenu();
                return;
            }
            if (cmd.equals("toMoneyNote")) {
                noteMenu.startBattle();
            } else if (cmd.equals("toKeyNote")) {
                noteMenu.startShop();
            } else if (cmd.equals("toEquipNote")) {
                noteMenu.startMapMove();
            } else if (cmd.equals("toReadFilesMenu")) {
                // Opens the system menu straight on tab 1. toDepositFilesMenu with 0 opens the
                // same menu on tab 0.
                this.gameMenu.reset();
                this.gameMenu.openSystemMenu();
                this.gameMenu.selectTab(1);
                this.gameMenu.directEntry = true;
                setScreenId(3);
            } else if (cmd.equals("toDepositFilesMenu")) {
                int i7 = task.popInt();
                if (i7 == 0) {
                    this.gameMenu.reset();
                    this.gameMenu.openSystemMenu();
                    this.gameMenu.selectTab(0);
                    this.gameMenu.directEntry = true;
                    setScreenId(3);
                } else {
                    // A value n above 0 saves directly to slot n - 1 without a menu, so 2 writes
                    // slot 1 and the map save named "1".
                    saveManager.saveToSlot(i7 - 1);
                    this.map.saveGame(String.valueOf(i7 - 1));
                }
            } else if (cmd.equals("toExit")) {
                boolean confirm = task.popBoolean();
                String exitText = task.popString();
                // Without confirmation the exit request quits at once. With confirmation
                // the main menu shows the prompt.
                if (!confirm) {
                    super.quit();
                    return;
                }
                this.mainMenu.showTextBox(exitText);
                setScreenId(14);
            } else {
                if (cmd.equals("toPlayEffect")) {
                    // Transitions 1 and 2 are progress scenes with 11 steps. Transitions 3 to 8
                    // are phase scenes with one step, in pairs (3,4), (5,6) and (7,8), each pair
                    // sharing a configure mode. The odd member uses phase 0. The even member uses
                    // phase 1 and adds 10 px to the height (4) or the width (6 and 8). Any other
                    // value activates a null scene.
                    int effectType = task.popInt();
                    int transition = task.popInt();
                    dialogueActive = true;
                    ProgressScene scene;
                    if (transition == 1) {
                        scene = new ProgressScene();
                        scene.configure(16, 220, 0);
                        scene.setSpeedOffset(effectType);
                        scene.setCount(11);
                    } else if (transition == 2) {
                        scene = new DoubleProgressScene();
                        scene.configure(getScreenWidth(), 16, 0);
                        scene.setSpeedOffset(effectType);
                        scene.setCount(11);
                    } else if (transition == 3) {
                        PhaseScene phase = new PhaseScene();
                        phase.configure(getScreenWidth(), getScreenHeight(), 1);
                        phase.setSpeedOffset(effectType);
                        phase.setCount(1);
                        phase.setPhase(0);
                        scene = phase;
                    } else if (transition == 4) {
                        PhaseScene phase = new PhaseScene();
                        phase.configure(getScreenWidth(), getScreenHeight() + 10, 1);
                        phase.setSpeedOffset(effectType);
                        phase.setCount(1);
                        phase.setPhase(1);
                        scene = phase;
                    } else if (transition == 5) {
                        PhaseScene phase = new PhaseScene();
                        phase.configure(getScreenWidth(), getScreenHeight(), 0);
                        phase.setSpeedOffset(effectType);
                        phase.setCount(1);
                        phase.setPhase(0);
                        scene = phase;
                    } else if (transition == 6) {
                        PhaseScene phase = new PhaseScene();
                        phase.configure(getScreenWidth() + 10, getScreenHeight(), 0);
                        phase.setSpeedOffset(effectType);
                        phase.setCount(1);
                        phase.setPhase(1);
                        scene = phase;
                    } else if (transition == 7) {
                        PhaseScene phase = new PhaseScene();
                        phase.configure(getScreenWidth(), getScreenHeight(), 2);
                        phase.setSpeedOffset(effectType);
                        phase.setCount(1);
                        phase.setPhase(0);
                        scene = phase;
                    } else if (transition == 8) {
                        PhaseScene phase = new PhaseScene();
                        phase.configure(getScreenWidth() + 10, getScreenHeight(), 2);
                        phase.setSpeedOffset(effectType);
                        phase.setCount(1);
                        phase.setPhase(1);
                        scene = phase;
                    } else {
                        scene = null;
                    }
                    effectManager.setScene(scene);
                    effectManager.setActive(true);
                    // The task waits and becomes scriptContext, and dialogueActive blocks map
                    // input meanwhile.
                    task.setRunning(false);
                    scriptContext = task;
                } else if (cmd.equals("setBgSound")) {
                    playMusic(task.popString());
                } else if (cmd.equals("getIsCanFly")) {
                    task.pushBoolean(Flags.isEnabled());
                } else if (cmd.equals("toFlyNote")) {
                    noteMenu.startTalkEvent();
                } else if (cmd.equals("setExpMultiple")) {
                    expMultiple = task.popInt();
                    saveGameConfig();
                } else if (cmd.equals("setMoneyMultiple")) {
                    moneyMultiple = task.popInt();
                    saveGameConfig();
                } else if (cmd.equals("getExpMultiple")) {
                    task.pushInt(expMultiple);
                } else if (cmd.equals("getMoneyMultiple")) {
                    task.pushInt(moneyMultiple);
                } else if (cmd.equals("setCanFly")) {
                    Flags.enabled = task.popBoolean();
                    saveGameConfig();
                } else if (cmd.equals("setLevelRestrict")) {
                    // setLevelRestrict and getLevelRestrict work on Role.LEVEL_CAP, the first
                    // field of the settings record.
                    Role.LEVEL_CAP = task.popInt();
                    saveGameConfig();
                } else if (cmd.equals("getLevelRestrict")) {
                    task.pushInt(Role.LEVEL_CAP);
                } else if (cmd.equals("addSpriteLogo")) {
                    int step = task.popInt();
                    String pngPath = task.popString();
                    String spritePath = task.popString();
                    // The sprite logo step is placed 25 px below the screen centre, and image
                    // logos are placed at the centre.
                    this.logoHandler.addAnimStep(spritePath, pngPath, null, null, getScreenWidth() / 2, (getScreenHeight() / 2) + 25, step);
                } else if (cmd.equals("addImageLogo")) {
                    int duration = task.popInt();
                    String imgPath2 = task.popString();
                    this.logoHandler.addStep(imgPath2, null, duration, getScreenWidth() / 2, getScreenHeight() / 2);
                } else if (cmd.equals("toLogo")) {
                    // The game is the sequence callback. onEvent with key 9 then disposes the
                    // handler and moves to the music prompt, screen 16.
                    this.logoHandler.setCallback(this);
                    this.logoHandler.setState(9);
                    this.logoHandler.markStepStart(0);
                    setScreenId(9);
                } else if (cmd.equals("setFightMode")) {
                    BattleScene.mode = task.popInt();
                } else if (cmd.equals("setLogoBgColor")) {
                    // Popped as blue, then green, then red. setStepBackground receives them as
                    // (red, green, blue), so the script pushes blue last.
                    int b = task.popInt();
                    int g = task.popInt();
                    this.logoHandler.setStepBackground(task.popInt(), g, b);
                } else if (cmd.equals("intNoteMenuSd")) {
                    int menuHeight = task.popInt();
                    String menuImg = task.popString();
                    SmsNoteScreen menu4 = noteMenu;
                    menu4.menu = new MenuScreen();
                    menu4.menu.setListener(menu4);
                    // The overlay image and its sizes are set only on the first call. Later calls
                    // replace the menu but keep the first image. menuHeight is the number of button
                    // rows in the image and overlayY the button height: a 120 px image with 6 rows
                    // gives 20. menuHeight must not be 0.
                    if (menu4.overlay == null) {
                        menu4.overlay = RenroNex.StringUtil.loadImage(menuImg);
                        menu4.overlayX = menu4.overlay.getWidth();
                        menu4.overlayY = menu4.overlay.getHeight() / menuHeight;
                    }
                } else if (cmd.equals("addNoteButton")) {
                    // Pops the item id, the row and a third value that is discarded. A menu is
                    // created first if intNoteMenuSd has not run.
                    int itemId = task.popInt();
                    int row = task.popInt();
                    task.popInt();
                    SmsNoteScreen menu5 = noteMenu;
                    if (menu5.menu == null) {
                        menu5.menu = new MenuScreen();
                        menu5.menu.setListener(menu5);
                    }
                    menu5.menu.showPopup(menu5.overlay, menu5.overlayX, menu5.overlayY, row, itemId);
                } else if (cmd.equals("toNote")) {
                    noteMenu.resetToMain();
                    setScreenId(11);
                } else if (cmd.equals("getPlayerExceedLevel")) {
                    // Pushes true if any occupied slot has a level at or above the popped level.
                    boolean flag = false;
                    int level = task.popInt();
                    int k = 0;
                    while (true) {
                        if (k >= this.roles.length) {
                            break;
                        } else if (this.roles[k] != null && this.roles[k].getLevel() >= level) {
                            flag = true;
                            break;
                        } else {
                            k++;
                        }
                    }
                    task.pushBoolean(flag);
                } else if (cmd.equals("roleWearEquip")) {
                    // Looks up the first slot with the role id, and an unknown id changes nothing.
                    // The role lookups below follow the same pattern.
                    int equipId = task.popInt();
                    int roleId = task.popInt();
                    int i9 = 0;
                    while (true) {
                        if (i9 >= this.roles.length) {
                            break;
                        } else if (this.roles[i9] != null && this.roles[i9].getId() == roleId) {
                            this.roles[i9].equip(equipId);
                            break;
                        } else {
                            i9++;
                        }
                    }
                } else if (cmd.equals("roleAddJiu")) {
                    int add2 = task.popInt();
                    int roleId2 = task.popInt();
                    int i10 = 0;
                    while (true) {
                        if (i10 >= this.roles.length) {
                            break;
                        } else if (this.roles[i10] != null && this.roles[i10].getId() == roleId2) {
                            this.roles[i10].setLives(this.roles[i10].getLives() + add2);
                            break;
                        } else {
                            i10++;
                        }
                    }
                } else if (cmd.equals("roleAddMagic")) {
                    int itemId2 = task.popInt();
                    int roleId3 = task.popInt();
                    int i11 = 0;
                    while (true) {
                        if (i11 >= this.roles.length) {
                            break;
                        } else if (this.roles[i11] != null && this.roles[i11].getId() == roleId3) {
                            this.roles[i11].addCardToDeck(itemId2);
                            break;
                        } else {
                            i11++;
                        }
                    }
                } else if (cmd.equals("roleDeleteMagic")) {
                    int magicId = task.popInt();
                    int roleId4 = task.popInt();
                    int i12 = 0;
                    while (true) {
                        if (i12 >= this.roles.length) {
                            break;
                        } else if (this.roles[i12] != null && this.roles[i12].getId() == roleId4) {
                            this.roles[i12].getDeck().remove(magicId);
                            break;
                        } else {
                            i12++;
                        }
                    }
                } else if (cmd.equals("roleDoffEquip")) {
                    // Pops the role id and a count, then count equipment ids. Each is unequipped
                    // and one copy removed from the store. The ids are popped only when the role
                    // is found.
                    int roleId5 = task.popInt();
                    int count2 = task.popInt();
                    int i13 = 0;
                    while (true) {
                        if (i13 >= this.roles.length) {
                            break;
                        } else if (this.roles[i13] != null && this.roles[i13].getId() == roleId5) {
                            for (int i14 = 0; i14 < count2; i14++) {
                                int eId = task.popInt();
                                this.roles[i13].unequip(eId);
                                equipStore.remove(eId, 1);
                            }
                            break;
                        } else {
                            i13++;
                        }
                    }
                } else if (cmd.equals("setRoleLevelLimit")) {
                    Role.MAX_LEVEL = task.popInt();
                } else if (cmd.equals("getScreenWidth")) {
                    task.pushInt(getScreenWidth());
                } else if (cmd.equals("getScreenHeight")) {
                    task.pushInt(getScreenHeight());
                } else if (cmd.equals("toTaskMenu")) {
                    // Pops the count, then a name and an id for each task from last to first. The
                    // script therefore pushes id0, name0, id1, name1 and so on, with the count
                    // last.
                    int[] taskIds = new int[task.popInt()];
                    String[] taskNames = new String[taskIds.length];
                    for (int i15 = taskIds.length - 1; i15 >= 0; i15--) {
                        taskNames[i15] = task.popString();
                        taskIds[i15] = task.popInt();
                    }
                    this.taskMenu.callback = task;
                    this.taskMenu.initMenu(taskIds, taskNames);
                    // The screen id is set directly rather than through setScreenId, and the task
                    // menu keeps the script as its callback.
                    screenId = 23;
                } else if (cmd.equals("toBuyPurchase")) {
                    // Shop commands pop the highest price, then the lowest price, then the shop type,
                    // and hand the suspended script to the shop, which resumes it when the player
                    // leaves.
                    int maxPrice = task.popInt();
                    int minPrice = task.popInt();
                    this.buyMenu.loadImages();
                    this.buyMenu.loadItemsInRange(task.popInt(), minPrice, maxPrice);
                    task.setRunning(false);
                    this.buyMenu.caller = task;
                    this.buyMenu.openBuyList();
                    setScreenId(4);
                } else if (cmd.equals("toBuySale")) {
                    int maxPrice = task.popInt();
                    int minPrice = task.popInt();
                    this.buyMenu.loadImages();
                    this.buyMenu.loadItemsInRange(task.popInt(), minPrice, maxPrice);
                    task.setRunning(false);
                    this.buyMenu.caller = task;
                    this.buyMenu.openSellList();
                    setScreenId(4);
                } else if (cmd.equals("getRoleLevel")) {
                    int roleId6 = task.popInt();
                    // Exactly one value is pushed: the first matching role's level, or 0 when no
                    // slot matches.
                    if (this.roles != null) {
                        boolean flag2 = true;
                        int i16 = 0;
                        while (true) {
                            if (i16 >= this.roles.length) {
                                break;
                            } else if (this.roles[i16] != null && this.roles[i16].getId() == roleId6) {
                                int level2 = this.roles[i16].getLevel();
                                task.pushInt(level2);
                                flag2 = false;
                                break;
                            } else {
                                i16++;
                            }
                        }
                        if (flag2) {
                            task.pushInt(0);
                            return;
                        }
                        return;
                    }
                    task.pushInt(0);
                } else if (cmd.equals("getRoleLength")) {
                    // Counts only occupied slots, through the compacted array.
                    task.pushInt(getRoles().length);
                } else if (cmd.equals("toFightBgSpx")) {
                    FightPanel.bgSpxImage = task.popString();
                    FightPanel.bgSpxName = task.popString();
                } else if (cmd.equals("getMultiply")) {
                    // Pops two values and pushes their product.
                    task.pushInt(task.popInt() * task.popInt());
                } else if (cmd.equals("randomLevelEquip")) {
                    int levelControl = task.popInt();
                    String[] equipIds = TextTable.readColumn("/gamedb/equip.db", 0);
                    int[] availableEquips = new int[0];
                    // Every id in column 0 of equip.db is parsed as an int and filtered. Matches
                    // are appended one at a time by growing the array, and a uniform random index
                    // picks the result.
                    for (int i17 = 0; i17 < equipIds.length; i17++) {
                        int equipId2 = Integer.parseInt(equipIds[i17]);
                        if (EquipData.lookupRestriction(equipId2) != 6) {
                            int requiredLevel = EquipData.lookupRequiredLevel(equipId2);
                            // Equipment is grouped by the tens digit of its required level: levelControl
                            // 35 picks levels 30 to 39. Items with restriction 6 are never offered.
                            if (requiredLevel / 10 == levelControl / 10) {
                                availableEquips = GraphicsUtil.growArray(availableEquips, 1);
                                availableEquips[availableEquips.length - 1] = equipId2;
                            }
                        }
                    }
                    task.pushInt(availableEquips[RenroNex.StringUtil.random(availableEquips.length)]);
                } else if (cmd.equals("getResName")) {
                    // Uses the same type codes as getRoleResNum. An unknown type pushes an empty
                    // string.
                    int equipId3 = task.popInt();
                    int type3 = task.popInt();
                    String name4 = "";
                    if (type3 == 0) {
                        name4 = PhysicData.lookupPhysicName(equipId3);
                    } else if (type3 == 1) {
                        name4 = EquipData.lookupName(equipId3);
                    } else if (type3 == 3) {
                        name4 = PhysicData.lookupTaskTitle(equipId3);
                    }
                    task.pushString(name4);
                } else if (cmd.equals("setCanArchive")) {
                    canArchive = task.popBoolean();
                    saveGameConfig();
                } else if (cmd.equals("toGateNote")) {
                    noteMenu.startMapSelect();
                } else if (cmd.equals("setGate")) {
                    // setGate only changes memory. The value reaches the record the next time any
                    // setter calls saveGameConfig.
                    gateOpen = task.popBoolean();
                } else if (cmd.equals("getGate")) {
                    task.pushBoolean(gateOpen);
                } else if (cmd.equals("getSendCount2")) {
                    task.pushInt(sendCount2);
                } else if (cmd.equals("setSendCount2")) {
                    sendCount2 = task.popInt();
                    saveGameConfig();
                } else if (cmd.equals("setBackStr")) {
                    // The task is suspended until the text has scrolled off the top. Pops blue,
                    // green, red, period, speed, start Y (the value named backStrSize), X and
                    // finally the text.
                    scriptContext = task;
                    task.setRunning(false);
                    int blue = task.popInt();
                    int green = task.popInt();
                    int red = task.popInt();
                    backStrPeriod = task.popInt();
                    backStrSpeed = task.popInt();
                    int backStrSize = task.popInt();
                    int backStrX2 = task.popInt();
                    backStrR = red;
                    backStrG = green;
                    backStrB = blue;
                    String footStr = task.popString();
                    backStrX = backStrX2;
                    backStrY = backStrSize;
                    backStr = footStr;
                } else if (cmd.equals("getCanArchive")) {
                    task.pushBoolean(canArchive);
                } else if (cmd.equals("toArchiveNote")) {
                    // Opens the note menu's reward page and marks it as opened from the map.
                    noteMenu.startReward();
                    noteMenu.isAtMap = true;
                } else if (cmd.equals("doffRoleEquip")) {
                    int roleId7 = task.popInt();
                    int i18 = 0;
                    while (true) {
                        if (i18 >= this.roles.length) {
                            break;
                        } else if (this.roles[i18] != null && this.roles[i18].getId() == roleId7) {
                            // Unequips every slot of the first matching role, reading each slot's
                            // current id.
                            int slotCount = this.roles[i18].getEquipSlots().length;
                            for (int k2 = 0; k2 < slotCount; k2++) {
                                this.roles[i18].unequip(this.roles[i18].getEquipSlots()[k2]);
                            }
                            break;
                        } else {
                            i18++;
                        }
                    }
                } else if (cmd.equals("setTempImage")) {
                    // Pops the frame limit, Y, X and image path. The numbers are cut to short, and
                    // the script waits until the image's frames run out.
                    this.tempFrameLimit = (short) task.popInt();
                    this.tempImageY = (short) task.popInt();
                    this.tempImageX = (short) task.popInt();
                    this.tempImage = RenroNex.StringUtil.loadImage(task.popString());
                    this.tempFrameCount = 0;
                    this.tempScriptContext = task;
                    task.setRunning(false);
                    this.tempImageShown = true;
                }
            }
        }
    }

    public final void setMusicVolume(int i) {
        SoundControl.setMusicVolume(i);
    }

    public final void setSoundVolume(int i) {
        SoundControl.setSoundVolume(i);
    }

    /**
     * Key 88 is ignored. Key 10 with region 1 is a dialogue choice: the option index is stored and
     * the waiting script resumed. The speaker chosen by toDialogue, player or NPC, stops looking
     * at its target. Key 9 ends the logo and goes to the music prompt.
     */
    public final void onEvent(int key, int event, int region, int state) {
        if (key != 88) {
            if (key == 10) {
                if (region == 1) {
                    this.selectedIndex = event;
                    scriptContext.setRunning(true);
                    if (this.hasDialogueTarget) {
                        if (this.dialogueTarget.equals("0")) {
                            this.map.getPlayer().clearLook();
                        } else {
                            BaseSprite npc = this.map.findNpc(this.dialogueTarget);
                            if (npc != null) {
                                npc.clearLook();
                            }
                        }
                        this.hasDialogueTarget = false;
                        return;
                    }
                }
            } else if (key == 9) {
                screenId = 0;
                this.logoHandler.dispose();
                this.logoHandler = null;
                screenId = 16;
            }
        }
    }

    public final void shutdown() {
        // Script updates are paused after the base shutdown, so no task runs while the game is
        // stopped.
        super.shutdown();
        scriptCache.pause();
    }

    public final void quit() {
        super.quit();
    }

    /**
     * The old record is deleted and a new one written in the order that advanceInit stage 13
     * reads. All save labels are written, which is 50 once stage 13 has run, and an IOException
     * stops the write silently.
     */
    public static void saveGameConfig() {
        RenroNex.RecordStore rs = new RenroNex.RecordStore();
        RenroNex.RecordStore.deleteRecord(noteSaveName);
        rs.open(noteSaveName, 6);
        try {
            rs.writeInt(Role.LEVEL_CAP);
            rs.writeInt(expMultiple);
            rs.writeInt(moneyMultiple);
            rs.writeBoolean(Flags.enabled);
            rs.writeInt(levelRestrict);
            rs.writeBoolean(gateOpen);
            rs.writeInt(sendCount2);
            rs.writeBoolean(canArchive);
            int len = GameConfig.saveLabels.length;
            rs.writeInt(len);
            for (int i = 0; i < len; i++) {
                rs.writeInt(GameConfig.saveLabels[i]);
            }
            rs.close();
        } catch (IOException e) {
        }
    }

    private boolean hasRole(int id) {
        for (int i = 0; i < this.roles.length; i++) {
            if (this.roles[i] != null && this.roles[i].getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before releasing the role, its level, stats, equipment and deck are written to the record
     * roleName + id % 100, in the field order loadRole reads. A later addRole with level 0 or
     * above can then restore it. Ids 66 and 166 share one record name.
     */
    private void removeRole(int id) {
        for (int i = 0; i < this.roles.length; i++) {
            if (this.roles[i] != null && this.roles[i].getId() == id) {
                if (hasRole(id)) {
                    RenroNex.RecordStore rs = new RenroNex.RecordStore();
                    String name = roleName + String.valueOf(id % 100);
                    RenroNex.RecordStore.deleteRecord(name);
                    rs.open(name, 6);
                    try {
                        // The slot is looked up again by id, and it finds the same slot i as the
                        // outer loop.
                        int index = -1;
                        int k = 0;
                        while (true) {
                            if (k >= this.roles.length) {
                                break;
                            } else if (this.roles[k] != null && this.roles[k].getId() == id) {
                                index = k;
                                break;
                            } else {
                                k++;
                            }
                        }
                        rs.writeInt(this.roles[index].getLevel());
                        rs.writeInt(this.roles[index].getMaxHp());
                        rs.writeInt(this.roles[index].getMaxMp());
                        rs.writeInt(this.roles[index].getHp());
                        rs.writeInt(this.roles[index].getMp());
                        rs.writeInt(this.roles[index].getExp());
                        rs.writeInt(this.roles[index].getAttack());
                        rs.writeInt(this.roles[index].getStamina());
                        rs.writeInt(this.roles[index].getAgility());
                        rs.writeInt(this.roles[index].getLuck());
                        rs.writeInt(this.roles[index].getEvasion());
                        rs.writeInt(this.roles[index].getBlockRate());
                        rs.writeInt(this.roles[index].getAccuracy());
                        rs.writeInt(this.roles[index].getLives());
                        // One int per equipment slot follows, then the deck size and its entries.
                        for (int j = 0; j < this.roles[index].getEquipSlots().length; j++) {
                            rs.writeInt(this.roles[index].getEquipSlots()[j]);
                        }
                        int len = this.roles[index].getDeck().toArray().length;
                        rs.writeInt(len);
                        for (int j2 = 0; j2 < len; j2++) {
                            rs.writeInt(this.roles[index].getDeck().toArray()[j2]);
                        }
                        rs.close();
                    } catch (IOException e) {
                    }
                }
                this.roles[i].release();
                this.roles[i] = null;
            }
        }
    }

    private int findEmptyRoleSlot() {
        for (int i = 0; i < this.roles.length; i++) {
            if (this.roles[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A duplicate id or a full party adds nothing. a2 of 0 restores the saved record and adds
     * nothing if none exists. A positive a2 restores it and levels it up to a2, or builds a fresh
     * role at a2 when no record loads. A negative a2 always builds a fresh role at |a2|, so -1
     * gives level 1.
     */
    private void addRole(int a, int a2) {
        int emptyRole = findEmptyRoleSlot();
        if (hasRole(a) || emptyRole == -1) {
            return;
        }
        if (a2 == 0) {
            loadRole(a);
        } else if (a2 > 0) {
            loadRole(a);
            if (this.roles[emptyRole] != null) {
                this.roles[emptyRole].levelUpTo(a2);
            } else {
                this.roles[emptyRole] = new Role();
                this.roles[emptyRole].loadRole(a);
                this.roles[emptyRole].levelUpTo(a2);
                this.roles[emptyRole].setSlot(emptyRole);
            }
        } else {
            this.roles[emptyRole] = new Role();
            this.roles[emptyRole].loadRole(a);
            this.roles[emptyRole].levelUpTo(Math.abs(a2));
            this.roles[emptyRole].setSlot(emptyRole);
        }
    }

    private void loadRole(int a) {
        RenroNex.RecordStore rs = new RenroNex.RecordStore();
        // Without a record the method prints a message and returns, leaving the slot empty for
        // addRole to check.
        if (!rs.open(roleName + String.valueOf(a % 100), 1)) {
            System.out.println("读取失败");
            return;
        }
        try {
            // Fields are read in the order removeRole writes them. An IOException stops reading
            // and leaves the role in its slot with the values read so far.
            int emptyRole = findEmptyRoleSlot();
            this.roles[emptyRole] = new Role();
            this.roles[emptyRole].loadRoleInfo(a);
            this.roles[emptyRole].setSlot(emptyRole);
            this.roles[emptyRole].setLevel(rs.readInt());
            this.roles[emptyRole].setMaxHp(rs.readInt());
            this.roles[emptyRole].setMaxMp(rs.readInt());
            this.roles[emptyRole].setHp(rs.readInt());
            this.roles[emptyRole].setMp(rs.readInt());
            this.roles[emptyRole].setExp(rs.readInt());
            this.roles[emptyRole].setAttack(rs.readInt());
            this.roles[emptyRole].setStamina(rs.readInt());
            this.roles[emptyRole].setAgility(rs.readInt());
            this.roles[emptyRole].setLuck(rs.readInt());
            this.roles[emptyRole].setEvasion(rs.readInt());
            this.roles[emptyRole].setBlock(rs.readInt());
            this.roles[emptyRole].setAccuracy(rs.readInt());
            this.roles[emptyRole].setLives(rs.readInt());
            for (int i = 0; i < this.roles[emptyRole].getEquipSlots().length; i++) {
                this.roles[emptyRole].setEquipSlot(i, rs.readInt());
            }
            int len = rs.readInt();
            for (int k = 0; k < len; k++) {
                this.roles[emptyRole].getDeck().add(rs.readInt());
            }
            rs.close();
        } catch (IOException e) {
        }
    }

    /**
     * Clears dialogueActive so map keys work again, and shows the map screen.
     */
    public final void returnToMap() {
        dialogueActive = false;
        setScreenId(2);
    }

    public final Role[] getRoles() {
        // Keeps slot order but drops empty slots, so [A, null, B] becomes [A, B].
        Vector vec = new Vector();
        for (int i = 0; i < this.roles.length; i++) {
            if (this.roles[i] != null) {
                vec.addElement(this.roles[i]);
            }
        }
        Role[] result = new Role[vec.size()];
        vec.copyInto(result);
        return result;
    }

    /**
     * The text is the name of the track to play. It is stored in music so a resume can start the
     * same track again. Without a player nothing is stored or played.
     */
    public static void playMusic(String txt) {
        if (musicPlayer != null) {
            System.out.println(txt);
            music = txt;
            musicPlayer.play(txt, -1);
        }
    }

    /**
     * Without a player, volume is left unchanged too. onGameFrame re-applies volume whenever the
     * player's level differs.
     */
    public static void setVolume(int a) {
        if (musicPlayer != null) {
            volume = a;
            musicPlayer.setLevel(a);
        }
    }

    public static String getMusic() {
        return music;
    }

    public static MainGame getInstance() {
        return instance;
    }

    public static void setBackground(boolean a) {
        // Always sets the fixed colour value, and the flag alone decides whether it shows.
        backgroundColor = -16777216;
        backgroundShown = a;
    }

    public static String getVersion() {
        return AppInfo.version;
    }

    /**
     * Pausing shows a notice and mutes the music. Resuming restores the volume and replays the
     * last track through playMusic, so music must still name it.
     */
    private static void setPausedState(boolean a) {
        paused = a;
        if (paused) {
            messageBox.show("暂停", 0, 0);
            musicPlayer.setLevel(0);
            return;
        }
        musicPlayer.setLevel(volume);
        playMusic(music);
        scriptCache.resume();
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // Losing focus pauses the game, unless the note menu has a pending send call or the game
        // is already paused.
        if (noteMenu.sendCall == null && !paused) {
            setPausedState(true);
        }
    }

    /**
     * Reuses a cached task for the file, as the map's note-script key does, instead of creating a
     * new one.
     */
    public static final Interpreter loadScriptAlt(String file, CommandListener listener) {
        return scriptCache.reuseTask(file, listener);
    }
}
