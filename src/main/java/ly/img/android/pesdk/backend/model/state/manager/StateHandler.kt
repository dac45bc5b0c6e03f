/*
 * Gives layers access to the editor's settings list.
 */
package ly.img.android.pesdk.backend.model.state.manager

class StateHandler(val settingsList: SettingsList)
