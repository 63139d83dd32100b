package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import unnamed.SourceQuery

open class DialerPresenter : AbstractPresenter() {
    /** What the dialer's suggestion list should show for [query]. */
    data class T9FilterData(val query: String, val source: SourceQuery = SourceQuery.T9, val noFilter: Boolean = false,
                            val noNetwork: Boolean = false, val noData: Boolean = false, val showContent: Boolean = false,
                            val newRequest: Boolean = false, val showProgress: Boolean = false)
}
