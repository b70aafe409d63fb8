/*
 * Loads per-location server settings from the fv_config XML resource into a static map from
 * location name to Bundle. Each Bundle carries baseUrl, secureUrl, unsecureUrl, paymentCallbackUrl
 * and lang. getConfig reads from that map, and for an unknown location it builds built-in defaults
 * and caches them. init should run before the first getConfig, because defaults cached earlier are
 * overwritten only for locations the XML defines.
 */
package com.prilarel.fvsdkbase;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class FVConfig {
    /**
     * Shared by all callers and never cleared; entries from init or from getConfig fallbacks stay
     * for the process lifetime.
     */
    private static final HashMap<String, Bundle> m_config = new HashMap<>();

    public static void init(Activity activity) {
        Resources res = activity.getResources();
        XmlResourceParser xpp = res.getXml(R.xml.fv_config);
        try {
            // Steps through every parser event; only start tags named "location" are used and all
            // other elements are ignored.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("location")) {
                        // Attributes that are absent come back as null and are stored as null
                        // values in the Bundle.
                        String location = xpp.getAttributeValue(null, "name");
                        String secureUrl = xpp.getAttributeValue(null, "secureUrl");
                        String unsecureUrl = xpp.getAttributeValue(null, "unsecureUrl");
                        String paymentCallbackUrl = xpp.getAttributeValue(null, "paymentCallbackBase");
                        String lang = xpp.getAttributeValue(null, "lang");
                        Bundle data = new Bundle();
                        // baseUrl always mirrors secureUrl for entries read from XML.
                        data.putString("baseUrl", secureUrl);
                        data.putString("secureUrl", secureUrl);
                        data.putString("unsecureUrl", unsecureUrl);
                        data.putString("lang", lang);
                        // An absent or empty paymentCallbackBase falls back to unsecureUrl, so
                        // paymentCallbackUrl is set whenever the location has an unsecureUrl.
                        if (paymentCallbackUrl != null && !TextUtils.isEmpty(paymentCallbackUrl)) {
                            data.putString("paymentCallbackUrl", paymentCallbackUrl);
                        } else {
                            data.putString("paymentCallbackUrl", unsecureUrl);
                        }
                        // A repeated location name overwrites the earlier entry, so the last one
                        // in the file wins.
                        m_config.put(location, data);
                    }
                }
                xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The parser is closed on every path, including after an exception.
            xpp.close();
        }
    }

    /**
     * Unknown locations get a fallback Bundle whose one base URL serves as every URL that init
     * writes.
     */
    public static Bundle getConfig(String location) {
        Bundle result = m_config.get(location);
        if (result == null) {
            // Reaching here means init did not define this location, or init has not run yet.
            Timber.e("config of location " + location + " is null");
            result = new Bundle();
            if (location.equals("cn")) {
                result.putString("baseUrl", "http://portal-cn.example");
                result.putString("lang", "zh_cn");
            } else if (location.equals("en")) {
                result.putString("baseUrl", "http://portal-en.example");
                result.putString("lang", "en_us");
            } else if (location.equals("office")) {
                result.putString("baseUrl", "http://192.168.12.17:4000");
                result.putString("lang", "zh_cn");
            } else if (location.equals("local")) {
                result.putString("baseUrl", "http://127.0.0.1:4000");
                result.putString("lang", "en_us");
            } else {
                result.putString("baseUrl", "http://portal-cn.example");
                result.putString("lang", "zh_cn");
            }
            // Fallback entries have a single address, which becomes secure, unsecure and
            // payment-callback URL alike.
            result.putString("secureUrl", result.getString("baseUrl"));
            result.putString("unsecureUrl", result.getString("baseUrl"));
            result.putString("paymentCallbackUrl", result.getString("baseUrl"));
            // Caching means the error is logged only once per location, and later calls return the
            // same Bundle instance.
            m_config.put(location, result);
        }
        return result;
    }
}
