/*
 * A private error handler that logs any Throwable it receives under the ContactEditScreen tag.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.util.Log

private object UpdateViewsForPhoneNumberErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.fail("ContactEditScreen", error)
    }
}
