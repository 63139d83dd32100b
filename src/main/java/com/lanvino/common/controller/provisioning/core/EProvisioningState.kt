/*
 * Provisioning's login state; LoggingIn lasts from logIn until the request answers.
 */
package com.lanvino.common.controller.provisioning.core

enum class EProvisioningState {
    LoggedOut, LoggingIn, LoggedIn
}
