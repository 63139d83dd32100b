// Stand-in for the vendor SIP/XMPP SDK: the call recorder of a phone. The stand-in carries no media, so a recording
// is silence: 16-bit mono PCM at 8 kHz in a WAV file, as long as it ran (by the device's elapsed-time clock).
package com.counterpath.sdk;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SipRecordingApi
{
    private static final Map<SipPhone, SipRecordingApi> APIS = new WeakHashMap<>();
    private static final int RATE = 8000;

    private final Map<Integer, String> paths = new ConcurrentHashMap<>();
    private final Map<Integer, Long> starts = new ConcurrentHashMap<>();

    public static synchronized SipRecordingApi get(final SipPhone phone)
    {
        return APIS.computeIfAbsent(phone, p -> new SipRecordingApi());
    }

    /** Starts recording an established call into [filePath]; the recorder's handle, or 0 when the call is not established. */
    public int startRecording(final String filePath, final SipConversation conversation)
    {
        final SipConversation.State state = conversation.getState();
        if (state != SipConversation.State.Connected && state != SipConversation.State.Held) return 0;
        final int handle = SipPhone.newHandle();
        paths.put(handle, filePath);
        starts.put(handle, SystemClock.elapsedRealtime());
        return handle;
    }

    /** Stops the recorder and writes its file; false for an unknown recorder or a file that cannot be written. */
    public boolean stopRecording(final int handle)
    {
        final String path = paths.remove(handle);
        final Long start = starts.remove(handle);
        if (path == null || start == null) return false;
        final int dataSize = (int) ((SystemClock.elapsedRealtime() - start) * RATE / 1000) * 2;
        final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(path))
        {
            out.write(header.array());
            out.write(new byte[dataSize]);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
