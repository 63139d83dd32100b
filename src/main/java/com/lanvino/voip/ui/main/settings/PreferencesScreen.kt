/*
 * PreferencesScreen hosts PreferencesFragment: onStart puts a new fragment into
 * preferences_container with commitNow, and onStop removes it unless the fragment manager's state
 * is already saved. The fragment reads and writes settings through the inherited settingsStore.
 * For the ringtone, it starts from the stored value and applies a new one to incoming call
 * notifications only when the new one differs.
 */
package com.lanvino.voip.ui.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment
import com.lanvino.voip.ui.main.settings.core.CpcRingtonePreference

/** The preferences page of the Settings route: the ringtone and the status notification. */
class PreferencesFragment : CpcPreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The data store must be set before setPreferencesFromResource, so the inflated
        // preferences are bound to it from the start.
        preferenceManager.preferenceDataStore = settingsStore
        setPreferencesFromResource(R.xml.preferences, rootKey)
        findPreference<CpcRingtonePreference>(ESetting.Ringtone.name)?.run {
            // androidx's initial value (with a data store: the default, null) replaced what the preference read back
            value = BriaGraph.settings.getStr(ESetting.Ringtone)
            setOnPreferenceChangeListener { _, uri ->
                if (uri != BriaGraph.settings.getStr(ESetting.Ringtone)) BriaGraph.incomingCallNotification.soundIncomingCallsWith(uri as String)
                true
            }
        }
    }
}

/** Shows [PreferencesFragment] in its container while the screen is started. */
class PreferencesScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {
    override fun getPresenterClass(): Class<out AbstractPresenter>? = null

    override fun getTitle(): String = getString(R.string.tPreferences)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = inflater.inflate(R.layout.preferences_screen, null)
        return ViewBinding { root }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // replace with a new fragment on each start, so a stop/start cycle leaves one fragment in
        // the container.
        activity.supportFragmentManager.beginTransaction().replace(R.id.preferences_container, PreferencesFragment()).commitNow()
    }

    override fun onStop(finishing: Boolean) {
        activity.supportFragmentManager.findFragmentById(R.id.preferences_container)?.let {
            // Committing after the state is saved throws IllegalStateException, so the removal is
            // skipped in that case.
            if (!activity.supportFragmentManager.isStateSaved) activity.supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        super.onStop(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
}
