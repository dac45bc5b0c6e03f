/*
 * Holds the enabled features and one lazily made model per class.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.Feature

/** The editor's state: one model of each class, and the features it was made with. */
class SettingsList(vararg features: Feature) {
    /**
     * A set, so a feature passed twice counts once.
     */
    private val features = features.toSet()
    /**
     * Keyed by class. getSettingsModel fills it under this object's lock, so threads asking at
     * once get the same instance. A class without a no-arg constructor makes the reflective call
     * throw.
     */
    private val models = HashMap<Class<*>, Any>()

    fun hasFeature(feature: Feature) = feature in features

    /** The one model of [type], made with its no-arg constructor on first request. */
    @Synchronized
    fun <T : Any> getSettingsModel(type: Class<T>): T =
        type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() })

    /**
     * Uses the same map, so the state model and the settings model of one class are the same
     * object.
     */
    fun <T : Any> getStateModel(type: Class<T>): T = getSettingsModel(type)
}
