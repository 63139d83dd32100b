/*
 * Binds the activity_splash layout's views to typed fields. inflate builds the layout and passes
 * its root to bind, which looks up each of the five required children by id. The binding is built
 * only when all five are found. The first missing child stops the lookup and throws a
 * NullPointerException naming its resource. The root is cast to LinearLayout, so a root of another
 * view type throws ClassCastException.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.common.R;

/**
 * Binding for the activity_splash layout.
 */
public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activitySplashNamePrimary;

  @NonNull
  public final LinearLayout splashNameContainerBottom;

  @NonNull
  public final LinearLayout splashNameContainerTop;

  @NonNull
  public final ProgressBar splashProgressBarControllers;

  @NonNull
  public final TextView splashProgressTitle;

  private ActivitySplashBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activitySplashNamePrimary, @NonNull LinearLayout splashNameContainerBottom,
      @NonNull LinearLayout splashNameContainerTop,
      @NonNull ProgressBar splashProgressBarControllers, @NonNull TextView splashProgressTitle) {
    this.rootView = rootView;
    this.activitySplashNamePrimary = activitySplashNamePrimary;
    this.splashNameContainerBottom = splashNameContainerBottom;
    this.splashNameContainerTop = splashNameContainerTop;
    this.splashProgressBarControllers = splashProgressBarControllers;
    this.splashProgressTitle = splashProgressTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the layout parameters declared on the root element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching and then added by hand, so root is the inflated
    // layout itself rather than the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block on the first missing view leaves id holding that view's
    // id, which the message below uses.
    missingId: {
      id = R.id.activity_splash_name_primary;
      TextView activitySplashNamePrimary = ViewBindings.findChildViewById(rootView, id);
      if (activitySplashNamePrimary == null) {
        break missingId;
      }

      id = R.id.splash_name_container_bottom;
      LinearLayout splashNameContainerBottom = ViewBindings.findChildViewById(rootView, id);
      if (splashNameContainerBottom == null) {
        break missingId;
      }

      id = R.id.splash_name_container_top;
      LinearLayout splashNameContainerTop = ViewBindings.findChildViewById(rootView, id);
      if (splashNameContainerTop == null) {
        break missingId;
      }

      id = R.id.splash_progress_bar_controllers;
      ProgressBar splashProgressBarControllers = ViewBindings.findChildViewById(rootView, id);
      if (splashProgressBarControllers == null) {
        break missingId;
      }

      id = R.id.splash_progress_title;
      TextView splashProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (splashProgressTitle == null) {
        break missingId;
      }

      // Reached only when every lookup found its view.
      return new ActivitySplashBinding((LinearLayout) rootView, activitySplashNamePrimary,
          splashNameContainerBottom, splashNameContainerTop, splashProgressBarControllers,
          splashProgressTitle);
    }
    // getResourceName gives the package:type/entry form, e.g.
    // com.lanvino.common:id/splash_progress_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
