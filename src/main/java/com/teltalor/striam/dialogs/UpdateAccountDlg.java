/*
 * Takes a new activation code and sends it to the selected host's account URL along with the
 * device MAC, the serial number and the stored key_code. The same string, AES-encrypted, is also
 * handed to GetAsyncTask. The reply arrives in onGetResultsData under request code 2000. A
 * non-empty key_login there stores the new dates, key and code in preferences, which
 * AccountInfoDlg later displays. encrypt and decrypt share one key derivation and IV and overwrite
 * the cipher, key and spec fields on every call. The red programme key closes the dialog.
 */
package com.teltalor.striam.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltalor.striam.R;
import com.teltalor.striam.apps.OnlineApp;
import com.teltalor.striam.asyncs.GetAsyncTask;
import com.teltalor.striam.models.HostModel;
import com.teltalor.striam.utils.Utils;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UpdateAccountDlg extends Dialog implements GetAsyncTask.OnGetResultsListener {
    /**
     * Hashed with SHA-256 to give the AES key for both encrypt and decrypt; changing it means
     * decrypt can no longer read text that encrypt produced earlier.
     */
    String currentKey = "YOUR_ENCRYPTION_KEY";
    /**
     * These three fields are reassigned on each encrypt or decrypt call and hold only the state of
     * the latest call.
     */
    Cipher cipher;
    SecretKeySpec key;
    AlgorithmParameterSpec spec;
    TextView error_txt;
    EditText code_txt;
    /**
     * Kept so the result callback, which runs after the constructor returns, can show toasts.
     */
    Context context;
    public UpdateAccountDlg(@NonNull Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_update_account);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        error_txt = findViewById(R.id.error_msg_txt);
        code_txt = findViewById(R.id.update_code_txt);
        findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only a completely empty field stops the request here; input made only of
                    // spaces is still sent.
                    if(code_txt.getText().toString().isEmpty()){
                        Toast.makeText(context, "Please enter new code", Toast.LENGTH_SHORT).show();
                    }else {
                        // If no HostModel is stored under select_host, hostModel.getAccount_url()
                        // throws. The catch below only prints the trace, so the click has no
                        // visible effect.
                        HostModel hostModel = (HostModel) OnlineApp.instance.getPreference().get("select_host");
                        // Joins code, MAC, serial and key_code with slashes, for example
                        // "ABC/mac/serial/K1"; the request URL appends this same path to the
                        // account URL.
                        String sec_key = code_txt.getText().toString()+"/"+ Utils.getPhoneMac(context)+"/"+Utils.getPhoneSerialNumber()+"/"+OnlineApp.instance.getPreference().get("key_code");
                        // encrypt returns null on failure, and that null is passed to the task
                        // unchanged.
                        String enc_key = encrypt(sec_key);
                        // The request code 2000 given here is the one onGetResultsData checks
                        // before it accepts a reply.
                        GetAsyncTask asyncTask = new GetAsyncTask(context, 2000,enc_key);
                        asyncTask.execute(hostModel.getAccount_url()+code_txt.getText().toString()+"/"+Utils.getPhoneMac(context)+"/"+Utils.getPhoneSerialNumber()+"/"+ OnlineApp.instance.getPreference().get("key_code"));
                        asyncTask.onGetResultsData(UpdateAccountDlg.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onGetResultsData(Map map, int request_code) {
        // Replies that carry any other request code are ignored.
        if(request_code == 2000){
            // Any "error" entry counts as failure: only a toast is shown and nothing is stored.
            if(map.get("error")!=null){
                Toast.makeText(context, "Can not update your account", Toast.LENGTH_LONG).show();

            }else {
                String key_login = (String) map.get("key_login");
                // An empty key_login means the code was refused, so the server message is shown
                // and the input is cleared. A reply with no key_login at all would throw a
                // NullPointerException here.
                if(key_login.isEmpty()){
                    error_txt.setText((String) map.get("message"));
                    code_txt.setText("");
                }else {
                    error_txt.setText((String) map.get("message"));
                    // On success the dates, the new key_code and the entered code are all saved.
                    // The next update then sends the new key_code, and AccountInfoDlg shows the
                    // new values. The dialog stays open with the server message.
                    OnlineApp.instance.getPreference().put("expire_date",(String) map.get("expire_date"));
                    OnlineApp.instance.getPreference().put("start_date",(String) map.get("start_date"));
                    OnlineApp.instance.getPreference().put("key_code", key_login);
                    OnlineApp.instance.getPreference().put("active_code",code_txt.getText().toString());

                }

            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Mirrors AccountInfoDlg, but with the red key; the event is still passed on afterwards.
        if(event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED){
            dismiss();
        }
        return super.dispatchKeyEvent(event);
    }

    // AES/CBC with a SHA-256 hash of currentKey as key; returns Base64 without line breaks, or null on failure
    public String encrypt(String plainText) throws Exception {
        // The key is the entire 32-byte SHA-256 digest of currentKey, which gives AES-256. A new
        // Cipher is built on every call.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(currentKey.getBytes("UTF-8"));
            byte[] keyBytes = new byte[32];
            System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            key = new SecretKeySpec(keyBytes, "AES");
            spec = getIV();

            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
            // Base64.DEFAULT inserts a newline every 76 output characters; removing them keeps the
            // result on a single line.
            String encryptedText = new String(Base64.encode(cipherText, Base64.DEFAULT), "UTF-8");
            return encryptedText.replace("\n", "");

        } catch (Exception E) {
            Log.e("encrypt Exception", "encrypt Exception");
        }
        return null;
    }

    /**
     * Reverses encrypt: it expects Base64 text made with the same currentKey and IV, and line
     * breaks in it are accepted. A wrong key or corrupt input returns null.
     */
    public String decrypt(String cryptedText) throws Exception {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(currentKey.getBytes("UTF-8"));
            byte[] keyBytes = new byte[32];
            System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);

            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            key = new SecretKeySpec(keyBytes, "AES");
            spec = getIV();

            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            byte[] encryptedPlainText = Base64.decode(cryptedText, Base64.DEFAULT);
            byte[] decryptedPlainText = cipher.doFinal(encryptedPlainText);
            String decryptedText = new String(decryptedPlainText, "UTF-8");
            return decryptedText;

        } catch (Exception E) {
            // Logs under the same tag and message as encrypt, so the log does not show which of
            // the two failed.
            Log.e("encrypt Exception", "encrypt Exception");
        }
        return null;
    }

    /**
     * Returns a fresh 16-byte IV, one AES block long, with every byte zero, on each call.
     */
    private AlgorithmParameterSpec getIV() {
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        AlgorithmParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        return ivParameterSpec;
    }
}
