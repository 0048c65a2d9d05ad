package com.obsanix.onlyo.Adapter;

/**
 * One banner entry of the "banners" JSON (NewCompany's Slider), read by Gson: the image or video
 * name under the domain's assets/, its caption and the link a tap opens.
 */
public class BannersModel {

    String image;
    String text;
    String onclick;

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getOnclick() {
        return onclick;
    }
}
