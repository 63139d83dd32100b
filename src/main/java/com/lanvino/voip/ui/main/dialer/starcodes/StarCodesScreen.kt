/*
 * Lists star codes as tappable rows. onCreate asks StarCodesPresenter for the codes through a
 * lazily built phone controller and adds a text row and a divider for each. A tap publishes that
 * code's command and DTMF flag as the result bundle. Presenter events are ignored and the title is
 * null.
 */
package com.lanvino.voip.ui.main.dialer.starcodes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.StarCodesLayoutBinding

class StarCodesScreen : AbstractScreen<StarCodesPresenter, StarCodesLayoutBinding>() {
    /**
     * Built on first access, which is the getStarCodes call in onCreate.
     */
    private val phoneController: PhoneController by lazy { StarCodesScreenPhoneController() }

    override fun getPresenterClass(): Class<out StarCodesPresenter> = StarCodesPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun getTitle(): String? = null

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): StarCodesLayoutBinding {
        return StarCodesLayoutBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null list adds nothing; otherwise rows and dividers alternate, so a divider also
        // follows the last row.
        StarCodesPresenter.getStarCodes(phoneController)?.forEach { starCode ->
            val child = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
            child.text = starCode.description
            child.setOnClickListener {
                val args = Bundle()
                args.putString("RESULT_SELECTED_STAR_CODE", starCode.command)
                args.putBoolean("RESULT_SELECTED_IS_DTMF", starCode.isDtmf)
                publishResult(args)
            }
            binding.starCodesLinearLayout.addView(child)

            val divider = View(activity)
            // The divider height comes from the divider_height dimension, already converted to
            // pixels.
            val height = activity.resources.getDimensionPixelSize(R.dimen.divider_height)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
            divider.setBackgroundColor(activity.getColor(R.color.primary_light))
            binding.starCodesLinearLayout.addView(divider, layoutParams)
        }
    }
}
