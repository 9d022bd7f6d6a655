/*
 * Shows a borderless dialog with the stored activation code, the device MAC, the serial number and
 * the subscription start and expiry dates, all read from the preference store of OnlineApp. The
 * values are read once in the constructor, so the dialog does not refresh if the preferences
 * change while it is open. The green programme key closes it.
 */
package com.teltalor.striam.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.teltalor.striam.R;
import com.teltalor.striam.apps.OnlineApp;
import com.teltalor.striam.utils.Utils;

public class AccountInfoDlg extends Dialog {
    public AccountInfoDlg(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_account_info);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView code_txt,mac_txt,serial_txt,start_txt,expire_txt;
        code_txt = findViewById(R.id.dlg_account_code);
        mac_txt = findViewById(R.id.dlg_account_mac);
        serial_txt = findViewById(R.id.dlg_account_serial);
        start_txt = findViewById(R.id.dlg_account_start_date);
        expire_txt = findViewById(R.id.dlg_account_expire_date);

        // A missing code and any code containing "auto" both display as "Auto", so a stored
        // "auto123" still shows "Auto"; any other code is shown exactly as stored.
        if(OnlineApp.instance.getPreference().get("active_code")==null){
            code_txt.setText("Auto");
        }else {
            if (((String) OnlineApp.instance.getPreference().get("active_code")).contains("auto")) {
                code_txt.setText("Auto");
            } else {
                code_txt.setText((String) OnlineApp.instance.getPreference().get("active_code"));
            }
        }
        mac_txt.setText(Utils.getPhoneMac(context));
        serial_txt.setText(Utils.getPhoneSerialNumber());
        // The dates are shown without any formatting, as UpdateAccountDlg stored them after a
        // successful update.
        start_txt.setText((String) OnlineApp.instance.getPreference().get("start_date"));
        expire_txt.setText((String) OnlineApp.instance.getPreference().get("expire_date"));
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Only the key-down of the green key dismisses the dialog; every event still reaches the
        // superclass, so default key handling carries on.
        if(event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN){
            dismiss();
        }
        return super.dispatchKeyEvent(event);
    }
}
