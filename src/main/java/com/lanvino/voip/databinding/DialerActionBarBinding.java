/*
 * Binds the dialer action bar's balance and account-info labels on a LinearLayout root. There is
 * only bind, so the root comes from an enclosing layout, as in the dialer screen's binding.
 */
package com.lanvino.voip.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.voip.R;

/**
 * Binding for the dialer_action_bar layout.
 */
public final class DialerActionBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialerAccountBalance;

  @NonNull
  public final TextView dialerAccountInfo;

  private DialerActionBarBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dialerAccountBalance, @NonNull TextView dialerAccountInfo) {
    this.rootView = rootView;
    this.dialerAccountBalance = dialerAccountBalance;
    this.dialerAccountInfo = dialerAccountInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerActionBarBinding bind(@NonNull View rootView) {
    // Only the balance label gets a presence check: its absence throws NullPointerException with
    // the view's resource name.
    int id = R.id.dialer_account_balance;
    TextView dialerAccountBalance = ViewBindings.findChildViewById(rootView, id);
    if (dialerAccountBalance == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The account-info lookup is cast and passed on as found, with no check of its own. A root
    // that is not a LinearLayout fails the cast.
    return new DialerActionBarBinding((LinearLayout) rootView, dialerAccountBalance,
        (TextView) rootView.findViewById(R.id.dialer_account_info));
  }
}
