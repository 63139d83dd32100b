/*
 * Builds a ringtone list preference with fixed entries for the app ringtone, the default and
 * silent, an optional fourth entry for the incoming-call notification channel's own sound, and
 * then every row from a RingtoneManager cursor. At construction, init reads the sound set on the
 * incoming-call channel (or on the no-heads-up channel), maps it to a list index, preselects that
 * value and mirrors it into the ESetting.Ringtone setting, since the preference does not persist
 * itself. The nested dialog fragment shows the entries as a single-choice list and previews each
 * click after a short delay on a main-looper handler. On OK it writes the chosen value back
 * through the preference and the same setting. The selection survives recreation as a value string
 * saved and restored through the fragment's state hooks.
 */
package com.lanvino.voip.ui.main.settings.core;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.Objects;

/**
 * Entries and values are parallel arrays filled in init, and slots 0 to 2 (and 3 when shown) are
 * fixed, so the index constants below are shared by init, the dialog fragment and the preview
 * runnable.
 */
public class CpcRingtonePreference extends CpcListPreference {

    private static final String TAG = "CpcRingtonePreference";

    private final int BRIA_RINGTONE_INDEX = 0;
    private final int DEFAULT_RINGTONE_INDEX = 1;
    private final int SILENT_RINGTONE_INDEX = 2;
    private final int SYSTEM_NOTIFICATION_INDEX = 3;
    /**
     * One combined type mask is used for the manager's cursor, the default URI lookup and the
     * current-default lookup alike.
     */
    private final int mRingtoneType = RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION;
    /**
     * Set only in init, when the channel sound is missing from the cursor; it decides whether a
     * fourth fixed slot exists and so whether cursor rows start at index 3 or 4.
     */
    private boolean mShowSystemNotificationSound = false;

    private RingtoneManager mRingtoneManager;
    private Uri mUriForDefaultItem;

    public CpcRingtonePreference(Context context) {
        super(context);
        init();
    }

    public CpcRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustRingtonePref2, 0, 0);
        a.recycle();
        init();
    }

    /**
     * Runs once per construction, so the list and preselection reflect the channel sound at that
     * moment, not later changes.
     */
    private void init() {
        // Stays -1 only when the cursor branch is skipped, which makes init stop after installing
        // null arrays.
        int uriIndexInAppList = -1;


        mRingtoneManager = new RingtoneManager(getContext());
        mRingtoneManager.setType(mRingtoneType);

        mUriForDefaultItem = RingtoneManager.getDefaultUri(mRingtoneType);
        // If no default URI is returned for the combined type, the system default ringtone URI is
        // used, so later toString calls on it never see null.
        if (mUriForDefaultItem == null)
            mUriForDefaultItem = Settings.System.DEFAULT_RINGTONE_URI;
        Log.d(TAG, "init: mUriForDefaultItem: " + mUriForDefaultItem.toString());

        Cursor cursor = mRingtoneManager.getCursor();

        String[] entries = null;
        String[] values = null;
        // With no rows and no first row, entries and values stay null and the preselection at the
        // end is skipped.
        if ((cursor.getCount() != 0) || cursor.moveToFirst()) {

            // The incoming-call channel id is kept as an int setting and turned into the string id
            // the notification manager expects; the no-heads-up id below is already stored as a
            // string.
            String notificationChannelId = Integer.toString(
                    BriaGraph.INSTANCE.getSettings().getInt(ESetting.IncomingCallChannelId));
            Log.d(TAG, "IncomingCallChannelId: " + notificationChannelId);

            NotificationChannel notificationChannel =
                    BriaGraph.INSTANCE.getNotificationManager().getNotificationChannel(notificationChannelId);

            Log.d(TAG, "notificationChannelId: " + ((notificationChannel != null) ? notificationChannel.getId() : "no id")
                    + " notificationChannelName: " + ((notificationChannel != null) ? notificationChannel.getName() : "no channel"));

            Uri notificationSoundUri =
                    (notificationChannel != null) ? notificationChannel.getSound() : null;

            Log.d(TAG, "notificationSoundUri sound: " + notificationSoundUri);

            String notificationChannelIdwithOut =
                    BriaGraph.INSTANCE.getSettings().getStr(ESetting.WithoutHeadsUpChannelId);
            Log.d(TAG, "WithoutHeadsUpChannelId: " + notificationChannelIdwithOut);

            // requireNonNull throws if the no-heads-up channel id setting is null, which aborts
            // construction.
            NotificationChannel notificationChannelwithOut =
                    BriaGraph.INSTANCE.getNotificationManager().getNotificationChannel(Objects.requireNonNull(notificationChannelIdwithOut));
            Log.d(TAG, "WithoutHeadsUpChannelId notificationChannelId: " + ((notificationChannelwithOut != null) ? notificationChannelwithOut.getId() : "no id"));

            Uri notificationSoundUriwithOut =
                    (notificationChannelwithOut != null) ? notificationChannelwithOut.getSound() : null;

            Log.d(TAG, "notificationSoundUri_withOut sound: " + notificationSoundUriwithOut);

            // The no-heads-up channel's sound replaces the incoming-call one only when both differ
            // and heads-up is turned off; a null incoming-call sound stays null and maps to silent
            // below.
            if ((notificationSoundUri != null) && (!notificationSoundUri.equals(notificationSoundUriwithOut))) {
                if (!BriaGraph.INSTANCE.getSettings().getBool(ESetting.NotificationsUseHeadsUp)) {
                    notificationSoundUri = notificationSoundUriwithOut;
                }
            }
            Log.d(TAG, "final notificationSoundUri sound: " + notificationSoundUri);

            // get ringtone object for header
            Ringtone ringtoneForNotification = null;
            // The Ringtone is fetched here so its title can label the fourth entry if that entry
            // is added later.
            if (notificationSoundUri != null) {
                ringtoneForNotification =
                        RingtoneManager.getRingtone(getContext(), notificationSoundUri);
                Log.d(TAG, "ringtone title = " + ringtoneForNotification.getTitle(getContext()));
            }

            // Order of tests matters: silent first, then the app ringtone, then the default, and
            // only then a search in the cursor.
            if (notificationSoundUri == null) {
                Log.d(TAG, "update list to silent");
                uriIndexInAppList = SILENT_RINGTONE_INDEX;
            } else if (notificationSoundUri.toString().equals(Utils.getAppRingtoneUriStr(getContext()))) {
                Log.d(TAG, "update list to default app sound");
                uriIndexInAppList = BRIA_RINGTONE_INDEX;
            } else if (notificationSoundUri.toString().equals(mUriForDefaultItem.toString()) ||
                    (notificationSoundUri.toString().contains("content://settings/system/"))) {
                Log.d(TAG, "update list to default system sound");
                uriIndexInAppList = DEFAULT_RINGTONE_INDEX;
            } else {
                // search uri in list of system ringtone
                int uriIndexInRingtoneList = -2;
                try {
                    uriIndexInRingtoneList = mRingtoneManager.getRingtonePosition(notificationSoundUri);
                } catch (Exception e) {
                    Log.d(TAG, "getRingtonePosition throws exception, so set uri to system notification default");
                    Log.e(TAG, "", e);
                }

                Log.d(TAG, "uriIndexInRingtoneList: " + uriIndexInRingtoneList);

                // -1 means the URI is not in the cursor, so a fourth slot is added to hold the
                // channel sound and becomes the selection.
                if (uriIndexInRingtoneList == -1) {
                    mShowSystemNotificationSound = true;
                    Log.d(TAG, "show system notification sound :true");
                    uriIndexInAppList = SYSTEM_NOTIFICATION_INDEX;
                } else {
                    // cursor positions start from 0, offset them to match the entries index
                    uriIndexInAppList = uriIndexInRingtoneList + SYSTEM_NOTIFICATION_INDEX;
                    Log.d(TAG, "uriIndexInAppList :" + uriIndexInAppList + " uriIndexInRingtoneList: " + uriIndexInRingtoneList);
                }
            }

            Log.d(TAG, "uriIndexInAppList: " + uriIndexInAppList);

            // the first three or four entries are reserved by the application
            int mIndexOffset = mShowSystemNotificationSound ? 4 : 3;
            Log.d(TAG, "mIndexOffset: " + mIndexOffset);

            int numItems = cursor.getCount() + mIndexOffset;
            values = new String[numItems];
            entries = new String[numItems];

            values[BRIA_RINGTONE_INDEX] = Utils.getAppRingtoneUriStr(getContext());
            entries[BRIA_RINGTONE_INDEX] = LocalString.getBrandedString(getContext(), getContext().getString(com.lanvino.voip.R.string.tCustomRingtone));

            values[DEFAULT_RINGTONE_INDEX] = mUriForDefaultItem.toString();
            entries[DEFAULT_RINGTONE_INDEX] = getContext().getString(com.lanvino.voip.R.string.tDefaultRingtone);

            // get the currently selected ringtone Uri
            String currentUriStr = "";
            Uri currentUri = null;
            try {
                // A SecurityException leaves currentUriStr as "No permission", which is not empty
                // so the default is not labelled silent, and it matches no row.
                currentUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), mRingtoneType);
            } catch (SecurityException e) {
                currentUriStr = "No permission";
                Log.w(TAG, e.getMessage(), e);
            }
            if (currentUri != null) {
                currentUriStr = currentUri.toString();
            }

            // The empty value marks silent; the preview runnable recognises silent by index, not
            // by this value.
            values[SILENT_RINGTONE_INDEX] = "";
            entries[SILENT_RINGTONE_INDEX] = getContext().getString(com.lanvino.voip.R.string.tSilentRingtone);

            // The fourth slot falls back to the app ringtone value and label when the sound URI or
            // its Ringtone is missing.
            if (mShowSystemNotificationSound) {
                if (notificationSoundUri != null) {
                    values[SYSTEM_NOTIFICATION_INDEX] = notificationSoundUri.toString();
                } else {
                    Log.w(TAG, "notification sound uri missing, set default");
                    values[SYSTEM_NOTIFICATION_INDEX] = Utils.getAppRingtoneUriStr(getContext());
                }

                if (ringtoneForNotification != null) {
                    entries[SYSTEM_NOTIFICATION_INDEX] = getContext().getString(com.lanvino.voip.R.string.tNotificationChannelSound) +
                            " : " + ringtoneForNotification.getTitle(getContext());
                } else {
                    Log.w(TAG, "ringtone missing, set default");
                    entries[SYSTEM_NOTIFICATION_INDEX] = LocalString.getBrandedString(
                            getContext(), getContext().getString(com.lanvino.voip.R.string.tCustomRingtone));
                }
            }

            // If the default ringtone is silent, note it in the Default Ringtone title
            if (currentUriStr.isEmpty()) {
                // currentUriStr is empty only when the lookup returned null without throwing.
                entries[DEFAULT_RINGTONE_INDEX] +=
                        (" (" + getContext().getString(com.lanvino.voip.R.string.tSilentRingtone) + ")");
            }

            // Append the rest
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int pos = cursor.getPosition();
                String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);

                pos += mIndexOffset;
                // Each value is the row's base URI with its id appended, the same form compared
                // against currentUriStr here and stored as the setting.
                values[pos] = uri + "/" + id;
                entries[pos] = title;

                // If it's the current default ringtone then append its name to the Default Ringtone title
                if (currentUriStr.contentEquals(values[pos])) {
                    // This makes the default label read like "Default (Title)" for the row that is
                    // the current system default.
                    entries[DEFAULT_RINGTONE_INDEX] += (" (" + entries[pos] + ")");
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        setEntries(entries);
        setEntryValues(values);

        // Reached with -1 only when the cursor branch was skipped; indexing the null arrays below
        // would otherwise fail.
        if (uriIndexInAppList == -1) {
            Log.e(TAG, "uriIndexInAppList is not set!");
            return;
        }

        // The preselected value is read back from the arrays just installed, so the setting stores
        // the exact list value, e.g. the uri/id string of a cursor row.
        String ringtoneUriValue = getEntryValues()[uriIndexInAppList].toString();

        Log.d(TAG, "ringone Uri value: " + ringtoneUriValue);
        Log.d(TAG, "ringone Uri title: " + getEntries()[uriIndexInAppList].toString());

        // If a change listener rejects the value, neither the preference nor the setting changes;
        // the setting is written only when it differs, so an unchanged value causes no write on
        // each construction.
        if (callChangeListener(ringtoneUriValue)) {
            setValue(ringtoneUriValue);
            if (!Objects.equals(BriaGraph.INSTANCE.getSettings().getStr(ESetting.Ringtone), ringtoneUriValue)) {
                Log.d(TAG, "update ESetting.Ringtone settings : " + getEntries()[uriIndexInAppList].toString());
                BriaGraph.INSTANCE.getSettings().set(ESetting.Ringtone, ringtoneUriValue);
            }
        }
    }

    /**
     * Package-private accessors let the dialog fragment read the manager, the default URI and the
     * fixed indices.
     */
    RingtoneManager getRingtoneManager() {
        return mRingtoneManager;
    }

    Uri getUriForDefaultItem() {
        return mUriForDefaultItem;
    }

    @Override
    public void setValue(String newValue) {
        super.setValue(newValue);
    }

    int getDefaultRingtoneIndex() {
        return DEFAULT_RINGTONE_INDEX;
    }

    int getSilentRingtoneIndex() {
        return SILENT_RINGTONE_INDEX;
    }

    /**
     * The framework does not store the value in shared preferences; ESetting.Ringtone holds it
     * instead, written by init and onDialogClosed.
     */
    @Override
    protected boolean shouldPersist() {
        return false;
    }

    /**
     * The {@link androidx.preference.PreferenceDialogFragmentCompat} to show to the user to select
     * a ringtone.
     */
    public static class CpcRingtonePreferenceDialogFragment
            extends PreferenceDialogFragmentCompat implements CpcPreferenceFragment.IPreferenceDialogStateOps {

        /**
         * Delay before a preview starts, giving a just-stopped ringtone time to end.
         */
        private final static int DELAY_MS_SELECTION_PLAYED = 300;

        /**
         * Key under which onSaveState stores the selected value string.
         */
        private final static String SAVE_STATE_INDEX = "cpc_ringtone_pref_state";

        private Dialog mDialog;
        /**
         * Index into the preference's entries; -1 when findIndexOfValue finds no match, in which
         * case nothing is checked, saved or applied.
         */
        private int mClickedDialogEntryIndex;
        /**
         * Static, so it is shared by every instance; written only when OK applies a value that
         * differs from the stored setting.
         */
        private static String mPreviousRingtoneValue = "";

        private Handler mHandler;

        /**
         * Cached so repeated previews of the default entry reuse one Ringtone per fragment.
         */
        private Ringtone mDefaultRingtone = null;
        /** The ringtone that's currently playing, unless the prefs dialog has been dismissed. */
        private Ringtone mCurrentPlayingRingtone = null;

        /**
         * The key goes under ARG_KEY so getPreference can find the preference this dialog edits.
         */
        public static CpcRingtonePreferenceDialogFragment newInstance(String key) {
            final CpcRingtonePreferenceDialogFragment fragment =
                    new CpcRingtonePreferenceDialogFragment();
            final Bundle b = new Bundle(1);
            b.putString(PreferenceDialogFragmentCompat.ARG_KEY, key);
            fragment.setArguments(b);
            return fragment;
        }

        /**
         * Set by onRestoreState and consumed once by onPrepareDialogBuilder.
         */
        private String mSavedStateValue;

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
        }

        private CpcRingtonePreference getCpcRingtonePreference() {
            return (CpcRingtonePreference) getPreference();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // super builds the dialog and calls onPrepareDialogBuilder; the handler is created
            // just after, still before any item can be clicked, and playRingtone and
            // onDialogClosed rely on it being set.
            mDialog = super.onCreateDialog(savedInstanceState);
            mHandler = new Handler(Looper.getMainLooper());
            return mDialog;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

            try {
                // If building fails, a toast is shown and neither the list nor the OK button is
                // set.
                super.onPrepareDialogBuilder(builder);

            } catch (Exception e) {
                Log.fail(TAG, "Failed to create dialog! Reason: " + e.getMessage(), e);
                Toast.makeText(getActivity(), com.lanvino.voip.R.string.tCannotOpenDialogRingtone, Toast.LENGTH_LONG).show();

                return;
            }

            // After recreation the restored value takes precedence over the preference value; it
            // is cleared so a later rebuild uses the preference value again.
            if (mSavedStateValue != null) {
                mClickedDialogEntryIndex = getCpcRingtonePreference().findIndexOfValue(mSavedStateValue);
                Log.d(TAG, "onPrepareDialogBuilder: ringone Uri mSavedStateValue: " + mSavedStateValue);

                mSavedStateValue = null;
            } else {
                mClickedDialogEntryIndex =
                        getCpcRingtonePreference().findIndexOfValue(getCpcRingtonePreference().getValue());

                Log.d(TAG, "onPrepareDialogBuilder: ringone Uri RingtonePreference value: " +
                        getCpcRingtonePreference().getValue());

                Log.d(TAG, "onPrepareDialogBuilder: ringone Uri RingtonePreference title: " +
                        getCpcRingtonePreference());
            }

            // Clicking an item only records and previews it; the dialog stays open until OK or
            // dismissal.
            builder.setSingleChoiceItems(getCpcRingtonePreference().getEntries(), mClickedDialogEntryIndex,
                    (dialogInterface, entriesIndex) -> {
                        mClickedDialogEntryIndex = entriesIndex;
                        // Defer playing the ringtone slightly, to let the current ringtone end.
                        playRingtone(entriesIndex);
                    });

            builder.setPositiveButton(android.R.string.ok, this);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            // Leaving the screen stops any audible preview.
            stopAnyPlayingRingtone();
            super.onPause();
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // Stop playing the ringtone, and drop a play still queued, before closing the dialog box
            stopAnyPlayingRingtone();
            // Removing the queued runnable keeps a pending preview from starting after the dialog
            // closes.
            mHandler.removeCallbacks(mPlayRingtoneRunnable);

            // If the user clicked the OK button, then we set the return value of this preference.
            // mClickedDialogEntryIndex points to the item the user last clicked, or to the
            // current value if nothing was clicked.
            CpcRingtonePreference preference = getCpcRingtonePreference();

            // Applies only on OK with a valid index and installed values; cancel keeps the old
            // value.
            if (positiveResult && mClickedDialogEntryIndex >= 0 && preference.getEntryValues() != null) {

                String value = preference.getEntryValues()[mClickedDialogEntryIndex].toString();
                Log.d(TAG, "onDialogClosed: value: " + value);

                if (preference.callChangeListener(value)) {
                    preference.setValue(value);
                    String title = Objects.requireNonNull(preference.getEntry()).toString();
                    // Compared with the stored value, so a choice with the last save's title is
                    // stored too when the setting holds another ringtone.
                    if (!value.equals(BriaGraph.INSTANCE.getSettings().getStr(ESetting.Ringtone))) {
                        Log.d(TAG, "onDialogClosed: update Ringtone settings title : " +
                                title + " value: " + value);
                        BriaGraph.INSTANCE.getSettings().set(ESetting.Ringtone, value);

                        mPreviousRingtoneValue = title;
                    }
                }
            }
        }

        /**
         * Reads mClickedDialogEntryIndex when it runs, not when posted, so after rapid clicks only
         * the last one is previewed.
         */
        private final Runnable mPlayRingtoneRunnable = new Runnable() {
            @Override
            public void run() {
                if (mClickedDialogEntryIndex == getCpcRingtonePreference().getSilentRingtoneIndex()) {
                    return;
                }
                Ringtone ringtone;
                // The default entry plays the preference's default URI with media usage
                // attributes, so the preview uses the media stream.
                if (mClickedDialogEntryIndex == getCpcRingtonePreference().getDefaultRingtoneIndex()) {
                    if (mDefaultRingtone == null) {
                        mDefaultRingtone = RingtoneManager.getRingtone(getCpcRingtonePreference().getContext(),
                                getCpcRingtonePreference().getUriForDefaultItem());
                    }
                    if (mDefaultRingtone != null) {
                        mDefaultRingtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                    }
                    ringtone = mDefaultRingtone;
                } else {
                    // Every other entry, including the app ringtone and the channel sound, plays
                    // its value parsed as a URI.
                    Uri uri = Uri.parse(getCpcRingtonePreference().getEntryValues()[mClickedDialogEntryIndex].toString());
                    ringtone = RingtoneManager.getRingtone(getCpcRingtonePreference().getContext(), uri);
                }
                // Kept so the next click, close or pause can stop it.
                mCurrentPlayingRingtone = ringtone;
                if (mCurrentPlayingRingtone != null) {
                    mCurrentPlayingRingtone.play();
                }
            }
        };

        private void playRingtone(int position) {
            stopAnyPlayingRingtone();

            // Stop any ringtone-playing already queued for play.
            mHandler.removeCallbacks(mPlayRingtoneRunnable);

            // Queue up a delayed ringtone play.
            int delayMs = DELAY_MS_SELECTION_PLAYED;

            mHandler.postDelayed(mPlayRingtoneRunnable, delayMs);
        }

        /**
         * Ensures only one ringtone is playing at a time.
         */
        private void stopAnyPlayingRingtone() {
            // Stops only while playing; a ringtone that has already finished stays referenced
            // until replaced.
            if ((mCurrentPlayingRingtone != null) && mCurrentPlayingRingtone.isPlaying()) {
                mCurrentPlayingRingtone.stop();
                mCurrentPlayingRingtone = null;
            }
        }

        @Override
        public void onSaveState(Bundle dialogState) {
            // The value string is saved instead of the index, and it is mapped back through
            // findIndexOfValue on restore.
            // With no entry chosen (index -1) nothing is saved.
            if (mClickedDialogEntryIndex >= 0) dialogState.putString(
                    SAVE_STATE_INDEX,
                    getCpcRingtonePreference().getEntryValues()[mClickedDialogEntryIndex].toString());
        }

        @Override
        public void onRestoreState(Bundle dialogState) {

            // A null default when the key is absent lets the preference's current value drive the
            // selection instead.
            mSavedStateValue = dialogState.getString(SAVE_STATE_INDEX, null);
        }
    }
}
