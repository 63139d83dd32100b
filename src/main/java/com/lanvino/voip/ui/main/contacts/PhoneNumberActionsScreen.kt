/*
 * Builds its list of actions in code, one TextView row each, with no presenter. The call row calls
 * a single number directly, opens the number chooser dialog when a roster buddy has several, and
 * otherwise shows an error. The chooser's answer comes back through onNewMessage and is called the
 * same way. A message row, leading to the conversation screen, is added only when the arguments
 * carry buddy ids.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.databinding.BuddyNumberChooserBinding
import com.lanvino.voip.ui.main.im.ConvPresenter
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * PHONE_ACTION_SELECT: the actions for the number its caller passes ([KEY_NUMBER]), or for the numbers of the roster
 * buddy it names ([XmppBuddyDisplayPresenter.KEY]), several of which go through the number chooser: a call, and a
 * message when the caller names the conversation ([ConvPresenter.EXTRA_BUDDY_IDS]).
 */
class PhoneNumberActionsScreen : AbstractScreen<AbstractPresenter, BuddyNumberChooserBinding>() {
    /**
     * Passed as the display name of each call; empty when the arguments give none.
     */
    private var name = ""

    override fun getPresenterClass(): Class<out AbstractPresenter>? = null

    override fun getTitle(): String? = null

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = BuddyNumberChooserBinding.inflate(inflater)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        name = args?.getString(KEY_NAME).orEmpty()
        val buddy = args?.getString(XmppBuddyDisplayPresenter.KEY)?.let(BriaGraph.xmppBuddies::getBuddyByNewKey) as? XmppBuddy
        // A number in the arguments wins over the buddy's list. For example, KEY_NUMBER "100" with
        // a buddy that has two numbers gives ["100"]. With neither, the list is empty.
        val numbers = args?.getString(KEY_NUMBER)?.let(::listOf) ?: buddy?.vCard?.phoneList?.map { it.number }.orEmpty()
        // One number gives the call label with that number; zero or several give the generic call
        // text.
        addAction(if (numbers.size == 1) activity.getString(R.string.tCallNumber, numbers[0]) else getString(R.string.tChatRoomCall)) {
            when {
                numbers.size == 1 -> call(numbers[0])
                // Several numbers without a buddy, or no numbers at all, fall through to the error
                // toast.
                buddy != null && numbers.size > 1 -> showDialog(CHOOSER_DIALOG_ID, Bundle().apply {
                    putBundle(ChooseNumberOfBuddyScreen.IN_BUDDY_KEY, toBundle(buddy.key))
                })
                else -> toastLong(R.string.tInvalidEmptyPhoneNumber)
            }
        }
        args?.getStringArrayList(ConvPresenter.EXTRA_BUDDY_IDS)?.let { buddyIds ->
            addAction(getString(R.string.tChatRoomMessage)) {
                // The holding dialog closes before the conversation opens.
                dismissScreenHolderDialog()
                coordinator.flow(Bundle().apply { putStringArrayList(ConvPresenter.EXTRA_BUDDY_IDS, buddyIds) }).goTo(EMainScreenList.CONVERSATION)
            }
        }
    }

    private fun addAction(text: String, action: () -> Unit) {
        // Each action is a fresh row inflated from dialog_list_item, appended in the order
        // addAction is called.
        val item = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
        item.text = text
        item.onClick { action() }
        binding.buddyNumberChooserLinearLayout.addView(item)
    }

    /** Calls [number] through the primary account; a failure is told and the actions stay. */
    private fun call(number: String) {
        if (BriaGraph.phoneCtrl.call(number, null, name, "contacts")) dismissScreenHolderDialog()
        else toastLong(R.string.tNoActiveAccount)
    }

    /**
     * Any other id goes to the base class. The chooser screen receives the buddy key bundle built
     * in the call action.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? =
        if (which == CHOOSER_DIALOG_ID) ScreenHolderDialog.builder(activity).screen(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY).bundle(data).build()
        else super.createDialog(which, data)

    /** The chooser's number is called. */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        // Messages without a selected number are ignored.
        message.getString(ChooseNumberOfBuddyScreen.RESULT_SELECTED_NUMBER)?.let(::call)
    }

    companion object {
        const val KEY_NUMBER = "PhoneNumberActionsScreen.NUMBER"
        const val KEY_NAME = "PhoneNumberActionsScreen.NAME"
        /**
         * Matched in createDialog to build the chooser.
         */
        private const val CHOOSER_DIALOG_ID = 1
    }
}
