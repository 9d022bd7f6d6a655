/*
 * Runs activation-code login. On start it asks for or reads phone-state identifiers and pre-fills
 * the last saved code. The login button sends the code plus the device MAC and serial through
 * GetAsyncTask. The results callback either clears the stored codes on error, or saves the account
 * fields and turns the returned channel_list into CountryModel groups. It then prepends an "All"
 * group holding every channel, stores the groups in preferences and OnlineApp.countries,
 * re-applies saved favourites and opens HomeActivity. State is shared through
 * OnlineApp.instance.getPreference() under string keys such as active_code, key_code, select_host
 * and saved_channels.
 */
package com.teltalor.striam.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.teltalor.striam.R;
import com.teltalor.striam.apps.OnlineApp;
import com.teltalor.striam.asyncs.GetAsyncTask;
import com.teltalor.striam.models.ChannelModel;
import com.teltalor.striam.models.CountryModel;
import com.teltalor.striam.models.HostModel;
import com.teltalor.striam.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, GetAsyncTask.OnGetResultsListener {

    EditText code_txt;
    String IMEI;
    String device_unique_id;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both uses
     * must keep the same value.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loadIMEI();

        code_txt = findViewById(R.id.code_txt);

        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);

        // A stored code containing "auto" in any letter case is never shown in the field; any
        // other stored code pre-fills it.
        if (OnlineApp.instance.getPreference().get("active_code") != null) {
            String code = (String) OnlineApp.instance.getPreference().get("active_code");
            if (code.toLowerCase().contains("auto")) {
            } else {
                code_txt.setText(code);
            }
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                try {
                    // Only a fully empty field is rejected here; whitespace-only text still goes
                    // to the server.
                    if (code_txt.getText().toString().isEmpty()) {
                        Toast.makeText(this, "Please enter your active code", Toast.LENGTH_SHORT).show();
                    } else {
                        // Joins code, MAC and serial with slashes; for code ABC this gives "ABC/"
                        // + mac + "/" + serial. The encrypted form goes to GetAsyncTask, while the
                        // same three parts are also appended to the URL path.
                        String sec_key = code_txt.getText().toString() + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber();
                        HostModel hostModel;
                        // The first login with no saved host builds a default HostModel and
                        // persists it under select_host. Later logins reuse whatever host was
                        // saved, even if these defaults are changed.
                        if (OnlineApp.instance.getPreference().get("select_host") == null) {
                            hostModel = new HostModel(
                                    "http://203.0.113.22/user_validation_test/loginapp/validate/",
                                    "http://auth-service.example/user_validation/validate_version/check/",
                                    "http://auth-service.example/user_validation/update_accountapp/update/");

                            OnlineApp.instance.getPreference().put("select_host", hostModel);
                        } else {
                            hostModel = (HostModel) OnlineApp.instance.getPreference().get("select_host");
                        }

                        String enc_key = Utils.encrypt(sec_key, true);
                        // onGetResultsData parses a login reply only when request_code is 2,
                        // matching the value given here.
                        GetAsyncTask asyncTask = new GetAsyncTask(this, 2, enc_key);
                        asyncTask.execute(hostModel.getLogin_url() + code_txt.getText().toString() + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber());
                        asyncTask.onGetResultsData(this);
                    }

                } catch (Exception e) {
                    // Any exception while building the request, for example from encryption or
                    // reading device ids, is only printed, so the user sees no toast.
                    e.printStackTrace();
                }
                break;
            case R.id.close_btn:
                finish();
                break;
        }
    }

    @Override
    public void onGetResultsData(Map map, int request_code) {
        // Any non-null error entry wipes both active_code and key_code, so the next launch does
        // not pre-fill the field.
        if (map.get("error") != null) {

            OnlineApp.instance.getPreference().put("active_code", null);
            OnlineApp.instance.getPreference().put("key_code", null);
            Toast.makeText(this, "Can not load any datas.", Toast.LENGTH_LONG).show();
        } else {
            if (request_code == 2) {
                // key_login decides success: null or empty means the code was refused, and the
                // field is cleared after the server message is shown.
                String key_login = (String) map.get("key_login");

                Toast.makeText(this, (String) map.get("message"), Toast.LENGTH_LONG).show();
                if (key_login == null || key_login.isEmpty()) {
                    code_txt.setText("");
                } else {

                    // These preference writes happen before channel_list is checked, so an
                    // accepted code is saved as active even when the channel list is a string or
                    // empty.
                    OnlineApp.instance.getPreference().put("expire_date", (String) map.get("expire_date"));
                    OnlineApp.instance.getPreference().put("start_date", (String) map.get("start_date"));
                    OnlineApp.instance.getPreference().put("home_title", (String) map.get("title"));
                    OnlineApp.instance.getPreference().put("key_code", key_login);
                    OnlineApp.instance.getPreference().put("active_code", code_txt.getText().toString());
                    // When channel_list arrives as a String nothing further happens: the codes
                    // stay saved but no screen is opened.
                    if (map.get("channel_list") instanceof String) {

                    } else {

                        List<Map> ch_list = (List<Map>) map.get("channel_list");
                        if (ch_list == null || ch_list.size() == 0) {
                            code_txt.setText("");
                            Toast.makeText(this, "Can not load Channel data.", Toast.LENGTH_LONG).show();


                        } else {
                            List<CountryModel> countryModels = new ArrayList<>();
                            List<ChannelModel> all_channels = new ArrayList<>();
                            List<String> all_tps = new ArrayList<>();
                            if (ch_list.size() > 0) {
                                for (int i = 0; i < ch_list.size(); i++) {
                                    // Each channel_list entry becomes one CountryModel: flag,
                                    // flag2 (stored through setFlag1) and lang are copied, and its
                                    // channels list is converted below.
                                    Map mp = ch_list.get(i);
                                    CountryModel countryModel = new CountryModel();
                                    countryModel.setFlag((String) mp.get("flag"));
                                    countryModel.setFlag1((String) mp.get("flag2"));
                                    countryModel.setLang((String) mp.get("lang"));
                                    List<Map> chs = (List<Map>) mp.get("channels");
                                    List<ChannelModel> channelModels = new ArrayList<>();
                                    List<String> tps = new ArrayList<>();
                                    // Every country's type list starts with "All" before any
                                    // channel type, while all_tps, used for the combined group,
                                    // starts empty.
                                    tps.add("All");
                                    if (chs.size() > 0) {
                                        for (int j = 0; j < chs.size(); j++) {
                                            Map ch_mp = chs.get(j);
                                            boolean is_tp = false;
                                            boolean is_alltp = false;
                                            String type = (String) ch_mp.get("c_type");
                                            String additional = (String) ch_mp.get("additional");
                                            String ch_url = (String) ch_mp.get("channel_url");
                                            String prefix = (String) ch_mp.get("prefix");
                                            String channel_url;
                                            // An additional value of "1" marks a URL that must be
                                            // decrypted before the prefix is appended; if
                                            // decryption throws, the channel is still added, with
                                            // only an empty URL.
                                            if (additional.equals("1")) {
                                                channel_url = "";
                                                try {
                                                    channel_url = Utils.decrypt(ch_url, false) + prefix;
                                                } catch (Exception e) {
                                                }
                                            } else {
                                                // Otherwise the raw URL and prefix are concatenated
                                                // as they are, for example "a/b" and "/x" give
                                                // "a/b/x".
                                                channel_url = ch_url + prefix;
                                            }
                                            // Two distinct ChannelModel objects are built from the
                                            // same data, one for this country and one for the All
                                            // group, so later changes to one object do not show on
                                            // the other.
                                            channelModels.add(new ChannelModel((String) ch_mp.get("channel_name"), channel_url, type,(String) ch_mp.get("icone")));
                                            all_channels.add(new ChannelModel((String) ch_mp.get("channel_name"), channel_url, type,(String) ch_mp.get("icone")));
                                            // These linear scans keep tps and all_tps free of
                                            // duplicates in first-seen order; types news, sport,
                                            // news give tps [All, news, sport] and add news and
                                            // sport to all_tps once.
                                            for (int k = 0; k < tps.size(); k++) {
                                                if (type.equals(tps.get(k))) {
                                                    is_tp = true;
                                                }
                                            }
                                            if (!is_tp) {
                                                tps.add(type);
                                            }

                                            for (int l = 0; l < all_tps.size(); l++) {
                                                if (type.equals(all_tps.get(l))) {
                                                    is_alltp = true;
                                                }
                                            }
                                            if (!is_alltp) {
                                                all_tps.add(type);
                                            }


                                        }
                                    }

                                    countryModel.setChannels(channelModels);
                                    countryModel.setTypes(tps);

                                    countryModels.add(countryModel);
                                }
                                CountryModel all_cnt = new CountryModel();
                                all_cnt.setChannels(all_channels);
                                all_cnt.setTypes(all_tps);
                                all_cnt.setLang("All");
                                // The All group goes in at index 0, so each country's index in the
                                // saved list is one more than its index in channel_list.
                                countryModels.add(0, all_cnt);

                                OnlineApp.instance.getPreference().put("saved_channels", countryModels);
                                long time = new Date().getTime();
                                // save_time records when these channels were fetched, in epoch
                                // milliseconds from Date.getTime().
                                OnlineApp.instance.getPreference().put("save_time", time);
                                OnlineApp.countries = countryModels;

                                // loadFavData reads OnlineApp.countries, so it must run after that
                                // field is assigned just above.
                                loadFavData();
                                Intent intent = new Intent(this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(this, "Can not load Channel data.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * For each saved favourite channel, finds the first loaded channel with the same group lang,
     * name and URL. It replaces that channel in place with the saved object so its favourite flags
     * carry over. Favourites with no such match are ignored.
     */
    private void loadFavData() {
        if (OnlineApp.instance.getPreference().get("fav_data") != null) {
            List<CountryModel> favs = (List<CountryModel>) OnlineApp.instance.getPreference().get("fav_data");
            List<CountryModel> cnts = OnlineApp.countries;
            if (favs.size() > 0) {
                for (int i = 0; i < favs.size(); i++) {
                    CountryModel ff_cnt = favs.get(i);
                    if (ff_cnt.getChannels().size() > 0) {
                        for (int j = 0; j < ff_cnt.getChannels().size(); j++) {
                            // The labelled break below ends the search at the first match, so each
                            // favourite replaces at most one loaded channel.
                            ChannelModel f_cn = ff_cnt.getChannels().get(j);
                            // Replace the matching loaded channel with the saved favourite one
                            search:
                            for (int ii = 0; ii < cnts.size(); ii++) {
                                CountryModel cnt = cnts.get(ii);
                                if (cnt.getChannels().size() > 0) {
                                    for (int jj = 0; jj < cnt.getChannels().size(); jj++) {
                                        ChannelModel cn = cnt.getChannels().get(jj);
                                        // Lang must match too, so a favourite saved under the All
                                        // group only replaces entries of the All group, and one
                                        // saved under a country only replaces entries of that
                                        // country.
                                        if (ff_cnt.getLang().equals(cnt.getLang())) {
                                            if (cn.getName().equals(f_cn.getName())) {
                                                if (cn.getUrl().equals(f_cn.getUrl())) {
                                                    OnlineApp.countries.get(ii).getChannels().set(jj, f_cn);
                                                    break search;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }


    /**
     * Reads the device id and ANDROID_ID only when READ_PHONE_STATE is already granted. Otherwise
     * it requests the permission, and the same reads are repeated in onRequestPermissionsResult
     * once it is granted.
     */
    public void loadIMEI() {
        // Check if the READ_PHONE_STATE permission is already available.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // READ_PHONE_STATE permission has not been granted.
            requestReadPhoneStatePermission();
        } else {
            // READ_PHONE_STATE permission is already been granted.
            TelephonyManager mngr = (TelephonyManager) getSystemService(getApplicationContext().TELEPHONY_SERVICE);

            IMEI = mngr.getDeviceId();

            device_unique_id = android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            String imei_text = device_unique_id + "----" + mngr.getDeviceId();
        }
    }

    private void requestReadPhoneStatePermission() {
        // When Android reports that a rationale should be shown, no request is made at all, so the
        // ids stay null for this launch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {
            //ignore
        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // Only a single granted result counts; any other outcome leaves IMEI and
            // device_unique_id unset.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager mngr = (TelephonyManager) getSystemService(getApplicationContext().TELEPHONY_SERVICE);

                IMEI = mngr.getDeviceId();
                device_unique_id = android.provider.Settings.Secure.getString(getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
                String imei_text = device_unique_id + "----" + mngr.getDeviceId();

            } else {
                // Permission request was denied.
            }
        }
    }
}
