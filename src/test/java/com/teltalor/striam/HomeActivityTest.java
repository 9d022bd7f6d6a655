/*
 * Drives the home screen under Robolectric after a LoginActivity has taken the accepted answer
 * from LogoActivityTest, which fills the country lists and the stored account values. The tests
 * browse countries, types and channels and play one, then toggle a favourite and check that it
 * survives a fresh login. They also open the account dialogs with the green and red keys. The red
 * one sends an update request to StandInServer and is checked for refusal, network failure and
 * success.
 */
package com.teltalor.striam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.teltalor.striam.activities.HomeActivity;
import com.teltalor.striam.activities.LoginActivity;
import com.teltalor.striam.apps.OnlineApp;
import com.teltalor.striam.dialogs.AccountInfoDlg;
import com.teltalor.striam.dialogs.UpdateAccountDlg;
import com.teltalor.striam.models.CountryModel;
import com.teltalor.striam.models.HostModel;
import com.teltalor.striam.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestCase {
    HomeActivity home;

    // the lists as an accepted login builds them, then the home screen
    @Before
    public void openHome() throws Exception {
        // The accepted answer is applied directly, without a network round trip, so the countries
        // and preferences HomeActivity needs are in place before it is built. version_str is set
        // by hand so the version line has a known text.
        Robolectric.buildActivity(LoginActivity.class).setup().get().onGetResultsData(LogoActivityTest.acceptedAnswer(), 2);
        OnlineApp.version_str = "v 1.0";
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh row view, so the checks see what the adapter draws for its
     * current state.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void browsesCountriesTypesAndPlaysAChannel() {
        // The title comes from the HOME_TITLE preference written by the login and the version from
        // version_str.
        assertEquals("Online TV", text(home.getWindow().getDecorView(), R.id.home_title));
        assertEquals("v 1.0", text(home.getWindow().getDecorView(), R.id.home_version));
        ListView countries = home.findViewById(R.id.country_list);
        ListView types = home.findViewById(R.id.type_list);
        ListView channels = home.findViewById(R.id.channel_list);
        // The first country is labelled "All". Its type list is "All" plus two other types, and it
        // opens with both of its channels shown because selectType starts at index 0.
        assertEquals("All", text(row(countries, 0), R.id.country_item_txt));
        assertEquals(3, types.getAdapter().getCount());
        assertEquals("All", types.getAdapter().getItem(0));
        assertEquals(2, channels.getAdapter().getCount());

        // A selected country row shows its image in place of the text, on the arrow background.
        shadowOf(countries).performItemClick(1);
        assertEquals(View.VISIBLE, row(countries, 1).findViewById(R.id.country_item_img).getVisibility());
        assertEquals(View.GONE, row(countries, 1).findViewById(R.id.country_item_txt).getVisibility());
        assertEquals(R.drawable.black_arrow, shadowOf(row(countries, 1).findViewById(R.id.country_lay).getBackground()).getCreatedFromResId());
        assertEquals("Sport", types.getAdapter().getItem(2));
        // Index 2 is not 0, so selectType filters by type and only the channel typed Sport is
        // left.
        shadowOf(types).performItemClick(2);
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals("Two", text(row(channels, 0), R.id.channel_item_name));
        assertEquals("001", text(row(channels, 0), R.id.channel_item_number));

        // Clicking the channel hands its URL to the VideoView and gives the row the selected
        // background.
        shadowOf(channels).performItemClick(0);
        assertEquals("http://tv.example/2.m3u8", shadowOf((VideoView) home.findViewById(R.id.home_video)).getVideoURIString());
        assertEquals(R.drawable.channel_item_sel, shadowOf(row(channels, 0).findViewById(R.id.main_lay).getBackground()).getCreatedFromResId());
    }

    @Test
    public void favouritesAreMarkedSavedAndRestored() throws Exception {
        ListView channels = home.findViewById(R.id.channel_list);
        // The listener is called directly with position 1 and no view, which works because
        // onItemLongClick only reads the position.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 reads "Add to favourite 2", so only fav_2 is set: marker 2 shows while marker 1
        // stays invisible.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(View.VISIBLE, row(channels, 1).findViewById(R.id.fav_img_2).getVisibility());
        assertEquals(View.INVISIBLE, row(channels, 1).findViewById(R.id.fav_img_1).getVisibility());
        // Reads back the list that saveFavData stored; the first country's entry must hold only
        // the marked channel, "Two".
        List<CountryModel> saved = (List<CountryModel>) app().getPreference().get("fav_data");
        assertEquals("Two", saved.get(0).getChannels().get(0).getName());

        // the next login brings the marker back
        Robolectric.buildActivity(LoginActivity.class).setup().get().onGetResultsData(LogoActivityTest.acceptedAnswer(), 2);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        channels = home.findViewById(R.id.channel_list);
        assertEquals(View.VISIBLE, row(channels, 1).findViewById(R.id.fav_img_2).getVisibility());

        // and a second choice takes it out again
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 1, 1);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        saved = (List<CountryModel>) app().getPreference().get("fav_data");
        // With its only flag cleared, the channel drops out, but the country still has an entry,
        // now with an empty channel list.
        assertTrue(saved.get(0).getChannels().isEmpty());
    }

    /**
     * Sends only the key-down event, which is the event onKeyDown reacts to, and dialogs receive
     * it through the same Window.Callback path.
     */
    static void press(int keyCode, Window.Callback target) {
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void greenKeyShowsAndClosesTheAccount() {
        // The code saved beforehand is what the dialog must show.
        app().getPreference().put("active_code", "12345");
        press(KeyEvent.KEYCODE_PROG_GREEN, home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AccountInfoDlg && dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        assertEquals("12345", text(content, R.id.dlg_account_code));
        assertEquals(Utils.getPhoneMac(home), text(content, R.id.dlg_account_mac));
        assertEquals("2026-01-01", text(content, R.id.dlg_account_start_date));
        assertEquals("2027-01-01", text(content, R.id.dlg_account_expire_date));
        // The same green key pressed on the open dialog closes it.
        press(KeyEvent.KEYCODE_PROG_GREEN, dialog);
        assertFalse(dialog.isShowing());

        // The saved code auto_code_ is not shown as it stands; the dialog shows "Auto" instead.
        app().getPreference().put("active_code", "auto_code_");
        press(KeyEvent.KEYCODE_PROG_GREEN, home);
        assertEquals("Auto", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dlg_account_code));
    }

    @Test
    public void redKeyUpdatesTheAccountThroughItsHost() throws Exception {
        // The update request must go to the account URL of the host saved under select_host.
        app().getPreference().put("select_host", new HostModel("http://host.example/login/", "http://host.example/v/", "http://host.example/update_accountapp/update/"));
        press(KeyEvent.KEYCODE_PROG_RED, home);
        UpdateAccountDlg dialog = (UpdateAccountDlg) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.update_code_txt);
        // An empty code is refused with a toast, before any request is sent.
        dialog.findViewById(R.id.update_btn).performClick();
        assertEquals("Please enter new code", ShadowToast.getTextOfLatestToast());

        code.setText("999");
        dialog.findViewById(R.id.update_btn).performClick();
        // The refusal arrives asynchronously from StandInServer, so the test waits for the error
        // text, and the code field is cleared afterwards.
        waitFor(() -> "This code is not active.".equals(text(dialog.getWindow().getDecorView(), R.id.error_msg_txt)));
        assertEquals("", code.getText().toString());
        String[] request = request("/update_accountapp/");
        // The path is the code, the MAC, the serial number and the key code KEY saved by the
        // login, joined by slashes. The header carries the same text encrypted, which the dialog's
        // decrypt turns back.
        String sent = "999/" + Utils.getPhoneMac(home) + "/" + Utils.getPhoneSerialNumber() + "/KEY";
        assertEquals("http://host.example/update_accountapp/update/" + sent, request[0]);
        assertEquals(sent, dialog.decrypt(request[1]));

        // With the proxy pointing at a dead port, the same request fails and the dialog shows its
        // failure toast instead.
        proxyToClosedPort();
        code.setText("999");
        dialog.findViewById(R.id.update_btn).performClick();
        waitFor(() -> "Can not update your account".equals(ShadowToast.getTextOfLatestToast()));

        // The success answer is fed straight to onGetResultsData, which must save the new key, the
        // entered code and the new expiry date.
        Map accepted = new HashMap();
        accepted.put("key_login", "NEW");
        accepted.put("message", "Updated");
        accepted.put("expire_date", "2028-01-01");
        dialog.onGetResultsData(accepted, 2000);
        assertEquals("NEW", app().getPreference().get("key_code"));
        assertEquals("999", app().getPreference().get("active_code"));
        assertEquals("2028-01-01", app().getPreference().get("expire_date"));
        // The red key pressed on the open dialog closes it.
        press(KeyEvent.KEYCODE_PROG_RED, dialog);
        assertFalse(dialog.isShowing());
    }
}
