package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.voip.R;

/**
 * Binding for the dialer_screen layout.
 */
public final class DialerScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DialerActionBarBinding dialerActionBar;

  private DialerScreenBinding(@NonNull LinearLayout rootView,
      @NonNull DialerActionBarBinding dialerActionBar) {
    this.rootView = rootView;
    this.dialerActionBar = dialerActionBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.dialer_screen, null, false));
  }

  @NonNull
  public static DialerScreenBinding bind(@NonNull View rootView) {
    int id = R.id.dialer_action_bar;
    View dialerActionBar = ViewBindings.findChildViewById(rootView, id);
    if (dialerActionBar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new DialerScreenBinding((LinearLayout) rootView, DialerActionBarBinding.bind(dialerActionBar));
  }
}
