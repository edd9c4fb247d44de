package com.apptimize;

import java.util.List;

/**
 * An immutable node of a singly linked list, holding a value and the rest of the list.
 * The end of the list is represented by null.
 */
public class ListNode<E> {
    private final E value;
    private final ListNode<E> next;

    public ListNode(E value, ListNode<E> next) {
        this.value = value;
        this.next  = next;
    }

    private static <E> ListNode<E> buildFrom(List<E> elements, int position) {
        if (position == elements.size()) {
            return null;
        } else {
            return new ListNode<E>(elements.get(position), buildFrom(elements, position + 1));
        }
    }

    public static <E> ListNode<E> fromList(List<E> elements) {
        return buildFrom(elements, 0);
    }

    public E getValue() {
        return value;
    }

    public ListNode<E> getNext() {
        return next;
    }
}
