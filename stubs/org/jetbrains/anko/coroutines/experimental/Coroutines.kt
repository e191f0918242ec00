// Stand-in for Anko coroutines (not served by any registry): bg {}, Ref, asReference()
// (0.10.x API on kotlinx.coroutines.experimental).
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.experimental.CoroutineDispatcher
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.newFixedThreadPoolContext
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/** A weak reference usable from a coroutine: invoking it after the referent is gone cancels (throws CancellationException). */
class Ref<out T : Any> internal constructor(obj: T) {
    private val weakRef = WeakReference(obj)

    suspend operator fun invoke(): T = weakRef.get() ?: throw CancellationException()
}

fun <T : Any> T.asReference(): Ref<T> = Ref(this)

@PublishedApi
internal val POOL: CoroutineDispatcher = newFixedThreadPoolContext(2 * Runtime.getRuntime().availableProcessors(), "bg")

/** Runs [block] on Anko's background pool. */
inline fun <T> bg(crossinline block: () -> T): Deferred<T> = async(POOL) {
    block()
}
