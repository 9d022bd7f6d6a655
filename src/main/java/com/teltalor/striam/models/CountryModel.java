/*
 * One country entry holds its lang label, two flag strings, its channels and the channel types its
 * type list offers. It is Serializable so lists of it can be stored through AppPreference.
 */
package com.teltalor.striam.models;

import java.io.Serializable;
import java.util.List;

public class CountryModel implements Serializable {
    String flag;
    String flag1;
    String lang;
    List<ChannelModel> channels;
    /**
     * HomeActivity copies and iterates these lists without null checks, so a country shown there
     * needs non-null types and channels.
     */
    List<String> types;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setFlag1(String flag1) {
        this.flag1 = flag1;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public List<ChannelModel> getChannels() {
        return channels;
    }

    public void setChannels(List<ChannelModel> channels) {
        this.channels = channels;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }
}
