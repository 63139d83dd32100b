package com.lanvino.common.uiframework.screens;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.compose.ui.platform.AbstractComposeView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The screens of an activity, a stack: the top one is shown in the container and started while the
 * activity is; going back removes it and shows the one below. No screen left finishes the activity.
 */
public class ScreenManager {
    final HashMap<String, Object> mSaved = new HashMap<>();
    private final AbstractActivity mActivity;
    private final ViewGroup mContainer;
    private final IScreenBranding mBranding;
    private final ArrayList<AbstractScreen<?, ?>> mScreens = new ArrayList<>();
    /** Each screen's own back LiveData, so that one press reaches the top screen alone. */
    private final HashMap<AbstractScreen<?, ?>, MutableLiveData<Boolean>> mBackIsPressed = new HashMap<>();
    private boolean mCanLeaveComposeNavigation;

    public ScreenManager(AbstractActivity activity, ViewGroup container, IScreenBranding branding) {
        mActivity = activity;
        mContainer = container;
        mBranding = branding;
    }

    /** Makes the screen the brand shows for [screen]; the caller creates it. */
    private AbstractScreen<?, ?> newScreen(IScreenEnum screen) {
        String className = mBranding.getBrandedScreen(screen).getScreenClassName();
        try {
            return (AbstractScreen<?, ?>) Class.forName(String.valueOf(className)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No screen class for " + screen.getName(), e);
        }
    }

    public AbstractScreen<?, ?> newScreenInDialog(IScreenEnum screen, AbstractScreen<?, ?> parent,
                                                  ScreenHolderDialog holder, Bundle args) {
        AbstractScreen<?, ?> created = newScreen(screen);
        created.performCreate(this, screen, parent, holder, args);
        return created;
    }

    /** Shows [screen] on top; [parent] is the screen that asked for it. */
    public void show(IScreenEnum screen, Bundle args, AbstractScreen<?, ?> parent) {
        AbstractScreen<?, ?> top = top();
        if (top != null) {
            top.performStop(false);
            mContainer.removeView(top.getBinding().getRoot());
        }
        AbstractScreen<?, ?> created = newScreen(screen);
        mScreens.add(created);
        created.performCreate(this, screen, parent, null, args);
        if (top() == created) reveal(created);
    }

    public void goBack() {
        AbstractScreen<?, ?> top = top();
        if (top != null && !top.onBackPressed(mScreens.size() > 1)) remove(top);
    }

    public void remove(AbstractScreen<?, ?> screen) {
        boolean wasTop = top() == screen;
        screen.performDestroy(true);
        mContainer.removeView(screen.getBinding().getRoot());
        mScreens.remove(screen);
        mBackIsPressed.remove(screen);
        if (mScreens.isEmpty()) mActivity.finish();
        else if (wasTop) reveal(top());
    }

    private void reveal(AbstractScreen<?, ?> screen) {
        mContainer.addView(screen.getBinding().getRoot());
        mActivity.getWindow().setSoftInputMode(screen.shouldStayUnderKeyboard()
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (screen.getTitle() != null) mActivity.setTitle(screen.getTitle());
        Lifecycle.State state = mActivity.getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.STARTED)) screen.performStart();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.performResume();
    }

    /** The back key: a listening compose screen on top goes back in its own navigation until it lets go. */
    public void onBackPressed() {
        AbstractScreen<?, ?> top = top();
        boolean composeOnTop = top != null && top.getBinding().getRoot() instanceof AbstractComposeView;
        MutableLiveData<Boolean> backIsPressed = backIsPressedOf(top);
        if (composeOnTop && backIsPressed.hasActiveObservers() && !mCanLeaveComposeNavigation) {
            backIsPressed.setValue(true);
            backIsPressed.setValue(false);
            return;
        }
        mCanLeaveComposeNavigation = false;
        goBack();
    }

    public void canLeaveComposeNavigation() {
        mCanLeaveComposeNavigation = true;
    }

    public void onBackBackPressed() {
        onBackPressed();
    }

    /** The top screen's: a screen asks for it while it is created, and it is on top then. */
    public LiveData<Boolean> getBackIsPressedLiveData() {
        return backIsPressedOf(top());
    }

    private MutableLiveData<Boolean> backIsPressedOf(AbstractScreen<?, ?> screen) {
        return mBackIsPressed.computeIfAbsent(screen, s -> new MutableLiveData<>(false));
    }

    public AbstractScreen<?, ?> findScreenByName(String name) {
        for (AbstractScreen<?, ?> screen : mScreens) {
            if (screen.getScreenEnum().getName().equals(name)) return screen;
        }
        return null;
    }

    public AbstractScreen<?, ?> top() {
        return mScreens.isEmpty() ? null : mScreens.get(mScreens.size() - 1);
    }

    public List<AbstractScreen<?, ?>> getScreens() {
        return new ArrayList<>(mScreens);
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        if (!mScreens.isEmpty()) mScreens.get(0).onSaveState(state);
        return state;
    }

    public void restoreState(Bundle state) {
        if (!mScreens.isEmpty()) mScreens.get(0).onRestoreState(state);
    }

    public AbstractActivity getActivity() {
        return mActivity;
    }
}
