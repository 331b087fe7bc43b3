/*
 * A stack that merges consecutive pushes of the same instance into one entry with a count. size
 * adds up every push, while the inner Stack holds one Item per run. push compares with the top by
 * identity (==). pop lowers the top count and removes the entry only at zero, returning the item
 * either way.
 */
package io.toro.martini.util;

import java.util.Optional;
import java.util.Stack;

public final class EnhancedStack<E> {

    private final Stack<Item> stack = new Stack<>();

    Stack<Item> getInternalStack() {
        return stack;
    }

    public Optional<E> peek() {
        if (stack.empty()) {
            return Optional.empty();
        }
        return Optional.of(stack.peek().item);
    }

    /**
     * Example: push(A), push(A), push(B) gives entries [A×2, B×1] and size 3. Objects that are
     * equal but distinct get separate entries.
     */
    public Optional<E> push(E item) {
        if (!stack.empty()) {
            final Item peekedItem = stack.peek();
            if (peekedItem.item == item) {
                peekedItem.incrementAndGet();
                return Optional.of(item);
            }
        }

        addElement(item);
        return Optional.of(item);
    }

    public int size() {
        int size = 0;
        for (Item item : stack) {
            size += item.count;
        }
        return size;
    }

    public boolean empty() {
        return stack.empty();
    }

    public Optional<E> pop() {
        if (stack.empty()) {
            return Optional.empty();
        }

        // peek -- see top of stack without removing
        final Item peekedItem = stack.peek();
        // An entry leaves the inner stack as soon as its count reaches zero, so entries still on
        // the stack always have a count of at least one.
        if (peekedItem.decrementAndGet() == 0) {
            stack.pop();
        }
        return Optional.of(peekedItem.item);
    }

    private void addElement(E item) {
        stack.push(new Item(item));
    }

    private class Item {

        private final E item;
        private int count;

        private Item(E item) {
            this.item = item;
            this.count = 1;
        }

        int incrementAndGet() {
            return ++this.count;
        }

        int decrementAndGet() {
            if (this.count == 0) {
                return this.count;
            }
            return --this.count;
        }
    }
}
