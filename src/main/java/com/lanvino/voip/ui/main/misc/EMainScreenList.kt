/*
 * Maps each constant to the fully qualified name of the class that implements it, exposed as
 * IScreenEnum.screenClassName. The names are plain strings, so renaming or moving a screen class
 * needs the matching entry changed here. Every entry passes a name, so the null default is never
 * used.
 */
package com.lanvino.voip.ui.main.misc

import com.lanvino.common.uiframework.screens.IScreenEnum

/** The screens of the main activity. COMPOSE_HOLDER is the one shown when the intent names none. */
enum class EMainScreenList(override val screenClassName: String? = null) : IScreenEnum {
    /**
     * ConvScreen reaches a room's members through this holder with start int 36, and
     * SettingsHolder extends the same ComposeHolder class.
     */
    COMPOSE_HOLDER("com.lanvino.voip.composeui.ComposeHolder"),
    SETTINGS("com.lanvino.voip.ui.main.settings.SettingsHolder"),
    /**
     * ConvScreen aborts its creation unless it is started with a bundle its presenter can parse.
     */
    CONVERSATION("com.lanvino.voip.ui.main.im.ConvScreen"),
    XMPP_BUDDY_EDIT_DISPLAY_NAME("com.lanvino.voip.ui.main.contacts.XmppBuddyEditDisplayNameScreen"),
    PHONE_ACTION_SELECT("com.lanvino.voip.ui.main.contacts.PhoneNumberActionsScreen"),
    XMPP_BUDDY_DISPLAY("com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayScreen"),
    CHOOSE_NUMBER_OF_BUDDY("com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyScreen"),
    WEBVIEW_CHOOSER("com.lanvino.voip.ui.main.settings.webview.WebViewChooserScreen"),
    FILE_PICKER("com.lanvino.voip.ui.main.im.filetransfer.FilePickerScreen"),
    ONBOARDING_WEB_VIEW("com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen"),
    DIALER("com.lanvino.voip.ui.main.dialer.DialerScreen"),
    AIRTIME_SHARING_DIALER("com.lanvino.voip.ui.main.dialer.AirtimeSharingDialerScreen"),
    STAR_CODES("com.lanvino.voip.ui.main.dialer.starcodes.StarCodesScreen"),
    ABOUT("com.lanvino.voip.ui.main.settings.about.AboutScreen"),
    VOICEMAIL("com.lanvino.voip.ui.call.VoiceMailScreen"),
    BW_ANYWHERE("com.lanvino.voip.ui.main.settings.bw.BwAnywhereScreen"),
    PREFERENCES("com.lanvino.voip.ui.main.settings.PreferencesScreen"),
}
