package com.lanvino.voip.ui.main.dialer.starcodes

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.BriaGraph

/** The phone controller the star codes screen reads from. */
internal object StarCodesScreenPhoneController : () -> PhoneController {
    override fun invoke(): PhoneController = BriaGraph.phoneCtrl
}
