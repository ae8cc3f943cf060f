package vm;

import java.util.Arrays;

/**
 * A growable memory of long cells, used for a frame's locals and for the heap. A cell that was
 * never set reads 0.
 */
class Buffer {
    private long[] cells = new long[16];
    private int size = 0;

    /** The value at index, 0 for a cell that was never set, also past the end. */
    long get(int index) {
        return index < size ? cells[index] : 0;
    }

    /** Stores value at index, growing the buffer to cover index; a gap reads 0. */
    void set(int index, long value) {
        if (index >= cells.length) {
            cells = Arrays.copyOf(cells, Math.max(index + 1, 2 * cells.length));
        }
        cells[index] = value;
        size = Math.max(size, index + 1);
    }

    /** One past the highest cell set. */
    int size() {
        return size;
    }
}
