package com.lanvino.common.controller.onboarding

/** The answer to a registration with activation code: the provisioning `<username>` and `<password>`. */
class IpcoOnboardingHandler(data: OnboardingData) : OnboardingResponseHandler(data) {
    override fun onElement(name: String, text: String) {
        when (name) {
            "username" -> data.provisioningUserName = text
            "password" -> data.provisioningPassword = text
        }
    }
}
