/*
 * A builder collects a screen id, its arguments and a few look options, then builds a dialog whose
 * content is a screen the activity's screen manager makes in onCreate. The dialog's start starts
 * and resumes that screen, and its stop destroys it. setResultReceiver must come before the dialog
 * is first shown, because onCreate hands the receiver to the new screen.
 */
package com.lanvino.common.uiframework.dialogs;

import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatDialog;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * A dialog that shows a screen. The screen's results go to the screen that showed the dialog; the
 * screen is destroyed when the dialog closes.
 */
public class ScreenHolderDialog extends AppCompatDialog {
    private final AbstractActivity mActivity;
    private final IScreenEnum mScreenEnum;
    private final Bundle mBundle;
    private final boolean mShowTitle;
    private final boolean mBottomSheet;
    private AbstractScreen<?, ?> mResultReceiver;
    /**
     * Created in onCreate; onStart and onStop use it without a null check.
     */
    private AbstractScreen<?, ?> mScreen;

    private ScreenHolderDialog(Builder builder) {
        super(builder.mActivity);
        mActivity = builder.mActivity;
        mScreenEnum = builder.mScreenEnum;
        mBundle = builder.mBundle;
        mShowTitle = builder.mShowTitle;
        mBottomSheet = builder.mBottomSheet;
        // When false, the back key no longer closes the dialog.
        setCancelable(builder.mCancelable);
    }

    public static Builder builder(AbstractActivity activity) {
        return new Builder(activity);
    }

    public void setResultReceiver(AbstractScreen<?, ?> receiver) {
        mResultReceiver = receiver;
    }

    public AbstractScreen<?, ?> getResultReceiver() {
        return mResultReceiver;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is made only now, on the first show, with whatever result receiver is set at
        // that moment.
        mScreen = mActivity.getNewScreenManager().newScreenInDialog(mScreenEnum, mResultReceiver, this, mBundle);
        setContentView(mScreen.getBinding().getRoot());
        if (mShowTitle) setTitle(mScreen.getTitle());
        // Pins the dialog window to the bottom edge of the screen.
        if (mBottomSheet) getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A dialog has no separate resume step, so the screen is started and resumed together.
        mScreen.performStart();
        mScreen.performResume();
    }

    @Override
    protected void onStop() {
        // Passes true as the finishing flag, because the screen is not kept once the dialog stops.
        mScreen.performDestroy(true);
        super.onStop();
    }

    public static final class Builder {
        private final AbstractActivity mActivity;
        private IScreenEnum mScreenEnum;
        private Bundle mBundle;
        /**
         * Unless the builder says otherwise, a dialog is cancelable and shows the screen's title.
         */
        private boolean mCancelable = true;
        private boolean mShowTitle = true;
        private boolean mBottomSheet;

        private Builder(AbstractActivity activity) {
            mActivity = activity;
        }

        public Builder screen(IScreenEnum screen) {
            mScreenEnum = screen;
            return this;
        }

        /** The look of the dialog; every style shows the same plain dialog. */
        public Builder style(int style) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder bundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        public Builder showTitle(boolean showTitle) {
            mShowTitle = showTitle;
            return this;
        }

        public Builder bottomSheet() {
            mBottomSheet = true;
            return this;
        }

        public ScreenHolderDialog build() {
            return new ScreenHolderDialog(this);
        }
    }
}
