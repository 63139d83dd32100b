/*
 * Binds the conversation screen's connecting-status and typing labels, message input, send button
 * and message list under a LinearLayout root. inflate routes through bind. bind tries the five ids
 * in the order written and stops at the first missing one, turning its id into a resource name for
 * the NullPointerException message. Only when all five exist is a binding built.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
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

  @NonNull
  public final EditText convInput;

  @NonNull
  public final RecyclerView convMessages;

  @NonNull
  public final Button convSend;

  @NonNull
  public final TextView convTyping;

  private ConversationScreenBinding(@NonNull LinearLayout rootView,
      @NonNull TextView convConnectingStatusIndicator, @NonNull EditText convInput,
      @NonNull RecyclerView convMessages, @NonNull Button convSend, @NonNull TextView convTyping) {
    this.rootView = rootView;
    this.convConnectingStatusIndicator = convConnectingStatusIndicator;
    this.convInput = convInput;
    this.convMessages = convMessages;
    this.convSend = convSend;
    this.convTyping = convTyping;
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
    // Inflated against the parent for its layout parameters but not attached by the inflater. The
    // addView below runs only when asked, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.conversation_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationScreenBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every lookup share one failure path. break skips the constructor and
    // lands on the throw, with id naming the view that was missing.
    missingId: {
      id = R.id.conv_connecting_status_indicator;
      TextView convConnectingStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (convConnectingStatusIndicator == null) {
        break missingId;
      }

      id = R.id.conv_input;
      EditText convInput = ViewBindings.findChildViewById(rootView, id);
      if (convInput == null) {
        break missingId;
      }

      id = R.id.conv_messages;
      RecyclerView convMessages = ViewBindings.findChildViewById(rootView, id);
      if (convMessages == null) {
        break missingId;
      }

      id = R.id.conv_send;
      Button convSend = ViewBindings.findChildViewById(rootView, id);
      if (convSend == null) {
        break missingId;
      }

      id = R.id.conv_typing;
      TextView convTyping = ViewBindings.findChildViewById(rootView, id);
      if (convTyping == null) {
        break missingId;
      }

      // Reached only when all five children were found. The root cast happens here, after the
      // lookups, so a missing child is reported before a wrong root type.
      return new ConversationScreenBinding((LinearLayout) rootView, convConnectingStatusIndicator,
          convInput, convMessages, convSend, convTyping);
    }
    // For example, a layout lacking conv_send but having the three views before it throws with
    // conv_send's resource name, and conv_typing is not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
