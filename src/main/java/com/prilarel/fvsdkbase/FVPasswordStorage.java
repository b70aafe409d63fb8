/*
 * Process-wide singleton for reading and writing stored passwords by account name.
 * setApplicationContext must be called before savePassword or getPassword, since both open the
 * preferences through that context. Values are encrypted with FVAESEncryptor on save and decrypted
 * on read.
 */
package com.prilarel.fvsdkbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Stores FVAESEncryptor output per account name in the private preferences file
 * "kPrilarelAccountStorage".
 */
public class FVPasswordStorage {
    private static String TAG = FVPasswordStorage.class.getCanonicalName();
    private static volatile FVPasswordStorage _instance = null;
    private final String _spKey = "kPrilarelAccountStorage";
    private Context applicationContext = null;

    public FVPasswordStorage() {
    }

    /**
     * Double-checked locking on the volatile field ensures only one instance is created when
     * threads race.
     */
    public static FVPasswordStorage getInstance() {
        if (_instance == null) {
            synchronized (FVPasswordStorage.class) {
                if (_instance == null) {
                    _instance = new FVPasswordStorage();
                }
            }
        }
        return _instance;
    }

    public void setApplicationContext(Context context) {
        this.applicationContext = context;
    }

    /**
     * Any failure, including an unset context or an encryption error, is caught, and in that case
     * nothing is stored.
     */
    public void savePassword(String accountName, String password) {
        try {
            String encryptedPassword = FVAESEncryptor.encrypt(password);
            SharedPreferences sp = this.applicationContext.getSharedPreferences(_spKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(accountName, encryptedPassword);
            // commit writes to disk synchronously before returning, so a getPassword call made
            // right after sees the new value.
            ed.commit();
        } catch (Exception e) {
        }
    }

    public String getPassword(String accountName) {
        SharedPreferences sp = this.applicationContext.getSharedPreferences(_spKey, Context.MODE_PRIVATE);
        String encryptedPassword = sp.getString(accountName, "");
        String password = "";
        // An unknown account, or an empty stored value, returns "" without calling decrypt.
        if (!TextUtils.isEmpty(encryptedPassword)) {
            password = FVAESEncryptor.decrypt(encryptedPassword);
        }
        return password;
    }
}
