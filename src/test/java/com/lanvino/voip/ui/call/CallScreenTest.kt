/*
 * Tests the call screen and the phone controller around it under Robolectric: outgoing, incoming,
 * refused and missed calls, the Telecom connection service, ringing notifications, media
 * encryption and the GPS header, the camera permission and the overlay call head. Each test starts
 * calls through the phone controller or the SDK conversation API and plays the far end with
 * conversation calls. It then builds CallActivity from the intent the app started and checks
 * views, notifications, toasts, Telecom states and call history. All tests share one BriaGraph, so
 * setup hangs up calls left by earlier tests, and tests that disable accounts or grant permissions
 * undo that before they end.
 */
package com.lanvino.voip.ui.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.controller.phone.telecom.system.BriaConnection
import com.lanvino.common.controller.phone.telecom.system.BriaConnectionService
import com.lanvino.common.controller.phone.telecom.system.SystemTelecomFramework
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EEncryptAudio
import com.lanvino.common.feature.AddGpsSipHeader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.presenters.AbstractCallCoordinatorPresenter
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    private val phone get() = BriaGraph.phoneCtrl
    /**
     * !! fails the test if no account is stored under this key; setup adds that account before any
     * test uses it.
     */
    private val account get() = BriaGraph.accounts.getAccount("Sip|alice|example.com")!!
    private val conversations get() = SipConversationApi.get((SipStackManagerInstanceObservable.getObservable().blockingFirst() as SipStackManager).sipPhone)

    /**
     * The tests of the class share one BriaGraph, which keeps the settings of the first test's application: the app starts
     * once, with the telecom integration and the GPS header on, licensed by a test purchase, with one registered account.
     */
    @Before
    fun startLicensedWithAnAccount() {
        // sdkInit is false only before the first startup. The feature settings are therefore
        // written once, before the start that reads them.
        if (!ControllerAndSipStackInitializer.sdkInit) {
            BriaGraph.settings.set(ESetting.FeatureTelecomFrameworkIntegration, true)
            BriaGraph.settings.set(ESetting.FeatureAddGpsSipHeader, true)
            BriaGraph.settings.set(ESetting.GpsSipHeaderName, "X-Location: %s;%s;%s")
        }
        StartUp.licensed()
        // Adding the same account in every test keeps a single account. EncryptAudio Always is
        // what the encryption test checks on an outgoing call.
        BriaGraph.accounts.addOrUpdateAccount(mapOf(EAccountSetting.Type to "Sip", EAccountSetting.AccountName to "Work", EAccountSetting.UserName to "alice",
            EAccountSetting.Domain to "example.com", EAccountSetting.Enabled to true, EAccountSetting.EncryptAudio to EEncryptAudio.Always))
        assertTrue(account.isReadyToPlaceCall)
        phone.callListCopy.forEach { phone.hangUp(it.callId) }
        // Hanging up whatever an earlier test left, and waiting for an empty call list, keeps
        // handles, screens and history rows of different tests apart.
        assertTrue(StartUp.runUntil { phone.callListCopy.isEmpty() })
        // Worked value: with latitude 1.5 and longitude 2.5, the header format "X-Location:
        // %s;%s;%s" yields header X-Location with a value starting "1.5;2.5;". The encryption test
        // checks exactly that.
        BriaGraph.addGpsSipHeader.location = Location("test").apply { latitude = 1.5; longitude = 2.5; time = System.currentTimeMillis() }
        shadowOf(StartUp.app).clearNextStartedActivities()
    }

    /** The call screen the app asked for when the first call started. */
    private fun openedCallScreen(): CallActivity {
        val intent = shadowOf(StartUp.app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component!!.className)
        // The assert makes sure the next started activity is the call screen before it is built
        // and taken through setup().
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    }

    private fun CallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun placeCall(number: String, name: String): SipConversation = conversations.getConversation(phone.placeCall(number, null, name, "test")!!)

    private fun history(number: String): CallLogEntity? {
        var entry: CallLogEntity? = null
        // lastOrNull takes the last row with this number. Returns null if runUntil ends without
        // one, so callers fail at their !!.
        StartUp.runUntil { entry = BriaGraph.callLogRepo.getAll().blockingFirst().lastOrNull { it.number == number }; entry != null }
        return entry
    }

    /** The ringing notification of the call [callId], if posted. */
    private fun ringing(callId: Int) = BriaGraph.notificationManager.activeNotifications
        .singleOrNull { it.id == callId && it.notification.category == Notification.CATEGORY_CALL }?.notification

    private fun sdkAccount() = account.getChannelData(ERegistrationChannel.Sip, "")!![ERegistrationChannelData.SdkAccount] as SipAccount

    @Test
    fun anOutgoingCallOpensTheCallScreenTheFarEndAnswersAndHangsUpAndTheScreenClosesWithTheCallInHistory() {
        val conversation = placeCall("200", "Bob")
        val screen = openedCallScreen()
        assertEquals("Bob", screen.text(R.id.call_screen_remote_party))
        assertEquals(screen.getString(R.string.tCallStateCalling), screen.text(R.id.call_screen_state))
        assertEquals(SipConversation.State.Calling, conversation.state)

        // a handover under way hears that the far end answered
        val callData = phone.getCall(conversation.handle())!!
        // Setting a start time marks a handover as under way, so the far end's answer must be
        // recorded as its response.
        callData.handoverData.startTimestamp = System.currentTimeMillis()
        conversation.farEndAnswers()
        assertTrue(StartUp.runUntil { screen.text(R.id.call_screen_state) == screen.getString(R.string.tCallStateConnected) })
        assertTrue(callData.handoverData.responseReceived())

        // a screenshare starts unzoomed after the user zoomed an earlier one
        val presenter = screen.newScreenManager.top()!!.presenter as AbstractCallCoordinatorPresenter
        val collaboration = BriaGraph.collaborationController.observable as SyncObservableDelegate<ICollaborationObserver>
        // The same collaboration observable that the app listens to is used to start two
        // screenshares. Zoom is set during the first one and must be cleared when the second
        // starts.
        collaboration.notifyObservers { it.onScreenshareStarted("https://share.example.com/1") }
        presenter.setScreenshareZoomActive()
        assertTrue(presenter.getScreenshareZoomActive())
        collaboration.notifyObservers { it.onScreenshareStarted("https://share.example.com/2") }
        assertFalse(presenter.getScreenshareZoomActive())

        conversation.farEndHangsUp()
        assertTrue(StartUp.runUntil { screen.isFinishing })
        assertNull(ShadowToast.getTextOfLatestToast())      // a plain "Call Ended" is not reported
        val entry = history("200")!!
        assertEquals(CallType.OUTGOING, entry.callType)
        assertEquals("Bob", entry.name)
        assertEquals("example.com", entry.accountDomain)
        // An outgoing call is stored as already read; only the missed call in another test stays
        // unread.
        assertFalse(entry.unread)
    }

    @Test
    fun anIncomingCallRingsIsSilencedAndAnsweredFromTheScreenAndEndedFromTheApp() {
        BriaGraph.accounts.disableAllAccounts()
        BriaGraph.accounts.enableAllAccounts()       // its PhoneAccount in this test's TelecomManager
        val chosen = "content://media/internal/audio/media/2"
        BriaGraph.incomingCallNotification.soundIncomingCallsWith(chosen)      // as a choice in Preferences does
        val conversation = conversations.farEndCalls(sdkAccount(), "sip:300@example.com", "Carol")
        assertTrue(StartUp.runUntil { phone.getCall(conversation.handle()) != null })
        val screen = openedCallScreen()
        assertEquals(screen.getString(R.string.tCallStateIncoming), screen.text(R.id.call_screen_state))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.call_screen_end).visibility)

        // Telecom asks the app to show its incoming call: it rings on the channel (without heads-up) of the choice
        val telecom = shadowOf(StartUp.app.getSystemService(TelecomManager::class.java))
        (telecom.allowIncomingCall(telecom.lastIncomingCall) as BriaConnection).onShowIncomingCallUi()
        val ring = ringing(conversation.handle())!!
        val channel = BriaGraph.notificationManager.getNotificationChannel(ring.channelId)
        // Default importance rings without a heads-up. The channel's sound must be the URI chosen
        // above.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        assertEquals(chosen, channel.sound.toString())
        assertEquals(CallActivity::class.java.name, shadowOf(ring.fullScreenIntent).savedIntent.component!!.className)
        // FLAG_INSISTENT repeats the sound until the call is handled, and FLAG_ONLY_ALERT_ONCE is
        // still clear. The volume key below sets it.
        assertTrue(ring.flags and Notification.FLAG_INSISTENT != 0 && ring.flags and Notification.FLAG_ONLY_ALERT_ONCE == 0)
        // a volume key silences it; the call still rings in
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // The repost of the ringing notification now alerts only once, while the screen still
        // shows the call as incoming.
        assertTrue(ringing(conversation.handle())!!.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        assertEquals(screen.getString(R.string.tCallStateIncoming), screen.text(R.id.call_screen_state))

        screen.findViewById<View>(R.id.call_screen_answer).performClick()
        assertTrue(StartUp.runUntil { screen.text(R.id.call_screen_state) == screen.getString(R.string.tCallStateConnected) })
        assertEquals(SipConversation.State.Connected, conversation.state)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.call_screen_answer).visibility)
        // Answering removes the ringing notification, and the answer button is hidden.
        assertNull(ringing(conversation.handle()))

        screen.findViewById<View>(R.id.call_screen_end).performClick()
        assertTrue(StartUp.runUntil { screen.isFinishing })
        // Ending from the app closes the SIP call with status 200.
        assertEquals(200, conversation.endStatusCode)
        assertEquals(CallType.INCOMING, history("300")!!.callType)
    }

    @Test
    fun aRefusedCallShowsCallFailedWithItsCodeAndACallTheFarEndGivesUpIsMissed() {
        val refused = placeCall("400", "")
        val screen = openedCallScreen()
        refused.farEndRefuses(486, "Busy Here")
        assertTrue(StartUp.runUntil { screen.isFinishing })
        // The refused call has no name, so the toast shows the SIP code and reason, then the
        // dialled number and the account name.
        assertEquals("Call Failed\n486 - Busy Here\n\n400\nAccount: Work", ShadowToast.getTextOfLatestToast().toString())
        assertEquals(CallType.OUTGOING, history("400")!!.callType)

        val missed = conversations.farEndCalls(sdkAccount(), "sip:500@example.com", "Dave")
        assertTrue(StartUp.runUntil { phone.getCall(missed.handle()) != null })
        val ringing = openedCallScreen()
        // The far end hangs up before anyone answers, so the ringing screen closes, a "Missed
        // Call" toast shows, and the history row is MISSED and unread.
        missed.farEndHangsUp()
        assertTrue(StartUp.runUntil { ringing.isFinishing })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Missed Call\n"))
        val entry = history("500")!!
        assertEquals(CallType.MISSED, entry.callType)
        assertTrue(entry.unread)
    }

    @Test
    fun throughBriaConnectionServiceAnOutgoingConnectionDialsHoldsSendsDtmfAndDisconnectsTheSipCall() {
        val framework = phone.telecomFramework as SystemTelecomFramework
        // The handle of the PhoneAccount belonging to this account. Disabling all accounts
        // unregisters that PhoneAccount, and enabling them registers it again.
        val handle = framework.handleOf(account)
        val telecom = StartUp.app.getSystemService(TelecomManager::class.java)
        BriaGraph.accounts.disableAllAccounts()
        assertNull(telecom.getPhoneAccount(handle))
        BriaGraph.accounts.enableAllAccounts()
        assertNotNull(telecom.getPhoneAccount(handle))      // the registered account has a PhoneAccount

        val service = Robolectric.setupService(BriaConnectionService::class.java)
        // A tel: URI with 600 becomes a SIP call to 600 at the account's domain, and the new
        // connection starts in DIALING.
        val connection = service.onCreateOutgoingConnection(handle, ConnectionRequest(handle, Uri.fromParts("tel", "600", null), Bundle())) as BriaConnection
        assertEquals(Connection.STATE_DIALING, connection.state)
        val conversation = conversations.getConversation(connection.callId)
        assertEquals("sip:600@example.com", conversation.remoteAddress)
        conversation.farEndAnswers()
        assertTrue(StartUp.runUntil { connection.state == Connection.STATE_ACTIVE })

        connection.onPlayDtmfTone('5')
        // A DTMF digit played on the Telecom connection reaches the far end of the SIP call.
        assertEquals("5", conversation.farEndDtmf)
        connection.onHold()
        assertTrue(StartUp.runUntil { connection.state == Connection.STATE_HOLDING })
        assertEquals(SipConversation.State.Held, conversation.state)
        connection.onDisconnect()
        // Each Telecom request is carried to the SIP call: hold leaves it Held, and disconnect
        // ends it with cause LOCAL.
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
        assertEquals(SipConversation.State.Ended, conversation.state)

        // an incoming SIP call is offered to the system; its connection answers the SIP call
        val incoming = conversations.farEndCalls(sdkAccount(), "sip:700@example.com", "Erin")
        assertTrue(StartUp.runUntil { shadowOf(telecom).allIncomingCalls.isNotEmpty() })
        // An incoming SIP call is offered to Telecom, and allowing it yields a BriaConnection for
        // the same call id.
        val ringing = shadowOf(telecom).allowIncomingCall(shadowOf(telecom).lastIncomingCall) as BriaConnection
        assertEquals(incoming.handle(), ringing.callId)
        // 0 is the audio-only video state; answering the connection answers the SIP call.
        ringing.onAnswer(0)
        assertEquals(SipConversation.State.Connected, incoming.state)
        incoming.farEndHangsUp()
        assertTrue(StartUp.runUntil { ringing.state == Connection.STATE_DISCONNECTED })
        // A hang-up by the far end disconnects the Telecom connection with cause REMOTE.
        assertEquals(DisconnectCause.REMOTE, ringing.disconnectCause.code)

        // a request for a call the phone does not have fails
        val unknown = service.onCreateIncomingConnection(handle, ConnectionRequest(handle, null, Bundle().apply { putInt("com.lanvino.CALL_ID", 999999) }))
        assertEquals(Connection.STATE_DISCONNECTED, unknown.state)
    }

    @Test
    fun aCallOffersTheAccountsMediaEncryptionAndCarriesTheGpsHeaderAndThePhoneRefusesWhatItCannotDo() {
        val conversation = placeCall("800", "")
        val encryption = conversation.mediaInfo.mediaEncryptionOptions
        // These options follow the account's EncryptAudio Always from setup, which makes secure
        // media required.
        assertEquals(2, encryption.mediaEncryptionMode)
        assertTrue(encryption.secureMediaRequired)
        // single() also asserts that this call carries exactly one SIP header.
        val header = conversation.sipHeaders.single()
        assertEquals("X-Location", header.header)
        assertTrue(header.value.startsWith("1.5;2.5;"))

        // DTMF is refused before the call is established, and a call to an empty number is refused
        // as well.
        assertFalse(phone.playDtmf(conversation.handle(), '1'))        // not established yet
        assertFalse(phone.call("", null, "", "test"))
        assertTrue(phone.hangUp(conversation.handle()))
        assertTrue(StartUp.runUntil { phone.getCall(conversation.handle()) == null })
        // Hanging up an outgoing call before it is answered ends it with 487, the SIP response for
        // a request terminated by a cancel.
        assertEquals(487, conversation.endStatusCode)
        assertFalse(phone.hangUp(conversation.handle()))               // already ended

        BriaGraph.accounts.disableAllAccounts()
        // With every account disabled there is no account to place the call on. Accounts are
        // enabled again because later tests need them.
        assertFalse(phone.call("900", null, "", "test"))
        BriaGraph.accounts.enableAllAccounts()
    }

    @Test
    fun theGpsHeaderTurnedOnAfterItWasMadeLooksForTheLocation() {
        BriaGraph.settings.set(ESetting.FeatureAddGpsSipHeader, false)
        // The header object is built while its feature is off and then switched on. Nothing is
        // asserted: the test passes if updateLocation returns without throwing, with permission
        // granted and the app in the foreground.
        val header = AddGpsSipHeader(BriaGraph.appScope, StartUp.app, BriaGraph.settings, BriaGraph.backgroundOrForegroundObservable,
            BriaGraph.permissionChecker, BriaGraph.permissionsObservable)
        BriaGraph.settings.set(ESetting.FeatureAddGpsSipHeader, true)
        shadowOf(StartUp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(BackgroundOrForegroundState.Foreground, BriaGraph.backgroundOrForegroundObservable.currentState)
        header.updateLocation()
        // The permission is denied again so that later tests start without location access.
        shadowOf(StartUp.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun theCameraExplanationAsksUnder104AndACancelLeavesTheCameraRefused() {
        val conversation = placeCall("1000", "")
        val screen = openedCallScreen()
        val toggle = screen.findViewById<CheckBox>(R.id.call_screen_send_video_toggle)

        toggle.performClick()
        val cancelled = ShadowDialog.getLatestDialog() as AlertDialog
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancelling the explanation requests no permission and leaves video off.
        assertTrue(StartUp.runUntil { !cancelled.isShowing })
        assertNull(shadowOf(screen).lastRequestedPermission)
        assertFalse(toggle.isChecked)

        toggle.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(StartUp.runUntil { shadowOf(screen).lastRequestedPermission != null })
        // Accepting the explanation requests the camera with code 104. A granted result delivered
        // for that code turns video on.
        assertEquals(104, shadowOf(screen).lastRequestedPermission.requestCode)
        screen.onRequestPermissionsResult(104, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(StartUp.runUntil { toggle.isChecked })
        phone.hangUp(conversation.handle())
        assertTrue(StartUp.runUntil { screen.isFinishing })
    }

    @Test
    fun aCallHeadShowsWhileTheCallScreenIsAwayIfOverlaysAreAllowedItsTapBringsTheScreenBackAndItGoesWithTheCall() {
        val windows = shadowOf(StartUp.app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        // Call heads are the window views of overlay type, so an empty list means no head is
        // shown.
        fun heads() = windows.views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        val conversation = placeCall("1100", "Fay")
        val screen = Robolectric.buildActivity(CallActivity::class.java, shadowOf(StartUp.app).nextStartedActivity).setup()
        conversation.farEndAnswers()
        assertTrue(StartUp.runUntil { screen.get().text(R.id.call_screen_state) == screen.get().getString(R.string.tCallStateConnected) })
        // Moving the answered call's screen to the background shows no head while overlays are not
        // allowed.
        screen.pause().stop()
        assertTrue(heads().isEmpty())      // drawing over other apps not allowed

        ShadowSettings.setCanDrawOverlays(true)
        // Once overlays are allowed, the screen is brought back and sent away again. One head,
        // showing the remote name, appears, and tapping it asks for the call screen.
        screen.restart().pause().stop()
        val head = heads().single() as TextView
        assertEquals("Fay", head.text.toString())
        head.performClick()
        assertEquals(CallActivity::class.java.name, shadowOf(StartUp.app).nextStartedActivity.component!!.className)
        screen.restart()
        // The head goes while the screen is in the foreground, comes back when the screen stops,
        // and goes for good when the far end hangs up.
        assertTrue(heads().isEmpty())
        screen.stop()
        assertEquals(1, heads().size)
        conversation.farEndHangsUp()
        assertTrue(StartUp.runUntil { heads().isEmpty() })
    }
}
