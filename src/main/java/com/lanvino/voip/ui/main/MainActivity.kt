package com.lanvino.voip.ui.main

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The main activity: shows the screen its intent names under [EXTRA_SCREEN], or the default one. */
class MainActivity : AbstractActivity() {

    override fun determineCoordinatorDescriptor(): IScreenEnum =
        intent.getStringExtra(EXTRA_SCREEN)?.let { EMainScreenList.valueOf(it) } ?: EMainScreenList.COMPOSE_HOLDER

    override fun getScreenBranding(): IScreenBranding = IScreenBranding { screenEnum -> screenEnum }

    override fun getLayoutResourceId(): Int = R.layout.screen_container

    companion object {
        const val EXTRA_SCREEN = "SCREEN"
    }
}
