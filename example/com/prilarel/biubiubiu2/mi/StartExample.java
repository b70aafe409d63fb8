package com.prilarel.biubiubiu2.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.prilarel.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the app runs in Robolectric with the stand-in game server, and this plays Unity's
 * side through the bridge methods. UnityPlayer prints every message that Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void play() throws Exception {
        UnityPlayerActivity activity = Device.launch(UnityPlayerActivity.class).get();

        activity.FVPLogin();
        Device.waitFor(() -> Device.lastMessage("FVPLoginAck") != null);

        activity.FVPUpdateGameData("hero-1", "Hero", 1, "Zone 1", 10);

        activity.FVPPurchase("gems_60", "60 Gems", "cp-order-1", 600);
        Device.waitFor(() -> Device.lastMessage("FVPPurchaseAck") != null);

        activity.FVPShowToolbar();

        activity.FVPExitGame();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog exitDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
