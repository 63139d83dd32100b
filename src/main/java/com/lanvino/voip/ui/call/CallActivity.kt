package com.lanvino.voip.ui.call

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R

/** The call activity: shows the call screen while calls are in progress. */
class CallActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor(): IScreenEnum = ECallScreenList.CALL

    override fun getScreenBranding(): IScreenBranding = IScreenBranding { screenEnum -> screenEnum }

    override fun getLayoutResourceId(): Int = R.layout.screen_container
}
