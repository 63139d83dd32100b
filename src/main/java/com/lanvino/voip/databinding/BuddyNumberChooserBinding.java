/*
 * Wraps the buddy_number_chooser layout, whose only bound view is its root LinearLayout, reachable
 * both through getRoot and as buddyNumberChooserLinearLayout.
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
 * Binding for the buddy_number_chooser layout.
 */
public final class BuddyNumberChooserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buddyNumberChooserLinearLayout;

  private BuddyNumberChooserBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buddyNumberChooserLinearLayout) {
    this.rootView = rootView;
    this.buddyNumberChooserLinearLayout = buddyNumberChooserLinearLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuddyNumberChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuddyNumberChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent so the root picks up its layout parameters, but attached only
    // when attachToParent is set. That case needs a non-null parent.
    View root = inflater.inflate(R.layout.buddy_number_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuddyNumberChooserBinding bind(@NonNull View rootView) {
    // The explicit check turns a null root into a NullPointerException with the message rootView
    // before the cast runs. A root of another class fails the cast with ClassCastException. Both
    // fields then hold the same object.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    LinearLayout buddyNumberChooserLinearLayout = (LinearLayout) rootView;
    return new BuddyNumberChooserBinding((LinearLayout) rootView, buddyNumberChooserLinearLayout);
  }
}
