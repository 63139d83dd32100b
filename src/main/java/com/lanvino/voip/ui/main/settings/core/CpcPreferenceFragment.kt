package com.lanvino.voip.ui.main.settings.core

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph

/** A settings page of the app: a preference's key names the [ESetting] it shows and changes. */
abstract class CpcPreferenceFragment : PreferenceFragmentCompat() {
    /** A preference dialog that keeps what the user chose across re-creation. */
    interface IPreferenceDialogStateOps {
        fun onSaveState(dialogState: Bundle)
        fun onRestoreState(dialogState: Bundle)
    }

    /** Set as the preference manager's data store before the preferences are added. */
    protected val settingsStore = object : PreferenceDataStore() {
        override fun getBoolean(key: String, defValue: Boolean) = BriaGraph.settings.getBool(ESetting.valueOf(key))
        override fun putBoolean(key: String, value: Boolean) = BriaGraph.settings.set(ESetting.valueOf(key), value)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference !is CpcRingtonePreference) return super.onDisplayPreferenceDialog(preference)
        val dialog = CpcRingtonePreference.CpcRingtonePreferenceDialogFragment.newInstance(preference.key)
        @Suppress("DEPRECATION") dialog.setTargetFragment(this, 0)
        dialog.show(parentFragmentManager, DIALOG_TAG)
    }

    companion object {
        private const val DIALOG_TAG = "CpcPreferenceFragment.DIALOG"
    }
}
