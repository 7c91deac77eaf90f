/*
 * Hands out the calling thread's ThreadLocalRandom, so each thread uses its own generator.
 */
package random.platform

import random.base.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomSource() {
    override fun javaRandom(): Random = ThreadLocalRandom.current()
}
