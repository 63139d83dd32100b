/*
 * Base for registration channels. The constructor starts a daemon thread that takes queued actions
 * one at a time and dispatches each to the subclass's method for its type, until a Destroy runs.
 * setState stores state and error in volatile fields and notifies the observer on the calling
 * thread. It also schedules a 30-second check that calls stateChangeTimeout if the same state
 * object is still set and the thread is still running. The account data is held only weakly.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.ThreadExecutors;

import org.threeten.bp.Duration;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A way an account registers. Its actions run one at a time, in the order posted, on its own
 * registration thread; every state it sets goes to its observer.
 */
public abstract class AbstractRegistrationChannel
{
	/**
	 * After setState, stateChangeTimeout runs only if mState still holds that same state 30
	 * seconds later.
	 */
	private static final Duration STATE_CHANGE_TIMEOUT = Duration.ofSeconds(30);

	/**
	 * A weak reference: the channel does not keep the account data alive, and get() can return
	 * null once nothing else holds it.
	 */
	protected final WeakReference<AccountData> mAccountDataRef;
	protected final IRegistrationChannelObserver mObserver;
	protected final RegistrationThread mRegistrationThread = new RegistrationThread();
	protected volatile IRegistrationChannelState mState;
	private volatile RegistrationChannelError mError;
	private final String mId;

	public AbstractRegistrationChannel(Context context, SipPhoneAndroid sipPhoneAndroid, AccountData accountData, IRegistrationChannelObserver observer, String id)
	{
		mAccountDataRef = new WeakReference<>(accountData);
		mObserver = observer;
		mId = id;
		// The thread starts here, before any subclass constructor body has run.
		mRegistrationThread.start();
	}

	public abstract ERegistrationChannel getChannel();

	public abstract Set<ESetting> getGlobalSettings();

	public abstract Set<EAccountSetting> getAccountSettings();

	public abstract void handleExternalEvent(RegistrationRequestContext requestContext, String event, Object data);

	protected abstract void createAction(RegistrationAction action);

	protected abstract void registerAction(RegistrationAction action);

	protected abstract void unregisterAction(RegistrationAction action);

	protected abstract void deleteAction(RegistrationAction action);

	protected abstract void stateChangeAction(RegistrationAction action);

	/** The state set last has not changed for a while. */
	protected abstract void stateChangeTimeout();

	/** Ends the registration thread once this action is done. */
	protected void destroyAction(RegistrationAction action)
	{
		// The loop checks the flag only between actions, so any actions still queued behind
		// Destroy never run. Nothing here calls onDestroyed.
		mRegistrationThread.mRunning = false;
	}

	public String getId() { return mId; }

	public IRegistrationChannelState getState() { return mState; }

	public Map<ERegistrationChannelData, Object> getData()
	{
		// A new empty map on each call; the base channel exposes no data.
		return new EnumMap<>(ERegistrationChannelData.class);
	}

	/** Queues an action on the registration thread. */
	public void post(RegistrationAction.EType type, RegistrationRequestContext requestContext)
	{
		// One thread drains a FIFO queue, so actions run strictly in the order they are posted.
		mRegistrationThread.put(new RegistrationAction(type, requestContext));
	}

	protected void setState(IRegistrationChannelState state, RegistrationChannelError error, RegistrationRequestContext requestContext)
	{
		mState = state;
		mError = error;
		notifyStateChange(requestContext);
		// The check compares identity with the state captured here. If the same enum state is set
		// at 0 s and again at 20 s, the first check at 30 s still matches, so stateChangeTimeout
		// runs at 30 s and again at 50 s.
		ThreadExecutors.scheduleWorkWithDelay(STATE_CHANGE_TIMEOUT, () -> {
			if (mState == state && mRegistrationThread.mRunning)
			{
				stateChangeTimeout();
			}
		});
	}

	protected void notifyStateChange(RegistrationRequestContext requestContext)
	{
		// Runs on whatever thread called setState, not necessarily the registration thread.
		mObserver.onStateChanged(this, mState, mError, requestContext);
	}

	protected class RegistrationThread extends Thread
	{
		private final BlockingQueue<RegistrationAction> mActions = new LinkedBlockingQueue<>();
		/**
		 * Volatile because the timeout check reads it from another thread; destroyAction clears it
		 * on the registration thread.
		 */
		private volatile boolean mRunning = true;

		RegistrationThread()
		{
			super("registration");
			// A daemon thread, so a channel that never gets Destroy does not hold up process exit.
			setDaemon(true);
		}

		public void put(RegistrationAction action)
		{
			mActions.add(action);
		}

		@Override
		public void run()
		{
			try
			{
				while (mRunning)
				{
					// Blocks until an action is queued; an empty queue leaves the thread waiting
					// here.
					RegistrationAction action = mActions.take();
					switch (action.getType())
					{
						case Create: createAction(action); break;
						case Register: registerAction(action); break;
						case Unregister: unregisterAction(action); break;
						case Delete: deleteAction(action); break;
						case Destroy: destroyAction(action); break;
						case StateChange: stateChangeAction(action); break;
					}
				}
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag; run then returns and the thread ends.
				interrupt();
			}
		}
	}
}
