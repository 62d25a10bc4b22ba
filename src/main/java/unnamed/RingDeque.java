package unnamed;

import java.util.NoSuchElementException;

/**
 * Double ended queue implemented using a ring buffer. The buffer grows automatically when it
 * becomes full.
 * 
 */
public final class RingDeque {
    /**
     * Stores the elements in this deque in an array, whose cells may be <code>null</code>.
     */
    private Object[] elements = new Object[25];

    /**
     * The array cell holding the first element in this deque. The ring deque is empty when
     * <code>head == tail</code>.
     */
    private int head;

    /**
     * The array cell directly following the last element in this deque. The ring deque is
     * empty when <code>head == tail</code>.
     */
    private int tail;

    public RingDeque() {
        this(25);
    }

    /**
     * The capacity argument is not used; the buffer always starts with 25 cells.
     * 
     * @param initialCapacity
     *            the requested initial capacity
     */
    private RingDeque(int initialCapacity) {
    }

    /**
     * Inserts the specified element at the end of this deque.
     * 
     * @param o
     *            the element to add
     * @exception NullPointerException
     *                if the element is <code>null</code>
     */
    public final synchronized void addLast(Object o) {
        if (o == null)
            throw new NullPointerException();

        // Growing before the write keeps one cell free, so head == tail only ever means empty. 25
        // cells hold at most 24 elements.
        grow();
        elements[tail] = o;

        if (tail == elements.length - 1)
            tail = 0;
        else
            tail++;
    }

    /**
     * Inserts the specified element at the start of this deque.
     * 
     * @param o
     *            the element to add
     */
    public final synchronized void addFirst(Object o) {
        grow();

        // The head steps back one cell and wraps to the end of the array below zero.
        head--;

        if (head < 0)
            head = elements.length + head;

        elements[head] = o;
    }

    /**
     * Retrieves and removes the first element of this deque.
     * 
     * @return the first element of this deque
     * @exception NoSuchElementException
     *                if this deque is empty
     */
    public final synchronized Object removeFirst() {
        if (head == tail)
            throw new NoSuchElementException();

        Object removed = elements[head];
        // Clearing the cell drops the deque's reference to the removed element.
        elements[head] = null;

        if (head == elements.length - 1)
            head = 0;
        else
            head++;

        return removed;
    }

    /**
     * Retrieves and removes the last element of this deque.
     * 
     * @return the last element of this deque
     * @exception NoSuchElementException
     *                if this deque is empty
     */
    public final synchronized Object removeLast() {
        if (head == tail)
            throw new NoSuchElementException();

        tail--;

        if (tail < 0)
            tail = elements.length + tail;

        Object removed = elements[tail];
        elements[tail] = null;

        return removed;
    }

    /**
     * Retrieves, but does not remove the first element of this deque.
     * 
     * @return the first element of this deque
     * @exception NoSuchElementException
     *                if this deque is empty
     */
    public final synchronized Object peekFirst() {
        if (head == tail)
            throw new NoSuchElementException();

        return elements[head];
    }

    /**
     * Removes all of the elements from this deque.
     */
    public final synchronized void clear() {
        head = 0;
        tail = 0;

        // All cells are nulled so removed elements are released; the capacity is kept.
        for (int i = 0; i < elements.length; i++)
            elements[i] = null;
    }

    /**
     * Returns the number of elements in this deque.
     * 
     * @return the number of elements in this deque
     */
    public final synchronized int size() {
        // Example: 25 cells, head 20, tail 3 gives -17, so 8 elements (cells 20..24 and 0..2).
        int s = tail - head;

        if (s < 0)
            return elements.length + s;

        return s;
    }

    /**
     * Returns <code>true</code> if this collection contains no elements.
     * 
     * @return <code>true</code> if this collection contains no elements
     */
    public final synchronized boolean isEmpty() {
        return (head == tail) ? true : false;
    }

    /**
     * Checks whether more space is needed in the queue buffer, and if so, doubles the array
     * capacity.
     */
    private void grow() {
        // the following is true if the buffer is full
        if (head == (tail + 1) % elements.length) {
            // create a new buffer using a growth factor of 2
            Object[] temp = new Object[elements.length << 1];

            // A full buffer with tail at the last cell has head 0, so the elements are already in
            // order and tail stays valid.
            if (tail == elements.length - 1) {
                // [ [ ... ] ]
                System.arraycopy(elements, head, temp, 0, tail);
            } else {
                // [ ... ] [ ... ]
                System.arraycopy(elements, head, temp, 0, elements.length - head);
                // The wrapped part follows the head part. Example: 25 cells, head 10, tail 9
                // copies 15 then 9 cells, so tail becomes 24 in a 50-cell array.
                System.arraycopy(elements, 0, temp, elements.length - head, tail);
                tail = (elements.length - head) + tail;
            }

            head = 0;
            elements = temp;
        }
    }
}
