/*
 * Binds the onboarding_web_view_screen layout, whose FrameLayout root holds a progress bar and a
 * BraceWebView. inflate builds the layout and hands its root to bind. bind looks up both children
 * by id and builds the binding only when both exist. Otherwise it throws a NullPointerException
 * naming the first missing id.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.common.R;
import com.lanvino.common.ui.webview.BraceWebView;

/**
 * Binding for the onboarding_web_view_screen layout.
 */
public final class OnboardingWebViewScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar onboardingWebViewScreenProgressBar;

  @NonNull
  public final BraceWebView onboardingWebViewScreenWebView;

  private OnboardingWebViewScreenBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar onboardingWebViewScreenProgressBar,
      @NonNull BraceWebView onboardingWebViewScreenWebView) {
    this.rootView = rootView;
    this.onboardingWebViewScreenProgressBar = onboardingWebViewScreenProgressBar;
    this.onboardingWebViewScreenWebView = onboardingWebViewScreenWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingWebViewScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's declared layout parameters are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingWebViewScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so root is the layout itself. parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.onboarding_web_view_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingWebViewScreenBinding bind(@NonNull View rootView) {
    int id;
    // The first missing view breaks out of this block with id still set to it.
    missingId: {
      id = R.id.onboarding_web_view_screen_progress_bar;
      ProgressBar onboardingWebViewScreenProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (onboardingWebViewScreenProgressBar == null) {
        break missingId;
      }

      id = R.id.onboarding_web_view_screen_web_view;
      BraceWebView onboardingWebViewScreenWebView = ViewBindings.findChildViewById(rootView, id);
      if (onboardingWebViewScreenWebView == null) {
        break missingId;
      }

      // Reached only when both views were found. A root that is not a FrameLayout throws
      // ClassCastException here.
      return new OnboardingWebViewScreenBinding((FrameLayout) rootView,
          onboardingWebViewScreenProgressBar, onboardingWebViewScreenWebView);
    }
    // Gives the missing view's full resource name, e.g.
    // com.lanvino.common:id/onboarding_web_view_screen_web_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
