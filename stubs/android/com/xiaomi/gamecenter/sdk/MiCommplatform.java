package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

/**
 * Stand-in for the Xiaomi game-center SDK (sign-in and billing are not rebuilt here). Sign-in
 * answers code 0 with this device's account and a new session id; billing answers unpaid
 * (-18003). Only a test's own call to setLoginCode or setPayCode gives other answers.
 */
public class MiCommplatform {
    private static MiCommplatform sInstance;
    private static int sLoginCode = 0;
    private static int sPayCode = -18003;

    private final MiAppInfo appInfo;

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void Init(Context context, MiAppInfo appInfo) {
        sInstance = new MiCommplatform(appInfo);
    }

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    public static void setLoginCode(int code) {
        sLoginCode = code;
    }

    public static void setPayCode(int code) {
        sPayCode = code;
    }

    public MiAppInfo getAppInfo() {
        return appInfo;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (sLoginCode == 0) {
            listener.finishLoginProcess(0, new MiAccountInfo(10001L, "mi_player", UUID.randomUUID().toString()));
        } else {
            listener.finishLoginProcess(sLoginCode, null);
        }
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        listener.finishPayProcess(sPayCode);
    }
}
