/*
 * The first get on a thread creates that thread's generator with java.util.Random's default
 * seeding.
 */
package random.base

import java.util.Random

/** Keeps one java.util.Random per thread. */
class RandomStorage {
    private val local = ThreadLocal.withInitial { Random() }

    fun get(): Random = local.get()
}
