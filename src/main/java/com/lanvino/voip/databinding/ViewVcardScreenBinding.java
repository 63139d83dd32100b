/*
 * Holds typed references to the views of the view_vcard_screen layout, rooted at a ScrollView.
 * These are an avatar and presence image, name, company and username labels, phone and email
 * containers, and several button, divider and title groups. inflate funnels into bind, which takes
 * the root as the container and looks up the other 27 children in alphabetical order of their id
 * names. bind throws NullPointerException naming the first one missing, so a binding only exists
 * when every child is present.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.voip.R;

/**
 * Binding for the view_vcard_screen layout.
 */
public final class ViewVcardScreenBinding implements ViewBinding {
  /**
   * Set once in the constructor and handed out by getRoot. It is the same ScrollView as
   * viewVcardContainer.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView viewVcardAvatar;

  @NonNull
  public final ScrollView viewVcardContainer;

  @NonNull
  public final TextView viewVcardEtDisplayName;

  @NonNull
  public final ImageView viewVcardIvPresenceImage;

  @NonNull
  public final LinearLayout viewVcardPhonesContainer;

  @NonNull
  public final View viewVcardPhonesDivider;

  @NonNull
  public final TextView viewVcardPttOneAtOneButton;

  @NonNull
  public final View viewVcardPttOneAtOneDivider;

  @NonNull
  public final TextView viewVcardPttOneAtOneLabel;

  @NonNull
  public final LinearLayout viewVcardScreenEmailContainer;

  @NonNull
  public final TextView viewVcardScreenEmailTitle;

  @NonNull
  public final TextView viewVcardScreenReRequestPresenceAuthorization;

  @NonNull
  public final TextView viewVcardSendImButton;

  @NonNull
  public final View viewVcardSendImDivider;

  @NonNull
  public final TextView viewVcardSendImTitle;

  @NonNull
  public final TextView viewVcardSoftphoneButton;

  @NonNull
  public final View viewVcardSoftphoneDivider;

  @NonNull
  public final TextView viewVcardSoftphoneTitle;

  @NonNull
  public final TextView viewVcardTvContactCompany;

  @NonNull
  public final TextView viewVcardTvContactNameInfo;

  @NonNull
  public final TextView viewVcardTvUsername;

  @NonNull
  public final TextView viewVcardTvUsernameTitle;

  @NonNull
  public final TextView viewVcardUrlButton;

  @NonNull
  public final View viewVcardUrlDivider;

  @NonNull
  public final TextView viewVcardUrlTitle;

  @NonNull
  public final TextView viewVcardVccsButton;

  @NonNull
  public final View viewVcardVccsDivider;

  @NonNull
  public final TextView viewVcardVccsTitle;

  /**
   * Only assigns. No lookup or check happens here, so all validation lives in bind, and the
   * parameter order must stay in step with the argument list there.
   */
  private ViewVcardScreenBinding(@NonNull ScrollView rootView, @NonNull ImageView viewVcardAvatar,
      @NonNull ScrollView viewVcardContainer, @NonNull TextView viewVcardEtDisplayName,
      @NonNull ImageView viewVcardIvPresenceImage, @NonNull LinearLayout viewVcardPhonesContainer,
      @NonNull View viewVcardPhonesDivider, @NonNull TextView viewVcardPttOneAtOneButton,
      @NonNull View viewVcardPttOneAtOneDivider, @NonNull TextView viewVcardPttOneAtOneLabel,
      @NonNull LinearLayout viewVcardScreenEmailContainer,
      @NonNull TextView viewVcardScreenEmailTitle,
      @NonNull TextView viewVcardScreenReRequestPresenceAuthorization,
      @NonNull TextView viewVcardSendImButton, @NonNull View viewVcardSendImDivider,
      @NonNull TextView viewVcardSendImTitle, @NonNull TextView viewVcardSoftphoneButton,
      @NonNull View viewVcardSoftphoneDivider, @NonNull TextView viewVcardSoftphoneTitle,
      @NonNull TextView viewVcardTvContactCompany, @NonNull TextView viewVcardTvContactNameInfo,
      @NonNull TextView viewVcardTvUsername, @NonNull TextView viewVcardTvUsernameTitle,
      @NonNull TextView viewVcardUrlButton, @NonNull View viewVcardUrlDivider,
      @NonNull TextView viewVcardUrlTitle, @NonNull TextView viewVcardVccsButton,
      @NonNull View viewVcardVccsDivider, @NonNull TextView viewVcardVccsTitle) {
    this.rootView = rootView;
    this.viewVcardAvatar = viewVcardAvatar;
    this.viewVcardContainer = viewVcardContainer;
    this.viewVcardEtDisplayName = viewVcardEtDisplayName;
    this.viewVcardIvPresenceImage = viewVcardIvPresenceImage;
    this.viewVcardPhonesContainer = viewVcardPhonesContainer;
    this.viewVcardPhonesDivider = viewVcardPhonesDivider;
    this.viewVcardPttOneAtOneButton = viewVcardPttOneAtOneButton;
    this.viewVcardPttOneAtOneDivider = viewVcardPttOneAtOneDivider;
    this.viewVcardPttOneAtOneLabel = viewVcardPttOneAtOneLabel;
    this.viewVcardScreenEmailContainer = viewVcardScreenEmailContainer;
    this.viewVcardScreenEmailTitle = viewVcardScreenEmailTitle;
    this.viewVcardScreenReRequestPresenceAuthorization = viewVcardScreenReRequestPresenceAuthorization;
    this.viewVcardSendImButton = viewVcardSendImButton;
    this.viewVcardSendImDivider = viewVcardSendImDivider;
    this.viewVcardSendImTitle = viewVcardSendImTitle;
    this.viewVcardSoftphoneButton = viewVcardSoftphoneButton;
    this.viewVcardSoftphoneDivider = viewVcardSoftphoneDivider;
    this.viewVcardSoftphoneTitle = viewVcardSoftphoneTitle;
    this.viewVcardTvContactCompany = viewVcardTvContactCompany;
    this.viewVcardTvContactNameInfo = viewVcardTvContactNameInfo;
    this.viewVcardTvUsername = viewVcardTvUsername;
    this.viewVcardTvUsernameTitle = viewVcardTvUsernameTitle;
    this.viewVcardUrlButton = viewVcardUrlButton;
    this.viewVcardUrlDivider = viewVcardUrlDivider;
    this.viewVcardUrlTitle = viewVcardUrlTitle;
    this.viewVcardVccsButton = viewVcardVccsButton;
    this.viewVcardVccsDivider = viewVcardVccsDivider;
    this.viewVcardVccsTitle = viewVcardVccsTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVcardScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root gets no parent layout parameters and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVcardScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters at this point. The root is added to it below when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.view_vcard_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVcardScreenBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup below shares one exit. A null result breaks out of this block with id still set
    // to that view's id, and control skips the constructor to the throw at the end.
    missingId: {
      // First check, so a layout without view_vcard_avatar fails here before anything else is
      // read.
      id = R.id.view_vcard_avatar;
      ImageView viewVcardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardAvatar == null) {
        break missingId;
      }

      // The container is the root cast to ScrollView, not a child lookup. It cannot take the
      // missing-id path; a root of another class throws ClassCastException here, even with the
      // avatar found.
      ScrollView viewVcardContainer = (ScrollView) rootView;

      id = R.id.view_vcard_et_display_name;
      TextView viewVcardEtDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardEtDisplayName == null) {
        break missingId;
      }

      // The presence image is an ImageView like the avatar. A view of another class under this id
      // fails the assignment with ClassCastException rather than reaching the missing-id path.
      id = R.id.view_vcard_iv_presence_image;
      ImageView viewVcardIvPresenceImage = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardIvPresenceImage == null) {
        break missingId;
      }

      // The phones and email sections are bound as LinearLayout containers. Their children are not
      // bound by this class.
      id = R.id.view_vcard_phones_container;
      LinearLayout viewVcardPhonesContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardPhonesContainer == null) {
        break missingId;
      }

      // Dividers are read as plain View, so only their presence is checked, not their class.
      id = R.id.view_vcard_phones_divider;
      View viewVcardPhonesDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardPhonesDivider == null) {
        break missingId;
      }

      id = R.id.view_vcard_ptt_one_at_one_button;
      TextView viewVcardPttOneAtOneButton = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardPttOneAtOneButton == null) {
        break missingId;
      }

      id = R.id.view_vcard_ptt_one_at_one_divider;
      View viewVcardPttOneAtOneDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardPttOneAtOneDivider == null) {
        break missingId;
      }

      // The ptt_one_at_one group is complete only when its button, divider and label are all
      // present. A missing label alone still aborts the whole bind.
      id = R.id.view_vcard_ptt_one_at_one_label;
      TextView viewVcardPttOneAtOneLabel = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardPttOneAtOneLabel == null) {
        break missingId;
      }

      id = R.id.view_vcard_screen_email_container;
      LinearLayout viewVcardScreenEmailContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardScreenEmailContainer == null) {
        break missingId;
      }

      id = R.id.view_vcard_screen_email_title;
      TextView viewVcardScreenEmailTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardScreenEmailTitle == null) {
        break missingId;
      }

      // Required like every other lookup here, so a layout that leaves this view out cannot be
      // bound by this class.
      id = R.id.view_vcard_screen_re_request_presence_authorization;
      TextView viewVcardScreenReRequestPresenceAuthorization = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardScreenReRequestPresenceAuthorization == null) {
        break missingId;
      }

      // Within each button, divider and title group the lookups run button first. A group missing
      // all three views therefore reports its button.
      id = R.id.view_vcard_send_im_button;
      TextView viewVcardSendImButton = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardSendImButton == null) {
        break missingId;
      }

      id = R.id.view_vcard_send_im_divider;
      View viewVcardSendImDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardSendImDivider == null) {
        break missingId;
      }

      id = R.id.view_vcard_send_im_title;
      TextView viewVcardSendImTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardSendImTitle == null) {
        break missingId;
      }

      id = R.id.view_vcard_softphone_button;
      TextView viewVcardSoftphoneButton = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardSoftphoneButton == null) {
        break missingId;
      }

      id = R.id.view_vcard_softphone_divider;
      View viewVcardSoftphoneDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardSoftphoneDivider == null) {
        break missingId;
      }

      id = R.id.view_vcard_softphone_title;
      TextView viewVcardSoftphoneTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardSoftphoneTitle == null) {
        break missingId;
      }

      // Reaching this lookup means the avatar, header views and every section group above were
      // found. The remaining checks cover the contact text fields and the url and vccs groups.
      id = R.id.view_vcard_tv_contact_company;
      TextView viewVcardTvContactCompany = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardTvContactCompany == null) {
        break missingId;
      }

      id = R.id.view_vcard_tv_contact_name_info;
      TextView viewVcardTvContactNameInfo = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardTvContactNameInfo == null) {
        break missingId;
      }

      // The username value and its title are separate required TextViews, and the value is checked
      // before the title.
      id = R.id.view_vcard_tv_username;
      TextView viewVcardTvUsername = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardTvUsername == null) {
        break missingId;
      }

      id = R.id.view_vcard_tv_username_title;
      TextView viewVcardTvUsernameTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardTvUsernameTitle == null) {
        break missingId;
      }

      id = R.id.view_vcard_url_button;
      TextView viewVcardUrlButton = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardUrlButton == null) {
        break missingId;
      }

      id = R.id.view_vcard_url_divider;
      View viewVcardUrlDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardUrlDivider == null) {
        break missingId;
      }

      id = R.id.view_vcard_url_title;
      TextView viewVcardUrlTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardUrlTitle == null) {
        break missingId;
      }

      id = R.id.view_vcard_vccs_button;
      TextView viewVcardVccsButton = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardVccsButton == null) {
        break missingId;
      }

      id = R.id.view_vcard_vccs_divider;
      View viewVcardVccsDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardVccsDivider == null) {
        break missingId;
      }

      // Last lookup. Only after it succeeds does control leave the block normally and build the
      // binding.
      id = R.id.view_vcard_vccs_title;
      TextView viewVcardVccsTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewVcardVccsTitle == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, so rootView and viewVcardContainer are
      // one object. Arguments follow the constructor's parameter order, not the lookup order.
      return new ViewVcardScreenBinding((ScrollView) rootView, viewVcardAvatar, viewVcardContainer,
          viewVcardEtDisplayName, viewVcardIvPresenceImage, viewVcardPhonesContainer,
          viewVcardPhonesDivider, viewVcardPttOneAtOneButton, viewVcardPttOneAtOneDivider,
          viewVcardPttOneAtOneLabel, viewVcardScreenEmailContainer, viewVcardScreenEmailTitle,
          viewVcardScreenReRequestPresenceAuthorization, viewVcardSendImButton,
          viewVcardSendImDivider, viewVcardSendImTitle, viewVcardSoftphoneButton,
          viewVcardSoftphoneDivider, viewVcardSoftphoneTitle, viewVcardTvContactCompany,
          viewVcardTvContactNameInfo, viewVcardTvUsername, viewVcardTvUsernameTitle,
          viewVcardUrlButton, viewVcardUrlDivider, viewVcardUrlTitle, viewVcardVccsButton,
          viewVcardVccsDivider, viewVcardVccsTitle);
    }
    // For example, with view_vcard_url_button and view_vcard_vccs_title both absent, the url
    // button check breaks first. The message names view_vcard_url_button, and the vccs lookups
    // never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
