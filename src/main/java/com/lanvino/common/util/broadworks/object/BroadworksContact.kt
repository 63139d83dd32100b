package com.lanvino.common.util.broadworks.`object`

/** An entry of the BroadWorks enterprise directory. */
data class BroadworksContact(val firstName: String, val lastName: String, val number: String = "", val mobile: String = "")
