package app.stats;

import RenroNex.StringUtil;
import app.menu.TextTable;

/**
 * Equipment record and lookups over /gamedb/equip.db.
 * equip.db columns: 0 id | 1 name | 2 slot (0 weapon, 1-4) | 3 price | 4 class (id%100 of a hero, a tier, or 5 for all) | 5 required level | 6 flag (6 never dropped, 7 not sellable, else 0) | 7 maxHp | 8 maxMp | 9 attack | 10 agility | 11 luck | 12 evasion | 13 block | 14 stamina | 15 spell ids separated by ',' (0 none) | 16 description
 */
public final class EquipData {

    private static final String DB = "/gamedb/equip.db";

    private int hpBonus;
    private int mpBonus;
    private int attackBonus;
    private int agilityBonus;
    private int luckBonus;
    private int evasionBonus;
    private int blockBonus;
    private int staminaBonus;
    private int[] cardIds;

    public final void load(int id) {
        hpBonus = lookupInt(id, 7);
        mpBonus = lookupInt(id, 8);
        attackBonus = lookupInt(id, 9);
        agilityBonus = lookupInt(id, 10);
        luckBonus = lookupInt(id, 11);
        evasionBonus = lookupInt(id, 12);
        blockBonus = lookupInt(id, 13);
        staminaBonus = lookupInt(id, 14);
        String[] parts = StringUtil.split(lookupText(id, 15), ',');
        int n = 0;
        int[] temp = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int card = Integer.parseInt(parts[i].trim());
            if (card > 0) {
                temp[n++] = card;
            }
        }
        cardIds = new int[n];
        System.arraycopy(temp, 0, cardIds, 0, n);
    }

    public final int getHpBonus() { return hpBonus; }
    public final int getMpBonus() { return mpBonus; }
    public final int getAttackBonus() { return attackBonus; }
    public final int getAgilityBonus() { return agilityBonus; }
    public final int getLuckBonus() { return luckBonus; }
    public final int getEvasionBonus() { return evasionBonus; }
    public final int getBlockBonus() { return blockBonus; }
    public final int getStaminaBonus() { return staminaBonus; }
    public final int[] getCardIds() { return cardIds; }

    public static String lookupName(int id) { return lookupText(id, 1); }

    /**
     * The equipment slot 0-4 (0 is the weapon), or -1 when the id is not equipment.
     */
    public static int lookupSlot(int id) { return lookupInt(id, 2); }

    /** The price. */
    public static int lookupPrice(int id) { return lookupInt(id, 3); }

    public static int lookupClass(int id) { return lookupInt(id, 4); }

    /** The lowest hero level that may wear it. */
    public static int lookupRequiredLevel(int id) { return lookupInt(id, 5); }

    public static int lookupRestriction(int id) { return lookupInt(id, 6); }

    public static String lookupDescription(int id) { return lookupText(id, 16); }

    /**
     * "" when the id has no row.
     */
    private static String lookupText(int id, int column) {
        String text = TextTable.lookupText(DB, String.valueOf(id), column);
        return text != null ? text : "";
    }

    /**
     * -1 when the id has no row.
     */
    private static int lookupInt(int id, int column) {
        String text = TextTable.lookupText(DB, String.valueOf(id), column);
        return text != null ? Integer.parseInt(text.trim()) : -1;
    }
}
