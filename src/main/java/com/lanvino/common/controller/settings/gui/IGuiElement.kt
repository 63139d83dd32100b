/*
 * Common type for GUI elements whose visibility GuiVisibilityStore looks up.
 */
package com.lanvino.common.controller.settings.gui

interface IGuiElement
