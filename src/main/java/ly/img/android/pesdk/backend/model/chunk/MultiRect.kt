/*
 * A pooled RectF with size helpers. obtain takes a rect from a shared pool of at most ten and sets
 * its edges; recycle hands it back.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF

/** A [RectF] that can be taken from and handed back to a small pool. */
class MultiRect private constructor() : RectF() {

    val width: Float
        get() = width()

    val height: Float
        get() = height()

    /** Width divided by height. */
    fun calculateAspect(): Double = width().toDouble() / height()

    fun obtainRounded(): Rect = Rect().also { round(it) }

    /** Hands this rect back to the pool. */
    fun recycle() {
        // A full pool drops the rect. Its edges stay as they were, because obtain always sets all
        // four.
        synchronized(pool) { if (pool.size < POOL_SIZE) pool.add(this) }
    }

    companion object {
        private const val POOL_SIZE = 10
        private val pool = ArrayList<MultiRect>()

        @JvmStatic
        fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect =
            (synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()).also {
                it.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
            }
    }
}
