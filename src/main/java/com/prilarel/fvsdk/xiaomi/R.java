package com.prilarel.fvsdk.xiaomi;

public final class R {

    public static final class xml {
        public static final int fv_config = 2130968576;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int CustomAlertDialogStyle = 2131165186;
        public static final int TransparentTheme = 2131165187;
    }

    public static final class string {
        public static final int dialog_no = 2131034116;
        public static final int dialog_yes = 2131034117;
        public static final int fv_exit_dialog_message = 2131034112;
        public static final int fv_exit_dialog_no = 2131034113;
        public static final int fv_exit_dialog_title = 2131034114;
        public static final int fv_exit_dialog_yes = 2131034115;
        public static final int guest_purchase_warning = 2131034118;
        public static final int init_sdk_failed = 2131034119;
        public static final int login_failed = 2131034120;
        public static final int nosession_purchase_warning = 2131034121;
        public static final int processing_wait = 2131034122;
        public static final int publish_dialog_message = 2131034123;
        public static final int publish_dialog_title = 2131034124;
        public static final int sdk_not_inited = 2131034125;
        public static final int user_cancelled = 2131034126;
        public static final int verify_purchase = 2131034127;
        public static final int welcome_back = 2131034128;
        public static final int with_email_dialog_message = 2131034129;
        public static final int with_email_dialog_title = 2131034130;
        public static final int with_friends_dialog_message = 2131034131;
        public static final int with_friends_dialog_title = 2131034132;
    }

    public static final class layout {
        public static final int fv_webview = 2130903040;
    }

    public static final class id {
        public static final int fv_webview = 2131230720;
    }

    public static final class color {
        public static final int transparent = 2131099648;
    }
}
