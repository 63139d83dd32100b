/*
 * Shows voicemail details for each account the presenter lists, one inflated row per account with
 * new and saved message counts and a button that calls the account's voicemail number. populate
 * rebuilds every row from scratch. It runs on creation, on each badge emission observed on the
 * main thread, and on the presenter's VM_STATUS_UPDATED event. The presenter subscription follows
 * start and stop, the badge subscription is added to mStartStopDisposables, and the presenter is
 * destroyed with the screen.
 */
package com.lanvino.voip.ui.call

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.VoiceMailScreenBinding
import com.lanvino.voip.ui.call.VoiceMailPresenter.VoiceMailPresenterEvents

import io.reactivex.android.schedulers.AndroidSchedulers

class VoiceMailScreen : AbstractScreen<VoiceMailPresenter, VoiceMailScreenBinding>() {

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = VoiceMailScreenBinding.inflate(inflater)

    override fun getTitle(): String = getString(R.string.tVoiceMail)
    override fun getPresenterClass(): Class<out VoiceMailPresenter> = VoiceMailPresenter::class.java

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        populate()
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
        // populate is invoked on the main thread for every emitted value, while errors are only
        // logged and leave the rows as they were.
        mStartStopDisposables.add(
            presenter.getBadgeObservableWithInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    populate()
                }, {
                    Log.e("VoiceMailScreen", "Error receiving data from badge service", it)
                })
        )
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    /**
     * Only the VM_STATUS_UPDATED event type rebuilds the rows, and every other event is ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (VoiceMailPresenterEvents.VM_STATUS_UPDATED == event.type) {
            populate()
        }
    }

    private fun populate() {
        // Existing rows are cleared first so repeated calls never duplicate accounts; when
        // messages are hidden, the container is left empty.
        binding.voicemailDetailsScreenLlContainer.removeAllViews()
        if (presenter.areMessagesHidden()) {
            return
        }
        val inflater = LayoutInflater.from(activity)
        for (account in presenter.accountList) {
            val view = inflater.inflate(R.layout.voice_mail_details_item, null) as LinearLayout
            val accontName = view.findViewById<TextView>(R.id.voicemail_details_tvAccountName)
            accontName.setText(account.getStr(EAccountSetting.AccountName))
            // A null or empty VMNumber counts as undefined, and an undefined number prevents the
            // detailed counts below.
            val voicemailNumberDefined = account.getStr(EAccountSetting.VMNumber)?.isNotEmpty() ?: false
            val newMessages = view.findViewById<TextView>(R.id.voicemail_details_tvNewMessages)
            var buttonRes = R.color.textPrimaryColor
            newMessages.setTextColor(activity.getColor(R.color.textPrimaryColor))
            newMessages.setBackgroundResource(0)
            val savedMessages = view.findViewById<TextView>(R.id.voicemail_details_tvSavedMessages)
            // Counts are shown only when the account is registered, subscribed to MWI and has a
            // voicemail number; otherwise both fields read not available.
            if (account.getState() === ERegistrationState.Registered &&
                account.getBool(EAccountSetting.MwiSubscription) && voicemailNumberDefined
            ) {
                // Any positive new count highlights the field with a circle background and white
                // text, so 3 new messages gives a highlighted 3.
                if (account.getInt(EAccountSetting.NewVMCount) > 0) {
                    newMessages.setBackgroundResource(R.drawable.tab_indicator_circle)
                    newMessages.setTextColor(activity.getColor(R.color.white))
                }
                val savedMessagesLayout = view.findViewById<LinearLayout>(R.id.voicemail_details_llSavedMessages)
                savedMessagesLayout.visibility = View.VISIBLE
                // No counts known, only the waiting message indicator is shown
                if (account.getInt(EAccountSetting.NewVMCount) == -1 &&
                    account.getInt(EAccountSetting.SavedVMCount) == -1
                ) {
                    // The circle marks a waiting message when the string equals the localized yes
                    // text, ignoring case, and the saved row is hidden in this case.
                    if (account.getStr(EAccountSetting.MwiWaitingMsg).equals(getString(R.string.tYes), ignoreCase = true)) {
                        newMessages.setBackgroundResource(R.drawable.tab_indicator_circle)
                    }
                    newMessages.text = account.getStr(EAccountSetting.MwiWaitingMsg)
                    savedMessagesLayout.visibility = View.GONE
                } else if (account.getInt(EAccountSetting.NewVMCount) == -2 &&
                    account.getInt(EAccountSetting.SavedVMCount) == -2
                ) {
                    // When both counts are -2, both fields read not available, while the saved row
                    // stays visible.
                    newMessages.text = getString(R.string.tVoiceMailDetailsNotAvailable)
                    savedMessages.text = getString(R.string.tVoiceMailDetailsNotAvailable)
                } else {
                    // Any other pair is shown as raw numbers, for example new 2 and saved 5; a
                    // mixed pair such as -1 and 4 also lands here.
                    newMessages.text = account.getInt(EAccountSetting.NewVMCount).toString()
                    savedMessages.text = account.getInt(EAccountSetting.SavedVMCount).toString()
                }
            } else {
                newMessages.text = getString(R.string.tVoiceMailDetailsNotAvailable)
                savedMessages.text = getString(R.string.tVoiceMailDetailsNotAvailable)
            }
            val newMessagesLayout = view.findViewById<LinearLayout>(R.id.voicemail_details_llNewMessages)
            newMessagesLayout.invalidate()
            val bCallVoiceMail = view.findViewById<Button>(R.id.voicemail_details_bCallVoiceMail)
            bCallVoiceMail.onClick {
                // callVoiceMail returns an error message or null, and only a non-null message is
                // shown as a long toast.
                val error: String? = presenter.callVoiceMail(account)
                if (error != null) {
                    toastLong(error)
                }
            }
            // The button depends only on VMNumber being non-empty, so it can be enabled even when
            // the counts are not available.
            val callEnabled = !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))
            bCallVoiceMail.isEnabled = callEnabled
            if (!callEnabled) {
                buttonRes = R.color.primary_light
            }
            bCallVoiceMail.setTextColor(activity.getColor(buttonRes))
            binding.voicemailDetailsScreenLlContainer.addView(view)
        }
    }
}
