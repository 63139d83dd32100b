package com.lanvino.common.controller.settings.core

/** Told when the settings owner (the provisioning user) changes. */
fun interface ISettingsOwnerObserver
{
    fun onOwnerChanged()
}
