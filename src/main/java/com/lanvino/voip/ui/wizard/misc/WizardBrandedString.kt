/*
 * Chooses the wizard's top description text from the running brand, checking the brand groups in
 * order so the first match wins.
 */
package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

object WizardBrandedString {

    fun getTopDesc(context: Context): String {
        return if (Utils.Brands.isBrand(context, "BriaEnterprise")
                || Utils.Brands.isBrand(context, "Cymbus")
                || Utils.Brands.isBrand(context, "BriaStretto-Beta")
                || Utils.Brands.isBrand(context, "BriaStretto")) {
            context.getString(R.string.wizard_desc1)
        } else if (Utils.Brands.isBrand(context, "Bria")
                || Utils.Brands.isBrand(context, "Bria-Alpha")) {
            context.getString(R.string.wizard_desc2)
        } else if (Utils.Brands.isBriaMobile(context)) {
            context.getString(R.string.wizard_desc3)
        } else {
            context.getString(R.string.wizard_desc4)
        }
    }
}
