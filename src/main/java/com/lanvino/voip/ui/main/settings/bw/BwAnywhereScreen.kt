/*
 * Shows an editable list of phone numbers and an on/off switch, with the presenter holding both
 * and the screen reading them back through updateUI. Each click on an item, its remove control or
 * the add button packs its arguments into a Bundle, and a dialog opens half a second later;
 * createDialog unpacks that Bundle, and the dialog's OK handler calls a presenter method and then
 * refreshes the view. The presenter can also ask for a refresh through UPDATE_UI events, which
 * arrive only while the screen is subscribed between onStart and onStop. On a fresh start the
 * presenter is seeded with a clone of the module's object; after a restore the saved-state key
 * stops that reseeding.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.content.Context.INPUT_METHOD_SERVICE
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.R
import com.lanvino.voip.databinding.BwAnywhereLayoutBinding
import java.io.Serializable

class BwAnywhereScreen : AbstractScreen<BwAnywherePresenter, BwAnywhereLayoutBinding>() {
    /**
     * Serializable so the item can travel in the dialog Bundle and be rebuilt by createDialog.
     */
    data class BwAnywhereAdapterItem(val phoneNumber : String = "") : Serializable

    /**
     * Passed through the Bundle under KEY_MODE, it tells the PHONE_ITEM_DIALOG OK handler whether
     * to create a new entry or replace an existing one.
     */
    enum class MODE { ADD, EDIT }

    private lateinit var mAdapter: BwAnywhereAdapter
    private lateinit var mLayoutManager: PatchedLinearLayoutManager
    /**
     * Only whether this key is present matters: onSaveState writes it, and onCreate then skips
     * reseeding the presenter so edits made before a restore are kept.
     */
    private val BW_SAVED_KEY = "BW_SAVED_KEY"
    /**
     * Read from the graph on each access; when it is null, or has no Anywhere object, the
     * presenter is not seeded.
     */
    private val broadworksModule: BroadworksModule?
        get() =  BriaGraph.broadWorksModule

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): BwAnywhereLayoutBinding = BwAnywhereLayoutBinding.inflate(inflater)

    override fun getTitle(): String? = getString(R.string.t_broadworks_anywhere)

    override fun getPresenterClass(): Class<out BwAnywherePresenter?>? = BwAnywherePresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
        // The safe cast turns event types from other enums into null, and those fall through to
        // the empty branch.
        when (event.type  as? BwAnywherePresenter.Events){
            BwAnywherePresenter.Events.UPDATE_UI -> updateUI()
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mLayoutManager = PatchedLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        binding.bwAnywhereRecycler.run {
            layoutManager = mLayoutManager
            // The adapter calls back into this screen for item and remove clicks, and each
            // callback opens a dialog.
            mAdapter = BwAnywhereAdapter(this@BwAnywhereScreen::onItemClicked, this@BwAnywhereScreen::onRemoveItemClicked)
            mAdapter.setData(presenter.data())
            adapter= mAdapter
        }
        if (savedInstanceState == null || !savedInstanceState.containsKey(BW_SAVED_KEY)) {
            // Before the Anywhere data has loaded the list starts empty. The clone keeps
            // later edits off the module's object until the presenter applies them.
            broadworksModule?.broadWorksAnywhere?.let { presenter.setNewTemp(it.clone()) }
        }
        // Runs after any seeding so that the switch and list show the seeded values and not only
        // what setData got earlier.
        updateUI()
    }

    /**
     * Defers showDialog by 500 ms; createDialog reads the bundle back when it builds the dialog
     * for this id.
     */
    private fun fireDialog( id: Int=0, bundle: Bundle?){
        post({
            showDialog(id, bundle)
        },500)
    }

    /**
     * The clicked item is sent along so the dialog can prefill it and the presenter knows which
     * entry to replace.
     */
    private fun onItemClicked(item: BwAnywhereAdapterItem) {
        Bundle().apply{
            putSerializable(KEY_ANYWHERE_ITEM, item)
            putSerializable(KEY_MODE, MODE.EDIT)
        }.also {
            fireDialog(PHONE_ITEM_DIALOG, it)
        }
    }

    private fun onRemoveItemClicked(item: BwAnywhereAdapterItem) {
        Bundle().apply{
            putSerializable(KEY_ANYWHERE_ITEM, item)
        }.also {
            fireDialog(REMOVE_ITEM_DIALOG, it)
        }
    }

    /**
     * Subscribing here pairs with unsubscribing in onStop, so presenter events reach the view only
     * while it is started.
     */
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        binding.bwAnywhereEnabledContainer.onClick {
            // The whole row acts as the toggle: the switch is flipped locally first and its new
            // state is then pushed to the presenter.
            binding.alertAllCallsIdSwitch.isChecked = !binding.alertAllCallsIdSwitch.isChecked
            presenter.setAnywhereEnabled(binding.alertAllCallsIdSwitch.isChecked)
        }
        binding.bwAnywhereAddButton.onClick {
            Bundle().apply{
                putSerializable(KEY_MODE, MODE.ADD)
            }.also {
                fireDialog( PHONE_ITEM_DIALOG, it)
            }
        }
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)

        presenter.unsubscribe(this)
    }

    override fun createDialog(id: Int, params: Bundle?): android.app.Dialog? {
        when (id) {
            PHONE_ITEM_DIALOG -> {
                // API 33 and up use the typed getSerializable; older versions cast the untyped
                // result. A missing key gives null, so in ADD mode the field starts empty.
                var number = (if (SDK_INT >= 33) params?.getSerializable(KEY_ANYWHERE_ITEM, BwAnywhereAdapterItem::class.java) else params?.getSerializable(KEY_ANYWHERE_ITEM))as? BwAnywhereAdapterItem
                var mode = (if (SDK_INT >= 33) params?.getSerializable(KEY_MODE, MODE::class.java) else params?.getSerializable(KEY_MODE)) as? MODE

                val phoneNumbInput = EditText(activity).apply{
                    inputType = InputType.TYPE_CLASS_PHONE
                    setText(number?.phoneNumber)
                    // Focus is requested at once, but the keyboard itself is shown 250 ms later by
                    // showKeyboard.
                    showKeyboard(this)
                }
                return AlertDialog.Builder(activity)
                    .apply {
                        setView(phoneNumbInput)
                        setNegativeButton(R.string.tCancel, null)
                        setPositiveButton(R.string.tOk) { _, _ ->
                            val phoneNumber = phoneNumbInput.text.toString().trim()
                            if (phoneNumber.isEmpty()){
                                toastShort(R.string.tInvalidEmptyPhoneNumber)
                                dismissDialog(id)
                                return@setPositiveButton
                            }
                            if (!isValidPhone(phoneNumber)){
                                toastShort(R.string.tInvalidPhoneNumberInput)
                                dismissDialog(id)
                                return@setPositiveButton
                            }
                            when (mode) {
                                MODE.ADD -> {
                                    // Input is compared to the list as the exact trimmed string,
                                    // so "+15550100" and "15550100" count as different numbers.
                                    if (!isAlreadyInUI(phoneNumber))
                                    {
                                        presenter.createAnywhereLocationItem(phoneNumber)
                                        updateUI()
                                    }else{
                                        toastShort("${getString(R.string.t_invalid_number)} $phoneNumber")
                                    }
                                }
                                MODE.EDIT -> {
                                    // In EDIT mode the item comes from onItemClicked; OK on
                                    // unchanged text only closes the dialog and leaves the
                                    // presenter untouched.
                                    if (number!!.phoneNumber == phoneNumber ) {
                                        // phoneNumber hasn't changed, nothing to do
                                        dismissDialog(id)
                                        return@setPositiveButton
                                    }
                                    if (!isAlreadyInUI(phoneNumber))
                                    {
                                        presenter.modifyAnywhereItem(number, phoneNumber)
                                        updateUI()
                                    }else{
                                        toastShort("${getString(R.string.t_invalid_number)} $phoneNumber")
                                    }
                                }
                                else ->  throw NotImplementedError()
                            }
                        }
                    }.setCancelable(false)
                    .create()
            }
            REMOVE_ITEM_DIALOG -> {
                val bwItem = (if (SDK_INT >= 33) params?.getSerializable(KEY_ANYWHERE_ITEM, BwAnywhereAdapterItem::class.java) else params?.getSerializable(KEY_ANYWHERE_ITEM)) as? BwAnywhereAdapterItem

                return AlertDialog.Builder(activity)
                    .apply {
                        setMessage("${getString(R.string.tChatRoomRemove)} ${bwItem?.phoneNumber}?")
                        setNegativeButton(R.string.tNo, null)
                        // The removed item is the one packed by onRemoveItemClicked, and the list
                        // is redrawn right after the presenter drops it.
                        setPositiveButton(R.string.tYes) { _, _ ->
                            presenter.removeAnywhereLocationItem(bwItem)
                            updateUI()
                        }
                    }.setCancelable(false)
                    .create()
            }
        }
        // Ids other than the two dialog ids here are handed to the base class.
        return super.createDialog(id, params)
    }

    private fun isAlreadyInUI(input: String): Boolean {
        return presenter.data().any { it.phoneNumber  == input }
    }

    /**
     * Called after every presenter change made from a dialog and on each UPDATE_UI event, so the
     * view always reflects the presenter's current values.
     */
    private fun updateUI() {
        binding.alertAllCallsIdSwitch.isChecked = presenter.isAnywhereEnabled
        mAdapter.setData(presenter.data())
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        post({
            // Showing the keyboard uses the activity's InputMethodManager, with flags 0.
            val inputMethodManager: InputMethodManager = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, 0)
        }, 250)
    }

    override fun onSaveState(state: Bundle) {
        super.onSaveState(state)
        // The value 0 is ignored; onCreate only checks whether the key exists.
        state.putInt(BW_SAVED_KEY, 0)
    }

    /**
     * Characters other than digits, "-" and one leading "+" fail the second check, so "(555) 0100"
     * or "555.0100" is rejected.
     */
    fun isValidPhone(input: String) : Boolean {
        // A single leading "+" is dropped and each "-" becomes digits, so dashes are allowed
        // anywhere; for example "+1-555-0100" becomes "10005550000100" and passes. An input with
        // no digit, such as "+" or "--", does not pass.
        return input.any { it in '0'..'9' } && input.removePrefix("+").replace("-", "000").all{it in '0'..'9'}
    }

    companion object {
        const val TAG = "BwAnywhereScreen"
        private const val KEY_ANYWHERE_ITEM = "KEY_ANYWHERE_ITEM"
        private const val KEY_MODE = "KEY_MODE"
        /**
         * createDialog matches on these two ids, and the click handlers pass them to fireDialog.
         */
        private const val PHONE_ITEM_DIALOG = 10485812
        private const val REMOVE_ITEM_DIALOG = 10485813
    }
}
