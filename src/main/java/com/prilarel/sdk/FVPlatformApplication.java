/*
 * Initializes the Xiaomi SDK once at process start, before any activity exists, using the app id,
 * key and orientation from manifest meta-data.
 */
package com.prilarel.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import timber.log.Timber;

public class FVPlatformApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(
                this.getPackageName(),
                PackageManager.GET_META_DATA);
            // Missing meta-data falls back to an empty bundle, so the lookups below return null
            // instead of throwing.
            Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;

            String appId = bundle.getString( "com.prilarel.sdk.xiaomiAppId" , null);
            Timber.d( "com.prilarel.sdk.xiaomiAppId: %s ", appId);
            // A missing id or key is only logged. Initialization still goes ahead with the null
            // values.
            if ( appId == null) {
                Timber.e("com.prilarel.sdk.xiaomiAppId is not configured at AndroidManifest.xml");
            }

            String appKey = bundle.getString( "com.prilarel.sdk.xiaomiAppKey", null);
            Timber.d( "com.prilarel.sdk.xiaomiAppKey: %s", appKey);
            if ( appKey == null) {
                Timber.e("com.prilarel.sdk.xiaomiAppKey is not configured at AndroidManifest.xml");
            }

            String orientation = bundle.getString( "com.prilarel.sdk.orientation");
            MiAppInfo appInfo = new MiAppInfo();
            appInfo.setAppId( appId);
            appInfo.setAppKey( appKey);
            // Only the exact value "portrait" selects vertical. An absent key or any other value,
            // such as "landscape", gives horizontal.
            if ( orientation != null && TextUtils.equals(orientation, "portrait")) {
                appInfo.setOrientation(ScreenOrientation.vertical);
            } else {
                appInfo.setOrientation(ScreenOrientation.horizontal);
            }
            // Runs on every process start. A NameNotFoundException skips it, and only the stack
            // trace is printed.
            MiCommplatform.Init(getApplicationContext(), appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
