package com.lanvino.common.controller.onboarding

/** The answer to a device registration: the device's `<phoneId>`. */
class AiratelOnboardingHandler(data: OnboardingData) : OnboardingResponseHandler(data) {
    override fun onElement(name: String, text: String) {
        if (name == "phoneId") data.phoneId = text
    }
}
