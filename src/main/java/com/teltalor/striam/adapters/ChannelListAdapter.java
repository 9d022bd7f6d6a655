/*
 * List adapter that draws ChannelModel rows. Each row shows a three-digit one-based number, the
 * channel name and up to four favourite markers, and the row at selected_pos gets the selected
 * background. is_fav, set through setIs_fav, decides whether the markers follow each channel's
 * four favourite flags or are all hidden. selectItem moves the selection and redraws. The adapter
 * keeps a reference to the caller's list, so changes to it appear after the next
 * notifyDataSetChanged.
 */
package com.teltalor.striam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltalor.striam.R;
import com.teltalor.striam.models.ChannelModel;
import com.teltalor.striam.utils.Utils;

import java.util.List;

public class ChannelListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    List<ChannelModel> datas;
    boolean is_fav;

    public ChannelListAdapter(Context context, List<ChannelModel> datas) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.datas = datas;


    }

    public void setIs_fav(boolean is_fav) {
        this.is_fav = is_fav;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set again on each call rather than only when
        // first inflated.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_channel_list, parent, false);
        RelativeLayout main_lay = convertView.findViewById(R.id.main_lay);

        TextView num_txt = convertView.findViewById(R.id.channel_item_number);
        // Position 0 shows 001 and position 41 shows 042; from position 999 onward the number
        // widens to four digits.
        num_txt.setText(String.format("%03d", position + 1));
        TextView name_txt = convertView.findViewById(R.id.channel_item_name);
        name_txt.setText(datas.get(position).getName());


        TextView fav_1, fav_2, fav_3, fav_4;
        fav_1 = convertView.findViewById(R.id.fav_img_1);
        fav_2 = convertView.findViewById(R.id.fav_img_2);
        fav_3 = convertView.findViewById(R.id.fav_img_3);
        fav_4 = convertView.findViewById(R.id.fav_img_4);

        // Markers switch between VISIBLE and INVISIBLE, never GONE, so hidden markers keep their
        // space and the row layout does not shift.
        if (is_fav) {
            if (datas.get(position).isFav_1()) {
                fav_1.setVisibility(View.VISIBLE);
            } else {
                fav_1.setVisibility(View.INVISIBLE);
            }
            if (datas.get(position).isFav_2()) {
                fav_2.setVisibility(View.VISIBLE);
            } else {
                fav_2.setVisibility(View.INVISIBLE);
            }
            if (datas.get(position).isFav_3()) {
                fav_3.setVisibility(View.VISIBLE);
            } else {
                fav_3.setVisibility(View.INVISIBLE);
            }
            if (datas.get(position).isFav_4()) {
                fav_4.setVisibility(View.VISIBLE);
            } else {
                fav_4.setVisibility(View.INVISIBLE);
            }
        } else {
            fav_1.setVisibility(View.INVISIBLE);
            fav_2.setVisibility(View.INVISIBLE);
            fav_3.setVisibility(View.INVISIBLE);
            fav_4.setVisibility(View.INVISIBLE);
        }
        if (selected_pos == position) {
            main_lay.setBackgroundResource(R.drawable.channel_item_sel);
        } else {
            main_lay.setBackgroundResource(R.drawable.channel_item_nomal);
        }

        // Padding is set after the background because setting a background resource can replace
        // the view's padding with the drawable's own.
        main_lay.setPadding(Utils.dp2px(context, 30), 0, Utils.dp2px(context, 50), 0);
        return convertView;
    }

    /**
     * Starts at 0, so the first row is drawn selected until selectItem is called.
     */
    int selected_pos;

    public void selectItem(int pos) {
        this.selected_pos = pos;
        notifyDataSetChanged();
    }
}
