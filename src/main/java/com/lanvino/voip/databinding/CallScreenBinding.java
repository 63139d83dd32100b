/*
 * Gives typed access to the call screen's remote-party and state labels, its send-video checkbox,
 * and its answer, reject and end buttons under a LinearLayout root. inflate goes through bind,
 * which fills every field in one constructor call from findViewById lookups on the root.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * Binding for the call_screen layout.
 */
public final class CallScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView callScreenRemoteParty;

  @NonNull
  public final TextView callScreenState;

  @NonNull
  public final CheckBox callScreenSendVideoToggle;

  @NonNull
  public final Button callScreenAnswer;

  @NonNull
  public final Button callScreenReject;

  @NonNull
  public final Button callScreenEnd;

  private CallScreenBinding(@NonNull LinearLayout rootView, @NonNull TextView callScreenRemoteParty,
      @NonNull TextView callScreenState, @NonNull CheckBox callScreenSendVideoToggle,
      @NonNull Button callScreenAnswer, @NonNull Button callScreenReject, @NonNull Button callScreenEnd) {
    this.rootView = rootView;
    this.callScreenRemoteParty = callScreenRemoteParty;
    this.callScreenState = callScreenState;
    this.callScreenSendVideoToggle = callScreenSendVideoToggle;
    this.callScreenAnswer = callScreenAnswer;
    this.callScreenReject = callScreenReject;
    this.callScreenEnd = callScreenEnd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the view is added to it afterwards just
    // when attachToParent is true, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.call_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallScreenBinding bind(@NonNull View rootView) {
    // A null root throws here, before any lookup, with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // No lookup result is tested here; each findViewById result is passed straight to the
    // constructor in parameter order. A root that is not a LinearLayout, or a child whose class
    // does not match its parameter type, fails with ClassCastException.
    return new CallScreenBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.call_screen_remote_party),
        rootView.findViewById(R.id.call_screen_state),
        rootView.findViewById(R.id.call_screen_send_video_toggle),
        rootView.findViewById(R.id.call_screen_answer),
        rootView.findViewById(R.id.call_screen_reject),
        rootView.findViewById(R.id.call_screen_end));
  }
}
