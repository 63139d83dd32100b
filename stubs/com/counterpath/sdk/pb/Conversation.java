// Stand-in for the vendor SIP/XMPP SDK: conversation (call) messages.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Conversation
{
    public static final class MediaInfo
    {
        private MediaEncryptionOptions mediaEncryptionOptions;

        public MediaEncryptionOptions getMediaEncryptionOptions() { return mediaEncryptionOptions; }
        public void setMediaEncryptionOptions(MediaEncryptionOptions options) { this.mediaEncryptionOptions = options; }
    }

    public static final class MediaEncryptionOptions
    {
        private int mediaEncryptionMode;
        private boolean secureMediaRequired;

        public int getMediaEncryptionMode() { return mediaEncryptionMode; }
        public void setMediaEncryptionMode(int mode) { this.mediaEncryptionMode = mode; }
        public boolean getSecureMediaRequired() { return secureMediaRequired; }
        public void setSecureMediaRequired(boolean required) { this.secureMediaRequired = required; }
    }

    public static final class StreamDataCounters
    {
        private long packetsReceived;

        public long getPacketsReceived() { return packetsReceived; }
        public void setPacketsReceived(long packetsReceived) { this.packetsReceived = packetsReceived; }
    }

    public static final class ConversationStatistics
    {
        private final List<AudioStatistics> audioChannels = new ArrayList<>();

        public List<AudioStatistics> getAudioChannelsList() { return audioChannels; }

        public static final class AudioStatistics
        {
            private Object nano;
            private StreamDataCounters streamDataCounters;

            public Object getNano() { return nano; }
            public void setNano(Object nano) { this.nano = nano; }
            public StreamDataCounters getStreamDataCounters() { return streamDataCounters; }
            public void setStreamDataCounters(StreamDataCounters counters) { this.streamDataCounters = counters; }
        }
    }
}
