/*
 * The common base of everything the layer list holds.
 */
package ly.img.android.pesdk.backend.model.state

abstract class AbsLayerSettings
