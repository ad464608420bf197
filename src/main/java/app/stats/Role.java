/*
 * Represents one party member in battle, built on Entity: it reads base stats from the role table,
 * builds a battle sprite, and runs a per-frame animation state machine in act(). It also draws the
 * sprite, rising damage and bonus numbers, the HP/MP readout and an action gauge. loadRole or
 * loadRoleInfo must run before startBattle, because startBattle builds the sprite from the stored
 * sprite and image paths. The static loadImages must run before drawHud or drawBar. startBattle
 * must create the context sprite before act, draw or slot positioning can work. Outside battle it
 * also handles experience and levelling, equipment bonuses, item effects and three
 * first-in-first-out queues: spells, items and priorities.
 */
package app.stats;

import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.ResourcePack;
import RenroNex.Sprite;
import RenroNex.StringUtil;

import app.menu.GraphicsUtil;
import app.menu.MainGame;
import app.menu.TextTable;

import battle.BattleScene;
import battle.Entity;

import java.util.Vector;

public final class Role extends Entity {

  /**
   * Drives the STATE_AUTO sequence in act, counting 0 to 4 and wrapping back to 0 when the
   * sequence ends.
   */
  public int step; // 动作阶段中保存动作步骤
  
  /**
   * Holds one of the STATE_* constants; act switches on it every frame.
   */
  private int state; // 角色的当前状态

  /**
   * Priority FIFO: pushQueue appends at the end, popQueue drops the head, getPriority reads the
   * head.
   */
  private int[] queue; // 行动顺序控制

  private boolean fleeSucceeded;

  private boolean stealSucceeded;

  /**
   * Hundreds part of column 2 of the role table; for example 312 gives tier 3 and level 12.
   */
  private int tier; // 职业等阶

  private int specialSpellId;

  /**
   * gainLife adds to this; reaching 100 grants one life and resets it to 0.
   */
  private int lifeProgress; // 获取生命的点数累积

  private int lives = 5; // 可复活次数

  /**
   * Gauge cells from 0 to 40; tickCharge moves it to 41 once the fill has been reported, and
   * drawBar scales the fill by it.
   */
  private int castProgress; // 施法进度

  private boolean ready;

  /**
   * Gains getTotalStamina() + 50 per tickCharge call; each time it passes 100, one gauge cell is
   * added.
   */
  private int tickAccumulator; // 行动条的累加值，每满100前进一格

  /**
   * SpellLevel entries added by addAction; getSkillData and popSpell work on element 0.
   */
  private Vector actions; // 记录角色的动作

  /**
   * Holds the PhysicData loaded by queueItem, read from the front by peekItem and popItem.
   */
  private Vector items; // 记录角色的技能

  /**
   * Animation object set by queueItem and played in STATE_DYING.
   */
  private SpellLevel current; // 当前动作

  /**
   * Counts down in STATE_SHOW. While it is above zero, drawDamage keeps the newest damage number
   * hidden.
   */
  private int delay; // 角色显示结果的延时

  private int baseX; // 角色的屏幕坐标

  private int baseY;

  private int baseWidth; // 角色的宽度

  /**
   * Copied from getHeight in setSlot, so rising numbers start just above the sprite.
   */
  private int offset; // 角色的高度

  private int startX; // 加值数字的起始x坐标

  /**
   * The number fields below form five parallel slots; a slot whose value is 0 is free and is not
   * drawn.
   */
  private int[] numberX = new int[5]; // 记录数字开始坐标

  private int[] numberValues = new int[5]; // 记录要显示的数字

  private int[][] numberYs = new int[5][]; // 数字的各个y坐标

  private int[] numberLimits = new int[5]; // 数字移动的最高点

  private int[][] numberTicks = new int[5][]; // 数字的停滞时间

  private int[] numberLengths = new int[5]; // 数字的实时长度

  /**
   * Per-character y positions and tick counters for the "+N" bonus shown while getWeight() is
   * above zero; onWeightChanged resets them.
   */
  private int[] floatY; // 加值数字的各个y坐标

  private int[] floatTicks; // 加值数字的停滞时间

  private int floatCount; // 加值数字已显示的位数

  /**
   * Set when the animation reaches its last frame and cleared when it wraps to frame 0;
   * stepFinished uses the wrap to detect one full loop.
   */
  private boolean finishing;

  /**
   * Loops still to play before stepFinished reports true; playAnimation sets it back to 1.
   */
  private int pendingCount; // 动画剩余的播放次数

  private IdSet cardDeck; // 所有拥有的卡片

  /**
   * Indexed by equipment slot from EquipData.lookupSlot; -1 means the slot is empty.
   */
  private int[] equipSlots; // 各个部位装备情况

  private GameImage portrait; // 角色头像

  private static int fontWidth; // 字体大小

  private static int fontHeight;

  private static GameImage healthBar; // 血条图片

  private static GameImage barFill;

  private static GameImage barFrame;

  private Sprite effectSprite; // 效果层

  /**
   * HUD x for a party member is iconOffsetX + slotWidth * partySlot; for example slot 2 starts at
   * 16 + 150 = 166.
   */
  private int iconOffsetX = 16;

  private int slotWidth = 75;

  /**
   * Read once when the object is built, so it follows the screen height at that moment.
   */
  private int barY = Game.getScreenHeight() - 38;

  /**
   * Index of the damage slot just filled by onPoisoned, hidden while delay runs; -1 hides none.
   */
  private int activeSlot;

  private String spritePath;

  private String imagePath;

  /**
   * Only slots 0 to 2 have fixed positions; any other value keeps the sprite where it was. Before
   * startBattle creates the context this only stores the slot. Afterwards it caches position and
   * size for the number effects, resets the bonus digits and, if poison is negative, opens a
   * damage number.
   */
  public final void setSlot(int slot) {
    partySlot = (short) slot;
    if (context != null) {

      if (partySlot == 0) {
        context.setPosition(185, 170);
      } else if (partySlot == 1) {
        context.setPosition(210, 220);
      } else if (partySlot == 2) {
        context.setPosition(210, 120);
      }
      baseX = getX();
      baseY = getY();
      baseWidth = getWidth();
      offset = getHeight();
      onWeightChanged();
      onPoisoned();
    }
  }

  /**
   * All five equipment slots start empty, and the card deck starts as a new IdSet.
   */
  public Role() {
    cardDeck = new IdSet();
    equipSlots = new int[] { -1, -1, -1, -1, -1 };
    setKind(1);
  }

  public static int BASE_VALUE;

  /**
   * levelUpIfAffordable stops at this level; setting it to 0 lifts the cap, leaving only
   * MAX_LEVEL.
   */
  public static int LEVEL_CAP = 15;

  public static int MAX_LEVEL = 55;

  // 职业类型
  public static int TYPE_ATTACK = 66;

  /**
   * The TYPE_* values are compared with getId() % 100 in levelUp; ids with any other remainder
   * gain no stats.
   */
  public static int TYPE_DEFEND = 67;

  public static int TYPE_SPECIAL = 68;

  /**
   * Each column is looked up by the id as a string key, and every numeric column goes through
   * Integer.parseInt, so a non-numeric cell throws NumberFormatException. HP and MP start full and
   * experience at 0. The table is closed only after the last lookup.
   */
  public final void loadRole(int id) {
    roleId = (short) id;
    String key = String.valueOf(id);
    // 各种属性
    name = TextTable.lookupText("/gamedb/role.db", key, 1);

    maxHp = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
        key, 5));
    maxMp = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
        key, 6));
    hp = maxHp;
    mp = maxMp;
    // Column 2 packs level and tier together: 1507 gives level 7 here and tier 15 on the next
    // line.
    level = (short) (Integer.parseInt(TextTable.lookupText("/gamedb/role.db", key, 2)) % 100);
    tier = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
        key, 2)) / 100;
    exp = 0;

    attack = (short) Integer.parseInt(TextTable.lookupText("/gamedb/role.db", key, 7));
    agility = (short) Integer.parseInt(TextTable.lookupText("/gamedb/role.db", key, 8));
    luck = (short) Integer.parseInt(TextTable.lookupText("/gamedb/role.db", key, 9));
    evasion = (short) Integer.parseInt(TextTable.lookupText("/gamedb/role.db", key, 10));
    stamina = (short) Integer.parseInt(TextTable.lookupText("/gamedb/role.db", key, 11));
    block = (short) Integer.parseInt(TextTable.lookupText("/gamedb/role.db", key, 12));

    specialSpellId = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
        key, 16));

    spritePath = TextTable.lookupText("/gamedb/role.db", key, 13);

    imagePath = TextTable.lookupText("/gamedb/role.db", key, 14);

    TextTable.close();
  }

  /**
   * Reloads only the name, the asset paths, the tier and the special spell; level, HP, MP, stats
   * and experience keep their current values.
   */
  public final void loadRoleInfo(int id) {
    roleId = (short) id;
    String key = String.valueOf(id);

    spritePath = TextTable.lookupText("/gamedb/role.db", key, 13);

    imagePath = TextTable.lookupText("/gamedb/role.db", key, 14);

    tier = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
        key, 2)) / 100;
    specialSpellId = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
        key, 16));
    name = TextTable.lookupText("/gamedb/role.db", key, 1);
    TextTable.close();
  }

  public final void setLives(int lives) {
    this.lives = lives;
  }

  public final int getLives() {
    return lives;
  }

  /**
   * Static and shared by every role; drawHud and drawBar use these images, so this must run first.
   */
  public static void loadImages() {
    fontWidth = 7;
    fontHeight = 9;

    barFill = StringUtil.loadImage("/fightUI/jindu.png");
    barFrame = StringUtil.loadImage("/fightUI/jindukuang.png");
    healthBar = StringUtil.loadImage("/fightUI/xuelan.png");
  }

  /**
   * Needs spritePath and imagePath from loadRole or loadRoleInfo. If ResourcePack.loadFiles
   * returns null, the sprite gets null image data.
   */
  public final void startBattle() {
    String actPath = spritePath;
    String catPath = imagePath;

    System.out
        .println(new StringBuffer().append("   ")
            .append(actPath).toString());
    System.out.println(new StringBuffer().append("   ")
        .append(catPath).toString());

    String[] paths = { actPath, catPath };

    byte[][] images = new byte[2][];

    byte[][] res;
    if ((res = ResourcePack.loadFiles(paths)) != null) {
      images = res;
    }

    context = new Sprite(
        actPath, catPath, images[0], images[1]);

    context.setAction(0);

    pendingCount = 1;

    // Runs after the context exists, so the stored slot now actually places the sprite and sets
    // the number geometry.
    setSlot(partySlot);

    portrait = StringUtil.loadImage(new StringBuffer()
        .append("/fightUI/").append(roleId % 100)
        .append(".png").toString());

    actions = new Vector();

    items = new Vector();

    queue = new int[0];

    reset();

    resetGauge();

    // Starts the gauge at a random cell instead of empty.
    castProgress = StringUtil.random(0, 39);

    state = STATE_NORMAL;

    // Uses integer math: with maxHp 100 the weak animation 5 plays while hp is below 30.
    if (getHp() < getMaxHp() * 3 / 10) {

      if (context.getAction() != 5) {
        playAnimation(5);
      }
    } else {

      if (context.getAction() != 0) {
        playAnimation(0);
      }
    }

    step = 0;

    // A role entering battle with no HP goes straight to the down pose.
    if (getHp() <= 0) {
      setState(STATE_DOWN);
    }
  }

  /**
   * Same reset as startBattle but keeps the existing sprite and portrait, and starts the gauge at
   * 0 instead of a random value.
   */
  public final void resetBattleState() {
    actions = new Vector();

    items = new Vector();

    queue = new int[0];

    reset();

    resetGauge();

    castProgress = 0;

    state = STATE_NORMAL;

    step = 0;
  }

  /**
   * 各种状态
   */
  private static final int STATE_NORMAL = 0;

  /**
   * The state values skip 5.
   */
  private static final int STATE_AUTO = 1;

  private static final int STATE_CAST = 2;

  private static final int STATE_SHOW = 3;

  private static final int STATE_SHOW_RESULT = 4;

  private static final int STATE_DYING = 6;

  private static final int STATE_DOWN = 7;

  /**
   * Moves the sprite one frame per call before the state logic runs; stepFinished depends on these
   * frame steps to see a loop end.
   */
  public final void act() {
    context.nextFrame();

    switch (state) {
      case STATE_NORMAL:
        // 血量不足三成时播放虚弱动画
        if (getHp() < getMaxHp() * 3 / 10) {
          if (context.getAction() != 5) {
            playAnimation(5);
          }
        } else {
          if (context.getAction() != 0) {
            playAnimation(0);
          }
        }
        break;

      case STATE_AUTO:
        if (step == 0) {
          if (context.getAction() != 7) {
            playAnimation(7);
          }
        }

        if (stepFinished()) {

          // Each finished loop moves the sequence on: step 1 plays 8, 2 plays 1, 3 plays 7, 4
          // plays 8, and 5 wraps to step 0 and the normal state.
          step++;

          if (step == 5) {
            step = 0;

            state = STATE_NORMAL;

            if (context.getAction() != 0) {
              playAnimation(0);
            }
          }

          if (step == 1) {
            if (context.getAction() != 8) {
              playAnimation(8);
            }
          } else if (step == 2) {
            if (context.getAction() != 1) {
              playAnimation(1);
            }
          } else if (step == 3) {
            if (context.getAction() != 7) {
              playAnimation(7);
            }
          } else if (step == 4) {
            if (context.getAction() != 8) {
              playAnimation(8);
            }
          }
        }
        break;

      // Needs at least one queued action, because getSkillData reads element 0. Starting animation 2
      // marks the action as 2. When the action reports 1, the role goes back to normal.
      case STATE_CAST:

        if (pendingCount > 0) {
          if (context.getAction() != 2) {
            playAnimation(2);
            getSkillData().state = 2;
          }
        }

        if (getSkillData().state == 1) {
          playAnimation(0);

          state = Role.STATE_NORMAL;
        }

        // The action is updated on every frame while casting, including the frame on which the
        // role returns to normal.
        getSkillData().update();
        break;

      case STATE_SHOW:
        // After the delay runs out, the effect sprite is made once and the hidden damage number is
        // shown. Animation 4 then plays for one full loop before the role returns to normal.
        delay--;
        if (delay <= 0) {
          if (effectSprite == null) {
            effectSprite = app.menu.MapScene.createSprite(
                "/fightUI/xiaoguo.sprite",
                "/fightUI/xiaoguo.png");
          }

          activeSlot = -1;

          if (context.getAction() != 4) {
            playAnimation(4);
          }

          if (stepFinished()) {

            state = STATE_NORMAL;

            delay = 0;

            playAnimation(0);
          }
        }
        break;

      case STATE_SHOW_RESULT:
        // 显示结果
        if (context.getAction() != 3) {
          playAnimation(3);
        }
        break;

      // Needs current to be set by queueItem first.
      case STATE_DYING:
        if (context.getAction() != 2) {
          playAnimation(2);
          current.state = 2;
        }

        if (current.state == 1) {
          state = Role.STATE_NORMAL;
        }

        // The update runs every frame, even after the state has switched back.
        current.update();
        break;

      case STATE_DOWN:
        if (context.getAction() != 6) {
          playAnimation(6);
        }

        // 动画播完后停在最后一帧
        if (context.isFinished()) {
          // Holds the last frame so the down pose does not loop.
          context.setFrame(context.getFrameCount() - 1);
        }
        break;

      default:
        break;
    }
  }

  public final void startDelay(int delay) {
    this.delay = delay;
  }

  /**
   * Draws the sprite, then any effect sprite 15 px above the role's position, dropping it once it
   * has finished. Then come the "+N" bonus digits while the weight is positive, and finally the
   * damage numbers.
   */
  public final void draw(Graphics g) {
    context.paint(g);

    if (effectSprite != null) {

      effectSprite.nextFrame();

      effectSprite.draw(g, getX(),
          getY() - 15);

      if (effectSprite.isFinished()) {
        effectSprite = null;
      }
    }

    final Role role = this;

    if (role.getWeight() > 0) {

      final char[] chars = (new StringBuffer()).append("+").append(
          String.valueOf(role.getWeight()))
          .toString().toCharArray();

      // 画出已显示的数字
      for (int i = 0; i < role.floatCount; i++) {

        // chars[i] - 48 turns a digit character '0'..'9' into the digit value 0..9 that drawDigit
        // expects.
        GraphicsUtil.drawDigit(
            BattleScene.dashuImage, g,
            chars[i] - 48, role.startX + i * 11,
            role.floatY[i],
            BattleScene.dashuWidth,
            BattleScene.dashuHeight);
      }

      // 跳跃的动画，第一个不用跳跃
      for (int i = 1; i < role.floatCount; i++) {
        // Every revealed character after the first counts ticks; past 3 ticks it sinks 1 px per
        // frame and is clamped at the rest line baseY - offset - dashuHeight.
        role.floatTicks[i]++;

        if (role.floatTicks[i] > 3) {
          role.floatY[i]++;

          if (role.floatY[i] >= role.baseY
              - role.offset
              - BattleScene.dashuHeight) {
            role.floatY[i] = role.baseY
                - role.offset
                - BattleScene.dashuHeight;
          }
        }
      }

      // 最后一位停滞足够久后显示下一位
      if (role.floatTicks[role.floatCount - 1] > 3) {

        // The newest character rises 1 px per frame for its first ticks. Once it has more than 3
        // ticks the next one appears; for example "+25" goes from 2 to 3 shown characters. When
        // all are shown and the last has waited over 18 ticks, the positions are reset and the
        // weight is cleared, which ends the display.
        if (role.floatCount == chars.length) {

          if (role.floatTicks[role.floatCount - 1] > 18) {
            role.onWeightChanged();
            role.setWeight(0);
          }
        } else {

          role.floatCount++;
        }
      } else {

        role.floatY[role.floatCount - 1]--;
      }
    }

    // The array always has five slots, so drawDamage runs on every draw.
    if (role.numberValues.length > 0) {

      drawDamage(g);
    }
  }

  /**
   * Once delay is over, the newest number is no longer hidden. The frenzy image is drawn while
   * poison is negative and the hit is critical.
   */
  private void drawDamage(Graphics g) {

    if (delay <= 0) {
      activeSlot = -1;

      if (getPoisonValue() < 0 && isCriticalHit()) {

        g.drawImage(BattleScene.frenzyImage,
            baseX, baseY - getHeight() / 3, 33);
      }
    }

    // Each slot runs the same reveal as the bonus digits, using its own x, rest limit and tick
    // counters.
    for (int i = 0; i < numberValues.length; i++) {
      // The slot just filled by onPoisoned stays hidden until the delay runs out and
      // activeSlot goes back to -1.
      if (numberValues[i] != 0 && i != activeSlot) {
        final char[] chars = String.valueOf(numberValues[i])
            .toCharArray();

        // 画出已显示的数字
        for (int i2 = 0; i2 < numberLengths[i]; i2++) {

          GraphicsUtil.drawDigit(
              BattleScene.dashuImage, g,
              chars[i2] - 48,
              numberX[i] + i2 * 11,
              numberYs[i][i2],
              BattleScene.dashuWidth,
              BattleScene.dashuHeight);
        }

        // 跳跃的动画，第一个不用跳跃
        for (int i2 = 1; i2 < numberLengths[i]; i2++) {
          numberTicks[i][i2]++;

          if (numberTicks[i][i2] > 3) {
            numberYs[i][i2]++;

            if (numberYs[i][i2] >= numberLimits[i]) {
              numberYs[i][i2] = numberLimits[i];
            }
          }
        }

        // 最后一位停滞足够久后显示下一位
        if (numberTicks[i][numberLengths[i] - 1] > 3) {

          if (numberLengths[i] >= chars.length) {

            if (numberTicks[i][numberLengths[i] - 1] > 18) {

              // A fully shown number stays up while the role is in STATE_SHOW. Otherwise the slot
              // is freed and the critical and poison values are cleared, so the next onPoisoned
              // call does not show the number again.
              if (state != Role.STATE_SHOW) {
                numberValues[i] = 0;

                setCriticalHit(false);

                setPoison(0);
              }
            }
          } else {

            numberLengths[i]++;
          }
        } else {

          numberYs[i][numberLengths[i] - 1]--;
        }
      }
    }
  }

  /**
   * 重置加值数字的位置
   */
  public final void onWeightChanged() {
    // Starts the digits at the sprite's left edge and shows the first two characters at once.
    startX = baseX - baseWidth / 2;

    floatY = new int[5];
    floatTicks = new int[5];

    for (int i = 0; i < floatY.length; i++) {
      floatY[i] = baseY - offset
          - BattleScene.dashuHeight;
      floatTicks[i] = 0;
    }

    floatCount = 2;
  }

  /**
   * 设置数字的位置
   */
  public final void onPoisoned() {
    // Only a negative poison value makes a number. It takes the first free slot; if all five are
    // in use, slot 0 is overwritten.
    if (getPoisonValue() < 0) {

      activeSlot = 0;

      for (int i = 0; i < numberValues.length; i++) {

        if (numberValues[i] == 0) {

          activeSlot = i;
          break;
        }
      }

      // 显示新数字
      numberValues[activeSlot] = getPoisonValue();
      // Each slot is shifted 4 px right and 10 px higher than the one before; for example slot 2
      // sits 8 px right and 20 px higher than slot 0.
      numberYs[activeSlot] = new int[5];
      numberTicks[activeSlot] = new int[5];

      for (int i2 = 0; i2 < numberYs[activeSlot].length; i2++) {

        numberX[activeSlot] = baseX - baseWidth
            / 2 + 4 * activeSlot;
        numberLimits[activeSlot] = baseY
            - offset
            - 10
            * activeSlot
            - BattleScene.dashuHeight;

        numberYs[activeSlot][i2] = numberLimits[activeSlot];
        numberTicks[activeSlot][i2] = 0;
      }

      // The first two characters show at once, so the sign and first digit of a value such as -120
      // appear together.
      numberLengths[activeSlot] = 2;
    }
  }

  /**
   * 从当前等级逐级升到目标等级
   */
  public final void levelUpTo(int target) {
    // Calls levelUp target - level times, and not at all when target is at or below the current
    // level.
    for (int i = level; i < target; i++) {
      levelUp();
    }
  }

  /**
   * Changes only the level; stats and experience are left as they are.
   */
  public final void setLevel(int index) {
    level = (short) index;
  }

  /**
   * Resets the clip to the full screen before drawing, then writes "hp/max" at barY + 8 and
   * "mp/max" 11 px below it, offset by party slot.
   */
  public final void drawHud(Graphics g) {
    g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());

    // 画各个人物的血条
    g.drawImage(healthBar, 11, Game.getScreenHeight() - 30, 0);

    GraphicsUtil.drawDigits(
        MainGame.numberImage, g,
        new StringBuffer()
            .append(String.valueOf(getHp()))
            .append("/").append(getMaxHp()).toString(),
        iconOffsetX
            + 3
            + slotWidth * partySlot,
        barY + 8, fontWidth, fontHeight);

    GraphicsUtil.drawDigits(
        MainGame.numberImage, g,
        new StringBuffer()
            .append(String.valueOf(getMp()))
            .append("/").append(getMaxMp())
            .toString(),
        iconOffsetX
            + 3
            + slotWidth * partySlot,
        barY + 8 + 11, fontWidth,
        fontHeight);
  }

  /**
   * 显示出进度条
   * 
   * @param g
   */
  public final void drawBar(Graphics g) {
    // The clip width is castProgress * barWidth / 40, so a 60 px bar at 20 cells shows 30 px. The
    // clip is reset to the full screen afterwards.
    if (portrait != null) {
      g.drawImage(portrait, iconOffsetX + 5
          + slotWidth * partySlot - 5, barY - 32, 0);
    }

    g.drawImage(barFrame, iconOffsetX + slotWidth * partySlot,
        barY, 0);

    g.setClip(iconOffsetX + slotWidth * partySlot, barY,
        castProgress * barFill.getWidth()
            / 40, barFill.getHeight());
    g.drawImage(barFill, iconOffsetX + slotWidth * partySlot,
        barY, 0);

    g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
  }

  /**
   * 累加行动值，每满100前进一格，行动条满40格时返回true
   * 
   * @return
   */
  public final boolean tickCharge() {
    // Only one cell is added per call: with stamina 10 the accumulator runs 60, then 120 (one
    // cell, leaving 20), then 80, then 140 (one cell, leaving 40).
    tickAccumulator += getTotalStamina() + 50;

    if (tickAccumulator > 100) {
      tickAccumulator -= 100;

      castProgress++;
    }

    // The value is moved past 40 so true comes back once per fill. After that it stays false until
    // resetGauge or setCharge.
    if (castProgress == 40) {
      castProgress = 41;
      return true;
    }

    return false;
  }

  /**
   * Empties the gauge and clears the ready flag together.
   */
  public final void resetGauge() {
    castProgress = 0;

    ready = false;
  }

  public final void setReady(boolean b) {
    ready = b;
  }

  /**
   * Sets the gauge directly; any value other than 40 reached through tickCharge decides whether
   * tickCharge reports a fill.
   */
  public final void setCharge(int castProgress) {
    this.castProgress = castProgress;
  }

  public final boolean isReady() {
    return ready;
  }

  public final boolean hasLives() {
    if (lives > 0) {
      return true;
    }

    return false;
  }

  public final void loseLife() {
    lives--;
  }

  /**
   * Any excess is dropped on a grant: 90 plus 30 gives one life and resets progress to 0, not 20.
   */
  public final void gainLife(int value) {
    lifeProgress += value;

    if (lifeProgress >= 100) {

      lives++;
      lifeProgress = 0;
    }
  }

  /**
   * 增加等级经验
   * 
   * @param exp
   *            经验值
   */
  public final void addExp(int exp) {

    // Experience is capped only at MAX_LEVEL. With 55 the cap is (3 + 3 * 2) * 55 * 55 + 10 =
    // 27235.
    this.exp += exp;

    if (level >= MAX_LEVEL) {

      // 满级时经验值的上限

      int max = ((3 + ((MAX_LEVEL - 1) / 15 << 1)) * MAX_LEVEL)
          * MAX_LEVEL + 10;

      if (this.exp > max) {
        this.exp = max;
      }
    }
  }

  /**
   * The cost of the next level is (3 + 2 * ((level - 1) / 15)) * level² + 10: level 1 needs 13 and
   * level 16 needs 5 * 256 + 10 = 1290. Experience must exceed the cost, not just equal it. The
   * method calls itself to take several levels at once, stopping at LEVEL_CAP unless the cap is 0.
   */
  public final void levelUpIfAffordable() {
    if (level < MAX_LEVEL) {
      if (level < LEVEL_CAP || LEVEL_CAP == 0) {
        final int next = ((3 + ((getLevel() - 1) / 15 << 1)) * getLevel())
            * getLevel() + 10;

        if (exp > next) {
          exp -= next;

          levelUp();

          levelUpIfAffordable();
        }
      }
    }
  }

  /**
   * 控制等级升级后的属性
   */
  public final void levelUp() {
    // 职业类型
    int type = getId() % 100;

    // Gains depend on the band of the current level (0–19, 20–39, 40–59, 60–79) and the class
    // type. Levels from 80 up, or an unknown type, gain nothing but still go up one level. Every
    // listed gain also refills HP and MP.
    switch (level / 20) {
      case 0:
        if (type == TYPE_ATTACK) {
          maxHp += 6;
          maxMp += 5;

          hp = maxHp;
          mp = maxMp;

          attack += 4;
          agility += 2;
        } else if (type == TYPE_DEFEND) {
          maxHp += 5;
          maxMp += 4;

          hp = maxHp;
          mp = maxMp;

          attack += 5;
          agility += 1;
        } else if (type == TYPE_SPECIAL) {
          maxHp += 5;
          maxMp += 4;

          hp = maxHp;
          mp = maxMp;

          attack += 6;
          agility += 2;
        }
        break;
      case 1:
        if (type == TYPE_ATTACK) {
          maxHp += 8;
          maxMp += 5;

          hp = maxHp;
          mp = maxMp;

          attack += 7;
          agility += 3;
        } else if (type == TYPE_DEFEND) {
          maxHp += 9;
          maxMp += 6;

          hp = maxHp;
          mp = maxMp;

          attack += 6;
          agility += 4;
        } else if (type == TYPE_SPECIAL) {
          maxHp += 10;
          maxMp += 7;

          hp = maxHp;
          mp = maxMp;

          attack += 5;
          agility += 2;
        }
        break;
      case 2:
        if (type == TYPE_ATTACK) {
          maxHp += 14;
          maxMp += 7;

          hp = maxHp;
          mp = maxMp;

          attack += 7;
          agility += 4;
        } else if (type == TYPE_DEFEND) {
          maxHp += 12;
          maxMp += 8;

          hp = maxHp;
          mp = maxMp;

          attack += 6;
          agility += 3;
        } else if (type == TYPE_SPECIAL) {
          maxHp += 13;
          maxMp += 9;

          hp = maxHp;
          mp = maxMp;

          attack += 8;
          agility += 5;
        }
        break;
      case 3:
        if (type == TYPE_ATTACK) {
          maxHp += 16;
          maxMp += 13;

          hp = maxHp;
          mp = maxMp;

          attack += 7;
          agility += 5;
        } else if (type == TYPE_DEFEND) {
          maxHp += 18;
          maxMp += 15;

          hp = maxHp;
          mp = maxMp;

          attack += 6;
          agility += 6;
        } else if (type == TYPE_SPECIAL) {
          maxHp += 17;
          maxMp += 14;

          hp = maxHp;
          mp = maxMp;

          attack += 5;
          agility += 4;
        }
        break;

      default:
        break;
    }

    level++;
  }

  /**
   * 取得角色当前所处的状态
   * 
   * @return 角色当前所处状态
   */
  public final int getState() {
    return state;
  }

  /**
   * 设置角色的状态，供战斗中使用
   * 
   * @param state
   *            角色将处于的状态
   */
  public final void setState(int state) {
    this.state = state;
  }

  /**
   * 设置装备栏位
   * 
   * @param slot
   * @param id
   */
  public final void setEquipSlot(int slot, int id) {
    // Sets the slot without applying or removing any stat bonus, unlike equip.
    equipSlots[slot] = id;
  }

  public final int[] getEquipSlots() {
    return equipSlots;
  }

  /**
   * 穿上装备，如果不是装备，则不做任何事
   * 
   * @param id
   */
  public final void equip(int id) {
    // EquipData.lookupSlot returns -1 for ids that are not equipment. Any item already in the slot
    // is removed first so its bonuses are taken off before the new ones are added. One unit is
    // taken from equipStore.
    int slot;

    if ((slot = EquipData.lookupSlot(id)) != -1) {

      // 原有装备先要脱下
      if (equipSlots[slot] != -1) {
        unequip(equipSlots[slot]);
      }

      equipSlots[slot] = id;

      // 更新玩家属性
      EquipData card = new EquipData();
      card.load(id);

      maxHp += card.getHpBonus();

      maxMp += card.getMpBonus();

      for (int i = 0; i < card.getCardIds().length; i++) {
        cardDeck.add(card.getCardIds()[i]);
      }

      addAttack(card.getAttackBonus());
      addAgility(card.getAgilityBonus());
      addLuck(card.getLuckBonus());
      addEvasion(card.getEvasionBonus());
      addBlock(card.getBlockBonus());

      addStamina(card.getStaminaBonus());
      addAccuracy(0);

      // 更新背包
      MainGame.equipStore.remove(id, 1);
    }
  }

  /**
   * 脱下身上的装备，如果不是装备，则不做任何事
   * 
   * @param id
   */
  public final void unequip(int id) {
    // Only the first slot holding the id is cleared. The item goes back to equipStore, bonuses are
    // subtracted, and HP and MP are clamped to the lowered maximums.
    if (id != -1) {
      for (int i = 0; i < equipSlots.length; i++) {
        if (equipSlots[i] == id) {
          // 更新背包
          MainGame.equipStore.addEquip(id, 1);

          // 更新玩家属性
          EquipData card = new EquipData();
          card.load(id);

          maxHp -= card.getHpBonus();

          if (Role.this.hp > maxHp) {
            Role.this.hp = maxHp;
          }

          maxMp -= card.getMpBonus();

          if (Role.this.mp > maxMp) {
            Role.this.mp = maxMp;
          }

          for (int i2 = 0; i2 < card.getCardIds().length; i2++) {
            cardDeck.remove(card.getCardIds()[i2]);
          }

          addAttack(-card.getAttackBonus());
          addAgility(-card.getAgilityBonus());
          addLuck(-card.getLuckBonus());
          addEvasion(-card.getEvasionBonus());
          addBlock(-card.getBlockBonus());

          addStamina(-card.getStaminaBonus());
          addAccuracy(-0);

          // 更新装备栏
          equipSlots[i] = -1;
          return;
        }
      }
    }
  }

  /**
   * The item kind picks the effect. Kinds 0 and 9 heal maxHp * power / 100 + rate, so maxHp 200,
   * power 10 and rate 5 gives 25. Kind 2 does the same for MP and kind 4 for both. Kind 3 revives
   * a downed role with rate percent MP and then heals power percent HP. Kinds 5–7 remove the ids
   * 2, 3 and 9, kind 8 calls reset, and kind 10 adds a life. Kind 1 and unknown kinds do nothing.
   */
  public final void applyEffect(int cardID) {
    int attrID = PhysicData.lookupPhysicKind(cardID);

    PhysicData card = new PhysicData();
    card.load(cardID);

    switch (attrID) {
      case 0: {
        final int hp2 = getMaxHp() * card.getPower() / 100
            + card.getRate();
        addHp(hp2);
      }
        break;

      case 2: {
        final int mp2 = getMaxMp() * card.getPower() / 100
            + card.getRate();
        addMp(mp2);
      }
        break;

      case 3: {
        // 倒地状态下先恢复正常状态
        if (state == STATE_DOWN) {
          state = STATE_NORMAL;
          addMp(getMaxMp() * card.getRate() / 100);
        }
        addHp(getMaxHp() * card.getPower() / 100);
      }
        break;

      case 4: {
        final int hp2 = getMaxHp() * card.getPower() / 100
            + card.getRate();
        final int mp2 = getMaxMp() * card.getPower() / 100
            + card.getRate();
        addHp(hp2);
        addMp(mp2);
      }
        break;

      case 5:
        removeId(2);
        break;

      case 6:
        removeId(3);
        break;

      case 7:
        removeId(9);
        resume();
        break;

      case 8:
        reset();
        break;

      case 9: {
        final int hp2 = getMaxHp() * card.getPower() / 100
            + card.getRate();
        addHp(hp2);
      }
        break;

      case 10:
        lives++;
        break;

      default:
        break;
    }
  }

  public final void addCardToDeck(int id) {
    cardDeck.add(id);
  }

  public final IdSet getDeck() {
    return cardDeck;
  }

  public final int[] getDeckArray() {
    return cardDeck.toArray();
  }

  /**
   * Appends a SpellLevel loaded by id; the queue is null after clearAll until startBattle or
   * resetBattleState.
   */
  public final void addAction(int id) {
    SpellLevel a;
    (a = new SpellLevel()).loadLevel(id);

    actions.addElement(a);
  }

  /**
   * Vector.elementAt throws ArrayIndexOutOfBoundsException when no action is queued.
   */
  public final SpellLevel getSkillData() {
    return (SpellLevel) actions.elementAt(0);
  }

  /**
   * Releases the head action before removing it; does nothing on an empty queue.
   */
  public final void popSpell() {
    if (actions.size() > 0) {
      ((SpellLevel) actions.elementAt(0)).release();
      actions.removeElementAt(0);
    }
  }

  /**
   * Every listed kind builds the same animation from level 1 using the battle's shared sprite set.
   */
  public final void queueItem(int itemId) {
    PhysicData card = new PhysicData();
    card.load(itemId);

    int attrID = PhysicData.lookupPhysicKind(itemId);
    // The item is queued whatever its type. Type 1 and unlisted types keep the previous current.
    items.addElement(card);

    switch (attrID) {
      case 0:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      case 2:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      case 3:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      case 4:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      case 5:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      case 6:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      case 7:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      case 8:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      case 9:
        current = new SpellLevel();
        current.loadLevel(1);
        current.setupSprites(BattleScene.spriteSet);
        break;

      default:
        break;
    }
  }

  /**
   * Throws when no item is queued.
   */
  public final PhysicData peekItem() {
    return (PhysicData) items.elementAt(0);
  }

  public final void popItem() {
    if (items.size() > 0) {
      items.removeElementAt(0);
    }
  }

  public final SpellLevel getCurrent() {
    return current;
  }

  /**
   * Drops battle-only resources and the sprite; act and draw need a new startBattle before they
   * can run again.
   */
  public final void clearAll() {
    effectSprite = null;

    portrait = null;

    actions = null;

    items = null;

    queue = new int[0];

    reset();

    setPoison(0);

    release();
  }

  public final void release() {
    Sprite.clearCache();
    context = null;
  }

  /**
   * Resetting pendingCount means stepFinished waits one full loop of the new animation.
   */
  public final void playAnimation(int id) {
    context.setAction(id);

    pendingCount = 1;
  }

  /**
   * Reports true once per full loop: the flag is set on the last frame and the loop counts when
   * the frame wraps to 0. pendingCount is then reset to 1 for the next loop.
   */
  private boolean stepFinished() {
    if (pendingCount > 0 && context.getFrame() + 1 >= context.getFrameCount()) {
      finishing = true;
    }

    if (finishing && context.getFrame() == 0) {
      finishing = false;
      pendingCount--;

      if (pendingCount <= 0) {
        pendingCount = 1;

        return true;
      }
    }

    return false;
  }

  /**
   * 将动作加入队列
   * 
   * @param priority
   *            动作优先级
   */
  public final void pushQueue(int priority) {
    // Grows the array by one on each push, copying the old entries in order.
    int[] temp = queue;

    queue = new int[temp.length + 1];

    System.arraycopy(temp, 0, queue, 0, temp.length);

    queue[temp.length] = priority;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException when the queue is empty.
   */
  public final int getPriority() {
    return queue[0];
  }

  /**
   * 将动作顺序向前移位
   */
  public final void popQueue() {
    // An empty queue is left as it is; otherwise every entry moves forward one place.
    int[] temp;
    if ((temp = queue).length > 0) {

      queue = new int[temp.length - 1];

      if (temp.length > 1) {
        System.arraycopy(temp, 1, queue, 0, queue.length);
      }
    }
  }

  /**
   * 设置逃跑是否成功
   * 
   * @param b
   *            逃跑是否成功
   */
  public final void setFleeSucceeded(boolean b) {
    this.fleeSucceeded = b;
  }

  public final boolean isFleeSucceeded() {
    return fleeSucceeded;
  }

  public final void setStealSucceeded(boolean b) {
    stealSucceeded = b;
  }

  public final boolean isStealSucceeded() {
    return stealSucceeded;
  }

  /**
   * 获取职业等阶
   * 
   * @return 职业等阶
   */
  public final int getTier() {
    return tier;
  }

  /**
   * Returns ten display strings. Entry 0 is empty, and entry 5 shows experience over the
   * next-level cost, using the same formula as levelUpIfAffordable.
   */
  public final String[] getStatusLines() {
    String[] info = new String[10];

    info[0] = String.valueOf("");
    info[1] = String.valueOf(getLevel());
    info[2] = String.valueOf(BASE_VALUE);

    info[3] = new StringBuffer().append(String.valueOf(getHp()))
        .append("/").append(String.valueOf(getMaxHp()))
        .toString();
    info[4] = (new StringBuffer().append(
        String.valueOf(getMp())).append("/")
        .append(String.valueOf(getMaxMp()))).toString();

    int maxExp = (3 + ((getLevel() - 1) / 15 << 1)) *
        getLevel() * getLevel() + 10;
    info[5] = (new StringBuffer().append(
        String.valueOf(getExp()))
        .append("/")
        .append(String.valueOf(maxExp))
        .toString());

    info[6] = String.valueOf(getAttack());
    info[7] = String.valueOf(getAgility());
    info[8] = String.valueOf(getStamina());
    info[9] = String.valueOf(getBlockRate());
    return info;
  }

  public final int getSpecialSpellId() {
    return specialSpellId;
  }

}
