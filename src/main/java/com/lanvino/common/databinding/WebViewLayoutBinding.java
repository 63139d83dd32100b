/*
 * Binds the web_view_layout layout: a FrameLayout root holding a BraceWebView, its progress bar,
 * and a no-connection view with an error text and a retry button. inflate builds the layout and
 * hands its root to bind. bind looks up all five children by id, in field order, and builds the
 * binding only if each is found. The first missing child throws a NullPointerException naming its
 * resource.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.common.R;
import com.lanvino.common.ui.webview.BraceWebView;

/**
 * Binding for the web_view_layout layout.
 */
public final class WebViewLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayoutCompat noInternetConnectionView;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final BraceWebView webView;

  @NonNull
  public final TextView webViewErrorDesc;

  @NonNull
  public final ProgressBar webViewProgressBar;

  private WebViewLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayoutCompat noInternetConnectionView, @NonNull Button retryButton,
      @NonNull BraceWebView webView, @NonNull TextView webViewErrorDesc,
      @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.noInternetConnectionView = noInternetConnectionView;
    this.retryButton = retryButton;
    this.webView = webView;
    this.webViewErrorDesc = webViewErrorDesc;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebViewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's declared layout parameters are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebViewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so root is the layout itself. parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.web_view_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebViewLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out on the first missing view leaves id set to that view, so the message names the
    // first gap even if later views are missing too.
    missingId: {
      id = R.id.no_internet_connection_view;
      LinearLayoutCompat noInternetConnectionView = ViewBindings.findChildViewById(rootView, id);
      if (noInternetConnectionView == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.web_view;
      BraceWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.web_view_error_desc;
      TextView webViewErrorDesc = ViewBindings.findChildViewById(rootView, id);
      if (webViewErrorDesc == null) {
        break missingId;
      }

      id = R.id.web_view_progress_bar;
      ProgressBar webViewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded. A root that is not a FrameLayout throws
      // ClassCastException here.
      return new WebViewLayoutBinding((FrameLayout) rootView, noInternetConnectionView, retryButton,
          webView, webViewErrorDesc, webViewProgressBar);
    }
    // Gives the full resource name, e.g. com.lanvino.common:id/retry_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
