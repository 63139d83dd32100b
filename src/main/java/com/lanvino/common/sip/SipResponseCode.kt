/*
 * Names the SIP status codes the app uses; each entry carries its numeric code, for example
 * SC_BUSY_HERE is 486.
 */
package com.lanvino.common.sip

/** SIP response status codes (RFC 3261). */
enum class SipResponseCode(val code: Int) {
    SC_PROGRESS(183), SC_OK(200), SC_MULTIPLE_CHOICES(300), SC_MOVED_TEMPORARILY(302), SC_BAD_REQUEST(400),
    SC_GONE(410), SC_BUSY_HERE(486), SC_REQUEST_TERMINATED(487), SC_BUSY_EVERYWHERE(600), SC_DECLINE(603)
}
