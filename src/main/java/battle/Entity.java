/*
 * Holds the combat state of one battle participant: base stats, hp and mp with their caps,
 * temporary bonus and penalty modifiers, assorted status values and a small list of id/value/extra
 * entries kept in three parallel arrays. Position, size and action calls pass straight through to
 * the sprite in context, which subclasses must supply because this class never assigns it. Totals
 * such as getAgilityTotal add a base stat, its bonus and its stored negated penalty. reset clears
 * the entries, the pause flag, the modifiers and the visibility flags, while subclasses provide
 * state, acting, drawing and skill data and may react through the onPoisoned and onWeightChanged
 * hooks.
 */
package battle;

import app.stats.SpellLevel;
import RenroNex.Sprite;
import RenroNex.Graphics;

public abstract class Entity {
	/**
	 * Narrowed to a byte by setKind, so values outside -128..127 wrap.
	 */
	byte kind;
	protected String name;
	protected short level;
	protected int hp;
	protected int mp;
	protected int maxHp;
	protected int maxMp;
	protected short defense;
	protected short attack;
	protected short agility;
	protected short luck;
	protected short evasion;
	protected short accuracy;
	protected short block;
	protected short stamina;
	protected int exp;
	protected short partySlot;
	protected short roleId;
	/**
	 * Sprite that every position, size and action call delegates to; it must be non-null before
	 * any of them is used.
	 */
	protected Sprite context;
	private short poison;
	private short weight;
	public short healDelay;
	private short fatigue;
	/**
	 * Parallel arrays indexed together: entry i is ids[i], values[i] and extras[i]. Each is
	 * exactly count long, or null when count is 0.
	 */
	private short[] ids;
	private short[] values;
	private short[] extras;
	private short count;
	private boolean paused;
	private short agilityBonus;
	/**
	 * Penalties are stored negated (zero or below), so the totals can add them directly.
	 */
	private short agilityPenalty;
	private short staminaBonus;
	private short staminaPenalty;
	private short attackBonus;
	private short attackPenalty;
	private short critical;
	private short dodge;
	private boolean visible = true;
	private boolean enabled;
	private boolean selectable;
	private boolean criticalHit;

	public Entity() {
		this.name = "";
	}

	public final void setKind(final int kind) {
		this.kind = (byte) kind;
	}

	public final int getLevel() {
		return this.level;
	}

	/**
	 * Subclasses may override this; the base value is 0.
	 */
	public int getPriority() {
		return 0;
	}

	public void popQueue() {
	}

	public final int getX() {
		return this.context.getX();
	}

	public final int getLeft() {
		return this.context.getLeft();
	}

	public final int getY() {
		return this.context.getY();
	}

	public final void setX(final int v) {
		this.context.setX(v);
	}

	public final void setY(final int v) {
		this.context.setY(v);
	}

	public final void setPosition(final int i, final int v) {
		this.context.setPosition(i, v);
	}

	public final int getHeight() {
		return this.context.getHeight();
	}

	public final int getWidth() {
		return this.context.getWidth();
	}

	/**
	 * Only a horizontal move is applied; the second argument is ignored.
	 */
	public final void moveX(final int dx, final int unused) {
		this.context.move(dx, 0);
	}

	public void setAction(final int v) {
		this.context.setAction(v);
	}

	public final int getId() {
		return this.roleId;
	}

	/**
	 * index must be below getCount(); with no entries the arrays are null.
	 */
	public final int getId(final int index) {
		return this.ids[index];
	}

	public final int getValue(final int index) {
		return this.values[index];
	}

	/**
	 * No clamp here: the stored short can go negative or wrap.
	 */
	public final void decrementValue(final int index, final int amount) {
		this.values[index] -= amount;
	}

	public final int getCount() {
		return this.count;
	}

	// an existing entry with the same id is removed before the new one is appended
	public final void addEntry(final int id, final int v, final int extra) {
		// Removing first keeps ids unique, and the replaced entry moves to the end, e.g. ids
		// [5,7,9] followed by addEntry(7, ...) gives [5,9,7].
		for (int i = 0; i < this.count; ++i) {
			if (id == this.ids[i]) {
				this.removeAt(i);
				break;
			}
		}
		// The arrays grow by exactly one slot per call, copying the old count-1 entries; id, value
		// and extra are narrowed to short.
		final short[] tempIds = this.ids;
		final short[] tempValues = this.values;
		final short[] tempExtras = this.extras;
		++this.count;
		this.ids = null;
		this.values = null;
		this.extras = null;
		this.ids = new short[this.count];
		this.values = new short[this.count];
		this.extras = new short[this.count];
		for (int j = 0; j < this.count - 1; ++j) {
			this.ids[j] = tempIds[j];
			this.values[j] = tempValues[j];
			this.extras[j] = tempExtras[j];
		}
		this.ids[this.count - 1] = (short) id;
		this.values[this.count - 1] = (short) v;
		this.extras[this.count - 1] = (short) extra;
	}

	/**
	 * index must lie in [0, getCount()); the entries after it shift down one place, so their order
	 * is kept.
	 */
	public final void removeAt(final int index) {
		final short[] tempIds = this.ids;
		final short[] tempValues = this.values;
		final short[] tempExtras = this.extras;
		--this.count;
		this.ids = null;
		this.values = null;
		this.extras = null;
		// When the last entry goes, the arrays stay null instead of becoming zero-length.
		if (this.count > 0) {
			this.ids = new short[this.count];
			this.values = new short[this.count];
			this.extras = new short[this.count];
			for (int i = 0; i < index; ++i) {
				this.ids[i] = tempIds[i];
				this.values[i] = tempValues[i];
				this.extras[i] = tempExtras[i];
			}
			for (int i = index; i < this.count; ++i) {
				this.ids[i] = tempIds[i + 1];
				this.values[i] = tempValues[i + 1];
				this.extras[i] = tempExtras[i + 1];
			}
		} else {
			// Also reached when called with no entries, where the decrement gave -1, so count is
			// brought back to 0.
			this.count = 0;
		}
	}

	/**
	 * Only entries, the pause flag, the modifiers and the visibility flags are cleared. hp, stats
	 * and criticalHit are left unchanged.
	 */
	public final void reset() {
		// Arrays drop to null, the same empty state removeAt leaves behind.
		this.count = 0;
		this.ids = null;
		this.values = null;
		this.extras = null;
		this.paused = false;
		this.setAgilityBonus(0);
		this.setAgilityPenalty(0);
		this.setStaminaBonus(0);
		this.setStaminaPenalty(0);
		this.setAttackBonus(0);
		this.setAttackPenalty(0);
		this.visible = true;
		this.enabled = false;
		this.selectable = false;
	}

	/**
	 * Only the first match is removed, and an unknown id is ignored.
	 */
	public final void removeId(final int id) {
		for (int i = 0; i < this.count; ++i) {
			if (id == this.ids[i]) {
				this.removeAt(i);
				break;
			}
		}
	}

	public final void pause() {
		this.paused = true;
	}

	public final void resume() {
		this.paused = false;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final void setAgilityBonus(final int v) {
		// Negative input clamps to 0, so a bonus never lowers a total.
		if ((this.agilityBonus = (short) v) < 0) {
			this.agilityBonus = 0;
		}
	}

	public final void setAgilityPenalty(final int v) {
		// Stored as -v, so setAgilityPenalty(4) stores -4; a negative argument would give a
		// positive value and is clamped to 0 instead.
		if ((this.agilityPenalty = (short) -v) > 0) {
			this.agilityPenalty = 0;
		}
	}

	public final int getAgilityPenalty() {
		// Undoes the stored negation and returns the penalty as a non-negative amount.
		return -this.agilityPenalty;
	}

	public final void setAttackBonus(final int v) {
		if ((this.attackBonus = (short) v) < 0) {
			this.attackBonus = 0;
		}
	}

	public final void setAttackPenalty(final int v) {
		if ((this.attackPenalty = (short) -v) > 0) {
			this.attackPenalty = 0;
		}
	}

	public final void setStaminaBonus(final int v) {
		if ((this.staminaBonus = (short) v) < 0) {
			this.staminaBonus = 0;
		}
	}

	public final void setStaminaPenalty(final int v) {
		if ((this.staminaPenalty = (short) -v) > 0) {
			this.staminaPenalty = 0;
		}
	}

	public final void addHp(final int v) {
		// The result is clamped to [0, maxHp], e.g. hp 90 and maxHp 100: addHp(25) gives 100,
		// addHp(-120) gives 0.
		this.hp += v;
		if (this.hp > this.maxHp) {
			this.hp = this.maxHp;
		}
		if (this.hp < 0) {
			this.hp = 0;
		}
	}

	public final void addMp(final int v) {
		this.mp += v;
		if (this.mp > this.maxMp) {
			this.mp = this.maxMp;
		}
		if (this.mp < 0) {
			this.mp = 0;
		}
	}

	public final void addAccuracy(final int v) {
		// This and the other add methods narrow v to short and floor the sum at 0, with no upper
		// cap.
		this.accuracy += (short) v;
		if (this.accuracy < 0) {
			this.accuracy = 0;
		}
	}

	public final void addStamina(final int v) {
		this.stamina += (short) v;
		if (this.stamina < 0) {
			this.stamina = 0;
		}
	}

	public final void addAttack(final int v) {
		this.attack += (short) v;
		if (this.attack < 0) {
			this.attack = 0;
		}
	}

	public final void addAgility(final int v) {
		this.agility += (short) v;
		if (this.agility < 0) {
			this.agility = 0;
		}
	}

	public final void addLuck(final int v) {
		this.luck += (short) v;
		if (this.luck < 0) {
			this.luck = 0;
		}
	}

	public final void addEvasion(final int v) {
		this.evasion += (short) v;
		if (this.evasion < 0) {
			this.evasion = 0;
		}
	}

	public final void addBlock(final int v) {
		this.block += (short) v;
		if (this.block < 0) {
			this.block = 0;
		}
	}

	public final String getName() {
		return this.name;
	}

	public final int getHp() {
		return this.hp;
	}

	public final int getMp() {
		return this.mp;
	}

	public final int getMaxHp() {
		return this.maxHp;
	}

	public final int getMaxMp() {
		return this.maxMp;
	}

	public final int getDefense() {
		return this.defense;
	}

	public final void setExp(final int v) {
		this.exp = v;
	}

	public final int getExp() {
		return this.exp;
	}

	public final void setHp(final int v) {
		// v is narrowed to short before the comparison, and only the upper bound is clamped;
		// values below 0 are stored as given.
		if ((this.hp = (short) v) > this.maxHp) {
			this.hp = this.maxHp;
		}
	}

	public final void setMp(final int v) {
		if ((this.mp = (short) v) > this.maxMp) {
			this.mp = this.maxMp;
		}
	}

	public final void setMaxHp(final int v) {
		// Narrowed to short, so the caps stay within short range even though the fields are int.
		this.maxHp = (short) v;
	}

	public final void setMaxMp(final int v) {
		this.maxMp = (short) v;
	}

	public final int getAttack() {
		return this.attack;
	}

	public final int getAgility() {
		return this.agility;
	}

	public final int getLuck() {
		return this.luck;
	}

	public final int getEvasion() {
		return this.evasion;
	}

	public final int getBlockRate() {
		return this.block;
	}

	public final int getAccuracy() {
		return this.accuracy;
	}

	public final int getStamina() {
		return this.stamina;
	}

	public final void setAttack(final int v) {
		this.attack = (short) v;
	}

	public final void setAgility(final int v) {
		this.agility = (short) v;
	}

	public final void setLuck(final int v) {
		this.luck = (short) v;
	}

	public final void setEvasion(final int v) {
		this.evasion = (short) v;
	}

	public final void setBlock(final int v) {
		this.block = (short) v;
	}

	public final void setAccuracy(final int v) {
		this.accuracy = (short) v;
	}

	public final void setStamina(final int v) {
		this.stamina = (short) v;
	}

	public final int getTotalStamina() {
		// Adds the stored negated penalty, so the result is base + bonus - penalty.
		return this.stamina + this.staminaBonus + this.staminaPenalty;
	}

	public final int getAttackTotal() {
		return this.attack + this.attackBonus + this.attackPenalty;
	}

	public final int getAgilityTotal() {
		// E.g. agility 10, setAgilityBonus(3), setAgilityPenalty(4): 10 + 3 + (-4) = 9.
		return this.agility + this.agilityBonus + this.agilityPenalty;
	}

	public final int getAttackSum() {
		// Computes the same sum as getAttackTotal.
		return this.attack + this.attackBonus + this.attackPenalty;
	}

	public final int getAgilityWithEvasion() {
		// getAgilityTotal plus evasion.
		return this.agility + this.agilityBonus + this.agilityPenalty + this.evasion;
	}

	public final int getPoisonValue() {
		return this.poison;
	}

	public final void setPoison(final int v) {
		this.poison = (short) v;
		// Only a negative value fires onPoisoned; zero or positive values are stored without a
		// callback.
		if (this.poison < 0) {
			this.onPoisoned();
		}
	}

	public final void setCritical(final int v) {
		this.critical = (short) v;
	}

	public final int getCritical() {
		return this.critical;
	}

	public final void setDodge(final int v) {
		this.dodge = (short) v;
	}

	public final int getDodge() {
		return this.dodge;
	}

	public final void setWeight(final int v) {
		this.weight = (short) v;
		// The hook runs after every set, even when the value is unchanged.
		this.onWeightChanged();
	}

	public final int getWeight() {
		return this.weight;
	}

    public abstract void setState(final int hitResultCode);

	public abstract int getState();

	public abstract void act();

	public abstract void draw(Graphics g);

	public abstract SpellLevel getSkillData();

	public abstract void popSpell();

	/**
	 * Empty hooks that subclasses override to react to setWeight and setPoison.
	 */
	public void onWeightChanged() {
	}

	public void onPoisoned() {
	}

	public void resetGauge() {
	}

	public final int getDepth() {
		// Returns the sprite's y, the same value as getY.
		return this.context.getY();
	}

	public final boolean hasMultiple() {
		// This is true only when the sprite has 2 or more actions.
		return this.context.getActionCount() > 1;
	}

	public final void setCriticalHit(final boolean criticalHit) {
		this.criticalHit = criticalHit;
	}

    public final boolean isCriticalHit() {
        return this.criticalHit;
    }

    public final void setVisible(final boolean val) {
        this.visible = val;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setEnabled(final boolean val) {
        this.enabled = val;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setSelectable(final boolean val) {
        this.selectable = val;
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final void setFatigue(final int v) {
        this.fatigue = (short) v;
    }

    public final int getFatigue() {
        return this.fatigue;
    }
}
