/*
 * Holds the painted strokes in a list guarded by a reentrant lock. add takes the lock itself,
 * while size and get expect the caller to hold lock() around the whole read.
 */
package ly.img.android.pesdk.backend.brush

import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.utils.FloatPointList

class Painting {
    val paintChunks = PaintChunkList()
}

/** The painted chunks; readers and writers hold the lock while they use the list. */
class PaintChunkList {
    private val chunks = ArrayList<PaintChunk>()
    private val lock = ReentrantLock()

    fun add(chunk: PaintChunk) {
        lock()
        chunks.add(chunk)
        unlock()
    }

    fun size() = chunks.size

    fun get(index: Int) = chunks[index]

    /**
     * The lock is reentrant, so a thread that holds it around a read may still call add.
     */
    fun lock() = lock.lock()

    fun unlock() = lock.unlock()
}

/** One stroke: its [points] are x, y pairs relative to the image. */
class PaintChunk(val brush: Brush, val points: FloatPointList)

class Brush(val radius: Float, val hardness: Float, val color: Int)
