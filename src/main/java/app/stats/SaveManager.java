/*
 * Saves and loads the game in three slots, each a record named saveName plus the slot number, plus
 * one label record named rmsName. The constructor reads the labels once; saveToSlot writes the
 * whole game state and then rewrites the label record; loadSlot reads a slot back over the shared
 * MainGame stores and game.roles. The byte layout has no field markers, so writeRole, writeTask
 * and writePairs must match readRole, readTask and the loops in loadSlot field for field and in
 * the same order.
 */
package app.stats;

import RenroNex.RecordStore;
import app.menu.MainGame;
import java.io.IOException;
import tasks.Task;

/**
 * The three save slots. Record rmsName holds the labels the load screens show; record saveName
 * plus the slot holds play time, money, the party, both item tables, the equipment store and the
 * task list. The map is saved apart by MapScene.saveGame.
 */
public final class SaveManager {

    /** The slot last saved or loaded, 3 for none. */
    public int currentSlot = 3;

    /**
     * Supplies the roles array, which saveToSlot writes and loadSlot replaces.
     */
    private MainGame game;

    /**
     * This array and the two below hold one entry per slot, indexed 0 to 2.
     */
    private String[] levelLabels = { "", "", "" };

    private String[] timeLabels = { "", "", "" };

    private String[] names = { "", "", "" };

    public SaveManager(MainGame game) {
        this.game = game;
        RecordStore rs = new RecordStore();
        // If the record cannot be opened, all slots keep empty labels; a read error keeps the
        // labels read so far.
        if (rs.open(MainGame.rmsName, 1)) {
            try {
                for (int i = 0; i < 3; i++) {
                    levelLabels[i] = rs.readString();
                    timeLabels[i] = rs.readString();
                    names[i] = rs.readString();
                }
                rs.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * An empty slot has empty labels.
     */
    public final String[] getLevelLabels() {
        return levelLabels;
    }

    public final String[] getTimeLabels() {
        return timeLabels;
    }

    public final String[] getNames() {
        return names;
    }

    public final String getSlotMapName(int slot) {
        return names[slot];
    }

    public final void saveToSlot(int slot) {
        // Play time is measured from MainGame.startTime; loadSlot moves startTime back by the
        // stored seconds, so play time keeps adding up across saves.
        int seconds = (int) ((System.currentTimeMillis() - MainGame.startTime) / 1000);
        String name = MainGame.saveName + slot;
        // The old record is deleted first, so the slot holds only this save.
        RecordStore.deleteRecord(name);
        RecordStore rs = new RecordStore();
        rs.open(name, 6);
        try {
            rs.writeInt(seconds);
            rs.writeInt(Role.BASE_VALUE);
            for (int i = 0; i < game.roles.length; i++) {
                // One flag per party place, then a role only where the flag is true; loadSlot
                // reads the same flags.
                rs.writeBoolean(game.roles[i] != null);
                if (game.roles[i] != null) {
                    writeRole(rs, game.roles[i]);
                }
            }
            // Each table is stored as its length followed by id and count pairs.
            writePairs(rs, MainGame.itemStore.getKeys(), MainGame.itemStore.getCounts());
            writePairs(rs, MainGame.itemStore.getSecondKeys(), MainGame.itemStore.getSecondCounts());
            writePairs(rs, MainGame.equipStore.getEquipIds(), MainGame.equipStore.getEquipCounts());
            Task[] tasks = MainGame.taskLog.getTasks();
            rs.writeInt(tasks.length);
            for (int i = 0; i < tasks.length; i++) {
                writeTask(rs, tasks[i]);
            }
            rs.close();
        } catch (IOException e) {
        }
        // The labels are updated even when the write above ended in an IOException.
        currentSlot = slot;
        int minutes = seconds / 60;
        // The level label comes from the first party member, so that place must hold a role.
        levelLabels[slot] = "等级" + game.getRoles()[0].getLevel();
        // For example, 3725 seconds give 62 minutes, shown as "1:02".
        timeLabels[slot] = minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60;
        names[slot] = MainGame.mapName;
        // The whole label record is rewritten, all three slots at once.
        writeLabels();
    }

    /**
     * Loads the slot over the current game. A slot never saved changes nothing.
     */
    public final void loadSlot(int slot) {
        RecordStore rs = new RecordStore();
        if (!rs.open(MainGame.saveName + slot, 1)) {
            return;
        }
        try {
            // For example, 120 stored seconds set startTime two minutes before now.
            MainGame.startTime = System.currentTimeMillis() - rs.readInt() * 1000L;
            Role.BASE_VALUE = rs.readInt();
            // A new party of three places replaces the current one; each place reads one flag from
            // the record.
            game.roles = new Role[3];
            for (int i = 0; i < game.roles.length; i++) {
                if (rs.readBoolean()) {
                    game.roles[i] = readRole(rs, i);
                }
            }
            // The store is cleared first so the loaded counts replace the current ones instead of
            // adding to them.
            MainGame.itemStore.clear();
            for (int n = rs.readInt(); n > 0; n--) {
                int key = rs.readInt();
                MainGame.itemStore.add(key, rs.readInt());
            }
            for (int n = rs.readInt(); n > 0; n--) {
                int key = rs.readInt();
                MainGame.itemStore.addSecond(key, rs.readInt());
            }
            MainGame.equipStore.clear();
            for (int n = rs.readInt(); n > 0; n--) {
                int id = rs.readInt();
                MainGame.equipStore.addEquip(id, rs.readInt());
            }
            MainGame.taskLog.clear();
            for (int n = rs.readInt(); n > 0; n--) {
                MainGame.taskLog.saveTask(readTask(rs));
            }
            rs.close();
        } catch (IOException e) {
        }
        // The slot counts as loaded even when reading stopped at an IOException.
        currentSlot = slot;
    }

    private void writeLabels() {
        RecordStore.deleteRecord(MainGame.rmsName);
        RecordStore rs = new RecordStore();
        rs.open(MainGame.rmsName, 6);
        try {
            for (int i = 0; i < 3; i++) {
                rs.writeString(levelLabels[i]);
                rs.writeString(timeLabels[i]);
                rs.writeString(names[i]);
            }
            rs.close();
        } catch (IOException e) {
        }
    }

    /**
     * The keys and counts arrays must have the same length, since only the keys length is stored.
     */
    private static void writePairs(RecordStore rs, int[] keys, int[] counts) throws IOException {
        rs.writeInt(keys.length);
        for (int i = 0; i < keys.length; i++) {
            rs.writeInt(keys[i]);
            rs.writeInt(counts[i]);
        }
    }

    private static void writeRole(RecordStore rs, Role role) throws IOException {
        rs.writeInt(role.getId());
        rs.writeInt(role.getLevel());
        rs.writeInt(role.getMaxHp());
        rs.writeInt(role.getMaxMp());
        rs.writeInt(role.getHp());
        rs.writeInt(role.getMp());
        rs.writeInt(role.getExp());
        rs.writeInt(role.getAttack());
        rs.writeInt(role.getAgility());
        rs.writeInt(role.getLuck());
        rs.writeInt(role.getEvasion());
        rs.writeInt(role.getBlockRate());
        rs.writeInt(role.getAccuracy());
        rs.writeInt(role.getStamina());
        rs.writeInt(role.getLives());
        // No count is written for the slots; readRole reads as many values as the new role's slot
        // array holds.
        int[] slots = role.getEquipSlots();
        for (int i = 0; i < slots.length; i++) {
            rs.writeInt(slots[i]);
        }
        // The deck is written as its size followed by its ids.
        int[] cards = role.getDeck().toArray();
        rs.writeInt(cards.length);
        for (int i = 0; i < cards.length; i++) {
            rs.writeInt(cards[i]);
        }
    }

    /**
     * Reads in the order writeRole writes; the maxima come before hp and mp, which are capped by
     * them.
     */
    private static Role readRole(RecordStore rs, int partySlot) throws IOException {
        Role role = new Role();
        // The id goes through loadRoleInfo first; the stored values set after it take their place.
        role.loadRoleInfo(rs.readInt());
        // The party place is not stored; it is the index the role is read into.
        role.setSlot(partySlot);
        role.setLevel(rs.readInt());
        role.setMaxHp(rs.readInt());
        role.setMaxMp(rs.readInt());
        role.setHp(rs.readInt());
        role.setMp(rs.readInt());
        role.setExp(rs.readInt());
        role.setAttack(rs.readInt());
        role.setAgility(rs.readInt());
        role.setLuck(rs.readInt());
        role.setEvasion(rs.readInt());
        role.setBlock(rs.readInt());
        role.setAccuracy(rs.readInt());
        role.setStamina(rs.readInt());
        role.setLives(rs.readInt());
        // Reads one value per equipment slot of the new role, matching the uncounted list
        // writeRole writes.
        for (int i = 0; i < role.getEquipSlots().length; i++) {
            role.setEquipSlot(i, rs.readInt());
        }
        for (int n = rs.readInt(); n > 0; n--) {
            role.getDeck().add(rs.readInt());
        }
        return role;
    }

    private static void writeTask(RecordStore rs, Task task) throws IOException {
        rs.writeInt(task.getId());
        rs.writeString(task.getName());
        rs.writeString(task.getNpc());
        rs.writeString(task.getHint());
        rs.writeString(task.getDescription());
        rs.writeString(task.getRequirement());
        // The type and the count are packed into one int, for example type 2 with count 5 gives
        // 205; the two can be told apart only while the count is below 100.
        rs.writeInt(task.getType() * 100 + task.getCount());
        rs.writeInt(task.getLevel());
        rs.writeString(task.getReward());
        int[] aim = task.getAim();
        rs.writeInt(aim.length);
        for (int i = 0; i < aim.length; i++) {
            rs.writeInt(aim[i]);
        }
        rs.writeBoolean(task.isFinished());
        rs.writeInt(task.getProgress());
    }

    /**
     * Reads in the order writeTask writes; the need is packed as setNeed takes it.
     */
    private static Task readTask(RecordStore rs) throws IOException {
        Task task = new Task();
        task.setId(rs.readInt());
        task.setName(rs.readString());
        // The strings are read into locals in written order, npc, hint, then description, before
        // setInfo takes them.
        String npc = rs.readString();
        String hint = rs.readString();
        task.setInfo(npc, hint, rs.readString());
        String requirement = rs.readString();
        // The packed type-and-count value from writeTask is passed on unchanged.
        int need = rs.readInt();
        int level = rs.readInt();
        task.setNeed(requirement, need, level, rs.readString());
        // The aim length is read first, then that many ids.
        int[] aim = new int[rs.readInt()];
        for (int i = 0; i < aim.length; i++) {
            aim[i] = rs.readInt();
        }
        task.setAim(aim);
        task.setFinished(rs.readBoolean());
        task.setProgress(rs.readInt());
        return task;
    }
}
