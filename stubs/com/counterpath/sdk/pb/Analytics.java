// Stand-in for the vendor SIP/XMPP SDK: analytics messages.
package com.counterpath.sdk.pb;

import java.util.Map;

public final class Analytics
{
    public static final class AnalyticsSettings
    {
        private String serverURL;
        private String httpUserName;
        private String httpPassword;
        private String strettoUserName;
        public void setServerURL(String serverURL) { this.serverURL = serverURL; }
        public void setHttpUserName(String httpUserName) { this.httpUserName = httpUserName; }
        public void setHttpPassword(String httpPassword) { this.httpPassword = httpPassword; }
        public void setStrettoUserName(String strettoUserName) { this.strettoUserName = strettoUserName; }
    }

    public static final class GeneralStats
    {
        private String deviceUUID;
        private String serialNumber;
        private String clientVersion;
        private int installationDate;
        private String osType;
        private String osVersion;
        private String hardwareModel;
        private String publicIPAddress;
        private String launchTime;
        private String language;
        private String timezone;
        public void setDeviceUUID(String deviceUUID) { this.deviceUUID = deviceUUID; }
        public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
        public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
        public void setInstallationDate(int installationDate) { this.installationDate = installationDate; }
        public void setOsType(String osType) { this.osType = osType; }
        public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
        public void setHardwareModel(String hardwareModel) { this.hardwareModel = hardwareModel; }
        public void setPublicIPAddress(String publicIPAddress) { this.publicIPAddress = publicIPAddress; }
        public void setLaunchTime(String launchTime) { this.launchTime = launchTime; }
        public void setLanguage(String language) { this.language = language; }
        public void setTimezone(String timezone) { this.timezone = timezone; }
    }

    public static final class PresenceStats
    {
        private int numContacts;
        private int numContactsWithPresence;
        public void setNumContacts(int numContacts) { this.numContacts = numContacts; }
        public void setNumContactsWithPresence(int num) { this.numContactsWithPresence = num; }
    }

    public static final class SettingsStats
    {
        private Map<String, String> settings;
        public void setSettings(Map<String, String> settings) { this.settings = settings; }
    }

    public static final class ProvisioningStats
    {
        private int successfulProvisionAttempts;
        private int failedProvisionAttempts;
        public void setSuccessfulProvisionAttempts(int attempts) { this.successfulProvisionAttempts = attempts; }
        public void setFailedProvisionAttempts(int attempts) { this.failedProvisionAttempts = attempts; }
    }

    public static final class StabilityStats
    {
        private int numCrashes;
        public void setNumCrashes(int numCrashes) { this.numCrashes = numCrashes; }
    }
}
