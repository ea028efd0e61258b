/*
 * Extends Queue with a batch offer reporting per-element results and a batch poll.
 */
package org.jetbrains.intdev.utils.kotlin.collection

import java.util.Queue

public interface BatchedQueue<T> : Queue<T> {
    public fun offerAll(elements: Collection<T>): Map<T, Boolean>

    public fun pollAll(): Collection<T>
}
