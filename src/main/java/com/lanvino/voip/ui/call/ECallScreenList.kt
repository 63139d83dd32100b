package com.lanvino.voip.ui.call

import com.lanvino.common.uiframework.screens.IScreenEnum

/** The screens of the call activity. */
enum class ECallScreenList(override val screenClassName: String? = null) : IScreenEnum {
    CALL("com.lanvino.voip.ui.call.screens.CallScreen"),
}
