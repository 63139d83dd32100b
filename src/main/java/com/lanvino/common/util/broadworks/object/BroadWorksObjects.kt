/*
 * Typed XSI elements built on XsiObject. Each class fixes the element name the parser expects at
 * the root and the serializer writes. BroadWorksAnywhere keeps its locations as location children
 * under a locations child and edits them in place by phone number.
 */
package com.lanvino.common.util.broadworks.`object`

/** The BroadWorks Anywhere service: whether click-to-dial calls alert all locations, and the locations. */
class BroadWorksAnywhere : XsiObject("BroadWorksAnywhere") {
    /**
     * Reads true only for the exact text "true", so a missing child gives "" and false. Setting
     * creates the child if it is absent.
     */
    var alertAllLocations: Boolean
        get() = get("alertAllLocationsForClickToDialCalls") == "true"
        set(value) = set("alertAllLocationsForClickToDialCalls", value.toString())

    /**
     * Gathers from every locations child in document order; a location without a phoneNumber
     * contributes "".
     */
    val phoneNumbers: List<String>
        get() = all("locations").flatMap { it.all("location") }.map { it.get("phoneNumber") }

    fun addLocation(phoneNumber: String) {
        // Adds under the first locations child, creating it if missing. An existing entry with the
        // same number is not checked for.
        child("locations").children.add(XsiObject("location").apply { set("phoneNumber", phoneNumber); set("active", "true") })
    }

    fun changeLocation(phoneNumber: String, newPhoneNumber: String) {
        // Changes every matching location under the first locations child; when nothing matches,
        // nothing changes.
        child("locations").all("location").filter { it.get("phoneNumber") == phoneNumber }.forEach { it.set("phoneNumber", newPhoneNumber) }
    }

    fun removeLocation(phoneNumber: String) {
        // child() creates the locations child, so removing from an object without locations adds
        // an empty one.
        child("locations").children.removeAll { it.get("phoneNumber") == phoneNumber }
    }

    /**
     * Narrows the deep copy from XsiObject.clone to this type, so callers need no cast.
     */
    override fun clone() = super.clone() as BroadWorksAnywhere
}

/** A BroadWorks Anywhere location, active, at [phoneNumber]. */
class BroadWorksAnywhereLocation() : XsiObject("BroadWorksAnywhereLocation") {
    constructor(phoneNumber: String) : this() {
        set("phoneNumber", phoneNumber)
        set("active", "true")
    }
}

class Service : XsiObject("service")
class CallForwardingAlways : XsiObject("CallForwardingAlways")
class CallForwardingBusy : XsiObject("CallForwardingBusy")
class CallForwardingNoAnswer : XsiObject("CallForwardingNoAnswer")
class DoNotDisturb : XsiObject("DoNotDisturb")
class RemoteOffice : XsiObject("RemoteOffice")
class SimultaneousRingPersonal : XsiObject("SimultaneousRingPersonal")
class CallLogs : XsiObject("CallLogs")
class EnhancedCallLogs : XsiObject("EnhancedCallLogs")
class Enterprise : XsiObject("Enterprise")
class Personal : XsiObject("Personal")

/** The error a server answers with. */
class ErrorInfo : XsiObject("ErrorInfo") {
    /**
     * Both read "" when the server's error omits that element.
     */
    val summaryEnglish get() = get("summaryEnglish")
    val errorCode get() = get("errorCode")
}
