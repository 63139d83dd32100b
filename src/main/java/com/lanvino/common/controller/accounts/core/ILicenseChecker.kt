package com.lanvino.common.controller.accounts.core

/** Asked before accounts register; read on each call. */
fun interface ILicenseChecker {
    fun isLicensed(): Boolean
}
