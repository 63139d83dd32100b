/*
 * GUI elements whose visibility GuiVisibilityStore can report as Hidden or Visible.
 */
package com.lanvino.common.controller.settings.gui

enum class EGuiElement : IGuiElement
{
    CallControlTransfer,
    CoBrandingLogo,
    EnableBiometricAuthentication,
    UsePushNotifications
}
