package com.lanvino.voip.ui.main.settings.core

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat

/** A settings page of the app. */
abstract class CpcPreferenceFragment : PreferenceFragmentCompat() {
    /** A preference dialog that keeps what the user chose across re-creation. */
    interface IPreferenceDialogStateOps {
        fun onSaveState(dialogState: Bundle)
        fun onRestoreState(dialogState: Bundle)
    }
}
