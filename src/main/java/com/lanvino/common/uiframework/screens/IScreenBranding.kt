package com.lanvino.common.uiframework.screens

/** Gives the screen a brand shows in place of [screen]. */
fun interface IScreenBranding {
    fun getBrandedScreen(screen: IScreenEnum): IScreenEnum
}
