package ly.img.android.pesdk.kotlin_extension

/** The value, but at least [minimum]. */
fun Long.butMin(minimum: Long): Long = if (this < minimum) minimum else this
