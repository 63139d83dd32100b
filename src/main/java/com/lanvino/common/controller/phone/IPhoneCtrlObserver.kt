package com.lanvino.common.controller.phone

/** Hears the phone's calls end. */
interface IPhoneCtrlObserver {
    fun onCallEnded(numberOfCalls: Int)
}
