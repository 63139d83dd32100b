package com.lanvino.common.uiframework.presenters

/** Base of the presenters written in Kotlin. */
abstract class AbstractKotlinPresenter : AbstractPresenter()
