/**
 * Maps non-null keys to non-null values by separate chaining. Each bucket holds a singly linked
 * chain of ListNode entries, and put, get and remove all pick the bucket from the sign-cleared
 * hash, reduced by mask or by modulo. Each node keeps its key's hash, so rehash can move nodes
 * into a larger table without calling hashCode again. put checks count against the load limit
 * before each insertion, so the table grows before it overfills.
 */
public final class CustomHashMap {

    private final int loadFactor;
    private ListNode[] buckets;
    /**
     * Masking with length - 1 gives the same index as modulo only for power-of-two lengths; rehash
     * keeps such a table a power of two by doubling it.
     */
    private final boolean powerOfTwo;
    /**
     * Changes only when a node is linked or unlinked, never when a value is replaced.
     */
    private int count;

    public CustomHashMap() {
        this(16, 75);
    }

    private CustomHashMap(int initialCapacity, int maxLoad) {
        int power;
        // Doubles power from 1 while it is below 21: 1, 2, 4, 8, 16, 32. power ends at 32, so
        // powerOfTwo is false and indexes use modulo.
        for (power = 1; 21 > power; power <<= 1) ;
        this.powerOfTwo = power == 21;
        this.buckets = new ListNode[21];
        this.loadFactor = 75;
    }


    public final Object put(Object key, Object value) {
        if (key == null || value == null) {
            throw new IllegalArgumentException(
                    "HashMap cannot accept null key [" + key + "] or value [" + value + "].");
        }

        // Runs before the key lookup, so a put that only replaces a value can also grow the table.
        // With 21 buckets, count 15 gives 1500 / 21 = 71 and no growth, while count 16 gives 1600
        // / 21 = 76 > 75, so the 17th entry goes into 41 buckets.
        if (count * 100 / buckets.length > loadFactor) {
            rehash();
        }


        int hashCode = key.hashCode();
        // Clearing the sign bit keeps the index non-negative, because % keeps the sign of a
        // negative hash; hash -1 gives 2147483647 % 21 = 1. get, remove and rehash must use this
        // same formula, or lookups scan the wrong bucket.
        final int i = powerOfTwo ?
                (hashCode & 0x7FFFFFFF) & (buckets.length - 1) :
                (hashCode & 0x7FFFFFFF) % buckets.length;

        ListNode node;
        if ((node = buckets[i]) == null) {
            buckets[i] = new ListNode(hashCode, key, value);
            count++;
            return null;
        }

        ListNode prev;
        // A key equal to a stored one has its value replaced and the old value returned; otherwise
        // prev ends on the tail for the append below.
        do {
            if (node.key.equals(key)) {
                Object old = node.value;
                node.value = value;
                return old;
            }
            prev = node;
        } while ((node = node.next) != null);

        // No item in the chain has the same key, add to the tail
        prev.next = new ListNode(hashCode, key, value);
        count++;
        return null;
    }


    public final Object get(Object key) {
        if (key == null) throw new IllegalArgumentException();
        final int i = powerOfTwo ?
                (key.hashCode() & 0x7FFFFFFF) & (buckets.length - 1) :
                (key.hashCode() & 0x7FFFFFFF) % buckets.length;
        ListNode node;
        if ((node = buckets[i]) == null) {
            return null;
        }

        do {
            if (node.key.equals(key)) {
                return node.value;
            }
        } while ((node = node.next) != null);

        return null;
    }


    public final Object remove(Object key) {
        if (key == null) throw new IllegalArgumentException();
        final int i = powerOfTwo ?
                (key.hashCode() & 0x7FFFFFFF) & (buckets.length - 1) :
                (key.hashCode() & 0x7FFFFFFF) % buckets.length;
        ListNode node;
        if ((node = buckets[i]) == null) {
            return null;
        }

        // prev stays null while node is the chain head, which tells the unlink step whether to
        // rewrite the bucket slot or the previous node's link.
        ListNode prev = null;
        do {
            if (node.key.equals(key)) {
                if (prev == null) {// The node is the head of bucket, remove current and put the next behind the head.
                    buckets[i] = node.next;
                } else {
                    prev.next = node.next;// Remove current, and attach next after prev
                }

                count--;
                return node.value;// Found
            }

            prev = node;
        } while ((node = node.next) != null);

        return null;// Nothing to remove
    }

    public final boolean isEmpty() {
        if (count == 0) return true;
        return false;
    }


    public final int size() {
        return count;
    }


    /**
     * Keys come out in bucket order, then chain order, so the order changes after a rehash.
     */
    public final Object[] keys() {
        final Object[] result = new Object[count];
        int index = 0;
        for (int x = 0; x < buckets.length; x++) {
            ListNode node = buckets[x];
            while (node != null) {
                result[index++] = node.key;
                node = node.next;
            }
        }

        return result;
    }


    public final String toString() {
        // Prints only the values, one per line; count * 23 is just the buffer's starting capacity.
        StringBuffer buf = new StringBuffer(count * 23).append(super.toString()).append("{\n");
        final Object[] values = new Object[count];
        int index = 0;
        for (int x = 0; x < buckets.length; x++) {
            ListNode node = buckets[x];
            while (node != null) {
                values[index++] = node.value;
                node = node.next;
            }
        }

        for (int i = 0; i < values.length; i++) {
            buf.append(values[i]);
            buf.append('\n');
        }

        buf.append('}');
        return buf.toString();
    }

    private void rehash() {
        int newHashTableSize;

        if (powerOfTwo) {
            newHashTableSize = buckets.length << 1;
        } else {
            // A table of 21 grows to 41, then to 81.
            newHashTableSize = (buckets.length << 1) - 1;
        }

        final ListNode[] newBuckets = new ListNode[newHashTableSize];

        for (int x = 0; x < buckets.length; x++) {
            ListNode node = buckets[x];
            while (node != null) {
                final int i = powerOfTwo ?
                        (node.hash & 0x7FFFFFFF) & (newBuckets.length - 1) :
                        (node.hash & 0x7FFFFFFF) % newBuckets.length;

                ListNode bucket;
                if ((bucket = newBuckets[i]) == null) {
                    newBuckets[i] = node;
                } else {
                    // Appending at the tail keeps the nodes that share a new bucket in their old
                    // relative order.
                    while (bucket.next != null) {
                        bucket = bucket.next;// Now bucket is tail node
                    }
                    bucket.next = node;
                }

                // next must be read before it is cleared, since node still links into the old
                // chain; clearing it makes the moved node the tail of its new chain.
                ListNode next = node.next;
                node.next = null;
                node = next;
            }
        }

        buckets = newBuckets;
    }

}
