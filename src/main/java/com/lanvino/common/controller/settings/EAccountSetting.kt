package com.lanvino.common.controller.settings

import com.lanvino.common.controller.settings.branding.EEncryptAudio

/** An account's settings, typed and defaulted as [ESetting] entries are. */
enum class EAccountSetting(val type: Class<*>, val defaultValue: Any?)
{
    // Type holds an EAccountType name; getEnum(Type, EAccountType::class.java) reads it.
    Type("Sip"), AccountName(""), UserName(""), Password(""), Domain(""),
    Enabled(false), Hardwired(false), AllowIncomingCalls(false), UsePushNotifications(false),
    IsIMPresence(false), IsSMS(false), VideoEnabled(false), AlwaysOfferVideo(false), EncryptAudio(EEncryptAudio.Never),
    XmppPushIgnoreUnknownSender(false), XmppPushSendNotificationsWhileAway(false),
    RemoteSyncServer(""), RemoteSyncPassword(""),
    FeatureAccountBalanceAcc(false), AccountBalanceUrl(""), Points(""),
    // Voicemail: counts -2 mean not available, -1 only the waiting indicator (MwiWaitingMsg) is known.
    VMNumber(""), MwiSubscription(false), MwiWaitingMsg(""), NewVMCount(-2), SavedVMCount(-2),
    Temporary(false);

    constructor(defaultValue: Any) : this(defaultValue.javaClass, defaultValue)
}
