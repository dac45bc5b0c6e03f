package ly.img.android.pesdk.backend.model.state.layer

/** Where a dragged or turned sprite snaps to. */
class SnappingHelper(
    val snapRangeInDp: Float,
    val paddingLeft: Float,
    val paddingTop: Float,
    val paddingRight: Float,
    val paddingBottom: Float,
    val snapToHorizontalCenter: Boolean,
    val snapToVerticalCenter: Boolean,
    val sortedRotationSnapPoints: FloatArray
)
