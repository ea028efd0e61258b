/*
 * Implements BatchedQueue over a delegated ArrayDeque, so every Queue call reaches that deque and
 * the batch methods reuse its offer and poll.
 */
package org.jetbrains.intdev.utils.kotlin.collection

import java.util.ArrayDeque
import java.util.Queue

public class BatchedQueueLocal<T> : Queue<T> by ArrayDeque<T>(), BatchedQueue<T> {

    /**
     * Duplicate elements collapse to one map key holding the result of the last offer.
     */
    public override fun offerAll(elements: Collection<T>): Map<T, Boolean> =
        elements.associateWith { offer(it) }

    public override fun pollAll(): Collection<T> {
        val elements = mutableListOf<T>()
        var curElement = poll()

        // ArrayDeque rejects null elements, so a null poll means the deque is drained.
        while (curElement != null) {
            elements.add(curElement)
            curElement = poll()
        }

        return elements
    }
}
