/*
 * Checks the login screen under Robolectric against StandInServer. The screen asks for the
 * phone-state permission, refuses an empty code, sends a typed code and clears the field when the
 * code is refused, and reports a network failure. It fills in a saved code except the automatic
 * one. On an accepted answer it saves the key, loads the countries and opens HomeActivity.
 */
package com.teltalor.striam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;

import com.teltalor.striam.activities.HomeActivity;
import com.teltalor.striam.activities.LoginActivity;
import com.teltalor.striam.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestCase {

    static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void codeIsSentAndARefusalClearsTheField() throws Exception {
        LoginActivity activity = login();
        // The permission request is made as soon as the screen is set up, before any click.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        EditText code = activity.findViewById(R.id.code_txt);
        activity.findViewById(R.id.login_btn).performClick();
        assertEquals("Please enter your active code", ShadowToast.getTextOfLatestToast());

        code.setText("12345");
        // The validation runs in the background, so waitFor keeps the main looper running until
        // the refusal toast appears, and the field is empty by then.
        activity.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "This code is not active.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", code.getText().toString());
        // The path ends with the code followed by the MAC and serial number, and the header is
        // that same text encrypted with the agent key, so decrypt with true reads it back.
        String[] request = request("/loginapp/validate/");
        String device = Utils.getPhoneMac(activity) + "/" + Utils.getPhoneSerialNumber();
        assertEquals("http://203.0.113.22/user_validation_test/loginapp/validate/12345/" + device, request[0]);
        assertEquals("12345/" + device, Utils.decrypt(request[1], true));
    }

    @Test
    public void networkFailureIsShown() throws Exception {
        // The proxy is pointed at a dead port before the screen is built, so any request the
        // screen makes finds no server.
        proxyToClosedPort();
        LoginActivity activity = login();
        ((EditText) activity.findViewById(R.id.code_txt)).setText("12345");
        activity.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "Can not load any datas.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savedCodeIsFilledInAndAnAcceptedOneOpensHome() throws Exception {
        // The automatic code is never put into the field, while an ordinary saved code is.
        app().getPreference().put("active_code", "auto_code_");
        assertEquals("", ((EditText) login().findViewById(R.id.code_txt)).getText().toString());
        app().getPreference().put("active_code", "777");
        LoginActivity activity = login();
        assertEquals("777", ((EditText) activity.findViewById(R.id.code_txt)).getText().toString());

        // Applying the accepted answer directly stores the key code, fills OnlineApp.countries
        // with the "All" country first and starts HomeActivity.
        activity.onGetResultsData(LogoActivityTest.acceptedAnswer(), 2);
        assertEquals("KEY", app().getPreference().get("key_code"));
        assertEquals("All", com.teltalor.striam.apps.OnlineApp.countries.get(0).getLang());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = login();
        // A fresh screen's close button finishes it.
        activity.findViewById(R.id.close_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
