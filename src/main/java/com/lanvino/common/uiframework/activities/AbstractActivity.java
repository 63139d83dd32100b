/*
 * Hosts screens in one activity through a ScreenManager built in onCreate. Start, resume, pause,
 * stop and new intents reach only the top screen, while destroy, activity results and permission
 * results reach every screen. The screen state is saved under one bundle key and put back when the
 * activity is recreated. A static field tracks the resumed activity.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

/**
 * An activity that shows screens: it inflates its layout, whose root holds the screens, and shows the
 * screen its coordinator descriptor names, with the intent's extras as arguments.
 */
public abstract class AbstractActivity extends AppCompatActivity {
    /**
     * Key of the ScreenManager's saved state inside the activity's instance-state bundle.
     */
    private static final String KEY_SCREEN_STATE = "AbstractActivity.screenState";
    /**
     * Set in onResume and cleared in onPause only while it still points to this activity, so an
     * older activity's pause does not undo a newer one's resume.
     */
    private static AbstractActivity sFocusedActivity;

    /**
     * Built as field initializers, so registerForActivityResult runs during construction; AndroidX
     * rejects registration once the activity has started.
     */
    public final ResultLauncher galleryIntentActivityResultLauncher = new ResultLauncher(this);
    public final ResultLauncher cameraIntentActivityResultLauncher = new ResultLauncher(this);
    public final ResultLauncher fileIntentActivityResultLauncher = new ResultLauncher(this);
    /**
     * Built in onCreate; every later lifecycle method uses it without a null check.
     */
    private ScreenManager mScreenManager;
    private Toolbar mToolbar;

    /** The activity in the foreground, if any. */
    public static AbstractActivity getFocusedActivity() {
        return sFocusedActivity;
    }

    /**
     * The screen shown first when the activity is created.
     */
    protected abstract IScreenEnum determineCoordinatorDescriptor();

    protected abstract IScreenBranding getScreenBranding();

    protected abstract int getLayoutResourceId();

    /**
     * Returns the manager built in onCreate, not a new one; null before onCreate.
     */
    public ScreenManager getNewScreenManager() {
        return mScreenManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        ViewGroup content = findViewById(android.R.id.content);
        // setContentView puts the inflated layout under the content frame, so its first child is
        // the layout's root, which holds the screens.
        mScreenManager = new ScreenManager(this, (ViewGroup) content.getChildAt(0), getScreenBranding());
        // A fresh start passes the intent's extras as arguments. A recreation passes the bundle
        // stored by onSaveInstanceState, which is null if nothing was saved under the key.
        Bundle state = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState.getBundle(KEY_SCREEN_STATE);
        mScreenManager.show(determineCoordinatorDescriptor(), state, null);
        // restoreState runs after show, so the saved state is applied to a manager that already
        // shows the coordinator screen.
        if (savedInstanceState != null) mScreenManager.restoreState(state);
        // The callback is always enabled, so back presses go to the screen manager instead of the
        // activity's default handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                mScreenManager.onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the top screen, if there is one, is started.
        AbstractScreen<?, ?> top = mScreenManager.top();
        if (top != null) top.performStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sFocusedActivity = this;
        AbstractScreen<?, ?> top = mScreenManager.top();
        if (top != null) top.performResume();
    }

    @Override
    protected void onPause() {
        AbstractScreen<?, ?> top = mScreenManager.top();
        // The top screen pauses before the superclass does and learns whether the activity is
        // finishing.
        if (top != null) top.performPause(isFinishing());
        if (sFocusedActivity == this) sFocusedActivity = null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        AbstractScreen<?, ?> top = mScreenManager.top();
        if (top != null) top.performStop(isFinishing());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Every screen is destroyed, not just the top one; isFinishing is false when the activity
        // is only being recreated.
        for (AbstractScreen<?, ?> screen : mScreenManager.getScreens()) screen.performDestroy(isFinishing());
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_SCREEN_STATE, mScreenManager.saveState());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent from now on; the top screen gets its extras
        // as its new configuration.
        setIntent(intent);
        AbstractScreen<?, ?> top = mScreenManager.top();
        if (top != null) top.onNewConfig(intent.getExtras());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every screen gets each result together with its request code.
        for (AbstractScreen<?, ?> screen : mScreenManager.getScreens()) {
            screen.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (AbstractScreen<?, ?> screen : mScreenManager.getScreens()) {
            screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The user declined the explanation shown before a permission request. */
    public void explanationDialogCancelled(int requestCode) {
        for (AbstractScreen<?, ?> screen : mScreenManager.getScreens()) {
            // Screens without a presenter are skipped.
            if (screen.getPresenter() != null) screen.getPresenter().explanationDialogCancelled(requestCode);
        }
    }

    /** Starts an activity and hands its result to the callback given with it. */
    public static final class ResultLauncher {
        private final ActivityResultLauncher<Intent> mLauncher;
        /**
         * Holds the callback passed to the latest launch; the registered handler calls whichever
         * callback is current when the result arrives.
         */
        private ActivityResultCallback<ActivityResult> mCallback;

        ResultLauncher(AppCompatActivity activity) {
            mLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> mCallback.onActivityResult(result));
        }

        public void launch(Intent intent, ActivityResultCallback<ActivityResult> callback) {
            mCallback = callback;
            mLauncher.launch(intent);
        }
    }

    /** A toolbar over the screens, the activity's action bar, added on first use. */
    public Toolbar getToolbar() {
        // The toolbar is created and made the action bar once; later calls return the same
        // toolbar. addContentView stacks it in the content frame over the screens.
        if (mToolbar == null) {
            mToolbar = new Toolbar(this);
            addContentView(mToolbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setSupportActionBar(mToolbar);
        }
        return mToolbar;
    }
}
