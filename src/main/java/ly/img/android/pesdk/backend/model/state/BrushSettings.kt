/*
 * The brush layer's settings, holding the painting's strokes.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.brush.Painting

class BrushSettings : AbsLayerSettings() {
    val painting = Painting()
}
