/*
 * A placeholder in the layer list that resolves to its settings model on demand.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/** Stands in the layer list for the one model of [type] that a settings list holds. */
abstract class AbsStaticLayerReferance(private val type: Class<out AbsLayerSettings>) : AbsLayerSettings() {
    /**
     * Asks the settings list on every call, and the list makes the model on first request.
     */
    fun getStatic(settingsList: SettingsList): AbsLayerSettings = settingsList.getSettingsModel(type)
}
