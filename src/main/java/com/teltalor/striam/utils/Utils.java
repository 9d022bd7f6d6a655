/*
 * Small helpers cover the device identifiers, the AES encryption used for request data and channel
 * URLs, the cache-age check, GZIP-in-Base64 decoding and dp-to-pixel conversion. encrypt and
 * decrypt both build their cipher through cipher(), so the two directions always share the same
 * key derivation, mode and padding.
 */
package com.teltalor.striam.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import com.teltalor.striam.apps.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    // saved channel lists are used without asking the server for this long (ms)
    public static final long CACHE_PERIOD = 60 * 60 * 1000;

    public static String getPhoneMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    public static String getPhoneSerialNumber() {
        return Build.SERIAL;
    }

    // AES/CBC with a SHA-256 hash of the key text as key and a zero IV; the flag picks the request header's key
    // (true) or the channel URLs' key (false)
    static Cipher cipher(int mode, boolean is_agent) throws Exception {
        String key = is_agent ? Constants.AGENT_KEY : Constants.CHANNEL_KEY;
        // SHA-256 always yields 32 bytes whatever the key text's length, so the AES key is always
        // 256 bits long.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    public static String encrypt(String plainText, boolean is_agent) throws Exception {
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, is_agent).doFinal(plainText.getBytes("UTF-8"));
        // NO_WRAP leaves out line breaks, so the result is one unbroken line of text.
        return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    public static String decrypt(String cryptedText, boolean is_agent) throws Exception {
        // DEFAULT decoding also accepts unwrapped Base64, so it reads what encrypt produced. A
        // wrong key or altered text makes doFinal throw, usually on the padding check.
        byte[] plainText = cipher(Cipher.DECRYPT_MODE, is_agent).doFinal(Base64.decode(cryptedText, Base64.DEFAULT));
        return new String(plainText, "UTF-8");
    }

    public static boolean is_cacheData(long age) {
        // For example, data 30 minutes old (1,800,000 ms) counts as fresh, but at exactly
        // 3,600,000 ms it no longer does.
        return age < CACHE_PERIOD;
    }

    // Base64 of GZIP data to text; null when the text is not that
    public static String decompressString(String compressed) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(compressed, Base64.DEFAULT)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The bytes are decoded as UTF-8 only once the stream has ended, so a multi-byte
            // character split across two reads stays intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5, while 10 dp gives 15.5, which becomes 15.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
