package be.syvirex.m.util;

import java.util.LinkedList;

/**
 * A list that keeps at most limit elements: add() appends at the end and then drops the oldest
 * elements from the front.
 */
public class LimitedQueue<E> extends LinkedList<E> {

    private final int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E element) {
        boolean added = super.add(element);
        while (size() > limit) {
            removeFirst();
        }
        return added;
    }
}
