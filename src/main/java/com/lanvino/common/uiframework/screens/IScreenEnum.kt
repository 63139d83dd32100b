package com.lanvino.common.uiframework.screens

/** A screen an activity can show: an enum entry and the name of its screen class, if it has one. */
interface IScreenEnum {
    val name: String
    val screenClassName: String?
}
