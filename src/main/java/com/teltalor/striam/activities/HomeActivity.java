/*
 * Runs the three-list browsing screen, where a country fills the type list, a type filters that
 * country's channels, and a channel plays its URL in the video view. The fields country, types and
 * channels are rebuilt on every selection, and click positions are always read against them, so
 * they must match what the adapters currently show. A long press flips one of four favourite flags
 * on a channel and at once writes every country's favourite channels to the preference store. The
 * green and red remote keys open the account dialogs.
 */
package com.teltalor.striam.activities;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.teltalor.striam.R;
import com.teltalor.striam.adapters.ChannelListAdapter;
import com.teltalor.striam.adapters.CountryListAdapter;
import com.teltalor.striam.apps.Constants;
import com.teltalor.striam.apps.OnlineApp;
import com.teltalor.striam.dialogs.AccountInfoDlg;
import com.teltalor.striam.dialogs.UpdateAccountDlg;
import com.teltalor.striam.models.ChannelModel;
import com.teltalor.striam.models.CountryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener object serves all three lists for clicks and the channel list for long presses.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    ListView country_list, type_list, channel_list;
    VideoView video;
    CountryListAdapter countryAdapter;
    ChannelListAdapter channelAdapter;
    CountryModel country;
    /**
     * The type names shown in type_list, with "All" put at index 0 when the country did not
     * already list it.
     */
    List<String> types;
    /**
     * The channels shown in channel_list, in row order; both click handlers index into it by
     * position, so it is replaced together with channelAdapter.
     */
    List<ChannelModel> channels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ((TextView) findViewById(R.id.home_title)).setText((String) OnlineApp.instance.getPreference().get(Constants.HOME_TITLE));
        ((TextView) findViewById(R.id.home_version)).setText(OnlineApp.version_str);
        video = findViewById(R.id.home_video);
        country_list = findViewById(R.id.country_list);
        type_list = findViewById(R.id.type_list);
        channel_list = findViewById(R.id.channel_list);
        countryAdapter = new CountryListAdapter(this, OnlineApp.countries);
        country_list.setAdapter(countryAdapter);
        country_list.setOnItemClickListener(this);
        type_list.setOnItemClickListener(this);
        channel_list.setOnItemClickListener(this);
        channel_list.setOnItemLongClickListener(this);
        // Opens on the first country, so OnlineApp.countries must be set and non-empty before this
        // screen starts, since get(0) on an empty list throws.
        selectCountry(0);
    }

    void selectCountry(int pos) {
        countryAdapter.selectItem(pos);
        country = OnlineApp.countries.get(pos);
        // Copied into a new list so that adding "All" leaves the country's own types list
        // unchanged.
        types = new ArrayList<>(country.getTypes());
        // If the country already lists "All" it stays where it is, and selectType still treats
        // index 0 as every channel, whatever entry sits there.
        if (!types.contains("All")) {
            types.add(0, "All");
        }
        type_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, types));
        // Every country switch starts at index 0, so a newly chosen country always shows all of
        // its channels.
        selectType(0);
    }

    /**
     * Keeps every channel for index 0 and otherwise keeps those whose type equals types.get(pos)
     * exactly. For example, with types [All, News, Sport] and pos 2, only channels typed "Sport"
     * are kept, and "sport" would not match.
     */
    void selectType(int pos) {
        channels = new ArrayList<>();
        for (ChannelModel ch : country.getChannels()) {
            if (pos == 0 || types.get(pos).equals(ch.getType())) {
                channels.add(ch);
            }
        }
        channelAdapter = new ChannelListAdapter(this, channels);
        channelAdapter.setIs_fav(true);
        channel_list.setAdapter(channelAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because the three lists share this listener, the parent is compared by reference to tell
        // them apart, and anything that is neither the country list nor the type list is taken as
        // the channel list.
        if (parent == country_list) {
            selectCountry(position);
        } else if (parent == type_list) {
            selectType(position);
        } else {
            channelAdapter.selectItem(position);
            // The position indexes the filtered channels list, not the country's full channel
            // list.
            video.setVideoURI(Uri.parse(channels.get(position).getUrl()));
            video.start();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // ch is the same object held in OnlineApp.countries, since channels was filled from
        // country.getChannels(), so the toggles below change what saveFavData walks.
        final ChannelModel ch = channels.get(position);
        String[] items = new String[4];
        boolean[] favs = {ch.isFav_1(), ch.isFav_2(), ch.isFav_3(), ch.isFav_4()};
        for (int i = 0; i < 4; i++) {
            // Each entry offers the opposite of that list's current state; for example, a channel
            // only in list 2 shows "Add to favourite 1", "Remove from favourite 2", "Add to
            // favourite 3" and "Add to favourite 4".
            items[i] = (favs[i] ? "Remove from favourite " : "Add to favourite ") + (i + 1);
        }
        new AlertDialog.Builder(this)
                .setTitle(ch.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped entry's index, 0 to 3, so exactly one flag flips.
                        if (which == 0) ch.setFav_1(!ch.isFav_1());
                        if (which == 1) ch.setFav_2(!ch.isFav_2());
                        if (which == 2) ch.setFav_3(!ch.isFav_3());
                        if (which == 3) ch.setFav_4(!ch.isFav_4());
                        // The rows are redrawn first so their markers follow the new flags, and
                        // then the favourites are saved.
                        channelAdapter.notifyDataSetChanged();
                        saveFavData();
                    }
                }).show();
        // Returning true consumes the long press, so the list does not also treat it as a click.
        return true;
    }

    // the channels in any favourite list, by country, as loadFavData reads them back
    void saveFavData() {
        // Builds one entry per country, in the same order and with the same lang even when it has
        // no favourites. Each entry carries only lang and the channels with at least one flag set.
        List<CountryModel> favs = new ArrayList<>();
        for (CountryModel cnt : OnlineApp.countries) {
            CountryModel fav = new CountryModel();
            fav.setLang(cnt.getLang());
            List<ChannelModel> chs = new ArrayList<>();
            for (ChannelModel ch : cnt.getChannels()) {
                if (ch.isFav_1() || ch.isFav_2() || ch.isFav_3() || ch.isFav_4()) {
                    chs.add(ch);
                }
            }
            fav.setChannels(chs);
            favs.add(fav);
        }
        // The whole list goes under one key and is serialised by AppPreference, and each channel
        // object is written with all four of its flags.
        OnlineApp.instance.getPreference().put(Constants.SAVED_FAV_DATA, favs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The green and red keys are consumed here, and every other key falls through to the
        // default handling.
        if (keyCode == Constants.KEY_GREEN) {
            new AccountInfoDlg(this).show();
            return true;
        } else if (keyCode == Constants.KEY_RED) {
            new UpdateAccountDlg(this).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
