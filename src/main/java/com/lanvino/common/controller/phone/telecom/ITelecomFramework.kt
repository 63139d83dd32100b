package com.lanvino.common.controller.phone.telecom

import com.lanvino.common.controller.phone.telecom.system.IBriaConnectionServiceListener

/** The system telecom integration: what the connection service hands its requests to. */
interface ITelecomFramework {
    val serviceListener: IBriaConnectionServiceListener
}
