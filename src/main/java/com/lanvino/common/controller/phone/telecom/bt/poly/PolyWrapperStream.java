package com.lanvino.common.controller.phone.telecom.bt.poly;

import android.bluetooth.BluetoothSocket;

import com.lanvino.common.util.Log;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Read and write to and from sockets
 */
public class PolyWrapperStream {
    /**
     * This will be used to listen to change events coming from the InputStream
     */
    private ReadInputThread mReadInputThread;

    static public interface IReadInputListener {

        /**
         * Lets the client listen when the read input thread has read some data (bytes)
         *
         * @param aBytes     bytes read from the input stream
         * @param aLengthMax number of bytes to actually use for the result
         */
        void onNewMessage(byte[] aBytes, int aLengthMax);
    }

    /**
     * Constructor
     *
     * @param aSocket BT socket to talk to outside world via streams
     */
    PolyWrapperStream(BluetoothSocket aSocket) {
        // If getInputStream throws, neither stream is set. If only getOutputStream throws, the
        // input stream is kept and the output stream stays null. Either way the exception is only
        // logged.
        try {
            mInputStream = aSocket.getInputStream();
            mOutputStream = aSocket.getOutputStream();
        } catch (IOException e) {
            Log.d("Error creating stream: " + e);
        }
    }

    /**
     * Send a message to output stream
     */
    void write(final String aMessage) {
        try {
            // The text is sent as UTF-8. A write failure is logged and swallowed, so the caller is
            // never told the message was lost.
            mOutputStream.write(aMessage.getBytes(StandardCharsets.UTF_8));
        } catch (IOException aE) {
            Log.w("write - exception while writing to output stream: " + aE);
        }
    }

    /**
     * Write bytes of data to output stream
     */
    void writeBytes(final byte[] aMessage) {
        try {
            mOutputStream.write(aMessage);
        } catch (IOException aE) {
            Log.w("writeBytes - exception while writing to output stream: " + aE);
        }
    }

    /**
     * Starts the thread that listen for input coming from device
     */
    public void startReadingInput(final IReadInputListener aListener) {
        mReadInputThread = new ReadInputThread(aListener);
        mReadInputThread.start();
    }

    /**
     * Stop the thread that listens for input so we can clean up
     */
    public void stopReadingInput() {
        if (mReadInputThread != null) {
            // An interrupt does not unblock a socket read already in progress. The loop only sees
            // it between reads or during its 100 ms sleep.
            mReadInputThread.interrupt();

            try {
                // Waits at most 1000 ms. The reference is cleared afterwards even if the thread is
                // still blocked in read.
                mReadInputThread.join(1000);
            } catch (final InterruptedException aE) {

            }

            mReadInputThread = null;
        }
    }

    /**
     * Nothing is sent until subscription, and every subscription sends msg again. Two strings are
     * emitted and the observable never completes. Exceptions thrown inside the lambda reach the
     * subscriber as onError.
     */
    Observable<String> readAndWriteToIosClient(Socket iosDevice, String msg) {
        Log.d("NSD: ", " read and write to ios client");
        return Observable.create(emitter -> {

            // Send the message to the device and read its reply
            mOutputStream.write(msg.getBytes(StandardCharsets.UTF_8));
            // A single read of at most 1024 bytes, so a longer reply is cut at 1024. At end of
            // stream read returns -1, and copyOf then throws, which ends in onError.
            byte[] resultsFromIos = new byte[1024];
            int len = mInputStream.read(resultsFromIos);
            resultsFromIos = Arrays.copyOf(resultsFromIos, len);
            emitter.onNext(new String(resultsFromIos));
            Log.d("NSD: ", "ios sending result => " + new String(resultsFromIos));

            // Forward the reply to the client socket
            iosDevice.getOutputStream().write(resultsFromIos);
            emitter.onNext("Sent data to IOS device.");
        });
    }

    /**
     * Cleaning up
     */
    public void destroy() {
        // Each stream is closed in its own try, so a failure on one still lets the other close. A
        // field is nulled only after a successful close.
        stopReadingInput();

        try {
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException aE) {
            Log.w("Exception closing output stream: " + aE);
        }

        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
        } catch (IOException aE) {
            Log.w("Exception closing input stream: " + aE);
        }
    }

    private class ReadInputThread extends Thread {
        /**
         * The thread does not keep the listener alive. If it has been collected, get() returns
         * null and the resulting exception ends the loop below.
         */
        private final WeakReference<IReadInputListener> mListener;

        ReadInputThread(final IReadInputListener aListener) {
            mListener = new WeakReference<>(aListener);
        }

        @Override
        public void run() {
            try {
                while (!interrupted()) {
                    // A fresh buffer is used each pass because the listener may keep the array it
                    // is given. len is -1 at end of stream: it is passed on unchanged, and the loop ends.
                    byte[] response = new byte[1024];
                    int len = mInputStream.read(response);
                    mListener.get().onNewMessage(response, len);
                    if (len < 0) break;
                    sleep(100);
                }
            } catch (Exception aE) {
                // Any failure ends the thread after logging: a closed socket, an interrupt during
                // sleep, or a missing listener.
                Log.w("Exception reading input: " + aE);
            }
        }
    }

    private InputStream mInputStream;
    private OutputStream mOutputStream;
}
