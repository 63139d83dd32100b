/*
 * Builds the Analytics SDK stats objects from settings, stored global and user stats, contact
 * counts and device information. Each function is stateless and independent of the others, filling
 * a fresh SDK object through apply, so callers may build them in any order. Values are read at
 * call time, so createGeneralStats captures the current locale, timezone and network address each
 * time it is called.
 */
package com.lanvino.common.analytics.cp

import android.content.Context
import android.os.Build
import com.lanvino.common.analytics.cp.db.GlobalStats
import com.lanvino.common.analytics.cp.db.UserStats
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.counterpath.sdk.pb.Analytics
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val TAG = "CpAnalytics"

internal fun createAnalyticsSettings(settings: ISettingsReader<ESetting>): Analytics.AnalyticsSettings =
    Analytics.AnalyticsSettings().apply {
        setServerURL(settings.getStr(ESetting.VQmonFeedbackPostUrl))
        setHttpUserName(settings.getStr(ESetting.VQmonFeedbackUsername))
        setHttpPassword(settings.getStr(ESetting.VQmonFeedbackPassword))
        setStrettoUserName(settings.getStr(ESetting.ProvisioningUsername))
    }


// First non-loopback IPv4 address of this device, "no IP" if there is none
private fun getLocalIpAddress(): String = try {
    val interfaces = NetworkInterface.getNetworkInterfaces()
    val address = interfaces.asSequence()
        .flatMap { it.inetAddresses.asSequence() }
        .filterIsInstance<Inet4Address>()
        .filter { !it.isLoopbackAddress }
        .firstOrNull()
    // Returns the host address of the first non-loopback IPv4 found across all interfaces, or an
    // empty string if that address has no host string.
    if (address != null) address.hostAddress?.uppercase(Locale.CANADA) ?: "" else "no IP"
} catch (e: SocketException) {
    Log.e(TAG, "getLocalIpAddress error - ", e)
    "error: ${e.message}"
}


internal fun createGeneralStats(context: Context, globalStats: GlobalStats): Analytics.GeneralStats {
    // Pattern "Z" yields an RFC 822 offset such as "-0800", so the slices below give "-08" and
    // "00", and the timezone is sent as "UTC-08:00".
    val timezone = SimpleDateFormat("Z", Locale.getDefault()).format(Date())
    val utcTimediffFormat = "${timezone.substring(0..2)}:${timezone.substring(3..4)}"

    return Analytics.GeneralStats().apply {
        setDeviceUUID(Utils.System.getHashedDeviceId(context))
        setSerialNumber(Utils.System.getSerialNumberHon(context, 200))
        setClientVersion(Utils.Build.getFullVersion(context))
        setInstallationDate(globalStats.installationDate.toInt())
        setOsType("Android")
        setOsVersion("${Build.VERSION.SDK_INT}")
        setHardwareModel(Utils.System.getDeviceManufacturerAndModel())
        setPublicIPAddress(getLocalIpAddress())
        setLaunchTime(globalStats.clientLaunchTime.toString())
        setLanguage(Locale.getDefault().language)
        setTimezone("UTC$utcTimediffFormat")
    }
}

internal fun createPresenceStats(
    contactsManager: ContactManager,
    sipBuddies: SipBuddies,
    xmppBuddies: XmppBuddies
): Analytics.PresenceStats = Analytics.PresenceStats().apply {
    setNumContacts(contactsManager.count())
    // The count is the sum of both buddy list sizes, so a contact that appears in both lists adds
    // to the total twice.
    setNumContactsWithPresence(sipBuddies.allBuddies.size + xmppBuddies.allBuddies.size)
}

internal fun createSettingsStats(settings: ISettingsReader<ESetting>): Analytics.SettingsStats {
    // Directory configuration is reported as true only when both the LDAP setting and the LDAP
    // feature flag are on; Boolean.toString already gives "true" or "false".
    val directoryConfigurationEnabled = (settings.getBool(ESetting.LdapEnabled)
        && settings.getBool(ESetting.FeatureLdap))
        .toString().lowercase()
    val historyEnabledOnDefaultAccount = settings.getBool(ESetting.DefaultAccountForHistory)
        .toString().lowercase()

    // These keys are the setting names reported to analytics, each mapped to a "true" or "false"
    // string.
    val settingsMap = mapOf(
        "directoryConfiguration" to directoryConfigurationEnabled,
        "historyDefaultAccount" to historyEnabledOnDefaultAccount
    )

    return Analytics.SettingsStats().apply {
        setSettings(settingsMap)
    }
}

internal fun createProvisioningStats(globalStats: GlobalStats): Analytics.ProvisioningStats =
    Analytics.ProvisioningStats().apply {
        setSuccessfulProvisionAttempts(globalStats.successfulProvisionAttempts)
        setFailedProvisionAttempts(globalStats.failedProvisionAttempts)
    }

internal fun createStabilityStats(userStats: UserStats): Analytics.StabilityStats =
    Analytics.StabilityStats().apply {
        setNumCrashes(userStats.numberOfCrashes)
    }
