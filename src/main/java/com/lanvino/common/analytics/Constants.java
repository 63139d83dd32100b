/*
 * Holds the string keys used for analytics: the values that name where a dial began, the names of
 * user properties, the keys of event parameters and the names of events, each group in its own
 * nested holder class. Nothing here runs, and every member is a compile-time String constant. Code
 * that reads one copies the literal into its own class file, so it must be recompiled when a value
 * changes.
 */
package com.lanvino.common.analytics;

/**
 * Final, and with no members of its own besides the nested holders, so it serves only as a
 * namespace; the implicit public constructor still exists, but an instance carries no state.
 */
public final class Constants {
    /**
     * Unlike the other holders this nested class is not static, yet its fields are constant
     * variables, so they are read as Constants.DialSourceConstants.DIAL_PAD without any instance
     * of either class.
     */
    public final class DialSourceConstants {
        public final static String DIAL_PAD = "dialpad";
        public final static String CONTACTS = "contacts";
        public final static String HISTORY = "history";
        public final static String FAVOURITES = "favourites";
        public final static String VOICE_MAIL = "voicemail";
        public final static String REMOTE_DEBUG = "remote_debug";
        public final static String SOPI = "sopi";
        public final static String IM = "im";
        public final static String PTT = "ptt";
        public final static String EXTERNAL = "external";
        public final static String STAR_CODE_MENU = "star_code_menu";
        public final static String OTHER = "other";
    }

    /**
     * The string, not the constant's name, is the key: editing a value yields a different key,
     * while renaming the constant leaves the key as it was.
     */
    public static final class UserProperties {
        public static final String THEME = "theme";
        public static final String LOCATION = "location";
        public static final String TELECOM_INTEGRATION = "telecom_integration";
        public static final String HAS_IM_ACCOUNT = "has_im_account";
        public static final String SUBSCRIPTION_STATUS = "subscription_status";
    }

    // Custom event parameter keys.
    public static final class Params {
        /**
         * All values in this class differ, so each names exactly one parameter; shared prefixes
         * such as ui_interaction_, call_info_, file_transfer_ and handover_ group related ones.
         */
        public static final String SCREEN_NAME = "screen_name";
        public static final String DIALOG_NAME = "dialog_name";
        public static final String PRESENCE_STATUS = "presence_status";
        public static final String STATE = "state";
        public static final String PRESENCE_NOTE = "presence_note";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String NUMBER_DIALED = "number_dialed";
        public static final String KEYCODE = "keycode";
        public static final String MODE = "mode";
        public static final String MODE_TURN_LETTERS_TO_NUMBERS = "mode_turn_letters_to_numbers";
        public static final String NUMBER_TO_SENT_NATIVE = "number_to_sent_native";

        public static final String UI_INTERACTION_TYPE = "ui_interaction_type";
        public static final String UI_INTERACTION_ELEMENT = "ui_interaction_element";
        public static final String UI_INTERACTION_SCREEN = "ui_interaction_screen";
        public static final String UI_INTERACTION_SCREEN_CLASS = "ui_interaction_screen_class";

        public static final String DEVICE_TYPE = "device_type";

        public static final String CALL_KIND = "call_kind";
        public static final String CALL_SOURCE = "call_source";
        public static final String CALL_IS_FIRST = "call_is_first";

        /**
         * These keys share the call_info prefix with the CALL_INFO event value in Events below.
         */
        public static final String CALL_INFO_DURATION = "call_info_duration";
        public static final String CALL_INFO_TYPE = "call_info_type";
        public static final String CALL_INFO_IS_PUSH = "call_info_is_push";
        public static final String CALL_INFO_VIDEO_CODEC = "call_info_video_codec";
        public static final String CALL_INFO_VIDEO_SIZE_IN = "call_info_video_size_in";
        public static final String CALL_INFO_VIDEO_SIZE_OUT = "call_info_video_size_out";
        public static final String CALL_INFO_DIRECTION = "call_info_direction";
        public static final String CALL_INFO_NETWORK_QUALITY = "call_info_network_quality";

        public static final String WIDGET_STATE = "widget_state";
        public static final String KIND = "kind";
        public static final String SUB_KIND = "sub_kind";
        public static final String ERROR = "error";
        public static final String ACTION_OUTCOME = "action_outcome";
        public static final String PREFERENCE_CHANGED_SETTING = "preference_changed_setting";
        /**
         * The constant is named for the what's-new screen but its value is the generic
         * current_page, so a search for the value will not turn up the constant's name.
         */
        public static final String WHATS_NEW_PAGE = "current_page";
        public static final String DATE_TIME = "date_time";
        public static final String MESSAGE_VISIBILITY = "message_visibility";
        public static final String PREFERENCE_CHANGED_VALUE = "preference_changed_value";
        public static final String PERMISSION_NAME = "permission_name";
        public static final String BACKGROUND_FOREGROUND_STATE = "background_foreground_state";
        public static final String BACKGROUND_FOREGROUND_TIME_IN_PREVIOUS_STATE = "background_foreground_time_in_previous_state";
        public static final String CHAT_TYPE = "chat_type";
        public static final String IM_TYPE = "im_type";
        public static final String FILE_TRANSFER_DIRECTION = "file_transfer_direction";
        public static final String FILE_TRANSFER_MODE = "file_transfer_mode";
        public static final String FILE_TRANSFER_STATE = "file_transfer_state";
        public static final String DURATION = "duration";

        public static final String HANDOVER_DURATION = "handover_duration";
        public static final String HANDOVER_CALL_TYPE = "handover_call_type";
        public static final String HANDOVER_TYPE = "handover_type";
        public static final String HANDOVER_NETWORK_SWITCH_TYPE = "handover_network_switch_type";
        public static final String HANDOVER_FAILURE_LOG = "handover_failure_log";

        public static final String HANDOVER_RESPONSE_RECEIVED = "handover_response_received";
        public static final String HANDOVER_SUCCESS = "handover_success";
        public static final String HANDOVER_APP_VERSION_CODE = "handover_app_version_code";
    }

    // Event keys.
    public static final class Events {
        /**
         * Every value in this class is distinct, so each constant names exactly one event.
         */
        public static final String APPLICATION_ENTRY_POINT = "application_entry_point";
        /**
         * This group mixes public static final and public final static; modifier order makes no
         * difference in Java.
         */
        public final static String UI_INTERACTION = "ui_interaction";
        public final static String BACK_PRESSED = "back_pressed";
        public final static String PRESENCE_STATUS_CHANGED = "presence_status_changed";
        /**
         * Name and value differ here: CONNECTION_OK is connection_established and CONNECTION_LOST
         * below is connection_fail.
         */
        public final static String CONNECTION_OK = "connection_established";
        public final static String CONNECTION_LOST = "connection_fail";
        public final static String CONNECTION_CHANGED = "connection_changed";
        public final static String DIALER_CALL_ATTEMPT = "dialer_call_attempt";
        public final static String DIALER_REDIAL = "dialer_redial";
        public final static String CALL_INFO = "call_info";
        public final static String CALL_NETWORK_HANDOVER = "call_network_handover";
        public final static String WHATS_NEW_SKIP_ONE = "whats_new_skip_one";
        public final static String WHATS_NEW_SKIP_ALL = "whats_new_skip_all";
        /**
         * The word order is swapped between name and value: APP_LOGOUT_USER is user_logout and
         * APP_EXIT_USER is user_exit.
         */
        public final static String APP_LOGOUT_USER = "user_logout";
        public final static String APP_EXIT_USER = "user_exit";
        public final static String APP_INVALID_INSTALL = "app_invalid_install";
        public final static String PREFERENCE_CHANGED = "preference_changed";
        public final static String ACCEPT_PUBLIC_PUSH_SERVICE = "accept_public_push_service";
        public final static String DECLINE_PUBLIC_PUSH_SERVICE = "decline_public_push_service";
        public final static String HARD_BUTTON = "hard_button";
        public final static String UP_PRESSED = "up_pressed";
        public final static String BACKGROUND_FOREGROUND_TRANSITION = "background_foreground_transition";
        public final static String PERMISSION_EXPLANATION_OUTCOME = "permission_explanation_outcome";
        public final static String FILE_TRANSFER = "file_transfer";
        public final static String OUTGOING_MESSAGE = "outgoing_message";
        public final static String OUTGOING_CALL = "outgoing_call";
        public final static String FINGERPRINT_CAPABILITY = "fingerprint_capability";
        public final static String FINGERPRINT_AUTHENTICATION = "fingerprint_authentication";
        public final static String EMERGENCY_CALL = "emergency_call";
        public final static String KEY_PRESSED = "key_pressed";
        public final static String APP_STANDBY_BUCKET = "app_standby_bucket";
        public final static String SUBSCRIPTION_FLOW = "subscription_flow";
        public final static String SMARTWATCH_COUNT = "smartwatch_count";
        /**
         * The value ends in _click, which the constant's name leaves out.
         */
        public final static String IM_UNREAD_NOTIFICATION = "im_unread_notification_click";
        public final static String MEMORY_LOW = "memory_low";
        public final static String PROCESS_EXIT_REASON = "process_exit_reason";
    }
}
