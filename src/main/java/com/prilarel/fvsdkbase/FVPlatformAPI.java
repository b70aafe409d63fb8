/*
 * Sends requests to the platform's HTTP endpoints and hands each response or failure to one JSON
 * callback. Each public method asks the URL builder singleton for a secure base URL with an
 * endpoint path, adds its query parameters, and passes the builder to one of two sendRequest
 * overloads. Ordinary calls become GETs, while calls that carry a password become POSTs with a
 * form body. PlatformAPIResponseHandler parses the response text as JSON. Transport failures and
 * unparseable bodies become error objects from buildJsonError, so callers see every outcome
 * through the same onComplete signature.
 */
package com.prilarel.fvsdkbase;

import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FVPlatformAPI {
    /**
     * Receives either the server's parsed JSON or an object built by buildJsonError; callers tell
     * them apart by the success field and, for local errors, by networkError being true.
     */
    public interface FVPlatformAPICallback {
        void onComplete(JSONObject result);
    }

    /**
     * Adapts the async client's text callbacks to FVPlatformAPICallback, decoding bodies as UTF-8,
     * the charset passed to super; with a null callback the outcome is only logged.
     */
    static class PlatformAPIResponseHandler extends TextHttpResponseHandler {
        private FVPlatformAPICallback mCallback;

        public PlatformAPIResponseHandler(FVPlatformAPICallback callback) {
            super("utf-8");
            this.mCallback = callback;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // log only the path, the query carries tokens
            Timber.d("request "+  super.getRequestURI().getPath() + " failed, statusCode=" + statusCode + ", error=" + throwable.getLocalizedMessage() + ", responseString=" + responseString);
            if (this.mCallback != null) {
                // Only the throwable's message reaches the caller; the status code and response
                // body go to the log alone.
                this.mCallback.onComplete(buildJsonError(throwable.getLocalizedMessage()));
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Timber.d("request "+  super.getRequestURI().getPath() + " success, statusCode=" + statusCode + ", responseString=" + responseString);
            try {
                // A successful body that is not a JSON object, such as plain text "OK" or a
                // top-level array like [1], throws here and is reported as an error object instead
                // of reaching the caller raw.
                JSONObject result = new JSONObject(responseString);
                if (this.mCallback != null) {
                    this.mCallback.onComplete(result);
                }
            } catch (JSONException e) {
                if (this.mCallback != null) {
                    // This reuses buildJsonError, so a malformed body also carries networkError
                    // true, even though the HTTP exchange itself completed.
                    this.mCallback.onComplete(buildJsonError(responseString + " is not a valid json string"));
                }
            }
        }
    }

    /**
     * Builds {"success":false,"networkError":true} and adds message only for non-null msg; for
     * example, "timeout" yields {"success":false,"networkError":true,"message":"timeout"}.
     */
    private static JSONObject buildJsonError(final String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("networkError", true);
            if (msg != null) {
                result.put("message", msg);
            }
        } catch (JSONException e) {
            // it can't happen
            e.printStackTrace();
        }

        return result;
    }

    private static void sendRequest(Uri.Builder builder, FVPlatformAPICallback callback) {
        // Each call creates its own client, so no client settings carry over between requests.
        AsyncHttpClient client = new AsyncHttpClient();
        // Uri.Builder has already percent-encoded the path and query, so the client is told not to
        // encode the URL a second time.
        client.setURLEncodingEnabled(false);
        client.get(builder.build().toString(), new PlatformAPIResponseHandler(callback));
    }

    /** Posts the password in the form body, so that it stays out of the URL that servers log. */
    private static void sendRequest(Uri.Builder builder, String password, FVPlatformAPICallback callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setURLEncodingEnabled(false);
        // The password goes in a form field named password, while every other parameter stays in
        // the URL built above.
        client.post(builder.build().toString(), new RequestParams("password", password), new PlatformAPIResponseHandler(callback));
    }

    public static void getAppInfo(FVPlatformAPICallback callback) {
        Timber.d("getAppInfo...");
        // The URL builder singleton is initialized with location and app id in
        // FVPlatformBase.onCreate, and every request here builds its base URL from that state.
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/client/get_app_config");
        sendRequest(builder, callback);
    }

    public static void anonymousLogin(FVPlatformAPICallback callback) {
        Timber.d("anonymousLogin...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/auth/anonymous_token");
        // Asks the anonymous-token endpoint to answer in its token form; the two bind-token calls
        // below send the same parameter.
        builder.appendQueryParameter("response_type", "token");

        sendRequest(builder, callback);
    }

    public static void bindFacebookLogin(String fbToken, FVPlatformAPICallback callback) {
        Timber.d("bindFacebookLogin...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/auth/bind_token");
        builder.appendQueryParameter("response_type", "token");
        builder.appendQueryParameter("sdk", "facebook");
        // The external access token travels as a query parameter of a GET, not in a body.
        builder.appendQueryParameter("fb_access_token", fbToken);
        sendRequest(builder, callback);
    }

    public static void updateFVSession(FVPlatformAPICallback callback) {
        Timber.d("updateFVSession...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/auth/update_token");
        sendRequest(builder, callback);
    }

    public static void reportUserActivity(int counter, FVPlatformAPICallback callback) {
        Timber.d("reportUserActivity...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/stat/report_activity");
        builder.appendQueryParameter("sdk", "prilarel");
        // The counter is sent as a decimal string; FVPlatformBase passes 0 for the first report
        // after each updateGameData and 1 for later reports.
        builder.appendQueryParameter("counter", "" + counter);
        sendRequest(builder, callback);
    }

    public static void checkUserExists(String key, FVPlatformAPICallback callback) {
        Timber.d("checkUserExists...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/user/check_user_exists");
        builder.appendQueryParameter("key", key);
        sendRequest(builder, callback);
    }

    public static void checkForgotPasswordToken(String key, String token, FVPlatformAPICallback callback) {
        Timber.d("checkForgotPasswordToken...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/user/check_forgot_password_token");
        builder.appendQueryParameter("key", key);
        builder.appendQueryParameter("token", token);
        sendRequest(builder, callback);
    }

    public static void createLoginToken(String user_key, String password, FVPlatformAPICallback callback) {
        Timber.d("createLoginToken...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/auth/create_token");
        // Only the user key is in the query; the overload below posts the password in the body.
        builder.appendQueryParameter("user_key", user_key);

        sendRequest(builder, password, callback);
    }

    public static void sendForgotPasswordToken(String key, String subject, FVPlatformAPICallback callback) {
        Timber.d("sendForgotPasswordToken...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/user/send_forgot_password_token");
        builder.appendQueryParameter("key", key);
        builder.appendQueryParameter("subject", subject);
        sendRequest(builder, callback);
    }

    public static void resetPassword(String key, String token, String password, FVPlatformAPICallback callback) {
        Timber.d("resetPassword...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/user/reset_password");
        builder.appendQueryParameter("key", key);
        builder.appendQueryParameter("token", token);
        // The key and reset token stay in the query, and only the new password is posted in the
        // body.
        sendRequest(builder, password, callback);
    }

    public static void bindAnonymous(String user_key, String fv_user_id, String password, FVPlatformAPICallback callback) {
        Timber.d("bindAnonymous...");
        // The user id becomes a path segment, so id 42 gives /api/user/bind_anonymous/42, and
        // user_key is sent under the name email.
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/user/bind_anonymous/" + fv_user_id);
        builder.appendQueryParameter("email", user_key);
        sendRequest(builder, password, callback);
    }

    public static void registerAccount(String user_key, String password, FVPlatformAPICallback callback) {
        Timber.d("registerAccount...");
        Uri.Builder builder = null;
        if (Patterns.EMAIL_ADDRESS.matcher(user_key).matches()) {
            builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/user/email_regist/");
            builder.appendQueryParameter("email", user_key);
        } else {
            builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/user/mobile_regist/");
            builder.appendQueryParameter("mobile", user_key);
        }

        sendRequest(builder, password, callback);
    }

    public static void verifyAndDeliverGGPlayOrder(String fvsdkOrderId, String signedData, String signature, FVPlatformAPICallback callback) {
        Timber.d("verifyAndDeliverGGPlayOrder...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/payment/deliver_ggplay_order");
        builder.appendQueryParameter("order_id", fvsdkOrderId);
        builder.appendQueryParameter("signature", signature);
        builder.appendQueryParameter("signed_data", signedData);
        // Fixes the protocol version at 2, as the first createChannelOrder overload does.
        builder.appendQueryParameter("version", "2");
        sendRequest(builder, callback);
    }

    public static void createChannelOrder(String fvsdkUserId, String cpOrderId, FVGoodsInfo goodsInfo,
                                          String payChannel, FVPlatformAPICallback callback) {
        Timber.d("createChannelOrder...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/sdkpay/add_channel_order/");
        builder.appendQueryParameter("sdk_user_id", fvsdkUserId);
        builder.appendQueryParameter("market", "prilarel");
        builder.appendQueryParameter("channel", payChannel);
        // The goods id is sent twice, as goods_id and product_id, with the count fixed at 1 and
        // the price in cents, such as 499 for 4.99.
        builder.appendQueryParameter("goods_id", goodsInfo.id);
        builder.appendQueryParameter("product_count", "1");
        builder.appendQueryParameter("product_name", goodsInfo.name);
        builder.appendQueryParameter("product_id", goodsInfo.id);
        builder.appendQueryParameter("cp_order_id", cpOrderId);
        builder.appendQueryParameter("price_in_cent", "" + goodsInfo.priceInCent);
        builder.appendQueryParameter("currency_code", goodsInfo.currency);
        builder.appendQueryParameter("version", "2");
        sendRequest(builder, callback);
    }

    public static void getPayChannelRedirectURL(String payChannel, String fvsdkOrderId, FVPlatformAPICallback callback) {
        Timber.d("getPayChannelRedirectURL...");
        // The channel name is put into the path, so channel "x" calls /api/x/redirect/ with the
        // order id as payment_order_id.
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/" + payChannel + "/redirect/");
        builder.appendQueryParameter("payment_order_id", fvsdkOrderId);

        sendRequest(builder, callback);
    }

    public static void bindSdkLogin(String sdkName, Bundle sdkLoginData, FVPlatformAPICallback callback) {
        Timber.d("bindSdkLogin...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/auth/bind_token");
        builder.appendQueryParameter("response_type", "token");
        builder.appendQueryParameter("sdk", sdkName);

        // Every bundle entry becomes a query parameter under its own key; getString yields null
        // for values that are not Strings.
        for (String key : sdkLoginData.keySet()) {
            String value = sdkLoginData.getString(key);
            builder.appendQueryParameter(key, value);
        }

        sendRequest(builder, callback);
    }

    /**
     * Unlike the goods-based overload, this one sends the channel as sdk and omits market,
     * goods_id, count, currency and version.
     */
    public static void createChannelOrder(String fvsdkUserId, String product_id, String product_name, String cpOrderId, int priceCent, String orderChannel, FVPlatformAPICallback callback) {
        Timber.d("createChannelOrder...");
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/sdkpay/add_channel_order/");
        builder.appendQueryParameter("sdk_user_id", fvsdkUserId);
        builder.appendQueryParameter("sdk", orderChannel);
        builder.appendQueryParameter("product_id", product_id);
        builder.appendQueryParameter("product_name", product_name);
        builder.appendQueryParameter("cp_order_id", cpOrderId);
        builder.appendQueryParameter("price_in_cent", "" + priceCent);
        sendRequest(builder, callback);
    }

    public static void createVivoChannelOrder(final String fvsdkUserId, final String product_id, final String product_name, final String cpOrderId, int priceCent, final String vivoAppId, FVPlatformAPICallback callback) {
        // The notify URL embeds the app id in its path and is passed to the server as the
        // notifyUrl parameter.
        String callbackURL = FVUrlBuilder.getInstance().getPaymentCallbackBaseURL("/api/sdkpay/vivo/" + vivoAppId);
        Uri.Builder builder = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/sdkpay/add_vivo_order");
        builder.appendQueryParameter("sdk_user_id", fvsdkUserId);
        builder.appendQueryParameter("sdk", "vivo");
        builder.appendQueryParameter("product_id", product_id);
        builder.appendQueryParameter("product_name", product_name);
        builder.appendQueryParameter("cp_order_id", cpOrderId);
        builder.appendQueryParameter("price_in_cent", "" + priceCent);
        builder.appendQueryParameter("notifyUrl", callbackURL);
        sendRequest(builder, callback);
    }
}
