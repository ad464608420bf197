/*
 * Keeps two separate tallies that map integer keys to counts, each stored as parallel key and
 * count arrays with a running total. The main table keeps keys in first-insertion order. The
 * second table keeps its keys in ascending order. Each add call merges into an existing entry or
 * appends a new one, and each subtract call removes an entry once its count reaches zero or below.
 * Readers get the live arrays, and keyNames turns the second table's keys into names by loading a
 * PhysicData for each key.
 */
package app.stats;

import app.menu.GraphicsUtil;

public final class CountTable
{
    /**
     * Second table: keys ascending and unique, aligned by index with secondCounts.
     */
    private int[] secondKeys = new int[0];
    /**
     * Sum of counts passed to addSecond, minus counts passed to subtractSecond for keys that were
     * present.
     */
    private int secondTotal;
    private int[] secondCounts = new int[0];
    /**
     * Main table: keys in first-insertion order, aligned by index with counts, each key appearing
     * once because add merges repeats.
     */
    private int[] keys = new int[0];
    private int total;
    private int[] counts = new int[0];
    public CountTable()
    {
    }
    public final void clear()
    {
        secondKeys = new int[0];
        secondCounts = new int[0];
        keys = new int[0];
        counts = new int[0];
        secondTotal = 0;
        total = 0;
    }
    /**
     * Returns the live array, not a copy. The field is replaced when an entry is removed, so a
     * reference held from before then no longer reflects the table.
     */
    public final int[] getKeys()
    {
        return keys;
    }
    public final int[] getCounts()
    {
        return counts;
    }
    /**
     * Linear search. An absent key reads as 0, the same as a key removed after falling to zero.
     */
    public final int countOf(int key)
    {
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == key)
                return counts[i];
        }
        
        return 0;
    }
    public final int size()
    {
        return keys.length;
    }
    /**
     * Adds to the total first, then merges into an existing entry or appends a new one. A negative
     * count lowers an existing entry but never removes it.
     */
    public final void add(int key, int count)
    {
        total += count;
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == key)
            {
                counts[i] += count;
                return;
            }
        }
        
        // The new key goes in the last slot of the array growArray returns. counts is rebuilt one
        // longer to stay aligned, and its fresh last slot starts at 0, so += count just sets it.
        keys = GraphicsUtil.growArray(keys, 1);
        keys[keys.length - 1] = key;
        int[] temp = counts;
        counts = new int[keys.length];
        for (int i = 0; i < temp.length; i++)
            counts[i] = temp[i];
        
        counts[counts.length - 1] += count;
    }
    /**
     * Does nothing for an absent key. For a present key, total falls by the full count even when
     * that takes the entry below zero and the entry is removed.
     */
    public final void subtract(int key, int count)
    {
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == key)
            {
                counts[i] -= count;
                total -= count;
                if (counts[i] <= 0)
                {
                    // Copies everything before k, then shifts everything after it down one place.
                    // For example, removing 7 at k=1 from [4,7,9] gives [4,9].
                    int k = i;
                    int[] keys2;
                    if ((keys2 = keys).length > 0)
                    {
                        keys = null;
                        keys = new int[keys2.length - 1];
                        for (int j = 0; j < k; j++)
                            keys[j] = keys2[j];
                        
                        for (int j = k; j < keys.length; j++)
                            keys[j] = keys2[j + 1];
                        
                    }
                    
                    // counts is shrunk the same way so both arrays keep one length and one
                    // indexing.
                    int[] temp = counts;
                    counts = new int[keys.length];
                    for (int j = 0; j < i; j++)
                        counts[j] = temp[j];
                    
                    for (int j = i; j < counts.length; j++)
                        counts[j] = temp[j + 1];
                    
                }
                // Keys are unique, so the search stops at the first match.
                break;
            }
        }
    }
    /**
     * Same merge-or-append as add, but a newly appended key is then moved to its sorted place.
     */
    public final void addSecond(int key, int count)
    {
        secondTotal += count;
        for (int i = 0; i < secondKeys.length; i++)
        {
            if (secondKeys[i] == key)
            {
                secondCounts[i] += count;
                return;
            }
        }
        int newKey = key;
        int[] oldKeys;
        System.arraycopy(oldKeys = secondKeys, 0, secondKeys = new int[oldKeys.length + 1], 0, oldKeys.length);
        secondKeys[secondKeys.length - 1] = newKey;
        int[] temp = secondCounts;
        secondCounts = new int[secondKeys.length];
        for (int i = 0; i < temp.length; i++)
            secondCounts[i] = temp[i];
        
        secondCounts[secondCounts.length - 1] += count;
        // move the appended entry so that secondKeys stays in ascending order
        int lastKey = secondKeys[secondKeys.length - 1];
        // Finds the first existing key greater than the new one, and -1 means the new key is
        // largest and stays last. For example, [2,5,9] with 7 appended is [2,5,9,7], insertAt is
        // 2, and the shift gives [2,5,7,9] with the counts moved alongside.
        int insertAt = -1;
        for (int i = 0; i < secondKeys.length - 1; i++)
        {
            if (lastKey < secondKeys[i])
            {
                insertAt = i;
                break;
            }
        }
        
        if (insertAt != -1)
        {
            int lastCount = secondCounts[secondCounts.length - 1];
            for (int j = secondKeys.length - 1; j > insertAt; j--)
            {
                secondKeys[j] = secondKeys[j - 1];
                secondCounts[j] = secondCounts[j - 1];
            }
            
            secondKeys[insertAt] = lastKey;
            secondCounts[insertAt] = lastCount;
        }
    }
    /**
     * Mirrors subtract for the second table. Shifting down after a removal keeps the remaining
     * keys ascending.
     */
    public final void subtractSecond(int key, int count)
    {
        for (int i = 0; i < secondKeys.length; i++)
        {
            if (secondKeys[i] == key)
            {
                secondCounts[i] -= count;
                secondTotal -= count;
                if (secondCounts[i] <= 0)
                {
                    int k = i;
                    int[] keys2;
                    if ((keys2 = secondKeys).length > 0)
                    {
                        secondKeys = null;
                        secondKeys = new int[keys2.length - 1];
                        for (int j = 0; j < k; j++)
                            secondKeys[j] = keys2[j];
                        
                        for (int j = k; j < secondKeys.length; j++)
                            secondKeys[j] = keys2[j + 1];
                        
                    }
                    int[] temp = secondCounts;
                    secondCounts = new int[secondKeys.length];
                    for (int j = 0; j < i; j++)
                        secondCounts[j] = temp[j];
                    
                    for (int j = i; j < secondCounts.length; j++)
                        secondCounts[j] = temp[j + 1];
                    
                }
                break;
            }
        }
    }
    public final int secondCountOf(int key)
    {
        for (int i = 0; i < secondKeys.length; i++)
        {
            if (secondKeys[i] == key)
                return secondCounts[i];
        }
        
        return 0;
    }
    public final int secondSize()
    {
        return secondKeys.length;
    }
    /**
     * Gives one name per second-table key, in ascending key order, loading a fresh PhysicData for
     * each key.
     */
    public final String[] keyNames()
    {
        String[] names = new String[secondKeys.length];
        for (int i = 0; i < secondKeys.length; i++)
        {
            PhysicData data;
            (data = new PhysicData()).load(secondKeys[i]);
            names[i] = data.getName();
        }
        return names;
    }
    /**
     * Returns the live array, as getKeys does.
     */
    public final int[] getSecondKeys()
    {
        return secondKeys;
    }
    public final int[] getSecondCounts()
    {
        return secondCounts;
    }
}
