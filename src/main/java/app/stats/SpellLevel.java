/*
 * Plays one battle spell effect described by a row of the magic table, keyed by the spell's level
 * number. loadLevel copies the row into fields. setupSprites then builds the sprites and position
 * arrays that the row's kind needs. While state is 2, update moves frames and positions on each
 * tick, paint draws the kinds placed at a battle position the caller passes, and paintAll draws
 * the kinds laid out in screen coordinates. Any of these three builds the sprites lazily when
 * mainSprite is null. When a kind's tick timer, loop count or hit count runs out, update sets
 * state to 1 and release drops the sprites, so a later start rebuilds them with fresh random
 * positions.
 */
package app.stats;

import RenroNex.Game;
import RenroNex.Graphics;
import RenroNex.Sprite;
import RenroNex.StringUtil;
import app.menu.TextTable;
import battle.BattleScene;

// ---------------------------------------------------------------------------
// Spell animation — each spell type handled via 'kind' field
// ---------------------------------------------------------------------------

public final class SpellLevel {

    /**
     * Only update writes this field, and only to set it back to 1 when an effect ends; nothing in
     * this class sets 2, so an effect is started by assigning 2 from outside.
     */
    public int state = 1;  // 1=idle, 2=playing
    private String name;
    /**
     * Selects the branch taken in setupSprites, paint, paintAll and update; a kind that update
     * does not list ends on its first update.
     */
    private int kind;
    /**
     * Packs 1-based action numbers as decimal digit pairs, each reduced by one before setAction;
     * two-sprite kinds read 1203 as actions 11 and 2, and three-sprite kinds read 10203 as actions
     * 0, 1 and 2.
     */
    private int spawnCode;
    /**
     * cols and rows share table column 4 as cols*100+rows; rows keeps its initial 3 only until
     * loadLevel runs.
     */
    private int cols;
    private int rows = 3;
    private int statusId;
    /**
     * cellW and cellH share table column 6 the same way; cellH also decides whether kinds 4 and 5
     * animate one moving sprite (1) or two (2).
     */
    private int cellW;
    private int cellH;
    private int interval;
    private int count;
    private int duration;
    private int level;
    private Sprite mainSprite;    // primary spell sprite
    private Sprite secondSprite;  // secondary sprite
    private Sprite thirdSprite;   // third sprite
    /**
     * Two sprites built from the same action; row entry k is always drawn with element k % 2, so
     * neighbouring entries use separate frame counters.
     */
    private Sprite[] pairSprites; // [2] alternating sprites of the row
    private Sprite[] trailSprites;// [2] sprites drawn over the row
    /**
     * Index 0 is the action played first or while travelling, index 1 the closing action that ends
     * the sequence.
     */
    private int[] lanes;          // [2] start and end action indices
    /**
     * Which of these arrays is allocated depends on kind; for kinds with a sprite row,
     * offsetX/offsetY hold the row entries and their length of 8 bounds the row window.
     */
    private int[] offsetX;        // primary animated entities
    private int[] offsetY;
    private int[] enemyX;         // secondary entities
    private int[] enemyY;
    private int[] enemy2X;        // tertiary entities
    private int[] enemy2Y;
    /**
     * Counts ticks down for most kinds; for kind 22 it instead counts how many animation loops
     * remain, starting at 3.
     */
    private int timer;            // multi-purpose timer/state counter
    /**
     * Used by kinds 4 and 5, incremented once each time a moving sprite finishes its closing
     * action and is hidden.
     */
    private int hits = 0;         // number of sprites that finished their animation
    private boolean finishing;    // set once the main sprite reached its last frame
    private boolean finishedSecond;
    /**
     * Kinds 4 and 5 record the battle positions of the last two paint calls here, one per slot;
     * kind 4 stores battleY values into lastX.
     */
    private int[] lastX = new int[2];
    private int[] lastY = new int[2];
    /**
     * Alternates between slots 0 and 1 on successive paint calls for kinds 4 and 5, so each call
     * draws the sprite that belongs to that slot.
     */
    private int selector;        // which of the two sprites is painted
    /**
     * Loop counter consumed by stepPhase; setup kinds that assign it start at 1, meaning one full
     * pass of the action.
     */
    private int remaining;       // remaining animation loops
    /**
     * The clip rectangle is screen width by 234; row entries are placed upward from this height.
     */
    private int width;
    private int height;          // clip area size
    /**
     * The visible row entries form the half-open range firstIndex to lastIndex, starting as entry
     * 0 alone.
     */
    private int firstIndex;      // start index of the visible part of the row
    private int lastIndex;       // end index of the visible part of the row

    /**
     * Height is fixed at 234 whatever the screen height, while width follows the screen.
     */
    public SpellLevel() {
        this.width = Game.getScreenWidth();
        this.height = 234;
    }

    /**
     * Each numeric column goes through Integer.parseInt, so text that is not a decimal integer
     * throws NumberFormatException partway through, leaving the fields before it already assigned.
     */
    public final void loadLevel(int level) {
        this.level = level;
        String key = String.valueOf(level);
        this.name = TextTable.lookupText("/gamedb/magic.db", key, 1);
        this.kind = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 2));
        this.spawnCode = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 3));
        // Column text 503, for example, gives cols 5 and rows 3.
        this.cols = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 4)) / 100;
        this.rows = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 4)) % 100;
        this.statusId = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 5));
        this.cellW = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 6)) / 100;
        this.cellH = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 6)) % 100;
        this.interval = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 7));
        this.count = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 8));
        this.duration = Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", key, 9));
        // Column 10 is read but its value is not kept; loadDescription returns that column on
        // demand.
        TextTable.lookupText("/gamedb/magic.db", key, 10);
        // Closes the table after all ten lookups of this row.
        TextTable.close();
    }

    /**
     * Each non-null sprite reference is cleared along with the shared sprite cache, and the cache
     * is cleared once more even when none was set; since mainSprite becomes null, the next playing
     * paint or update rebuilds everything through setupSprites.
     */
    public final void release() {
        if (this.mainSprite != null) {
            Sprite.clearCache();
            this.mainSprite = null;
        }
        if (this.secondSprite != null) {
            Sprite.clearCache();
            this.secondSprite = null;
        }
        if (this.thirdSprite != null) {
            Sprite.clearCache();
            this.thirdSprite = null;
        }
        Sprite.clearCache();
    }

    // Handles animation timing with remaining loop count
    // Returns false when animation should stop
    private boolean stepPhase() {
        // Called right after mainSprite advances; reaching the last frame arms finishing, e.g.
        // with 4 frames, frame 3 gives 3+1 >= 4.
        if (this.remaining > 0 && this.mainSprite.getFrame() + 1 >= this.mainSprite.getFrameCount()) {
            this.finishing = true;
        }
        // The loop counts only once the frame is back at 0 after being armed, so a pass ends when
        // the animation has wrapped, not on the last frame itself.
        if (this.finishing && this.mainSprite.getFrame() == 0) {
            this.finishing = false;
            this.remaining--;
            if (this.remaining <= 0) {
                // Rearming remaining to 1 lets the very next loop be counted without another
                // setup, which kinds 22 and 3 and advanceWindow rely on when they keep calling
                // this after it returns false.
                this.remaining = 1;
                return false;
            }
        }
        return true;
    }

    public final int getLevel() { return this.level; }
    public final int getCols() { return this.cols; }
    public final int getCount() { return this.count; }
    public final int getKind() { return this.kind; }
    public final String getName() { return this.name; }
    public final int getDuration() { return this.duration; }
    public final int getCellH() { return this.cellH; }
    public final int getCellW() { return this.cellW; }
    public final int getStatusId() { return this.statusId; }
    public final int getInterval() { return this.interval; }
    public final int getRows() { return this.rows; }

    /**
     * Falls back to an empty string when the lookup yields null, unlike loadDescription, which
     * passes the lookup result through unchanged.
     */
    public static String loadName(int levelId) {
        String key = String.valueOf(levelId);
        String result = TextTable.lookupText("/gamedb/magic.db", key, 1);
        return result != null ? result : "";
    }

    public static String loadDescription(int levelId) {
        return TextTable.lookupText("/gamedb/magic.db", String.valueOf(levelId), 10);
    }

    /**
     * Same split as loadLevel: column text 1203 gives cellW 12 and cellH 3.
     */
    public static int loadCellW(int levelId) {
        return Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", String.valueOf(levelId), 6)) / 100;
    }

    public static int loadCellH(int levelId) {
        return Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", String.valueOf(levelId), 6)) % 100;
    }

    public static int loadCount(int levelId) {
        return Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", String.valueOf(levelId), 8));
    }

    public static int loadDuration(int levelId) {
        return Integer.parseInt(TextTable.lookupText("/gamedb/magic.db", String.valueOf(levelId), 9));
    }

    // Set up per-kind sprites and entities
    public final void setupSprites(Sprite source) {
        // kinds 1, 23: single sprite
        if (this.kind == 1 || this.kind == 23) {
            // Every sprite here is a new Sprite built from the shared source, so each keeps its
            // own action and frame.
            this.mainSprite = new Sprite(source);
            this.mainSprite.setAction(this.spawnCode - 1);
            this.remaining = 1;
            return;
        }

        // kind 22: two sprites at random offsets
        if (this.kind == 22) {
            // spawnCode 507, for example, gives mainSprite action 4 and secondSprite action 6.
            int sprite1 = this.spawnCode / 100;
            int sprite2 = this.spawnCode % 100;
            this.mainSprite = new Sprite(source);
            this.secondSprite = new Sprite(source);
            this.mainSprite.setAction(sprite1 - 1);
            this.secondSprite.setAction(sprite2 - 1);
            // One offset means paint draws mainSprite once, and the three secondary offsets give
            // three draws of secondSprite, all within 20 pixels of the battle position.
            this.offsetX = new int[1];
            for (int i = 0; i < this.offsetX.length; i++) {
                this.offsetX[i] = StringUtil.random(-20, 20);
            }
            this.enemyX = new int[3];
            this.enemyY = new int[3];
            for (int i = 0; i < this.enemyX.length; i++) {
                this.enemyX[i] = StringUtil.random(-20, 20);
                this.enemyY[i] = StringUtil.random(-20, 20);
            }
            this.remaining = 1;
            // Three animation loops, each followed by a reshuffle of the offsets in update, before
            // the effect stops.
            this.timer = 3;
            return;
        }

        // kind 2: two sprites played together
        if (this.kind == 2) {
            int sprite1 = this.spawnCode / 100;
            int sprite2 = this.spawnCode % 100;
            this.mainSprite = new Sprite(source);
            this.secondSprite = new Sprite(source);
            this.mainSprite.setAction(sprite1 - 1);
            this.secondSprite.setAction(sprite2 - 1);
            this.remaining = 1;
            return;
        }

        // kind 3: one sprite with a start and an end action
        if (this.kind == 3) {
            int sprite1 = this.spawnCode / 100;
            int sprite2 = this.spawnCode % 100;
            // The start action plays first; update switches to lanes[1] after one loop and stops
            // after the next.
            this.lanes = new int[2];
            this.lanes[0] = sprite1 - 1;
            this.lanes[1] = sprite2 - 1;
            this.mainSprite = new Sprite(source);
            this.mainSprite.setAction(this.lanes[0]);
            this.remaining = 1;
            return;
        }

        // kind 4: sprites moving down
        if (this.kind == 4) {
            int sprite1 = this.spawnCode / 100;
            int sprite2 = this.spawnCode % 100;
            this.lanes = new int[2];
            this.lanes[0] = sprite1 - 1;
            this.lanes[1] = sprite2 - 1;
            this.mainSprite = new Sprite(source);
            this.mainSprite.setAction(this.lanes[0]);
            // Only Y is set here; paint supplies X from the battle position, and update moves the
            // sprite 17 pixels down per tick.
            this.mainSprite.setY(0);
            if (this.cellH == 2) {
                this.secondSprite = new Sprite(source);
                this.secondSprite.setAction(this.lanes[0]);
                this.secondSprite.setY(0);
            }
            this.remaining = 1;
            this.hits = 0;
            return;
        }

        // kind 5: sprites moving left
        if (this.kind == 5) {
            int sprite1 = this.spawnCode / 100;
            int sprite2 = this.spawnCode % 100;
            this.lanes = new int[2];
            this.lanes[0] = sprite1 - 1;
            this.lanes[1] = sprite2 - 1;
            this.mainSprite = new Sprite(source);
            this.mainSprite.setAction(this.lanes[0]);
            // Starts 50 pixels in from the right edge; update moves it 12 pixels left per tick,
            // and paint supplies Y.
            this.mainSprite.setX(this.width - 50);
            if (this.cellH == 2) {
                this.secondSprite = new Sprite(source);
                this.secondSprite.setAction(this.lanes[0]);
                this.secondSprite.setX(this.width - 50);
            }
            this.remaining = 1;
            this.hits = 0;
            return;
        }

        // kind 8: two layers of rising particles
        if (this.kind == 8) {
            int sprite1 = this.spawnCode / 100;
            int sprite2 = this.spawnCode % 100;
            this.mainSprite = new Sprite(source);
            this.mainSprite.setAction(sprite1 - 1);
            this.secondSprite = new Sprite(source);
            this.secondSprite.setAction(sprite2 - 1);
            this.offsetX = new int[25];
            this.offsetY = new int[25];
            this.enemyX = new int[15];
            this.enemyY = new int[15];
            // Particles are placed in groups of three per band, 20 pixels apart from Y 40, plus
            // random(10) jitter; i=7 gives 40 + 2*20 + jitter = 80 + jitter.
            for (int i = 0; i < this.offsetX.length; i++) {
                int value = StringUtil.random(5, this.width);
                int jitter = StringUtil.random(10);
                this.offsetX[i] = value;
                int base = 40;
                value = i / 3;
                this.offsetY[i] = base + value * 20 + jitter;
            }
            // The second layer groups two per band, 30 pixels apart, so i=5 gives 40 + 2*30 +
            // jitter = 100 + jitter.
            for (int i = 0; i < this.enemyX.length; i++) {
                int value = StringUtil.random(10, this.width);
                int jitter = StringUtil.random(10);
                this.enemyX[i] = value;
                int base = 40;
                value = i / 2;
                this.enemyY[i] = base + value * 30 + jitter;
            }
            // Kind 8 ends after 30 ticks.
            this.timer = 30;
            return;
        }

        // kind 14: three sprites, two layers of rising particles
        if (this.kind == 14) {
            int sprite1 = this.spawnCode / 10000;
            int sprite2 = this.spawnCode % 10000 / 100;
            int sprite3 = this.spawnCode % 100;
            this.mainSprite = new Sprite(source);
            // The third digit pair goes to mainSprite, which paint draws at the battle position;
            // secondSprite and thirdSprite carry the two particle layers drawn by paintAll.
            this.mainSprite.setAction(sprite3 - 1);
            this.secondSprite = new Sprite(source);
            this.secondSprite.setAction(sprite1 - 1);
            this.thirdSprite = new Sprite(source);
            this.thirdSprite.setAction(sprite2 - 1);
            this.offsetX = new int[15];
            this.offsetY = new int[15];
            this.enemyX = new int[8];
            this.enemyY = new int[8];
            for (int i = 0; i < this.offsetX.length; i++) {
                int value = StringUtil.random(5, this.width);
                int jitter = StringUtil.random(10);
                this.offsetX[i] = value;
                // Bases of 181 and 180 start both layers near the bottom of the 234-pixel clip,
                // from where update moves them up.
                int base = 181;
                value = i / 3;
                this.offsetY[i] = base + value * 20 + jitter;
            }
            for (int i = 0; i < this.enemyX.length; i++) {
                int value = StringUtil.random(10, this.width);
                int jitter = StringUtil.random(10);
                this.enemyX[i] = value;
                int base = 180;
                value = i / 2;
                this.enemyY[i] = base + value * 30 + jitter;
            }
            this.timer = 35;
            return;
        }

        // kinds 9, 10, 25, 26: drifting particle lines
        if (this.kind == 9 || this.kind == 10 || this.kind == 25 || this.kind == 26) {
            int sprite1 = this.spawnCode / 10000;
            int sprite2 = this.spawnCode % 10000 / 100;
            int sprite3 = this.spawnCode % 100;
            // mainSprite and secondSprite are one object here; for kinds 25 and 26, spawnRow then
            // replaces mainSprite with the row's first sprite, so loop counting follows the row
            // instead of the particles.
            this.mainSprite = this.secondSprite = new Sprite(source);
            this.secondSprite.setAction(sprite2 - 1);
            this.thirdSprite = new Sprite(source);
            this.thirdSprite.setAction(sprite3 - 1);
            this.enemyX = new int[25];
            this.enemyY = new int[25];
            this.enemy2X = new int[15];
            this.enemy2Y = new int[15];
            for (int i = 0; i < this.enemyX.length; i++) {
                int value = StringUtil.random(5, this.width);
                int jitter = StringUtil.random(10);
                this.enemyX[i] = value;
                int base = 40;
                value = i / 3;
                this.enemyY[i] = base + value * 20 + jitter;
            }
            for (int i = 0; i < this.enemy2X.length; i++) {
                int value = StringUtil.random(10, this.width);
                int jitter = StringUtil.random(10);
                this.enemy2X[i] = value;
                int base = 40;
                value = i / 2;
                this.enemy2Y[i] = base + value * 30 + jitter;
            }
            if (this.kind != 26 && this.kind != 25) {
                this.timer = 35;
                return;
            }
            // The first digit pair is used only for the row, which kind 26 places on the right
            // side and kind 25 on the left.
            this.spawnRow(sprite1, source, this.kind == 26);
            this.timer = 35;
            return;
        }

        // kind 12: entities moving down-left plus a sprite row
        if (this.kind == 12) {
            int sprite2 = this.spawnCode % 10000 / 100;
            int sprite3 = this.spawnCode % 100;
            this.secondSprite = new Sprite(source);
            this.secondSprite.setAction(sprite2 - 1);
            this.enemyX = new int[5];
            this.enemyY = new int[5];
            for (int i = 0; i < this.enemyX.length; i++) {
                int value = StringUtil.random(70, 150);
                int jitter = StringUtil.random(10);
                this.enemyX[i] = value;
                // Entries pair up in bands 40 pixels apart from the top, e.g. i=3 gives 40 +
                // jitter.
                this.enemyY[i] = 40 * (i / 2) + jitter;
            }
            this.spawnRow(sprite3, source, false);
            this.timer = 35;
            return;
        }

        // kinds 11, 21: falling entities plus a sprite row
        if (this.kind == 11 || this.kind == 21) {
            int sprite2 = this.spawnCode % 10000 / 100;
            int sprite3 = this.spawnCode % 100;
            this.secondSprite = new Sprite(source);
            this.secondSprite.setAction(sprite2 - 1);
            this.enemyX = new int[6];
            this.enemyY = new int[6];
            boolean isReverse = false;
            if (this.kind == 21) {
                isReverse = true;
            }
            for (int i = 0; i < this.enemyX.length; i++) {
                if (isReverse) {
                    int value = StringUtil.random(130, 180);
                    // (i+1) % 2 * 50 adds 50 to even entries only, splitting them into two
                    // columns; i=0 with a random value of 30 lands at 80.
                    this.enemyX[i] = value + (i + 1) % 2 * 50;
                } else {
                    int value = StringUtil.random(20, 70);
                    this.enemyX[i] = value + (i + 1) % 2 * 50;
                }
                int jitter = StringUtil.random(20);
                // Pairs are stacked 40 pixels apart from Y 20, with up to random(20) jitter.
                this.enemyY[i] = 20 + i / 2 * 40 + jitter;
            }
            this.spawnRow(sprite3, source, isReverse);
            this.timer = 35;
            return;
        }

        // kinds 6, 7, 16, 17: sprite row only (7 and 17 also get overlay sprites)
        if (this.kind == 6 || this.kind == 7 || this.kind == 16 || this.kind == 17) {
            int sprite2 = this.spawnCode % 10000 / 100;
            int sprite3 = this.spawnCode % 100;
            // The overlay sprites mirror pairSprites, two copies of one action, so each row entry
            // gets its own overlay frame counter.
            if (this.kind == 7 || this.kind == 17) {
                this.trailSprites = new Sprite[2];
                for (int i = 0; i < this.trailSprites.length; i++) {
                    this.trailSprites[i] = new Sprite(source);
                    this.trailSprites[i].setAction(sprite2 - 1);
                }
            }
            boolean isReverse = false;
            if (this.kind == 16) {
                isReverse = true;
            } else if (this.kind == 17) {
                isReverse = true;
            }
            this.spawnRow(sprite3, source, isReverse);
            this.timer = 35;
            return;
        }

        // kind 13: entities moving left plus a sprite row
        if (this.kind == 13) {
            int sprite1 = this.spawnCode / 100;
            int sprite2 = this.spawnCode % 100;
            this.secondSprite = new Sprite(source);
            this.secondSprite.setAction(sprite1 - 1);
            this.enemyX = new int[7];
            this.enemyY = new int[7];
            for (int i = 0; i < this.enemyX.length; i++) {
                int spread = StringUtil.random(20, 70);
                int step = StringUtil.random(10, 30);
                // Even entries sit at X 220 and odd ones further right by a random 20 to 70; each
                // entry's Y steps down by a random 10 to 30 per index from 50.
                this.enemyX[i] = i % 2 * spread + 220;
                this.enemyY[i] = i * step + 50;
            }
            this.spawnRow(sprite2, source, false);
            this.timer = 35;
        }
    }

    // Helper: create the alternating sprite row
    private void spawnRow(int spriteIdx, Sprite source, boolean isReverse) {
        // Also points mainSprite at the first row sprite, so advanceWindow and stepPhase read the
        // row's animation; callers that need mainSprite for something else must not call this.
        this.pairSprites = new Sprite[2];
        for (int i = 0; i < this.pairSprites.length; i++) {
            this.pairSprites[i] = new Sprite(source);
            this.pairSprites[i].setAction(spriteIdx - 1);
        }
        this.mainSprite = this.pairSprites[0];
        this.offsetX = new int[8];
        this.offsetY = new int[8];
        for (int i = 0; i < this.offsetX.length; i++) {
            int jitter = StringUtil.random(20);
            if (isReverse) {
                // Reversed rows use X 130 to 230, others X 10 to 110.
                this.offsetX[i] = StringUtil.random(130, 230);
            } else {
                this.offsetX[i] = StringUtil.random(10, 110);
            }
            // Entries climb in pairs from the bottom, 30 pixels per pair; with height 234, i=5
            // gives 234 - 60 - jitter - 20 = 154 - jitter.
            this.offsetY[i] = this.height - i / 2 * 30 - jitter - 20;
        }
        this.firstIndex = 0;
        this.lastIndex = 1;
        this.remaining = 1;
    }

    public final void paint(Graphics target, int battleX, int battleY) {
        // Everything is clipped to the effect area, and the clip is restored to the full screen
        // before returning.
        target.setClip(0, 0, this.width, this.height);  // clipRect

        switch (this.state) {
            case 1: // idle
                break;
            case 2: // playing
                // Builds sprites on demand, so paint may be the first call after state becomes 2.
                if (this.mainSprite == null) {
                    this.setupSprites(BattleScene.spriteSet);
                }
                // Kinds 8, 10, 26, 12, 6, 7, 11, 16, 17 and 21 draw nothing here; any other kind
                // not matched below, such as 1, 3, 9, 13, 14 or 25, gets the single final draw at
                // the battle position.
                if (this.kind == 2) {
                    this.mainSprite.draw(target, battleX, battleY);
                    this.secondSprite.draw(target, battleX, battleY);
                } else if (this.kind == 23) {
                    this.mainSprite.draw(target, battleX - 10, battleY);
                    this.mainSprite.draw(target, battleX, battleY - 5);
                    this.mainSprite.draw(target, battleX + 10, battleY + 2);
                } else if (this.kind == 22) {
                    // Each draw also advances the sprite a frame, on top of the advances made in
                    // update.
                    for (int i = 0; i < this.offsetX.length; i++) {
                        this.mainSprite.nextFrame();
                        this.mainSprite.draw(target, battleX + this.offsetX[i], battleY);
                    }
                    for (int j = 0; j < this.enemyX.length; j++) {
                        this.secondSprite.nextFrame();
                        this.secondSprite.draw(target, battleX + this.enemyX[j],
                            battleY - 25 + this.enemyY[j]);
                    }
                } else if (this.kind == 5) {
                    // note: selector is an instance field
                    if (this.selector >= 2) {
                        this.selector = 0;
                    }
                    // Each paint call records its position in the current slot and advances
                    // selector, so the first call in a pair draws mainSprite and the second draws
                    // secondSprite at its own target.
                    this.lastX[this.selector] = battleX;
                    this.lastY[this.selector] = battleY;
                    this.selector++;
                    // Equal Y values in both slots, or a single moving sprite, force mainSprite
                    // every time.
                    if (this.lastY[1] == this.lastY[0]) {
                        this.selector = 1;
                    }
                    if (this.cellH == 1) {
                        this.selector = 1;
                    }
                    if (this.selector == 1) {
                        this.mainSprite.setY(battleY);
                        this.mainSprite.paint(target);
                        // Switches to the closing action once the sprite comes within 20 pixels of
                        // the first target's X; with a target at 100 it fires when X drops below
                        // 120.
                        if (this.mainSprite.getX() < this.lastX[0] + 20
                                && this.mainSprite.getAction() != this.lanes[1]) {
                            this.mainSprite.setAction(this.lanes[1]);
                        }
                    } else if (this.selector == 2 && this.cellH == 2) {
                        this.secondSprite.setY(battleY);
                        this.secondSprite.paint(target);
                        if (this.secondSprite.getX() < this.lastX[1] + 20
                                && this.secondSprite.getAction() != this.lanes[1]) {
                            this.secondSprite.setAction(this.lanes[1]);
                        }
                    }
                } else if (this.kind == 4) {
                    if (this.selector >= 2) {
                        this.selector = 0;
                    }
                    // For kind 4 the slots hold target Y values, because the sprite falls
                    // vertically and only its height is compared.
                    this.lastX[this.selector] = battleY;
                    this.selector++;
                    if (this.lastX[1] == this.lastX[0]) {
                        this.selector = 1;
                    }
                    if (this.cellH == 1) {
                        this.selector = 1;
                    }
                    if (this.selector == 1) {
                        this.mainSprite.setX(battleX);
                        this.mainSprite.paint(target);
                        // The closing action starts once the falling sprite passes below the
                        // recorded target Y.
                        if (this.mainSprite.getY() > this.lastX[0]
                                && this.mainSprite.getAction() != this.lanes[1]) {
                            this.mainSprite.setAction(this.lanes[1]);
                        }
                    } else if (this.selector == 2 && this.cellH == 2) {
                        this.secondSprite.setX(battleX);
                        this.secondSprite.paint(target);
                        if (this.secondSprite.getY() > this.lastX[1]
                                && this.secondSprite.getAction() != this.lanes[1]) {
                            this.secondSprite.setAction(this.lanes[1]);
                        }
                    }
                } else if (this.kind != 8 && this.kind != 10 && this.kind != 26
                        && this.kind != 12 && this.kind != 6 && this.kind != 7
                        && this.kind != 11 && this.kind != 16 && this.kind != 17
                        && this.kind != 21) {
                    // Fallback: paint at offset
                    this.mainSprite.draw(target, battleX, battleY);
                }
                break;
        }
        // reset clip to full screen
        target.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
    }

    /**
     * Draws the screen-coordinate kinds; unlike paint, it ignores any battle position and takes
     * all positions from the arrays.
     */
    public final void paintAll(Graphics target) {
        target.setClip(0, 0, this.width, this.height);  // clipRect

        switch (this.state) {
            case 1:
                break;
            case 2:
                if (this.mainSprite == null) {
                    this.setupSprites(BattleScene.spriteSet);
                }
                if (this.kind == 8) {
                    // One sprite is drawn at every position, so all particles of a layer show the
                    // same frame.
                    for (int i = 0; i < this.offsetX.length; i++) {
                        this.mainSprite.draw(target, this.offsetX[i], this.offsetY[i]);
                    }
                    for (int j = 0; j < this.enemyX.length; j++) {
                        this.secondSprite.draw(target, this.enemyX[j], this.enemyY[j]);
                    }
                } else if (this.kind == 14) {
                    for (int i = 0; i < this.offsetX.length; i++) {
                        this.secondSprite.draw(target, this.offsetX[i], this.offsetY[i]);
                    }
                    for (int j = 0; j < this.enemyX.length; j++) {
                        this.thirdSprite.draw(target, this.enemyX[j], this.enemyY[j]);
                    }
                } else if (this.kind == 9 || this.kind == 10 || this.kind == 26 || this.kind == 25) {
                    // particle lines
                    for (int i = 0; i < this.enemyX.length; i++) {
                        this.secondSprite.draw(target, this.enemyX[i], this.enemyY[i]);
                    }
                    for (int j = 0; j < this.enemy2X.length; j++) {
                        this.thirdSprite.draw(target, this.enemy2X[j], this.enemy2Y[j]);
                    }
                    if (this.kind == 26 || this.kind == 25) {
                        // Draws only the visible window of the row, from firstIndex up to but not
                        // including lastIndex.
                        int k = this.firstIndex;
                        while (k < this.lastIndex) {
                            // Each drawn entry advances its sprite a frame, so a wider window
                            // advances frames faster; pairSprites[0] is also mainSprite, so this
                            // moves the frame that advanceWindow tests.
                            this.pairSprites[k % 2].nextFrame();
                            this.pairSprites[k % 2].draw(target,
                                this.offsetX[k], this.offsetY[k]);
                            k++;
                        }
                    }
                } else if (this.kind == 6 || this.kind == 7 || this.kind == 16
                        || this.kind == 17) {
                    // sprite row only
                    int k = this.firstIndex;
                    while (k < this.lastIndex) {
                        this.pairSprites[k % 2].nextFrame();
                        this.pairSprites[k % 2].draw(target,
                            this.offsetX[k], this.offsetY[k]);
                        // Kinds 7 and 17 draw the overlay over each row entry.
                        if (this.kind == 7 || this.kind == 17) {
                            // The overlay for entry k uses the same k % 2 choice, keeping it
                            // paired with that entry's row sprite.
                            this.trailSprites[k % 2].nextFrame();
                            this.trailSprites[k % 2].draw(target,
                                this.offsetX[k], this.offsetY[k]);
                        }
                        k++;
                    }
                } else if (this.kind == 11 || this.kind == 13
                        || this.kind == 12 || this.kind == 21) {
                    // entities plus sprite row
                    for (int j = 0; j < this.enemyX.length; j++) {
                        // The moving entities are drawn beneath the row, which is painted after
                        // them.
                        this.secondSprite.draw(target, this.enemyX[j], this.enemyY[j]);
                    }
                    int k = this.firstIndex;
                    while (k < this.lastIndex) {
                        this.pairSprites[k % 2].nextFrame();
                        this.pairSprites[k % 2].draw(target,
                            this.offsetX[k], this.offsetY[k]);
                        k++;
                    }
                }
                break;
        }
        // reset clip to full screen
        target.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
    }

    // Per-frame update
    public final void update() {
        // Runs once per tick; for every kind, ending means state 1 followed by release.
        switch (this.state) {
            case 1:
                return;
            case 2:
                if (this.mainSprite == null) {
                    this.setupSprites(BattleScene.spriteSet);
                }
                // Kinds 1 and 23 stop after their single loop.
                if (this.kind == 1 || this.kind == 23) {
                    this.mainSprite.nextFrame();
                    if (!this.stepPhase()) {
                        this.state = 1;
                        this.release();
                    }
                } else if (this.kind == 22) {
                    // Each completed loop reshuffles all offsets and spends one unit of timer, so
                    // with timer 3 the effect shows three placements.
                    this.mainSprite.nextFrame();
                    if (!this.stepPhase()) {
                        for (int i = 0; i < this.offsetX.length; i++) {
                            this.offsetX[i] = StringUtil.random(-20, 20);
                        }
                        for (int i = 0; i < this.enemyX.length; i++) {
                            this.enemyX[i] = StringUtil.random(-20, 20);
                            this.enemyY[i] = StringUtil.random(-20, 20);
                        }
                        this.timer--;
                    }
                    if (this.timer <= 0) {
                        this.state = 1;
                        this.release();
                    }
                } else if (this.kind == 2) {
                    // Both sprites advance together, but only mainSprite's loop decides when the
                    // effect ends.
                    this.mainSprite.nextFrame();
                    this.secondSprite.nextFrame();
                    if (!this.stepPhase()) {
                        this.state = 1;
                        Sprite.clearCache();
                        this.release();
                        return;
                    }
                } else if (this.kind == 3) {
                    this.mainSprite.nextFrame();
                    if (!this.stepPhase()) {
                        // After the start action's loop the closing action is set; stepPhase has
                        // rearmed, so the next completed loop ends the effect.
                        if (this.mainSprite.getAction() != this.lanes[1]) {
                            this.mainSprite.setAction(this.lanes[1]);
                        } else {
                            this.state = 1;
                            this.release();
                        }
                    }
                } else if (this.kind == 8) {
                    // rising particles
                    this.mainSprite.nextFrame();
                    // Particles rise 6 pixels per tick and re-enter from below when above Y 10; a
                    // particle at 14 goes to 8 and then to 238.
                    for (int i = 0; i < this.offsetX.length; i++) {
                        this.offsetY[i] -= 6;
                        if (this.offsetY[i] < 10) {
                            this.offsetY[i] += 230;
                        }
                    }
                    this.secondSprite.nextFrame();
                    for (int j = 0; j < this.enemyX.length; j++) {
                        this.enemyY[j] -= 4;
                        if (this.enemyY[j] < 10) {
                            this.enemyY[j] += 230;
                        }
                    }
                    this.timer--;
                    if (this.timer <= 0) {
                        this.state = 1;
                        Sprite.clearCache();
                        this.release();
                    }
                } else if (this.kind == 14) {
                    // The two layers rise by 10 and 8 pixels per tick with the same wrap at Y 10,
                    // and the effect lasts 35 ticks.
                    for (int i = 0; i < this.offsetX.length; i++) {
                        this.offsetY[i] -= 10;
                        if (this.offsetY[i] < 10) {
                            this.offsetY[i] += 230;
                        }
                    }
                    for (int j = 0; j < this.enemyX.length; j++) {
                        this.enemyY[j] -= 8;
                        if (this.enemyY[j] < 10) {
                            this.enemyY[j] += 230;
                        }
                    }
                    this.timer--;
                    this.mainSprite.nextFrame();
                    if (this.timer <= 0) {
                        this.state = 1;
                        this.release();
                    }
                } else if (this.kind == 9 || this.kind == 10 || this.kind == 26 || this.kind == 25) {
                    // particle lines
                    this.secondSprite.nextFrame();
                    // Kinds 9 and 25 drift left and down, 10 and 26 right and down, each 3 and 5
                    // pixels per tick, wrapping within 240 by 230 pixels.
                    for (int i = 0; i < this.enemyX.length; i++) {
                        if (this.kind == 9 || this.kind == 25) {
                            this.enemyX[i] -= 3;
                            this.enemyY[i] += 5;
                            if (this.enemyY[i] > 230) {
                                this.enemyY[i] -= 230;
                            }
                            // An X of exactly -2 is still kept, so a particle at 1 wraps on the
                            // second tick: 1 to -2, then -5 to 235.
                            if (this.enemyX[i] < -2) {
                                this.enemyX[i] += 240;
                            }
                        } else {
                            this.enemyX[i] += 3;
                            this.enemyY[i] += 5;
                            if (this.enemyY[i] > 230) {
                                this.enemyY[i] -= 230;
                            }
                            if (this.enemyX[i] > 240) {
                                this.enemyX[i] -= 240;
                            }
                        }
                    }
                    this.thirdSprite.nextFrame();
                    for (int j = 0; j < this.enemy2X.length; j++) {
                        if (this.kind == 9 || this.kind == 25) {
                            this.enemy2X[j] -= 3;
                            this.enemy2Y[j] += 5;
                            if (this.enemy2Y[j] > 230) {
                                this.enemy2Y[j] -= 230;
                            }
                            if (this.enemy2X[j] < -2) {
                                this.enemy2X[j] += 240;
                            }
                        } else {
                            this.enemy2X[j] += 3;
                            this.enemy2Y[j] += 5;
                            if (this.enemy2Y[j] > 230) {
                                this.enemy2Y[j] -= 230;
                            }
                            if (this.enemy2X[j] > 240) {
                                this.enemy2X[j] -= 240;
                            }
                        }
                    }
                    this.timer--;
                    // Only kinds 25 and 26 have a sprite row, so only they advance its window.
                    if (this.kind == 26) {
                        this.advanceWindow();
                    } else if (this.kind == 25) {
                        this.advanceWindow();
                    }
                    if (this.timer <= 0) {
                        this.state = 1;
                        this.release();
                    }
                } else if (this.kind == 5) {
                    // two sprites moving left, each finishes with its end action
                    this.mainSprite.nextFrame();
                    // The sprite travels left until paint switches it to its closing action; the
                    // first completed loop of that action hides it and counts a hit.
                    if (this.mainSprite.getAction() == this.lanes[1]) {
                        if (!this.stepPhase()) {
                            this.hits++;
                            this.mainSprite.setVisible(false);
                        }
                    } else {
                        this.mainSprite.move(-12, 0);
                    }
                    if (this.cellH == 2) {
                        this.secondSprite.nextFrame();
                        if (this.secondSprite.getAction() == this.lanes[1]) {
                            // The second sprite repeats stepPhase's wrap detection inline with its
                            // own flag, because stepPhase only watches mainSprite and the shared
                            // remaining count.
                            if (this.secondSprite.getFrame() + 1 >= this.secondSprite.getFrameCount()) {
                                this.finishedSecond = true;
                            }
                            if (this.finishedSecond && this.secondSprite.getFrame() == 0) {
                                this.finishedSecond = false;
                                this.hits++;
                                this.secondSprite.setVisible(false);
                            }
                        } else {
                            this.secondSprite.move(-12, 0);
                        }
                    }
                    // Ending needs two hits.
                    if (this.hits >= 2) {
                        this.state = 1;
                        this.release();
                    }
                } else if (this.kind == 4) {
                    // two sprites moving down, each finishes with its end action
                    this.mainSprite.nextFrame();
                    // Same flow as kind 5 but falling 17 pixels per tick, with paint switching the
                    // action below the target.
                    if (this.mainSprite.getAction() == this.lanes[1]) {
                        if (!this.stepPhase()) {
                            this.hits++;
                            this.mainSprite.setVisible(false);
                        }
                    } else {
                        this.mainSprite.move(0, 17);
                    }
                    if (this.cellH == 2) {
                        this.secondSprite.nextFrame();
                        if (this.secondSprite.getAction() == this.lanes[1]) {
                            if (this.secondSprite.getFrame() + 1 >= this.secondSprite.getFrameCount()) {
                                this.finishedSecond = true;
                            }
                            if (this.finishedSecond && this.secondSprite.getFrame() == 0) {
                                this.finishedSecond = false;
                                this.hits++;
                                this.secondSprite.setVisible(false);
                            }
                        } else {
                            this.secondSprite.move(0, 17);
                        }
                    } else if (this.hits >= 1) {
                        this.state = 1;
                        this.release();
                    }
                    if (this.hits >= 2) {
                        this.state = 1;
                        this.release();
                    }
                } else if (this.kind == 11 || this.kind == 21) {
                    // entities fall down
                    this.secondSprite.nextFrame();
                    for (int i = 0; i < this.enemyX.length; i++) {
                        this.enemyY[i] += 13;
                        // Even entries reset when past 200 minus 20 to 40, odd ones 40 lower;
                        // resetting subtracts 230 to move above the top and picks a new X on the
                        // kind's side.
                        if (this.enemyY[i] > 200 + i % 2 * 40
                                - StringUtil.random(20, 40)) {
                            this.enemyY[i] -= 230;
                            if (this.kind == 11) {
                                this.enemyX[i] = StringUtil.random(20, 70)
                                    + (i + 1) % 2 * 50;
                            } else {
                                this.enemyX[i] = StringUtil.random(130, 180)
                                    + (i + 1) % 2 * 50;
                            }
                        }
                    }
                    // Each tick advances the row window as well as the falling entities; the
                    // effect lasts 35 ticks.
                    this.advanceWindow();
                    this.timer--;
                    if (this.timer <= 0) {
                        this.state = 1;
                        this.release();
                    }
                } else if (this.kind == 12) {
                    // entities move down-left
                    for (int i = 0; i < this.enemyX.length; i++) {
                        // Entities move 6 left and 17 down per tick; past Y 220 they respawn at a
                        // new X from 70 to 150 in their pair's band.
                        this.enemyX[i] -= 6;
                        this.enemyY[i] += 17;
                        if (this.enemyY[i] > 220) {
                            int x = StringUtil.random(70, 150);
                            int y = StringUtil.random(10);
                            this.enemyX[i] = x;
                            this.enemyY[i] = 40 * (i / 2) + y;
                        }
                    }
                    this.advanceWindow();
                    this.timer--;
                    if (this.timer <= 0) {
                        this.state = 1;
                        Sprite.clearCache();
                        this.release();
                    }
                } else if (this.kind == 6 || this.kind == 7 || this.kind == 16
                        || this.kind == 17) {
                    // sprite row only
                    this.advanceWindow();
                    this.timer--;
                    if (this.timer <= 0) {
                        this.state = 1;
                        this.release();
                    }
                } else if (this.kind == 13) {
                    // entities move left
                    this.secondSprite.nextFrame();
                    for (int i = 0; i < this.enemyX.length; i++) {
                        // Entities move 25 pixels left per tick; past -2 they wrap by the effect
                        // width and take a new Y of 50 plus the index times a random 10 to 30.
                        this.enemyX[i] -= 25;
                        if (this.enemyX[i] < -2) {
                            int y = StringUtil.random(10, 30);
                            this.enemyX[i] += this.width;
                            this.enemyY[i] = 50 + i * y;
                        }
                    }
                    this.advanceWindow();
                    this.timer--;
                    if (this.timer <= 0) {
                        this.state = 1;
                        this.release();
                    }
                } else {
                    // unknown kind: stop at once
                    this.state = 1;
                    this.release();
                }
                break;
        }
    }

    // Advances the visible part of the sprite row
    private void advanceWindow() {
        // Advancing mainSprite here, which is pairSprites[0] for row kinds, drives both the growth
        // test and stepPhase's loop count.
        this.mainSprite.nextFrame();
        // Reaching frame 2 reveals one more entry, up to the row length of 8.
        if (this.mainSprite.getFrame() == 2 && this.lastIndex < this.offsetX.length) {
            this.lastIndex++;
        }
        // Each completed loop slides the window one entry up the row, e.g. from 0–2 to 1–3.
        if (!this.stepPhase() && this.firstIndex < this.offsetX.length) {
            this.firstIndex++;
            if (this.lastIndex < this.offsetX.length) {
                this.lastIndex++;
            } else {
                // Once the window's end has reached the last entry, the row starts over with entry
                // 0 alone.
                this.firstIndex = 0;
                this.lastIndex = 1;
            }
        }
    }
}
