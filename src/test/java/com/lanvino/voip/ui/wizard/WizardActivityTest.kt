package com.lanvino.voip.ui.wizard

import android.Manifest
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {
    @Test
    fun opensTheWelcomeScreenPublishesThePhoneStateGrantAndGetStartedStoresTheEula() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(WizardActivity::class.java).setup().get()

        assertTrue(PhoneStatePermissionObservable.observable.blockingFirst())
        val title = activity.findViewById<TextView>(R.id.welcome_app_name)
        assertTrue(title.isShown)

        activity.findViewById<android.view.View>(R.id.get_started).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Settings.get(app).getBool(ESetting.WizardWelcomeScreenCompleted))
        // with nothing left to ask (call heads allowed), going on ends the wizard
        assertEquals(true, activity.isFinishing)
    }
}
