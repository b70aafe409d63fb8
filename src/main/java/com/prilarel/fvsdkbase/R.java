package com.prilarel.fvsdkbase;

public final class R {
public static final class xml {
public static final int fv_config = 2130968576;
}

  public static final class style {
    public static final int AppBaseTheme=2131165184;
    public static final int AppTheme=2131165185;
    public static final int CustomAlertDialogStyle=2131165186;
    public static final int TransparentTheme=2131165187;
  }

  public static final class string {
    public static final int fv_exit_dialog_message=2131034112;
    public static final int fv_exit_dialog_no=2131034113;
    public static final int fv_exit_dialog_title=2131034114;
    public static final int fv_exit_dialog_yes=2131034115;
  }

  public static final class layout {
    public static final int fv_webview=2130903040;
  }

  public static final class id {
    public static final int fv_webview=2131230720;
  }

  public static final class color {
    public static final int transparent=2131099648;
  }
}
