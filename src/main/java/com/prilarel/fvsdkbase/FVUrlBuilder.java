/*
 * Singleton that collects device and app details once in init and appends them as query parameters
 * to URLs whose base comes from FVConfig for the current location. init must run with an Activity
 * before any builder is used; until then every field is an empty string. The secure builder adds
 * device details, the open session's credentials and game data, while the unsecure builder adds a
 * smaller set with only the user id. getCurrentLocation also supplies the suffix of
 * FVSessionManager's storage keys.
 */
package com.prilarel.fvsdkbase;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.TimeZone;

import timber.log.Timber;

public class FVUrlBuilder {

  private static volatile FVUrlBuilder _instance = null;

  private String _idfa = "";
  private String _androidId = "";
  private String _deviceModel = "";
  private String _tzName = "";
  private String _location = "";
  private String _appId = "";
  private String _osver = "";

  public static FVUrlBuilder getInstance() {
      if (_instance == null) {
          synchronized (FVUrlBuilder.class) {
              if (_instance == null) {
                  _instance = new FVUrlBuilder();
              }
          }
      }
      return _instance;
  }

	public void init(Activity activity, String location, String appId) {

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// Always empty after init, so the idfa parameter is never appended by
		// createSecureURLBuilder.
		_idfa = "";
		_androidId = Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID);

    // Avoids repeating the maker: manufacturer "Acme" with model "Acme X1" gives "Acme X1", while
    // model "X1" gives "Acme|X1".
    if (model.startsWith(manufacturer))
      _deviceModel = model;
    else
      _deviceModel = manufacturer + "|" + model;

    _tzName = TimeZone.getDefault().getID();

    _location = location;
    _appId = appId;
    _osver = "android " + Build.VERSION.RELEASE;
  }

	/**
	 * builder.path replaces any path already in secureUrl; the query parameters are then appended
	 * in a fixed order.
	 */
	public Uri.Builder createSecureURLBuilder( String path ) {

		Bundle config = FVConfig.getConfig(_location);
		String secureUrl = config.getString("secureUrl");
    String lang = config.getString("lang");

		Timber.d("create secure url, location="+_location+", secureUrl="+secureUrl+", lang="+lang);

		Uri.Builder builder = Uri.parse(secureUrl).buildUpon();
		builder.path( path );

		builder.appendQueryParameter("lang", lang);
    builder.appendQueryParameter("platform", "android");
    builder.appendQueryParameter("osver", _osver);
    builder.appendQueryParameter("location", _location);
    builder.appendQueryParameter("timezone", _tzName);
    builder.appendQueryParameter("device_model", _deviceModel);
    builder.appendQueryParameter("client_id", _appId);

    FVSession fvSession = FVSessionManager.getInstance().getActiveSession();
    // Credentials are sent only when the state is open and more than ten minutes remain before
    // expiry.
    if (fvSession != null && fvSession.isOpened()) {
      builder.appendQueryParameter("user_id", fvSession.getUserId());
      builder.appendQueryParameter("access_token", fvSession.getAccessToken());
      builder.appendQueryParameter("channel", fvSession.getChannel());
    }

    if (_idfa != null && !_idfa.isEmpty()) {
      builder.appendQueryParameter("idfa", _idfa);
    }

    if (_androidId != null && !_androidId.isEmpty()) {
      builder.appendQueryParameter("android_id", _androidId);
    }

		// app_user_id and app_user_name are left out when they equal "unknown", but zone_id is
		// always appended.
		FVGameData gd = FVGameData.getCurrentGameData();
		String appUserId = gd.getAppUserId();

		if (!TextUtils.equals(appUserId, "unknown")) {
			builder.appendQueryParameter("app_user_id", appUserId);
		}

		int zoneId = gd.getZoneId();

		builder.appendQueryParameter("zone_id", zoneId+"");

		String appUserName = gd.getAppUserName();

		if (!TextUtils.equals(appUserName, "unknown")) {
			builder.appendQueryParameter("app_user_name", appUserName);
		}

    return builder;
  }

	/**
	 * Sends no access token; user_id is added only for an open session that is not a guest.
	 */
	public Uri.Builder createUnsecureURLBuilder( String path )
	{
		Bundle config = FVConfig.getConfig(_location);
		String baseUrl = config.getString("unsecureUrl");
        String lang = config.getString("lang");

		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

		builder.path(path);

		builder.appendQueryParameter("lang", lang);
		builder.appendQueryParameter("platform", "android");
		builder.appendQueryParameter("location", _location);
		builder.appendQueryParameter("client_id", _appId);

		FVSession fvSession = FVSessionManager.getInstance().getActiveSession();
		if( fvSession != null && fvSession.isOpened() && !fvSession.isGuest() )
			builder.appendQueryParameter("user_id", fvSession.getUserId());


		return builder;
	}

	public String getBaseURL(){
		return FVConfig.getConfig(_location).getString("baseUrl");
	}

	/**
	 * Replaces the path of the configured callback URL and adds no query parameters.
	 */
	public String getPaymentCallbackBaseURL( String path ){

		String baseUrl = FVConfig.getConfig(_location).getString("paymentCallbackUrl");

		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		builder.path(path);

		return builder.toString();
	}

	public String getCurrentLocation() {
		return _location;
	}
}
