/*
 * The video's current presentation time, in nanoseconds.
 */
package ly.img.android.pesdk.backend.model.state

class VideoState {
    var presentationTimeInNanoseconds = 0L
}
