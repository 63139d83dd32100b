/*
 * Binds the bw_anywhere_layout's switch, add button, enabled-section container and list under a
 * LinearLayout root. Both inflate overloads end in bind. bind looks the four children up in a
 * fixed order, and on the first one not found throws NullPointerException naming that view's
 * resource id. Nothing is constructed in that case.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.voip.R;

/**
 * Binding for the bw_anywhere_layout layout.
 */
public final class BwAnywhereLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch alertAllCallsIdSwitch;

  @NonNull
  public final Button bwAnywhereAddButton;

  @NonNull
  public final LinearLayout bwAnywhereEnabledContainer;

  @NonNull
  public final RecyclerView bwAnywhereRecycler;

  private BwAnywhereLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Switch alertAllCallsIdSwitch, @NonNull Button bwAnywhereAddButton,
      @NonNull LinearLayout bwAnywhereEnabledContainer, @NonNull RecyclerView bwAnywhereRecycler) {
    this.rootView = rootView;
    this.alertAllCallsIdSwitch = alertAllCallsIdSwitch;
    this.bwAnywhereAddButton = bwAnywhereAddButton;
    this.bwAnywhereEnabledContainer = bwAnywhereEnabledContainer;
    this.bwAnywhereRecycler = bwAnywhereRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BwAnywhereLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BwAnywhereLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with the parent only for layout parameters; it is added to the parent only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.bw_anywhere_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BwAnywhereLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id left at the failing view, so
    // the throw below reports it. Reaching the end of the block means all four were found.
    missingId: {
      id = R.id.alert_all_calls_id_switch;
      Switch alertAllCallsIdSwitch = ViewBindings.findChildViewById(rootView, id);
      if (alertAllCallsIdSwitch == null) {
        break missingId;
      }

      id = R.id.bw_anywhere_add_button;
      Button bwAnywhereAddButton = ViewBindings.findChildViewById(rootView, id);
      if (bwAnywhereAddButton == null) {
        break missingId;
      }

      id = R.id.bw_anywhere_enabled_container;
      LinearLayout bwAnywhereEnabledContainer = ViewBindings.findChildViewById(rootView, id);
      if (bwAnywhereEnabledContainer == null) {
        break missingId;
      }

      id = R.id.bw_anywhere_recycler;
      RecyclerView bwAnywhereRecycler = ViewBindings.findChildViewById(rootView, id);
      if (bwAnywhereRecycler == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root of another type throws
      // ClassCastException even when all children exist.
      return new BwAnywhereLayoutBinding((LinearLayout) rootView, alertAllCallsIdSwitch,
          bwAnywhereAddButton, bwAnywhereEnabledContainer, bwAnywhereRecycler);
    }
    // For example, with the switch and button present but bw_anywhere_enabled_container absent, id
    // equals R.id.bw_anywhere_enabled_container here and the recycler is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
