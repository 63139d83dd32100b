/*
 * A SAX handler that fills the shared balance object. The constructor stamps the account id. Each
 * element start clears the buffer and character callbacks append to it, because text may come in
 * pieces.
 */
package com.lanvino.common.airtimesharing

import com.lanvino.common.controller.accounts.core.Account
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** Reads `<amount>` and `<currency>` of a balance reply into [data], for [account]. */
class AirTimeSharingDataHandler(private val data: AirTimeSharingData, account: Account) : DefaultHandler() {
    private val text = StringBuilder()

    init {
        data.accountId = account.id
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) = text.setLength(0)

    override fun characters(ch: CharArray, start: Int, length: Int) {
        text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // Only amount and currency are stored, both trimmed. Other element names are ignored, and
        // a repeated element overwrites the earlier value.
        when (qName) {
            "amount" -> data.amount = text.trim().toString()
            "currency" -> data.currency = text.trim().toString()
        }
    }
}
