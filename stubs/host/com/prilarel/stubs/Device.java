package com.prilarel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the device around the app under Robolectric: the package is installed with a
 * signature, the game server runs, and the main looper is idled while the app waits for answers.
 */
public class Device {

    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("30820122300d06092a864886f70d0101")};
        GameServer.start();
        UnityPlayer.messages.clear();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        waitFor(() -> lastMessage("FVPInitSuccess") != null || lastMessage("FVPInitFailure") != null);
        return controller;
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The text of the last message that Unity received for the method, or null. */
    public static String lastMessage(String method) {
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                if (UnityPlayer.messages.get(i)[1].equals(method)) {
                    return UnityPlayer.messages.get(i)[2];
                }
            }
        }
        return null;
    }
}
