package kotlinx.coroutines

public abstract class m1<out J : j1>(
    /**
     * The job associated with this node.
     */
    @JvmField val i: J
) : x(), s0, e1 {
    /**
     * A node holds no list of its own; only r1 returns one from d().
     */
    override val isActive: Boolean get() = true
    override fun d(): r1? = null

    override fun a() { (i as JobSupport).a(this) }
}
