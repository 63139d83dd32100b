/*
 * An open ListPreference subclass with no added behavior; @JvmOverloads gives it the (Context,
 * AttributeSet) constructor that XML inflation needs.
 */
package com.lanvino.voip.ui.main.settings.core

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

open class CpcListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs)
