package com.lanvino.voip.ui.main.settings.webview

import android.security.NetworkSecurityPolicy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter

/** The page a WebViewScreen shows: its URL, title and POST parameters, and the flow it is part of. */
class WebViewPresenter : AbstractKotlinPresenter() {
    var url = ""
    var title = ""
    var param = ""
    var isLuckyFlow = false
    var isSsmFlow = false

    /** Whether the app may load a URL without a scheme over plain http. */
    fun isFeaturePermitClearTextTraffic() = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted

    fun markMessageAsRead() = BriaGraph.ssmController.markMessageAsRead(url)
}
