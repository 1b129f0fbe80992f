/*
 * Keeps a registry that maps a class's name to one bound instance. bind stores the instance, get
 * returns it or throws when it is absent, and getOrNull returns null instead. The companion
 * creates a shared root registry on first request and returns that same one afterwards.
 */
package nl.zalretor.utils

class FlosstickDi {
    private val objectMap: HashMap<String, Any>

    init {
        objectMap = HashMap()
    }

    fun <T : Any?> bind(instance: T, clazz: Class<T>) {
        // Keyed by class name, so binding the same class again replaces the earlier instance.
        objectMap.put(clazz.name, instance as Any)
    }

    operator fun <T> get(clazz: Class<T>): T {
        val o = objectMap[clazz.name]
        if (o == null) {
            throw RuntimeException("Object with class ${clazz.name} not found")
        } else {
            return o as T
        }
    }

    fun <T> getOrNull(clazz: Class<T>): T? {
        return objectMap[clazz.name] as T?
    }

    companion object {
        private var rootFloss: FlosstickDi? = null

        // Lazily creates the shared root container.
        fun getRoot(): FlosstickDi {
            if (rootFloss == null) {
                rootFloss = FlosstickDi()
            }
            return rootFloss!!
        }

        @JvmStatic
        fun getRootFloss(): FlosstickDi {
            return FlosstickDi.getRoot()
        }
    }
}
