package com.lanvino.common.controller.phone.adapter

import com.lanvino.common.controller.phone.IPhoneCtrlObserver

/** An observer of the phone that hears nothing until a member is overridden. */
open class PhoneObserverAdapter : IPhoneCtrlObserver {
    override fun onCallEnded(numberOfCalls: Int) {}
}
