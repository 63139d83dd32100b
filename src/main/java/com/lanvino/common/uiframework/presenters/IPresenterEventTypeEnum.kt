package com.lanvino.common.uiframework.presenters

/** The type of a [PresenterEvent]: presenters list theirs in an enum. */
interface IPresenterEventTypeEnum
