/*
 * Turns an XSI XML string into a tree of XsiObject nodes under a typed root. Each public function
 * passes a fresh root of the wanted type to parse. parse checks that the first element has that
 * root's name, then reads recursively. Text is gathered per element, and every child element
 * becomes a plain XsiObject, so only the root keeps its subclass.
 */
package com.lanvino.common.util.broadworks.xml

import android.util.Xml
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.ErrorInfo
import com.lanvino.common.util.broadworks.`object`.Personal
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.common.util.broadworks.`object`.XsiObject
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** Reads XSI documents; a document whose root is not the expected one is an error. */
object XsiParser {
    /**
     * Reads the Services root generically, then gives each service's child list, the same list and
     * not a copy, to a typed Service. The service's own text is not carried over.
     */
    fun parseAvailableServices(xml: String) =
        parse(xml, XsiObject("Services")).all("service").mapTo(ArrayList()) { Service().apply { children = it.children } }

    fun parseBroadWorksAnywhere(xml: String) = parse(xml, BroadWorksAnywhere())
    fun parseBroadWorksAnywhereLocation(xml: String) = parse(xml, BroadWorksAnywhereLocation())
    fun parseCallForwardingAlways(xml: String) = parse(xml, CallForwardingAlways())
    fun parseCallForwardingBusy(xml: String) = parse(xml, CallForwardingBusy())
    fun parseCallForwardingNoAnswer(xml: String) = parse(xml, CallForwardingNoAnswer())
    fun parseDoNotDisturb(xml: String) = parse(xml, DoNotDisturb())
    fun parseRemoteOffice(xml: String) = parse(xml, RemoteOffice())
    fun parseSimultaneousRingPersonal(xml: String) = parse(xml, SimultaneousRingPersonal())
    fun parseBasicCallLogs(xml: String) = parse(xml, CallLogs())
    fun parseEnhancedCallLogs(xml: String) = parse(xml, EnhancedCallLogs())
    fun parsePersonal(xml: String) = parse(xml, Personal())
    fun parseEnterprise(xml: String) = parse(xml, Enterprise())
    fun parseErrorInfo(xml: String) = parse(xml, ErrorInfo())

    /**
     * Fills root in place and returns that same object.
     */
    private fun <T : XsiObject> parse(xml: String, root: T): T {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        // Skips the XML declaration and whitespace to reach the first tag.
        parser.nextTag()
        // Throws IllegalArgumentException on a mismatch, e.g. an ErrorInfo document passed to
        // parseDoNotDisturb.
        require(parser.name == root.name) { "Expected ${root.name}, got ${parser.name}" }
        read(parser, root)
        return root
    }

    /**
     * Starts just after the element's start tag and consumes events through its matching end tag.
     * Each nested start tag is read by a recursive call that consumes its own end tag, so the loop
     * stops only at this element's end.
     */
    private fun read(parser: XmlPullParser, element: XsiObject) {
        while (parser.next() != XmlPullParser.END_TAG) {
            when (parser.eventType) {
                // Text can arrive in several events, e.g. before and after a child element, so it
                // is appended rather than replaced.
                XmlPullParser.TEXT -> element.text += parser.text
                XmlPullParser.START_TAG -> element.children.add(XsiObject(parser.name).also { read(parser, it) })
            }
        }
        // Trimmed once all pieces are in, so indentation around child elements leaves a
        // container's text as "".
        element.text = element.text.trim()
    }
}
