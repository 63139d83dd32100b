package com.lanvino.voip.ui.call

import android.view.KeyEvent
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.presenters.AbstractCallCoordinatorPresenter

/** The call activity: shows the call screen while calls are in progress. */
class CallActivity : AbstractActivity() {
    /** A volume key silences the ringtone while a call rings in; otherwise it sets the volume. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
            (newScreenManager.top()?.presenter as? AbstractCallCoordinatorPresenter)?.silenceRingtone() == true || super.onKeyDown(keyCode, event)

    override fun determineCoordinatorDescriptor(): IScreenEnum = ECallScreenList.CALL

    override fun getScreenBranding(): IScreenBranding = IScreenBranding { screenEnum -> screenEnum }

    override fun getLayoutResourceId(): Int = R.layout.screen_container
}
