/*
 * Writes an XsiObject tree as an XML string. The XSI namespace is bound as the default namespace,
 * so element names carry no prefix. Elements are written depth-first with their text before their
 * children.
 */
package com.lanvino.common.util.broadworks.xml

import android.util.Xml
import com.lanvino.common.util.broadworks.`object`.XsiObject
import org.xmlpull.v1.XmlSerializer
import java.io.StringWriter

/** Writes XSI documents, in the XSI namespace. */
object XsiSerializer {
    private const val XSI_NAMESPACE = "http://schema.broadsoft.com/xsi"

    fun serialize(obj: XsiObject): String {
        val out = StringWriter()
        Xml.newSerializer().apply {
            setOutput(out)
            startDocument("UTF-8", null)
            // Bound before the root tag, so the root carries the namespace declaration and every
            // element inherits it.
            setPrefix("", XSI_NAMESPACE)
            write(this, obj)
            endDocument()
        }
        return out.toString()
    }

    private fun write(serializer: XmlSerializer, element: XsiObject) {
        serializer.startTag(XSI_NAMESPACE, element.name)
        // Empty text writes nothing between the tags, so an element with no text and no children
        // comes out empty.
        if (element.text.isNotEmpty()) serializer.text(element.text)
        element.children.forEach { write(serializer, it) }
        serializer.endTag(XSI_NAMESPACE, element.name)
    }
}
