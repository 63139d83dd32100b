/*
 * Tracks which billing items the user owns and relays billing events to observers. onStartCtrl
 * pulls the settings, license and account controllers from BriaGraph, restores the owned-item list
 * and the notification suppression map from settings, then creates the billing implementation and
 * registers this object as its listener. The implementation reports back through the
 * IBillingImplListener callbacks, which update persisted ownership, switch the feature settings
 * tied to each item, queue notifications and fire observer events. Queued notifications are
 * drained one at a time by getPendingNotification, and every non-background state change re-runs
 * restoreTransactions once initialisation has finished.
 */
package com.lanvino.common.controller.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvino.common.analytics.FirebaseEventsExecutor;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class BillingCtrl implements IBillingCtrlActions, IBillingImplListener {

	private static final String TAG = "BillingCtrl";

	private final Context mContext;

	/**
	 * Observers are notified through notifyObserver; getObservable exposes this delegate for
	 * registration.
	 */
	private final SyncObservableDelegate<IBillingCtrlObserver> mObservers = new SyncObservableDelegate<>();

	/**
	 * Set only by onInitialisationFinished; until then purchase returns NotReady and foreground
	 * events skip restoreTransactions.
	 */
	private boolean mIsInitialisationFinished;

	/**
	 * In-memory copy of owned items, persisted as a comma-separated list of enum names under
	 * BillingPurchasedItems; the contains checks in add and remove keep it free of duplicates.
	 */
	private final List<EBillingItem> mPurchasedItems = new ArrayList<>();

	private final Disposable mBackgroundOrForegroundObservableDisposable;

	private Settings mSettingsCtrl;

	private IBillingImpl mBillingImpl;

	private ILicenseCtrlActions mLicenseCtrl;

	private IAccounts mAccountsCtrl;

	/**
	 * FIFO queue: sendNotification appends to the tail, getPendingNotification removes from the
	 * head.
	 */
	private final List<BillingNotification> mPendingNotifications = new ArrayList<>();

	/**
	 * Keyed by notification type; a missing entry counts as not suppressed.
	 */
	private Map<BillingNotification.EBillingNotificationType, Boolean> mSuppressedNotifications;

	/**
	 * Null means unknown; it is set by onBillingSupportedResult, or to false in onStartCtrl when
	 * the build has no billing type.
	 */
	private Boolean mIsBillingSupported;

	/**
	 * Items treated as subscriptions by isSubscribed and by the license and analytics checks in
	 * onItemPurchasedStateChange.
	 */
	private final static EnumSet<EBillingItem> mSubscriptionItems = EnumSet.of(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.SubscriptionLicenseMonthly);

	private final static long MILLISECONDS_IN_TWO_WEEKS = 1209600000L; // 14 * 24 * 60 * 60 * 1000L

	public BillingCtrl(Context context) {
		mContext = context;

		// Subscribed in the constructor, before onStartCtrl creates mBillingImpl;
		// onAppInForeground checks mIsInitialisationFinished, so foreground events that arrive
		// earlier do nothing.
		mBackgroundOrForegroundObservableDisposable = BriaGraph.INSTANCE.getBackgroundOrForegroundObservable().getObservable()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				state -> {
					if (state != BackgroundOrForegroundState.Background) {
						onAppInForeground();
					}
				},
				error -> Log.fail(TAG, error)
			);
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * Must run before the other methods, since the settings, license and account references stay
	 * null until here. Purchased items are loaded before the implementation is created so that
	 * callbacks from create compare against the stored state.
	 */
	public void onStartCtrl() {
		mSettingsCtrl = BriaGraph.INSTANCE.getSettings();
		mLicenseCtrl = BriaGraph.INSTANCE.getLicenseController();
		mAccountsCtrl = BriaGraph.INSTANCE.getAccounts();

		loadPurchasedItems();
		loadSuppressedNotifications();

		mBillingImpl = createBillingImpl();

		if (BillingUtils.getBillingType(getContext()) == EBillingType.None) {
			mIsBillingSupported = false;
		}

		mBillingImpl.create(getContext(), mSettingsCtrl, this);
	}

	public void destroy() {
		mBillingImpl.destroy();
		if (mBackgroundOrForegroundObservableDisposable != null) {
			mBackgroundOrForegroundObservableDisposable.dispose();
		}
	}

	private void onAppInForeground() {
		Log.d(TAG, "onAppInForeground - initialisation finished: " + mIsInitialisationFinished);
		if (mIsInitialisationFinished) {
			mBillingImpl.restoreTransactions();
		}
	}

	// Purchased Items.

	private void loadPurchasedItems() {
		// Cleared first so a reload does not duplicate entries, and so a missing settings object
		// leaves the list empty.
		mPurchasedItems.clear();
		if (mSettingsCtrl == null) {
			Log.e(TAG, "loadPurchasedItems - Settings not initialized.");
			return;
		}
		String purchasedItems = mSettingsCtrl.getStr(ESetting.BillingPurchasedItems);
		Log.d(TAG, "loadPurchasedItems: " + purchasedItems);
		// The literal _null_ is read as no stored value. For example "G729Codec,,VideoFeature"
		// yields two items because the empty piece is skipped; valueOf throws on a name that is
		// not an EBillingItem constant.
		if (purchasedItems != null && !purchasedItems.equals("_null_")) {
			String[] purchasedItemArray = purchasedItems.split(",");
			for (String purchasedItemStr : purchasedItemArray) {
				if (!TextUtils.isEmpty(purchasedItemStr)) {
					EBillingItem purchasedItem = EBillingItem.valueOf(purchasedItemStr);
					mPurchasedItems.add(purchasedItem);
				}
			}
		}
	}

	private void savePurchasedItems() {
		if (mSettingsCtrl == null) {
			Log.d(TAG, "savePurchasedItems - Settings not initialized.");
			return;
		}

		// An empty list is written as an empty string, which loadPurchasedItems reads back as no
		// items.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mPurchasedItems.size(); ++i) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(mPurchasedItems.get(i).name());
		}

		Log.d(TAG, "savePurchasedItems: " + builder);
		mSettingsCtrl.set(ESetting.BillingPurchasedItems, builder.toString());
	}

	private void addPurchadedItem(final EBillingItem item) {
		Log.d(TAG, "addPurchadedItem: " + item);
		if (!mPurchasedItems.contains(item)) {
			mPurchasedItems.add(item);
			savePurchasedItems();
		}
	}

	private void removePurchasedItem(final EBillingItem item) {
		Log.d(TAG, "removePurchasedItem: " + item);
		if (mPurchasedItems.contains(item)) {
			mPurchasedItems.remove(item);
			savePurchasedItems();
		}
	}

	// Notifications.

	private void loadSuppressedNotifications() {
		// Falls back to an empty EnumMap when nothing is stored, so later get and put calls always
		// have a map.
		mSuppressedNotifications = mSettingsCtrl.getMap(ESetting.BillingSuppressedNotifications, BillingNotification.EBillingNotificationType.class, Boolean.class);
		if (mSuppressedNotifications == null) {
			mSuppressedNotifications = new EnumMap<>(BillingNotification.EBillingNotificationType.class);
		}
	}

	private void saveSuppressedNotifications() {
		mSettingsCtrl.set(ESetting.BillingSuppressedNotifications, mSuppressedNotifications);
	}

	private void sendNotification(final BillingNotification notification) {
		Boolean isSuppressed = mSuppressedNotifications.get(notification.getNotificationType());
		if (isSuppressed == null || !isSuppressed) {
			mPendingNotifications.add(notification);
			fireOnBillingNotificationPending();
		}
	}

	// IBillingCtrlActions

	public IBillingImpl getBillingImpl() {
		return mBillingImpl;
	}

	@Override
	public boolean isPurchased(EBillingItem item) {
		// An item whose auto-buy setting is on counts as owned even when it is absent from
		// mPurchasedItems.
		if (item.getAutoBuySetting() != null && mSettingsCtrl.getBool(item.getAutoBuySetting())) {
			return true;
		}
		return mPurchasedItems.contains(item);
	}

	@Override
	public IBillingImpl.PurchaseResult purchase(final EBillingItem item, final Activity activityContext) {
		if (mIsInitialisationFinished) {
			BillingItemInfo itemInfo = mBillingImpl.getInfo(item);

			// Only non-annual items for which the implementation returns info are purchased; the
			// annual subscription or an item without info returns Fail. The trial flag and
			// duration are stored before the purchase starts so isSubscriptionTrialPeriod can read
			// them later.
			if (item != EBillingItem.SubscriptionLicenseAnnual && itemInfo != null) {
				mSettingsCtrl.set(ESetting.BillingSubscriptionHasTrial, itemInfo.hasTrial());
				mSettingsCtrl.set(ESetting.BillingSubscriptionTrialDuration, itemInfo.getTrialDuration());
				return mBillingImpl.purchase(item, activityContext);
			} else {
				Log.w(TAG, "Invalid item.");
				return IBillingImpl.PurchaseResult.Fail;
			}
		} else {
			// Before initialisation the attempt is recorded as an analytics event and NotReady is
			// returned.
			FirebaseEventsExecutor.SubscriptionFlow.ctrlNotReady();
			return IBillingImpl.PurchaseResult.NotReady;
		}
	}

	@Override
	public Boolean isBillingSupported() {
		// Returns false for builds without billing, otherwise the cached result of
		// onBillingSupportedResult, which is null before that callback. While Google billing is
		// reported unsupported, each call queues a GoogleBillingNotSupported notification unless
		// that type is suppressed.
		if (BillingUtils.getBillingType(getContext()) == EBillingType.None) {
			return false;
		}
		if (mIsBillingSupported != null && !mIsBillingSupported && BillingUtils.getBillingType(getContext()) == EBillingType.Google) {
			sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleBillingNotSupported, -1, null));
		}
		return mIsBillingSupported;
	}

	public boolean isInitialisationFinished() {
		return mIsInitialisationFinished;
	}

	@Override
	public BillingItemInfo getInfo(final EBillingItem item) {
		return mBillingImpl.getInfo(item);
	}

	@Override
	public BillingNotification getPendingNotification() {
		// Returns null when the queue is empty.
		if (!mPendingNotifications.isEmpty()) {
			BillingNotification notification = mPendingNotifications.get(0);
			mPendingNotifications.remove(0);
			return notification;
		}
		return null;
	}

	@Override
	public void suppressNotifications(final BillingNotification.EBillingNotificationType notificationType, final boolean suppress) {
		// Saved at once so the choice survives a restart through loadSuppressedNotifications.
		mSuppressedNotifications.put(notificationType, suppress);
		saveSuppressedNotifications();
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mBillingImpl.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean isSubscribed() {
		for (EBillingItem subscriptionItem : mSubscriptionItems) {
			if (isPurchased(subscriptionItem)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSubscriptionLicensingEnabled() {
		// isBillingAvailable only reads the type cached by BillingUtils.getBillingType.
		return BillingUtils.isBillingAvailable() && mSettingsCtrl.getBool(ESetting.FeatureSubscriptionLicensing);
	}

	@Override
	public boolean isSubscriptionTrialPeriod() {
		if (!isSubscribed()) {
			return false;
		}

		boolean hasTrial = mSettingsCtrl.getBool(ESetting.BillingSubscriptionHasTrial);
		String trialDuration = mSettingsCtrl.getStr(ESetting.BillingSubscriptionTrialDuration);
		long subscriptionPurchaseTime = mSettingsCtrl.getLong(ESetting.BillingSubscriptionPurchaseTime);

		// A mismatch is only logged; the check below uses a fixed fourteen-day window whatever
		// duration is stored.
		if (!"P2W".equalsIgnoreCase(trialDuration)) {
			Log.w(TAG, "isSubscriptionTrialPeriod - unexpected trial period duration");
		}

		// Example: a purchase time of 1,000,000 ms gives a trial that ends at 1,210,600,000 ms,
		// and both the trial flag and an active subscription are required.
		return hasTrial && System.currentTimeMillis() < subscriptionPurchaseTime + MILLISECONDS_IN_TWO_WEEKS;
	}

	// IBillingImplListener

	@Override
	public void onInitialisationFinished() {
		Log.d(TAG, "onInitialisationFinished");
		mIsInitialisationFinished = true;
		fireOnInitialisationFinished();
	}

	@Override
	public void onItemPurchasedStateChange(final EBillingItem item, boolean purchased, long purchaseTimeMs) {
		// Auto-buy forces purchased to true, so a loss reported for such an item leaves it owned.
		if (item.getAutoBuySetting() != null && mSettingsCtrl.getBool(item.getAutoBuySetting())) {
			purchased = true;
		}

		// License state is sampled before ownership changes so the later comparison can tell
		// whether this item changed licensing.
		boolean isLicensed = mLicenseCtrl.isLicensed();

		// Settings, persistence and observer events run only on a real change; repeated reports of
		// the same state skip to the subscription bookkeeping below.
		if (purchased != isPurchased(item)) { // Check that the purchased state has changed.

			// Each feature item switches its linked codec or feature settings in one transaction,
			// enabling them on purchase and disabling them on loss.
			if (item == EBillingItem.G729Codec) {
				Settings.Transaction t = mSettingsCtrl.startTransaction();
				t.set(ESetting.G729Cell, purchased);
				t.set(ESetting.G729Wifi, purchased);
				t.commitUpdates();
				Log.d(TAG, "onBillingItemPurchasedStateChange - G729 codec settings updated. Purchased: " + purchased);
			} else if (item == EBillingItem.IMPSFeature) {
				Settings.Transaction t = mSettingsCtrl.startTransaction();
				t.set(ESetting.ImPresence, purchased);
				t.set(ESetting.Sms, purchased);
				t.commitUpdates();
				Log.d(TAG, "onBillingItemPurchasedStateChange - IMPS settings updated. Purchased: " + purchased);
			} else if (item == EBillingItem.VideoFeature) {
				Settings.Transaction t = mSettingsCtrl.startTransaction();
				t.set(ESetting.H264, purchased);
				t.set(ESetting.VP8, purchased);
				t.set(ESetting.VideoEnabled, purchased);
				t.commitUpdates();
				Log.d(TAG, "onBillingItemPurchasedStateChange - video codec settings updated. Purchased: " + purchased);
			} else if (item == EBillingItem.AMRWBCodec) {
				Settings.Transaction t = mSettingsCtrl.startTransaction();
				t.set(ESetting.AMRWBCell, purchased);
				t.set(ESetting.AMRWBWifi, purchased);
				t.commitUpdates();
				Log.d(TAG, "onBillingItemPurchasedStateChange - AMR-WB codec settings updated. Purchased: " + purchased);
			}

			if (purchased) {
				addPurchadedItem(item);
			} else {
				removePurchasedItem(item);
			}
			fireOnBillingItemPurchasedStateChange(item, purchased);

			// Fires only when the license controller's answer differs from before, and records
			// BillingWasSubscribed once the user becomes licensed.
			if (isSubscriptionLicensingEnabled() && mSubscriptionItems.contains(item) && isLicensed != mLicenseCtrl.isLicensed()) {
				fireOnSubscriptionStateChanged();

				if (mLicenseCtrl.isLicensed()) {
					mSettingsCtrl.set(ESetting.BillingWasSubscribed, true);
				}
			}
		}

		// Runs on every subscription report, whether or not the state changed, storing the
		// purchase time when a positive one is given and sending subscription status analytics.
		if (isSubscriptionLicensingEnabled() && mSubscriptionItems.contains(item)) {
			if (purchased && purchaseTimeMs > 0) {
				mSettingsCtrl.set(ESetting.BillingSubscriptionPurchaseTime, purchaseTimeMs);
			}
			Log.d(TAG, "onItemPurchasedStateChange - trial period: " + isSubscriptionTrialPeriod());
			FirebaseEventsExecutor.INSTANCE.sendSubscriptionStatusTrack(isSubscribed(), isSubscriptionTrialPeriod());
		}
	}

	@Override
	public void onResetAllItemsPurchasedState() {
		// Each owned item is reported as lost with purchase time 0, which disables its feature
		// settings; items with auto-buy on stay owned because onItemPurchasedStateChange forces
		// them back to purchased.
		for (EBillingItem item : EBillingItem.values()) {
			if (mPurchasedItems.contains(item)) {
				onItemPurchasedStateChange(item, false, 0);
			}
		}
		// Each removal has already saved the list, so this write repeats the final state.
		savePurchasedItems();
	}

	@Override
	public void onBillingSupportedResult(boolean supported) {
		// Not persisted; isBillingSupported and onStartCtrl are the only other places that touch
		// it.
		mIsBillingSupported = supported;
		Log.d(TAG, "onBillingSupportedResult(supported = " + supported);
	}

	@Override
	public void onBillingNotification(BillingNotification notification) {
		sendNotification(notification);
	}

	// Observers.

	/* package */ void fireOnInitialisationFinished() {
		notifyObserver(IBillingCtrlObserver::onInitialisationFinished);
	}

	/* package */ void fireOnBillingItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
		notifyObserver(observer -> observer.onItemPurchasedStateChange(item, purchased));
	}

	/* package */ void fireOnBillingNotificationPending() {
		notifyObserver(IBillingCtrlObserver::onBillingNotificationPending);
	}

	/* package */ void fireOnSubscriptionStateChanged() {
		// Besides local observers, the change is broadcast as a coordinated event. Losing the
		// license disables all accounts, while regaining it clears the error on each disabled
		// account without enabling it.
		notifyObserver(IBillingCtrlObserver::onSubscriptionStateChanged);
		BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide().sendCoordinatedEvent(CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED, null);

		if (!mLicenseCtrl.isLicensed()) {
			mAccountsCtrl.disableAllAccounts();
		} else {
			for (Account account : mAccountsCtrl.getAccounts()) {
				if (!account.isEnabled()) {
					account.setError(null);
				}
			}
		}
	}

	// Utils.

	// Only the dummy implementation is available; Google billing yields no implementation.
	private IBillingImpl createBillingImpl() {
		if (BillingUtils.getBillingType(getContext()) != EBillingType.Google) {
			return new DummyBillingImpl();
		}
		return null;
	}

	private void notifyObserver(final INotificationAction<IBillingCtrlObserver> notification) {
		mObservers.notifyObservers(notification);
	}

	public IObservable<IBillingCtrlObserver> getObservable() {
		return mObservers;
	}
}
