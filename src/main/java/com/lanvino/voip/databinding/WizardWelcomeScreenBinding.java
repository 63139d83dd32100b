/*
 * Binds the wizard_welcome_screen layout: inflate builds the view tree and hands it to bind, which
 * looks up five required views by id under the root and keeps them in final fields. The root must
 * be a LinearLayout. The first id not found stops the lookups and ends in a NullPointerException
 * naming that id, so a binding either holds every view or is never built. Callers reach the views
 * through the public fields and the whole tree through getRoot.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.voip.R;

/**
 * Binding for the wizard_welcome_screen layout.
 */
public final class WizardWelcomeScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button getStarted;

  @NonNull
  public final TextView welcomeAppName;

  @NonNull
  public final TextView welcomeBottomDescription;

  @NonNull
  public final TextView welcomeDescription;

  @NonNull
  public final TextView wizardTweak;

  private WizardWelcomeScreenBinding(@NonNull LinearLayout rootView, @NonNull Button getStarted,
      @NonNull TextView welcomeAppName, @NonNull TextView welcomeBottomDescription,
      @NonNull TextView welcomeDescription, @NonNull TextView wizardTweak) {
    this.rootView = rootView;
    this.getStarted = getStarted;
    this.welcomeAppName = welcomeAppName;
    this.welcomeBottomDescription = welcomeBottomDescription;
    this.welcomeDescription = welcomeDescription;
    this.wizardTweak = wizardTweak;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardWelcomeScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardWelcomeScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens afterwards with addView, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.wizard_welcome_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardWelcomeScreenBinding bind(@NonNull View rootView) {
    // Holds the id of the latest lookup, so after a break it names the view that was missing.
    int id;
    // Any break from this labeled block skips the constructor and falls through to the throw
    // below; only the path where every view is found returns.
    missingId: {
      id = R.id.get_started;
      // Searches below rootView rather than rootView itself. The order of the lookups decides
      // which id is reported: with both get_started and wizard_tweak absent, the error names
      // get_started.
      Button getStarted = ViewBindings.findChildViewById(rootView, id);
      if (getStarted == null) {
        break missingId;
      }

      id = R.id.welcome_app_name;
      TextView welcomeAppName = ViewBindings.findChildViewById(rootView, id);
      if (welcomeAppName == null) {
        break missingId;
      }

      id = R.id.welcome_bottom_description;
      TextView welcomeBottomDescription = ViewBindings.findChildViewById(rootView, id);
      if (welcomeBottomDescription == null) {
        break missingId;
      }

      id = R.id.welcome_description;
      TextView welcomeDescription = ViewBindings.findChildViewById(rootView, id);
      if (welcomeDescription == null) {
        break missingId;
      }

      id = R.id.wizard_tweak;
      TextView wizardTweak = ViewBindings.findChildViewById(rootView, id);
      if (wizardTweak == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; a root that is not a LinearLayout fails this
      // cast.
      return new WizardWelcomeScreenBinding((LinearLayout) rootView, getStarted, welcomeAppName,
          welcomeBottomDescription, welcomeDescription, wizardTweak);
    }
    // getResourceName gives the full "package:type/entry" form of the id, and throws if the id has
    // no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
