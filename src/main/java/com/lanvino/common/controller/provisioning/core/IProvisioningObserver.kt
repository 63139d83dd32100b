/*
 * Provisioning calls onProvisioningStateChanged only when loginState actually changes.
 */
package com.lanvino.common.controller.provisioning.core

interface IProvisioningObserver {
    fun onProvisioningStateChanged()
    fun onProvisioningError(error: ProvisioningError)
}
