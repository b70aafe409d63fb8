package com.prilarel.fvutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page given as the "url" extra. The page answers through JsHandler, which finishes
 * this activity with the result ("result" extra) or an error ("code" and "message" extras).
 */
public class WebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fv_webview);
        WebView webView = findViewById(R.id.fv_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsHandler(this), "JsHandler");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    public void finishWithResult(String result) {
        setResult(RESULT_OK, new Intent().putExtra("result", result));
        finish();
    }

    public void finishWithError(int code, String message) {
        setResult(RESULT_CANCELED, new Intent().putExtra("code", code).putExtra("message", message));
        finish();
    }
}
