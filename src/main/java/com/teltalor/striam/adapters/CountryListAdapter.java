/*
 * List adapter for CountryModel groups. A group with a non-null flag loads that image with Picasso
 * and hides the text; any other group shows its lang text instead. selectItem marks one row with
 * an arrow background and redraws the list.
 */
package com.teltalor.striam.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltalor.striam.R;
import com.teltalor.striam.models.CountryModel;
import com.teltalor.striam.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CountryListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    List<CountryModel> datas;

    public CountryListAdapter(Context context, List<CountryModel> datas) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.datas = datas;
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
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_country_list, parent, false);
        LinearLayout main_lay = convertView.findViewById(R.id.country_lay);
        ImageView img = convertView.findViewById(R.id.country_item_img);
        TextView txt = convertView.findViewById(R.id.country_item_txt);
        // Both branches set the visibility of both views, and the else clears the image, because a
        // recycled row may still hold a previous group's flag.
        if (datas.get(position).getFlag() != null) {
            img.setVisibility(View.VISIBLE);
            txt.setVisibility(View.GONE);
            Picasso.with(context).load(datas.get(position).getFlag()).into(img);
        } else {
            img.setImageDrawable(null);
            img.setVisibility(View.GONE);
            txt.setVisibility(View.VISIBLE);
            txt.setText(datas.get(position).getLang());
        }
        // selected_pos starts at 0, so the first group is drawn selected until selectItem is
        // called.
        if (selected_pos == position) {
            main_lay.setBackgroundResource(R.drawable.black_arrow);
        } else {
            main_lay.setBackgroundColor(Color.TRANSPARENT);
        }


        // Padding is reapplied after the background change, 15dp on the left and 10dp top and
        // bottom, converted to pixels through Utils.dp2px.
        main_lay.setPadding(Utils.dp2px(context, 15), Utils.dp2px(context, 10), 0, Utils.dp2px(context, 10));
        return convertView;
    }

    int selected_pos;

    public void selectItem(int pos) {
        this.selected_pos = pos;
        notifyDataSetChanged();
    }
}
