/*
 * The video's kept part, in nanoseconds from its start.
 */
package ly.img.android.pesdk.backend.model.state

/** The part of the video that is kept; an end of -1 keeps it to its end. */
class TrimSettings {
    var startTimeInNanoseconds = 0L
    var endTimeInNanoseconds = -1L

    /**
     * True once either end differs from the keep-everything default.
     */
    fun hasNonDefaults() = startTimeInNanoseconds != 0L || endTimeInNanoseconds != -1L
}
