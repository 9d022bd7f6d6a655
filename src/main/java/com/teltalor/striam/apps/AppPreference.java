/*
 * Stores values under string keys by Java-serialising them and saving the bytes as Base64 text in
 * the private "online_app" SharedPreferences file, then reads them back the same way. Every
 * instance opens the same file, so a new instance sees what another one wrote.
 */
package com.teltalor.striam.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// The app's settings: any Serializable value, kept in SharedPreferences across restarts
public class AppPreference {
    SharedPreferences prefs;

    public AppPreference(Context context) {
        prefs = context.getSharedPreferences("online_app", Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        // A null value deletes the key, so a later get for it returns null.
        if (value == null) {
            prefs.edit().remove(key).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following get in the same process already sees the value.
            prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Object get(String key) {
        String saved = prefs.getString(key, null);
        if (saved == null) {
            return null;
        }
        try {
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP))).readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
