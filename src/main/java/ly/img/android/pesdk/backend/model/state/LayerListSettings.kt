/*
 * Keeps the layers under a read-write lock. addLayer takes the write lock, and readers wrap their
 * use of the list in the read-lock calls.
 */
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.locks.ReentrantReadWriteLock

/** The layers, bottom first; it starts with the frame, overlay and brush layers. */
class LayerListSettings {
    /**
     * Each placeholder is an anonymous subclass, because AbsStaticLayerReferance is abstract.
     */
    private val layers: MutableList<AbsLayerSettings> =
        listOf(FrameSettings::class.java, OverlaySettings::class.java, BrushSettings::class.java)
            .mapTo(ArrayList()) { object : AbsStaticLayerReferance(it) {} }
    private val lock = ReentrantReadWriteLock()

    /**
     * Returns the live list, not a copy, so it must be read under the read lock.
     */
    val layerSettingsList: List<AbsLayerSettings>
        get() = layers

    fun addLayer(layer: AbsLayerSettings) {
        lock.writeLock().lock()
        layers.add(layer)
        lock.writeLock().unlock()
    }

    fun acquireLayerReadLock() = lock.readLock().lock()

    fun releaseLayerReadLock() = lock.readLock().unlock()
}
