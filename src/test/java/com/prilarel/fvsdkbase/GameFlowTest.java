/*
 * Drives the app through UnityPlayerActivity's bridge methods under Robolectric. It checks what
 * reaches Unity through UnityPlayer's recorded messages, what the platform singleton and the
 * session manager hold, and what the GameServer and Xiaomi stubs record. Each test gets a freshly
 * launched activity. Teardown resets the Xiaomi stub's result codes, points the backend back at
 * the default server and destroys the activity. Most tests wait for an acknowledgment message,
 * because login, purchase and backend calls answer asynchronously.
 */
package com.prilarel.fvsdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.prilarel.biubiubiu2.mi.R;
import com.prilarel.biubiubiu2.mi.UnityPlayerActivity;
import com.prilarel.sdk.FVPlatform;
import com.prilarel.stubs.Device;
import com.prilarel.stubs.GameServer;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The program's jobs, played through the bridge methods that Unity calls. */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {
    /**
     * The process-wide platform instance; the tests read and set its fields, such as _inited and
     * the purchase callback, directly.
     */
    private final FVPlatform platform = FVPlatform.getInstance();
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void launch() throws Exception {
        controller = Device.launch(UnityPlayerActivity.class);
        activity = controller.get();
    }

    @After
    public void close() {
        // Resets the stub to the codes the tests start from: login succeeds, and a purchase fails
        // with the message that purchaseOrdersThenPaysThroughXiaomi expects first.
        MiCommplatform.setLoginCode(0);
        MiCommplatform.setPayCode(-18003);
        Backend.restore();
        // Skipped when a test has already destroyed the activity itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs a bridge call and waits for Unity's answer to it. */
    private String answer(Runnable bridgeCall, String method) throws Exception {
        // Clearing first means a stale answer, left by an earlier call or by startup, can't
        // satisfy the wait.
        UnityPlayer.messages.clear();
        bridgeCall.run();
        // The method name doubles as the assertion message when no answer arrives.
        assertTrue(method, Device.waitFor(() -> Device.lastMessage(method) != null));
        return Device.lastMessage(method);
    }

    private JSONObject login() throws Exception {
        return new JSONObject(answer(activity::FVPLogin, "FVPLoginAck"));
    }

    private JSONObject purchase(String goodsId) throws Exception {
        return new JSONObject(answer(() -> activity.FVPPurchase(goodsId, "Gems", "cp-1", 600), "FVPPurchaseAck"));
    }

    private UnityPlayer player() {
        // The player is the first child of the activity's content view.
        return (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void gameStartShowsThePlayerAndInitialisesFromTheManifest() {
        // Startup alone must register the activity with Unity, focus the player, send
        // FVPInitSuccess and load the goods, the location and the debug flag from the manifest.
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(player().isFocused());
        assertNotNull(Device.lastMessage("FVPInitSuccess"));
        assertEquals("60 Gems", platform.getAppInfo().getGoodsInfo("gems_60").name);
        assertEquals("local", platform.getLocation());
        assertTrue(platform.isDebugMode());
    }

    @Test
    public void initFailsWhenTheBackendRefusesAndToastsAMissingXiaomiAppId() throws Exception {
        // Removing the Xiaomi app id meta-data and making the backend refuse makes the repeated
        // init fail. The checked toast is init_sdk_failed, and the Xiaomi stub still holds the app
        // id "local-xiaomi-app".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.prilarel.sdk.xiaomiAppId");
        Backend.answering("{\"success\":false}");
        answer(activity::FVPInit, "FVPInitFailure");
        assertEquals(activity.getString(R.string.init_sdk_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(platform._inited);
        assertEquals("local-xiaomi-app", MiCommplatform.getInstance().getAppInfo().getAppId());
    }

    @Test
    public void loginBindsTheXiaomiUserAndSavesTheSession() throws Exception {
        JSONObject ack = login();
        assertTrue(ack.getBoolean("success"));
        assertEquals("xiaomi-10001", ack.getString("user_id"));
        assertTrue(platform.isLoggedIn());
        // A fresh manager restoring from preferences shows that the session was saved, not only
        // held in memory.
        FVSessionManager restored = new FVSessionManager();
        restored.init(activity);
        assertEquals(ack.getString("access_token"), restored.getActiveSession().getAccessToken());
        assertTrue(restored.getActiveSession().isOpened());
    }

    @Test
    public void loginErrors() throws Exception {
        // Forcing _inited to false checks the not-inited answer; the flag is then set back for the
        // rest of the test.
        platform._inited = false;
        assertEquals("sdk is not inited.", login().getString("message"));
        platform._inited = true;

        // The second call arrives while the first is still running, so its rejection is the latest
        // answer. The wait then lets the first login finish with a token before the next step.
        activity.FVPLogin();
        activity.FVPLogin();
        assertEquals("can't calling login multiple times.", new JSONObject(Device.lastMessage("FVPLoginAck")).getString("message"));
        assertTrue(Device.waitFor(() -> Device.lastMessage("FVPLoginAck").contains("access_token")));

        // Each stub login code must map to the message at the same index.
        int[] codes = {-12, -102, -18006};
        String[] messages = {"取消登录", "登陆失败", "登录操作正在进行中"};
        for (int i = 0; i < codes.length; i++) {
            MiCommplatform.setLoginCode(codes[i]);
            assertEquals(messages[i], login().getString("message"));
        }
        MiCommplatform.setLoginCode(0);

        // A refused bind must keep the previous session object as the active one.
        FVSession before = FVSessionManager.getInstance().getActiveSession();
        Backend.answering("{\"success\":false,\"message\":\"refused\"}");
        assertEquals("refused", login().getString("message"));
        assertSame(before, FVSessionManager.getInstance().getActiveSession());
    }

    @Test
    public void switchAccountAnswersWithTheNewSession() throws Exception {
        JSONObject ack = new JSONObject(answer(activity::FVPSwitchAccount, "FVPSwitchAccountAck"));
        assertTrue(ack.getBoolean("success"));
        assertEquals(ack.getString("access_token"), FVSessionManager.getInstance().getActiveSession().getAccessToken());
    }

    @Test
    public void gameDataGoesWithRequestsAndActivityIsReportedAtOnce() throws Exception {
        login();
        // Clearing the server's reports means the wait below sees only the report this update
        // triggers.
        GameServer.activityReports.clear();
        activity.FVPUpdateGameData("hero-7", "Hero", 3, "Zone 3", 12);
        assertTrue(Device.waitFor(() -> !GameServer.activityReports.isEmpty()));
        Map<String, String> report = GameServer.activityReports.get(0);
        assertEquals("hero-7", report.get("app_user_id"));
        assertEquals("Hero", report.get("app_user_name"));
        // Zone id 3 arrives as the query string "3", and user_id comes from the Xiaomi login
        // session.
        assertEquals("3", report.get("zone_id"));
        assertEquals("xiaomi-10001", report.get("user_id"));

        // After a relaunch and a new login, an update must produce a report again.
        controller.pause().stop().destroy();
        launch();
        login();
        GameServer.activityReports.clear();
        activity.FVPUpdateGameData("hero-7", "Hero", 4, "Zone 4", 12);
        assertTrue(Device.waitFor(() -> !GameServer.activityReports.isEmpty()));

        controller.pause().stop().destroy();
        launch();
        // With no active session there are no assertions. The sleep and the looper idle only let
        // any background work and its main-thread callback run before teardown.
        FVSessionManager.getInstance().setActiveSession(activity, null);
        activity.FVPUpdateGameData("hero-7", "Hero", 4, "Zone 4", 12);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseOrdersThenPaysThroughXiaomi() throws Exception {
        login();
        // The pay code left by close makes the first purchase fail; pay code 0 then lets the same
        // goods succeed.
        assertEquals("购买失败", purchase("gems_60").getString("message"));
        MiCommplatform.setPayCode(0);
        assertTrue(purchase("gems_60").getBoolean("success"));
    }

    @Test
    public void purchaseErrors() throws Exception {
        login();
        // The second purchase comes while the first is still processing and is rejected at once.
        // Waiting for the first purchase's failure answer frees the way for the next cases.
        activity.FVPPurchase("gems_60", "Gems", "cp-1", 600);
        activity.FVPPurchase("gems_60", "Gems", "cp-2", 600);
        assertEquals("last purchase is processing, please wait a while",
                new JSONObject(Device.lastMessage("FVPPurchaseAck")).getString("message"));
        assertTrue(Device.waitFor(() -> Device.lastMessage("FVPPurchaseAck").contains("购买失败")));

        // Unknown goods, a refused order and an order reply without the expected fields each give
        // their own message. An empty session counts as not logged in.
        assertEquals("productId does not exist", purchase("no_such_goods").getString("message"));
        Backend.answering("{\"success\":false}");
        assertEquals("add platform order failed", purchase("gems_60").getString("message"));
        Backend.answering("{\"success\":true}");
        assertEquals("invalid json response", purchase("gems_60").getString("message"));

        FVSessionManager.getInstance().setActiveSession(activity, new FVSession());
        assertEquals("you must login to purchase items.", purchase("gems_60").getString("message"));
    }

    @Test
    public void exitDialogSendsExitOnlyOnYes() {
        activity.FVPExitGame();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.fv_exit_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.fv_exit_dialog_message), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.fv_exit_dialog_yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.fv_exit_dialog_no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // "No" must send nothing to Unity, while "Yes" sends FVPExitGame with an empty message.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.lastMessage("FVPExitGame"));

        activity.FVPExitGame();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Device.lastMessage("FVPExitGame"));
    }

    @Test
    public void toolbarCallsAreOnlyLogged() {
        UnityPlayer.messages.clear();
        activity.FVPShowToolbar();
        activity.FVPHideToolbar();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged.add(item.msg);
        }
        // The toolbar calls must only log, leaving Unity's message list empty.
        assertTrue(logged.contains("showToolbar ..."));
        assertTrue(logged.contains("hideToolbar ..."));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void lifecycleAndInputReachThePlayer() throws Exception {
        UnityPlayer player = player();
        // Pause and resume must reach the player and flip the platform's foreground flag.
        controller.pause();
        assertTrue(player.paused);
        assertFalse(platform._isInForeground);
        controller.resume();
        assertFalse(player.paused);
        assertTrue(platform._isInForeground);

        player.received.clear();
        // Each event is dispatched once through the activity, and the player must receive them in
        // the same order. The touch appears twice because the touch handler and the generic-motion
        // handler both forward it.
        KeyEvent multiple = new KeyEvent(0L, "ab", 0, 0);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 1f, 1f, 0);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        activity.dispatchKeyEvent(multiple);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        activity.onTouchEvent(touch);
        activity.onGenericMotionEvent(touch);
        activity.onConfigurationChanged(config);
        activity.onWindowFocusChanged(false);
        assertEquals(Arrays.asList(multiple, down, up, touch, touch, config, false), player.received);

        login();
        SharedPreferences prefs = activity.getSharedPreferences("prilarelSessions", 0);
        // Clearing the preferences right before destroy shows that destroy itself writes the
        // active session back under the "local" location key.
        prefs.edit().clear().commit();
        controller.pause().stop().destroy();
        assertTrue(player.quitted);
        assertTrue(prefs.getString("fvactivesession-local", "").contains("xiaomi-10001"));
    }

    @Test
    public void platformState() throws Exception {
        assertEquals("xiaomi", platform.sessionSDK());
        List<JSONObject> answers = new ArrayList<>();
        // guestLogin answers synchronously here, so the list already holds its answer.
        platform.guestLogin(answers::add);
        assertEquals("guestLogin is not implemented", answers.get(0).getString("message"));

        JSONObject ack = login();
        assertTrue(platform.isLoggedIn());
        assertEquals(ack.getString("user_id"), new JSONObject(platform.getFVSession()).getString("user_id"));
        assertEquals(ack.getString("user_id"), new JSONObject(platform.sessionJson()).getString("user_id"));

        answers.clear();
        platform._purchaseCallback = answers::add;
        // The callback must deliver only once: the second invoke adds nothing to the list.
        platform.invokePurchaseCallback(ack);
        platform.invokePurchaseCallback(ack);
        assertEquals(Arrays.asList(ack), answers);

        // An empty session is not logged in, and a null session gives empty session strings. Login
        // must still work afterwards.
        FVSessionManager.getInstance().setActiveSession(activity, new FVSession());
        assertFalse(platform.isLoggedIn());
        FVSessionManager.getInstance().setActiveSession(activity, null);
        assertEquals("", platform.getFVSession());
        assertEquals("", platform.sessionJson());
        assertTrue(login().getBoolean("success"));
    }
}
