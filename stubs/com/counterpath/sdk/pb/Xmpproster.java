// Stand-in for the vendor SIP/XMPP SDK: XMPP roster messages and events (roster items, presence, vCards).
package com.counterpath.sdk.pb;

import java.util.List;

public final class Xmpproster
{
    public enum PresenceType { Available, Away, Busy, Unavailable }

    public enum PhoneType { Cell, Work, Home }

    public static final class RosterItem
    {
        private final String jid;
        private final String name;

        public RosterItem(String jid, String name) { this.jid = jid; this.name = name; }

        public String getJid() { return jid; }
        public String getName() { return name; }
    }

    public static final class VCardPhone
    {
        private final String number;
        private final PhoneType type;

        public VCardPhone(String number, PhoneType type) { this.number = number; this.type = type; }

        public String getNumber() { return number; }
        public PhoneType getType() { return type; }
    }

    public static final class VCardDetail
    {
        private final String company;
        private final List<VCardPhone> phones;
        private final List<String> emails;

        public VCardDetail(String company, List<VCardPhone> phones, List<String> emails)
        {
            this.company = company;
            this.phones = phones;
            this.emails = emails;
        }

        public String getCompany() { return company; }
        public List<VCardPhone> getPhones() { return phones; }
        public List<String> getEmails() { return emails; }
    }

    public static final class XmppRosterEvents
    {
        public static final class RosterUpdateEvent
        {
            private final List<RosterItem> items;

            public RosterUpdateEvent(List<RosterItem> items) { this.items = items; }

            public List<RosterItem> getItems() { return items; }
        }

        public static final class PresenceEvent
        {
            private final String jid;
            private final PresenceType presence;
            private final String note;

            public PresenceEvent(String jid, PresenceType presence, String note)
            {
                this.jid = jid;
                this.presence = presence;
                this.note = note;
            }

            public String getJid() { return jid; }
            public PresenceType getPresence() { return presence; }
            public String getNote() { return note; }
        }

        public static final class VCardFetchedEvent
        {
            private final String jid;
            private final VCardDetail detail;

            public VCardFetchedEvent(String jid, VCardDetail detail) { this.jid = jid; this.detail = detail; }

            public String getJid() { return jid; }
            public VCardDetail getDetail() { return detail; }
        }

        public static final class ErrorEvent
        {
            private final String errorText;

            public ErrorEvent(String errorText) { this.errorText = errorText; }

            public String getErrorText() { return errorText; }
        }
    }
}
