/*
 * A DialerPresenter that neither adds nor overrides anything.
 */
package com.lanvino.voip.ui.main.dialer

class AirtimeSharingDialerPresenter : DialerPresenter()
