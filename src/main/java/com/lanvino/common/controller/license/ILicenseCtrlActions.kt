/*
 * Tells whether the app is licensed; LicenseController implements it.
 */
package com.lanvino.common.controller.license

interface ILicenseCtrlActions {
    val isLicensed: Boolean
}
