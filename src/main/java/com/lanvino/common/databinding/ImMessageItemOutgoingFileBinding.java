/*
 * Wraps one inflated outgoing-file message item layout and hands out typed references to its
 * views. Both inflate overloads create the view tree and pass its root to bind, which looks up
 * each required child by id in a fixed order and stops at the first one that is absent by
 * throwing. The child found under include3 is bound again through ImStatusTextBinding, so callers
 * reach its inner views through that nested object instead of a plain View. All references are set
 * once in the private constructor and never change afterwards.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.common.R;
import com.google.android.material.button.MaterialButton;

/**
 * Instances come only from bind, so every public field is non-null once an object exists.
 */
public final class ImMessageItemOutgoingFileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout imItemBubble;

  @NonNull
  public final ConstraintLayout imItemBubbleContainer;

  @NonNull
  public final MaterialButton imItemCancelButton;

  @NonNull
  public final TextView imItemDescription;

  @NonNull
  public final ImageView imItemFilePlaceholder;

  @NonNull
  public final TextView imItemTitle;

  /**
   * Held as a nested binding rather than a View, because the included layout has its own view set.
   */
  @NonNull
  public final ImStatusTextBinding include3;

  /**
   * Private so that no object can exist without bind having checked every view.
   */
  private ImMessageItemOutgoingFileBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout imItemBubble, @NonNull ConstraintLayout imItemBubbleContainer,
      @NonNull MaterialButton imItemCancelButton, @NonNull TextView imItemDescription,
      @NonNull ImageView imItemFilePlaceholder, @NonNull TextView imItemTitle,
      @NonNull ImStatusTextBinding include3) {
    this.rootView = rootView;
    this.imItemBubble = imItemBubble;
    this.imItemBubbleContainer = imItemBubbleContainer;
    this.imItemCancelButton = imItemCancelButton;
    this.imItemDescription = imItemDescription;
    this.imItemFilePlaceholder = imItemFilePlaceholder;
    this.imItemTitle = imItemTitle;
    this.include3 = include3;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImMessageItemOutgoingFileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's
    // layout attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImMessageItemOutgoingFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the view by hand, because inflating with attach
    // true returns the parent instead of the item root, and bind needs the item root.
    View root = inflater.inflate(R.layout.im_message_item_outgoing_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing child surfaces here as the exception from bind, even though inflation itself
    // succeeded.
    return bind(root);
  }

  @NonNull
  public static ImMessageItemOutgoingFileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this block with id still set to the view that was not
    // found. For example, if im_item_description is absent, id holds that id, later views are
    // never searched, and the error names that view.
    missingId: {
      id = R.id.im_item_bubble;
      ConstraintLayout imItemBubble = ViewBindings.findChildViewById(rootView, id);
      if (imItemBubble == null) {
        break missingId;
      }

      id = R.id.im_item_bubble_container;
      ConstraintLayout imItemBubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (imItemBubbleContainer == null) {
        break missingId;
      }

      id = R.id.im_item_cancel_button;
      MaterialButton imItemCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (imItemCancelButton == null) {
        break missingId;
      }

      id = R.id.im_item_description;
      TextView imItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (imItemDescription == null) {
        break missingId;
      }

      id = R.id.im_item_file_placeholder;
      ImageView imItemFilePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (imItemFilePlaceholder == null) {
        break missingId;
      }

      id = R.id.im_item_title;
      TextView imItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (imItemTitle == null) {
        break missingId;
      }

      id = R.id.include3;
      // Looked up as a plain View because only the nested binding needs its concrete type.
      View include3 = ViewBindings.findChildViewById(rootView, id);
      if (include3 == null) {
        break missingId;
      }
      ImStatusTextBinding binding_include3 = ImStatusTextBinding.bind(include3);

      // The cast fails with a ClassCastException if the root given to bind is not a FrameLayout.
      return new ImMessageItemOutgoingFileBinding((FrameLayout) rootView, imItemBubble,
          imItemBubbleContainer, imItemCancelButton, imItemDescription, imItemFilePlaceholder,
          imItemTitle, binding_include3);
    }
    // Turns the numeric id into its full resource name so the exception message names the absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
