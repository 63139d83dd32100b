package com.lanvino.common.util.device

/** The device the app runs on. */
class Device {
    enum class EModel { Mc40n0, Other }

    val model: EModel get() = EModel.entries.firstOrNull { it.name.equals(android.os.Build.MODEL, true) } ?: EModel.Other
}
