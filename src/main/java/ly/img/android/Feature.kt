package ly.img.android

/** The editor's features; a [ly.img.android.pesdk.backend.model.state.manager.SettingsList] is made with those it offers. */
enum class Feature { TEXT, TEXT_DESIGN, STICKER, BRUSH, FRAME, OVERLAY, FOCUS }
