package app.stats;

import app.menu.TextTable;

/**
 * Item record and lookups over /gamedb/physic.db, and quest-item lookups over /gamedb/task.db.
 * physic.db columns: 0 id | 1 name | 2 kind (effect, see Role.applyEffect; 9 whole party) | 3 category (2 free action, 3 charge item, not sellable, else 0) | 4 power (% of max) | 5 rate (flat amount) | 6 note | 7 price
 * task.db columns: 0 id | 1 title | 2 description | 3 price
 */
public final class PhysicData {

    private static final String PHYSIC = "/gamedb/physic.db";
    private static final String TASK = "/gamedb/task.db";

    private String name;
    private int group;
    private int power;
    private int rate;

    public final void load(int id) {
        name = lookupText(PHYSIC, id, 1);
        group = lookupInt(PHYSIC, id, 2);
        power = lookupInt(PHYSIC, id, 4);
        rate = lookupInt(PHYSIC, id, 5);
    }

    public final String getName() { return name; }
    public final int getGroup() { return group; }
    public final int getPower() { return power; }
    public final int getRate() { return rate; }

    public static String lookupPhysicName(int id) { return lookupText(PHYSIC, id, 1); }

    public static int lookupPhysicKind(int id) { return lookupInt(PHYSIC, id, 2); }

    /** 2 free action (the hero may act again), 3 charge item (not sellable), else 0. */
    public static int lookupPhysicCategory(int id) { return lookupInt(PHYSIC, id, 3); }

    public static String lookupPhysicNote(int id) { return lookupText(PHYSIC, id, 6); }

    /** The price. */
    public static int lookupPhysicPrice(int id) { return lookupInt(PHYSIC, id, 7); }

    public static String lookupTaskTitle(int id) { return lookupText(TASK, id, 1); }

    public static String lookupTaskDescription(int id) { return lookupText(TASK, id, 2); }

    /** The price. */
    public static int lookupTaskPrice(int id) { return lookupInt(TASK, id, 3); }

    /**
     * "" when the id has no row.
     */
    private static String lookupText(String path, int id, int column) {
        String text = TextTable.lookupText(path, String.valueOf(id), column);
        return text != null ? text : "";
    }

    /**
     * -1 when the id has no row.
     */
    private static int lookupInt(String path, int id, int column) {
        String text = TextTable.lookupText(path, String.valueOf(id), column);
        return text != null ? Integer.parseInt(text.trim()) : -1;
    }
}
