/*
 * Formats contact names and builds labelled phone lists for BroadWorks and LDAP contacts.
 */
package com.lanvino.common.controller.contacts

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryDataItem
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.broadworks.`object`.BroadworksContact

/** Joins first and last names into the name shown. */
class CommonNameFormatter {
    /**
     * Blank parts are dropped: ("", "Smith") gives "Smith", and two blanks give "".
     */
    fun formatNameForDisplayAndSignifySortOrder(firstName: String, lastName: String) =
        listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
}

/** A phone number of a contact with its label. */
class PhoneNumberHolder {
    var type = ""
    var number = ""
}

/**
 * Empty numbers are skipped. The label is Android's localized text for the phone type, with "" as
 * the custom label.
 */
private fun phones(context: Context, vararg numbers: Pair<Int, String>) = numbers.filter { it.second.isNotEmpty() }.map {
    PhoneNumberHolder().apply { type = Phone.getTypeLabel(context.resources, it.first, "").toString(); number = it.second }
}

fun BroadworksContact.getPhones(context: Context, settings: Settings) =
    phones(context, Phone.TYPE_WORK to number, Phone.TYPE_MOBILE to mobile)

/**
 * The result keeps this order: work, company main, home, mobile.
 */
fun LdapDirectoryDataItem.getPhones(context: Context, settings: Settings) = phones(context,
    Phone.TYPE_WORK to businessPhoneNumber, Phone.TYPE_COMPANY_MAIN to officePhoneNumber,
    Phone.TYPE_HOME to homePhoneNumber, Phone.TYPE_MOBILE to mobile)
