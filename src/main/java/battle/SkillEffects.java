/*
 * Applies battle actions to Entity objects: plain attacks, single-target and all-target skills
 * driven by a SpellLevel, and the timed status entries those skills attach. A skill's getCols()
 * picks the kind of effect and its statusId picks the side effects. applyBuffEffect rolls against
 * getInterval() to add an entry keyed by statusId and set the matching stat modifier. tickStatus,
 * tickStun and clearStatus later count those entries down and undo the modifier when each one
 * ends. Steals write their results into the owning BattleScene's itemDrops, equipDrops and
 * goldEarned fields.
 */
package battle;

import RenroNex.Log;
import RenroNex.StringUtil;
import app.stats.Role;
import app.stats.SpellLevel;

public final class SkillEffects {
    /**
     * The scene whose drop arrays and gold total steals overwrite and whose enemies array
     * tickStatus scans.
     */
    private BattleScene owner;

    SkillEffects(BattleScene battle) {
        this.owner = battle;
    }

    /**
     * Plain attack. The criticalHit flag is cleared first and set only on the doubled hit, so it
     * reflects this attack alone.
     */
    public static void attackTarget(Entity source, Entity target) {
        target.setCriticalHit(false);
        // With attack total 30 and agility total 12, damage is 18, or 36 when the roll below
        // getBlockRate() doubles it.
        int damage = source.getAttackTotal() - target.getAgilityTotal();
        int hitRoll = StringUtil.random(100);
        if (hitRoll < source.getBlockRate()) {
            damage <<= 1;
            target.setCriticalHit(true);
        }
        // A selectable target takes exactly 1, whatever the attack and roll.
        if (target.isSelectable()) {
            damage = 1;
        }
        if (damage <= 0) {
            damage = 1;
        }
        // An enabled target gains the amount as HP instead, with setWeight recording it and
        // healDelay set to 30; any other target makes a dodge roll, and only a roll at or above
        // getAccuracy() costs it HP.
        if (target.isEnabled()) {
            target.setWeight(damage);
            target.addHp(damage);
            target.healDelay = 30;
        } else {
            int dodgeRoll = StringUtil.random(100);
            if (dodgeRoll >= target.getAccuracy()) {
                target.addHp(-damage);
                target.setPoison(-damage);
            } else {
                Log.log(target.getName() + " 闪避");
                target.setPoison(0);
            }
            target.setState(3);
        }
    }

    /**
     * Dispatches on the skill's getCols(); values 6 and above 7 do nothing, and every path first
     * clears the criticalHit flag.
     */
    public final void applySkill(Entity source, Entity target) {
        target.setCriticalHit(false);
        SpellLevel skill = source.getSkillData();
        switch (skill.getCols()) {
            case 1:
                if (target.getState() != 7) {
                    // With max HP 200 and count 15 the target gains 30; a target in state 7 gets
                    // nothing.
                    int healAmount = target.getMaxHp() * skill.getCount() / 100;
                    target.setWeight(healAmount);
                    target.addHp(healAmount);
                }
                break;
            case 2:
                // Speed 1 lowers agility only while damage is worked out; the earlier penalty is
                // put back just after.
                int heldPenalty = target.getAgilityPenalty();
                if (skill.getStatusId() == 1) {
                    target.setAgilityPenalty(target.getAgility() * skill.getInterval() / 100);
                } else if (skill.getStatusId() == 8) {
                    int lootRoll = StringUtil.random(100);
                    // A steal needs a roll below getInterval() and a source whose steal flag is
                    // not yet set; it replaces the scene's drop arrays with one-slot arrays and
                    // zeroes the gold, then gives an item, else equipment, else gold, never more
                    // than one.
                    if (lootRoll < skill.getInterval() && !((Role) source).isStealSucceeded()) {
                        BattleUnit enemy = (BattleUnit) target;
                        ((Role) source).setStealSucceeded(true);
                        this.owner.itemDrops = new int[1];
                        this.owner.equipDrops = new int[1];
                        this.owner.goldEarned = 0;
                        int dropRoll = StringUtil.random(100);
                        if (dropRoll < enemy.getItemDropChance()) {
                            this.owner.itemDrops[0] = enemy.getItemDrop();
                            enemy.clearItemDropChance(0);
                        } else {
                            int equipRoll = StringUtil.random(100);
                            if (equipRoll < enemy.getEquipDropChance()) {
                                this.owner.equipDrops[0] = enemy.getEquipDrop();
                                enemy.clearEquipDropChance(0);
                            } else {
                                this.owner.goldEarned += enemy.getGoldReward();
                            }
                        }
                    } else {
                        ((Role) source).setStealSucceeded(false);
                    }
                }
                // With luck 5, attack sum 100, count 150 and evasive agility 40, damage is 5 + 150
                // - 40 = 115.
                int damage = source.getLuck() + source.getAttackSum() * skill.getCount() / 100 - target.getAgilityWithEvasion();
                if (skill.getStatusId() == 1) {
                    target.setAgilityPenalty(heldPenalty);
                }
                // Forcing 1 here comes before the statusId 16 override, which still applies to
                // selectable targets.
                if (target.isSelectable()) {
                    damage = 1;
                }
                if (skill.getStatusId() == 16) {
                    // Damage is set so HP ends at count percent of max: with HP 300, max 400 and
                    // count 50 it is 300 - 200 = 100, leaving 200; if HP is already lower the
                    // result is clamped to 1.
                    damage = target.getHp() - target.getMaxHp() * (100 - skill.getCount()) / 100;
                }
                if (damage <= 0) {
                    damage = 1;
                }
                // An enabled target absorbs the damage as healing, as in attackTarget; otherwise
                // it loses HP and goes to state 3.
                if (target.isEnabled()) {
                    target.setWeight(damage);
                    target.addHp(damage);
                } else {
                    target.setPoison(-damage);
                    target.addHp(-damage);
                    target.setState(3);
                }
                // The status roll comes after the damage, so a modifier it sets does not change
                // this hit.
                applyBuffEffect(target, skill);
                break;
            case 3:
                // A target in state 7 is returned to state 0 before the heal, so this case works
                // on it while cases 1 and 5 skip it.
                if (target.getState() == 7) {
                    target.setState(0);
                }
                // With max HP 300, max MP 80 and count 50, the target gains 150 HP and 40 MP.
                int hpHeal = target.getMaxHp() * skill.getCount() / 100;
                int mpHeal = target.getMaxMp() * skill.getCount() / 100;
                target.addHp(hpHeal);
                target.addMp(mpHeal);
                break;
            case 4:
                applyBuffEffect(target, skill);
                break;
            case 5:
                // Full HP is given only if the target is not in state 7 after reset().
                target.reset();
                if (target.getState() != 7) {
                    target.setHp(target.getMaxHp());
                }
                break;
            case 7:
                int sealRoll = StringUtil.random(100);
                // The roll decides whether the flee succeeds; a failed roll always
                // clears the flag.
                if (sealRoll < skill.getInterval()) {
                    ((Role) source).setFleeSucceeded(true);
                    break;
                }
                ((Role) source).setFleeSucceeded(false);
                break;
            default:
                break;
        }
    }

    public final void applySkillToAll(Entity source, Entity[] targets) {
        SpellLevel skill = source.getSkillData();
        // The skill kind is read once and applied to every non-null target; this method has no
        // case 7 and handles statusId 15 where the single-target path handles 16.
        int originalLoc = skill.getCols();
        for (int i = 0; i < targets.length; ++i) {
            if (targets[i] == null) continue;
            targets[i].setCriticalHit(false);
            switch (originalLoc) {
                case 1: 
                    if (targets[i].getState() != 7) {
                        int shieldVal = targets[i].getMaxHp() * skill.getCount() / 100;
                        targets[i].setWeight(shieldVal);
                        targets[i].addHp(shieldVal);
                    }
                    break;
                case 2: 
                    int heldPenalty = targets[i].getAgilityPenalty();
                    if (skill.getStatusId() == 1) {
                        targets[i].setAgilityPenalty(targets[i].getAgility() * skill.getInterval() / 100);
                    } else if (skill.getStatusId() == 8) {
                        int lootRoll = StringUtil.random(100);
                        // The flag is checked before the roll; a success fills drop arrays sized
                        // to targets, with each slot matching the target at the same index. With
                        // three targets, a success on the first sets the flag, the second clears
                        // it and the third rolls again, replacing the arrays and the gold total.
                        if (!((Role) source).isStealSucceeded()) {
                            if (lootRoll < skill.getInterval()) {
                                ((Role) source).setStealSucceeded(true);
                                this.owner.itemDrops = new int[targets.length];
                                this.owner.equipDrops = new int[targets.length];
                                this.owner.goldEarned = 0;
                                for (int j = 0; j < targets.length; ++j) {
                                    if (targets[j] == null) continue;
                                    int dropRoll = StringUtil.random(100);
                                    if (dropRoll < ((BattleUnit) targets[j]).getItemDropChance()) {
                                        this.owner.itemDrops[j] = ((BattleUnit) targets[j]).getItemDrop();
                                        ((BattleUnit) targets[j]).clearItemDropChance(0);
                                        continue;
                                    }
                                    int equipRoll = StringUtil.random(100);
                                    if (equipRoll < ((BattleUnit) targets[j]).getEquipDropChance()) {
                                        this.owner.equipDrops[j] = ((BattleUnit) targets[j]).getEquipDrop();
                                        ((BattleUnit) targets[j]).clearEquipDropChance(0);
                                        continue;
                                    }
                                    this.owner.goldEarned += ((BattleUnit) targets[j]).getGoldReward();
                                }
                            }
                        } else {
                            ((Role) source).setStealSucceeded(false);
                        }
                    }
                    // The damage formula is the one used by applySkill, so the statusId 1 penalty
                    // counts here too before it is restored.
                    int damage = source.getLuck() + source.getAttackSum() * skill.getCount() / 100 - targets[i].getAgilityWithEvasion();
                    if (skill.getStatusId() == 1) {
                        targets[i].setAgilityPenalty(heldPenalty);
                    }
                    if (targets[i].isSelectable()) {
                        damage = 1;
                    }
                    if (skill.getStatusId() == 15) {
                        // StatusId 15 leaves each target at one percent of max HP and MP; with max HP
                        // 500 and HP 400, damage is 395.
                        damage = targets[i].getHp() - targets[i].getMaxHp() / 100;
                        targets[i].addMp(-(targets[i].getMp() - targets[i].getMaxMp() / 100));
                    }
                    if (damage <= 0) {
                        damage = 1;
                    }
                    // The heal-or-damage split and state 3 follow the single-target path.
                    if (targets[i].isEnabled()) {
                        targets[i].setWeight(damage);
                        targets[i].addHp(damage);
                    } else {
                        targets[i].setPoison(-damage);
                        targets[i].addHp(-damage);
                        targets[i].setState(3);
                    }
                    applyBuffEffect(targets[i], skill);
                    break;
                case 3: 
                    if (targets[i].getState() == 7) {
                        targets[i].setState(0);
                    }
                    // As in applySkill, a target in state 7 is revived before getting count
                    // percent of its max HP and max MP.
                    int hpHeal = targets[i].getMaxHp() * skill.getCount() / 100;
                    int mpHeal = targets[i].getMaxMp() * skill.getCount() / 100;
                    targets[i].addHp(hpHeal);
                    targets[i].addMp(mpHeal);
                    break;
                case 4: 
                    applyBuffEffect(targets[i], skill);
                    break;
                case 5: 
                    targets[i].reset();
                    if (targets[i].getState() != 7) {
                        targets[i].setHp(targets[i].getMaxHp());
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Fatigue is always reset; statusIds 0 and 1 never add a status entry.
     */
    private void applyBuffEffect(Entity target, SpellLevel skill) {
        // Fatigue is set to the statusId later only when an entry is added, so a failed roll
        // leaves it at 0.
        target.setFatigue(0);
        if (skill.getStatusId() != 1 && skill.getStatusId() != 0) {
            int chance = StringUtil.random(100);
            // With interval 40, only rolls below 40 add the entry; otherwise the target's stats
            // stay as they are.
            if (chance < skill.getInterval()) {
                // The entry is stored under the statusId, so the later tick and clear steps use
                // the same id.
                target.addEntry(skill.getStatusId(), skill.getRows(), skill.getCount());
                // These are the same objects under other names, not copies.
                SpellLevel skillCopy = skill;
                Entity targetCopy = target;
                int skillType = skillCopy.getStatusId();
                int value = skillCopy.getCount();
                targetCopy.setFatigue(skillType);
                switch (skillType) {
                    case 2: {
                        // Ids 2 and 3 copy the target's poison value into the stores that
                        // tickStatus divides on each pass.
                        targetCopy.setCritical(targetCopy.getPoisonValue());
                        break;
                    }
                    case 3: {
                        targetCopy.setDodge(targetCopy.getPoisonValue());
                        break;
                    }
                    case 4: {
                        // Percent modifiers come from the base stat: with attack 80 and count 25
                        // the bonus is 20.
                        targetCopy.setAttackBonus(targetCopy.getAttack() * value / 100);
                        break;
                    }
                    case 5: {
                        targetCopy.setAttackPenalty(targetCopy.getAttack() * value / 100);
                        break;
                    }
                    case 6: {
                        targetCopy.setAgilityBonus(targetCopy.getAgility() * value / 100);
                        break;
                    }
                    case 7: {
                        targetCopy.setAgilityPenalty(targetCopy.getAgility() * value / 100);
                        break;
                    }
                    case 9: {
                        // The target stays paused until tickStun clears its id 9 entry and calls
                        // resume().
                        targetCopy.pause();
                        break;
                    }
                    case 10: {
                        targetCopy.setStaminaBonus(targetCopy.getStamina() * value / 100);
                        break;
                    }
                    case 11: {
                        targetCopy.setStaminaPenalty(targetCopy.getStamina() * value / 100);
                        break;
                    }
                    case 12: {
                        targetCopy.setVisible(false);
                        break;
                    }
                    case 13: {
                        // Id 13 always takes 20 percent off stamina, agility and attack, whatever
                        // the skill's count.
                        targetCopy.setStaminaPenalty(targetCopy.getStamina() * 20 / 100);
                        targetCopy.setAgilityPenalty(targetCopy.getAgility() * 20 / 100);
                        targetCopy.setAttackPenalty(targetCopy.getAttack() * 20 / 100);
                        break;
                    }
                    case 14: {
                        targetCopy.setSelectable(true);
                        break;
                    }
                    case 17: {
                        // Turns on the enabled flag that makes attackTarget and the skill damage
                        // paths heal the target; ids without a case, such as 8, 15 and 16, add an
                        // entry and set fatigue but change no stat.
                        targetCopy.setEnabled(true);
                    }
                }
            }
        }
    }

    public final void tickStatus(Entity entity) {
        // When no enemy with HP above 0 is left, the critical and dodge stores are zeroed, so id 2
        // and 3 entries add 0.
        boolean anyAlive = false;
        for (int i = 0; i < this.owner.enemies.length; ++i) {
            if (this.owner.enemies[i] == null || this.owner.enemies[i].getHp() <= 0) continue;
            anyAlive = true;
        }
        if (!anyAlive) {
            entity.setCritical(0);
            entity.setDodge(0);
        }
        int step = 0;
        // getCount() is read on every pass because removing an entry shrinks the list; the index
        // moves forward only for kept entries.
        while (step < entity.getCount()) {
            if (entity.getValue(step) >= 1) {
                switch (entity.getId(step)) {
                    case 2: {
                        // With a stored value of 60, an id 2 entry at 2 adds 60 / 4 = 15, and at 1
                        // it adds 20; id 3 divides by one less, giving 20 and then 30.
                        int dmg = entity.getCritical() / (2 + entity.getValue(step));
                        entity.setPoison(dmg);
                        entity.addHp(dmg);
                        break;
                    }
                    case 3: {
                        int dmg = entity.getDodge() / (1 + entity.getValue(step));
                        entity.setPoison(dmg);
                        entity.addHp(dmg);
                    }
                }
                // Only kind 2 entities are moved to state 8 when a tick brings HP to 0 or below.
                if (entity.kind == 2 && entity.getHp() <= 0) {
                    entity.setState(8);
                }
                // An entry at 2 ticks twice and is cleared on the third call, once its value is
                // below 1.
                entity.decrementValue(step, 1);
                ++step;
                continue;
            }
            // the entry is removed, so the same index is checked again
            SkillEffects.clearStatus(entity, step);
        }
    }

    /**
     * Looks only at id 9 entries; with value 3, two calls bring it down to 1 and the third clears
     * it and resumes the entity.
     */
    public final void tickStun(Entity entity) {
        for (int i = 0; i < entity.getCount(); ++i) {
            if (entity.getId(i) != 9) continue;
            if (entity.getValue(i) > 1) {
                entity.decrementValue(i, 1);
                continue;
            }
            // The index is stepped back because the entry after the removed one shifts into its
            // slot.
            SkillEffects.clearStatus(entity, i--);
        }
    }

    private static void clearStatus(Entity entity, int idx) {
        // Each case undoes the modifier applyBuffEffect set for that id, and the entry is removed
        // even for ids with no case.
        switch (entity.getId(idx)) {
            case 2: {
                entity.setCritical(0);
                break;
            }
            case 3: {
                entity.setDodge(0);
                break;
            }
            case 4: {
                entity.setAttackBonus(0);
                break;
            }
            case 5: {
                entity.setAttackPenalty(0);
                break;
            }
            case 6: {
                entity.setAgilityBonus(0);
                break;
            }
            case 7: {
                entity.setAgilityPenalty(0);
                break;
            }
            case 9: {
                entity.resume();
                break;
            }
            case 10: {
                entity.setStaminaBonus(0);
                break;
            }
            case 11: {
                entity.setStaminaPenalty(0);
                break;
            }
            case 12: {
                entity.setVisible(true);
                break;
            }
            case 13: {
                entity.setStaminaPenalty(0);
                entity.setAgilityPenalty(0);
                entity.setAttackPenalty(0);
                break;
            }
            case 14: {
                entity.setSelectable(false);
                break;
            }
            case 17: {
                entity.setEnabled(false);
            }
        }
        entity.removeAt(idx);
    }

    /**
     * Gives display names for ids 2 to 7 and 9 to 13; any other id, including 8, 14 and 17,
     * returns null.
     */
    public static String getStatusName(int statusId) {
        String statusName = null;
        switch (statusId) {
            case 2: {
                statusName = "\u5931\u8840";
                break;
            }
            case 3: {
                statusName = "\u4e2d\u6bd2";
                break;
            }
            case 4: {
                statusName = "\u653b\u51fb\u4e0a\u5347";
                break;
            }
            case 5: {
                statusName = "\u653b\u51fb\u4e0b\u964d";
                break;
            }
            case 6: {
                statusName = "\u9632\u5fa1\u4e0a\u5347";
                break;
            }
            case 7: {
                statusName = "\u9632\u5fa1\u4e0b\u964d";
                break;
            }
            case 9: {
                statusName = "\u4e2d\u4e86\u5b9a\u8eab";
                break;
            }
            case 10: {
                statusName = "\u901f\u5ea6\u4e0a\u5347";
                break;
            }
            case 11: {
                statusName = "\u901f\u5ea6\u4e0b\u964d";
                break;
            }
            case 12: {
                statusName = "\u7981\u9b54";
                break;
            }
            case 13: {
                statusName = "\u5168\u72b6\u6001\u4e0b\u964d";
            }
        }
        return statusName;
    }
}
