package app.stats;

/**
 * A hero's spell ids: each id at most once, in the order they were added.
 */
public final class IdSet {

    private int[] ids = new int[0];

    public final void add(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return;
            }
        }
        int[] temp = ids;
        ids = new int[temp.length + 1];
        System.arraycopy(temp, 0, ids, 0, temp.length);
        ids[temp.length] = id;
    }

    public final void remove(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                int[] temp = ids;
                ids = new int[temp.length - 1];
                System.arraycopy(temp, 0, ids, 0, i);
                System.arraycopy(temp, i + 1, ids, i, ids.length - i);
                return;
            }
        }
    }

    /**
     * Returns the live array; it is replaced on the next change.
     */
    public final int[] toArray() {
        return ids;
    }
}
