package com.lanvino.common.controller.provisioning.core

/** Why the request [requestId] failed; [message] is shown to the user. */
class ProvisioningError(
    val requestId: Int,
    val error: EError,
    val reason: EReason = EReason.Other,
    var message: String? = null
) {
    enum class EError { ErrorContactingServer, ErrorProcessingResponse, ErrorFromServer }

    enum class EReason { NoNetwork, Unauthorized, SslException, Other }
}
