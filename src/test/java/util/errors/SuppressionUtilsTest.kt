/*
 * Checks that addSuppressed attaches to the cause, and that newRandom and ThreadLocalRandomSource
 * behave as Kotlin Randoms: bounded draws, nonzero bytes and all 32 bits in use.
 */
package util.errors

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.platform.ThreadLocalRandomSource
import kotlin.random.Random

// Robolectric runs it: kotlin.random.Random takes the Android platform that the class path holds.
@RunWith(RobolectricTestRunner::class)
class SuppressionUtilsTest {
    @Test
    fun addSuppressedLeavesTheExceptionOnTheCause() {
        val cause = IllegalStateException("cause")
        val exception = RuntimeException("suppressed")
        SuppressionUtils().addSuppressed(cause, exception)
        assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
    }

    private fun assertWithinBounds(random: Random) {
        // 1000 draws of nextInt(7) must all fall in 0..6.
        repeat(1000) { assertTrue(random.nextInt(7) in 0 until 7) }
        // 64 random bytes that are all zero have a chance of 2^-512, so at least one nonzero byte
        // is expected.
        assertTrue(random.nextBytes(ByteArray(64)).any { it != 0.toByte() })
        // An int is negative only when its top bit is set, and 64 draws without one have a chance
        // of 2^-64. A nextBits that lost the top bit would fail here.
        assertTrue("all 32 bits are drawn", (1..64).any { random.nextInt() < 0 })
    }

    @Test
    fun newRandomGivesNumbersWithinBounds() = assertWithinBounds(SuppressionUtils().newRandom())

    @Test
    fun threadLocalRandomSourceGivesNumbersWithinBounds() = assertWithinBounds(ThreadLocalRandomSource())
}
