/*
 * A search's text, together with the source it was made from.
 */
package com.lanvino.common.controller.contacts

data class LastSearchQuery(val source: SourceQuery, val value: String)
