/*
 * Base presenter with create and destroy hooks and an observer list. The first subscription and
 * the last unsubscription each trigger a hook, and events always reach observers on the main
 * thread. init must run before getContext, getResources or getString, which use the context it
 * stores.
 */
package com.lanvino.common.uiframework.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's logic. Its screen creates it; observers subscribe while their screen is started and get
 * the presenter's events on the main thread.
 */
public abstract class AbstractPresenter {
    private final List<IPresenterObserver> mObservers = new ArrayList<>();
    /**
     * Bound to the main looper, so events fired from other threads run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;

    public final void init(Context context) {
        // Keeps only the application context, so the presenter holds no activity.
        mContext = context.getApplicationContext();
        onCreate();
    }

    public final void destroy() {
        onDestroy();
    }

    protected void onCreate() {}

    protected void onDestroy() {}

    /** The first observer subscribed. */
    protected void onSubscribe() {}

    /** The last observer unsubscribed. */
    protected void onUnsubscribe() {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public void explanationDialogCancelled(int requestCode) {}

    public void subscribe(IPresenterObserver observer) {
        // A repeated subscribe is ignored, so onSubscribe runs only when the list goes from empty
        // to one.
        if (mObservers.contains(observer)) return;
        mObservers.add(observer);
        if (mObservers.size() == 1) onSubscribe();
    }

    public void unsubscribe(IPresenterObserver observer) {
        if (mObservers.remove(observer) && mObservers.isEmpty()) onUnsubscribe();
    }

    public void firePresenterEvent(IPresenterEventTypeEnum type) {
        firePresenterEvent(type, null);
    }

    public void firePresenterEvent(IPresenterEventTypeEnum type, Object data) {
        PresenterEvent event = new PresenterEvent(type, data);
        Runnable fire = () -> {
            // Iterates a copy, so an observer may unsubscribe while handling the event.
            for (IPresenterObserver observer : new ArrayList<>(mObservers)) observer.onPresenterEvent(event);
        };
        // On the main thread, observers get the event before this call returns; from any other
        // thread it arrives later.
        if (Looper.myLooper() == Looper.getMainLooper()) fire.run();
        else mHandler.post(fire);
    }

    protected Context getContext() {
        return mContext;
    }

    protected Resources getResources() {
        return mContext.getResources();
    }

    protected String getString(int resId) {
        return mContext.getString(resId);
    }
}
