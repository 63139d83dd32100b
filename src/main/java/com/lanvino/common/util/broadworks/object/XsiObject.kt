package com.lanvino.common.util.broadworks.`object`

/** An element of an XSI document: its name, its text and its child elements in document order. */
open class XsiObject(val name: String) : Cloneable {
    var text = ""
    var children = mutableListOf<XsiObject>()

    /** The text of the first child named [child]; "" when there is none. */
    fun get(child: String) = children.firstOrNull { it.name == child }?.text ?: ""

    fun set(child: String, value: String) {
        child(child).text = value
    }

    /** The first child named [name], added when there is none. */
    fun child(name: String) = children.firstOrNull { it.name == name } ?: XsiObject(name).also { children.add(it) }

    fun all(child: String) = children.filter { it.name == child }

    public override fun clone(): XsiObject =
        (super.clone() as XsiObject).also { copy -> copy.children = children.mapTo(mutableListOf()) { it.clone() } }
}
