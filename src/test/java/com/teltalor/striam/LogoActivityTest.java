package com.teltalor.striam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.widget.VideoView;

import com.teltalor.striam.activities.EmptyActivity;
import com.teltalor.striam.activities.HomeActivity;
import com.teltalor.striam.activities.LoginActivity;
import com.teltalor.striam.activities.LogoActivity;
import com.teltalor.striam.apps.OnlineApp;
import com.teltalor.striam.models.ChannelModel;
import com.teltalor.striam.models.CountryModel;
import com.teltalor.striam.models.HostModel;
import com.teltalor.striam.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import converter.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest extends AppTestCase {

    // starts the splash and plays its video to the end
    static LogoActivity completeSplash() {
        // setup() runs the activity through create, start and resume, which is why the video view
        // already exists and has been started when it is checked.
        LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.splash_video));
        // The activity must load the clip by its raw resource URI, built from the package name and
        // the R.raw.splash_video id.
        assertEquals("android.resource://com.teltalor.striam/" + R.raw.splash_video, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The shadowed video never plays to its end, so completion is simulated by handing the
        // registered listener a player already set to PLAYBACK_COMPLETED; everything the splash
        // does next starts from this call.
        MediaPlayer player = new MediaPlayer();
        shadowOf(player).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        video.getOnCompletionListener().onCompletion(player);
        return activity;
    }

    /**
     * Reads the target class from the intent's explicit component; an implicit or null intent
     * throws a NullPointerException here.
     */
    static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void freshCacheOpensHomeAtOnce() throws Exception {
        // The cache counts as fresh only with all three keys: the channel list, a save time of now
        // (within CACHE_PERIOD) and a saved version string.
        CountryModel country = new CountryModel();
        country.setLang("English");
        country.setChannels(new ArrayList<>(Arrays.asList(new ChannelModel("One", "http://tv.example/1", "News", null))));
        app().getPreference().put("saved_channels", new ArrayList<>(Arrays.asList(country)));
        app().getPreference().put("save_time", new Date().getTime());
        app().getPreference().put("save_version", "v 1.0");
        LogoActivity activity = completeSplash();
        assertEquals(HomeActivity.class.getName(), startedClass(shadowOf(activity).getNextStartedActivity()));
        assertEquals("One", OnlineApp.countries.get(0).getChannels().get(0).getName());
        assertEquals("v 1.0", OnlineApp.version_str);
        // Because "/validate_version/check/" also contains "/validate", this proves that neither
        // the version check nor code validation was requested.
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("/validate")));
    }

    @Test
    public void staleCacheAsksTheServerAgain() throws Exception {
        app().getPreference().put("saved_channels", new ArrayList<CountryModel>());
        // Now minus CACHE_PERIOD minus 1 ms puts the save time just past the cache boundary, so
        // the fresh-cache shortcut must not be taken.
        app().getPreference().put("save_time", new Date().getTime() - Utils.CACHE_PERIOD - 1);
        Intent next = waitForStarted(completeSplash());
        request("http://auth-service.example/user_validation/validate_version/check/");
        assertEquals(LoginActivity.class.getName(), startedClass(next));
    }

    @Test
    public void failingHostIsReplacedFromTheHostList() throws Exception {
        app().getPreference().put("select_host", new HostModel("http://old.example/login/", "http://old.example/gone/", "http://old.example/acc/"));
        Intent next = waitForStarted(completeSplash());
        request("http://hosts-primary.example/host_update_request/");
        HostModel host = (HostModel) app().getPreference().get("select_host");
        assertEquals("http://hosts-primary.example/user_validation/loginapp/validate/", host.getLogin_url());
        // the new host's version equals the app's, so validation follows
        request(host.getLogin_url() + "auto_code_/");
        assertEquals(LoginActivity.class.getName(), startedClass(next));
    }

    @Test
    public void noServerAtAllShowsTheMessage() throws Exception {
        // With traffic sent to a closed port every request fails, including the host-list
        // fallback.
        proxyToClosedPort();
        Intent next = waitForStarted(completeSplash());
        assertEquals(EmptyActivity.class.getName(), startedClass(next));
        assertEquals("Can not load any datas.", next.getStringExtra("msg"));
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndChecked() throws Exception {
        server.lastVersion = "2.0";
        server.release = File.createTempFile("release", ".apk");
        try (FileOutputStream out = new FileOutputStream(server.release)) {
            out.write(new byte[10000]);
        }
        LogoActivity activity = completeSplash();
        // The version check runs asynchronously, and the dialog appears only once its answer
        // arrives, so the test polls for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = waitForStarted(activity);
        request("http://auth-service.example/release/" + server.release.getName());
        // Robolectric reads no signature from any APK, so the check refuses it
        assertEquals("Update failed.", next.getStringExtra("msg"));
    }

    @Test
    public void savedCodeIsValidatedWithItsKeyAndARefusalOpensLogin() throws Exception {
        app().getPreference().put("select_host", new HostModel("http://host.example/login/", "http://host.example/version/check/validate_version/check/", "http://host.example/acc/"));
        app().getPreference().put("active_code", "12345");
        app().getPreference().put("key_code", "KEY");
        Intent next = waitForStarted(completeSplash());
        String[] request = request("/login/");
        // The device part is the phone's MAC and serial number joined by a slash.
        String device = Utils.getPhoneMac(app()) + "/" + Utils.getPhoneSerialNumber();
        assertEquals("http://host.example/login/12345/" + device + "/KEY", request[0]);
        assertEquals("12345/" + device + "/KEY", Utils.decrypt(request[1], true));
        assertEquals(LoginActivity.class.getName(), startedClass(next));
        // A refused code also clears the saved login key.
        assertNull(app().getPreference().get("key_code"));
    }

    @Test
    public void acceptedValidationBuildsTheListsAndOpensHome() throws Exception {
        CountryModel fav = new CountryModel();
        fav.setLang("English");
        ChannelModel favChannel = new ChannelModel("Two", "http://tv.example/2.m3u8", "Sport", null);
        // Only this saved favourite carries the flag; its URL equals channel Two's URL plus
        // prefix, which lets the flag be carried over to the rebuilt list.
        favChannel.setFav_3(true);
        fav.setChannels(Arrays.asList(favChannel));
        app().getPreference().put("fav_data", new ArrayList<>(Arrays.asList(fav)));

        LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The request code 2000 and the map stand in for the validation answer that the network
        // task would deliver.
        activity.onGetResultsData(acceptedAnswer(), 2000);

        List<CountryModel> countries = OnlineApp.countries;
        // The built list starts with an "All" country that holds every channel (two here),
        // followed by one entry per language.
        assertEquals(Arrays.asList("All", "English"), Arrays.asList(countries.get(0).getLang(), countries.get(1).getLang()));
        assertEquals(Arrays.asList("All", "News", "Sport"), countries.get(1).getTypes());
        assertEquals(2, countries.get(0).getChannels().size());
        assertEquals("http://tv.example/1.m3u8", countries.get(1).getChannels().get(0).getUrl());
        assertTrue(countries.get(1).getChannels().get(1).isFav_3());
        assertEquals(2, ((List<CountryModel>) app().getPreference().get("saved_channels")).size());
        assertEquals("2027-01-01", app().getPreference().get("expire_date"));
        assertEquals(HomeActivity.class.getName(), startedClass(shadowOf(activity).getNextStartedActivity()));
    }

    // an answer that accepts the code, as the server's JSON reaches the app
    static Map acceptedAnswer() throws Exception {
        // Encrypted with the same flag the app decrypts channel URLs with, as the test above
        // expects.
        String secret = Utils.encrypt("http://tv.example/1", false);
        // Parsed into a Map, the form the network task hands to its listener.
        return JsonUtils.stringObject("{\"key_login\":\"KEY\",\"message\":\"Welcome\",\"title\":\"Online TV\","
                + "\"start_date\":\"2026-01-01\",\"expire_date\":\"2027-01-01\",\"channel_list\":[{\"lang\":\"English\",\"flag\":\"http://flags.example/en.png\",\"channels\":["
                + "{\"channel_name\":\"One\",\"c_type\":\"News\",\"additional\":\"1\",\"channel_url\":\"" + secret + "\",\"prefix\":\".m3u8\"},"
                + "{\"channel_name\":\"Two\",\"c_type\":\"Sport\",\"additional\":\"0\",\"channel_url\":\"http://tv.example/2\",\"prefix\":\".m3u8\"}]}]}", Map.class);
    }
}
