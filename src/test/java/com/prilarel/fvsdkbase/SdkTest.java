/*
 * Checks the SDK's lower layers directly under Robolectric: session serialization and expiry,
 * saved sessions and account history in preferences, password storage, every platform API call
 * against the default test server or a Backend server, per-location configuration and URL
 * building, and app info parsing. Launching the activity before each test sets up the
 * configuration, the URL builder and the session manager the way the app does.
 */
package com.prilarel.fvsdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.prilarel.biubiubiu2.mi.UnityPlayerActivity;
import com.prilarel.stubs.Device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's public calls, with the configuration, URL builder and sessions that the app sets up. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = Device.launch(UnityPlayerActivity.class).get();
    }

    @After
    public void restore() {
        Backend.restore();
        // configReadsEachLocationAndFallsBackForUnknownOnes re-inits the URL builder for an
        // unknown location, so every test resets it to "local".
        FVUrlBuilder.getInstance().init(activity, "local", "local-app");
    }

    private static long now() {
        // Seconds since the epoch, the unit these tests use for session expiry.
        return System.currentTimeMillis() / 1000L;
    }

    private static FVSession session(String userId, String channel, boolean anonymous, long lastLoginAt) {
        // An opened session whose token is built from the user id and which expires an hour ahead;
        // for "u1" the token is "token-u1".
        return new FVSession(userId, "token-" + userId, now() + 3600, "Nick", "a@example.com", anonymous,
                FVSessionState.OPENED, channel, "{}", "13800138000", lastLoginAt);
    }

    private static JSONObject await(Consumer<FVPlatformAPI.FVPlatformAPICallback> call) throws Exception {
        AtomicReference<JSONObject> result = new AtomicReference<>();
        // The callback stores the JSON answer, and waiting until it is non-null covers answers
        // that arrive on another thread.
        call.accept(result::set);
        assertTrue(Device.waitFor(() -> result.get() != null));
        return result.get();
    }

    @Test
    public void sessionJsonRoundTripAndOpenedState() throws Exception {
        FVSession session = session("u1", "prilarel", false, 5L);
        // A non-default login counter must also survive the JSON round trip.
        session.loginCounter(3);
        FVSession back = FVSession.createSessionFromJsonObject(session.toJsonObject());
        assertEquals(session.toString(), back.toString());
        assertTrue(back.isOpened());
        // JSON holding only a future expires_at already counts as opened. A default session does
        // not, and unparsable text yields null.
        assertTrue(FVSession.createSessionFromString("{\"expires_at\":" + (now() + 3600) + "}").isOpened());
        assertFalse(new FVSession().isOpened());
        back.setState(FVSessionState.CLOSED);
        assertTrue(back.isClosed());
        assertFalse(back.isOpened());
        assertNull(FVSession.createSessionFromString("not json"));

        // Java serialization must keep the same fields and the opened state as the JSON form.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(session);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(session.toString(), copy.toString());
        assertTrue(((FVSession) copy).isOpened());
    }

    @Test
    public void sessionWillExpireWithLessThanTenMinutesLeft() {
        FVSession session = new FVSession();
        long now;
        boolean atEdge;
        boolean justBefore;
        // Both checks must use the same second; if the clock ticks during the loop, it runs again.
        do {
            now = now();
            session.setExpiredAt(now + 600);
            atEdge = session.willExpire();
            session.setExpiredAt(now + 599);
            justBefore = session.willExpire();
        } while (now != now());
        // With exactly 600 seconds left the session is not about to expire, but with 599 it is, so
        // the limit is strictly under ten minutes.
        assertFalse(atEdge);
        assertTrue(justBefore);
    }

    @Test
    public void sessionsAreSavedPerLocationAndRestoredOnTheNextStart() {
        FVSessionManager manager = FVSessionManager.getInstance();
        manager.setActiveSession(activity, session("saved-1", "prilarel", false, 1L));
        // Sessions are saved under a key ending in the location, here "fvsessions-local".
        assertTrue(activity.getSharedPreferences("prilarelSessions", 0).getString("fvsessions-local", "").contains("saved-1"));
        // Clearing the field and calling init again restores the saved session from preferences.
        manager.activeSession = null;
        manager.init(activity);
        assertEquals("saved-1", manager.getActiveSession().getUserId());
        assertTrue(manager.getActiveSession().isOpened());

        // Saving an empty session replaces the saved active one, so a fresh manager restores an
        // empty user id.
        manager.setActiveSession(activity, new FVSession());
        FVSessionManager nextStart = new FVSessionManager();
        nextStart.init(activity);
        assertEquals("", nextStart.getActiveSession().getUserId());
    }

    @Test
    public void historyHoldsTheNewestThreePrilarelAccounts() {
        FVSessionManager manager = FVSessionManager.getInstance();
        // The values base+1 to base+4 are set out of order, so the history must sort by
        // lastLoginAt: base+4, base+3 and base+2 stay, and base+1 drops out as the fourth.
        long base = now() * 10;
        manager.setActiveSession(activity, session("h-oldest", "prilarel", false, base + 1));
        manager.setActiveSession(activity, session("h-newest", "prilarel", false, base + 4));
        manager.setActiveSession(activity, session("h-second", "prilarel", false, base + 3));
        manager.setActiveSession(activity, session("h-third", "prilarel", false, base + 2));
        // The anonymous session and the xiaomi-channel session have the highest times, yet both
        // must stay out of the history.
        manager.setActiveSession(activity, session("h-anonymous", "prilarel", true, base + 9));
        manager.setActiveSession(activity, session("h-xiaomi", "xiaomi", false, base + 9));
        List<String> ids = new ArrayList<>();
        for (FVSession session : manager.getHistorySessions()) {
            ids.add(session.getUserId());
        }
        assertEquals(Arrays.asList("h-newest", "h-second", "h-third"), ids);
    }

    @Test
    public void passwordIsStoredEncryptedAndGivenBack() {
        FVPasswordStorage storage = FVPasswordStorage.getInstance();
        storage.setApplicationContext(activity.getApplicationContext());
        // The password is stored under the account name in the "kPrilarelAccountStorage"
        // preferences, and the stored text must not contain the plain password.
        storage.savePassword("player@example.com", "s3cret-word");
        String stored = activity.getSharedPreferences("kPrilarelAccountStorage", 0).getString("player@example.com", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("s3cret-word"));
        assertEquals("s3cret-word", storage.getPassword("player@example.com"));
        // An account with nothing saved gives the empty string.
        assertEquals("", storage.getPassword("nobody@example.com"));
    }

    @Test
    public void everyApiCallSendsTheCommonParametersAndHandsOnTheServersJson() throws Exception {
        // Maps each expected request path to the call that should reach it, with insertion order
        // keeping the requests in this sequence. Here the default server answers with the path,
        // query and form it received.
        Map<String, Consumer<FVPlatformAPI.FVPlatformAPICallback>> echoed = new LinkedHashMap<>();
        echoed.put("/api/auth/anonymous_token", FVPlatformAPI::anonymousLogin);
        echoed.put("/api/user/check_user_exists", c -> FVPlatformAPI.checkUserExists("k", c));
        echoed.put("/api/user/check_forgot_password_token", c -> FVPlatformAPI.checkForgotPasswordToken("k", "t", c));
        echoed.put("/api/auth/create_token", c -> FVPlatformAPI.createLoginToken("k", "p", c));
        echoed.put("/api/user/send_forgot_password_token", c -> FVPlatformAPI.sendForgotPasswordToken("k", "s", c));
        echoed.put("/api/user/reset_password", c -> FVPlatformAPI.resetPassword("k", "t", "p", c));
        echoed.put("/api/user/bind_anonymous/u9", c -> FVPlatformAPI.bindAnonymous("k", "u9", "p", c));
        // registerAccount picks the path from the account text: the email address goes to
        // email_regist and the phone number to mobile_regist.
        echoed.put("/api/user/email_regist/", c -> FVPlatformAPI.registerAccount("player@example.com", "p", c));
        echoed.put("/api/user/mobile_regist/", c -> FVPlatformAPI.registerAccount("13800138000", "p", c));
        echoed.put("/payment/deliver_ggplay_order", c -> FVPlatformAPI.verifyAndDeliverGGPlayOrder("o", "d", "s", c));
        echoed.put("/api/alipay/redirect/", c -> FVPlatformAPI.getPayChannelRedirectURL("alipay", "o", c));
        echoed.put("/api/sdkpay/add_vivo_order", c -> FVPlatformAPI.createVivoChannelOrder("u", "p", "n", "cp", 600, "app9", c));
        Map<String, JSONObject> queries = new LinkedHashMap<>();
        Map<String, JSONObject> forms = new LinkedHashMap<>();
        for (Map.Entry<String, Consumer<FVPlatformAPI.FVPlatformAPICallback>> call : echoed.entrySet()) {
            JSONObject result = await(call.getValue());
            assertEquals(call.getKey(), result.getString("path"));
            // Every call must carry the client_id "local-app" that the URL builder was set up
            // with.
            assertEquals("local-app", result.getJSONObject("query").getString("client_id"));
            queries.put(call.getKey(), result.getJSONObject("query"));
            forms.put(call.getKey(), result.getJSONObject("form"));
        }
        // Each call that carries a password must send it in the form body and not in the query.
        for (String path : Arrays.asList("/api/auth/create_token", "/api/user/reset_password",
                "/api/user/bind_anonymous/u9", "/api/user/email_regist/", "/api/user/mobile_regist/")) {
            assertFalse(path, queries.get(path).has("password"));
            assertEquals(path, "p", forms.get(path).getString("password"));
        }
        // The notify URL is the base URL followed by "/api/sdkpay/vivo/" and the app id, "app9"
        // here.
        assertEquals("http://127.0.0.1:4000/api/sdkpay/vivo/app9", queries.get("/api/sdkpay/add_vivo_order").getString("notifyUrl"));
        assertEquals("player@example.com", queries.get("/api/user/email_regist/").getString("email"));

        // The remaining calls get the server's own answers rather than an echo. bindSdkLogin turns
        // xiaomi_user_id 42 into the user id "xiaomi-42".
        assertTrue(await(FVPlatformAPI::getAppInfo).has("goods"));
        assertEquals("no facebook user", await(c -> FVPlatformAPI.bindFacebookLogin("fb", c)).getString("message"));
        Bundle login = new Bundle();
        login.putString("xiaomi_user_id", "42");
        assertEquals("xiaomi-42", await(c -> FVPlatformAPI.bindSdkLogin("xiaomi", login, c)).getString("user_id"));
        assertFalse(await(FVPlatformAPI::updateFVSession).getBoolean("success"));
        assertTrue(await(c -> FVPlatformAPI.reportUserActivity(0, c)).getBoolean("success"));
        JSONObject goods = new JSONObject("{\"id\":\"gems_60\",\"name\":\"60 Gems\",\"price\":600}");
        // createChannelOrder accepts either a parsed goods record or its id, name and price given
        // separately.
        assertTrue(await(c -> FVPlatformAPI.createChannelOrder("u", "cp", new FVGoodsInfo(goods), "xiaomi", c)).has("order_id"));
        assertTrue(await(c -> FVPlatformAPI.createChannelOrder("u", "gems_60", "60 Gems", "cp", 600, "xiaomi", c)).has("order_id"));
    }

    @Test
    public void apiAnswersAnErrorWhenTheRequestFailsOrTheAnswerIsNotJson() throws Exception {
        // A body that is not JSON becomes a failure answer that quotes the body.
        Backend.answering("<html>busy</html>");
        JSONObject notJson = await(FVPlatformAPI::getAppInfo);
        assertFalse(notJson.getBoolean("success"));
        assertEquals("<html>busy</html> is not a valid json string", notJson.getString("message"));

        // A URL where the request fails must be reported with networkError true rather than as bad
        // JSON.
        FVConfig.getConfig("local").putString("secureUrl", "http://127.0.0.1:9");
        JSONObject failed = await(FVPlatformAPI::getAppInfo);
        assertFalse(failed.getBoolean("success"));
        assertTrue(failed.getBoolean("networkError"));
    }

    @Test
    public void configReadsEachLocationAndFallsBackForUnknownOnes() {
        assertEquals("http://127.0.0.1:4000", FVConfig.getConfig("local").getString("secureUrl"));
        assertEquals("zh_cn", FVConfig.getConfig("cn").getString("lang"));
        assertEquals("https://portal-en.example", FVConfig.getConfig("en").getString("secureUrl"));
        FVUrlBuilder urls = FVUrlBuilder.getInstance();
        assertEquals("http://127.0.0.1:4000", urls.getBaseURL());
        assertEquals("http://127.0.0.1:4000/pay/cb", urls.getPaymentCallbackBaseURL("/pay/cb"));

        // An unknown location falls back to the cn configuration, which sets the secure host, the
        // zh_cn language and the payment callback base.
        urls.init(activity, "nowhere", "local-app");
        assertEquals("http://portal-cn.example", urls.getBaseURL());
        Uri secure = urls.createSecureURLBuilder("/api/x").build();
        assertEquals("portal-cn.example", secure.getHost());
        assertEquals("zh_cn", secure.getQueryParameter("lang"));
        assertEquals("/api/y", urls.createUnsecureURLBuilder("/api/y").build().getPath());
        assertEquals("http://portal-cn.example/cb", urls.getPaymentCallbackBaseURL("/cb"));
    }

    @Test
    public void urlsCarryCredentialsOnlyForAnOpenedSessionAndLeaveUnknownGameDataOut() {
        FVGameData data = FVGameData.getCurrentGameData();
        // Resetting game data to its defaults checks which defaults are left out of URLs.
        data.setAppUserId("unknown");
        data.setAppUserName("unknown");
        data.setZoneId(0);
        FVSession session = session("url-1", "prilarel", false, 1L);
        FVSessionManager.getInstance().setActiveSession(activity, session);
        FVUrlBuilder urls = FVUrlBuilder.getInstance();

        Uri secure = urls.createSecureURLBuilder("/api/x").build();
        assertEquals("url-1", secure.getQueryParameter("user_id"));
        assertEquals("token-url-1", secure.getQueryParameter("access_token"));
        assertEquals("local-app", secure.getQueryParameter("client_id"));
        // App user id and name that are still "unknown" are left out, while a zone id of 0 is
        // still sent.
        assertNull(secure.getQueryParameter("app_user_id"));
        assertNull(secure.getQueryParameter("app_user_name"));
        assertEquals("0", secure.getQueryParameter("zone_id"));
        // The unsecure builder sends the user id but no access token.
        Uri unsecure = urls.createUnsecureURLBuilder("/api/x").build();
        assertEquals("url-1", unsecure.getQueryParameter("user_id"));
        assertNull(unsecure.getQueryParameter("access_token"));

        // Marking the session as a guest removes user_id from unsecure URLs, and an expiry only
        // 300 seconds away removes the access token from secure URLs.
        session.isGuest(true);
        assertNull(urls.createUnsecureURLBuilder("/api/x").build().getQueryParameter("user_id"));
        session.setExpiredAt(now() + 300);
        assertNull(urls.createSecureURLBuilder("/api/x").build().getQueryParameter("access_token"));
    }

    @Test
    public void appInfoFindsGoodsByIdAndByChannelProductId() throws Exception {
        JSONObject json = new JSONObject("{\"use_custom_iap\":true,\"supported_custom_iap_channels\":[\"alipay\"],"
                + "\"goods\":{\"g1\":{\"id\":\"g1\",\"name\":\"Gems\",\"price\":600,\"currency\":\"CNY\","
                + "\"product_ids\":{\"xiaomi\":\"mi.g1\"}}}}");
        FVAppInfo info = new FVAppInfo(json);
        FVGoodsInfo goods = info.getGoodsInfo("g1");
        // Looking up goods by id, or by channel and channel product id, returns the same object. A
        // channel with no product id gives null.
        assertSame(goods, info.getGoodsInfo("xiaomi", "mi.g1"));
        // The price field is read as cents.
        assertEquals(600, goods.priceInCent);
        assertEquals("mi.g1", goods.getProductId("xiaomi"));
        assertNull(goods.getProductId("vivo"));
        assertEquals(Arrays.asList("alipay"), info.getCustomIAPChannels());
        // GGPlay support needs "ggplay" among the custom channels, or use_custom_iap set to false.
        assertFalse(info.supportGGPlayIAP());
        json.getJSONArray("supported_custom_iap_channels").put("ggplay");
        assertTrue(new FVAppInfo(json).supportGGPlayIAP());
        assertTrue(new FVAppInfo(json.put("use_custom_iap", false)).supportGGPlayIAP());
    }
}
