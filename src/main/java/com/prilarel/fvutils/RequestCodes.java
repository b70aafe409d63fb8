/*
 * Integer request codes that tell apart the screens this SDK starts for a result: Facebook
 * permission requests, the ZHANGYUE_AUTH_ACTIVITY sign-in, and the purchase, account-switch and
 * FV_COCLUA webviews.
 */
package com.prilarel.fvutils;

/**
 * request codes for SDK
 */
public class RequestCodes {
    // facebook authentication/authorization
    public static final int FB_AUTH_EMAIL_LOGIN                  = 0x000400D5;
    public static final int FB_AUTH_FRIENDS_GET_MY_FRIENDS       = 0x000400D4;
    public static final int FB_AUTH_PUBLISH_ACTION_FEED          = 0x000400D6;
    public static final int FB_AUTH_PUBLISH_ACTION_ACHIEVEMENT   = 0x000400D6;
    public static final int FB_AUTH_FRIENDS_GET_INVITABLE_FRIENDS= 0x000400D7;

    public static final int ZHANGYUE_AUTH_ACTIVITY = 0x00041EB0;

    public static final int FV_PURCHASE_WEBVIEW  = 0x0004013B;
    public static final int FV_SWITCHACCOUNT_WEBVIEW = 0x0004013A;
    public static final int FV_COCLUA_WEBVIEW    = 0x0004013C;
}
