/*
 * Each instance owns its own RandomStorage and delegates every javaRandom call to its get.
 */
package random.base

import java.util.Random

/**
 * Random source whose java.util.Random is taken from a [RandomStorage].
 */
class StorageRandom : RandomSource() {
    private val storage = RandomStorage()

    override fun javaRandom(): Random = storage.get()
}
