package com.lanvino.voip.ui.main.settings.webview

import com.yalantis.ucrop.UCrop

/** An option of later uCrop versions (their key); the cropper of uCrop 2.2.0 keeps its own icon. */
fun UCrop.Options.setToolbarCropDrawable(drawable: Int) = optionBundle.putInt("com.yalantis.ucrop.UcropToolbarCropDrawable", drawable)
