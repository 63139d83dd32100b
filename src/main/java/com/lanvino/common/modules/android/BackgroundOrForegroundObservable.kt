package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Foreground while at least one of the app's activities is started. */
class BackgroundOrForegroundObservable(application: Application) : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0
    private val subject = BehaviorSubject.createDefault(BackgroundOrForegroundState.Background)
    private val mutableStateFlow = MutableStateFlow(BackgroundOrForegroundState.Background)

    val observable: Observable<BackgroundOrForegroundState> = subject.distinctUntilChanged()
    val stateFlow: StateFlow<BackgroundOrForegroundState> = mutableStateFlow
    val currentState: BackgroundOrForegroundState get() = mutableStateFlow.value

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    private fun publish() {
        val state = if (startedActivities > 0) BackgroundOrForegroundState.Foreground else BackgroundOrForegroundState.Background
        mutableStateFlow.value = state
        subject.onNext(state)
    }

    override fun onActivityStarted(activity: Activity) { startedActivities++; publish() }
    override fun onActivityStopped(activity: Activity) { startedActivities--; publish() }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
