package kotlinx.coroutines.f2

import kotlinx.coroutines.internal.LockFreeLinkedListNode

/**
 * A channel whose buffered senders replace the buffered senders queued before them.
 */
open class o<E> : a<E>() {
    protected final override fun e(): Boolean = false
    protected final override fun f(): Boolean = false
    protected final override fun j(): Boolean = true
    protected final override fun k(): Boolean = true

    /**
     * Drops the buffered senders queued before the closed node.
     */
    protected override fun a(closed: LockFreeLinkedListNode) {
        @Suppress("UNCHECKED_CAST")
        val last = closed.h() as? c_2.a<E>
        if (last != null) a(last)
    }

    protected override fun b(element: E): Any? {
        // Retries until the element is either taken, buffered, or met by a closed l.
        while (true) {
            val result = super.b(element)
            if (result === b_2.a) return b_2.a
            if (result !== b_2.b) {
                if (result is l<*>) return result
                throw IllegalStateException("Invalid offerInternal result $result")
            }
            // Not taken by a receiver: buffer it, unless a receiver or a close is queued meanwhile
            val offeringResult = d(element) ?: return b_2.a
            // A queued t that is not l restarts the offer so it can be handed over directly.
            if (offeringResult is l<*>) return offeringResult
        }
    }

    /**
     * Returns the t at the tail instead of appending behind it, or null once the sender is
     * buffered.
     */
    private fun d(element: E): t<*>? {
        val sender = c_2.a(element)
        val queue = d()
        var prev: LockFreeLinkedListNode
        do {
            prev = queue.g() as LockFreeLinkedListNode
            if (prev is t<*>) return prev
        } while (!prev.a(sender, queue))
        // After appending, earlier buffered senders are dropped so only the newest element stays
        // buffered.
        a(sender)
        return null
    }

    /**
     * Removes the buffered senders queued before [node].
     */
    private fun a(node: c_2.a<out E>) {
        var curr = node.h()
        while (curr is c_2.a<*>) {
            if (!curr.l()) curr.j()
            curr = curr.h()
        }
    }
}
