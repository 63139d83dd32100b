package com.lanvino.common.airtimesharing

/** An account's balance as the server reports it. */
class AirTimeSharingData {
    var accountId = -1
    var amount = ""
    var currency = ""
}
