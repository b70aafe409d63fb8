/*
 * Adapts the Xiaomi game-center SDK to the FVPlatformBase contract as a single shared instance.
 * initSdk reads the app id and key from manifest meta-data and initializes MiCommplatform. login
 * either refreshes the existing FV session through updateFVToken or goes to switchAccount, and a
 * successful Xiaomi login there is bound to the FV backend by bindXiaoMiLogin. purchase first
 * creates a channel order on the backend, then opens Xiaomi payment with that order's id. Login
 * and purchase each hold one pending callback in base-class fields and refuse a second caller
 * while it is set. The Xiaomi uid and token stored by login are what purchase and isLoggedIn rely
 * on.
 */
package com.prilarel.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.prilarel.fvsdk.xiaomi.R;
import com.prilarel.fvsdkbase.FVGoodsInfo;
import com.prilarel.fvsdkbase.FVOrientation;
import com.prilarel.fvsdkbase.FVPlatformAPI;
import com.prilarel.fvsdkbase.FVPlatformBase;
import com.prilarel.fvsdkbase.FVSession;
import com.prilarel.fvsdkbase.FVSessionManager;
import com.prilarel.fvutils.Utils;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FVPlatform extends FVPlatformBase {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile FVPlatform _instance = null;
    /**
     * Xiaomi session id from the last successful login. isLoggedIn treats null or empty as logged
     * out, and login clears it when given a callback.
     */
    private String m_xiaoMiAccessToken;
    /**
     * Xiaomi uid kept as a decimal string. It is sent to the backend when binding and used as the
     * user for channel orders.
     */
    private String m_xiaoMiUserId;
    private String m_xiaomi_miliaoNick;
    /**
     * Read from manifest meta-data in initSdk. Both the id and the key must be present before
     * MiCommplatform is initialized.
     */
    private String m_xiaoMiAppId;
    private String m_xiaoMiAppKey;

    /**
     * Protected so that callers obtain the object through getInstance.
     */
    protected FVPlatform() {
    }

    public static FVPlatform getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (_instance == null) {
            synchronized (FVPlatform.class) {
                if (_instance == null) {
                    _instance = new FVPlatform();
                }
            }
        }

        return _instance;
    }

    @Override
    public boolean isLoggedIn() {
        boolean result = ((m_xiaoMiAccessToken != null) && !m_xiaoMiAccessToken.isEmpty());

        // Requires both a Xiaomi token and an opened FV session. A token with no active session
        // still gives false.
        FVSession session = FVSessionManager.getInstance().getActiveSession();
        if (session != null) {
            result = result && session.isOpened();
        } else {
            result = false;
        }

        Timber.d("isLoggedIn: " + result);
        return result;
    }

    @Override
    public String sessionSDK() {
        return "xiaomi";
    }

    @Override
    public void initSdk(LogoutListener logoutCallback, InitListener initCallback) {
        Timber.d("initSdk ...");
        // The base call runs first. This method then reads the base fields _activity and
        // _orientation and sets _inited.
        super.initSdk(logoutCallback, initCallback);
        try {
            ApplicationInfo ai = _activity.getPackageManager().getApplicationInfo(
                _activity.getPackageName(),
                PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. The getString below then throws a
            // NullPointerException, which the last catch logs, and _inited is not set to true.
            Bundle bundle = ai.metaData;

            m_xiaoMiAppId = bundle.getString("com.prilarel.sdk.xiaomiAppId", null);
            Timber.d("m_xiaoMiAppId: " + m_xiaoMiAppId);
            // The id and key are checked separately so that each missing one is logged and toasted
            // before the shared return below.
            if (m_xiaoMiAppId == null) {
                Timber.e("com.prilarel.sdk.xiaomiAppId is not configured at AndroidManifest.xml");
                Toast.makeText(_activity.getApplicationContext(), _activity.getString(R.string.init_sdk_failed), Toast.LENGTH_LONG).show();
                _inited = false;
            }

            m_xiaoMiAppKey = bundle.getString("com.prilarel.sdk.xiaomiAppKey", null);
            Timber.d("m_xiaoMiAppKey: " + m_xiaoMiAppKey);
            if (m_xiaoMiAppKey == null) {
                Timber.e("com.prilarel.sdk.xiaomiAppKey is not configured at AndroidManifest.xml");
                Toast.makeText(_activity.getApplicationContext(), _activity.getString(R.string.init_sdk_failed), Toast.LENGTH_LONG).show();
                _inited = false;
            }

            if (m_xiaoMiAppId == null || m_xiaoMiAppKey == null) {
                return;
            }

            MiAppInfo appInfo = new MiAppInfo();
            appInfo.setAppId(m_xiaoMiAppId);
            appInfo.setAppKey(m_xiaoMiAppKey);

            // Any orientation other than PORTRAIT, including null, maps to horizontal.
            if (_orientation == FVOrientation.PORTRAIT) {
                appInfo.setOrientation(ScreenOrientation.vertical);
            } else {
                appInfo.setOrientation(ScreenOrientation.horizontal);
            }

            MiCommplatform.Init(_activity.getApplicationContext(), appInfo);
            // Reached only when both the id and the key were found.
            _inited = true;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Timber.e("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
    }

    @Override
    public void login(CallbackListener callback) {
        Timber.d("login ...");
        if (_inited) {
            if (callback != null) {
                // Only one login may be pending. A second caller with a callback gets an immediate
                // error while the first is still in flight.
                if (_loginCallback != null) {
                    Timber.e("can't calling login until last login process finished");
                    callback.onComplete(Utils.jsonError("can't calling login multiple times."));
                    return;
                } else {
                    _loginCallback = callback;
                }
                // Clearing the token makes isLoggedIn false below, so a login with a callback
                // always shows the Xiaomi login. Only a call without a callback can reuse the
                // current session.
                m_xiaoMiAccessToken = null;
            }

            FVSession session = FVSessionManager.getInstance()
                .getActiveSession();
            if (isLoggedIn()) {
                Timber.d("updateFVToken isLoggedIn true");
                // Refreshes the FV session. If the backend reports failure, updateFVToken falls
                // back to switchAccount.
                updateFVToken(session);
            } else {
                Timber.d("switchAccount isLoggedIn false");
                // Passing null keeps the callback just registered here, because switchAccount
                // registers only a non-null one.
                switchAccount(null);
            }
        } else {
            Timber.e("calling login without init sdk..");
            if (callback != null) {
                callback.onComplete(Utils.jsonError("sdk is not inited."));
            }
        }
    }

    @Override
    public void switchAccount(CallbackListener callback) {
        Timber.d("switch Account ...");
        if (_inited) {
            if (callback != null ) {
                if (_loginCallback != null) {
                    Timber.e("can't calling login until last login process finished");
                    callback.onComplete(Utils.jsonError("can't calling login multiple times."));
                    return;
                } else {
                    _loginCallback = callback;
                }
            }

            // The Xiaomi SDK reports the outcome through this listener. Each non-zero code goes
            // straight to invokeLoginCallback, and success goes there after binding.
            MiCommplatform.getInstance().miLogin(_activity, new OnLoginProcessListener() {
                @Override
                public void finishLoginProcess(int code, MiAccountInfo accinfo) {
                    switch (code) {
                        // Code 0 is success. The uid, nickname and session id are stored first so
                        // that bindXiaoMiLogin can read them.
                        case 0:
                            // 登陆成功
                            long uid = accinfo.getUid();
                            String nickName = accinfo.getNikename();
                            String accessToken = accinfo.getSessionId();

                            m_xiaoMiUserId = Long.toString(uid);
                            m_xiaomi_miliaoNick = nickName;
                            m_xiaoMiAccessToken = accessToken;

                            Timber.d("m_xiaoMiUserId: " + m_xiaoMiUserId);
                            Timber.d("m_xiaoMiAccessToken: " + (m_xiaoMiAccessToken != null ? "<set>" : "null"));
                            Timber.d("m_xiaomi_miliaoNick: " + m_xiaomi_miliaoNick);

                            // Binding is posted to the UI thread through runOnUiThread. With no
                            // activity the binding is skipped and only an error is logged.
                            if (_activity != null) {
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FVPlatform.getInstance().bindXiaoMiLogin();
                                    }
                                });
                            } else {
                                Timber.e("can't invoke login callback, not initialized");
                            }
                            break;
                        // -102, -12 and -18006 get their own messages: login failed, login
                        // cancelled and login already in progress. Any other code gets the generic
                        // failure message.
                        case -102:
                            invokeLoginCallback( Utils.jsonError("登陆失败"));
                            break;
                        case -12:
                            invokeLoginCallback(Utils.jsonError("取消登录"));
                            break;
                        case -18006:
                            // 操作正在进行中
                            invokeLoginCallback(Utils.jsonError("登录操作正在进行中"));
                            break;
                        default:
                            // 登录失败
                            invokeLoginCallback( Utils.jsonError("登陆失败"));
                            break;
                    }
                }
            });
        } else {
            Timber.e("calling switchAccount without init sdk..");
            if ( callback != null) {
                callback.onComplete( Utils.jsonError("sdk is not inited."));
            }
        }
    }

    /**
     * Sends the stored Xiaomi uid, token and nickname to the FV backend under the "xiaomi"
     * channel. Whatever JSON the backend returns is passed unchanged to the login caller.
     */
    private void bindXiaoMiLogin() {
        Timber.d("bind xiaomi loggin");
        Bundle bundle = new Bundle();
        bundle.putString("xiaomi_user_id", m_xiaoMiUserId);
        bundle.putString("xiaomi_access_token", m_xiaoMiAccessToken);
        bundle.putString("xiaomi_miliaoNick", m_xiaomi_miliaoNick);

        FVPlatformAPI.bindSdkLogin("xiaomi", bundle, new FVPlatformAPI.FVPlatformAPICallback() {

            @Override
            public void onComplete(JSONObject result) {
                invokeLoginCallback(result);
            }

        });
    }

    /**
     * Asks the backend to refresh the FV session and reports through the pending login callback.
     */
    private void updateFVToken(FVSession session) {
        Timber.d("update prilarel session token");
        FVPlatformAPI.updateFVSession(new FVPlatformAPI.FVPlatformAPICallback() {
            @Override
            public void onComplete(JSONObject result) {
                // A missing success field counts as failure. Any failure retries through the
                // Xiaomi login UI instead of reporting an error.
                boolean success = result.optBoolean("success", false);
                if (success) {
                    invokeLoginCallback(result);
                } else {
                    switchAccount(null);
                }
            }
        });
    }

    /**
     * Checks the login, registers the single pending callback, looks up the name and price in
     * _appInfo, creates a backend order, then starts Xiaomi payment with that order's id.
     */
    public void purchase(final String productId, final String cpOrderId, final CallbackListener callback) {
        Timber.d("purchase...");
        // Not being logged in is reported straight to the given callback, without touching
        // _purchaseCallback.
        if (!isLoggedIn()) {
            Timber.e("puchase without login");
            if (callback != null)
                callback.onComplete(Utils.jsonError("you must login to purchase items."));
        } else {
            if (callback != null) {
                // Follows the same one-at-a-time rule as login: a second caller is refused while a
                // purchase is pending.
                if (_purchaseCallback != null) {
                    Timber.e("calling purchase multiple times while previous call is still under processing.");
                    callback.onComplete(Utils.jsonError("last purchase is processing, please wait a while"));
                    return;
                } else {
                    _purchaseCallback = callback;
                }
            }

            // From here, errors go through invokePurchaseCallback rather than the argument, since
            // the callback has now been registered.
            if ( _appInfo == null) {
                Timber.e("appInfo is null");
                invokePurchaseCallback( Utils.jsonError("appInfo is null"));
                return;
            }

            // An unknown productId stops the purchase before any backend order is made.
            FVGoodsInfo goodsInfo = _appInfo.getGoodsInfo(productId);
            if (goodsInfo == null) {
                Timber.e("productId does not exist");
                invokePurchaseCallback( Utils.jsonError("productId does not exist"));
                return;
            }

            final String productName = goodsInfo.name;
            final int priceInCent = goodsInfo.priceInCent;

            // The backend order carries the Xiaomi uid, the catalogue name and the price in cents.
            // The callback below runs when the backend responds.
            FVPlatformAPI.createChannelOrder(m_xiaoMiUserId, productId, productName, cpOrderId, priceInCent,
                "xiaomi", new FVPlatformAPI.FVPlatformAPICallback() {
                    @Override
                    public void onComplete(JSONObject result) {
                        try {
                            boolean success = result.optBoolean("success", false);
                            if (success) {
                                // getString throws JSONException when order_id is absent, and the
                                // outer catch turns that into an "invalid json response" error.
                                final String platformOrderId = result.getString("order_id");
                                MiBuyInfo miBuyInfo = new MiBuyInfo();
                                // The backend's order id goes to Xiaomi as the CP order id, while
                                // the caller's cpOrderId travels in the CP user-info field.
                                miBuyInfo.setCpOrderId( platformOrderId );
                                miBuyInfo.setCpUserInfo(cpOrderId);
                                miBuyInfo.setProductCode(productId);
                                // Always a single unit of productCode.
                                miBuyInfo.setCount( 1);

                                Timber.d("platformOrderId" + platformOrderId);
                                MiCommplatform.getInstance().miUniPay(_activity, miBuyInfo, new OnPayProcessListener() {
                                    @Override
                                    public void finishPayProcess(int code) {
                                        // 0 means paid, -18004 cancelled, -18003 failed and -18006
                                        // already in progress. Any other code is reported as
                                        // failed.
                                        switch (code) {
                                            case 0:
                                            {
                                                JSONObject retJson = new JSONObject();
                                                try {
                                                    retJson.put("success", true);
                                                    invokePurchaseCallback(retJson);
                                                } catch (JSONException e) {
                                                    // ignored
                                                }
                                            } break;

                                            case -18004:
                                                invokePurchaseCallback(Utils.jsonError("取消购买"));
                                                break;
                                            case -18003:
                                                invokePurchaseCallback(Utils.jsonError("购买失败"));
                                                break;
                                            case -18006:
                                                invokePurchaseCallback(Utils.jsonError("操作正在进行中"));
                                                break;
                                            default:
                                                invokePurchaseCallback(Utils.jsonError("购买失败"));
                                                break;
                                        }

                                    }
                                });
                            } else {
                                invokePurchaseCallback( Utils.jsonError( "add platform order failed"));
                            }
                        } catch (JSONException e) {
                            Timber.e("invalid json exception: " + e.getLocalizedMessage());
                            invokePurchaseCallback( Utils.jsonError( "invalid json response"));
                        }
                    }
                });
        }
    }
}
