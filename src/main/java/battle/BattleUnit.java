/*
 * Drives one enemy combatant in a battle. It loads stats, drops, AI odds and spell lists from the
 * role table, places the unit in a formation slot, and runs a per-tick state machine for idle,
 * attack, casting, hit reaction and vanishing. loadRole and placeAt must run before act and draw,
 * because those two read the sprite and the home point they set. draw paints the sprite, a rising
 * heal number and up to six damage numbers held in this object's slot arrays. selectAction picks
 * targets from the scene's heroes and enemies, queues any spell in magicQueue and appends an
 * action tag to actionStack, which getPriority, popQueue and popSpell read and consume.
 */
package battle;

import RenroNex.Graphics;
import RenroNex.ResourcePack;
import RenroNex.Sprite;
import RenroNex.StringUtil;

import app.menu.GraphicsUtil;
import app.menu.TextTable;
import app.stats.Role;
import app.stats.SpellLevel;

import java.util.Vector;

public final class BattleUnit extends Entity {

	/**
	 * Read from role table column 20; nothing in this class reads it.
	 */
	public int attackStyle;

	/**
	 * act() state: 0 idle, 1 plain attack, 2 casting, 3 hit reaction, 8 vanishing, 7 finished.
	 * Change it through setState so that stateTimer restarts.
	 */
	private int state;

	/**
	 * Set in state 8 once every damage slot is empty. It stops draw from painting the unit and its
	 * numbers and shows the shared vanish sprite instead.
	 */
	private boolean dead;

	/**
	 * Home x from placeAt. The idle state snaps the sprite back to it, and the vanish sprite is
	 * drawn there.
	 */
	private int enemyX;

	private int baseY;

	/**
	 * Left edge where number digits start. The hit slide in state 3 also returns the sprite to
	 * this x.
	 */
	private int damageX0;

	/**
	 * Six damage-number slots, indexed together across these arrays: value (0 means the slot is
	 * free), x, per-digit y, settle row, per-digit age in frames, and count of revealed digits.
	 */
	private int[] damageXs;

	private int[] damageValues;

	private int[][] damageYs;

	private int[] damageLimits;

	private int[][] damageAges;

	private int[] damageLens;

	/**
	 * Slot just filled by onPoisoned. paintDamage hides it until cooldown reaches 0, and -1 means
	 * none.
	 */
	private int currentSlot;

	/**
	 * Per-character row and age for the "+N" heal number, with damageCount characters revealed.
	 * There are five entries.
	 */
	private int[] damageY;

	private int[] damageAge;

	private int damageCount;

	/**
	 * Raised on an animation's last frame. The state ends when the frame wraps back to 0. States 1
	 * and 8 share it.
	 */
	private boolean finishing;

	private BattleScene screen;

	private int stateTimer;

	/**
	 * Ticks of hit stun that state 3 waits for, set through setCooldown.
	 */
	private int cooldown;

	private int subState;

	/**
	 * FIFO of action tags. selectAction appends 1 for a plain attack and 2 for a spell.
	 */
	private int[] actionStack;

	/**
	 * Vanish animation shared by every unit. loadSprite fills it.
	 */
	private static Sprite sprite;

	private String spritePath;

	private String imagePath;

	/**
	 * Three spell ids per list, where 0 marks an empty entry. pickSpell draws from spellsA,
	 * spellsB and spellsC.
	 */
	private int[] spellsA;

	private int[] spellsB;

	private int[] spellsC;

	/**
	 * SpellLevel FIFO. act uses the head through getSkillData, and popSpell releases it.
	 */
	private Vector magicQueue;

	private int healThreshold;

	private int healChance;

	private int healCooldown;

	private int attackChance;

	private int itemDrop;

	private int itemDropChance;

	private int equipDrop;

	private int equipDropChance;

	private int taskDrop;

	private int taskDropChance;

	private int goldReward;

	/**
	 * Counts up in advanceGauge. Reaching 40 grants a turn.
	 */
	private int turnGauge;

	private int gaugeProgress;

	/**
	 * Heroes not in state 7, captured by selectAction. It is null when there are none.
	 */
	private Role[] cards;

	/**
	 * Non-null enemies from the scene, this unit included.
	 */
	private BattleUnit[] allies;

	/**
	 * Allocates the six damage slots. Their per-digit arrays are made in onPoisoned when a slot is
	 * filled. Sprite, stats and position stay unset until loadRole and placeAt.
	 */
	public BattleUnit(BattleScene screen) {
		this.damageXs = new int[6];
		this.damageValues = new int[6];
		this.damageYs = new int[6][];
		this.damageLimits = new int[6];
		this.damageAges = new int[6][];
		this.damageLens = new int[6];
		this.screen = screen;
		this.actionStack = new int[0];
		this.magicQueue = new Vector();
		this.kind = 2;
	}

	/**
	 * If loadFiles returns null, two null entries replace the result, so the Sprite constructor
	 * still gets an array of two.
	 */
	public static void loadSprite() {
		String[] paths = new String[] { "/fightUI/xiaoshi.sprite",
				"/fightUI/xiaoshi.png" };
		byte[][] c = ResourcePack.loadFiles(paths);
		if (c == null) {
			byte[][] b = new byte[2][];
			c = b;
		}

		sprite = new Sprite(paths[0], paths[1], c[0], c[1]);
	}

	/**
	 * Reads every value for this id from /gamedb/role.db by column, fills hp and mp to their
	 * maximums, and unpacks the AI, drop and spell fields. A non-numeric column makes
	 * Integer.parseInt throw part way through.
	 */
	public final void loadRole(int roleId) {
		this.roleId = (short) roleId;
		String s = String.valueOf(roleId);
		this.spritePath = TextTable.lookupText("/gamedb/role.db", s, 13);
		this.imagePath = TextTable.lookupText("/gamedb/role.db", s, 14);
		byte[][] c = ResourcePack.loadFiles(new String[] { this.spritePath,
				this.imagePath });
		if (c == null) {
			byte[][] b = new byte[2][];
			c = b;
		}

		// context is this unit's own sprite, used by every animation and position call.
		this.context = new Sprite(this.spritePath, this.imagePath, c[0],
				c[1]);
		this.context.setVisible(true);
		this.context.setAction(0);
		this.name = TextTable.lookupText("/gamedb/role.db", s, 1);
		this.maxHp = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
				s, 5));
		this.maxMp = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
				s, 6));
		this.hp = this.maxHp;
		this.mp = this.maxMp;
		super.level = (short) Integer.parseInt(TextTable.lookupText(
				"/gamedb/role.db", s, 2));
		this.attack = (short) Integer.parseInt(TextTable.lookupText(
				"/gamedb/role.db", s, 7));
		this.agility = (short) Integer.parseInt(TextTable.lookupText(
				"/gamedb/role.db", s, 8));
		this.luck = (short) Integer.parseInt(TextTable.lookupText(
				"/gamedb/role.db", s, 9));
		this.evasion = (short) Integer.parseInt(TextTable.lookupText(
				"/gamedb/role.db", s, 10));
		this.accuracy = 0;
		this.stamina = (short) Integer.parseInt(TextTable.lookupText(
				"/gamedb/role.db", s, 11));
		this.block = (short) Integer.parseInt(TextTable.lookupText(
				"/gamedb/role.db", s, 12));
		this.attackStyle = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
				s, 20));
		// Two values are packed in one field as hundreds and remainder. For example, 3050 gives
		// healThreshold 30 and healChance 50. Fields 21 to 23 are split the same way.
		int m = Integer.parseInt(TextTable.lookupText("/gamedb/role.db", s, 19));
		this.healThreshold = m / 100;
		this.healChance = m % 100;
		this.attackChance = Integer.parseInt(TextTable.lookupText(
				"/gamedb/role.db", s, 15));
		this.goldReward = Integer.parseInt(TextTable.lookupText("/gamedb/role.db",
				s, 4));
		this.exp = Integer.parseInt(TextTable.lookupText("/gamedb/role.db", s,
				3));
		int m2 = Integer.parseInt(TextTable.lookupText("/gamedb/role.db", s,
				21));
		this.itemDrop = m2 / 100;
		this.itemDropChance = m2 % 100;
		m2 = Integer.parseInt(TextTable
				.lookupText("/gamedb/role.db", s, 22));
		this.equipDrop = m2 / 100;
		this.equipDropChance = m2 % 100;
		m2 = Integer.parseInt(TextTable.lookupText("/gamedb/role.db", s, 23));
		this.taskDrop = m2 / 100;
		this.taskDropChance = m2 % 100;
		m2 = Integer.parseInt(TextTable.lookupText("/gamedb/role.db", s, 16));
		int ml = Integer.parseInt(TextTable.lookupText("/gamedb/role.db", s,
				17));
		int mlm = Integer.parseInt(TextTable
				.lookupText("/gamedb/role.db", s, 18));
		// Each spell field packs three ids of two digits. For example, 120304 gives {12, 3, 4}. A
		// zero id marks an empty entry.
		this.spellsA = new int[] { m2 / 10000, m2 % 10000 / 100, m2 % 100 };
		this.spellsB = new int[] { ml / 10000, ml % 10000 / 100, ml % 100 };
		this.spellsC = new int[] { mlm / 10000, mlm % 10000 / 100, mlm % 100 };
	}

	/**
	 * pos values 3 to 11 map to fixed screen points, and any other value keeps the current
	 * position. The result becomes the home point for animations and numbers.
	 */
	public final void placeAt(int pos) {
		if (pos == 3) {
			this.context.setPosition(35, 170);
		} else if (pos == 4) {
			this.context.setPosition(35, 233);
		} else if (pos == 5) {
			this.context.setPosition(35, 107);
		} else if (pos == 6) {
			this.context.setPosition(85, 137);
		} else if (pos == 7) {
			this.context.setPosition(85, 200);
		} else if (pos == 8) {
			this.context.setPosition(55, 190);
		} else if (pos == 9) {
			this.context.setPosition(55, 137);
		} else if (pos == 10) {
			this.context.setPosition(55, 200);
		} else if (pos == 11) {
			this.context.setPosition(85, 170);
		}

		this.enemyX = this.getX();
		System.out.println("enemy         " + this.enemyX);
		this.baseY = this.getY();
		// For example, getWidth() 60 gives an offset of 30, and 90 also gives 30.
		if (this.getWidth() < 75) {
			this.damageX0 = this.enemyX - this.getWidth() / 2;
		} else {
			this.damageX0 = this.enemyX - this.getWidth() / 3;
		}

		// Both calls read baseY and damageX0, so they must follow the anchor computation. The
		// second records any pending negative poison value as a damage number.
		this.onWeightChanged();
		this.onPoisoned();
		// Gives each unit a random head start on its turn gauge.
		this.turnGauge = StringUtil.random(0, 20);
	}

	public final int getItemDrop() {
		return this.itemDrop;
	}

	/**
	 * The parameter is ignored; the chance is set to zero.
	 */
	public final void clearItemDropChance(int s) {
		this.itemDropChance = 0;
	}

	public final void clearEquipDropChance(int k) {
		this.equipDropChance = 0;
	}

	public final int getItemDropChance() {
		return this.itemDropChance;
	}

	public final int getEquipDrop() {
		return this.equipDrop;
	}

	public final int getEquipDropChance() {
		return this.equipDropChance;
	}

	public final int getTaskDrop() {
		return this.taskDrop;
	}

	public final int getTaskDropChance() {
		return this.taskDropChance;
	}

	public final int getGoldReward() {
		return this.goldReward;
	}

	/**
	 * Runs one tick of the current state, then steps the unit's sprite frame once, whatever the
	 * state.
	 */
	public final void act() {
		switch (this.state) {
		case 0:
			if (this.context.getAction() != 0) {
				this.context.setAction(0);
			}

			if (this.getX() != this.enemyX) {
				this.context.setX(this.enemyX);
			}
			break;
		default:
			break;
		case 1:
			// hasMultiple chooses between two paths. One plays sprite action 1 until its frame
			// wraps to 0. The other is a 12 px nudge: waitStep moves forward at tick 1 and back at
			// tick 10, and the state ends at tick 16.
			if (this.hasMultiple()) {
				++this.stateTimer;
				if (this.context.getAction() != 1) {
					this.context.setAction(1);
				}

				if (this.context.getFrame() + 1 >= this.context.getFrameCount()) {
					this.finishing = true;
				}

				boolean finished = false;
				if (this.finishing && this.context.getFrame() == 0) {
					this.finishing = false;
					finished = true;
				}

				if (finished) {
					this.setState(0);
				}
			} else {
				this.waitStep(12);
				if (this.stateTimer > 15) {
					this.setState(0);
				}
			}
			break;
		case 2:
			// Sprites with three actions play action 2, and other sprites nudge 5 px and back.
			// Either way the spell's state becomes 2. After at least 10 ticks the unit idles once
			// the spell reports state 1. A queued spell is required here.
			if (this.context.getActionCount() == 3) {
				++this.stateTimer;
				if (this.stateTimer == 1
						&& this.context.getAction() != 2) {
					this.context.setAction(2);
					this.getSkillData().state = 2;
				}

				if (this.context.isFinished()) {
					this.context.setAction(0);
				}
			} else if (!this.waitStep(5)) {
				this.getSkillData().state = 2;
			}

			if (this.stateTimer >= 10) {
				SpellLevel spell = this.getSkillData();
				if (spell.state == 1) {
					this.setState(0);
				}
			}

			// The spell is updated every tick, including the tick that ends the cast.
			this.getSkillData().update();
			break;
		case 3:
			// Hit reaction. Variants 0 and 2 count cooldown down here, while variant 1 waits for
			// setCooldown from outside to bring it to 0. Afterwards the unit vanishes (state 8) if
			// hp is 0 or below, and otherwise idles.
			switch (this.subState) {
			case 0:
				--this.cooldown;
				if (this.cooldown > 0) {
					break;
				}

				// waitStep(-8) knocks the sprite 8 px left at tick 1 and back at tick 10, ending
				// the state on tick 10.
				if (!this.waitStep(-8)) {
					if (this.getHp() <= 0) {
						this.setState(8);
						this.cooldown = 0;
					} else {
						this.setState(0);
						this.cooldown = 0;
					}
				}
				break;
			case 1:
				if (this.cooldown > 0) {
					break;
				}

				if (!this.waitStep(-8)) {
					if (this.getHp() <= 0) {
						this.setState(8);
						this.cooldown = 0;
					} else {
						this.setState(0);
						this.subState = 0;
					}
				}
				break;
			case 2:
				--this.cooldown;
				if (this.cooldown > 0) {
					break;
				}

				// moveX is called with -8 when cooldown hits 0 and with -4 at -6, since cooldown
				// keeps falling each tick.
				if (this.cooldown == 0) {
					this.moveX(-8, 0);
				}

				if (this.cooldown == -6) {
					this.moveX(-4, 0);
				}

				++this.stateTimer;
				// slide back towards the damage anchor before leaving the state
				if (this.context.getX() < this.damageX0) {
					// Moves 2 px only on odd ticks, so about 1 px per tick.
					if (this.stateTimer % 2 == 1) {
						this.context.move(2, 0);
					}
				} else if (this.getHp() <= 0) {
					this.setState(8);
				} else {
					this.setState(0);
					this.subState = 0;
				}
			}

			// Once cooldown is used up, paintDamage stops hiding the newest damage number.
			if (this.cooldown <= 0) {
				this.currentSlot = -1;
			}
			break;
		case 8:
			// the vanish animation starts only after every damage number is gone
			boolean death = true;

			for (int i = 0; i < this.damageValues.length; ++i) {
				if (this.damageValues[i] != 0) {
					death = false;
					break;
				}
			}

			if (death) {
				this.dead = true;
			} else {
				this.dead = false;
			}

			// sprite is static, so every dying unit steps the same frame counter. State 7 starts
			// when that frame wraps back to 0.
			if (this.dead) {
				sprite.nextFrame();
				if (sprite.getFrame() + 1 >= sprite.getFrameCount()) {
					this.finishing = true;
				}

				boolean finished = false;
				if (this.finishing && sprite.getFrame() == 0) {
					this.finishing = false;
					finished = true;
				}

				if (finished) {
					this.setState(7);
					this.dead = true;
				}
			}
		}

		this.context.nextFrame();
	}

	// moves the sprite by offset on the first tick and back on the tenth
	private boolean waitStep(int offset) {
		// Returns false only on tick 10, when the move is undone, and callers use that to end
		// their state. Ticks after 10 return true again.
		++this.stateTimer;
		if (this.stateTimer == 1) {
			this.context.move(offset, 0);
		} else if (this.stateTimer == 10) {
			this.context.move(-offset, 0);
			return false;
		}

		return true;
	}

	/**
	 * The argument is ignored. From -3 the timer needs four ticks to reach 1, so a following
	 * waitStep makes its first move three ticks late.
	 */
	public final void resetTimer(int dir) {
		this.stateTimer = -3;
	}

	public final void setCooldown(int cooldown) {
		this.cooldown = cooldown;
	}

	/**
	 * Adds stamina+50 per call and takes at most one gauge step per call. For example, with
	 * stamina 30 the progress runs 80, 60 (step), 40 (step), 20 (step), 100 (no step, not above
	 * 100), 80 (step).
	 */
	public final boolean advanceGauge() {
		this.gaugeProgress += this.getTotalStamina() + 50;
		if (this.gaugeProgress > 100) {
			this.gaugeProgress -= 100;
			++this.turnGauge;
		}

		// Setting 41 stops this from firing again until resetGauge returns the gauge to 0.
		if (this.turnGauge == 40) {
			this.turnGauge = 41;
			return true;
		} else {
			return false;
		}
	}

	public final void resetGauge() {
		this.turnGauge = 0;
	}

	/**
	 * While dead, only the vanish sprite is drawn, and only in state 8. Nothing is drawn in state
	 * 7.
	 */
	public final void draw(Graphics g) {
		if (!this.dead) {
			this.context.paint(g);
			this.paintWeight(g);
			this.paintDamage(g);
		}

		switch (this.state) {
		case 0:
		case 1:
			break;
		case 2:
		case 3:
			break;
		case 8:
			if (this.dead) {
				sprite.draw(g, this.enemyX, this.getY());
			}
		case 7:
		}
	}

	// rising "+" number shown while a heal value is pending
	private void paintWeight(Graphics graphics) {
		// Waits out healDelay, then reveals the string one character at a time, starting with two
		// characters. Subtracting 48 ('0') turns a digit character into its value for drawDigit.
		if (this.getWeight() > 0) {
			--this.healDelay;
			if (this.healDelay <= 0) {
				String s = "+" + String.valueOf(this.getWeight());
				char[] ch = s.toCharArray();
				int num = ch.length;

				int j;
				for (j = 0; j < this.damageCount; ++j) {
					GraphicsUtil.drawDigit(BattleScene.dashuImage, graphics, ch[j]
							- 48, this.damageX0 + j * 11, this.damageY[j],
							BattleScene.dashuWidth, BattleScene.dashuHeight);
				}

				// Entry 0 never moves. Each later character, once older than 3 frames, sinks 1 px
				// per frame back down to its start row.
				for (j = 1; j < this.damageCount; ++j) {
					++this.damageAge[j];
					if (this.damageAge[j] > 3) {
						++this.damageY[j];
						if (this.damageY[j] >= this.baseY - this.getHeight()
								- BattleScene.dashuHeight) {
							this.damageY[j] = this.baseY - this.getHeight()
									- BattleScene.dashuHeight;
						}
					}
				}

				// The newest character rises 1 px per frame for 3 frames before the next one
				// appears. For example, from row 100 it peaks at 97 and settles back at 100. When
				// the whole string is out and its last character is older than 18 frames, the
				// number restarts and the weight is cleared.
				if (this.damageAge[this.damageCount - 1] > 3) {
					if (this.damageCount == num) {
						if (this.damageAge[this.damageCount - 1] > 18) {
							this.onWeightChanged();
							this.setWeight(0);
						}
					} else {
						++this.damageCount;
					}
				} else {
					--this.damageY[this.damageCount - 1];
				}
			}
		}
	}

	/**
	 * Same reveal and bounce as paintWeight, but per slot, each with its own x, settle row and
	 * digit count.
	 */
	private void paintDamage(Graphics graphics) {
		if (this.cooldown <= 0) {
			this.currentSlot = -1;
			// The frenzy image shows only after the stun ends, while a negative poison value and a
			// critical hit are both set. Anchor 33 is passed through to drawImage.
			if ((this.getPoisonValue() < 0) && (this.isCriticalHit())) {
				int s = 33;
				graphics.drawImage(BattleScene.frenzyImage, this.enemyX,
						this.baseY - this.getHeight() / 3, s);
			}
		}

		for (int i = 0; i < this.damageValues.length; ++i) {
			if ((this.damageValues[i] != 0) && (i != this.currentSlot)) {
				String s = String.valueOf(this.damageValues[i]);
				char[] ch = s.toCharArray();
				int num = ch.length;

				int j;
				for (j = 0; j < this.damageLens[i]; ++j) {
					GraphicsUtil.drawDigit(BattleScene.dashuImage, graphics, ch[j]
							- 48, this.damageXs[i] + j * 11, this.damageYs[i][j],
							BattleScene.dashuWidth, BattleScene.dashuHeight);
				}

				for (j = 1; j < this.damageLens[i]; ++j) {
					++this.damageAges[i][j];
					if (this.damageAges[i][j] > 3) {
						++this.damageYs[i][j];
						if (this.damageYs[i][j] >= this.damageLimits[i]) {
							this.damageYs[i][j] = this.damageLimits[i];
						}
					}
				}

				if (this.damageAges[i][this.damageLens[i] - 1] > 3) {
					if (this.damageLens[i] >= num) {
						if (this.damageAges[i][this.damageLens[i] - 1] > 18) {
							// Slots are freed only outside the hit state, so numbers stay up
							// through the reaction. Freeing a slot also clears the critical flag
							// and poison value, which removes the frenzy image.
							if (this.state != 3) {
								this.damageValues[i] = 0;
								this.setCriticalHit(false);
								this.setPoison(0);
							}
						}
					} else {
						++this.damageLens[i];
					}
				} else {
					--this.damageYs[i][this.damageLens[i] - 1];
				}
			}
		}
	}

	/**
	 * Puts all five rows back at the base row with two characters showing: the '+' and the first
	 * digit.
	 */
	public final void onWeightChanged() {
		this.damageY = new int[5];
		this.damageAge = new int[5];

		for (int i = 0; i < this.damageY.length; ++i) {
			this.damageY[i] = this.baseY - this.getHeight()
					- BattleScene.dashuHeight;
			this.damageAge[i] = 0;
		}

		this.damageCount = 2;
	}

	/**
	 * Only negative getPoisonValue() values are recorded. A full table overwrites slot 0.
	 */
	public final void onPoisoned() {
		if (this.getPoisonValue() < 0) {
			this.currentSlot = 0;

			int num;
			for (num = 0; num < this.damageValues.length; ++num) {
				if (this.damageValues[num] == 0) {
					this.currentSlot = num;
					break;
				}
			}

			this.damageValues[this.currentSlot] = this.getPoisonValue();
			this.damageYs[this.currentSlot] = new int[6];
			this.damageAges[this.currentSlot] = new int[6];

			// Each slot sits 4 px further right and 10 px higher per index. For example, slot 2
			// uses x damageX0+8 and settle row baseY - height - 20 - dashuHeight. Digits start on
			// that row with two showing.
			for (num = 0; num < this.damageYs[this.currentSlot].length; ++num) {
				this.damageXs[this.currentSlot] = this.damageX0
						+ 4 * this.currentSlot;
				this.damageLimits[this.currentSlot] = this.baseY
						- this.getHeight() - 10 * this.currentSlot
						- BattleScene.dashuHeight;
				this.damageYs[this.currentSlot][num] = this.damageLimits[this.currentSlot];
				this.damageAges[this.currentSlot][num] = 0;
			}

			this.damageLens[this.currentSlot] = 2;
		}

	}

	/**
	 * Appends to the tail of the queue. pickSpell reads the new entry back through lastMagic.
	 */
	private void addMagic(int id) {
		SpellLevel spell = new SpellLevel();
		System.out.println("magic----------------------" + id);
		spell.loadLevel(id);
		this.magicQueue.addElement(spell);
	}

	/**
	 * The queue head. Vector.elementAt throws ArrayIndexOutOfBoundsException when the queue is
	 * empty.
	 */
	public final SpellLevel getSkillData() {
		return (SpellLevel) this.magicQueue.elementAt(0);
	}

	private SpellLevel lastMagic() {
		return (SpellLevel) this.magicQueue.elementAt(this.magicQueue.size()
				- 1);
	}

	/**
	 * Releases and removes the head. It does nothing when the queue is empty.
	 */
	public final void popSpell() {
		if (this.magicQueue.size() > 0) {
			((SpellLevel) this.magicQueue.elementAt(0)).release();
			this.magicQueue.removeElementAt(0);
		}

	}

	/**
	 * Rebuilds both target lists from the scene on each call, then pushes targets to the scene and
	 * appends exactly one action tag.
	 */
	public final void selectAction() {
		Role[] enArray = this.screen.heroes;
		BattleUnit[] tmpAllies = this.screen.enemies;
		Role[] v = enArray;
		Vector v1 = new Vector();

		for (int temp = 0; temp < v.length; ++temp) {
			if (v[temp].getState() != 7) {
				v1.addElement(v[temp]);
			}
		}

		if (v1.size() > 0) {
			this.cards = new Role[v1.size()];
			v1.copyInto(this.cards);
			v1.removeAllElements();
		} else {
			this.cards = null;
		}

		for (int temp = 0; temp < tmpAllies.length; ++temp) {
			if (tmpAllies[temp] != null) {
				v1.addElement(tmpAllies[temp]);
			}
		}

		this.allies = new BattleUnit[v1.size()];
		v1.copyInto(this.allies);
		// Branch order sets the action priority: a plain attack when not visible, then the ally
		// spell from tryHealAlly, then an attackChance percent plain attack, and otherwise a drop
		// spell. allies must be built before this, because tryHealAlly reads it.
		if (!this.isVisible()) {
			int tempIndex = StringUtil.random(this.cards.length);
			this.screen.pushTarget(this.cards[tempIndex]);
			this.pushAction(1);
		} else if (this.tryHealAlly()) {
			this.pushAction(2);
		} else if (StringUtil.random(100) < this.attackChance) {
			int tempIndex = StringUtil.random(this.cards.length);
			this.screen.pushTarget(this.cards[tempIndex]);
			this.pushAction(1);
		} else {
			this.pickSpell();
			this.pushAction(2);
		}

	}

	private void pickSpell() {
		// Rolls 0 to 49 use spellsC (50%), 71 to 99 use spellsB (29%), and 50 to 70 use spellsA
		// (21%). An empty pick falls back to the first non-zero id in the same list.
		int spellPick = StringUtil.random(100);
		if (spellPick < 50) {
			int index = StringUtil.random(this.spellsC.length);
			if (this.spellsC[index] == 0) {
				for (int i = 0; i < this.spellsC.length; ++i) {
					if (this.spellsC[i] != 0) {
						index = i;
						break;
					}
				}
			}

			this.addMagic(this.spellsC[index]);
		} else if (spellPick > 70) {
			int index = StringUtil.random(this.spellsB.length);
			if (this.spellsB[index] == 0) {
				for (int i = 0; i < this.spellsB.length; ++i) {
					if (this.spellsB[i] != 0) {
						index = i;
						break;
					}
				}
			}

			this.addMagic(this.spellsB[index]);
		} else {
			int index = StringUtil.random(this.spellsA.length);
			if (this.spellsA[index] == 0) {
				for (int i = 0; i < this.spellsA.length; ++i) {
					if (this.spellsA[i] != 0) {
						index = i;
						break;
					}
				}
			}

			this.addMagic(this.spellsA[index]);
		}

		// getCellH is used as the target count and getCellW as the side: 1 targets allies, 2
		// targets cards. Any other side pushes no target.
		int spellCount = this.lastMagic().getCellH();
		int spellTarget = this.lastMagic().getCellW();
		switch (spellTarget) {
		case 1:
			if (spellCount == 1) {
				int tt = StringUtil.random(this.allies.length);
				BattleUnit r = this.allies[tt];
				int longNumber = this.lastMagic().getStatusId();
				boolean ended = false;

				// getCount and getId list the effects already on the ally. A match with the
				// spell's status id discards the spell and rerolls the whole pick.
				for (int si = 0; si < r.getCount(); ++si) {
					if (r.getId(si) == longNumber) {
						ended = true;
						break;
					}
				}

				// the chosen ally already has this effect: drop the spell and pick again
				if (ended) {
					this.magicQueue.removeElementAt(this.magicQueue.size()
							- 1);
					this.pickSpell();
					return;
				}

				this.screen.pushTarget(this.allies[tt]);
			} else if (spellCount == 0) {
				this.screen.pushTarget(this);
			} else {
				this.screen.pushTargetGroup(this.allies);
			}
			break;
		case 2:
			if (spellCount == 1) {
				int tt = StringUtil.random(this.cards.length);
				this.screen.pushTarget(this.cards[tt]);
			} else if (spellCount == 2) {
				// With two heroes or fewer, all of them are hit. Otherwise two indices are drawn,
				// and the second reroll only rejects the first, which leaves two different heroes.
				if (spellCount >= this.cards.length) {
					this.screen.pushTargetGroup(this.cards);
				} else {
					int tt = -1;
					Role[] tls = new Role[2];

					for (int ti = 0; ti < tls.length; ++ti) {
						while (true) {
							int bio = StringUtil.random(this.cards.length);
							if (tt != bio) {
								tt = bio;
								break;
							}
						}

						tls[ti] = this.cards[tt];
					}

					this.screen.pushTargetGroup(tls);
				}
			} else {
				this.screen.pushTargetGroup(this.cards);
			}
		default:
		}
	}

	/**
	 * Returns the unit to idle with an empty gauge, no queued actions and an empty spell queue,
	 * ready for a new battle.
	 */
	public final void resetBattle() {
		this.gaugeProgress = 0;
		this.turnGauge = 0;
		this.stateTimer = 0;
		this.cooldown = 0;
		this.subState = 0;
		this.state = 0;
		this.actionStack = new int[0];
		this.magicQueue = new Vector();
	}

	/**
	 * Each call counts healCooldown down, then fires with healChance percent odds on the first ally
	 * below healThreshold percent of its max HP. For example, maxHp 200 and healThreshold 30 give
	 * a threshold of 60. Setting the cooldown to 2 blocks the next call and allows the one after.
	 */
	private boolean tryHealAlly() {
		--this.healCooldown;
		if ((StringUtil.random(100) < this.healChance)
				&& (this.healCooldown <= 0)) {
			for (int i = 0; i < this.allies.length; ++i) {
				if (this.allies[i].getHp() < this.allies[i].getMaxHp()
						* this.healThreshold / 100) {
					this.healCooldown = 2;
					this.addMagic(51);
					this.screen.pushTarget(this.allies[i]);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * stateTimer restarts so each state counts from 0. State 1 leaves the sprite action alone
	 * because act chooses it.
	 */
	public final void setState(int state) {
		this.stateTimer = 0;
		this.state = state;
		if (this.state != 1) {
			this.context.setAction(0);
		}

	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Appends the tag at the tail by copying into an array one longer.
	 */
	private void pushAction(int tag) {
		int tmpCount = this.actionStack.length;
		int[] temp = this.actionStack;
		this.actionStack = new int[tmpCount + 1];
		System.arraycopy(temp, 0, this.actionStack, 0,
				tmpCount);
		this.actionStack[tmpCount] = tag;
	}

	/**
	 * Oldest queued tag. It throws if the stack is empty.
	 */
	public final int getPriority() {
		return this.actionStack[0];
	}

	/**
	 * Drops the oldest tag, and does nothing when the stack is empty.
	 */
	public final void popQueue() {
		int tmpCount = this.actionStack.length;
		int[] temp = this.actionStack;
		if (tmpCount > 0) {
			this.actionStack = new int[tmpCount - 1];
			if (tmpCount > 1) {
				System.arraycopy(temp, 1, this.actionStack,
						0, this.actionStack.length);
			}
		}

	}

	/**
	 * Drops the lists, queue, scene and sprite and clears the Sprite cache. act and draw use
	 * context, so neither may run after this.
	 */
	public final void release() {
		this.cards = null;
		this.allies = null;
		this.magicQueue = null;
		this.screen = null;
		Sprite.clearCache();
		this.context = null;
		Sprite.clearCache();
	}
}
