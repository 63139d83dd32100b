/*
 * SAX callbacks gather each element's text. At each element end, the trimmed text goes either to
 * wipe handling or to the subclass's onElement.
 */
package com.lanvino.common.controller.onboarding

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** Reads the text of each element of the server's answer into [data]; `<wipe>true</wipe>` asks to wipe. */
abstract class OnboardingResponseHandler(protected val data: OnboardingData) : DefaultHandler() {
    private val text = StringBuilder()

    protected abstract fun onElement(name: String, text: String)

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        // Clearing at each start keeps one element's text from running into the next.
        text.setLength(0)
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String) {
        val value = text.toString().trim()
        // toBoolean is true only for "true" in any letter case, so any other wipe text sets isWipe
        // false.
        if (qName == "wipe") data.isWipe = value.toBoolean() else onElement(qName, value)
    }
}
