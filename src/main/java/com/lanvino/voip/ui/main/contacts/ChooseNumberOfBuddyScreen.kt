/*
 * Lists a buddy's numbers as tappable rows and returns the chosen one to the caller. onCreate
 * rebuilds the buddy key from the saved bundle, choosing the SIP or XMPP decoder by the
 * IS_SIP_BUDDY flag, and passes it to the presenter. It then adds one text row and one divider for
 * each number. Tapping a row packs the buddy key, the raw number and, when one can be derived, a
 * phone number object into a result bundle. The screen then publishes that bundle and dismisses
 * the dialog.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.im.ChatParticipantBundler
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.BuddyNumberChooserBinding

/**
 * Used to choose a number of buddy.
 */
class ChooseNumberOfBuddyScreen : AbstractScreen<ChooseNumberOfBuddyPresenter, BuddyNumberChooserBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): BuddyNumberChooserBinding =
        BuddyNumberChooserBinding.inflate(inflater)

    override fun getPresenterClass(): Class<out ChooseNumberOfBuddyPresenter?> = ChooseNumberOfBuddyPresenter::class.java

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
    /**
     * The getter reads the binding on every access, so it works only once the binding has been
     * inflated.
     */
    private val mLinearLayout: LinearLayout
        get() = binding.buddyNumberChooserLinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is initialised only when the bundle carries IN_BUDDY_KEY; otherwise the
        // loop below reads presenter.numbers without this init step.
        if (savedInstanceState != null && savedInstanceState.containsKey(IN_BUDDY_KEY)) {
            val bundle = savedInstanceState.getBundle(IN_BUDDY_KEY)
            // A missing flag counts as false, so the bundle is then decoded as a non-SIP key.
            val isSipBuddy = savedInstanceState.containsKey(IS_SIP_BUDDY) &&
                    savedInstanceState.getBoolean(IS_SIP_BUDDY)
            val key: ChatParticipantKey = if (isSipBuddy) {
                ChatParticipantBundler.fromBundleSip(bundle)
            } else {
                ChatParticipantBundler.fromBundle(bundle)
            }
            if (!presenter.init(key, isSipBuddy)) {
                abortScreenCreation()
                Log.bug("ChooseNumberOfBuddyScreen", "init presenter failed")
            }
        }
        for (number in presenter.numbers) {
            val textView = View.inflate(activity,
                    R.layout.dialog_list_item, null) as TextView
            textView.text = number
            textView.onClick {
                val result = Bundle()
                val buddyKey = presenter.buddyKey
                // A key of any other type yields an empty bundle, so the result always contains
                // RESULT_BUDDY_KEY.
                val resultBuddyBundle = when (buddyKey) {
                    is XmppChatParticipantKey -> toBundle(buddyKey)
                    is SipChatParticipantKey -> toBundle(buddyKey)
                    else -> Bundle()
                }
                result.putBundle(RESULT_BUDDY_KEY, resultBuddyBundle)
                result.putString(RESULT_SELECTED_NUMBER, number)
                val numberForCall = ChooseNumberOfBuddyPresenter.getPhoneNumber(number, presenter.buddy)
                // The parcelable entry is left out when getPhoneNumber returns null, so readers
                // must treat RESULT_SELECTED_PHONE_NUMBER as optional.
                if (numberForCall != null) {
                    result.putParcelable(RESULT_SELECTED_PHONE_NUMBER, numberForCall)
                }
                publishResult(result)
                dismissScreenHolderDialog()
            }
            mLinearLayout.addView(textView)
            // Add the horizontal line after each item
            val dividerView = View(activity)
            val height = activity.resources.getDimensionPixelSize(R.dimen.divider_height)
            val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height)
            dividerView.setBackgroundColor(activity.getColor(R.color.primary_light))
            // A divider also follows the last row, so three numbers give six children in the
            // layout.
            mLinearLayout.addView(dividerView, layoutParams)
        }
    }

    /**
     * IN_BUDDY_KEY and IS_SIP_BUDDY are read from the creation bundle; the RESULT_ keys name the
     * entries written to the published result.
     */
    companion object {
        const val IN_BUDDY_KEY = "IN_BUDDY_KEY"
        const val IS_SIP_BUDDY = "IS_SIP_BUDDY"
        const val RESULT_BUDDY_KEY = "RESULT_BUDDY_KEY"
        const val RESULT_SELECTED_NUMBER = "RESULT_SELECTED_NUMBER"
        const val RESULT_SELECTED_PHONE_NUMBER = "RESULT_SELECTED_PHONE_NUMBER"
    }
}
