package com.lanvino.common.controller.settings

import com.lanvino.common.controller.settings.branding.ELoggingLevel

/**
 * The application's settings. Each entry has a value type and a default; the type is that of the
 * default unless given. Optional features default to off, texts to "", server addresses to ""
 * (they are set at run time).
 */
enum class ESetting(val type: Class<*>, val defaultValue: Any?)
{
    // Feature switches
    FeatureAccountBalance(false), FeatureAccountPoints(false), FeatureAddGpsSipHeader(false),
    FeatureBrandedSipErrors(false), FeatureBriaApi(false), FeatureBroadWorks(false),
    FeatureCollaboration(false), FeatureConfirmDialing(false), FeatureCustomPrefixCalling(false),
    FeatureDeviceRegistration(false), FeatureDirectorySuggestions(false), FeatureFirebaseAnalytics(false),
    FeatureFirebaseAnalyticsEnabled(false), FeatureImps(false), FeatureLdap(false), FeatureLogoutWhenCharging(false),
    FeatureNativeDialerFallback(false), FeatureOnboarding(false), FeaturePush(false),
    FeatureReadReceipts(false), FeatureRecolorNavigationBar(false), FeatureRemoteDebug(false),
    FeatureRemoteSync(false), FeatureShowPermissionCustomButton(false), FeatureSms(false),
    FeatureSubscriptionLicensing(false), FeatureTelecomFrameworkIntegration(false), FeatureVideo(false),
    FeatureWarningDialogAndWipeOnLogout(false), FeatureWebHelp(false), FeatureWifiOnlyRegistration(false),

    // User switches
    AccountBalancePresentation(false), AddGpsSipHeaderForEmergencyCallsOnly(false), BriaApiEnabled(false),
    BroadWorksEnabled(false), BroadWorksEnterpriseCallLog(false), CollaborationEnabled(false),
    CustomPrefixCallingEnabled(false), DefaultAccountForHistory(false), DisableCallTransfer(false),
    EmergencyButtonEnabled(false), GrabCallEnabled(false), GrabCallFailedToastMessageOverride(false),
    ImPresence(false), ShowUriDomain(false), SingleTouchtoCall(false), Sms(false), UseCallHistoryStrettoSync(false),

    // Codecs and video
    AMRWBCell(false), AMRWBWifi(false), G729Cell(false), G729Wifi(false), H264(false), VP8(false), VideoEnabled(false),

    // Notifications and ringtone
    // The status notification replaces the start-up placeholder (NotificationStatus.createTemporaryStatus).
    NotificationsStatusEnabled(true),
    NotificationsRemoteDebugEnabled(false), NotificationsUseHeadsUp(false),
    IncomingCallChannelId(0), WithoutHeadsUpChannelId(""), Ringtone(""),

    // Provisioning, onboarding, wizard
    ProvisioningUsername(""), ProvisioningPassword(""), ProvisioningServerUrl(""), ProvisioningRefreshUrl(""),
    ProvisioningIgnoreTlsCertVerify(false), DeviceRegistrationUrl(""), DeviceRegNeedsActivationCode(false),
    ActivationCode(""), OnboardingInProgress(false), RegisterOnboardingComplete(false), HttpUserAgent(""),
    PhoneStateRequestPermission(false), WizardWelcomeScreenCompleted(false), WizardCentralScreenCompleted(false),
    WhatsNewRevision(0),
    WizardDataCollectionCompleted(false),
    Accounts(""), // the accounts kept: a JSON array of objects of EAccountSetting names and values

    // Push
    PushType(""), PushGcmProjectId(""), GcmRegistrationId(""), GcmAppVersion(0),

    // Billing
    BillingPurchasedItems(""), BillingSubscriptionHasTrial(false), BillingSubscriptionTrialDuration(""),
    BillingSubscriptionPurchaseTime(0L), BillingWasSubscribed(false),
    BillingSuppressedNotifications(Map::class.java, null),

    // LDAP directory: server, search, enabled filters and the attribute name of each field
    LdapEnabled(false), LdapServer(""), LdapUserName(""), LdapPassword(""), LdapUseSSL(false),
    LdapEncryption(""), LdapCertStrategy(""), LdapRootDN(""), LdapSearchBaseDN(""), LdapSearchOnDemand(false),
    LdapSearchScope(2), // 0 base, 1 one level, 2 subtree, 3 children
    LdapFilterDisplayName(false), LdapFilterFirstName(false), LdapFilterLastName(false), LdapFilterSoftphone(false),
    LdapFilterJobTitle(false), LdapFilterDepartment(false), LdapFilterCity(false), LdapFilterWorkPhone(false),
    LdapFilterOfficePhone(false), LdapFilterHomePhone(false), LdapFilterMobilePhone(false), LdapFilterEmail(false),
    LdapFilterJabber(false),
    DisplayName(""), FirstName(""), LastName(""), Softphone(""), JobTitle(""), Department(""), City(""),
    WorkPhone(""), OfficePhone(""), HomePhone(""), MobilePhone(""), Email(""), Jabber(""),

    // Servers and their credentials
    CallHistoryStrettoSyncUrl(""), CallHistoryStrettoSyncPassword(""), PhytterBalanceUrl(""), RemoteDebugUrl(""),
    VQmonFeedbackPostUrl(""), VQmonFeedbackUsername(""), VQmonFeedbackPassword(""),
    BroadWorksXsiUrl(""), BroadWorksUserName(""), BroadWorksPassword(""),

    // Emergency, location, calls
    EmergencyButtonNumber(""), EmergencyButtonUrl(""), EmergencyNumbers(List::class.java, emptyList<String>()),
    GpsSipHeaderName(""), GpsSipHeaderLocationRequestInterval(60L), // seconds
    GrabCallSipUri(""), AutoDeleteRecordingsUnderS(0), AutoDeleteRecordingsOlderThanD(0),
    CallRecording("Off"), // the recording mode, an ECallRecordingType name

    // Look and logging
    ColorAboutText(""), ColorBrandDefault(""), ColorNavBar(""), ColorSelection(""),
    OnboardingUrl(""),
    LoggingLevel(ELoggingLevel.Basic);

    constructor(defaultValue: Any) : this(defaultValue.javaClass, defaultValue)
}
