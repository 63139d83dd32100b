// Stand-in for the vendor SIP/XMPP SDK: LDAP messages, enums and events.
package com.counterpath.sdk.pb;

public final class Ldap
{
    public enum LdapState { Disconnected, Connecting, Connected }

    public enum LdapErrorType { NoError, LdapConnectionError, LdapSearchError, LdapNoResults }

    public enum LdapSearchScope { Base, OneLevel, SubTree, Children }

    public enum LdapEncryption { None, Ldaps, Starttls }

    public enum LdapCertStrategy { Never, Hard, Demand, Allow }

    public static final class LdapClientSettings
    {
        private String userName;
        private String password;
        private String serverUrl;
        private LdapEncryption encryption;
        private LdapCertStrategy certStrategy;
        private int connectionTimeout;

        public String getUserName() { return userName; }
        public void setUserName(String userName) { this.userName = userName; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
        public String getServerUrl() { return serverUrl; }
        public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
        public LdapEncryption getEncryption() { return encryption; }
        public void setEncryption(LdapEncryption encryption) { this.encryption = encryption; }
        public LdapCertStrategy getCertStrategy() { return certStrategy; }
        public void setCertStrategy(LdapCertStrategy certStrategy) { this.certStrategy = certStrategy; }
        public int getConnectionTimeout() { return connectionTimeout; }
        public void setConnectionTimeout(int seconds) { this.connectionTimeout = seconds; }
    }

    /** Names of the directory attributes that fill each contact field (in onLdapDataEvent: their values). */
    public static final class LdapDataMap
    {
        private String displayName;
        private String firstName;
        private String lastName;
        private String softphone;
        private String jobTitle;
        private String department;
        private String city;
        private String workPhone;
        private String officePhone;
        private String homePhone;
        private String mobilePhone;
        private String email;
        private String jabber;

        public String getDisplayName() { return displayName; }
        public void setDisplayName(String displayName) { this.displayName = displayName; }
        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }
        public String getLastName() { return lastName; }
        public void setLastName(String lastName) { this.lastName = lastName; }
        public String getSoftphone() { return softphone; }
        public void setSoftphone(String softphone) { this.softphone = softphone; }
        public String getJobTitle() { return jobTitle; }
        public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
        public String getDepartment() { return department; }
        public void setDepartment(String department) { this.department = department; }
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
        public String getWorkPhone() { return workPhone; }
        public void setWorkPhone(String workPhone) { this.workPhone = workPhone; }
        public String getOfficePhone() { return officePhone; }
        public void setOfficePhone(String officePhone) { this.officePhone = officePhone; }
        public String getHomePhone() { return homePhone; }
        public void setHomePhone(String homePhone) { this.homePhone = homePhone; }
        public String getMobilePhone() { return mobilePhone; }
        public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
        public String getEmail() { return email; }
        public void setEmail(String email) { this.email = email; }
        public String getJabber() { return jabber; }
        public void setJabber(String jabber) { this.jabber = jabber; }
    }

    public static final class onLdapDataEvent
    {
        private final java.util.List<LdapDataMap> entries;

        public onLdapDataEvent(java.util.List<LdapDataMap> entries) { this.entries = entries; }

        /** One per entry found, each field holding the value of the attribute the data map names. */
        public java.util.List<LdapDataMap> getEntries() { return entries; }
    }

    public static final class onStateChangedEvent
    {
        private final LdapState ldapState;

        public onStateChangedEvent(LdapState ldapState) { this.ldapState = ldapState; }

        public LdapState getLdapState() { return ldapState; }
    }

    public static final class onErrorEvent
    {
        private final LdapErrorType errorType;
        private final String errorText;

        public onErrorEvent(LdapErrorType errorType, String errorText)
        {
            this.errorType = errorType;
            this.errorText = errorText;
        }

        public LdapErrorType getErrorType() { return errorType; }
        public String getErrorText() { return errorText; }
    }
}
