/*
 * Explains why the phone-state permission is needed, requests it when OK is pressed, and handles
 * the answer in onRequestPermissionsResult. A result counts only when it carries this screen's
 * request code and presenter.permissionPresented() returns true. A grant notifies
 * PhoneStatePermissionObservable and may register the onboarding device. After that the wizard
 * moves on, whether the permission was granted or denied.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.PhoneStatePresenter

/** Asks for READ_PHONE_STATE; a grant registers the onboarding device when device registration is on. Skip shows in debug builds. */
internal class PhoneStateScreen : AbstractScreen<PhoneStatePresenter, ViewBinding>() {
    override fun getPresenterClass() = PhoneStatePresenter::class.java

    override fun getTitle(): String = getString(R.string.tWizardPhone)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(inflater.context).apply {
            text = LocalString.getBrandedString(inflater.context, getString(R.string.tWizardPhoneDesc))
        })
        root.addView(Button(inflater.context).apply {
            setText(R.string.tOk)
            onClick {
                // storeRequestPermission runs first, before the system dialog can return a result.
                presenter.storeRequestPermission()
                requestPermission(Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE, getString(R.string.tPermReadPhoneState))
            }
        })
        root.addView(Button(inflater.context).apply {
            setText(R.string.tSkip)
            // The button is gone rather than invisible, so it takes no space. Without it, a
            // non-debug run can only continue through the permission answer.
            visibility = if (presenter.isDebugMode) View.VISIBLE else View.GONE
            onClick { coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT) }
        })
        return ViewBinding { root }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // super runs before the early return, so the base class sees every result, including those
        // with other request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_PHONE_STATE || !presenter.permissionPresented()) return
        // An empty grantResults array, as when the request is cancelled, gives null and so counts
        // as denied.
        presenter.denied = grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED
        if (!presenter.denied) {
            PhoneStatePermissionObservable.setNewValue(true)
            // Registration also needs FeatureDeviceRegistration to be on. A denial skips both this
            // step and the observable update.
            if (BriaGraph.settings.getBool(ESetting.FeatureDeviceRegistration)) presenter.registerOnboardingDevice()
        }
        // This line is reached on a grant and on a denial alike.
        coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
    }

    private companion object {
        const val REQUEST_PHONE_STATE = 4202
    }
}
