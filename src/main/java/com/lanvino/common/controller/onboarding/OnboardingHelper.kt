/*
 * Builds the XML body sent to the onboarding server, with fixed element names and values escaped
 * for XML.
 */
package com.lanvino.common.controller.onboarding

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

object OnboardingHelper {
    /** The XML body of a registration or refresh request ([type] by its name). */
    @JvmStatic
    fun generateXmlForRequest(context: Context, settings: Settings, username: String, pushToken: String, password: String, type: Enum<*>): String {
        // linkedMapOf keeps insertion order, so the elements come out in this order, and a missing
        // activation code becomes an empty element.
        val fields = linkedMapOf(
            "username" to username,
            "password" to password,
            "pushToken" to pushToken,
            "activationCode" to settings.getStr(ESetting.ActivationCode).orEmpty(),
            "application" to context.packageName,
            "platform" to "android"
        )
        return buildString {
            // A constant named Refresh gives type="refresh".
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<request type=\"").append(type.name.lowercase()).append("\">\n")
            // htmlEncode escapes characters such as < and &, so a password containing them cannot
            // break the document.
            fields.forEach { (name, value) -> append("<$name>").append(TextUtils.htmlEncode(value)).append("</$name>\n") }
            append("</request>\n")
        }
    }
}
