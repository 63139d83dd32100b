// Stand-in for the vendor SIP/XMPP SDK: XMPP chat events.
package com.counterpath.sdk.pb;

public final class Xmppchat
{
    public static final class XmppChatEvents
    {
        public static final class NewChatEvent
        {
            private final String remote;

            public NewChatEvent(String remote) { this.remote = remote; }

            public String getRemote() { return remote; }
        }

        public static final class ChatEndedEvent
        {
            private final int xmppChatHandle;

            public ChatEndedEvent(int xmppChatHandle) { this.xmppChatHandle = xmppChatHandle; }

            public int getXmppChatHandle() { return xmppChatHandle; }
        }

        /** Times are whole seconds since the epoch plus a millisecond part. */
        public static final class NewMessageEvent
        {
            private final String messageId;
            private final String from;
            private final String messageContent;
            private final String threadId;
            private final long timestamp;
            private final int millisecond;

            public NewMessageEvent(String messageId, String from, String messageContent, String threadId, long timestamp, int millisecond)
            {
                this.messageId = messageId;
                this.from = from;
                this.messageContent = messageContent;
                this.threadId = threadId;
                this.timestamp = timestamp;
                this.millisecond = millisecond;
            }

            public String getMessageId() { return messageId; }
            public String getFrom() { return from; }
            public String getMessageContent() { return messageContent; }
            public String getThreadId() { return threadId; }
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
        }

        /** State 2 is composing, 1 is idle. */
        public static final class IsComposingMessageEvent
        {
            private final int state;

            public IsComposingMessageEvent(int state) { this.state = state; }

            public int getState() { return state; }
        }

        /** message is the handle that sendMessage returned. */
        public static final class SendMessageSuccessEvent
        {
            private final int message;
            private final String messageId;
            private final String threadId;

            public SendMessageSuccessEvent(int message, String messageId, String threadId)
            {
                this.message = message;
                this.messageId = messageId;
                this.threadId = threadId;
            }

            public int getMessage() { return message; }
            public String getMessageId() { return messageId; }
            public String getThreadId() { return threadId; }
        }

        public static final class SendMessageFailureEvent
        {
            private final int message;

            public SendMessageFailureEvent(int message) { this.message = message; }

            public int getMessage() { return message; }
        }

        public static final class MessageDeliveredEvent
        {
            private final int message;
            private final String messageId;
            private final long timestamp;
            private final int millisecond;

            public MessageDeliveredEvent(int message, String messageId, long timestamp, int millisecond)
            {
                this.message = message;
                this.messageId = messageId;
                this.timestamp = timestamp;
                this.millisecond = millisecond;
            }

            public int getMessage() { return message; }
            public String getMessageId() { return messageId; }
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
        }

        public static final class MessageDeliveryErrorEvent
        {
            private final int message;
            private final int messageDeliveryStatus;

            public MessageDeliveryErrorEvent(int message, int messageDeliveryStatus)
            {
                this.message = message;
                this.messageDeliveryStatus = messageDeliveryStatus;
            }

            public int getMessage() { return message; }
            public int getMessageDeliveryStatus() { return messageDeliveryStatus; }
        }

        public static final class MessageDisplayedEvent
        {
        }

        public static final class MessageReadEvent
        {
            private final String messageId;
            private final long timestamp;
            private final int millisecond;
            private final boolean delayedDelivery;

            public MessageReadEvent(String messageId, long timestamp, int millisecond, boolean delayedDelivery)
            {
                this.messageId = messageId;
                this.timestamp = timestamp;
                this.millisecond = millisecond;
                this.delayedDelivery = delayedDelivery;
            }

            public String getMessageId() { return messageId; }
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
            public boolean isDelayedDelivery() { return delayedDelivery; }
        }

        public static final class NotifyMessageDeliveredSuccessEvent
        {
        }

        public static final class NotifyMessageDisplayedSuccessEvent
        {
        }

        public static final class ValidateChatHandleResultEvent
        {
        }

        public static final class ErrorEvent
        {
            private final String errorText;

            public ErrorEvent(String errorText) { this.errorText = errorText; }

            public String getErrorText() { return errorText; }
        }
    }
}
