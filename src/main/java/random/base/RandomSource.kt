/*
 * Every draw calls javaRandom again, so a subclass may hand out a different generator on each
 * draw.
 */
package random.base

/** A kotlin.random.Random whose bits come from the java.util.Random that [javaRandom] gives. */
abstract class RandomSource : kotlin.random.Random() {
    abstract fun javaRandom(): java.util.Random

    /**
     * The mask makes a bitCount of 0 give 0, because ushr(32) shifts nothing.
     */
    override fun nextBits(bitCount: Int): Int = javaRandom().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
