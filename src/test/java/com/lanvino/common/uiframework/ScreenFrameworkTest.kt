/*
 * Builds a minimal screen setup on the app's screen framework: three screen entries, a presenter
 * that fires one event, a text screen that records events, messages and the bundle it was created
 * with, and two host activities. The first test takes one activity through its home screen, a flow
 * to a detail screen, back, a picker shown as a dialog for a result, and a final back that
 * finishes the activity. The second test has branding supply the wizard's first page and checks
 * that leaving that page finishes the activity.
 */
package com.lanvino.common.uiframework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/**
 * Entries name their screen class by its fully qualified name. PICKER reuses DetailScreen, so two
 * entries can share one class and are told apart by the enum.
 */
enum class TestScreens(override val screenClassName: String?) : IScreenEnum {
    HOME("com.lanvino.common.uiframework.HomeScreen"),
    DETAIL("com.lanvino.common.uiframework.DetailScreen"),
    PICKER("com.lanvino.common.uiframework.DetailScreen"),
}

class TestPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { HELLO }
    /**
     * Set on subscribe and cleared on unsubscribe, so the test can see the presenter follow its
     * screen's start and stop.
     */
    var subscribed = false
    override fun onSubscribe() { super.onSubscribe(); subscribed = true }
    override fun onUnsubscribe() { subscribed = false; super.onUnsubscribe() }
    /**
     * Fires HELLO with the platform string android.R.string.ok, which the test expects to arrive
     * as "OK".
     */
    fun hello() = firePresenterEvent(Events.HELLO, getString(android.R.string.ok))
}

open class TextScreen : AbstractScreen<TestPresenter, ViewBinding>() {
    val events = mutableListOf<PresenterEvent>()
    val messages = mutableListOf<Pair<Bundle, IScreenEnum>>()
    var args: Bundle? = null
    override fun getPresenterClass(): Class<out TestPresenter> = TestPresenter::class.java
    override fun getTitle(): String? = javaClass.simpleName
    /**
     * A bare TextView is the whole layout. Because ViewBinding has a single method, a lambda
     * returning the view serves as its root.
     */
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val v = TextView(activity); return ViewBinding { v }
    }
    override fun onPresenterEvent(event: PresenterEvent) { events += event }
    /**
     * Keeps the bundle passed to onCreate. The test shows that a flow's arguments ("k" to "v")
     * arrive here.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); args = savedInstanceState }
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState); presenter.subscribe(this)
        // Inside a dialog, the screen posts work that publishes a result bundle and then closes
        // its holder dialog. The picker therefore finishes by itself once the main looper runs.
        if (isInsideDialog) post { publishResult(Bundle().apply { putString("r", "picked") }); dismissScreenHolderDialog() }
    }
    override fun onStop(finishing: Boolean) { super.onStop(finishing); presenter.unsubscribe(this) }
    /**
     * Records each message with its sender. The picker's result comes back to home as one of
     * these.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) { super.onNewMessage(message, sender); messages += message to sender }
    /**
     * Every screen opens its results in a bottom-sheet holder dialog, without a title, built from
     * the target entry and the data passed in.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? =
        ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).showTitle(false).bottomSheet().bundle(data).build()
}
class HomeScreen : TextScreen()
class DetailScreen : TextScreen()

class TestHostActivity : AbstractActivity() {
    /**
     * The coordinator descriptor is HOME itself, so HomeScreen is on top right after setup.
     */
    override fun determineCoordinatorDescriptor(): IScreenEnum = TestScreens.HOME
    /**
     * Identity branding: every entry is shown as itself.
     */
    override fun getScreenBranding(): IScreenBranding = IScreenBranding { it }
    override fun getLayoutResourceId(): Int = R.layout.screen_container
}

class TestWizardActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor(): IScreenEnum = EWizardScreenList.WIZARD_COORDINATOR
    /**
     * Branding swaps only the wizard's welcome page for HOME. The test can then cast the top
     * screen to HomeScreen while its screenEnum still reads WIZARD_WELCOME.
     */
    override fun getScreenBranding(): IScreenBranding =
        IScreenBranding { if (it == EWizardScreenList.WIZARD_WELCOME) TestScreens.HOME else it }
    override fun getLayoutResourceId(): Int = R.layout.screen_container
}

@RunWith(RobolectricTestRunner::class)
class ScreenFrameworkTest {
    @Test
    fun flowBackDialogAndEvents() {
        val activity = Robolectric.buildActivity(TestHostActivity::class.java).setup().get()
        val manager = activity.newScreenManager
        // The first child of the content view is the container from screen_container. The top
        // screen's root view must be its only child.
        val container = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val home = manager.top() as HomeScreen
        assertSame(home.binding.root, container.getChildAt(0))
        assertEquals(AbstractScreen.EScreenState.RESUMED, home.state)
        assertTrue(home.presenter.subscribed)
        assertSame(activity, AbstractActivity.getFocusedActivity())
        assertSame(home, manager.findScreenByName("HOME"))

        // The event is fired from a background thread, and the main looper is idled before events
        // are read, so delivery posted to that looper is counted.
        Thread { home.presenter.hello() }.apply { start(); join() }
        ShadowLooper.idleMainLooper()
        assertEquals("OK", home.events.single().data)

        // The flow carries its bundle to DETAIL and pushes it with home as parent. Home's
        // presenter unsubscribes as home stops. The container still holds one view and the title
        // follows the new top screen.
        home.coordinator.flow(Bundle().apply { putString("k", "v") }).goTo(TestScreens.DETAIL)
        val detail = manager.top() as DetailScreen
        assertEquals("v", detail.args!!.getString("k"))
        assertSame(home, detail.parent)
        assertFalse(home.presenter.subscribed)
        assertEquals(1, container.childCount)
        assertEquals("DetailScreen", activity.title)

        // Back pops the detail screen: home subscribes again and the detail screen ends DESTROYED.
        activity.onBackPressedDispatcher.onBackPressed()
        assertSame(home, manager.top())
        assertTrue(home.presenter.subscribed)
        assertEquals(AbstractScreen.EScreenState.DESTROYED, detail.state)

        home.showScreenForResult(TestScreens.PICKER)
        // After idling, the picker's posted publish and dismiss have run. The dialog is no longer
        // showing, and home holds exactly one message from PICKER.
        ShadowLooper.idleMainLooper()
        val picker = ShadowDialog.getLatestDialog() as ScreenHolderDialog
        assertFalse(picker.isShowing)
        assertSame(home, picker.resultReceiver)
        assertEquals("picked", home.messages.single().first.getString("r"))
        assertEquals(TestScreens.PICKER, home.messages.single().second)

        // Back with only home left on the stack finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wizardCoordinatorShowsFirstPageAndEnds() {
        // These three steps run before the activity is built, because the wizard coordinator picks
        // its first page during setup.
        ShadowSettings.setCanDrawOverlays(true) // no permission page left to show
        org.robolectric.Shadows.shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        com.lanvino.common.modules.BriaGraph.settings.set(com.lanvino.common.controller.settings.ESetting.WhatsNewRevision, 1) // this version's what's new seen
        val activity = Robolectric.buildActivity(TestWizardActivity::class.java).setup().get()
        val page = activity.newScreenManager.top() as HomeScreen
        assertEquals(AbstractScreen.EScreenState.RESUMED, page.state)
        assertEquals("WIZARD_WELCOME", page.screenEnum.name)
        assertFalse(activity.isFinishing)
        // Going to PAGE_NEXT from the only page finishes the activity.
        page.coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        assertTrue(activity.isFinishing)

        val again = Robolectric.buildActivity(TestWizardActivity::class.java).setup().get()
        // A new wizard activity also finishes when back is pressed on its first page.
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
    }
}
