/*
 * Keeps the SDK's per-activity state and default behavior. onCreate reads manifest meta-data to
 * set up logging, app id, location and orientation, then initializes the config, URL builder and
 * session manager singletons. initSdk fetches app info through FVPlatformAPI and marks the
 * instance as inited on success. The base login operations answer with errors, and the Facebook
 * and guest checks return false. updateGameData starts one repeating task that reports activity
 * every 300 seconds on the UI thread, and login and purchase results go through one-shot callback
 * fields that are cleared after use.
 */
package com.prilarel.fvsdkbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.prilarel.fvutils.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FVPlatformBase {

    /**
     * Set in onCreate; the activity timer, exit dialog and invoke* methods all use it, and the
     * invoke methods only log an error while it is null.
     */
    protected Activity _activity = null;
    protected String _appId = null;
    protected String _location = null;
    protected FVAppInfo _appInfo = null;
    /**
     * Becomes true only when initSdk's app-info request reports success, and nothing here sets it
     * back.
     */
    protected boolean _inited = false;
    protected boolean _shouldShowWelcomeToast = true;
    protected LogoutListener _logoutCallback = null;
    /**
     * A one-shot listener: invokeLoginCallback clears it after the first delivery, so a later
     * result finds it null and is not delivered.
     */
    protected CallbackListener _loginCallback = null;
    protected CallbackListener _purchaseCallback = null;
    protected boolean _debugMode = false;
    /**
     * Toggled by onResume and onPause; activity reports are skipped while it is false.
     */
    protected boolean _isInForeground = true;
    /**
     * Stays LANDSCAPE unless onCreate finds an app id and an orientation value of exactly
     * "portrait".
     */
    protected FVOrientation _orientation = FVOrientation.LANDSCAPE;
    /**
     * Holds 0 for the first report after each updateGameData and 1 after that report has been
     * sent.
     */
    protected int _counter = 0;

    /**
     * A single worker thread only fires the timer; the actual work is posted to the UI thread.
     */
    private final ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Non-null while the report task is scheduled, which keeps updateGameData from scheduling it
     * twice; onDestroy clears it so a later call can schedule again.
     */
    private ScheduledFuture<?> _timerHandler = null;

    public static interface LogoutListener {
        public void onLogout();
    }

    public static interface InitListener {
        public void onComplete(boolean success);
    }

    public static interface CallbackListener {
        public void onComplete(final JSONObject result);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Timber.d("onCreate...");

        _activity = activity;

        // labelRes is 0 when the manifest label is not a string resource, in which case the app
        // name lookup is skipped and the game data's name stays unset.
        int nameId = activity.getApplicationContext().getApplicationInfo().labelRes;
        if (nameId == 0) {
            Timber.e("Application label is not configured, you should " +
                    "add \"android:label=\"@string/app_name\"\" attribute to " +
                    "Application tag in AndroidManifest.xml.");
        } else {
            String app_name = activity.getResources().getString(nameId);
            FVGameData.getCurrentGameData().setAppName(app_name);
        }

        try {
            ApplicationInfo ai = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
            // Falling back to Bundle.EMPTY lets the reads below return their defaults when the
            // manifest has no meta-data at all.
            Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;

            _debugMode = bundle.getBoolean("com.prilarel.sdk.debugMode", false);

            // Removing all trees before planting keeps repeated onCreate calls from stacking trees
            // and printing each line twice.
            Timber.uprootAll();
            if (_debugMode) {
                Timber.plant(new Timber.DebugTree());
            } else {
                Timber.plant(new ReleaseTree());
            }

            _shouldShowWelcomeToast = bundle.getBoolean("com.prilarel.sdk.showWelcome", true);

            _appId = bundle.getString("com.prilarel.sdk.appId");
            // The singletons below are initialized only when both the app id and the location are
            // present.
            if (Utils.isNullOrEmpty(_appId)) {
                Timber.e(
                        "com.prilarel.sdk.appId is not configured at " +
                                "AndroidManifest.xml, please add following lines:\n" +
                                "%s\n",
                        "        <meta-data\n" +
                                "            android:name=\"com.prilarel.sdk.appId\"\n" +
                                "            android:value=\"INPUT YOUR PRILAREL PLATFORM APP ID HERE\" />"
                );
            } else {
                String orientation = bundle.getString("com.prilarel.sdk.orientation");
                // TextUtils.equals is case-sensitive, so "Portrait" leaves the orientation at
                // LANDSCAPE.
                if (orientation != null && TextUtils.equals(orientation, "portrait")) {
                    _orientation = FVOrientation.PORTRAIT;
                }

                // get the location field
                _location = bundle.getString("com.prilarel.sdk.location");
                if (_location == null || TextUtils.isEmpty(_location)) {
                    Timber.e(
                            "com.prilarel.sdk.location is not configured at " +
                                    "AndroidManifest.xml, please add following lines:\n" +
                                    "%s\n",
                            "        <meta-data\n" +
                                    "            android:name=\"com.prilarel.sdk.location\"\n" +
                                    "            android:value=\"(cn) for China mailand, (en) for oversea apps\" />"
                    );
                } else {
                    Utils.logKeyHash(_activity);
                    FVConfig.init(_activity);
                    FVUrlBuilder.getInstance().init(_activity, _location, _appId);
                    FVSessionManager.getInstance().init(_activity);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // this should not happen
            e.printStackTrace();
        }
    }

    public void onResume() {
        Timber.d("onResume...");
        _isInForeground = true;
    }

    public void onPause() {
        Timber.d("onPause...");
        _isInForeground = false;
    }

    public void onStop() {
        Timber.d("onStop...");
    }

    public void onDestroy() {
        Timber.d("onDestroy...");
        // Cancelling with true may interrupt a running tick; the future is then nulled so the next
        // updateGameData can start a new one.
        FVSessionManager.getInstance().onDestroy(_activity);
        if (_timerHandler != null) {
            _timerHandler.cancel(true);
            _timerHandler = null;
        }
    }

    public void onTerminate() {
        Timber.d("onTerminate...");
    }

    public void onBackPressed() {
        Timber.d("onBackPressed...");
    }

    public void onSaveInstanceState(Bundle outState) {
        Timber.d("onSaveInstanceState...");
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult,requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Returning false tells the caller that this base did not handle the activity result.
        return false;
    }

    public FVAppInfo getAppInfo() {
        return _appInfo;
    }

    public String getLocation() {
        return _location;
    }

    public boolean isDebugMode() {
        return _debugMode;
    }

    public boolean isLoggedIn() {
        // True only when an active session exists and reports itself opened.
        FVSessionManager s = FVSessionManager.getInstance();
        boolean ret = false;
        FVSession session = s.getActiveSession();
        if (session != null) {
            ret = session.isOpened();
        }

        Timber.d("isLoggedIn: " + ret);
        return ret;
    }

    public boolean isFacebookLoggedIn() {
        return false;
    }

    public boolean isFacebookSupported() {
        return false;
    }

    public boolean isGuest() {
        return false;
    }

    public String getFVSession() {
        FVSessionManager sessionManager = FVSessionManager.getInstance();
        FVSession session = sessionManager.getActiveSession();
        // Gives the same result as sessionJson: the session's JSON text, or an empty string when
        // no session is active.
        return session == null ? "" : session.toJsonObject().toString();
    }

    public String sessionSDK() {
        FVSessionManager sessionManager = FVSessionManager.getInstance();
        FVSession session = sessionManager.getActiveSession();
        // Gives an empty string both when no session exists and when the session has no channel.
        return session == null || session.getChannel() == null ? "" : session.getChannel();
    }

    public String sessionJson() {
        FVSessionManager sessionManager = FVSessionManager.getInstance();
        FVSession session = sessionManager.getActiveSession();
        return session == null ? "" : session.toJsonObject().toString();
    }

    public void initSdk(LogoutListener logoutCallback, InitListener initCallback) {
        _logoutCallback = logoutCallback;

        // get the app info
        FVPlatformAPI.getAppInfo(new FVPlatformAPI.FVPlatformAPICallback() {
            @Override
            public void onComplete(JSONObject result) {
                Timber.d("get app info: " + result.toString());

                // A missing success field counts as failure, and error objects from FVPlatformAPI
                // carry false, so a network failure leaves _appInfo unchanged and reports false.
                boolean success = result.optBoolean("success", false);
                if (success) {
                    FVPlatformBase.this._appInfo = new FVAppInfo(result);
                    FVPlatformBase.this._inited = true;
                }

                if (initCallback != null) {
                    initCallback.onComplete(success);
                }

            }
        });

    }

    public void login(final CallbackListener callback) {
        // Reports failure at once, on the caller's thread; the callback must be non-null.
        callback.onComplete(Utils.jsonError("login is not implemented"));
    }

    public void guestLogin(final CallbackListener callback) {
        callback.onComplete(Utils.jsonError("guestLogin is not implemented"));
    }

    public void switchAccount(final CallbackListener callback) {
        callback.onComplete(Utils.jsonError("switchAccount is not implemented"));
    }

    public void updateGameData(String appUserId, String appUserName, int zoneId, String zoneName, int level) {

        Timber.d("updateGameData("
                + appUserId + ", "
                + appUserName + ", "
                + zoneId + ", "
                + zoneName + ", "
                + level);


        // Stores the values in the shared game-data singleton, which the timer reads for its zone
        // check.
        FVGameData gameData = FVGameData.getCurrentGameData();
        gameData.setAppUserId(appUserId);
        gameData.setAppUserName(appUserName);
        gameData.setAppUserLevel(level);
        gameData.setZoneId(zoneId);
        gameData.setZoneName(zoneName);

        // Resetting the counter makes the next report after each update send 0, with later ones
        // sending 1.
        _counter = 0;

        // The task is scheduled only once, with no initial delay, so the first tick runs at once;
        // later calls only refresh the data and the counter.
        if (_timerHandler == null) {
            _timerHandler = _scheduler.scheduleAtFixedRate(new Runnable() {
              @Override
              public void run() {
                  // The checks and the counter update run on the main thread, where
                  // invokeLoginCallback also sets the active session.
                  _activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          FVSession session = FVSessionManager.getInstance().getActiveSession();
                          // All three checks must pass; with zone id 0 from updateGameData the
                          // timer keeps ticking but never reports.
                          if (session != null && session.isOpened() &&
                                  FVGameData.getCurrentGameData().getZoneId() > 0 &&
                                  _isInForeground) {
                              // report user activity...

                              FVPlatformAPI.reportUserActivity(_counter, new FVPlatformAPI.FVPlatformAPICallback() {
                                  @Override
                                  public void onComplete(JSONObject result) {
                                      Timber.d("report activity result: %s", result.toString());
                                  }
                              });

                              if (_counter == 0)  {
                                  _counter = 1;
                              }
                          }
                      }
                  });
              }
          }, 0, 300, TimeUnit.SECONDS);
        }
    }

    public void showToolbar() {
        Timber.d("showToolbar ...");
    }

    public void hideToolbar() {
        Timber.d("hideToolbar ...");
    }

    public void enterBBS() {
        Timber.d("enterBBS ...");
    }

    /**
     * doExit runs only from the positive button; the negative button, a back press or a touch
     * outside just close the dialog.
     */
    public void exitGame(final Runnable doExit) {

        final String exit_title = _activity.getString(R.string.fv_exit_dialog_title);
        final String exit_msg = _activity.getString(R.string.fv_exit_dialog_message);
        final String exit_cancel = _activity.getString(R.string.fv_exit_dialog_no);
        final String exit_ok = _activity.getString(R.string.fv_exit_dialog_yes);

        AlertDialog dialog = new AlertDialog.Builder(_activity)
                .setTitle(exit_title)
                .setMessage(exit_msg)
                .setNegativeButton(exit_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(exit_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doExit.run();
                    }
                })
                .setCancelable(true).create();
        dialog.show();
    }

    public void invokeLoginCallback(final JSONObject result) {
        if (_activity != null) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A result without a boolean success key makes getBoolean throw, and then
                        // only the stack trace is printed while the listener is not called.
                        boolean success = result.getBoolean("success");
                        if (success) {
                            FVSessionManager sessionManager = FVSessionManager.getInstance();
                            // The new session is stored before the listener runs, so isLoggedIn
                            // already returns true inside the login callback.
                            FVSession newSession = FVSession.createSessionFromJsonObject(result);
                            sessionManager.setActiveSession(_activity, newSession);
                        }

                        if (_loginCallback != null) {
                            _loginCallback.onComplete(result);
                            _loginCallback = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            Timber.e("can't invoke login callback, not initialized");
        }
    }

    public void invokePurchaseCallback(final JSONObject result) {
        if (_activity != null) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Like the login listener, the purchase listener fires at most once per
                    // assignment and is cleared on delivery.
                    if (_purchaseCallback != null) {
                        _purchaseCallback.onComplete(result);
                        _purchaseCallback = null;
                    }
                }
            });

        } else {
            Timber.e("can't invoke purchase callback, not initialized");
        }
    }


    /**
     * In release mode this tree drops VERBOSE and DEBUG entries, which silences every Timber.d
     * call here, and passes higher priorities to Log.println without the throwable.
     */
    private static class ReleaseTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return;
            }

            Log.println(priority, tag, message);
        }
    }
}
