/*
 * A flat array of x, y pairs that a matrix can map in place or that can be copied out.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix

/** A list of x, y pairs. */
class FloatPointList(private val points: FloatArray) {
    /** Maps the points in place. */
    fun mapPoints(matrix: Matrix): FloatPointList {
        matrix.mapPoints(points)
        return this
    }

    /**
     * Returns a copy, so changing it leaves the list as it is.
     */
    fun createArray(): FloatArray = points.copyOf()
}
