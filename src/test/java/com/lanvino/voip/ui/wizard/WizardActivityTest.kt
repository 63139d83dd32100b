/*
 * Drives WizardActivity under Robolectric from its welcome page. Get started stores the welcome as
 * completed and ends the wizard. The link in the bottom text opens the tEulaText dialog. With
 * FeatureFirebaseAnalytics on, a data-collection question is asked, and a No is stored and not
 * asked again. The subscription page shows two prices and refuses to subscribe while billing is
 * not ready. Each test opens through openWithOnlyTheWelcomePageDue, so nothing else is queued
 * after the welcome page.
 */
package com.lanvino.voip.ui.wizard

import android.Manifest
import android.view.MotionEvent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.StartUp
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so Settings.get(app) runs on each use rather than once when the test instance is
     * built.
     */
    private val settings get() = Settings.get(app)

    /** Nothing asked after the welcome page: phone state granted, call heads allowed, this version's what's new seen. */
    private fun openWithOnlyTheWelcomePageDue(): WizardActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowSettings.setCanDrawOverlays(true)
        settings.set(ESetting.WhatsNewRevision, 1)
        // Built after the three settings above, so the activity's first run already sees them;
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity(WizardActivity::class.java).setup().get()
    }

    @Test
    fun opensTheWelcomeScreenPublishesThePhoneStateGrantAndGetStartedStoresTheEula() {
        val activity = openWithOnlyTheWelcomePageDue()

        // blockingFirst waits for the observable's first value; true follows from the grant made
        // before the activity was built.
        assertTrue(PhoneStatePermissionObservable.observable.blockingFirst())
        val title = activity.findViewById<TextView>(R.id.welcome_app_name)
        assertTrue(title.isShown)

        activity.findViewById<android.view.View>(R.id.get_started).performClick()
        // The click's posted work runs only when the main looper idles, so the settings are read
        // after it.
        ShadowLooper.idleMainLooper()
        assertTrue(Settings.get(app).getBool(ESetting.WizardWelcomeScreenCompleted))
        // with nothing left to ask, going on ends the wizard
        assertEquals(true, activity.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures, so the tap lands on the link
    fun theLicenceLinkOpensTheLicenceTextWhichClosesOnOk() {
        val activity = openWithOnlyTheWelcomePageDue()
        val link = activity.findViewById<TextView>(R.id.welcome_bottom_description)
        // tap a point whose character lies inside the link
        val inLink = link.text.indexOf("license") + 3
        val x = link.totalPaddingLeft + (0 until link.width).first { link.layout.getOffsetForHorizontal(0, it.toFloat()) == inLink }.toFloat()
        val y = link.totalPaddingTop + 1f
        // A down and an up at the same point, both at time 0, form the tap.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val views = ArrayList<android.view.View>()
        dialog.window!!.decorView.findViewsWithText(views, activity.getString(R.string.tEulaText), android.view.View.FIND_VIEWS_WITH_TEXT)
        // single fails unless exactly one view carries the whole licence text.
        assertTrue(views.single().isShown)
        StartUp.tap(dialog.window!!.decorView, activity.getString(R.string.tOk))
        assertFalse(dialog.isShowing)
        // Closing the licence text leaves the wizard on its welcome page.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withAnalyticsGetStartedAsksForConsentOnceAndADeclineIsStoredAndNotAskedAgain() {
        // Set before the activity is built, so its welcome page already knows about analytics.
        settings.set(ESetting.FeatureFirebaseAnalytics, true)
        val activity = openWithOnlyTheWelcomePageDue()
        // StartUp.tap looks for a shown view with exactly this text, so it depends on the button's
        // English label.
        StartUp.tap(activity, "Get started")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.tDataCollectionTitle), shadowOf(dialog).title)
        assertFalse(activity.isFinishing)

        StartUp.tap(dialog.window!!.decorView, activity.getString(R.string.tNo))
        assertFalse(dialog.isShowing)
        assertFalse(settings.getBool(ESetting.FeatureFirebaseAnalyticsEnabled))
        assertTrue(settings.getBool(ESetting.WizardDataCollectionCompleted))
        // The No stores both the disabled analytics and the completed question, and with nothing
        // left to ask the wizard ends.
        assertTrue(activity.isFinishing)

        // the welcome page once more: Get started goes straight on
        settings.set(ESetting.WizardWelcomeScreenCompleted, false)
        val again = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        StartUp.tap(again, "Get started")
        assertTrue(again.isFinishing)
        // The latest dialog is still the first one, so the second Get started showed no dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun theSubscriptionPageShowsTheOffersAndTellsWhenBillingIsNotReady() {
        val activity = openWithOnlyTheWelcomePageDue()
        // Opens the subscription page directly, with null for the other two arguments, rather than
        // navigating to it.
        activity.newScreenManager.show(EWizardScreenList.WIZARD_SUBSCRIPTION, null, null)
        val views = ArrayList<android.view.View>()
        activity.window.decorView.findViewsWithText(views, "$0.99", android.view.View.FIND_VIEWS_WITH_TEXT)
        activity.window.decorView.findViewsWithText(views, "$9.99", android.view.View.FIND_VIEWS_WITH_TEXT)
        // Both searches add to one list, and findViewsWithText matches text containing the price.
        // So one shown view per price gives 2, while hidden matches are not counted.
        assertEquals(2, views.count { it.isShown })

        StartUp.tap(activity, activity.getString(R.string.tSubscribe))
        // Nothing in this test prepares billing, so Subscribe ends in the tSubBillingNotReady
        // toast and the wizard stays open.
        assertEquals(activity.getString(R.string.tSubBillingNotReady), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
