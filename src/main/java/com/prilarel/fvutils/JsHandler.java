/*
 * Lets a page's JavaScript end the hosting WebviewActivity: the string it passes is URL-decoded as
 * UTF-8 and returned as the result, and a decoding failure ends the activity with error -1002.
 */
package com.prilarel.fvutils;

import android.webkit.JavascriptInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JsHandler {

    private WebviewActivity _activity;

    public JsHandler(WebviewActivity activity) {
        _activity = activity;
    }

    @JavascriptInterface
    public void jsFnCall(String jsonString ) {
        try {
            _activity.finishWithResult( URLDecoder.decode( jsonString, "utf-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e)  {
            _activity.finishWithError( -1002, e.getLocalizedMessage());
        }
    }
}
