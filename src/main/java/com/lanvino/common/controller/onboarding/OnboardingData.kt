package com.lanvino.common.controller.onboarding

/** What the onboarding server answered. */
class OnboardingData {
    var provisioningUserName: String? = null
    var provisioningPassword: String? = null
    var phoneId: String? = null
    var isWipe = false
}
