/*
 * Hosts a UnityPlayer view inside a NativeActivity and bridges Unity to the FVPlatform singleton.
 * Lifecycle callbacks go to both the UnityPlayer and FVPlatform, and input events go to Unity
 * through injectEvent. Each public FVP* method posts a platform call to the UI thread of
 * UnityPlayer.currentActivity. Results come back to the Unity object "GameManager" via
 * UnitySendMessage, using a fixed method name for each call. onCreate must build mUnityPlayer and
 * call FVPlatform.onCreate before FVPInit queues initSdk, and every other override relies on that
 * field.
 */
package com.prilarel.biubiubiu2.mi;

import android.app.NativeActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.prilarel.fvsdkbase.FVPlatformBase;
import com.prilarel.sdk.FVPlatform;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityPlayerNativeActivity extends NativeActivity {
    /**
     * Created in onCreate; every other override dereferences it, so none may run before onCreate.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before super.onCreate sets up the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window must have its features in place before the superclass creates the native
        // window.
        super.onCreate(savedInstanceState);
        // NativeActivity claims the window surface for native code; passing null releases it so
        // the UnityPlayer view can render into it.
        getWindow().takeSurface(null);
        // 32-bit pixel format with no alpha channel, used for the window's drawing surface.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        this.mUnityPlayer = new UnityPlayer(this);
        // The UnityPlayer becomes the whole content view and takes focus, so key events reach this
        // activity and Unity.
        setContentView(this.mUnityPlayer);
        this.mUnityPlayer.requestFocus();
        // The platform gets this activity and the saved state before FVPInit asks it to initialise
        // the SDK.
        FVPlatform.getInstance().onCreate(this, savedInstanceState);
        FVPInit();
    }

    @Override
    protected void onDestroy() {
        // Unity is shut down before the superclass tears down the activity; the platform is
        // notified last.
        this.mUnityPlayer.quit();
        super.onDestroy();
        FVPlatform.getInstance().onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unity is paused after the superclass pause and resumed after the superclass resume,
        // keeping the same order as the platform calls.
        this.mUnityPlayer.pause();
        FVPlatform.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mUnityPlayer.resume();
        FVPlatform.getInstance().onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the platform gets onStop; Unity has already been paused in onPause.
        FVPlatform.getInstance().onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unity is told about rotation and other configuration changes so it can adapt without the
        // activity being recreated.
        this.mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE goes straight to Unity, while other key actions pass through normal
        // dispatch and reach onKeyDown or onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return this.mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // super is not called, so the default key handling (such as Back finishing the activity)
        // does not run; Unity's injectEvent result decides whether the event counts as handled.
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch and generic motion events (for example joystick or mouse) also go straight to
        // Unity.
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    /**
     * Registers two listeners with initSdk: a logout listener that sends FVPLogout whenever the
     * platform logs the user out, and an init listener that sends FVPInitSuccess or FVPInitFailure
     * once initialisation completes.
     */
    public void FVPInit() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FVPlatform.getInstance().initSdk(new FVPlatformBase.LogoutListener() {
                    @Override
                    public void onLogout() {
                        UnityPlayer.UnitySendMessage("GameManager", "FVPLogout", "");
                    }
                }, new FVPlatformBase.InitListener() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            UnityPlayer.UnitySendMessage("GameManager", "FVPInitSuccess", "");
                        } else {
                            UnityPlayer.UnitySendMessage("GameManager", "FVPInitFailure", "");
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the platform login flow; whatever JSON the platform returns is sent as text to
     * GameManager.FVPLoginAck.
     */
    public void FVPLogin() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FVPlatform.getInstance().login(new FVPlatformBase.CallbackListener() {
                    @Override
                    public void onComplete(JSONObject jsonResult) {
                        UnityPlayer.UnitySendMessage("GameManager", "FVPLoginAck", jsonResult.toString());
                    }
                });
            }
        });
    }

    /**
     * Same pattern as FVPLogin, but the platform result is delivered as FVPSwitchAccountAck.
     */
    public void FVPSwitchAccount() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FVPlatform.getInstance().switchAccount(new FVPlatformBase.CallbackListener() {
                    @Override
                    public void onComplete(JSONObject jsonResult) {
                        UnityPlayer.UnitySendMessage("GameManager", "FVPSwitchAccountAck", jsonResult.toString());
                    }
                });
            }
        });
    }

    /**
     * Passes the player's account, zone and role level to the platform without waiting for a
     * reply, so Unity gets no acknowledgement.
     */
    public void FVPUpdateGameData(final String appUserId, final String appUserName, final int zoneId, final String zoneName, final int roleLevel) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FVPlatform.getInstance().updateGameData(appUserId, appUserName, zoneId, zoneName, roleLevel);
            }
        });
    }

    /**
     * Only goodsId and cpOrderId reach the platform call, and the result comes back as
     * FVPPurchaseAck.
     */
    public void FVPPurchase(final String goodsId, String productName, final String cpOrderId, int priceInCent) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FVPlatform.getInstance().purchase(goodsId, cpOrderId, new FVPlatformBase.CallbackListener() {
                    @Override
                    public void onComplete(JSONObject jsonResult) {
                        UnityPlayer.UnitySendMessage("GameManager", "FVPPurchaseAck", jsonResult.toString());
                    }
                });
            }
        });
    }

    /**
     * The platform decides when to run the Runnable, and only then does Unity receive FVPExitGame;
     * if the platform never runs it, Unity hears nothing.
     */
    public void FVPExitGame() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FVPlatform.getInstance().exitGame(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage("GameManager", "FVPExitGame", "");
                    }
                });
            }
        });
    }

    /**
     * Show and hide only forward to the platform toolbar on the UI thread and report nothing back
     * to Unity.
     */
    public void FVPShowToolbar() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FVPlatform.getInstance().showToolbar();
            }
        });
    }

    public void FVPHideToolbar() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FVPlatform.getInstance().hideToolbar();
            }
        });
    }
}
