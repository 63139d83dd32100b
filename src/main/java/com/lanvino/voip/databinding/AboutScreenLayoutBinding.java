/*
 * Holds typed references to the about screen's root layout, its co-brand and company logos and its
 * list. Both inflate overloads inflate R.layout.about_screen_layout and finish in bind. bind
 * checks the three required children in a fixed order and fails with the resource name of the
 * first one missing, so no binding exists with a missing view.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.voip.R;

/**
 * Binding for the about_screen_layout layout.
 */
public final class AboutScreenLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot, and the same object as aboutRoot, since bind passes the root view for
   * both parameters.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final ImageView aboutScreenCoBrandLogo;

  @NonNull
  public final ImageView aboutScreenCompanyLogo;

  @NonNull
  public final RecyclerView aboutScreenRecycler;

  private AboutScreenLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout aboutRoot,
      @NonNull ImageView aboutScreenCoBrandLogo, @NonNull ImageView aboutScreenCompanyLogo,
      @NonNull RecyclerView aboutScreenRecycler) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.aboutScreenCoBrandLogo = aboutScreenCoBrandLogo;
    this.aboutScreenCompanyLogo = aboutScreenCompanyLogo;
    this.aboutScreenRecycler = aboutScreenRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutScreenLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutScreenLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false, so the root takes the parent's layout
    // parameters without being added. Adding happens next only on request, and a null parent with
    // attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.about_screen_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutScreenLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // aboutRoot is the root itself, not a child lookup. A root that is not a LinearLayout throws
      // ClassCastException here, before any child is searched.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.about_screen_co_brand_logo;
      ImageView aboutScreenCoBrandLogo = ViewBindings.findChildViewById(rootView, id);
      if (aboutScreenCoBrandLogo == null) {
        break missingId;
      }

      id = R.id.about_screen_company_logo;
      ImageView aboutScreenCompanyLogo = ViewBindings.findChildViewById(rootView, id);
      if (aboutScreenCompanyLogo == null) {
        break missingId;
      }

      id = R.id.about_screen_recycler;
      RecyclerView aboutScreenRecycler = ViewBindings.findChildViewById(rootView, id);
      if (aboutScreenRecycler == null) {
        break missingId;
      }

      return new AboutScreenLayoutBinding((LinearLayout) rootView, aboutRoot,
          aboutScreenCoBrandLogo, aboutScreenCompanyLogo, aboutScreenRecycler);
    }
    // id still holds the last id tried. With the co-brand logo found but the company logo absent,
    // the message names about_screen_company_logo, and the recycler is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
