/*
 * Looks up Throwable.addSuppressed and getSuppressed by reflection once, when ThrowableMethods is
 * first touched. addSuppressed then invokes the method, or does nothing if it was not found.
 * newRandom returns a new StorageRandom on each call. Both methods are open, so subclasses can
 * replace them.
 */
package util.errors

import java.lang.reflect.Method
import kotlin.random.Random
import random.base.StorageRandom

/**
 * Platform helpers: adds suppressed exceptions through reflection and supplies the default random source.
 */
open class SuppressionUtils {
    /**
     * Invokes addSuppressed on the given exception, if the method is available.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ThrowableMethods.addSuppressed?.invoke(cause, exception)
    }

    open fun newRandom(): Random = StorageRandom()

    private object ThrowableMethods {
        @JvmField
        val addSuppressed: Method?

        @JvmField
        val getSuppressed: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressed = throwableMethods.firstOrNull {
                // The name check runs first, and single() then requires exactly one parameter of
                // type Throwable.
                it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
            }
            getSuppressed = throwableMethods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
