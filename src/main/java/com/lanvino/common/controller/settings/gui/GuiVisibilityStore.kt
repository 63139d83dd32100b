package com.lanvino.common.controller.settings.gui

import com.lanvino.common.controller.settings.branding.EGuiVisibility

/** How the brand shows the GUI elements: those it hides are Hidden, the others Visible. */
class GuiVisibilityStore(private val hidden: Set<IGuiElement>) {
    fun getGuiVisibility(element: IGuiElement) = if (element in hidden) EGuiVisibility.Hidden else EGuiVisibility.Visible
}
