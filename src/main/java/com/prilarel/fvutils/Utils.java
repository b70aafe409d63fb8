/*
 * Static helpers shared across the SDK. Two log the SHA-1 digest of each signing certificate of
 * the running package, one as Base64 and one as lowercase hex. One builds the JSON failure object
 * that callbacks receive. Three check strings for blankness and for email or phone format.
 */
package com.prilarel.fvutils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Utils {

    /**
     * Logs one Base64 line per signing certificate. A missing package or digest algorithm is only
     * logged, and nothing is thrown to the caller.
     */
    public static void logKeyHash(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                // A new digest is created for each certificate, so each hash covers only that
                // signature.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Timber.i("keyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("name not found: " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            Timber.e("no such an algorithm: " + e.toString());
        }
    }

    public static void logLinePackageSignature(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                StringBuffer hexString = new StringBuffer();
                byte[] digest = md.digest();
                for (int i = 0; i < digest.length; i++) {
                    // Adding 0x100 forces three hex digits so the substring keeps two with a
                    // leading zero: byte 0x0A gives "10a" and then "0a", and byte -1 masks to
                    // 0xFF, gives "1ff" and then "ff".
                    hexString.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1, 3));
                }

                Timber.i("LINE package signature: " + hexString.toString().toLowerCase());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("name not found: " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            Timber.e("no such an algorithm: " + e.toString());
        }
    }

    /**
     * Never returns null. With a null message the object holds only success=false.
     */
    public static JSONObject jsonError(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            if ( message != null) {
                result.put( "message", message);
            }
        } catch (JSONException e) {
            Timber.e( "construct json result failed" + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Trims before checking, so "   " counts as empty but " a " does not.
     */
    public static boolean isNullOrEmpty( String str) {
        return (str == null || TextUtils.isEmpty(str.trim()));
    }

    /**
     * Unlike isNullOrEmpty, no null check is made before matching, and the whole string must
     * match.
     */
    public static boolean isValidEmail(String string) {
        return Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    public static boolean isValidPhone(String string) {
        return Patterns.PHONE.matcher(string).matches();
    }
}
