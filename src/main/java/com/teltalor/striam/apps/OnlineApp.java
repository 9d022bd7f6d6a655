/*
 * Holds process-wide state: the running application instance, the country list the screens browse,
 * the version texts and the one AppPreference store. instance and preference are set only in
 * onCreate, so any code that reaches OnlineApp.instance.getPreference() must run after the
 * application has started.
 */
package com.teltalor.striam.apps;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import com.teltalor.striam.models.CountryModel;

import java.util.List;

public class OnlineApp extends Application {

    public static OnlineApp instance;
    /**
     * HomeActivity reads this list for its country list and selects index 0, so it has to be
     * filled before that screen opens.
     */
    public static List<CountryModel> countries;
    public static String version_str;
    public static String version_name;
    AppPreference preference;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preference = new AppPreference(this);
    }

    public AppPreference getPreference() {
        return preference;
    }

    /**
     * When the package info cannot be found, version_name keeps its previous value.
     */
    public void loadVersion() {
        try {
            version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // from Android 7 on a file:// Uri handed to another app throws unless the VM policy allows it
    public void versionCheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A builder with no options set turns on no detections and no penalties, so the VM
            // policy stops objecting to exposed file Uris.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }
}
