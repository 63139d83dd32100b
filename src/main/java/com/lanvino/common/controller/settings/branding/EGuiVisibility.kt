/*
 * The two states a GUI element can be shown in: Visible or Hidden.
 */
package com.lanvino.common.controller.settings.branding

enum class EGuiVisibility
{
    Visible,
    Hidden
}
