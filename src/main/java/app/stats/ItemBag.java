/*
 * Keeps equipment as two parallel arrays, ids and counts, where counts[i] belongs to ids[i].
 * Adding an unseen id appends to both arrays through grow, and a removal that brings a count to
 * zero or below takes the entry out of both through cut. Adding to an id already held changes its
 * count in place. The per-slot views are built fresh on each call by asking EquipData for the slot
 * of every held id.
 */
package app.stats;

/**
 * The equipment store: equipment ids with their counts, in the order first added. An entry whose
 * count falls to zero or below is dropped. The per-slot views filter by EquipData.lookupSlot.
 */
public final class ItemBag {

    /**
     * Parallel to counts: each method changes both arrays at the same index, so their lengths
     * always match.
     */
    private int[] ids = new int[0];
    private int[] counts = new int[0];

    public final void clear() {
        ids = new int[0];
        counts = new int[0];
    }

    public final void addEquip(int id, int count) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                // A held id only has its count changed here, even by a negative count; only remove
                // takes an entry out.
                counts[i] += count;
                return;
            }
        }
        ids = grow(ids, id);
        counts = grow(counts, count);
    }

    public final void remove(int id, int count) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                counts[i] -= count;
                // For example, count 2 with remove(id, 3) gives -1, and the entry is dropped
                // rather than kept at a negative count.
                if (counts[i] <= 0) {
                    ids = cut(ids, i);
                    counts = cut(counts, i);
                }
                return;
            }
        }
    }

    public final int countOf(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return counts[i];
            }
        }
        return 0;
    }

    /**
     * The live arrays; they are replaced when an entry is added or dropped, but in-place count
     * changes show through.
     */
    public final int[] getEquipIds() {
        return ids;
    }

    public final int[] getEquipCounts() {
        return counts;
    }

    public final int[] getEquipIds(int slot) {
        return inSlot(ids, slot);
    }

    /**
     * Parallel to getEquipIds(slot).
     */
    public final int[] getEquipCounts(int slot) {
        return inSlot(counts, slot);
    }

    /**
     * For example, if lookupSlot gives 0, 1 and 0 for held ids 5, 9 and 12, slot 0 yields {5, 12}
     * from ids, or their two counts from counts. An id without a row has slot -1.
     */
    private int[] inSlot(int[] values, int slot) {
        int[] result = new int[0];
        for (int i = 0; i < ids.length; i++) {
            if (EquipData.lookupSlot(ids[i]) == slot) {
                result = grow(result, values[i]);
            }
        }
        return result;
    }

    private static int[] grow(int[] a, int value) {
        int[] b = new int[a.length + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        b[a.length] = value;
        return b;
    }

    /**
     * For example, {4, 7, 9} with index 1 copies 4, then 9, giving {4, 9}.
     */
    private static int[] cut(int[] a, int index) {
        int[] b = new int[a.length - 1];
        System.arraycopy(a, 0, b, 0, index);
        System.arraycopy(a, index + 1, b, index, b.length - index);
        return b;
    }
}
