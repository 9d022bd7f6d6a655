/*
 * One channel as the lists show it: a display name, a stream URL, a type that HomeActivity filters
 * by, an icon, and four independent favourite flags. It is Serializable so that whole country
 * lists, flags included, can be saved through AppPreference.
 */
package com.teltalor.striam.models;

import java.io.Serializable;

public class ChannelModel implements Serializable {
    String name;
    String url;
    String type;
    String icon;
    /**
     * Each flag marks membership in one of four favourite lists, and a channel may be in several
     * at once.
     */
    boolean fav_1;
    boolean fav_2;
    boolean fav_3;
    boolean fav_4;

    /**
     * The favourite flags are not arguments here, so every new channel starts in none of the four
     * lists.
     */
    public ChannelModel(String name,String url,String type,String icon) {
        this.name = name;
        this.url = url;
        this.type = type;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public boolean isFav_1() {
        return fav_1;
    }

    public void setFav_1(boolean fav_1) {
        this.fav_1 = fav_1;
    }

    public boolean isFav_2() {
        return fav_2;
    }

    public void setFav_2(boolean fav_2) {
        this.fav_2 = fav_2;
    }

    public boolean isFav_3() {
        return fav_3;
    }

    public void setFav_3(boolean fav_3) {
        this.fav_3 = fav_3;
    }

    public boolean isFav_4() {
        return fav_4;
    }

    public void setFav_4(boolean fav_4) {
        this.fav_4 = fav_4;
    }
}
