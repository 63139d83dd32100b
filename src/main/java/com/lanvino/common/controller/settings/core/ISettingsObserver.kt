package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting

/** Gets the observed settings whose values changed in one update. */
fun interface ISettingsObserver
{
    fun onSettingsChanged(changedSettings: Set<ESetting>)
}
