/*
 * Ties the voice_mail_screen layout to code. The layout's root LinearLayout is also its only bound
 * view, so both fields of a binding point at the same container.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * Binding for the voice_mail_screen layout.
 */
public final class VoiceMailScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout voicemailDetailsScreenLlContainer;

  private VoiceMailScreenBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout voicemailDetailsScreenLlContainer) {
    this.rootView = rootView;
    this.voicemailDetailsScreenLlContainer = voicemailDetailsScreenLlContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoiceMailScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceMailScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the root take its layout parameters from parent.
    // Attaching is done afterwards with addView, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.voice_mail_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceMailScreenBinding bind(@NonNull View rootView) {
    // The annotation does not stop a null at runtime, so a null root fails here with the message
    // "rootView" rather than at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root itself is the container; a layout whose root is not a LinearLayout fails this cast
    // with ClassCastException.
    LinearLayout voicemailDetailsScreenLlContainer = (LinearLayout) rootView;
    return new VoiceMailScreenBinding((LinearLayout) rootView, voicemailDetailsScreenLlContainer);
  }
}
