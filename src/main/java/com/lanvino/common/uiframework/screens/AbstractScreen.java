/*
 * Runs one screen's life inside a ScreenManager stack or a ScreenHolderDialog. performCreate wires
 * the screen to its manager, parent and holder, builds the presenter by reflection, inflates the
 * binding, opens the main scope and then calls onCreate. The perform methods move mState through
 * CREATED, STARTED and RESUMED and back, and each acts only from the state next to it. Stop and
 * destroy first run the steps beneath them, so subclasses see pause before stop before destroy.
 * Results go back through publishResult to the holder dialog's receiver or to the parent.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.branding.Branding;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.keyboard.SoftKeyboard;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;

import io.reactivex.disposables.CompositeDisposable;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * A screen: a view binding and its presenter, shown by the {@link ScreenManager} of an activity or by a
 * {@link ScreenHolderDialog}. onCreate gets the screen's arguments (or its saved state).
 */
public abstract class AbstractScreen<P extends AbstractPresenter, B extends ViewBinding> implements IPresenterObserver {
    /**
     * performStart, performResume, performPause, performStop and performDestroy only move between
     * neighbouring states, and none of them leaves DESTROYED.
     */
    public enum EScreenState { CREATED, STARTED, RESUMED, DESTROYED }

    public enum ToolbarNavigationAction { Default, Up }

    /** Cleared when the screen stops. */
    protected final CompositeDisposable mStartStopDisposables = new CompositeDisposable();
    /**
     * Bound to the main looper, so post runs actions on the main thread whichever thread calls it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the caller's dialog id. Showing the same id again replaces the entry, so
     * dismissDialog then reaches only the latest dialog under that id.
     */
    private final SparseArray<Dialog> mDialogs = new SparseArray<>();
    private ScreenManager mScreenManager;
    private IScreenEnum mScreenEnum;
    /**
     * The screen passed to ScreenManager.show as the one that asked for this screen; publishResult
     * and getCoordinator follow it.
     */
    private AbstractScreen<?, ?> mParent;
    /**
     * Set only when a ScreenHolderDialog hosts the screen. Results then go to the dialog's
     * receiver, and abortScreenCreation dismisses the dialog instead of removing the screen from
     * the stack.
     */
    private ScreenHolderDialog mHolderDialog;
    private P mPresenter;
    private B mBinding;
    /**
     * Null until performCreate runs.
     */
    private EScreenState mState;
    /**
     * Lives from performCreate until onDestroy cancels it.
     */
    private CoroutineScope mScope;
    /**
     * onStart makes a new one each time the screen starts, and onStop cancels it.
     */
    private CoroutineScope mStartStopScope;
    /** The soft keyboard of the activity's window. */
    protected SoftKeyboard keyboard;

    /**
     * Returning null gives a screen without a presenter. Any class returned needs a no-argument
     * constructor, because performCreate builds it by reflection.
     */
    protected abstract Class<? extends P> getPresenterClass();

    public abstract String getTitle();

    /**
     * Called once from performCreate after the presenter is built and initialised, so the binding
     * code can already use getPresenter.
     */
    protected abstract B inflateLayoutAndGetBinding(LayoutInflater inflater);

    /**
     * The order matters. The manager must be stored first, since getActivity reads it, and the
     * keyboard needs the activity's window. The presenter is built before the binding and before
     * onCreate, so both can use it. args reaches onCreate as its savedInstanceState.
     */
    public final void performCreate(ScreenManager manager, IScreenEnum screen, AbstractScreen<?, ?> parent,
                                    ScreenHolderDialog holder, Bundle args) {
        mScreenManager = manager;
        mScreenEnum = screen;
        mParent = parent;
        mHolderDialog = holder;
        keyboard = new SoftKeyboard(getActivity().getWindow().getDecorView());
        Class<? extends P> presenterClass = getPresenterClass();
        if (presenterClass != null) {
            try {
                // A missing or failing constructor becomes an IllegalStateException that keeps the
                // cause, and the screen is not created.
                mPresenter = presenterClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + presenterClass, e);
            }
            mPresenter.init(getActivity());
        }
        mBinding = inflateLayoutAndGetBinding(getActivity().getLayoutInflater());
        mScope = CoroutineScopeKt.MainScope();
        mState = EScreenState.CREATED;
        onCreate(args);
    }

    /**
     * Acts only from CREATED, so calling it twice while started does nothing. recolorViews runs
     * after onStart, with the branding BriaGraph holds at that moment.
     */
    public final void performStart() {
        if (mState != EScreenState.CREATED) return;
        mState = EScreenState.STARTED;
        onStart(null);
        recolorViews(BriaGraph.INSTANCE.getBranding());
    }

    /**
     * No subclass hook is called for resume.
     */
    public final void performResume() {
        if (mState == EScreenState.STARTED) mState = EScreenState.RESUMED;
    }

    /**
     * finishing is true when ScreenManager.remove destroys the screen and false when show stops it
     * to cover it with another.
     */
    public final void performPause(boolean finishing) {
        if (mState != EScreenState.RESUMED) return;
        mState = EScreenState.STARTED;
        onPause(finishing);
    }

    /**
     * Runs pause first, so a resumed screen passes through onPause and then onStop. A screen that
     * is only CREATED is left unchanged.
     */
    public final void performStop(boolean finishing) {
        performPause(finishing);
        if (mState != EScreenState.STARTED) return;
        mState = EScreenState.CREATED;
        onStop(finishing);
    }

    /**
     * From RESUMED this runs onPause, onStop and onDestroy in turn, passing the same finishing to
     * each. From STARTED the pause step is skipped.
     */
    public final void performDestroy(boolean finishing) {
        performStop(finishing);
        if (mState != EScreenState.CREATED) return;
        mState = EScreenState.DESTROYED;
        onDestroy(finishing);
    }

    protected void onCreate(Bundle savedInstanceState) {}

    /**
     * Overrides must call super, or the start-stop scope is not created for this start and
     * getStartStopScope returns null or an old, cancelled scope.
     */
    protected void onStart(Bundle savedInstanceState) {
        mStartStopScope = CoroutineScopeKt.MainScope();
    }

    /** Colors the views with the brand's colors; each time the screen starts. */
    public void recolorViews(Branding branding) {}

    protected void onPause(boolean finishing) {}

    /**
     * clear disposes the current subscriptions but keeps the container usable for the next start.
     */
    protected void onStop(boolean finishing) {
        mStartStopDisposables.clear();
        CoroutineScopeKt.cancel(mStartStopScope, null);
    }

    /**
     * Leaves the presenter alone; it is ended only by destroyPresenter.
     */
    protected void onDestroy(boolean finishing) {
        CoroutineScopeKt.cancel(mScope, null);
    }

    public void onSoftKeyboardOpen(int keyboardHeightPx) {}

    public void onSoftKeyboardClosed() {}

    protected void onSaveState(Bundle state) {}

    protected void onRestoreState(Bundle state) {}

    /** New arguments for a screen already shown. */
    public void onNewConfig(Bundle extras) {}

    /** Returns true when the screen handled the back press itself. */
    public boolean onBackPressed(boolean willGoToParent) {
        // false lets ScreenManager.goBack remove this screen. willGoToParent is true when another
        // screen lies below this one in the stack.
        return false;
    }

    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPresenter != null) mPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void requestPermission(String permission, int requestCode, String explanation) {
        // The explanation is only shown as a toast when the system says a rationale is due; the
        // permission request is sent either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) toastLong(explanation);
        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
    }

    /** A result of a screen this one showed for result. */
    public void onNewMessage(Bundle message, IScreenEnum sender) {}

    public void onNewMessageObject(Object message, IScreenEnum sender) {}

    /** Hands a result (a Bundle or another object) to the screen that showed this one. */
    public void publishResult(Object result) {
        // Inside a dialog the receiver is whatever showDialog or showScreenForResult set on the
        // dialog; otherwise it is the parent. With no receiver the result is dropped.
        AbstractScreen<?, ?> receiver = mHolderDialog != null ? mHolderDialog.getResultReceiver() : mParent;
        if (receiver == null) return;
        // This screen's enum goes with the result as its sender, so one receiver can tell apart
        // results from several screens.
        if (result instanceof Bundle) receiver.onNewMessage((Bundle) result, mScreenEnum);
        else receiver.onNewMessageObject(result, mScreenEnum);
    }

    /**
     * Subclasses map their dialog ids to dialogs here. Returning null makes showDialog do nothing.
     */
    protected Dialog createDialog(int which, Bundle data) {
        return null;
    }

    protected ScreenHolderDialog createDialogForResult(IScreenEnum whichScreen, Bundle data) {
        return ScreenHolderDialog.builder(getActivity()).screen(whichScreen).bundle(data).build();
    }

    public void showDialog(int which) {
        showDialog(which, null);
    }

    public void showDialog(int which, Bundle data) {
        Dialog dialog = createDialog(which, data);
        if (dialog == null) return;
        // Makes this screen the receiver, so publishResult from the screen the dialog hosts comes
        // back here.
        if (dialog instanceof ScreenHolderDialog) ((ScreenHolderDialog) dialog).setResultReceiver(this);
        mDialogs.put(which, dialog);
        dialog.show();
    }

    public void dismissDialog(int which) {
        Dialog dialog = mDialogs.get(which);
        mDialogs.remove(which);
        if (dialog != null) dialog.dismiss();
    }

    public void showScreenForResult(IScreenEnum screen) {
        // The hosted screen gets an empty, non-null Bundle as its arguments. An override of
        // createDialogForResult that returns null cancels the call.
        ScreenHolderDialog dialog = createDialogForResult(screen, new Bundle());
        if (dialog == null) return;
        dialog.setResultReceiver(this);
        dialog.show();
    }

    public void dismissScreenHolderDialog() {
        if (mHolderDialog != null) mHolderDialog.dismiss();
    }

    /** Closes the screen that could not be set up. */
    protected void abortScreenCreation() {
        // Posted, so the screen is closed only after the current call, for example onCreate inside
        // ScreenManager.show, has returned.
        post(() -> {
            if (mHolderDialog != null) mHolderDialog.dismiss();
            else mScreenManager.remove(this);
        });
    }

    public boolean isInsideDialog() {
        return mHolderDialog != null;
    }

    public boolean shouldStayUnderKeyboard() {
        return false;
    }

    public ToolbarNavigationAction getToolbarNavigationAction() {
        return ToolbarNavigationAction.Default;
    }

    /** The screen whose flow moves between the screens: the first one of the chain of parents. */
    public AbstractScreen<?, ?> getCoordinator() {
        // Walks up to the root. For A showing B and B showing C, C.getCoordinator() returns A.
        return mParent != null ? mParent.getCoordinator() : this;
    }

    public ScreenFlow flow() {
        return new ScreenFlow(null);
    }

    public ScreenFlow flow(Bundle bundle) {
        return new ScreenFlow(bundle);
    }

    /** Shows [screen] with [data] as its arguments; a coordinator may show another screen for it. */
    protected void goTo(IScreenEnum screen, Bundle data) {
        // Passes this screen as the parent, so results come back here. ScreenManager stops the
        // current top screen and takes its view out.
        mScreenManager.show(screen, data, this);
    }

    /**
     * Carries one Bundle to the next goTo. goUp behaves exactly like goBack.
     */
    public final class ScreenFlow {
        private Bundle mBundle;

        private ScreenFlow(Bundle bundle) {
            mBundle = bundle;
        }

        public ScreenFlow withBundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        public void goTo(IScreenEnum screen) {
            AbstractScreen.this.goTo(screen, mBundle);
        }

        public void goBack() {
            // Asks the top of the stack, which need not be this screen, through its onBackPressed.
            mScreenManager.goBack();
        }

        public void goUp() {
            goBack();
        }
    }

    /** Keeps a value for the screens of this name while the activity lives. */
    protected void save(String key, Object value) {
        // The key gets the screen's enum name as a prefix: for a screen named Settings, key "tab"
        // is stored as "Settings.tab". Two instances of one screen share the value, and different
        // screens do not clash. The map lives in the ScreenManager.
        mScreenManager.mSaved.put(mScreenEnum.getName() + "." + key, value);
    }

    protected Object restore(String key) {
        return mScreenManager.mSaved.get(mScreenEnum.getName() + "." + key);
    }

    public void post(Runnable action) {
        mHandler.post(action);
    }

    public void post(Runnable action, long delayMillis) {
        mHandler.postDelayed(action, delayMillis);
    }

    public void toastShort(int resId) {
        toastShort(getString(resId));
    }

    public void toastShort(CharSequence text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void toastLong(int resId) {
        toastLong(getString(resId));
    }

    public void toastLong(CharSequence text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    public String getString(int resId) {
        return getActivity().getString(resId);
    }

    public Resources getResources() {
        return getActivity().getResources();
    }

    public boolean isDarkTheme() {
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Separate from performDestroy, so the presenter ends only when a caller chooses to end it.
     */
    public void destroyPresenter() {
        if (mPresenter != null) mPresenter.destroy();
    }

    public P getPresenter() {
        return mPresenter;
    }

    public B getBinding() {
        return mBinding;
    }

    /**
     * Works only after performCreate, because it reads mScreenManager.
     */
    public AbstractActivity getActivity() {
        return mScreenManager.getActivity();
    }

    public ScreenManager getScreenManager() {
        return mScreenManager;
    }

    public IScreenEnum getScreenEnum() {
        return mScreenEnum;
    }

    public AbstractScreen<?, ?> getParent() {
        return mParent;
    }

    public EScreenState getState() {
        return mState;
    }

    /** Cancelled when the screen is destroyed. */
    public CoroutineScope getScope() {
        return mScope;
    }

    /** Cancelled when the screen stops. */
    public CoroutineScope getStartStopScope() {
        // Null before the first start.
        return mStartStopScope;
    }

    public Toolbar getToolbar() {
        return getActivity().getToolbar();
    }
}
