/*
 * Robolectric tests for the web payment page and the Utils helpers. showPage opens WebviewActivity
 * on a local URL, and handler checks that the page was loaded with JavaScript on, then returns the
 * object registered under the name "JsHandler". The tests then call its jsFnCall as the page would
 * and read the result that the activity finishes with. The remaining tests call static Utils
 * methods directly, and the logging test reads the messages back through ShadowLog.
 */
package com.prilarel.fvutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class UtilsAndWebviewTest {

    /**
     * setup() takes the activity through create, start and resume, so the WebView has already been
     * given the URL from the "url" extra when this returns.
     */
    private WebviewActivity showPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("url", "http://127.0.0.1:4000/pay");
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    /**
     * The two assertions run before every handler lookup, so a load or settings failure shows up
     * here and not as a wrong result later.
     */
    private static JsHandler handler(WebviewActivity activity) {
        WebView webView = activity.findViewById(R.id.fv_webview);
        assertEquals("http://127.0.0.1:4000/pay", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        return (JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler");
    }

    @Test
    public void pageResultFinishesTheWebviewWithTheDecodedJson() throws Exception {
        WebviewActivity activity = showPage();
        // The page sends URL-encoded text: {"paid":true} becomes %7B%22paid%22%3Atrue%7D, and the
        // test expects it decoded back into the "result" extra.
        handler(activity).jsFnCall(URLEncoder.encode("{\"paid\":true}", "utf-8"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("{\"paid\":true}", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void undecodablePageResultFinishesTheWebviewWithError() {
        WebviewActivity activity = showPage();
        // "%zz" is not valid percent-encoding because z is not a hex digit, so decoding fails; the
        // test expects a cancelled result carrying code -1002 instead of a crash.
        handler(activity).jsFnCall("%zz");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(-1002, shadowOf(activity).getResultIntent().getIntExtra("code", 0));
    }

    @Test
    public void jsonErrorAndInputChecks() throws Exception {
        assertFalse(Utils.jsonError("bad").getBoolean("success"));
        assertEquals("bad", Utils.jsonError("bad").getString("message"));
        // A null message leaves the "message" key out entirely rather than storing a null value.
        assertFalse(Utils.jsonError(null).has("message"));
        assertTrue(Utils.isNullOrEmpty(null));
        // Text made only of whitespace counts as empty, while text with any visible character does
        // not.
        assertTrue(Utils.isNullOrEmpty(" \t "));
        assertFalse(Utils.isNullOrEmpty(" a "));
        assertTrue(Utils.isValidEmail("player@example.com"));
        assertFalse(Utils.isValidEmail("player@"));
        assertTrue(Utils.isValidPhone("+86 138 0013 8000"));
        assertFalse(Utils.isValidPhone("phone"));
    }

    @Test
    public void signatureDigestsAreLogged() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Signature signature = new Signature("3082010a0282010100c0ffee");
        // Installs the signature as the package's only one in Robolectric's package manager, so
        // the Utils methods read exactly these bytes.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {signature};
        // The expected values are computed from the same signature bytes, so the test does not
        // depend on their content. keyHash uses Base64 of the SHA-1 digest, and the LINE line uses
        // two lowercase hex digits per byte; %02x prints a Byte of -1 as "ff" and 10 as "0a".
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        // Timber drops messages when no tree is planted. DebugTree writes through
        // android.util.Log, which ShadowLog records. The tree is uprooted in finally so it does
        // not carry over into other tests.
        Timber.Tree tree = new Timber.DebugTree();
        Timber.plant(tree);
        try {
            Utils.logKeyHash(activity);
            Utils.logLinePackageSignature(activity);
        } finally {
            Timber.uproot(tree);
        }
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged.add(item.msg);
        }
        // The keyHash message ends with a newline, and contains() needs the exact string.
        assertTrue(logged.contains("keyHash: " + Base64.getEncoder().encodeToString(digest) + "\n"));
        assertTrue(logged.contains("LINE package signature: " + hex));
    }
}
