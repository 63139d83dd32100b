package com.lanvino.voip.composeui

/** The kind of device the compose screens lay out for. */
enum class DeviceType { Phone }
