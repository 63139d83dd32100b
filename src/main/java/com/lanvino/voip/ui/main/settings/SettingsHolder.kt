package com.lanvino.voip.ui.main.settings

import android.os.Bundle
import com.lanvino.voip.composeui.ComposeHolder

/** [com.lanvino.voip.ui.main.misc.EMainScreenList.SETTINGS]: the main screen started on its Settings route (start int 6). */
class SettingsHolder : ComposeHolder() {
    override fun onCreate(bundle: Bundle?) = super.onCreate((bundle ?: Bundle()).apply { putInt("composeStartsWithScreen", 6) })
}
