package com.lanvino.voip.ui.main.dialer

import android.view.LayoutInflater
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.databinding.DialerScreenBinding

abstract class DialerScreen<P : DialerPresenter> : AbstractScreen<P, DialerScreenBinding>() {
    /** Black or white, whichever reads on the navigation bar colour. */
    protected val contrastNavBarColor: Int
        get() = Coloring.getContrastColor(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorNavBar)))

    override fun getTitle(): String? = null

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): DialerScreenBinding = DialerScreenBinding.inflate(inflater)

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    protected open fun finishAccountSelection(selectedAccount: Account) {
    }
}
