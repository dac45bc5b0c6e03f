/*
 * A pooled Matrix. obtain takes one from a shared pool of at most ten or makes a new one, and
 * recycle resets it before pooling it.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/** A [Matrix] that can be taken from and handed back to a small pool. */
class Transformation private constructor() : Matrix() {

    /** Resets this matrix and hands it back to the pool. */
    fun recycle() {
        // Resetting first means obtain always hands out an identity matrix.
        reset()
        synchronized(pool) { if (pool.size < POOL_SIZE) pool.add(this) }
    }

    companion object {
        private const val POOL_SIZE = 10
        private val pool = ArrayList<Transformation>()

        /** A matrix that is never handed back to the pool. */
        @JvmStatic
        fun permanent() = Transformation()

        @JvmStatic
        fun obtain(): Transformation = synchronized(pool) { pool.removeLastOrNull() } ?: Transformation()
    }
}
