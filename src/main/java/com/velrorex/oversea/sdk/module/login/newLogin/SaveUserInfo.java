/*
 * Keeps up to five remembered login accounts in the "account_info" preferences, each under its
 * login time in milliseconds as key with a JSON value of account and password. Saving first
 * removes earlier entries for the same account, writes the new one, and when more than five remain
 * deletes the one with the smallest key. The password is stored as an AES-GCM seal made with a key
 * held in the Android Keystore under the alias "account_info", and is opened again when accounts
 * are read. getAccountInfo fills a caller's list of names with the newest first and also fills an
 * in-memory account-to-password map that getAccountMap and deleteFromMap later serve and edit.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class SaveUserInfo {

    private static SaveUserInfo mInstance = null;
    /**
     * Filled by getAccountInfo with account name to opened password; null until that method has
     * run once.
     */
    private Map<String,String> accountMap;

    private SaveUserInfo(){}

    /**
     * Unsynchronized lazy creation; it relies on calls coming from a single thread.
     */
    public static SaveUserInfo getInstance() {
        if (mInstance == null) {
            mInstance = new SaveUserInfo();
        }
        return mInstance;
    }

    public void setAccountInfo(Activity act, String account, String password,Long nowTime){
        checkAccountInfo(act, account, password, nowTime);
    }

    // Stores the account keyed by login time, replacing older entries of the same account
    // and dropping the oldest entry once more than 5 are kept
    private void checkAccountInfo(final Activity act, final String account,
                                      final String password,final Long nowTime) {
        try {
            Map<String, ?> allContent = PreferencesUtils.getAll(act,
                    "account_info");
            EMALog.d("allContent.size："+allContent.size());
            // Starts at the current time so any stored login time, which is in the past, replaces
            // it; it ends as the oldest key.
            long smallTime = System.currentTimeMillis();
            for (Map.Entry<String, ?> entry : allContent.entrySet()) {
                // Keys are parsed as longs; a key that is not a number throws, and the catch then
                // skips saving the new entry.
                long logTime = Long.valueOf(entry.getKey());
                if (logTime < smallTime) {
                    smallTime = logTime;
                }
                JSONObject jsonObject = new JSONObject(entry.getValue().toString());
                String userName = jsonObject.getString("account");
                if (userName.equals(account)) {
                    EMALog.d("userName:" + userName);
                    PreferencesUtils.deletePreferences(act,
                            "account_info", logTime+"");
                }
                EMALog.d("logTime："+logTime+" , smallTime:"+smallTime);
            }

            // Saved after the duplicate removal, so an account appears once, under its latest
            // time.
            PreferencesUtils.savePreferences(act,
                    "account_info", nowTime+"",
                    getMsg(account,password));
            Map<String, ?> contentTemp = PreferencesUtils.getAll(act,
                    "account_info");
            // Trims to five: with keys 100 to 500 stored and 600 added, the size is six and key
            // 100 is removed.
            if(contentTemp.size()>5){
                EMALog.d("allContent.size()6:"+smallTime);
                PreferencesUtils.deletePreferences(act,
                        "account_info", smallTime+"");
            }
        }catch (Exception e){
            EMALog.e("checkAccountInfo Exception:"+e.getMessage());
            e.printStackTrace();
        }
    }

    private String getMsg(String account,String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", account);
            // The password is stored sealed; a Keystore failure stores "" so the account is
            // remembered without its password.
            jsonObject.put("password", seal(password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The remembered password is kept encrypted with an AES key of the Android Keystore, as
     * "iv:ciphertext" in Base64. Without the Keystore the password is not kept at all ("").
     */
    private static String seal(String password) {
        if (TextUtils.isEmpty(password)) return "";
        try {
            // No IV is given, so the cipher makes a fresh one for each seal, and it is kept in
            // front of the colon so open can reuse it.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keystoreKey());
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** The password seal kept; "" for none or one that can't be read. */
    private static String open(String sealed) {
        // A value without a colon, such as the "" stored when sealing failed, opens to "".
        int colon = sealed.indexOf(':');
        if (colon < 0) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length of 128 bits matches the GCM default used when sealing.
            cipher.init(Cipher.DECRYPT_MODE, keystoreKey(),
                    new GCMParameterSpec(128, Base64.decode(sealed.substring(0, colon), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(sealed.substring(colon + 1), Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the existing key under the alias or creates it once; the key is limited to GCM with
     * no padding, matching seal and open.
     */
    private static SecretKey keystoreKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias("account_info")) {
            return (SecretKey) keyStore.getKey("account_info", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("account_info",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Appends names to the given list and returns it; stored entries are read in the map's own
     * order, so only the first position is sorted.
     */
    public ArrayList<String> getAccountInfo(final Activity act, ArrayList<String> account_array) {
        try{
            if (accountMap == null){
                accountMap = new HashMap<>();
            }
            Map<String, ?> allContent = PreferencesUtils.getAll(act,
                    "account_info");
            EMALog.d("allContent.size："+allContent.size());
            long bigTime = 0;
            for (Map.Entry<String, ?> entry : allContent.entrySet()) {
                EMALog.d("logTime："+entry.getKey());
                long logTime = Long.valueOf(entry.getKey());
                JSONObject jsonObject = new JSONObject(entry.getValue().toString());
                String userName = jsonObject.getString("account");
                String password = open(jsonObject.getString("password"));
                // An entry newer than all seen so far goes to the front and the rest are appended,
                // so the newest login ends first: reading times 200, 500, 300 gives 500, 200, 300.
                if(logTime>bigTime){
                    if(account_array.size()!=0){
                        account_array.add(0,userName);
                    }else{
                        account_array.add(userName);
                    }
                    bigTime = logTime;
                }else{
                    account_array.add(userName);
                    EMALog.d(account_array.toString());
                }
                // Same-named entries overwrite each other here, so the last one read wins.
                accountMap.put(userName,password);
                EMALog.d("logTime："+logTime+" , bigTime:"+bigTime);
            }
            EMALog.d("bigTime:"+bigTime);
            // The value read for the newest key is not kept.
            PreferencesUtils.readFromPreferences(act,
                    "account_info", bigTime+"");
            EMALog.d("getAccountInfo msg:");
        }catch (Exception e){
            EMALog.e("getAccountInfo Exception:"+e.getMessage());
        }
        return account_array;
    }

    /**
     * Removes every stored entry for the account, whatever its time; the in-memory map is left as
     * is, and deleteFromMap covers that.
     */
    public void deleteAccountInfo(final Activity act, final String account) {
        try {
            Map<String, ?> allContent = PreferencesUtils.getAll(act,
                    "account_info");
            EMALog.d("allContent.account："+account);
            for (Map.Entry<String, ?> entry : allContent.entrySet()) {
                long logTime = Long.valueOf(entry.getKey());
                JSONObject jsonObject = new JSONObject(entry.getValue().toString());
                String userName = jsonObject.getString("account");
                if (userName.equals(account)) {
                    EMALog.d("deletsPreferences userName:" + userName);
                    PreferencesUtils.deletePreferences(act,
                            "account_info", logTime+"");
                }
            }
        }catch (Exception e){
            EMALog.e("checkAccountInfo Exception:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the map filled by getAccountInfo, or null if that has not run yet.
     */
    public Map<String,String> getAccountMap() {
        if(accountMap!=null){
            return accountMap;
        }
        return null;
    }

    /**
     * Only touches the in-memory map; stored preferences keep the account until deleteAccountInfo
     * is called.
     */
    public void deleteFromMap(String account){
        if(accountMap!=null){
            accountMap.remove(account);
        }
    }
}
