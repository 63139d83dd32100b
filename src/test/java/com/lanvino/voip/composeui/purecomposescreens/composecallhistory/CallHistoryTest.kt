/*
 * Drives the whole app under Robolectric. Calls are placed or received through the phone
 * controller and the SDK conversation API, ended from the far end, and then looked for in the call
 * log repository and in the Compose History and Recordings lists. Helpers poll with
 * StartUp.runUntil and compose.waitUntil, because call log rows and list contents show up after
 * the action that causes them. BriaGraph and its settings outlive each test. Setup therefore
 * resets call recording to Off, and the sync test turns sync off again at its end. A call screen
 * exists only once a test builds CallActivity from the intent the app started, which is why setup
 * clears earlier started activities.
 */
package com.lanvino.voip.composeui.purecomposescreens.composecallhistory

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_DELETE as DELETE
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.recordings.RecordingFileManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.storage.ExternalStorage
import com.lanvino.voip.composeui.ComposeHolder
import com.lanvino.voip.ui.call.CallActivity
import com.lanvino.voip.ui.main.dialer.launchMain
import com.lanvino.voip.ui.main.dialer.logIn
import com.lanvino.voip.ui.main.dialer.startRegistered
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The History route and call recordings, with calls ended through the app on a registered account. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {
    /**
     * The empty rule launches no activity itself. It finds the Compose content of the activities
     * the tests start through launchMain.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val phone get() = BriaGraph.phoneCtrl
    /**
     * These getters resolve on every access, so each test reads the phone, the SIP stack and the
     * account of its own startup. blockingFirst waits until a SipStackManager has been published.
     */
    private val conversations get() = SipConversationApi.get((SipStackManagerInstanceObservable.getObservable().blockingFirst() as SipStackManager).sipPhone)
    /**
     * The SDK account sits in the SIP channel data of the primary account; each !! fails the test
     * if there is no primary account or no channel data.
     */
    private val sdkAccount get() = BriaGraph.accounts.primaryAccount!!.getChannelData(ERegistrationChannel.Sip, "")!![ERegistrationChannelData.SdkAccount] as SipAccount

    /**
     * Each test starts the app, licensed by a test purchase, with alice's account from provisioning. The history belongs to
     * the provisioning user; the login of a later test reaches the settings of the first test's application, kept by the shared
     * BriaGraph, so this test's settings are given the same user.
     */
    @Before
    fun start() {
        StartUp.nothingDue()
        startRegistered()
        BriaGraph.settings.set(ESetting.ProvisioningUsername, "alice")
        // Reset because one test turns recording on and another sets an unknown mode. Without this
        // reset, later calls would record, or fail to record, depending on test order.
        BriaGraph.settings.set(ESetting.CallRecording, "Off")
        // Clearing here makes nextStartedActivity in answeredCall return the call screen of this
        // test's call, not an activity started during startup.
        shadowOf(StartUp.app).clearNextStartedActivities()
    }

    private fun history(number: String, done: (CallLogEntity) -> Boolean = { true }): CallLogEntity {
        var entry: CallLogEntity? = null
        // takeIf turns an entry that fails [done] into null, so polling goes on until a row both
        // has the number and satisfies [done]. For example, history("4102") { !it.unread } waits
        // for that row to be stored as read. The assert fails the test if runUntil reports false.
        assertTrue(StartUp.runUntil { entry = BriaGraph.callLogRepo.getAll().blockingFirst().firstOrNull { it.number == number }?.takeIf(done); entry != null })
        return entry!!
    }

    /** Places a call that the far end answers; the call screen the app asks for is opened. */
    private fun answeredCall(number: String, name: String): SipConversation {
        // placeCall returns a nullable handle, and !! fails the test when the call is not placed.
        // setup() takes the screen through create, start and resume.
        val conversation = conversations.getConversation(phone.placeCall(number, null, name, "test")!!)
        Robolectric.buildActivity(CallActivity::class.java, shadowOf(StartUp.app).nextStartedActivity).setup()
        conversation.farEndAnswers()
        // The state is compared by its enum name, so only a call that reached CONNECTED ends the
        // wait.
        assertTrue(StartUp.runUntil { phone.callsApi.getCall(conversation.handle())?.state?.name == "CONNECTED" })
        return conversation
    }

    /** Waits until a node that [matcher] matches is shown (the lists load off the main thread). */
    private fun shown(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun twoEndedCallsShowNewestFirstTheMissedOneMarkedUntilViewedAndARowOpensThatPartysCalls() {
        answeredCall("4101", "Fay").farEndHangsUp()
        // Waiting for this row before the second call makes it the older entry, which the order
        // check below relies on.
        history("4101")
        val missed = conversations.farEndCalls(sdkAccount, "sip:4102@example.com", "Gus")
        assertTrue(StartUp.runUntil { phone.getCall(missed.handle()) != null })
        // Counts posted notifications whose id is the call handle and whose category is
        // CATEGORY_CALL, so 1 means the call rings and 0 means it stopped.
        val ringing = { BriaGraph.notificationManager.activeNotifications.count { it.id == missed.handle() && it.notification.category == Notification.CATEGORY_CALL } }
        assertEquals(1, ringing())                   // it rings without Telecom, until it ends
        missed.farEndHangsUp()
        assertTrue(history("4102").unread)
        assertEquals(0, ringing())

        val main = launchMain()
        // Matchers joined with "and" must all hold on one node. The missed party's name, "Missed"
        // and "New" must therefore appear in the same row, and substring = true lets the labels
        // sit inside longer texts.
        shown(hasText("Gus") and hasText("Missed", substring = true) and hasText("New", substring = true))
        compose.onNode(hasText("Fay") and hasText("Outgoing", substring = true)).assertExists()
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        // A smaller y lies higher in the root, so the missed call, which ended later, is listed
        // above the earlier outgoing one.
        assertTrue(top("Gus") < top("Fay"))
        assertFalse(history("4102") { !it.unread }.unread)                  // stored as read once shown
        compose.onNode(hasText("Gus") and hasText("New", substring = true)).assertExists()   // still marked while shown

        compose.onNodeWithText("Fay").performClick()
        compose.waitForIdle()
        assertTrue(main.newScreenManager.top() is ComposeHolder)
        // The click pushed one Compose screen above History, leaving two screens. The list it
        // shows holds only the clicked party, so the other name is absent.
        assertEquals(2, main.newScreenManager.screens.size)
        shown(hasText("Fay"))
        compose.onNodeWithText("Gus").assertDoesNotExist()
    }

    @Test
    fun aRecordedCallIsListedPlayedSharedAndDeletedWithConfirmation() {
        // The lowercase "on" still turns recording on, as the recorded file found below shows.
        BriaGraph.settings.set(ESetting.CallRecording, "on")
        val call = answeredCall("4201", "Hal")
        // Advancing the main looper clock by two seconds gives the recording two seconds of audio
        // before the far end hangs up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        call.farEndHangsUp()
        // The row gets its file name after the call ends, so the wait is for a non-empty
        // recordFileName, not just for the row.
        val name = history("4201") { it.recordFileName.isNotEmpty() }.recordFileName
        val file = ExternalStorage.getFile(StartUp.app, name)!!
        // Worked numbers: a 44-byte WAV header plus 16 000 bytes per second (8000 samples of 2
        // bytes). A 32 044-byte file gives (32 044 − 44) / 16 000 = 2. The division is integral,
        // so any length from two up to just under three seconds passes.
        assertEquals(2, (file.length() - 44) / (8000 * 2))                    // two seconds of 8 kHz 16-bit silence
        val index = File(ExternalStorage.getAppExtStorageRoot(StartUp.app), "Records.txt")
        // The recordings index names each file after a "_#_" separator, so this finds the entry
        // for this call.
        assertTrue(index.readText().contains("_#_$name"))

        val main = launchMain()
        compose.onNodeWithText("Recordings").performClick()
        shown(hasText(name))

        shadowOf(StartUp.app).clearNextStartedActivities()
        compose.onNodeWithContentDescription("Play recording $name").performClick()
        assertNull(shadowOf(StartUp.app).nextStartedActivity)                // no app on the device can show it
        // Registering a chooser activity with a default-category ACTION_CHOOSER filter makes the
        // chooser intent resolve. The second click then starts it.
        val chooser = ComponentName("android", "ChooserActivity")             // the device's chooser
        shadowOf(StartUp.app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(StartUp.app.packageManager).addIntentFilterForActivity(chooser,
            IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        compose.onNodeWithContentDescription("Play recording $name").performClick()
        // The started activity is the chooser, and the VIEW intent the app built travels in its
        // EXTRA_INTENT.
        val play = shadowOf(StartUp.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertTrue(play.data.toString().endsWith("/$name"))
        compose.onNodeWithContentDescription("Share recording $name").performClick()
        // Share goes through a chooser in the same way, with the recording's URI as EXTRA_STREAM
        // of a SEND intent.
        val share = shadowOf(StartUp.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("/$name"))

        compose.onNodeWithContentDescription("Delete recording $name").performClick()
        // "No" closes the confirmation and keeps the file.
        compose.onNodeWithText("No").performClick()
        compose.onNodeWithText("Are you sure?").assertDoesNotExist()
        assertTrue(file.exists())
        compose.onNodeWithContentDescription("Delete recording $name").performClick()
        compose.onNodeWithText("Yes").performClick()
        // After "Yes", the file, the row's file name, the list row and the index entry are all
        // removed. Each is awaited or checked in turn.
        assertTrue(StartUp.runUntil { !file.exists() })
        history("4201") { it.recordFileName.isEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isEmpty() }
        assertFalse(index.readText().contains(name))

        main.onBackPressedDispatcher.onBackPressed()                          // Back shows History, and the app stays
        shown(hasText("Recordings"))
        assertFalse(main.isFinishing)
    }

    @Test
    fun removingAnEmptyListOfRecordingsKeepsTheIndex() {
        // Inserting first puts a known entry in the index. Removing an empty list must report
        // success and leave that entry in place.
        assertTrue(RecordingFileManager.insert("4501.wav"))
        assertTrue(RecordingFileManager.removeListOfRecordings(emptyList()))
        assertTrue(File(ExternalStorage.getAppExtStorageRoot(StartUp.app), "Records.txt").readText().contains("_#_4501.wav"))
    }

    @Test
    fun anUnknownModeRecordsNothingAndACallNotYetAnsweredCannotBeRecorded() {
        // An unknown mode is not treated as on: the answered call ends with an empty
        // recordFileName.
        BriaGraph.settings.set(ESetting.CallRecording, "sometimes")
        answeredCall("4301", "Ida").farEndHangsUp()
        assertEquals("", history("4301").recordFileName)

        BriaGraph.settings.set(ESetting.CallRecording, "On")
        val calling = conversations.getConversation(phone.placeCall("4302", null, "Jo", "test")!!)
        // The call is placed but not answered, so starting a recording fails, and a toast says so
        // even though recording is On.
        assertFalse(phone.startCallRecording(calling.handle()))
        assertEquals("Cannot start recording", ShadowToast.getTextOfLatestToast())
        phone.hangUp(calling.handle())
        // Hanging up the unanswered call still writes a row, and it has no recording.
        assertEquals("", history("4302").recordFileName)
    }

    @Test
    fun aLoginThatTurnsSyncOnSendsTheNextCallAndARowDeletedAfterAYesIsDeletedOnTheServer() {
        val url = "ws://127.0.0.1:1/sync"
        val heard = CopyOnWriteArrayList<Any>()                              // alice's other device on the sync server
        // A second SDK phone instance stands for the user's other device. It connects to the same
        // sync URL with the same password and account, so it hears what the app sends.
        val other = SipRemoteSyncApi.get(SipPhoneAndroid(StartUp.app, "", SipPhoneAndroid.SipPhoneAndroidCtorOptions()))
        // The dynamic proxy implements every SipRemoteSyncHandler callback at once. It keeps each
        // callback's second argument, the event, and returns null. The list is a
        // CopyOnWriteArrayList, so SDK threads can add to it while the test reads it.
        val session = other.create(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SipRemoteSyncHandler::class.java)) { _, _, args -> heard.add(args[1]); null } as SipRemoteSyncHandler)
        other.configureSettings(session, WebSocketSettings().apply { webSocketURL = url }, Remotesync.ClientDeviceInfo(), "pw", listOf("alice@example.com"))
        other.connect(session)
        // The login settings turn remote call history sync on with the same URL and password as
        // the other device.
        logIn("""{"FeatureRemoteSync":true,"UseCallHistoryStrettoSync":true,"CallHistoryStrettoSyncUrl":"$url","CallHistoryStrettoSyncPassword":"pw"}""")

        answeredCall("4401", "Kim").farEndHangsUp()
        // Picks the first item update the other device heard for this call. Its serverId is what a
        // later delete must name.
        val sent = { heard.filterIsInstance<Remotesync.ItemUpdate>().firstOrNull { it.item.remoteAddress == "4401" } }
        assertTrue(StartUp.runUntil { sent() != null })
        launchMain()
        shown(hasText("Kim"))
        compose.onNodeWithContentDescription("Delete Kim").performClick()
        compose.onNodeWithText("Yes").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Kim")).fetchSemanticsNodes().isEmpty() }
        // The other device must hear an ItemsUpdate flagged DELETE that lists the deleted call's
        // serverId. sent() is non-null here because the wait above already found it.
        assertTrue(StartUp.runUntil { heard.filterIsInstance<Remotesync.ItemsUpdate>().any { it.actionFlag == DELETE && sent()!!.item.serverId in it.serverIds } })
        BriaGraph.settings.set(ESetting.UseCallHistoryStrettoSync, false)   // the other tests keep history on this device only
    }
}
