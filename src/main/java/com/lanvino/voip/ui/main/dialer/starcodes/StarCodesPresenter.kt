package com.lanvino.voip.ui.main.dialer.starcodes

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class StarCodesPresenter : AbstractPresenter() {
    /** A code the user can pick: dialled, or sent as tones (DTMF) into the call. */
    class StarCode(val command: String, val description: String, val isDtmf: Boolean)

    companion object {
        /**
         * The brand's star codes, from R.array.star_codes entries "command|description" or
         * "command|description|dtmf"; null when the brand has none.
         */
        @Suppress("UNUSED_PARAMETER")
        fun getStarCodes(phoneController: PhoneController): List<StarCode>? =
            BriaGraph.application.resources.getStringArray(R.array.star_codes).map {
                val parts = it.split('|')
                StarCode(parts[0], parts[1], parts.getOrNull(2) == "dtmf")
            }.takeIf { it.isNotEmpty() }
    }
}
