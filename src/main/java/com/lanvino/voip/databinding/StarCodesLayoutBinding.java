/*
 * Wraps the star_codes_layout layout, whose only bound view is its root LinearLayout, available
 * from getRoot and as starCodesLinearLayout.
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
 * Binding for the star_codes_layout layout.
 */
public final class StarCodesLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout starCodesLinearLayout;

  private StarCodesLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout starCodesLinearLayout) {
    this.rootView = rootView;
    this.starCodesLinearLayout = starCodesLinearLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StarCodesLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StarCodesLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends its layout parameters to the inflated root, which joins the parent only if
    // attachToParent is true; a null parent in that case throws at addView.
    View root = inflater.inflate(R.layout.star_codes_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StarCodesLayoutBinding bind(@NonNull View rootView) {
    // A null root stops here with a NullPointerException whose message is rootView. Otherwise the
    // cast either yields the LinearLayout stored in both fields or throws ClassCastException for
    // another root class.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    LinearLayout starCodesLinearLayout = (LinearLayout) rootView;
    return new StarCodesLayoutBinding((LinearLayout) rootView, starCodesLinearLayout);
  }
}
