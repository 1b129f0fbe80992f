package kotlinx.coroutines

import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.g_2

class r1 : g_2(), e1 {
    override val isActive: Boolean get() = true
    override fun d(): r1 = this

    // The nodes are only listed when k0.c() is set
    override fun toString(): String = if (k0.c()) a("Active") else super.toString()

    fun a(state: String): String = buildString {
        append("List{")
        append(state)
        append("}")
        append("[")
        var first = true
        // The list is circular with this r1 as head, so the walk ends on returning to it.
        var node = this@r1.e() as LockFreeLinkedListNode
        while (node != this@r1) {
            // Only m1 nodes are printed, comma-separated; other nodes are skipped.
            if (node is m1<*>) {
                if (first) first = false else append(", ")
                append(node)
            }
            node = node.f()
        }
        append("]")
    }
}
