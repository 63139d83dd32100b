package com.lanvino.common.startup

import com.lanvino.common.ControllerAndSipStackInitializer
import io.reactivex.Observable

/** The main screen needs the SIP stack: one step, done once the SDK thread has finished. */
object MainActivityDependencies {
    @JvmStatic
    fun getStepsObservable(): Observable<Int> =
        ControllerAndSipStackInitializer.sdkInitStepsObservable
            .map { if (it >= ControllerAndSipStackInitializer.SDK_INIT_STEPS) 1 else 0 }
            .distinctUntilChanged()
}
