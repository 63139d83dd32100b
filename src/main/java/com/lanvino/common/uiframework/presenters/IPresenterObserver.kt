package com.lanvino.common.uiframework.presenters

/** Receives the events of the presenters it subscribes to. */
interface IPresenterObserver {
    fun onPresenterEvent(event: PresenterEvent)
}
