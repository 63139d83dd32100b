/*
 * Binds the compose_screen_holder layout, whose root is itself a ComposeView. bind therefore does
 * no child lookup, and getRoot and composeHolder refer to the same view. inflate builds the layout
 * and optionally adds it to a parent before binding.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

/**
 * Binding for the compose_screen_holder layout.
 */
public final class ComposeScreenHolderBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeHolder;

  private ComposeScreenHolderBinding(@NonNull ComposeView rootView,
      @NonNull ComposeView composeHolder) {
    this.rootView = rootView;
    this.composeHolder = composeHolder;
  }

  @Override
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static ComposeScreenHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComposeScreenHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so parent must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.compose_screen_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComposeScreenHolderBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so a null root is rejected explicitly here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root of any other type throws ClassCastException.
    ComposeView composeHolder = (ComposeView) rootView;
    return new ComposeScreenHolderBinding((ComposeView) rootView, composeHolder);
  }
}
