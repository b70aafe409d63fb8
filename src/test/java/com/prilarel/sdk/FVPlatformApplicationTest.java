/*
 * Checks that starting the application initialises MiCommplatform with the app id, key and
 * landscape orientation from the manifest meta-data. It then checks that with no meta-data the
 * start still initialises it, just with a null app id.
 */
package com.prilarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FVPlatformApplicationTest {

    @Test
    public void appStartInitialisesXiaomiWithTheManifestValues() {
        // Replaces any earlier instance with one holding null info, so the values read below can
        // only come from this onCreate.
        MiCommplatform.Init(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        MiAppInfo info = MiCommplatform.getInstance().getAppInfo();
        assertEquals("local-xiaomi-app", info.getAppId());
        assertEquals("local-xiaomi-key", info.getAppKey());
        assertEquals(ScreenOrientation.horizontal, info.getOrientation());

        Application app = RuntimeEnvironment.getApplication();
        // With the meta-data removed, the test expects onCreate not to fail.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        app.onCreate();
        assertNull(MiCommplatform.getInstance().getAppInfo().getAppId());
    }
}
