package com.lanvino.common.controller.settings.core.types

/** Names the stored type of a field, e.g. "STR", "INT", "ENUM<class name>". */
annotation class SettingTypeId(val value: String)
