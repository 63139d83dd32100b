// Stand-in for the vendor SIP/XMPP SDK: phone event messages.
package com.counterpath.sdk.pb;

public final class Phone
{
    public static final class PhoneEvents
    {
        public static final class PhoneErrorEvent
        {
            private final String sourceModule;
            private final String errorText;

            public PhoneErrorEvent(String sourceModule, String errorText)
            {
                this.sourceModule = sourceModule;
                this.errorText = errorText;
            }

            public String getSourceModule() { return sourceModule; }
            public String getErrorText() { return errorText; }
        }

        public static final class PhoneLicensingErrorEvent
        {
            private final String errorText;

            public PhoneLicensingErrorEvent(String errorText) { this.errorText = errorText; }

            public String getErrorText() { return errorText; }
        }

        public static final class PhoneLogEvent
        {
            private final int level;
            private final String subsystem;
            private final String file;
            private final int line;
            private final String logMessage;

            public PhoneLogEvent(int level, String subsystem, String file, int line, String logMessage)
            {
                this.level = level;
                this.subsystem = subsystem;
                this.file = file;
                this.line = line;
                this.logMessage = logMessage;
            }

            public int getLevel() { return level; }
            public String getSubsystem() { return subsystem; }
            public String getFile() { return file; }
            public int getLine() { return line; }
            public String getLogMessage() { return logMessage; }
        }
    }
}
