package ly.img.android.pesdk.backend.operator.rox.models

/** The size in pixels of the frame being drawn, which shows the whole image. */
class Requested(val width: Int, val height: Int)
