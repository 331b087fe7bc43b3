/*
 * Checks that EnhancedStack folds repeated pushes of one instance into a single counted entry,
 * while equal but distinct instances get entries of their own.
 */
package io.toro.martini.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class EnhancedStackTest {

    @Test
    void pushesOfTheSameInstanceShareOneCountedEntry() {
        final EnhancedStack<String> stack = new EnhancedStack<>();
        final String first = new String("a");
        final String equalButDistinct = new String("a");

        stack.push(first);
        stack.push(first);
        // Equal by equals but a different instance, so it must not join the first entry.
        stack.push(equalButDistinct);

        assertEquals(3, stack.size());
        // Three pushes, two entries: first counted twice, then the distinct one.
        assertEquals(2, stack.getInternalStack().size());
        assertSame(equalButDistinct, stack.pop().get());
        assertSame(first, stack.pop().get());
        assertSame(first, stack.peek().get());
        assertSame(first, stack.pop().get());

        // Once every push is undone, peek and pop return empty Optionals instead of throwing.
        assertTrue(stack.empty());
        assertEquals(Optional.empty(), stack.peek());
        assertEquals(Optional.empty(), stack.pop());
    }
}
