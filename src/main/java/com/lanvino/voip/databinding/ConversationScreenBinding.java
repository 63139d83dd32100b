package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.voip.R;

/**
 * Binding for the conversation_screen layout.
 */
public final class ConversationScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView convConnectingStatusIndicator;

  private ConversationScreenBinding(@NonNull LinearLayout rootView,
      @NonNull TextView convConnectingStatusIndicator) {
    this.rootView = rootView;
    this.convConnectingStatusIndicator = convConnectingStatusIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.conversation_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.conv_connecting_status_indicator;
      TextView convConnectingStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (convConnectingStatusIndicator == null) {
        break missingId;
      }

      return new ConversationScreenBinding((LinearLayout) rootView, convConnectingStatusIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
