package com.lanvino.common.controller.phone

/** A call being dialled: where in the app it was started, and whether it joins a collaboration conference. */
class DialData(val sourcePath: String, val isVccs: Boolean = false)
