/**
 * Append-only growable array that rejects null; when full, add copies the elements into a larger
 * array before storing at index size.
 */
public final class ObjectList {
    Object[] elements = new Object[10];
    int size;
    private int growthPercent = 75;

    private ObjectList(int initialCapacity, int capacityIncrement) {
    }
    public ObjectList() {
        this(10, 75);
    }

    public final void add(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("ArrayList cannot contain null.");
        }
        if (size >= elements.length) {
            // The integer percentage rounds down, so with growthPercent 75 a full 10-slot array
            // grows by 7 to 17 slots.
            int increase = elements.length * growthPercent / 100;
            int newsize = elements.length + increase;
            // A length small enough for the increase to round to zero still gains one slot.
            if (newsize == elements.length) {
                newsize++;
            }
            Object[] n = new Object[newsize];
            System.arraycopy(elements, 0, n, 0, size);
            elements = n;
        }
        elements[size++] = o;
    }
}
