package com.lanvino.common.util

/** An error to show the user. */
class BriaError(val description: String)
