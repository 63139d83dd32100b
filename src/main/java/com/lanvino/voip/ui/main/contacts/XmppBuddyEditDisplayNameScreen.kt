/*
 * Lets the user rename an XMPP roster buddy. The screen has no presenter and ignores presenter
 * events. onCreate resolves the buddy from KEY, fills the input with its current display name, and
 * the OK button renames the buddy with the trimmed input and then goes back.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** XMPP_BUDDY_EDIT_DISPLAY_NAME: renames the roster buddy its arguments name ([KEY]) on its account's roster. */
class XmppBuddyEditDisplayNameScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {
    override fun getPresenterClass(): Class<out AbstractPresenter>? = null

    override fun getTitle(): String = getString(R.string.tDisplayName)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding =
        inflater.inflate(R.layout.xmpp_buddy_edit_display_name, null).let { root -> ViewBinding { root } }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        // If the arguments are missing, KEY is missing, or the key finds no XmppBuddy, creation is
        // aborted and none of the views below are set up.
        val buddy = args?.getString(KEY)?.let(BriaGraph.xmppBuddies::getBuddyByNewKey) as? XmppBuddy ?: return abortScreenCreation()
        val input = binding.root.findViewById<EditText>(R.id.xmpp_buddy_edit_display_name_input)
        input.setText(buddy.formattedNames.nameForDisplay)
        binding.root.findViewById<android.view.View>(R.id.xmpp_buddy_edit_display_name_ok).onClick {
            // The buddy was captured in onCreate; the input is trimmed, so an input of only spaces
            // is passed as an empty string.
            BriaGraph.xmppBuddies.rename(buddy, input.text.toString().trim())
            flow().goBack()
        }
    }

    companion object {
        const val KEY = "XmppBuddyEditDisplayNameScreen.KEY"
    }
}
