/*
 * Binds the dialer screen, nesting a DialerActionBarBinding for its action bar. bind locates the
 * action bar child and binds it first. The constructor then looks up the suggestions, number
 * field, keypad and three buttons through find. Any missing view, including the action bar's
 * balance label, throws NullPointerException naming that id.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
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

  @NonNull
  public final LinearLayout dialerSuggestions;

  @NonNull
  public final EditText dialerNumber;

  @NonNull
  public final GridLayout dialerKeypad;

  @NonNull
  public final Button dialerStarCodes;

  @NonNull
  public final Button dialerCall;

  @NonNull
  public final Button dialerEmergency;

  private DialerScreenBinding(@NonNull LinearLayout rootView,
      @NonNull DialerActionBarBinding dialerActionBar) {
    this.rootView = rootView;
    this.dialerActionBar = dialerActionBar;
    this.dialerSuggestions = find(rootView, R.id.dialer_suggestions);
    this.dialerNumber = find(rootView, R.id.dialer_number);
    this.dialerKeypad = find(rootView, R.id.dialer_keypad);
    this.dialerStarCodes = find(rootView, R.id.dialer_star_codes);
    this.dialerCall = find(rootView, R.id.dialer_call);
    this.dialerEmergency = find(rootView, R.id.dialer_emergency);
  }

  /**
   * Shared by bind and the constructor. T is inferred from the assignment target, so a child of
   * another class fails with ClassCastException where the result is stored.
   */
  private static <T extends View> T find(View rootView, int id) {
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return view;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent layout parameters. No overload here
    // attaches to a parent.
    return bind(inflater.inflate(R.layout.dialer_screen, null, false));
  }

  @NonNull
  public static DialerScreenBinding bind(@NonNull View rootView) {
    // The action bar is bound before the constructor runs, so its errors surface ahead of those
    // for the other children.
    return new DialerScreenBinding((LinearLayout) rootView, DialerActionBarBinding.bind(find(rootView, R.id.dialer_action_bar)));
  }
}
