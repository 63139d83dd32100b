package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/** The presenter of a wizard page that asks the user for a permission. */
internal abstract class AbstractPermissionPresenter : AbstractPresenter()
