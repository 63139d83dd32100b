/*
 * Derives view visibility flags from the shared PttMute and Settings in BriaGraph, fetched again
 * on every property access. The mute and unmute flows combine the allowed and muted state flows.
 * The help and remote-debug flags each require a feature setting and a non-empty URL.
 */
package com.lanvino.voip.ui.main.pttonly

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.util.Utils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class PttOnlyChannelsPresenter: AbstractKotlinPresenter() {
    private val settings: Settings get() = BriaGraph.settings
    val pttMute: PttMute get() = BriaGraph.pttMute

    /**
     * True only when allowed and not muted, so this and unMuteVisible are never both true.
     * distinctUntilChanged drops repeated values.
     */
    val muteVisible: Flow<Boolean>
        get() = combine(
            pttMute.isAllowedStateFlow(),
            pttMute.isMutedStateFlow(),
            transform = { allowed, muted -> allowed && !muted }
        ).distinctUntilChanged()

    val unMuteVisible: Flow<Boolean>
        get() = combine(
            pttMute.isAllowedStateFlow(),
            pttMute.isMutedStateFlow(),
            transform = { allowed, muted -> allowed && muted }
        ).distinctUntilChanged()

    fun isPttMuted(): Boolean = pttMute.isMuted()

    /**
     * Requires both the feature flag and a non-null, non-empty help URL.
     */
    val helpVisible: Boolean
        get() =
            settings.getBool(ESetting.FeatureWebHelp) &&
                Utils.getHelpUrl(context, settings).isNullOrEmpty().not()

    val hdaVisible: Boolean
        get() =
            settings.getBool(ESetting.FeatureRemoteDebug) &&
                settings.getStr(ESetting.RemoteDebugUrl).isNullOrEmpty().not()
}
