/*
 * Runs the splash screen and the start-up chain that decides where the app opens. A bundled video
 * plays first. When it ends, the app either restores a recent cached channel list or sends a
 * version check and then a login or validation request, switching to fallback host lookups when a
 * request fails. Each network step is a GetAsyncTask tagged with a request code, and its reply
 * comes back through onGetResultsData, which branches on that code to send the next request or to
 * open HomeActivity, LoginActivity or EmptyActivity. The callbacks share hostModel, host_url,
 * active_code and error_count, along with keys in the app preference store such as select_host,
 * key_code, active_code, saved_channels, save_time and is_delete. If the server reports a newer
 * version, update_info asks the user to update, and versionUpdate downloads the APK, checks that
 * it is signed like this app and hands it to the installer.
 */
package com.teltalor.striam.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.teltalor.striam.R;
import com.teltalor.striam.apps.OnlineApp;
import com.teltalor.striam.asyncs.GetAsyncTask;
import com.teltalor.striam.models.ChannelModel;
import com.teltalor.striam.models.CountryModel;
import com.teltalor.striam.models.HostModel;
import com.teltalor.striam.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LogoActivity extends AppCompatActivity implements GetAsyncTask.OnGetResultsListener {

    /**
     * Host whose version and login URLs are used. It is loaded from the "select_host" preference
     * or built from a fallback lookup reply, and it is written back to "select_host" after a
     * successful version check. It stays null on the default path until a validation reply
     * succeeds.
     */
    HostModel hostModel;
    /**
     * Base login URL that later 900 and 2000 replies append code/MAC/serial/key path segments to.
     * update_info sets it before the first login request, so those handlers depend on update_info
     * having run.
     */
    String host_url;
    /**
     * User code most recently sent in a validation request. It is kept alongside the copy stored
     * in preferences.
     */
    String active_code;
    /**
     * Position in the fallback host chain used by the top-level error branch. 0 means no fallback
     * has been tried yet, and each error moves it one step further. At 4 every host has failed and
     * EmptyActivity is shown.
     */
    int error_count=0;
    /**
     * Opens this activity from any context with a plain intent that carries no extras.
     */
    public static void start(Context context){
        Intent t = new Intent(context, LogoActivity.class);
        context.startActivity(t);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        final VideoView video = findViewById(R.id.splash_video);
        // Builds an android.resource URI to the raw splash video, so the clip plays from the APK
        // with no file access.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.splash_video;
        video.setVideoURI(Uri.parse(path));
        video.start();
        // All network work waits until the splash video has finished, so the video always plays to
        // its end before any routing decision.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops and resets the player before leaving this screen so it holds no playback
                // state.
                mp.stop();
                mp.reset();
                // A cached channel list exists. Its age decides whether the network can be
                // skipped.
                if (OnlineApp.instance.getPreference().get("saved_channels") != null){
                    // save_time is written as milliseconds from Date.getTime when channels are
                    // saved, so the cast expects a Long. def_time is the cache age in
                    // milliseconds; saved at 1,000,000 and read at 1,600,000, it is 600,000.
                    long time = (long)OnlineApp.instance.getPreference().get("save_time");
                    Date dt = new Date();
                    long cur_time = dt.getTime();
                    long def_time = cur_time - time;
                    // When Utils.is_cacheData accepts the age, the app goes straight to Home. That
                    // path does no version check and no login request.
                    if (Utils.is_cacheData(def_time)){
                        OnlineApp.countries = (List<CountryModel>)OnlineApp.instance.getPreference().get("saved_channels");
                        // Favourites must be merged after OnlineApp.countries is assigned, because
                        // loadFavData edits that list in place.
                        loadFavData();
                        OnlineApp.version_str = (String)OnlineApp.instance.getPreference().get("save_version");
                        startActivity(new Intent(LogoActivity.this,HomeActivity.class));
                        LogoActivity.this.finish();
                    }
                    else if (OnlineApp.instance.getPreference().get("select_host") == null) {
                        GetAsyncTask task = new GetAsyncTask(LogoActivity.this, 700, null);
                        task.execute("http://auth-service.example/user_validation/validate_version/check/");
                        task.onGetResultsData(LogoActivity.this);
                    }
                    else {
                        // A host was saved by an earlier successful run, so its own version URL is
                        // checked instead.
                        hostModel = (HostModel)OnlineApp.instance.getPreference().get("select_host");
                        GetAsyncTask task1 = new GetAsyncTask(LogoActivity.this, 700, null);
                        task1.execute(hostModel.getVersion_url());
                        task1.onGetResultsData(LogoActivity.this);
                    }
                }else if (OnlineApp.instance.getPreference().get("select_host") == null) {
                    GetAsyncTask task = new GetAsyncTask(LogoActivity.this, 700, null);
                    task.execute("http://auth-service.example/user_validation/validate_version/check/");
                    task.onGetResultsData(LogoActivity.this);
                }
                else {
                    hostModel = (HostModel)OnlineApp.instance.getPreference().get("select_host");
                    GetAsyncTask task1 = new GetAsyncTask(LogoActivity.this, 700, null);
                    task1.execute(hostModel.getVersion_url());
                    task1.onGetResultsData(LogoActivity.this);
                }
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The cast requires the video's parent in activity_logo to be a LinearLayout. Any other
        // parent throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)video.getLayoutParams();
        // Stretches the video to the full display size in pixels with no left margin.
        params.width=dm.widthPixels;
        params.height=dm.heightPixels;
        params.leftMargin=0;
        video.setLayoutParams(params);
    }

    @Override
    public void onGetResultsData(Map result, int request_code) {
        // An error reply is handled here for every request code before the code dispatch below. On
        // any error the stored active and key codes are cleared, so a failed request makes the
        // next launch start from an auto-code login.
        if (result.get("error") != null) {
            OnlineApp.instance.getPreference().put("active_code", null);
            OnlineApp.instance.getPreference().put("key_code",null);
            // fall back through the host update servers one after another
            if (error_count == 0){
                error_count = 1;
                GetAsyncTask task = new GetAsyncTask(this, 300, null);
                task.execute("http://hosts-primary.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=" + Utils.getPhoneMac(this));
                task.onGetResultsData(this);
            }else if (error_count == 1){
                error_count = 2;
                GetAsyncTask task = new GetAsyncTask(this, 400, null);
                task.execute("http://hosts-secondary.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=" + Utils.getPhoneMac(this));
                task.onGetResultsData(this);
            }else if (error_count == 2){
                error_count = 3;
                GetAsyncTask task = new GetAsyncTask(this, 500, null);
                task.execute("https://hosts-cdn.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=" + Utils.getPhoneMac(this));
                task.onGetResultsData(this);
            }else if (error_count == 3){
                error_count = 4;
                GetAsyncTask task = new GetAsyncTask(this, 600, null);
                task.execute("http://203.0.113.10/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=" + Utils.getPhoneMac(this));
                task.onGetResultsData(this);
            }else if (error_count == 4){
                // Reached on the fifth error in a row, after all four host lookups have failed.
                // The user is sent to EmptyActivity with a message.
                Intent i = new Intent(this, EmptyActivity.class);
                i.putExtra("msg","Can not load any datas.");
                startActivity(i);
                finish();
            }
        } else {
            // 900 is the reply to the auto-code login that update_info sends when no key or code
            // is stored.
            if (request_code == 900) {
                String key = (String)result.get("key_login");
                String a_code = (String)result.get("user_code");
                // The server message is shown as a toast whatever branch is taken after it.
                Toast.makeText(this,(String)result.get("message"),Toast.LENGTH_LONG).show();
                // When is_delete_key is "0", a validation request (2000) is sent at once with the
                // returned key and code. Execution then continues past this block, so the key and
                // code checks below still run for the same reply.
                if (result.get("is_delete_key") != null) {
                    String is_delete = result.get("is_delete_key").toString();
                    if (is_delete.equals("0")) {
                        try {
                            OnlineApp.instance.getPreference().put("key_code", key);
                            OnlineApp.instance.getPreference().put("active_code", a_code);
                            // The security key is code/MAC/serial/key. It is encrypted and passed
                            // as the third constructor argument, while the same fields go in plain
                            // form as path segments after host_url.
                            String security_key = a_code + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber() + "/" + key;
                            active_code = a_code;
                            String encrypted = Utils.encrypt(security_key, true);
                            GetAsyncTask task = new GetAsyncTask(this, 2000, encrypted);
                            task.execute(host_url + a_code + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber() + "/" + key);
                            task.onGetResultsData(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // An empty or missing key means the device was removed. is_delete is set so the
                // next update_info sends a 2000 request without a key segment, and the user goes
                // to login.
                if (key == null || key.isEmpty() ){
                    /*delete*/
                    OnlineApp.instance.getPreference().put("active_code",null);
                    OnlineApp.instance.getPreference().put("is_delete",true);
                    startActivity(new Intent(this,LoginActivity.class));
                    this.finish();
                }else {
                    // A key with no user code means the reply already carries account fields and
                    // the channel list, so they are stored here without a second request.
                    if (a_code == null || a_code.isEmpty() ){
                        OnlineApp.instance.getPreference().put("key_code",key);
                        OnlineApp.instance.getPreference().put("expire_date",(String)result.get("expire_date"));
                        OnlineApp.instance.getPreference().put("start_date",(String)result.get("start_date"));
                        OnlineApp.instance.getPreference().put("home_title",(String)result.get("title"));
                        Object obj = result.get("channel_list");
                        // The server may send channel_list as a string instead of a list. That is
                        // taken as no usable account, and the user goes to login.
                        if (obj instanceof String){
                            startActivity(new Intent(this,LoginActivity.class));
                            finish();
                        }else {
                            List<Map> ch_list = (List<Map>)result.get("channel_list");
                            if (ch_list == null || ch_list.size() == 0){
                                Intent i = new Intent(LogoActivity.this, EmptyActivity.class);
                                i.putExtra("msg", "Can not load Channel data.");
                                startActivity(i);
                                finish();
                            }else {
                                // Builds one CountryModel per list entry, holding its flags,
                                // language, channels and distinct channel types in first-seen
                                // order. Unlike the 2000 branch, this one adds no "All" entries.
                                List<CountryModel> countryModels = new ArrayList<>();
                                if (ch_list.size() > 0){
                                    for (int i=0;i<ch_list.size();i++){
                                        Map country = ch_list.get(i);
                                        CountryModel cnt = new CountryModel();
                                        cnt.setFlag((String)country.get("flag"));
                                        cnt.setFlag1((String)country.get("flag2"));
                                        cnt.setLang((String)country.get("lang"));
                                        // Each entry must carry a channels list; a missing one
                                        // throws NullPointerException when its size is read.
                                        List<Map> channels = (List<Map>)country.get("channels");
                                        List<ChannelModel> chnls = new ArrayList<>();
                                        List<String> tps = new ArrayList<>();
                                        if (channels.size() > 0){
                                            for (int j=0;j<channels.size();j++){
                                                Map ch = channels.get(j);
                                                String ch_type = (String)ch.get("c_type");
                                                String additional = (String)ch.get("additional");
                                                String enc_url = (String)ch.get("channel_url");
                                                String prefix = (String)ch.get("prefix");
                                                String url="";
                                                // When additional is "1", channel_url is encrypted,
                                                // so it is decrypted before the prefix is appended.
                                                // If decryption throws, url stays as the empty
                                                // string it was set to. When additional is anything
                                                // else, the URL and prefix are joined as they are.
                                                if (additional.equals("1")){
                                                    try {
                                                        url = Utils.decrypt(enc_url, false)+prefix;
                                                    }catch (Exception e){
                                                    }
                                                }else {
                                                    url = enc_url + prefix;
                                                }
                                                ChannelModel channelModel = new ChannelModel((String)ch.get("channel_name"),url,ch_type,(String)ch.get("icone"));
                                                chnls.add(channelModel);
                                                // A linear scan keeps the types distinct. With types
                                                // [news, sport], a channel of type sport leaves the
                                                // list unchanged, while movie gives [news, sport,
                                                // movie].
                                                boolean isExist = false;
                                                for (int k=0;k<tps.size();k++){
                                                    if (ch_type.equals(tps.get(k))){
                                                        isExist = true;
                                                    }
                                                }
                                                if (!isExist){
                                                    tps.add(ch_type);
                                                }
                                            }
                                        }
                                        cnt.setChannels(chnls);
                                        cnt.setTypes(tps);
                                        countryModels.add(cnt);
                                    }
                                }
                                // The list and its save time in milliseconds are persisted, so the
                                // next launch can use the cache check in onCreate.
                                OnlineApp.instance.getPreference().put("saved_channels",countryModels);
                                long time = new Date().getTime();
                                OnlineApp.instance.getPreference().put("save_time",time);
                                OnlineApp.countries = countryModels;
                                loadFavData();
                                startActivity(new Intent(this,HomeActivity.class));
                                finish();
                            }
                        }
                    }else{
                        // Both a key and a user code came back, so the login is completed with a
                        // validation request (2000) built the same way as above.
                        try {
                            OnlineApp.instance.getPreference().put("key_code",key);
                            OnlineApp.instance.getPreference().put("active_code", a_code);
                            String security_key = a_code + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber() + "/" + key;
                            String encrypted = Utils.encrypt(security_key, true);
                            GetAsyncTask task = new GetAsyncTask(this, 2000, encrypted);
                            task.execute(host_url + a_code + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber() + "/" + key);
                            task.onGetResultsData(LogoActivity.this);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            } else if (request_code == 2000){
                String key = (String)result.get("key_login");
                Toast.makeText(this, (String)result.get("message"),Toast.LENGTH_LONG).show();
                // Account dates and title are stored before any branch is chosen, so they are
                // written even when the user is then sent to login.
                OnlineApp.instance.getPreference().put("expire_date",(String)result.get("expire_date"));
                OnlineApp.instance.getPreference().put("start_date",(String)result.get("start_date"));
                OnlineApp.instance.getPreference().put("home_title",(String)result.get("title"));
                // is_delete_key "0" means validate again with the returned code and key. Any other
                // value means the device was removed: is_delete is set, the key is cleared and the
                // user goes to login.
                if (result.get("is_delete_key") != null) {
                    String  is_delete = result.get("is_delete_key").toString();
                    if (is_delete.equals("0")){
                        try {
                            active_code = (String)result.get("user_code");
                            OnlineApp.instance.getPreference().put("key_code", key);
                            OnlineApp.instance.getPreference().put("active_code", active_code);
                            String security_key = active_code + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber() + "/" + key;
                            String encrypted = Utils.encrypt(security_key, true);
                            GetAsyncTask task = new GetAsyncTask(this, 2000, encrypted);
                            task.execute(host_url + active_code + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber() + "/" + key);
                            task.onGetResultsData(LogoActivity.this);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else {
                        /*delete*/
                        OnlineApp.instance.getPreference().put("is_delete",true);
                        OnlineApp.instance.getPreference().put("key_code", null);
                        startActivity(new Intent(this,LoginActivity.class));
                        finish();
                    }

                }else {
                    // A reply without is_delete_key and without a key clears both stored codes, so
                    // the next launch starts with an auto-code login.
                    if (key == null || key.isEmpty()) {
                        /*delete*/
                        OnlineApp.instance.getPreference().put("key_code", null);
                        OnlineApp.instance.getPreference().put("active_code", null);
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    } else {
                        Object obj = result.get("channel_list");
                        if (obj instanceof String){
                            startActivity(new Intent(this,LoginActivity.class));
                            finish();
                        }else {
                            List<Map> ch_list = (List<Map>)result.get("channel_list");
                            if (ch_list == null || ch_list.size() == 0){
                                Intent i = new Intent(LogoActivity.this, EmptyActivity.class);
                                i.putExtra("msg", "Can not load Channel data.");
                                startActivity(i);
                                finish();
                            }else {
                                // chnls and tps collect the channels and distinct types of all
                                // countries together, for the "All" entry added at the front
                                // afterwards.
                                List<CountryModel> countryModels = new ArrayList<>();
                                List<ChannelModel> chnls = new ArrayList<>();
                                List<String> tps = new ArrayList<>();
                                if (ch_list.size() > 0){
                                    for (int i=0;i<ch_list.size();i++){
                                        Map country = ch_list.get(i);
                                        CountryModel cnt = new CountryModel();
                                        cnt.setFlag((String)country.get("flag"));
                                        cnt.setFlag1((String)country.get("flag2"));
                                        cnt.setLang((String)country.get("lang"));
                                        List<Map> channels = (List<Map>)country.get("channels");
                                        List<ChannelModel> chnls1 = new ArrayList<>();
                                        List<String> tps1 = new ArrayList<>();
                                        // Every country's type list starts with "All", so the
                                        // first type in each country is always "All", followed by
                                        // its real types.
                                        tps1.add("All");
                                        if (channels.size() > 0){
                                            for (int j=0;j<channels.size();j++){
                                                Map ch = channels.get(j);
                                                String ch_type = (String)ch.get("c_type");
                                                String additional = (String)ch.get("additional");
                                                String enc_url = (String)ch.get("channel_url");
                                                String prefix = (String)ch.get("prefix");
                                                String url="";
                                                if (additional.equals("1")){
                                                    try {
                                                        url = Utils.decrypt(enc_url, false)+prefix;
                                                    }catch (Exception e){
                                                    }
                                                }else {
                                                    url = enc_url + prefix;
                                                }
                                                ChannelModel channelModel = new ChannelModel((String)ch.get("channel_name"),url,ch_type,(String)ch.get("icone"));
                                                chnls1.add(channelModel);
                                                // The "All" list gets its own ChannelModel instance,
                                                // so loadFavData replacing a channel in a country's
                                                // list does not change the matching entry in "All".
                                                chnls.add(new ChannelModel((String)ch.get("channel_name"),url,ch_type,(String)ch.get("icone")));
                                                boolean isExist = false;
                                                boolean isExist1 = false;
                                                // Example: country A has types news and sport, and
                                                // country B has sport and movie. A gets [All, news,
                                                // sport], B gets [All, sport, movie], and the "All"
                                                // entry gets [news, sport, movie] with A's channels
                                                // followed by B's.
                                                for (int k=0;k<tps1.size();k++){
                                                    if (ch_type.equals(tps1.get(k))){
                                                        isExist = true;
                                                    }
                                                }
                                                if (!isExist){
                                                    tps1.add(ch_type);
                                                }

                                                for (int l=0;l<tps.size();l++){
                                                    if (ch_type.equals(tps.get(l))){
                                                        isExist1 = true;
                                                    }
                                                }
                                                if (!isExist1){
                                                    tps.add(ch_type);
                                                }
                                            }
                                        }
                                        cnt.setChannels(chnls1);
                                        cnt.setTypes(tps1);
                                        countryModels.add(cnt);
                                    }
                                    CountryModel cnt_all = new CountryModel();
                                    cnt_all.setChannels(chnls);
                                    cnt_all.setTypes(tps);
                                    cnt_all.setLang("All");
                                    // The combined entry is inserted at index 0, so the first
                                    // country in OnlineApp.countries is always "All" after a
                                    // validation.
                                    countryModels.add(0,cnt_all);
                                    OnlineApp.instance.getPreference().put("saved_channels",countryModels);
                                    long time = new Date().getTime();
                                    OnlineApp.instance.getPreference().put("save_time",time);
                                    OnlineApp.countries = countryModels;
                                    loadFavData();
                                    // On the default path no host exists yet. One is built from
                                    // host_url and the default version and update URLs and saved
                                    // as select_host, so later launches take the stored-host
                                    // branches.
                                    if (hostModel == null){
                                        hostModel = new HostModel(host_url,"http://auth-service.example/user_validation/validate_version/check/","http://auth-service.example/user_validation/update_accountapp/update/");
                                        OnlineApp.instance.getPreference().put("select_host",hostModel);
                                    }
                                    startActivity(new Intent(this,HomeActivity.class));
                                    finish();
                                }else {
                                    Toast.makeText(this, "Can not load Channel data.", Toast.LENGTH_LONG).show();
                                    startActivity(new Intent(this,LoginActivity.class));
                                    finish();
                                }
                            }
                        }
                    }
                }
            } else if (request_code == 300){
                if (result.get("error") != null) {
                    GetAsyncTask task = new GetAsyncTask(this, 400, null);
                    task.execute("http://hosts-secondary.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=" + Utils.getPhoneMac(this));
                    task.onGetResultsData(this);
                } else {
                    // A host lookup reply (300 to 600) succeeded. A HostModel is built from its
                    // host, version and update fields, and its version URL is checked next under
                    // 700.
                    hostModel = new HostModel((String) result.get("host"), (String) result.get("version"),(String) result.get("update"));
                    GetAsyncTask task = new GetAsyncTask(this, 700, null);
                    task.execute(hostModel.getVersion_url());
                    task.onGetResultsData(this);
                }
            } else if (request_code == 400){
                if (result.get("error") != null) {
                    GetAsyncTask task = new GetAsyncTask(this, 500, null);
                    task.execute("https://hosts-cdn.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=" + Utils.getPhoneMac(this));
                    task.onGetResultsData(this);
                } else {
                    hostModel = new HostModel((String) result.get("host"), (String) result.get("version"),(String) result.get("update"));
                    GetAsyncTask task = new GetAsyncTask(this, 700, null);
                    task.execute(hostModel.getVersion_url());
                    task.onGetResultsData(this);
                }
            }  else if (request_code == 500){
                if (result.get("error") != null) {
                    GetAsyncTask task = new GetAsyncTask(this, 600, null);
                    task.execute("http://203.0.113.10/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=" + Utils.getPhoneMac(this));
                    task.onGetResultsData(this);
                } else {
                    hostModel = new HostModel((String) result.get("host"), (String) result.get("version"),(String) result.get("update"));
                    GetAsyncTask task = new GetAsyncTask(this, 700, null);
                    task.execute(hostModel.getVersion_url());
                    task.onGetResultsData(this);
                }
            } else if (request_code == 600) {
                if (result.get("error") != null) {
                    Intent i = new Intent(this, EmptyActivity.class);
                    i.putExtra("msg", "Can not load any datas.");
                    startActivity(i);
                    finish();
                } else {
                    hostModel = new HostModel((String) result.get("host"), (String) result.get("version"),(String) result.get("update"));
                    GetAsyncTask task = new GetAsyncTask(this, 700, null);
                    task.execute(hostModel.getVersion_url());
                    task.onGetResultsData(this);
                }
            } else if (request_code == 700) {
                if (result.get("error") != null) {
                    error_count = 1;
                    GetAsyncTask task = new GetAsyncTask(this, 300, null);
                    task.execute("http://hosts-primary.example/host_update_request/index.php?app=online_tv_host_update&type=json&mac_address=" + Utils.getPhoneMac(this));
                    task.onGetResultsData(this);
                } else {
                    // The version check passed, so the current hostModel is saved as the selected
                    // host before version handling. On the default path hostModel is still null
                    // here.
                    OnlineApp.instance.getPreference().put("select_host",hostModel);
                    // toString accepts last_version whether the parsed reply holds it as a number
                    // or as a string.
                    String last_version = result.get("last_version").toString();
                    String url = (String)result.get("url");
                    update_info(last_version,url);
                }
            }
        }
    }
    /**
     * Copies saved favourite channel objects into the fresh country list. For each favourite it
     * finds the first channel whose country language, name and URL all match and replaces it, so
     * that favourite object's data is what the list shows. break outer stops after the first
     * match, so duplicates further on keep their fresh object. It requires OnlineApp.countries to
     * be set first. A saved favourite with language "All" can match the combined entry that the
     * 2000 branch adds.
     */
    private void loadFavData(){
        if (OnlineApp.instance.getPreference().get("fav_data") != null){
            List<CountryModel> flist = (List<CountryModel>)OnlineApp.instance.getPreference().get("fav_data");
            List<CountryModel> cnts = OnlineApp.countries;
            if (flist.size() > 0){
                for (int i=0;i<flist.size();i++){
                    CountryModel cnt = flist.get(i);
                    if (cnt.getChannels().size() > 0){
                        for (int j=0;j<cnt.getChannels().size();j++){
                            ChannelModel cn = cnt.getChannels().get(j);
                            outer:for (int ii=0;ii<cnts.size();ii++){
                                CountryModel cnt2 = cnts.get(ii);
                                if (cnt2.getChannels().size() > 0){
                                    for (int jj=0;jj<cnt2.getChannels().size();jj++){
                                        ChannelModel cn2 = cnt2.getChannels().get(jj);
                                        if (cnt.getLang().equals(cnt2.getLang()) && cn2.getName().equals(cn.getName()) && cn2.getUrl().equals(cn.getUrl()) ){
                                            OnlineApp.countries.get(ii).getChannels().set(jj,cn);
                                            break outer;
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
     * Compares the server version with the installed one. If the server's is newer, the user is
     * asked to update; otherwise the login or validation request is sent. last_version must parse
     * as a double, or NumberFormatException is thrown from here.
     */
    public void update_info(String last_version,final String url) {
        OnlineApp.instance.versionCheck();
        double v = Double.parseDouble(last_version);
        // The version string is derived from the parsed double, so "2" is shown as "v 2.0". It is
        // saved so the cached start-up path can show it without asking the server.
        OnlineApp.version_str = "v "+String.valueOf(v);
        OnlineApp.instance.getPreference().put("save_version",OnlineApp.version_str);
        OnlineApp.instance.loadVersion();
        // Both versions are compared as doubles, so "1.10" counts as 1.1 and is lower than "1.9".
        double app_version = Double.parseDouble(OnlineApp.version_name);
        if (v > app_version){
            // The dialog cannot be cancelled and offers only the update choice, so start-up
            // continues only through the download.
            new AlertDialog.Builder(LogoActivity.this)
                    .setMessage("The new version has been released. Do you want to update?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            new versionUpdate().execute(url);
                        }})
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }else {
            // Login stage. Any exception, such as from encryption, is printed and no request is
            // sent, so the splash screen stays open.
            try {
                // No stored host, so both requests go to the fixed validation endpoint. host_url
                // is set to it first so that later replies can build follow-up requests.
                if (OnlineApp.instance.getPreference().get("select_host") == null){
                    hostModel = null;
                    String encrypted;
                    // When either stored code is missing, a 900 auto-code request is sent with
                    // code/MAC/serial and no key segment.
                    if (OnlineApp.instance.getPreference().get("key_code") == null || OnlineApp.instance.getPreference().get("active_code") ==null){
                        String security_key = "auto_code_" + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber();
                        host_url = "http://203.0.113.20/user_validation_test/loginapp/validate/";
                        encrypted = Utils.encrypt(security_key, true);
                        GetAsyncTask task = new GetAsyncTask(LogoActivity.this,900,encrypted);
                        task.execute("http://203.0.113.20/user_validation_test/loginapp/validate/" + "auto_code_" + "/"  + Utils.getPhoneMac(LogoActivity.this) + "/" + Utils.getPhoneSerialNumber());
                        task.onGetResultsData(LogoActivity.this);
                    }else {
                        // Both codes are stored, so a 2000 validation request is sent with
                        // code/MAC/serial/key.
                        String a_code = (String)OnlineApp.instance.getPreference().get("active_code");
                        String key = (String)OnlineApp.instance.getPreference().get("key_code");
                        String security_key = a_code + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber() + "/" + key;
                        host_url = "http://203.0.113.20/user_validation_test/loginapp/validate/";
                        active_code = a_code;
                        encrypted = Utils.encrypt(security_key, true);
                        GetAsyncTask task = new GetAsyncTask(LogoActivity.this,2000,encrypted);
                        task.execute("http://203.0.113.20/user_validation_test/loginapp/validate/" + a_code + "/"  + Utils.getPhoneMac(LogoActivity.this) + "/" + Utils.getPhoneSerialNumber() + "/" + key);
                        task.onGetResultsData(LogoActivity.this);
                    }
                }else {
                    hostModel = (HostModel) OnlineApp.instance.getPreference().get("select_host");
                    // is_delete is null in the normal case, and the request is chosen by which
                    // codes are stored, as in the branch above.
                    if (OnlineApp.instance.getPreference().get("is_delete") == null) {
                        String encrypted;
                        if (OnlineApp.instance.getPreference().get("key_code") == null || OnlineApp.instance.getPreference().get("active_code") ==null){
                            encrypted = Utils.encrypt("auto_code_" + "/"  + Utils.getPhoneMac(LogoActivity.this) + "/" + Utils.getPhoneSerialNumber(), true);
                            host_url = hostModel.getLogin_url();
                            GetAsyncTask task = new GetAsyncTask(LogoActivity.this, 900, encrypted);
                            task.execute(hostModel.getLogin_url() + "auto_code_" + "/"  + Utils.getPhoneMac(LogoActivity.this) + "/" + Utils.getPhoneSerialNumber());
                            task.onGetResultsData(LogoActivity.this);
                        }
                        else {
                            String a_code = (String)OnlineApp.instance.getPreference().get("active_code");
                            String key = (String)OnlineApp.instance.getPreference().get("key_code");
                            String security_key = a_code + "/" +  Utils.getPhoneMac(LogoActivity.this) + "/" + Utils.getPhoneSerialNumber() + "/" + key;
                            host_url = hostModel.getLogin_url();
                            active_code = a_code;
                            encrypted = Utils.encrypt(security_key, true);
                            GetAsyncTask task = new GetAsyncTask(LogoActivity.this, 2000, encrypted);
                            task.execute(hostModel.getLogin_url() + a_code + "/" + Utils.getPhoneMac(this) + "/" + Utils.getPhoneSerialNumber() + "/" + key);
                            task.onGetResultsData(LogoActivity.this);
                        }
                    } else {
                        // An earlier reply marked the device removed. The flag is cleared so it
                        // applies once, and a 2000 request is sent with the stored code but no key
                        // segment.
                        OnlineApp.instance.getPreference().put("is_delete",null);
                        String a_code = (String)OnlineApp.instance.getPreference().get("active_code");
                        String security_key = a_code + "/" + Utils.getPhoneMac(LogoActivity.this) + "/" + Utils.getPhoneSerialNumber();
                        host_url = hostModel.getLogin_url();
                        active_code = a_code;
                        String encrypted = Utils.encrypt(security_key, true);
                        GetAsyncTask task = new GetAsyncTask(LogoActivity.this, 2000, encrypted);
                        task.execute(hostModel.getLogin_url() + a_code + "/" + Utils.getPhoneMac(LogoActivity.this) + "/" + Utils.getPhoneSerialNumber());
                        task.onGetResultsData(LogoActivity.this);
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the downloaded archive parses, has this app's package name, carries
     * signatures and its signature array equals the installed app's array element by element, in
     * the same order. Any exception counts as false, so an unreadable file is never installed.
     */
    private boolean isSignedLikeThisApp(File apk){
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets a content URI from FileProvider with the authority package name plus ".fileprovider". A
     * provider with that authority, covering the cache directory, must be declared for this to
     * work. The read grant lets the package installer open the file.
     */
    private void startInstall(File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),"application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Downloads the update APK in the background while showing progress. doInBackground returns
     * null on success and an error text otherwise, and onPostExecute uses that to choose between
     * installing and showing the failure screen.
     */
    class versionUpdate extends AsyncTask<String, Integer, String> {

        ProgressDialog mProgressDialog;
        File file;

        @Override
        protected void onPreExecute() {
            // The dialog starts indeterminate and cannot be cancelled. It turns into a percentage
            // bar only after the first progress value arrives.
            mProgressDialog = new ProgressDialog(LogoActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.request_download));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress values are percentages, so the maximum is set to 100 on each update.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server sends no length. In that case no
                // progress is published and the bar stays indeterminate.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                String dest = getCacheDir().getPath();
                // The file name in the cache directory is always the same, so an earlier download
                // is deleted and overwritten.
                file = new File(dest, "movie.apk");
                if (file.exists()) {
                    file.delete();
                }
                output = new FileOutputStream(file, false);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        // When cancelled the task returns null. AsyncTask then calls onCancelled
                        // rather than onPostExecute, so no install is started.
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow. With 2048 of 8192 bytes
                    // read, the published progress is 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // The output is closed before the signature check so the whole file is on disk. It
                // is set to null so the finally block does not close it again.
                output.close();
                output = null;
                // A file that fails the signature check is deleted, and the non-null text makes
                // onPostExecute show the failure screen.
                if (!isSignedLikeThisApp(file)) {
                    file.delete();
                    return "signature mismatch";
                }
            } catch (Exception e) {
                // Any exception during download becomes its string form, which is treated as a
                // failure result.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            // Null means the download finished and the signature matched.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed on both outcomes before the result is checked.
            mProgressDialog.dismiss();
            // A non-null result opens EmptyActivity with "Update failed." and closes this screen.
            // Null starts the installer while this activity stays open.
            if (result != null) {
                Intent intent = new Intent(LogoActivity.this, EmptyActivity.class);
                intent.putExtra("msg", "Update failed.");
                LogoActivity.this.startActivity(intent);
                LogoActivity.this.finish();
            }else{
                startInstall(file);
            }
        }
    }
}
