/*
 * Runs one turn-based battle from loading to the result screen. Each call to update raises
 * MainGame's stage counter; specific stages load effects, the background, the enemies chosen by
 * setEncounter or setFixedEncounter, and then the BattleMenu and music before setting state 1.
 * runTurn fills charge gauges, queues ready units in turnOrder with a matching list in
 * targetGroups, and steps a numeric state machine that executes the front actor's attack, spell or
 * item, waits for its animation and checks for victory or defeat. paint draws the same state, and
 * every exit calls endBattle and resumes the Interpreter passed to setListener.
 */
package battle;

import RenroNex.Evaluator;
import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.ResourcePack;
import RenroNex.Sprite;
import RenroNex.StringUtil;

import app.menu.MainGame;
import app.stats.EquipData;
import app.stats.PhysicData;
import app.stats.Role;
import app.stats.SpellLevel;

import script.CommandListener;
import script.Interpreter;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Acts as the Evaluator that StringUtil.sort calls back through apply when paint orders units by
 * depth, and as a CommandListener whose onCommand ignores every command.
 */
public final class BattleScene implements Evaluator, CommandListener {
    /**
     * Static turn-selection rule read by runTurn. 1 lets one hero or one enemy at a time start a
     * turn. 2 queues ready heroes in actionQueue and runs only while autoEnabled is set. 3 opens
     * the menu for a ready hero only while no menu is open. The static initializer sets 3.
     */
    public static int mode;
    /**
     * Set by setPhase and read in three places: 1 makes a defeat return to the map with the party
     * healed, 2 turns into 1 when the player answers the defeat prompt, and 3 in spawnFixedEnemies
     * marks a fixed fight as a non-boss fight before being reset to 0.
     */
    private int phase;
    /**
     * Set at the defeat prompt; once true, the defeat screen exits to the main menu instead of the
     * map.
     */
    private boolean retreating;
    /**
     * Step of the state machine run by runTurn and mirrored by paint: 1 waits, 2 starts the front
     * actor's action, 5, 10 and 11 wait for attack or spell animations, 6 and 7 finish hero spells
     * and items, 8 shows a timed message, 12 shows the result and 13 checks whether the battle is
     * over.
     */
    private int state;
    /**
     * Becomes true only when checkBattleEnd finds no enemies left; it is copied into
     * MainGame.fightWon on every exit path.
     */
    private boolean won;
    /**
     * Selects the boss music, forces the exp and gold multipliers to 1 and makes every escape
     * attempt fail.
     */
    private boolean bossFight;
    /**
     * Script interpreter resumed with setRunning(true) when the battle ends and then dropped; it
     * must be set before any exit path runs.
     */
    private Interpreter listener;
    /**
     * True while the BattleMenu is open for a hero. It blocks new turns in modes 1 and 3, and it
     * makes runTurn update the menu and paint render it.
     */
    private boolean acting;
    private boolean autoEnabled;
    /**
     * Halts modes 2 and 3 and makes state 7 reopen the menu for the same hero after an item. It is
     * cleared when the hero bound to the menu falls.
     */
    private boolean paused;
    private FightPanel effects;
    /**
     * Party taken from MainGame; rebuildUnits, the rewards and the defeat check all walk this
     * array.
     */
    Role[] heroes;
    /**
     * Living enemies; checkBattleEnd replaces this array with the survivors after each action.
     */
    BattleUnit[] enemies;
    public GameImage background;
    /**
     * Cached across battles: loadAssets builds it only while it is still null.
     */
    public static Sprite spriteSet;
    public static GameImage dashuImage;
    public static GameImage frenzyImage;
    public static int dashuWidth;
    public static int dashuHeight;
    /**
     * Draw list of enemies followed by heroes, rebuilt by rebuildUnits and re-sorted by depth on
     * every paint.
     */
    private Entity[] units;
    /**
     * Indices into heroes of ready heroes waiting for the menu in mode 2, oldest first. Each
     * change replaces the array with a new one of the right length.
     */
    private int[] actionQueue;
    private int enemyCount;
    private int levelMin;
    private int levelMax;
    /**
     * Packed rare-spawn rule for the first random enemy. The last two decimal digits are the
     * percent threshold and the rest is the value passed to loadRole, so 1230 means a roll of 30
     * or less loads 12. 0 turns it off.
     */
    public int rareChance;
    private int fixedEnemyCount;
    /**
     * Parallel to fixedEnemySlots. Both must hold at least fixedEnemyCount entries, and a slot of
     * -1 means the enemy's own index.
     */
    private int[] fixedEnemyLevels;
    private int[] fixedEnemySlots;
    /**
     * 0 after setEncounter and 1 after setFixedEncounter; read at stage 16 to pick the spawn
     * routine.
     */
    private int spawnMode;
    /**
     * Every enemy the battle started with. It is kept after fallen enemies leave enemies, so
     * calculateRewards can pay for all of them.
     */
    BattleUnit[] enemyList;
    /**
     * Gold from the last calculateRewards run; a successful steal also pays this amount.
     */
    int goldEarned;
    private int[] expGained;
    /**
     * Per-enemy ids of dropped items, aligned with enemyList like equipDrops and taskDrops; 0
     * means that enemy dropped nothing.
     */
    int[] itemDrops;
    int[] equipDrops;
    private int[] taskDrops;
    /**
     * Text shown three lines per page on the result or steal screen. pageCount is the number of
     * pages left and scrollIndex is the first line shown.
     */
    private String[] resultLines;
    private int pageCount;
    private int scrollIndex;
    /**
     * Widest result line in pixels; the result panel is this plus 20 wide.
     */
    private int textWidth;
    /**
     * BattleMenu that drives hero commands; it is created at stage 20 and torn down by endBattle.
     */
    private BattleMenu turnManager;
    /**
     * Start of the current timed step, used for the 1000 ms message, the 3000 ms defeat exit, the
     * 5000 ms victory pages and the 500 ms key guards.
     */
    private long stateTime;
    /**
     * Music path taken from MainGame.getMusic at stage 2 and replayed when the battle exits.
     */
    private String returnMessage;
    private SkillEffects battleView;
    /**
     * Actors in turn order. State 2 always executes element 0, and checkBattleEnd removes it once
     * its action has finished.
     */
    Vector turnOrder;
    /**
     * Queue of target lists kept in step with turnOrder: group 0 belongs to the front actor and is
     * popped together with it.
     */
    private Vector[] targetGroups;
    private Entity actor;
    private Entity target;
    private Entity[] targets;
    private boolean refreshNeeded;
    /**
     * For a hero attack this holds the spot beside the enemy; for an enemy attack it holds the
     * enemy's home position, which state 10 restores.
     */
    private int savedX;
    private int savedY;
    /**
     * Hero's home position, saved before a normal attack and restored in state 5.
     */
    private int targetX;
    private int targetY;
    /**
     * Status text shown until 1500 ms after textTime; the empty string means nothing is shown.
     */
    private String floatingText;
    private long textTime;
    /**
     * Height of the small font, used to place the caster banner and the status text.
     */
    int lineHeight;
    
    /**
     * Takes the party from MainGame and resets MainGame's stage to 0, so update starts its loading
     * sequence from the beginning.
     */
    public BattleScene() {
        this.autoEnabled = true;
        this.floatingText = "";
        this.heroes = MainGame.getInstance().getRoles();
        this.lineHeight = Font.getFont(0, 0, 8).getHeight();
        MainGame.getInstance().stage = 0;
    }
    
    /**
     * Loads the battle in steps keyed on MainGame's stage, which rises by one per call: stage 2
     * prepares effects and heroes, 4 the panel and background, 16 the enemies, and 20 the menu and
     * music before setting state 1. Every other stage only counts up, so loading spreads over
     * several calls.
     */
    public final void update() {
        Sprite.clearCache();
        if (MainGame.getInstance().stage == 2) {
            this.returnMessage = MainGame.getMusic();
            // Mode 2 appends to this queue, so it must start empty.
            this.actionQueue = new int[0];
            this.battleView = new SkillEffects(this);
            loadAssets();
            Role.loadImages();
            for (int idx = 0; idx < this.heroes.length; ++idx) {
                // Each hero's battle state is prepared before any gauge runs.
                this.heroes[idx].startBattle();
            }
            MainGame.getInstance().stage++;
            return;
        }
        if (MainGame.getInstance().stage == 4) {
            (this.effects = new FightPanel()).loadBackground();
            this.background = StringUtil.loadImage(FightPanel.ywkuangPath);
            this.refreshNeeded = true;
        }
        else if (MainGame.getInstance().stage == 16) {
            this.targetGroups = new Vector[0];
            for (int idx2 = 0; idx2 < this.targetGroups.length; ++idx2) {
                this.targetGroups[idx2] = new Vector();
            }
            this.turnOrder = new Vector<Entity>();
            BattleUnit.loadSprite();
            // Random encounters are never boss fights; a fixed encounter decides this itself in
            // spawnFixedEnemies.
            if (this.spawnMode == 0) {
                this.spawnRandomEnemies();
                this.bossFight = false;
            }
            else {
                this.spawnFixedEnemies();
            }
            // Keeps the starting enemies before checkBattleEnd begins replacing enemies with
            // shorter arrays.
            this.enemyList = this.enemies;
            this.rebuildUnits();
        }
        else if (MainGame.getInstance().stage == 20) {
            // The menu exists from here on, and runTurn calls into it, so runTurn must not run
            // before stage 20.
            this.turnManager = new BattleMenu(this);
            MainGame.getInstance().stage++;
            if (this.bossFight) {
                MainGame.playMusic("/music/boss.mid");
            }
            else {
                MainGame.playMusic("/music/zhandou.mid");
            }
            // In state 1, runTurn's state switch idles while the gauge logic runs.
            this.state = 1;
            return;
        }
        MainGame.getInstance().stage++;
    }
    
    /**
     * Loads shared battle art. The sprite set and the small image sit in static fields and load
     * only once, while the frenzy image and the menu sprites load on every call.
     */
    public static void loadAssets() {
        if (BattleScene.spriteSet == null) {
            final String[] files = new String[2];
            files[0] = "/fightUI/jineng.sprite";
            files[1] = "/fightUI/jineng.png";
            byte[][] data = new byte[2][];
            byte[][] tempData;
            // If ResourcePack.loadFiles returns null, data keeps its two null entries and Sprite
            // receives null bytes.
            if ((tempData = ResourcePack.loadFiles(files)) != null) {
                data = tempData;
            }
            BattleScene.spriteSet = new Sprite(files[0], files[1], data[0], data[1]);
        }
        if (BattleScene.dashuImage == null) {
            BattleScene.dashuImage = StringUtil.loadImage("/fightUI/dashu.png");
            // The small image's size is fixed at 13 by 13 rather than read from the image.
            BattleScene.dashuWidth = 13;
            BattleScene.dashuHeight = 13;
        }
        BattleScene.frenzyImage = StringUtil.loadImage("/fightUI/frenzy.png");
        BattleMenu.loadSprites();
    }
    
    /**
     * Only whether count is above 3 matters, because spawnRandomEnemies overwrites enemyCount with
     * its own upper bound.
     */
    public final void setEncounter(final int count, final int minLevel, final int maxLevel) {
        this.enemyCount = count;
        this.levelMin = minLevel;
        this.levelMax = maxLevel;
        this.spawnMode = 0;
    }
    
    /**
     * Sizes the enemy group from the request and the party size. Up to 3 requested gives bounds 1
     * and 2 for a lone hero, or 2 and 3 for a party. More than 3 gives exactly 3 for a lone hero,
     * or bounds 4 and 5 for a party. Each enemy then loads a random value between levelMin and
     * levelMax.
     */
    private void spawnRandomEnemies() {
        int minEnemies = 1;
        if (this.enemyCount <= 3) {
            if (this.heroes.length == 1) {
                this.enemyCount = 2;
            }
            else {
                minEnemies = 2;
                this.enemyCount = 3;
            }
        }
        else if (this.heroes.length == 1) {
            minEnemies = 3;
            this.enemyCount = 3;
        }
        else {
            minEnemies = 4;
            this.enemyCount = 5;
        }
        this.enemies = new BattleUnit[StringUtil.random(minEnemies, this.enemyCount)];
        for (int idx = 0; idx < this.enemies.length; ++idx) {
            this.enemies[idx] = new BattleUnit(this);
            // Only the first enemy can roll the rare spawn. With rareChance 1230, a random(100) of
            // 30 or less calls loadRole(12); a higher roll falls back to the normal level range.
            if (this.rareChance != 0 && idx == 0) {
                int randVal;
                if ((randVal = StringUtil.random(100)) <= this.rareChance % 100) {
                    this.enemies[idx].loadRole(this.rareChance / 100);
                }
                else {
                    this.enemies[idx].loadRole(StringUtil.random(this.levelMin, this.levelMax));
                }
            }
            else {
                this.enemies[idx].loadRole(StringUtil.random(this.levelMin, this.levelMax));
            }
            // Enemy slot numbers start at 3, so enemy 0 goes to slot 3.
            this.enemies[idx].placeAt(idx + 3);
        }
    }
    
    /**
     * The arrays are kept by reference, so changes the caller makes later are seen at spawn time.
     */
    public final void setFixedEncounter(final int count, final int[] levels, final int[] slots) {
        this.fixedEnemyCount = count;
        this.fixedEnemyLevels = levels;
        this.fixedEnemySlots = slots;
        this.spawnMode = 1;
    }
    
    /**
     * Builds exactly fixedEnemyCount enemies. Example: slots {-1, 4} put enemy 0 in slot 3 and
     * enemy 1 in slot 7.
     */
    private void spawnFixedEnemies() {
        this.enemies = new BattleUnit[this.fixedEnemyCount];
        this.bossFight = false;
        for (int index = 0; index < this.fixedEnemyCount; ++index) {
            this.enemies[index] = new BattleUnit(this);
            this.enemies[index].loadRole(this.fixedEnemyLevels[index]);
            if (this.fixedEnemySlots[index] != -1) {
                this.enemies[index].placeAt(this.fixedEnemySlots[index] + 3);
            }
            else {
                this.enemies[index].placeAt(index + 3);
            }
        }
        // Any phase other than 3 marks the fight as a boss fight; phase 3 is consumed here and
        // reset to 0.
        if (this.phase != 3) {
            this.bossFight = true;
        }
        else {
            this.phase = 0;
        }
    }
    
    /**
     * On each call every unit runs act, then the static mode decides whether a hero's menu opens
     * or an enemy joins turnOrder, and the open menu is updated. Last, the state switch advances
     * the front actor. Once state is 12, only the result handling runs.
     */
    public final void runTurn() {
        if (this.state != 12) {
            for (int idx = 0; idx < this.units.length; ++idx) {
                this.units[idx].act();
            }
        dispatch:
            switch (BattleScene.mode) {
                case 1: {
                    // While a hero's menu is open, no gauge moves in this mode.
                    if (this.acting) {
                        break;
                    }
                    for (int idx = 0; idx < this.heroes.length; ++idx) {
                        // Fallen heroes (state 7) keep an empty gauge.
                        if (this.heroes[idx].getState() == 7) {
                            this.heroes[idx].resetGauge();
                        }
                        else {
                            this.heroes[idx].act();
                            // The first hero whose charge fills and who is not paused takes the
                            // turn. The labeled break also skips the enemy loop on this call. A
                            // paused hero only ticks its stun.
                            if (this.heroes[idx].tickCharge()) {
                                if (!this.heroes[idx].isPaused()) {
                                    this.addActor(this.heroes[idx]);
                                    this.turnManager.open(this.heroes[idx]);
                                    this.acting = true;
                                    break dispatch;
                                }
                                this.battleView.tickStun(this.heroes[idx]);
                            }
                        }
                    }
                    for (int idx = 0; idx < this.enemies.length; ++idx) {
                        this.enemies[idx].act();
                        if (this.enemies[idx].advanceGauge()) {
                            if (!this.enemies[idx].isPaused()) {
                                this.addActor(this.enemies[idx]);
                                this.enemies[idx].selectAction();
                                // An enemy starts executing at once only when it is the sole
                                // queued actor; otherwise it waits behind the one already running.
                                // The break lets at most one enemy join per call.
                                if (this.turnOrder.size() == 1) {
                                    this.state = 2;
                                }
                                break;
                            }
                            this.battleView.tickStun(this.enemies[idx]);
                        }
                    }
                    break;
                }
                case 2: {
                    if (!this.autoEnabled || this.paused) {
                        break;
                    }
                    for (int idx = 0; idx < this.heroes.length; ++idx) {
                        // For the hero bound to the menu only a fall matters: it clears acting, so
                        // the menu stops being updated and drawn.
                        if (this.turnManager != null && this.heroes[idx] == this.turnManager.hero) {
                            if (this.heroes[idx].getState() == 7) {
                                this.acting = false;
                            }
                        }
                        else if (this.heroes[idx].getState() == 7) {
                            this.heroes[idx].resetGauge();
                        }
                        else if (this.heroes[idx] != this.firstActor() && this.heroes[idx].tickCharge() && !this.heroes[idx].isReady()) {
                            final int slot = idx;
                            final int[] oldQueue = this.actionQueue;
                            (this.actionQueue = new int[oldQueue.length + 1])[oldQueue.length] = slot;
                            System.arraycopy(oldQueue, 0, this.actionQueue, 0, oldQueue.length);
                            this.heroes[idx].setReady(true);
                        }
                    }
                    // Only the oldest queued hero is handled per call. A paused one loses its turn
                    // to a stun tick; otherwise its menu opens once no other menu is open.
                    if (this.actionQueue.length > 0) {
                        if (this.heroes[this.nextActorIndex()].isPaused()) {
                            this.heroes[this.nextActorIndex()].resetGauge();
                            this.battleView.tickStun(this.heroes[this.nextActorIndex()]);
                            this.dequeueActor();
                        }
                        else if (!this.acting) {
                            this.turnManager.open(this.heroes[this.nextActorIndex()]);
                            this.acting = true;
                            this.dequeueActor();
                            break;
                        }
                    }
                    for (int idx = 0; idx < this.enemies.length; ++idx) {
                        // Works like mode 1, except that the enemy at the front of turnOrder is
                        // skipped and a paused enemy's gauge is emptied.
                        if (this.enemies[idx] != this.firstActor() && this.enemies[idx].advanceGauge()) {
                            if (!this.enemies[idx].isPaused()) {
                                this.addActor(this.enemies[idx]);
                                this.enemies[idx].selectAction();
                                if (this.turnOrder.size() == 1) {
                                    this.state = 2;
                                }
                                break;
                            }
                            this.enemies[idx].resetGauge();
                            this.battleView.tickStun(this.enemies[idx]);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.paused) {
                        break;
                    }
                    for (int idx = 0; idx < this.heroes.length; ++idx) {
                        if (this.turnManager != null && this.heroes[idx] == this.turnManager.hero) {
                            if (this.heroes[idx].getState() == 7) {
                                this.acting = false;
                            }
                        }
                        else if (this.heroes[idx].getState() == 7) {
                            this.heroes[idx].resetGauge();
                        }
                        else if (!this.acting && this.heroes[idx] != this.firstActor() && this.heroes[idx].tickCharge()) {
                            if (!this.heroes[idx].isPaused()) {
                                this.turnManager.open(this.heroes[idx]);
                                this.acting = true;
                                break dispatch;
                            }
                            this.battleView.tickStun(this.heroes[idx]);
                            this.heroes[idx].resetGauge();
                        }
                    }
                    for (int idx = 0; idx < this.enemies.length; ++idx) {
                        // Enemies only advance while no menu is open and while they still have HP.
                        if (!this.acting && this.enemies[idx] != this.firstActor() && this.enemies[idx].getHp() > 0 && this.enemies[idx].advanceGauge()) {
                            if (!this.enemies[idx].isPaused()) {
                                this.addActor(this.enemies[idx]);
                                this.enemies[idx].selectAction();
                                if (this.turnOrder.size() == 1) {
                                    this.state = 2;
                                }
                                break;
                            }
                            this.enemies[idx].resetGauge();
                            this.battleView.tickStun(this.enemies[idx]);
                        }
                    }
                    break;
                }
            }
            if (this.acting) {
                this.turnManager.update();
            }
        }
        switch (this.state) {
            default: {
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                // With nothing queued there is nothing to execute.
                if (this.turnOrder.size() <= 0) {
                    return;
                }
                this.actor = this.firstActor();
                // The gauge empties as soon as the actor is taken, whether or not its action runs.
                this.actor.resetGauge();
                // A fallen actor forfeits its turn together with its target group, so the two
                // queues stay aligned.
                if (this.actor.getState() == 7) {
                    this.removeFirstActor();
                    this.popTargets();
                    this.actor = null;
                    return;
                }
                // getPriority picks the action: 1 a normal attack, 2 a spell, 6 an item. Any other
                // value leaves the actor at the front with state still 2, so the same check
                // repeats on the next call.
                if (this.actor.getPriority() == 1) {
                    if (this.actor.getState() != 1) {
                        this.actor.setState(1);
                    }
                    // kind 1 is a hero attacking an enemy; the code after this block covers an
                    // enemy attacking a hero.
                    if (this.actor.kind == 1) {
                        this.targetX = this.actor.getX();
                        this.targetY = this.actor.getY();
                        // If the chosen enemy has fallen, a random enemy is picked instead, and
                        // that pick is not checked again.
                        BattleUnit topEnemy = (BattleUnit)this.topTarget();
                        if (topEnemy.getState() == 7) {
                            topEnemy = this.enemies[StringUtil.random(this.enemies.length)];
                        }
                        this.target = topEnemy;
                        // Example: an enemy at (100, 50) gives an attack spot of (160, 51), which
                        // state 5 uses while the hero's step is 1.
                        this.savedX = this.target.getX() + 60;
                        this.savedY = this.target.getY() + 1;
                        SkillEffects.attackTarget(this.actor, this.target);
                        topEnemy.setCooldown(30);
                        ((Role)this.actor).gainLife(5);
                        this.state = 5;
                        return;
                    }
                    // A fallen hero target is replaced by the first living hero; if none is alive,
                    // the original target stays.
                    Role topHero = (Role)this.topTarget();
                    if (topHero.getState() == 7) {
                        for (int idx3 = 0; idx3 < this.heroes.length; ++idx3) {
                            if (this.heroes[idx3].getState() != 7) {
                                topHero = this.heroes[idx3];
                                break;
                            }
                        }
                    }
                    this.target = topHero;
                    boolean shouldMove = true;
                    // Without hasMultiple the enemy's timer is reset to -3. With it the attack
                    // action is set, and an enemy whose attackStyle is 2 attacks from where it
                    // stands.
                    if (!this.actor.hasMultiple()) {
                        ((BattleUnit)this.actor).resetTimer(-3);
                    }
                    else {
                        this.actor.setAction(1);
                        if (((BattleUnit)this.actor).attackStyle == 2) {
                            shouldMove = false;
                        }
                    }
                    // Home position saved for state 10 to restore.
                    this.savedX = this.actor.getX();
                    this.savedY = this.actor.getY();
                    if (shouldMove) {
                        // The approach spot is centered on the target's left edge using half of
                        // getWidth. The vertical offset is +1 when getWidth is under 80,
                        // and +8 otherwise.
                        if (this.actor.getWidth() < 80) {
                            // Example: a target left edge of 120 and a width of 40 place the enemy
                            // at x 100.
                            this.actor.setX(this.target.getLeft() - this.actor.getWidth() / 2);
                            this.actor.setY(this.target.getY() + 1);
                        }
                        else {
                            this.actor.setX(this.target.getLeft() - this.actor.getWidth() / 2);
                            this.actor.setY(this.target.getY() + 8);
                        }
                    }
                    // The struck hero gets a delay of 13 and gainLife(3) before the attack effect
                    // starts.
                    topHero.startDelay(13);
                    SkillEffects.attackTarget(this.actor, this.target);
                    topHero.gainLife(3);
                    this.state = 10;
                    return;
                }
                else {
                    if (this.actor.getPriority() != 2) {
                        if (this.actor.getPriority() == 6) {
                            this.applyItem();
                        }
                        return;
                    }
                    if (this.actor.getState() != 2) {
                        this.actor.setState(2);
                    }
                    // getCellH selects the target kind: 1 is a single target, 2 a pair, and other
                    // values the whole group, with 0 also single for hero support spells. getCellW
                    // selects the side: for a hero caster 2 means enemies and 1 heroes, for an
                    // enemy caster 1 means enemies and 2 heroes.
                    final SpellLevel actorSpell = this.actor.getSkillData();
                    final int spellTarget = actorSpell.getCellH();
                    final int spellShape = actorSpell.getCellW();
                    if (this.actor.kind == 1) {
                        switch (spellShape) {
                            case 2: {
                                ((Role)this.actor).gainLife(5);
                                if (spellTarget == 1) {
                                    BattleUnit tempEnemy2;
                                    if ((tempEnemy2 = (BattleUnit)this.topTarget()).getState() == 7) {
                                        tempEnemy2 = this.enemies[StringUtil.random(this.enemies.length)];
                                    }
                                    this.target = tempEnemy2;
                                    this.battleView.applySkill(this.actor, this.target);
                                    // Struck enemies get cooldown 13 for a single target, 16 for a
                                    // pair and 24 for a whole group.
                                    tempEnemy2.setCooldown(13);
                                }
                                else if (spellTarget == 2) {
                                    final BattleUnit[] tempEnemies2 = new BattleUnit[this.topTargets().length];
                                    for (int idx6 = 0; idx6 < tempEnemies2.length; ++idx6) {
                                        tempEnemies2[idx6] = (BattleUnit)this.topTargets()[idx6];
                                        if (tempEnemies2[idx6].getState() == 7) {
                                            tempEnemies2[idx6] = null;
                                            if (tempEnemies2.length == 2) {
                                                // a fallen one of the pair is replaced by another living enemy
                                                for (int idx7 = 0; idx7 < this.enemies.length; ++idx7) {
                                                    // idx6 ^ 1 is the partner's index, 1 for 0 and 0 for
                                                    // 1, so the replacement never repeats the surviving
                                                    // partner.
                                                    if (this.enemies[idx7].getState() != 7 && this.enemies[idx7] != tempEnemies2[idx6 ^ 1]) {
                                                        tempEnemies2[idx6] = this.enemies[idx7];
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (tempEnemies2[idx6] != null) {
                                            tempEnemies2[idx6].setCooldown(16);
                                        }
                                    }
                                    this.targets = tempEnemies2;
                                    this.battleView.applySkillToAll(this.actor, tempEnemies2);
                                }
                                else {
                                    // Whole-group spells keep fallen enemies as null entries, and
                                    // applySkillToAll receives the array with those holes.
                                    final BattleUnit[] tempEnemies2 = new BattleUnit[this.topTargets().length];
                                    for (int idx6 = 0; idx6 < tempEnemies2.length; ++idx6) {
                                        tempEnemies2[idx6] = (BattleUnit)this.topTargets()[idx6];
                                        if (tempEnemies2[idx6].getState() == 7) {
                                            tempEnemies2[idx6] = null;
                                        }
                                        else {
                                            tempEnemies2[idx6].setCooldown(24);
                                        }
                                    }
                                    this.targets = tempEnemies2;
                                    this.battleView.applySkillToAll(this.actor, tempEnemies2);
                                }
                                // A combo fires when the spell is the special spell of any
                                // hero.
                                final int skillLevel = actorSpell.getLevel();
                                for (int i = 0; i < this.heroes.length; ++i) {
                                    if (skillLevel == this.heroes[i].getSpecialSpellId()) {
                                        ((Role)this.actor).loseLife();
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // Support spells with target kind 0 or 1 use the single target
                                // without any fallen check.
                                if (spellTarget == 0) {
                                    final Role tempHero2 = (Role)this.topTarget();
                                    this.target = tempHero2;
                                    this.battleView.applySkill(this.actor, tempHero2);
                                    break;
                                }
                                if (spellTarget == 1) {
                                    final Role tempHero2 = (Role)this.topTarget();
                                    this.target = tempHero2;
                                    this.battleView.applySkill(this.actor, tempHero2);
                                    break;
                                }
                                // Group support spells keep the array length but null out fallen
                                // heroes.
                                final Role[] graph2 = new Role[this.topTargets().length];
                                for (int idx8 = 0; idx8 < graph2.length; ++idx8) {
                                    graph2[idx8] = (Role)this.topTargets()[idx8];
                                }
                                for (int idx8 = 0; idx8 < graph2.length; ++idx8) {
                                    if (graph2[idx8].getState() == 7) {
                                        graph2[idx8] = null;
                                    }
                                }
                                this.targets = graph2;
                                this.battleView.applySkillToAll(this.actor, graph2);
                                break;
                            }
                        }
                        // The MP cost is the spell's getDuration value, taken after the effect has
                        // started. Heroes then go to state 6, enemies to state 11.
                        this.actor.addMp(-this.actor.getSkillData().getDuration());
                        this.state = 6;
                    }
                    else {
                        switch (spellShape) {
                            case 1: {
                                if (spellTarget == 1) {
                                    BattleUnit tempEnemy3;
                                    // A fallen single target is replaced by a random enemy, with
                                    // no further check.
                                    if ((tempEnemy3 = (BattleUnit)this.topTarget()).getState() == 7) {
                                        tempEnemy3 = this.enemies[StringUtil.random(this.enemies.length)];
                                    }
                                    this.target = tempEnemy3;
                                    this.battleView.applySkill(this.actor, tempEnemy3);
                                }
                                else {
                                    final BattleUnit[] tempEnemies3 = new BattleUnit[this.topTargets().length];
                                    for (int idx9 = 0; idx9 < tempEnemies3.length; ++idx9) {
                                        tempEnemies3[idx9] = (BattleUnit)this.topTargets()[idx9];
                                        if (tempEnemies3[idx9].getState() == 7) {
                                            tempEnemies3[idx9] = null;
                                        }
                                    }
                                    this.targets = tempEnemies3;
                                    this.battleView.applySkillToAll(this.actor, tempEnemies3);
                                }
                                break;
                            }
                            case 2: {
                                if (spellTarget == 1) {
                                    Role tempHero3;
                                    if ((tempHero3 = (Role)this.topTarget()).getState() == 7) {
                                        // A fallen hero target is replaced by the first living
                                        // hero.
                                        for (int idx4 = 0; idx4 < this.heroes.length; ++idx4) {
                                            if (this.heroes[idx4].getState() != 7) {
                                                tempHero3 = this.heroes[idx4];
                                                break;
                                            }
                                        }
                                    }
                                    this.target = tempHero3;
                                    tempHero3.startDelay(13);
                                    tempHero3.gainLife(3);
                                    this.battleView.applySkill(this.actor, this.target);
                                }
                                else {
                                    final Role[] graph3 = new Role[this.topTargets().length];
                                    for (int idx5 = 0; idx5 < graph3.length; ++idx5) {
                                        graph3[idx5] = (Role)this.topTargets()[idx5];
                                    }
                                    for (int idx5 = 0; idx5 < graph3.length; ++idx5) {
                                        if (graph3[idx5].getState() == 7) {
                                            graph3[idx5] = null;
                                            // For an enemy's pair spell, a fallen hero is replaced
                                            // by a living hero other than its partner. Every hero
                                            // kept gets gainLife(3) and a delay of 13.
                                            if (spellTarget == 2 && graph3.length != 1) {
                                                for (int idx6 = 0; idx6 < this.heroes.length; ++idx6) {
                                                    if (this.heroes[idx6].getState() != 7 && this.heroes[idx6] != graph3[idx5 ^ 1]) {
                                                        graph3[idx5] = this.heroes[idx6];
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (graph3[idx5] != null) {
                                            graph3[idx5].gainLife(3);
                                            graph3[idx5].startDelay(13);
                                        }
                                    }
                                    this.targets = graph3;
                                    this.battleView.applySkillToAll(this.actor, graph3);
                                }
                                break;
                            }
                        }
                        this.state = 11;
                    }
                    // Builds the status text. A single target shows its name plus the status name
                    // of its fatigue id. A group uses the first target with a non-zero fatigue and
                    // one of two fixed prefixes chosen by that target's kind. Nothing shows when
                    // the fatigue is 0 or has no status name.
                    this.floatingText = "";
                    this.textTime = System.currentTimeMillis();
                    if (spellTarget == 1) {
                        int fatigueId;
                        if ((fatigueId = this.target.getFatigue()) != 0 && SkillEffects.getStatusName(fatigueId) != null) {
                            this.floatingText = this.target.getName() + SkillEffects.getStatusName(fatigueId);
                        }
                    }
                    else if (spellTarget == 2 || spellTarget == 3) {
                        int fatigueId2 = 0;
                        String statusPrefix = "";
                        for (int idx5 = 0; idx5 < this.targets.length; ++idx5) {
                            if (this.targets[idx5] != null && fatigueId2 == 0) {
                                fatigueId2 = this.targets[idx5].getFatigue();
                                if (this.targets[idx5].kind == 2) {
                                    statusPrefix = "\u654c\u65b9";
                                }
                                else if (this.targets[idx5].kind == 1) {
                                    statusPrefix = "\u6211\u65b9";
                                }
                            }
                        }
                        if (fatigueId2 != 0 && SkillEffects.getStatusName(fatigueId2) != null) {
                            this.floatingText = statusPrefix + SkillEffects.getStatusName(fatigueId2);
                        }
                    }
                    return;
                }
            }
            case 5: {
                // A hero's attack movement follows its step: 1 puts it at the spot beside the
                // enemy and 4 back home. Once idle it is snapped home and state 13 checks the
                // outcome.
                if (((Role)this.actor).step == 1) {
                    this.actor.setX(this.savedX);
                    this.actor.setY(this.savedY);
                }
                else if (((Role)this.actor).step == 4) {
                    this.actor.setX(this.targetX);
                    this.actor.setY(this.targetY);
                }
                if (this.actor.getState() == 0) {
                    this.actor.setX(this.targetX);
                    this.actor.setY(this.targetY);
                    this.state = 13;
                    this.battleView.tickStatus(this.actor);
                }
                return;
            }
            case 6: {
                // Hero spells finish in processActor, which handles escape and steal.
                this.processActor();
                return;
            }
            case 7: {
                // When the item animation is done, popItem runs and then tickStatus. A paused hero
                // instead gets its menu reopened and skips the status tick.
                if (this.actor.getState() == 0) {
                    this.state = 13;
                    ((Role)this.actor).popItem();
                    if (this.paused) {
                        this.turnManager.open((Role)this.actor);
                        this.acting = true;
                        break;
                    }
                    this.battleView.tickStatus(this.actor);
                }
                return;
            }
            case 8: {
                // Escape and steal messages stay for 1000 ms before the end check.
                if (System.currentTimeMillis() - this.stateTime > 1000L) {
                    this.state = 13;
                    this.actor.popSpell();
                }
                return;
            }
            case 10: {
                // The enemy's attack is done, so the enemy returns to the home position saved in
                // state 2.
                if (this.actor.getState() == 0) {
                    this.actor.setPosition(this.savedX, this.savedY);
                    this.state = 13;
                    this.battleView.tickStatus(this.actor);
                }
                return;
            }
            case 11: {
                if (this.actor.getState() == 0) {
                    this.state = 13;
                    this.actor.popSpell();
                    this.battleView.tickStatus(this.actor);
                }
                return;
            }
            case 12: {
                // The battle is over: victory paging or defeat handling runs on every call.
                if (this.won) {
                    this.handleVictoryExit();
                    return;
                }
                this.handleDefeat();
                break;
            }
            case 13: {
                // Runs after every finished action, win or lose.
                this.checkBattleEnd();
                return;
            }
        }
    }
    
    /**
     * Handles the screen after the party falls. In phase 1 it returns to the map with every hero
     * at full HP and MP, after 3000 ms or on a key press after the first 500 ms. A retreat exits
     * to the main menu after 3000 ms or on a key press. Otherwise noteMenu drives a prompt that
     * either revives the party or leads to one of those two exits.
     */
    private void handleDefeat() {
        if (this.phase == 1) {
            if (System.currentTimeMillis() - this.stateTime > 3000L) {
                this.endBattle();
                MainGame.getInstance().returnToMap();
                this.listener.setRunning(true);
                MainGame.getInstance().fightWon = this.won;
                for (int idx3 = 0; idx3 < this.heroes.length; ++idx3) {
                    this.heroes[idx3].setHp(this.heroes[idx3].getMaxHp());
                    this.heroes[idx3].setMp(this.heroes[idx3].getMaxMp());
                }
                this.listener = null;
                MainGame.playMusic(this.returnMessage);
                return;
            }
            // A key press counts only once more than 500 ms have passed since stateTime.
            if (System.currentTimeMillis() - this.stateTime <= 500L || !Game.isKeyPressed(131136)) {
                return;
            }
            this.endBattle();
            MainGame.getInstance().returnToMap();
            this.listener.setRunning(true);
            MainGame.getInstance().fightWon = this.won;
            for (int idx3 = 0; idx3 < this.heroes.length; ++idx3) {
                this.heroes[idx3].setHp(this.heroes[idx3].getMaxHp());
                this.heroes[idx3].setMp(this.heroes[idx3].getMaxMp());
            }
            this.listener = null;
            MainGame.playMusic(this.returnMessage);
        }
        else {
            if (this.retreating) {
                if (System.currentTimeMillis() - this.stateTime > 3000L) {
                    this.endBattle();
                    MainGame.clearScript(null);
                    MainGame.getInstance().resetToMenu();
                    MainGame.getInstance().fightWon = this.won;
                    return;
                }
                if (!Game.isKeyPressed(131136)) {
                    return;
                }
                this.endBattle();
                MainGame.clearScript(null);
                MainGame.getInstance().resetToMenu();
                MainGame.getInstance().fightWon = this.won;
                return;
            }
            else {
                // In noteMenu state 9, a non-revival prompt answered with the key sets up an exit:
                // phase 2 becomes phase 1, and any other phase starts the retreat. Resetting
                // stateTime restarts the 3000 ms timer.
                if (MainGame.noteMenu.getState() == 9) {
                    if (!MainGame.noteMenu.isRevival && Game.isKeyPressed(524288)) {
                        if (this.phase == 2) {
                            this.phase = 1;
                            this.stateTime = System.currentTimeMillis();
                        }
                        else {
                            this.retreating = true;
                            this.stateTime = System.currentTimeMillis();
                        }
                    }
                }
                else if (MainGame.noteMenu.getState() == 12 && Game.isAnyKeyPressed()) {
                    // Revival gives each hero up to three level-ups, capped by LEVEL_CAP, or by
                    // MAX_LEVEL when LEVEL_CAP is 0. Heroes then get full HP and MP, state 0 and a
                    // random charge of 10 to 30. Enemies reset, the queues empty, and state 1
                    // resumes the fight. Example: LEVEL_CAP 20 and level 19 allow one level-up.
                    if (MainGame.noteMenu.isRevival) {
                        for (int idx3 = 0; idx3 < this.heroes.length; ++idx3) {
                            if (Role.LEVEL_CAP == 0) {
                                for (int idx2 = 0; idx2 < 3; ++idx2) {
                                    if (this.heroes[idx3].getLevel() < Role.MAX_LEVEL) {
                                        this.heroes[idx3].levelUp();
                                    }
                                }
                            }
                            else {
                                for (int idx2 = 0; idx2 < 3; ++idx2) {
                                    if (this.heroes[idx3].getLevel() < Role.LEVEL_CAP) {
                                        this.heroes[idx3].levelUp();
                                    }
                                }
                            }
                            this.heroes[idx3].setHp(this.heroes[idx3].getMaxHp());
                            this.heroes[idx3].setMp(this.heroes[idx3].getMaxMp());
                            this.heroes[idx3].setState(0);
                            this.heroes[idx3].resetBattleState();
                            this.heroes[idx3].setCharge(StringUtil.random(10, 30));
                        }
                        for (int idx3 = 0; idx3 < this.enemies.length; ++idx3) {
                            this.enemies[idx3].resetBattle();
                        }
                        this.actionQueue = new int[0];
                        this.refreshNeeded = true;
                        this.targetGroups = new Vector[0];
                        for (int idx3 = 0; idx3 < this.targetGroups.length; ++idx3) {
                            this.targetGroups[idx3] = new Vector();
                        }
                        this.turnOrder = new Vector<Entity>();
                        this.turnManager.hero = null;
                        this.state = 1;
                        MainGame.noteMenu.clearState();
                    }
                    else if (this.phase == 2) {
                        this.phase = 1;
                        this.stateTime = System.currentTimeMillis();
                    }
                    else {
                        this.retreating = true;
                        this.stateTime = System.currentTimeMillis();
                    }
                }
                // noteMenu is updated on every call while the prompt is active.
                MainGame.noteMenu.update();
            }
        }
    }
    
    /**
     * Pages through the result lines three at a time, every 5000 ms or on a key press; 7 lines
     * give pageCount 3 and scrollIndex 0, 3, 6. When pageCount reaches 0 the battle ends and the
     * script resumes. If LEVEL_CAP is set and a hero has reached it, the script is paused again
     * and the level-limit dialog opens on screen 11 with the listener as its callback.
     */
    private void handleVictoryExit() {
        if (System.currentTimeMillis() - this.stateTime > 5000L) {
            this.scrollIndex += 3;
            --this.pageCount;
            if (this.pageCount <= 0) {
                this.endBattle();
                MainGame.getInstance().returnToMap();
                this.listener.setRunning(true);
                MainGame.getInstance().fightWon = this.won;
                if (Role.LEVEL_CAP != 0) {
                    for (int idx = 0; idx < this.heroes.length; ++idx) {
                        if (this.heroes[idx].getLevel() >= Role.LEVEL_CAP) {
                            this.listener.setRunning(false);
                            MainGame.noteMenu.showLevelLimitDialog();
                            MainGame.noteMenu.setCallback(this.listener);
                            Game.setScreenId(11);
                            break;
                        }
                    }
                }
                this.listener = null;
                MainGame.playMusic(this.returnMessage);
                return;
            }
            this.stateTime = System.currentTimeMillis();
        }
        else {
            if (!Game.isKeyPressed(131136)) {
                return;
            }
            // pageCount falls on every press, but the final page closes on a press only once more
            // than 500 ms have passed since it was shown.
            --this.pageCount;
            if (this.pageCount > 0 || System.currentTimeMillis() - this.stateTime > 500L) {
                this.scrollIndex += 3;
                if (this.pageCount <= 0) {
                    this.endBattle();
                    MainGame.getInstance().returnToMap();
                    this.listener.setRunning(true);
                    MainGame.getInstance().fightWon = this.won;
                    if (Role.LEVEL_CAP != 0) {
                        for (int idx = 0; idx < this.heroes.length; ++idx) {
                            if (this.heroes[idx].getLevel() >= Role.LEVEL_CAP) {
                                this.listener.setRunning(false);
                                MainGame.noteMenu.showLevelLimitDialog();
                                MainGame.noteMenu.setCallback(this.listener);
                                Game.setScreenId(11);
                                break;
                            }
                        }
                    }
                    this.listener = null;
                    MainGame.playMusic(this.returnMessage);
                    return;
                }
                this.stateTime = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Waits until the single target, every group target and the actor are each idle (state 0) or
     * fallen (state 7), then retires the front actor and its target group. Enemies at 0 HP or less
     * leave the array unless their state is 8, fallen heroes are marked, and state 2 lets the next
     * queued actor run. The battle is won when no enemy remains and lost when every hero has
     * fallen.
     */
    private void checkBattleEnd() {
        if (this.targets != null) {
            for (int idx = 0; idx < this.targets.length; ++idx) {
                if (this.targets[idx] != null && this.targets[idx].getState() != 0 && this.targets[idx].getState() != 7) {
                    return;
                }
            }
            this.targets = null;
        }
        if (this.target != null) {
            if (this.target.getState() != 0 && this.target.getState() != 7) {
                return;
            }
            this.target = null;
        }
        if (this.actor.getState() != 0 && this.actor.getState() != 7) {
            return;
        }
        this.removeFirstActor();
        this.popTargets();
        this.actor = null;
        final Vector<BattleUnit> aliveEnemies = new Vector<BattleUnit>();
        for (int idx = 0; idx < this.enemies.length; ++idx) {
            // Enemies in state 8 stay in the array even at 0 HP.
            if (this.enemies[idx].getHp() <= 0 && this.enemies[idx].getState() != 8) {
                this.enemies[idx].setState(7);
                this.enemies[idx].release();
            }
            else {
                aliveEnemies.addElement(this.enemies[idx]);
            }
        }
        this.enemies = new BattleUnit[aliveEnemies.size()];
        aliveEnemies.copyInto(this.enemies);
        this.markDeadHeroes();
        this.rebuildUnits();
        this.state = 2;
        if (!this.acting) {
            // The HUD refresh is requested only while no menu is open.
            this.refreshNeeded = true;
        }
        if (this.enemies.length == 0) {
            // Rewards, result lines and page count are computed once here, before the result state
            // begins.
            this.calculateRewards();
            this.won = true;
            this.state = 12;
            MainGame.music = "/music/win.mid";
            MainGame.musicPlayer.play(MainGame.music, 1);
            this.acting = false;
            this.stateTime = System.currentTimeMillis();
            return;
        }
        for (int idx = 0; idx < this.heroes.length; ++idx) {
            if (this.heroes[idx].getState() != 7) {
                return;
            }
        }
        this.won = false;
        this.state = 12;
        this.acting = false;
        this.stateTime = System.currentTimeMillis();
        // Outside phase 1 the defeat prompt starts through noteMenu.startQuest, and the retreat
        // flag and status text are cleared.
        if (this.phase != 1) {
            this.retreating = false;
            this.floatingText = "";
            MainGame.noteMenu.startQuest();
        }
    }
    
    /**
     * Each surviving hero earns exp from every enemy in enemyList, scaled by the level gap. With
     * the hero d levels higher (d capped at 9) the share is exp*10*(10-d)/100; with the hero d
     * levels lower (d capped at 5) it is exp*10*(10+d)/100; equal levels pay exp in full. The
     * share is then multiplied by MainGame.expMultiple, or by 1 in boss fights. Example: exp 50
     * gives 35 when 3 levels higher, 75 when 8 lower.
     */
    private void calculateRewards() {
        final Vector<String> lines = new Vector<String>();
        this.expGained = new int[this.heroes.length];
        final int[] levelsBefore = new int[this.heroes.length];
        int expMultiplier = MainGame.expMultiple;
        int goldMultiplier = MainGame.moneyMultiple;
        if (this.bossFight) {
            expMultiplier = 1;
            goldMultiplier = 1;
        }
        for (int idx1 = 0; idx1 < this.heroes.length; ++idx1) {
            levelsBefore[idx1] = this.heroes[idx1].getLevel();
            if (this.heroes[idx1].getHp() > 0) {
                this.heroes[idx1].setState(4);
                this.heroes[idx1].setAction(3);
                boolean canEarnExp = true;
                // Heroes at LEVEL_CAP earn nothing but still get a result line showing 0.
                if (Role.LEVEL_CAP != 0 && this.heroes[idx1].getLevel() >= Role.LEVEL_CAP) {
                    canEarnExp = false;
                }
                if (canEarnExp) {
                    for (int idx2 = 0; idx2 < this.enemyList.length; ++idx2) {
                        if (this.heroes[idx1].getLevel() > this.enemyList[idx2].getLevel()) {
                            int levelDiff = this.heroes[idx1].getLevel() - this.enemyList[idx2].getLevel();
                            if (levelDiff >= 10) {
                                levelDiff = 9;
                            }
                            final int baseExp = this.enemyList[idx2].getExp() * 10 * (10 - levelDiff) / 100;
                            this.heroes[idx1].addExp(baseExp * expMultiplier);
                            // A level-up is tried after each enemy's share, not once at the end.
                            this.heroes[idx1].levelUpIfAffordable();
                            this.expGained[idx1] += baseExp * expMultiplier;
                        }
                        else if (this.heroes[idx1].getLevel() < this.enemyList[idx2].getLevel()) {
                            int levelDiff = this.enemyList[idx2].getLevel() - this.heroes[idx1].getLevel();
                            if (levelDiff > 5) {
                                levelDiff = 5;
                            }
                            final int baseExp = this.enemyList[idx2].getExp() * 10 * (10 + levelDiff) / 100;
                            this.heroes[idx1].addExp(baseExp * expMultiplier);
                            this.heroes[idx1].levelUpIfAffordable();
                            this.expGained[idx1] += baseExp * expMultiplier;
                        }
                        else {
                            final int baseExp = this.enemyList[idx2].getExp();
                            this.heroes[idx1].addExp(baseExp * expMultiplier);
                            this.heroes[idx1].levelUpIfAffordable();
                            this.expGained[idx1] += baseExp * expMultiplier;
                        }
                    }
                }
                // Only heroes with HP left get an exp line.
                lines.addElement(this.heroes[idx1].getName() + "\u83b7\u5f97\u7ecf\u9a8c : " + this.expGained[idx1]);
            }
        }
        for (int idx1 = 0; idx1 < this.heroes.length; ++idx1) {
            // Level-up lines compare against the levels captured before any exp was added.
            if (this.heroes[idx1].getLevel() != levelsBefore[idx1]) {
                lines.addElement(this.heroes[idx1].getName() + "\u5347\u5230\u4e86" + this.heroes[idx1].getLevel() + "\u7ea7");
            }
        }
        // Gold uses the highest pre-battle hero level as the party level; levelsBefore needs at
        // least one hero.
        int partyLevel = levelsBefore[0];
        for (int idx1 = 1; idx1 < levelsBefore.length; ++idx1) {
            if (levelsBefore[idx1] > partyLevel) {
                partyLevel = levelsBefore[idx1];
            }
        }
        this.itemDrops = new int[this.enemyList.length];
        this.equipDrops = new int[this.enemyList.length];
        this.taskDrops = new int[this.enemyList.length];
        this.goldEarned = 0;
        for (int idx1 = 0; idx1 < this.enemyList.length; ++idx1) {
            if (partyLevel > this.enemyList[idx1].getLevel()) {
                int levelDiff = partyLevel - this.enemyList[idx1].getLevel();
                if (levelDiff >= 10) {
                    levelDiff = 9;
                }
                // Uses the same formula as exp, and integer division rounds down: gold 5 against a
                // party 9 levels higher gives 5*10*1/100 = 0. The amount is added both to
                // Role.BASE_VALUE and to goldEarned.
                final int baseGold = this.enemyList[idx1].getGoldReward() * 10 * (10 - levelDiff) / 100;
                Role.BASE_VALUE += baseGold * goldMultiplier;
                this.goldEarned += baseGold * goldMultiplier;
            }
            else if (partyLevel < this.enemyList[idx1].getLevel()) {
                int levelDiff = this.enemyList[idx1].getLevel() - partyLevel;
                if (levelDiff > 5) {
                    levelDiff = 5;
                }
                final int baseGold = this.enemyList[idx1].getGoldReward() * 10 * (10 + levelDiff) / 100;
                Role.BASE_VALUE += baseGold * goldMultiplier;
                this.goldEarned += baseGold * goldMultiplier;
            }
            else {
                final int baseGold = this.enemyList[idx1].getGoldReward();
                Role.BASE_VALUE += baseGold * goldMultiplier;
                this.goldEarned += baseGold * goldMultiplier;
            }
            int dropRoll;
            // Each roll passes when random(100) is below the chance. An item drop rules out an
            // equipment drop for the same enemy, since equipment is rolled only after a failed
            // item roll. The task drop rolls on its own.
            if ((dropRoll = StringUtil.random(100)) < this.enemyList[idx1].getItemDropChance()) {
                MainGame.itemStore.addSecond(this.enemyList[idx1].getItemDrop(), 1);
                this.itemDrops[idx1] = this.enemyList[idx1].getItemDrop();
                lines.addElement("\u83b7\u5f97 : " + PhysicData.lookupPhysicName(this.itemDrops[idx1]));
            }
            else if (StringUtil.random(100) < this.enemyList[idx1].getEquipDropChance()) {
                MainGame.equipStore.addEquip(this.enemyList[idx1].getEquipDrop(), 1);
                this.equipDrops[idx1] = this.enemyList[idx1].getEquipDrop();
                lines.addElement("\u83b7\u5f97 : " + EquipData.lookupName(this.equipDrops[idx1]));
            }
            if (StringUtil.random(100) < this.enemyList[idx1].getTaskDropChance()) {
                MainGame.itemStore.add(this.enemyList[idx1].getTaskDrop(), 1);
                this.taskDrops[idx1] = this.enemyList[idx1].getTaskDrop();
                lines.addElement("\u83b7\u5f97 : " + PhysicData.lookupTaskTitle(this.taskDrops[idx1]));
            }
        }
        lines.addElement("\u83b7\u5f97\u91d1\u94b1 : " + this.goldEarned);
        this.resultLines = new String[lines.size()];
        lines.copyInto(this.resultLines);
        final Font textFont = Font.getFont(0, 0, 8);
        for (int idx1 = 0; idx1 < this.resultLines.length; ++idx1) {
            // textWidth keeps the widest line and is not reset here, so it starts from any wider
            // width found earlier.
            if (textFont.stringWidth(this.resultLines[idx1]) > this.textWidth) {
                this.textWidth = textFont.stringWidth(this.resultLines[idx1]);
            }
        }
        // Pages round up: 4 lines give (4+2)/3 = 2 pages.
        this.pageCount = (this.resultLines.length + 2) / 3;
        this.scrollIndex = 0;
    }
    
    /**
     * Puts every hero at 0 HP or less into state 7 with action 6 after clearing its battle state.
     * If that hero is the one bound to the menu by heroId, paused is cleared. turnManager must
     * exist.
     */
    private void markDeadHeroes() {
        for (int idx = 0; idx < this.heroes.length; ++idx) {
            if (this.heroes[idx].getHp() <= 0) {
                this.heroes[idx].resetBattleState();
                this.heroes[idx].setState(7);
                this.heroes[idx].setAction(6);
                if (this.heroes[idx].getId() == this.turnManager.heroId) {
                    this.paused = false;
                }
            }
        }
    }
    
    /**
     * Index of the oldest queued hero; callers check that actionQueue is not empty first.
     */
    private int nextActorIndex() {
        return this.actionQueue[0];
    }
    
    /**
     * Removes the oldest entry by copying the rest into a shorter array; the queue must not be
     * empty, or the new array size would be negative.
     */
    private void dequeueActor() {
        final int[] oldQueue = this.actionQueue;
        this.actionQueue = new int[oldQueue.length - 1];
        if (oldQueue.length > 1) {
            System.arraycopy(oldQueue, 1, this.actionQueue, 0, this.actionQueue.length);
        }
    }
    
    /**
     * Runs once the hero's spell animation is idle. Effect 7 is an escape and statusId 8 is a steal.
     * Anything else goes straight to the end check.
     */
    private void processActor() {
        if (this.actor.getState() == 0) {
            final SpellLevel currentSpell = this.actor.getSkillData();
            if (currentSpell.getCols() == 7) {
                // Escape fails in boss fights or when isFleeSucceeded is false, and then shows a
                // message for one second. On success the flag is cleared and the battle ends with
                // a return to the map, with no rewards.
                if (this.bossFight || !((Role)this.actor).isFleeSucceeded()) {
                    // State 8 shows the escape-failure box through paintRewards for 1000 ms.
                    this.state = 8;
                    this.stateTime = System.currentTimeMillis();
                }
                else {
                    ((Role)this.actor).setFleeSucceeded(false);
                    this.endBattle();
                    MainGame.getInstance().returnToMap();
                    this.listener.setRunning(true);
                    MainGame.getInstance().fightWon = this.won;
                    this.listener = null;
                    MainGame.playMusic(this.returnMessage);
                    return;
                }
            }
            else if (currentSpell.getStatusId() == 8) {
                // A successful steal grants whatever goldEarned, itemDrops and equipDrops
                // hold right now. Otherwise a single failure line is shown.
                if (((Role)this.actor).isStealSucceeded()) {
                    final Vector<String> lootLines = new Vector<String>();
                    Role.BASE_VALUE += this.goldEarned;
                    // itemDrops and equipDrops are walked together; calculateRewards sizes both to
                    // enemyList. Only non-zero ids are granted.
                    for (int idx = 0; idx < this.itemDrops.length; ++idx) {
                        if (this.itemDrops[idx] != 0) {
                            MainGame.itemStore.addSecond(this.itemDrops[idx], 1);
                            lootLines.addElement("\u5077\u53d6\u836f\u54c1 " + PhysicData.lookupPhysicName(this.itemDrops[idx]));
                        }
                        if (this.equipDrops[idx] != 0) {
                            MainGame.equipStore.addEquip(this.equipDrops[idx], 1);
                            lootLines.addElement("\u5077\u53d6\u88c5\u5907 " + EquipData.lookupName(this.equipDrops[idx]));
                        }
                    }
                    if (this.goldEarned != 0) {
                        lootLines.addElement("\u5077\u53d6\u91d1\u94b1 " + this.goldEarned);
                    }
                    this.resultLines = new String[lootLines.size()];
                    lootLines.copyInto(this.resultLines);
                    // Pages round up, three lines each, as on the victory screen.
                    this.pageCount = (this.resultLines.length + 2) / 3;
                    this.scrollIndex = 0;
                }
                else {
                    this.resultLines = new String[1];
                    this.resultLines[0] = "\u5077\u53d6\u5931\u8d25";
                    this.pageCount = 1;
                    this.scrollIndex = 0;
                }
                final Font lootFont = Font.getFont(0, 0, 8);
                for (int idx = 0; idx < this.resultLines.length; ++idx) {
                    if (lootFont.stringWidth(this.resultLines[idx]) > this.textWidth) {
                        this.textWidth = lootFont.stringWidth(this.resultLines[idx]);
                    }
                }
                // Steal panels are at least 120 pixels wide.
                if (this.textWidth < 120) {
                    this.textWidth = 120;
                }
                this.stateTime = System.currentTimeMillis();
                this.state = 8;
            }
            else {
                this.state = 13;
                this.actor.popSpell();
            }
            // The status tick runs after every outcome except a successful escape, which returns
            // first.
            this.battleView.tickStatus(this.actor);
        }
    }
    
    /**
     * Applies the item at the front of the hero's item list, then enters state 7, where its
     * animation plays. Group 9 heals every living hero in the front target group; all other groups
     * act on the single front target.
     */
    private void applyItem() {
        if (this.actor.getState() != 6) {
            this.actor.setState(6);
        }
        final PhysicData weapon = ((Role)this.actor).peekItem();
        final int equipGroup = weapon.getGroup();
        if (equipGroup == 9) {
            final Role[] heroTargets = new Role[this.topTargets().length];
            for (int idx = 0; idx < heroTargets.length; ++idx) {
                heroTargets[idx] = (Role)this.topTargets()[idx];
            }
            this.targets = heroTargets;
            final Role user = (Role)this.actor;
            final PhysicData item = user.peekItem();
            final int group = item.getGroup();
            for (int i = 0; i < heroTargets.length; ++i) {
                if (heroTargets[i] != null) {
                    switch (group) {
                        case 9: {
                            if (heroTargets[i].getState() != 7) {
                                // Healing is a percentage of max HP plus a flat amount: max HP
                                // 400, power 25 and rate 10 give 400*25/100+10 = 110. The amount
                                // goes to setWeight before addHp.
                                final int hpGain = heroTargets[i].getMaxHp() * item.getPower() / 100 + item.getRate();
                                heroTargets[i].setWeight(hpGain);
                                heroTargets[i].addHp(hpGain);
                            }
                            break;
                        }
                    }
                }
            }
        }
        else {
            this.target = (Entity)this.topTarget();
            final Role role = (Role)this.actor;
            final Role ally = (Role)this.target;
            final PhysicData item = role.peekItem();
            final int itemGroup = item.getGroup();
            switch (itemGroup) {
                case 0: {
                    if (ally.getState() != 7) {
                        final int hpGain = ally.getMaxHp() * item.getPower() / 100 + item.getRate();
                        ally.setWeight(hpGain);
                        ally.addHp(hpGain);
                        break;
                    }
                    break;
                }
                // Revives a fallen ally and restores power percent of max HP and rate percent of
                // max MP, with no flat bonus. Example: max HP 300, max MP 80, power 50 and rate 25
                // give 150 HP and 20 MP.
                case 3: {
                    if (ally.getState() == 7) {
                        ally.setState(0);
                    }
                    final int hpGain = ally.getMaxHp() * item.getPower() / 100;
                    final int mpGain = ally.getMaxMp() * item.getRate() / 100;
                    ally.addHp(hpGain);
                    ally.addMp(mpGain);
                    break;
                }
                case 4: {
                    if (ally.getState() != 7) {
                        // Group 4 uses the same power and rate for both HP and MP, each with the
                        // flat bonus.
                        final int hpGain = ally.getMaxHp() * item.getPower() / 100 + item.getRate();
                        final int mpGain = ally.getMaxMp() * item.getPower() / 100 + item.getRate();
                        ally.setWeight(hpGain);
                        ally.addHp(hpGain);
                        ally.addMp(mpGain);
                        break;
                    }
                    break;
                }
                // Groups 8, 7, 5 and 6 act through reset or removeId with a fixed id; group 7 also
                // calls resume.
                case 8: {
                    ally.reset();
                    break;
                }
                case 7: {
                    ally.removeId(9);
                    ally.resume();
                    break;
                }
                case 5: {
                    ally.removeId(2);
                    break;
                }
                case 6: {
                    ally.removeId(3);
                    break;
                }
                case 2: {
                    if (ally.getState() != 7) {
                        // Group 2 restores MP only, and only for a hero who has not fallen.
                        final int mpGain = ally.getMaxMp() * item.getPower() / 100 + item.getRate();
                        ally.setWeight(mpGain);
                        ally.addMp(mpGain);
                        break;
                    }
                    break;
                }
            }
        }
        // State 7 waits for the item animation, and paintItemEffect draws it.
        this.state = 7;
    }
    
    /**
     * Draws the panel, the units by depth and the party HUD when refreshNeeded, then the overlay
     * for the current state, the status text and last the open menu.
     */
    public final void paint(final Graphics g) {
        this.effects.draw(g);
        // Sorting every frame with comparison 100 keeps units with a lower getDepth behind
        // those with a higher one.
        StringUtil.sort(this.units, 0, this.units.length - 1, false, 100, this);
        for (int idx = 0; idx < this.units.length; ++idx) {
            // Fallen enemies are hidden; fallen heroes are still drawn.
            if (this.units[idx].getState() != 7 || this.units[idx].kind != 2) {
                this.units[idx].draw(g);
            }
        }
        if (this.refreshNeeded) {
            for (int idx = 0; idx < this.heroes.length; ++idx) {
                this.heroes[idx].drawHud(g);
                this.heroes[idx].drawBar(g);
            }
        }
        switch (this.state) {
            case 6:
            case 11: {
                final Graphics g2 = g;
                if (this.turnOrder.size() > 0) {
                    // Spell effects draw only while the caster is in state 2 and the spell's own
                    // state is 2. Target kind 0 draws nothing here.
                    if (this.actor.getState() == 2) {
                        final SpellLevel activeSpell = this.actor.getSkillData();
                        if (activeSpell != null) {
                            if (activeSpell.state == 2) {
                                final int targetType = activeSpell.getCellH();
                                if (targetType != 0) {
                                    if (targetType == 1) {
                                        activeSpell.paint(g2, this.target.getX(), this.target.getY());
                                    }
                                    else if (targetType == 2 || targetType == 3) {
                                        for (int idx2 = 0; idx2 < this.targets.length; ++idx2) {
                                            if (this.targets[idx2] != null) {
                                                activeSpell.paint(g2, this.targets[idx2].getX(), this.targets[idx2].getY());
                                            }
                                        }
                                        // Area spells of effect 2 shake the screen, except for the
                                        // listed animation kinds.
                                        if (activeSpell.getCols() == 2 && activeSpell.getKind() != 1 && activeSpell.getKind() != 2 && activeSpell.getKind() != 3 && activeSpell.getKind() != 4 && activeSpell.getKind() != 5 && activeSpell.getKind() != 22 && activeSpell.getKind() != 23) {
                                            this.effects.setShaking(true);
                                        }
                                        activeSpell.paintAll(g2);
                                    }
                                }
                            }
                        }
                        // An enemy cast shows a banner with the caster and spell name, clipped to
                        // a strip one line tall; the clip then returns to the full screen.
                        if (this.actor.kind == 2) {
                            g2.setClip(0, this.lineHeight + 2, 240, this.lineHeight + 1);
                            g2.drawImage(this.background, 0, 2, 0);
                            g2.setColor(-1);
                            g2.drawString(this.actor.getName() + "\u4f7f\u7528" + this.actor.getSkillData().getName(), 2, this.lineHeight + 2, 0);
                            g2.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
                        }
                    }
                    break;
                }
                break;
            }
            case 7: {
                this.paintItemEffect(g);
                break;
            }
            case 8: {
                this.paintRewards(g);
                break;
            }
            case 12: {
                this.paintResult(g);
                break;
            }
        }
        // The status text is cleared here, so it lasts about 1500 ms from the cast.
        if (!this.floatingText.equals("")) {
            g.setColor(-858089);
            g.drawString(this.floatingText, Game.getScreenWidth() / 2, (this.lineHeight << 1) + 4, 17);
            if (System.currentTimeMillis() - this.textTime > 1500L) {
                this.floatingText = "";
            }
        }
        // The menu is drawn last so it lies on top; it is hidden on the result screen.
        if (this.acting && this.state != 12) {
            this.turnManager.render(g);
        }
    }
    
    /**
     * An escape failure shows a fixed box. Steal results show at most three lines starting at
     * scrollIndex, 20 pixels apart from y 56.
     */
    private void paintRewards(final Graphics g) {
        g.setColor(-1222);
        final SpellLevel currentSpell = this.actor.getSkillData();
        if (currentSpell.getCols() == 7) {
            MainGame.menuSkin.drawWithFill(g, 50, 60, 140, 40, 1);
            g.drawString("\u9003\u8dd1\u5931\u8d25", Game.getScreenWidth() / 2, 70, 17);
        }
        else if (currentSpell.getStatusId() == 8) {
            MainGame.menuSkin.drawWithFill(g, 20, 50, this.textWidth + 20, 72, 1);
            int endIdx;
            if ((endIdx = this.scrollIndex + 3) > this.resultLines.length) {
                endIdx = this.resultLines.length;
            }
            for (int idx = this.scrollIndex; idx < endIdx; ++idx) {
                g.drawString(this.resultLines[idx], 26, 56 + 20 * (idx - this.scrollIndex), 0);
            }
        }
    }
    
    /**
     * Comparator for sortArray. For func 100, getDepth is compared in ascending order when up
     * is false and descending when up is true. Equal values, or any other func, give 0.
     */
    public final int apply(final Object obj1, final Object obj2, final int func, final boolean up) {
        if (func == 100) {
            final Entity first = (Entity)obj1;
            final Entity second = (Entity)obj2;
            if (first.getDepth() < second.getDepth()) {
                if (up) {
                    return 1;
                }
                return -1;
            }
            if (first.getDepth() > second.getDepth()) {
                if (up) {
                    return -1;
                }
                return 1;
            }
        }
        return 0;
    }
    
    /**
     * Example: 2 enemies and 3 heroes give units[0..1] as enemies and units[2..4] as heroes. The
     * array must be rebuilt whenever enemies changes.
     */
    private void rebuildUnits() {
        this.units = new Entity[this.enemies.length + this.heroes.length];
        for (int idx = 0; idx < this.enemies.length; ++idx) {
            this.units[idx] = this.enemies[idx];
        }
        for (int idx = this.enemies.length; idx < this.units.length; ++idx) {
            this.units[idx] = this.heroes[idx - this.enemies.length];
        }
    }
    
    /**
     * Group 9 items paint their effect on every non-null target; every other group on the single
     * target.
     */
    private void paintItemEffect(final Graphics g) {
        // Nothing is drawn when getCurrent returns null, and the effect draws only while its state
        // is 2.
        final SpellLevel targetSpell = ((Role)this.actor).getCurrent();
        final int targetCategory = ((Role)this.actor).peekItem().getGroup();
        if (targetSpell != null) {
            if (targetSpell.state == 2) {
                if (targetCategory == 9) {
                    for (int idx = 0; idx < this.targets.length; ++idx) {
                        if (this.targets[idx] != null) {
                            targetSpell.paint(g, this.targets[idx].getX(), this.targets[idx].getY());
                        }
                    }
                }
                else {
                    targetSpell.paint(g, this.target.getX(), this.target.getY());
                }
            }
        }
    }
    
    /**
     * Victory shows the current page of result lines. Defeat in phase 1 or during a retreat shows
     * a fixed message box; otherwise noteMenu draws its prompt.
     */
    private void paintResult(final Graphics g) {
        g.setColor(-1222);
        if (this.won) {
            MainGame.menuSkin.drawWithFill(g, 20, 50, this.textWidth + 20, 72, 1);
            int endIdx;
            if ((endIdx = this.scrollIndex + 3) > this.resultLines.length) {
                endIdx = this.resultLines.length;
            }
            for (int idx = this.scrollIndex; idx < endIdx; ++idx) {
                g.drawString(this.resultLines[idx], 26, 56 + 20 * (idx - this.scrollIndex), 0);
            }
        }
        else if (this.phase == 1) {
            MainGame.menuSkin.drawWithFill(g, 50, 60, 140, 40, 1);
            g.drawString("\u6218\u6597\u5931\u8d25", Game.getScreenWidth() / 2, 70, 17);
        }
        else if (this.retreating) {
            MainGame.menuSkin.drawWithFill(g, 50, 60, 140, 40, 1);
            g.drawString("\u6218\u6597\u5931\u8d25", Game.getScreenWidth() / 2, 70, 17);
        }
        else {
            MainGame.noteMenu.render(g);
        }
    }
    
    /**
     * Clearing this stops runTurn from updating the menu and paint from drawing it, and lets
     * gauges move again in modes 1 and 3.
     */
    public final void setActing(final boolean acting) {
        this.acting = acting;
    }
    
    /**
     * Only mode 2 reads this flag.
     */
    public final void setAutoEnabled(final boolean autoEnabled) {
        this.autoEnabled = autoEnabled;
    }
    
    /**
     * While false, the hero HUD and bars are not drawn.
     */
    public final void setRefresh(final boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }
    
    public final void setPaused(final boolean paused) {
        this.paused = paused;
    }
    
    /**
     * An actor starts only once it reaches the front while state is 2. Each addActor needs a
     * matching pushTarget or pushTargetGroup, because both queues are read and popped together.
     */
    public final void addActor(final Entity unit) {
        this.turnOrder.addElement(unit);
    }
    
    /**
     * Returns null when the queue is empty, so the comparisons in modes 2 and 3 then never match.
     */
    private Entity firstActor() {
        if (this.turnOrder.size() > 0) {
            return (Entity)this.turnOrder.elementAt(0);
        }
        return null;
    }
    
    /**
     * Requires at least one queued actor. popQueue runs before removal.
     */
    private void removeFirstActor() {
        final Entity first;
        (first = (Entity)this.turnOrder.elementAt(0)).popQueue();
        this.turnOrder.removeElementAt(0);
    }
    
    /**
     * Appends a group holding one target by copying the existing groups into an array one longer.
     */
    public final void pushTarget(final Object target) {
        final Vector[] oldTargets = this.targetGroups;
        this.targetGroups = new Vector[oldTargets.length + 1];
        for (int idx = 0; idx < oldTargets.length; ++idx) {
            this.targetGroups[idx] = oldTargets[idx];
        }
        (this.targetGroups[oldTargets.length] = new Vector()).addElement(target);
    }
    
    /**
     * Copies each element into a new Vector, so later changes to the caller's array do not reach
     * the queued group.
     */
    public final void pushTargetGroup(final Object[] targets) {
        final Vector[] oldTargets = this.targetGroups;
        this.targetGroups = null;
        this.targetGroups = new Vector[oldTargets.length + 1];
        for (int idx = 0; idx < oldTargets.length; ++idx) {
            this.targetGroups[idx] = oldTargets[idx];
        }
        this.targetGroups[oldTargets.length] = new Vector();
        for (int idx = 0; idx < targets.length; ++idx) {
            this.targetGroups[oldTargets.length].addElement(targets[idx]);
        }
    }
    
    /**
     * Copies the front group into a fresh array on each call; at least one group must be queued.
     */
    private Object[] topTargets() {
        final Object[] items = new Object[this.targetGroups[0].size()];
        this.targetGroups[0].copyInto(items);
        return items;
    }
    
    /**
     * First element of the front group; at least one group must be queued.
     */
    private Object topTarget() {
        return this.targetGroups[0].elementAt(0);
    }
    
    /**
     * Does nothing when no group is queued; otherwise it drops the front group and shifts the rest
     * forward.
     */
    private void popTargets() {
        final Vector[] oldTargets;
        if ((oldTargets = this.targetGroups).length <= 0) {
            return;
        }
        this.targetGroups = null;
        this.targetGroups = new Vector[oldTargets.length - 1];
        for (int idx = 1; idx < oldTargets.length; ++idx) {
            this.targetGroups[idx - 1] = oldTargets[idx];
        }
    }
    
    /**
     * Sets the state machine step directly; runTurn acts on it on its next call.
     */
    public final void setState(final int newState) {
        this.state = newState;
    }
    
    /**
     * Releases the panel and enemies, clears the menu's references and every hero's battle data,
     * and drops the queues. runTurn and paint must not be called afterwards, because units,
     * effects and turnManager are then null.
     */
    private void endBattle() {
        Sprite.clearCache();
        this.acting = false;
        this.effects.release();
        this.effects = null;
        for (int idx = 0; idx < this.enemies.length; ++idx) {
            this.enemies[idx].release();
        }
        this.enemies = null;
        this.enemyList = null;
        final BattleMenu menu = this.turnManager;
        menu.infoText = null;
        menu.subText = null;
        menu.arrowImage = null;
        menu.options = null;
        menu.hero = null;
        menu.battleView = null;
        menu.leftHighlight = null;
        menu.rightHighlight = null;
        menu.leftIconA = null;
        menu.leftIconB = null;
        menu.rightIconA = null;
        menu.rightIconB = null;
        this.turnManager = null;
        for (int j = 0; j < this.heroes.length; ++j) {
            this.heroes[j].clearAll();
        }
        this.targetGroups = null;
        this.battleView = null;
        this.turnOrder = null;
        this.units = null;
        this.background = null;
    }
    
    /**
     * Every exit path uses this interpreter and then clears it.
     */
    public final void setListener(final Interpreter listener) {
        this.listener = listener;
    }
    
    /**
     * Read by spawnFixedEnemies, checkBattleEnd, handleDefeat and paintResult.
     */
    public final void setPhase(final int phase) {
        this.phase = phase;
    }
    
    /**
     * Commands from the interpreter are ignored.
     */
    public final void onCommand(final Interpreter interpreter, final String command) {
    }
    
    static {
        // Battles use mode 3 unless other code changes the static field.
        BattleScene.mode = 3;
    }
}
