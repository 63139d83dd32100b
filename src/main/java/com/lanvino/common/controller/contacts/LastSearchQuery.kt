package com.lanvino.common.controller.contacts

import unnamed.SourceQuery

data class LastSearchQuery(val source: SourceQuery, val value: String)
