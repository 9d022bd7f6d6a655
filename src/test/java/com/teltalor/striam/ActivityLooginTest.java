/*
 * Checks under Robolectric that the launcher entry is ActivityLoogin and that it starts
 * LogoActivity only for its one accepted code, toasting "Login Failed" for anything else. It also
 * checks that EmptyActivity shows the message passed in its intent.
 */
package com.teltalor.striam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltalor.striam.activities.EmptyActivity;
import com.teltalor.striam.activities.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityLooginTest {

    /**
     * Finds the button as the second child of the code field's parent, so this relies on that
     * layout order.
     */
    static Button loginButton(ActivityLoogin activity) {
        android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(R.id.txt_login).getParent();
        return (Button) root.getChildAt(1);
    }

    @Test
    public void codeGateOpensSplashOnlyForItsCode() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.teltalor.striam");
        assertEquals(ActivityLoogin.class.getName(), launch.getComponent().getClassName());
        ActivityLoogin activity = Robolectric.buildActivity(ActivityLoogin.class, launch).setup().get();
        EditText code = activity.findViewById(R.id.txt_login);

        loginButton(activity).performClick();
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        code.setText("wrong");
        loginButton(activity).performClick();
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null when nothing was started, so this shows that neither
        // failed attempt opened a screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Only this code opens LogoActivity.
        code.setText("LOGIN_CODE_PLACEHOLDER");
        loginButton(activity).performClick();
        assertEquals(LogoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageScreenShowsItsMessage() {
        // The "msg" extra is the only input the message screen reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmptyActivity.class).putExtra("msg", "Update failed.");
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();
        assertEquals("Update failed.", ((TextView) activity.findViewById(R.id.msg_txt)).getText().toString());
    }
}
