/*
 * Holds the single SDK phone object in static state, along with the Settings that control logging.
 * create stores the Settings first and then builds the phone. That order matters because the log
 * handler and the level update both read storage. Building the phone attaches a handler that
 * forwards SDK errors and log events to the app Log, filtered by the LoggingLevel setting. It also
 * registers an observer so that later changes to that setting reach both the SDK and Log. destroy
 * undoes the enabling steps, ends the phone and clears both static fields. From then on, level
 * updates do nothing.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ELoggingLevel;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipPhoneHandler;
import com.counterpath.sdk.pb.Phone;

import java.util.EnumSet;
import java.util.Set;

public final class SipPhoneAndroidManager
{
    private static final String TAG = "SipPhoneAndroidManager";

    private SipPhoneAndroidManager()
    {
    }

    private static SipPhoneAndroid sipPhoneAndroid;
    private static Settings storage;

    /**
     * Held in a static field so the observer passed to attachWeakObserver stays reachable as long
     * as the class does.
     */
    private static final ISettingsObserver mSettingsObserver = (e) -> updateLoggingLevels();

    public static SipPhoneAndroid create(final Context context, final Settings storage)
    {
        Log.d(TAG, "SipPhoneAndroidManager.create [start]");

        // Must be set before newInstance, because updateLoggingLevels and onLogEvent read storage.
        SipPhoneAndroidManager.storage = storage;

        Log.d(TAG, "About to create SipPhoneAndroid");
        final SipPhoneAndroid result = newInstance(context, loggingHandler);
        Log.d(TAG, "Created SipPhoneAndroid");

        Log.d(TAG, "SipPhoneAndroidManager.create [end]");

        return result;
    }

    private static SipPhoneAndroid newInstance(final Context context, final SipPhoneHandler handler)
    {
        final SipPhoneAndroid.SipPhoneAndroidCtorOptions options = new SipPhoneAndroid.SipPhoneAndroidCtorOptions();
        options.videoEnabled = true;
        options.fatalMessageSavePath = Log.getFatalMessageFilePath(context);
        final SipPhoneAndroid instance = new SipPhoneAndroid(context, "", options);
        // Stored before updateLoggingLevels runs below, because that method returns without effect
        // while the field is null.
        sipPhoneAndroid = instance;

        Log.d(TAG, "SDK version = " + instance.getVersion());
        instance.addHandler(handler);

        //enable logging
        instance.setLoggingEnabled(true);

        Log.d(TAG, "SipPhoneAndroidManager calls setLoggingEnabled(true)");


        final Set<ESetting> set = EnumSet.of(ESetting.LoggingLevel);
        // Only changes to LoggingLevel reach the observer.
        storage.attachWeakObserver(mSettingsObserver, set);
        // Applies the level in force now, so the phone does not wait for a setting change.
        updateLoggingLevels();

        //enable background support.
        Log.d(TAG, "Enabling Background Support");
        instance.enableBackgroundingSupport(instance.handle());

        //enable network manager

        Log.d(TAG, "Enabling the Network Manager");
        instance.enableNetworkChangeManager(instance.handle());

        return instance;
    }


    /**
     * Only error, licensing-error and log events are overridden; other events fall back to the
     * adapter.
     */
    private static final SipPhoneHandler loggingHandler = (new SipPhoneHandler.SipPhoneHandlerAdapter()
    {

        @Override
        public void onErrorEvent(final SipPhone phone, final Phone.PhoneEvents.PhoneErrorEvent error)
        {
            Log.w(TAG, error.getSourceModule() + ": " + error.getErrorText());
        }

        @Override
        public void onLicensingErrorEvent(final SipPhone phone, final Phone.PhoneEvents.PhoneLicensingErrorEvent error)
        {
            Log.w(TAG, error.getErrorText());
        }

        @Override
        public void onLogEvent(final SipPhone phone, final Phone.PhoneEvents.PhoneLogEvent event)
        {
            // A nonzero mask means Verbose, where every event passes. Otherwise the level limit is
            // 3 for Basic and 4 for anything else. Under Normal, an event at level 5 gives 5 <= 4,
            // which is false, so it is dropped; an event at level 4 passes.
            int log_mask = 0;
            final ELoggingLevel loggingLevel = SipPhoneAndroidManager.storage.getEnum(ESetting.LoggingLevel, ELoggingLevel.class);
            if (loggingLevel == ELoggingLevel.Verbose)
            {
                log_mask = 1;
            }

            if (log_mask != 0 || event.getLevel() <= ((loggingLevel == ELoggingLevel.Basic) ? 3 : 4))
            {
                final String msg = event.getLogMessage();
                // Tabs are replaced and the ends trimmed so that padded subsystem names still
                // compare equal to "EXTERNAL".
                final String source = event.getSubsystem().replace('\t', ' ').trim();


                //add file, line info
                final String file = event.getFile();

                String appendedSource = "[" + source;
                appendedSource += "] [";
                appendedSource += file;
                appendedSource = appendedSource + ", " + event.getLine() + "]";

                //unless verbose, skip " <==" logs of the EXTERNAL subsystem from PhoneInterface.cpp

                if (log_mask != 0 ||
                    !source.equals("EXTERNAL") ||
                    !file.equals("PhoneInterface.cpp") ||
                    (!msg.contains(" <==")))
                {
                    // An event is dropped here only when it is not verbose, its source is
                    // EXTERNAL, its file is PhoneInterface.cpp and its message contains " <==".
                    // Any one of these failing lets the event through.
                    Log.logNative(event.getLevel(), appendedSource, msg);
                }

            }
        }

    });

    /**
     * Maps Verbose to SDK level 5, Normal to 4 and every other value to 3, then passes the same
     * setting to the app Log.
     */
    private static void updateLoggingLevels()
    {
        final SipPhoneAndroid phone = sipPhoneAndroid;

        // Returns without effect before create and after destroy, so calls from the observer at
        // those times are harmless.
        if (phone == null)
        {
            return;
        }


        final ELoggingLevel loggingLevel = storage.getEnum(ESetting.LoggingLevel, ELoggingLevel.class);
        if (loggingLevel == ELoggingLevel.Verbose)
        {
            phone.setLogLevel(5);
            Log.i(TAG, "SDK logging level: Max (Verbose)");
        }
        else if (loggingLevel == ELoggingLevel.Normal) {
            phone.setLogLevel(4);
            Log.i(TAG, "SDK logging level: Debug");
        }
        else
        {
            phone.setLogLevel(3);
            Log.i(TAG, "SDK logging level: Info (Basic)");
        }

        Log.setLoggingLevel(loggingLevel);
    }

    public static void destroy(final SipPhoneAndroid instance)
    {
        // A null instance is rejected before any teardown step runs.
        Preconditions.checkArgument(instance != null, "Instance is null");


        Log.d(TAG, "Disabling Background Support");
        instance.disableBackgroundingSupport(instance.handle());
        Log.d(TAG, "Disabling the Network Manager");
        instance.disableNetworkChangeManager(instance.handle());
        Log.d(TAG, "Stopping the Sip Stack");
        // The phone is ended before the handler is removed.
        instance.end();
        instance.removeHandler(loggingHandler);
        // Clearing these fields makes later calls to updateLoggingLevels return at once.
        sipPhoneAndroid = null;
        storage = null;
    }
}
