/*
 * Shows the request-based deposit screen: a copyable UPI id, a collapsible QR image loaded with
 * Glide from the configured domain, and offer rows that fill the amount field. The payment itself
 * happens outside the app, and the contact button opens AdminShare with a fixed message. Only
 * deposit mode "2" stays here. Any other mode is forwarded to Point_3, which has no mode check of
 * its own.
 */
package com.obsanix.onlyo.Point;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

public class Point_2 extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_point_request);
        viewStub.inflate();
        setup_sidemenu();

        // Point_1 forwards every mode except "1" to this screen, so this check sends every mode
        // other than "1" or "2" on to the QR screen.
        if(!getShared("deposit_mode").equals("2"))startActivityFade(Point_3.class);
        im(R.id.nav_ic2).setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        setTxtTint(R.id.nav_txt2,R.color.colorAccent);

        tv(R.id.top_txt2).setText("Add Points (Request)");

        // The stored UPI id is inserted into HTML markup, so any tags in it are rendered rather
        // than shown as text.
        tv(R.id.copyupi1).setText(Html.fromHtml("Copy Our UPI 1 : "+getShared("copy_upiid1")));
        tv(R.id.trouble).setText(Html.fromHtml(getShared("qr_add")));

        // Copies the raw copy_upiid1 value, not the HTML-formatted label. Any clipboard failure is
        // swallowed, and no toast appears.
        findViewById(R.id.copyupi1b).setOnClickListener(v->{try { ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);ClipData clip = ClipData.newPlainText("label", getShared("copy_upiid1"));clipboard.setPrimaryClip(clip); sendToast("Copied Succesfully");}catch (Exception ignored){}});

        // Toggles the QR image. The arrow is rotated 180 while the image is shown and 0 while it
        // is hidden, and the current visibility is the only state used.
        findViewById(R.id.arrow1).setOnClickListener(v->{if(findViewById(R.id.qr1).getVisibility() == View.VISIBLE){findViewById(R.id.arrow1).setRotation(0);findViewById(R.id.qr1).setVisibility(View.GONE);}else{findViewById(R.id.arrow1).setRotation(180);findViewById(R.id.qr1).setVisibility(View.VISIBLE);}});
        findViewById(R.id.contact_us).setOnClickListener(v-> AdminShare("Request Points"));

        // The image path is domain + "assets/" + qr_img1. If loading fails, for example when
        // qr_img1 is empty or missing on the server, the launcher icon is shown instead.
        Glide.with(this).load(getShared("domain")+"assets/"+getShared("qr_img1")).error(R.drawable.ic_launcher).into(im(R.id.qr1));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
               startActivityFade(Home.class);
            }
        });

        Load_Offers();
    }

    /**
     * Same offer rows as Point_1, each with a fixed ₹ cashback. A tap copies offervalue into the
     * amt field. A bad entry stops the loop, and earlier rows stay.
     */
    void Load_Offers(){
        try {

            JsonArray array = new JsonParser().parse(getShared("Offer")).getAsJsonArray();
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = findViewById(R.id.ntcontainer);
            for(int i=0;i<array.size();i++){
                final JsonObject rs = array.get(i).getAsJsonObject();View v = layoutInflater.inflate(R.layout.row_offer, null);
                ((TextView) v.findViewById(R.id.cnt1)).setText("Add \u20b9"+rs.get("offervalue").getAsString());
                ((TextView) v.findViewById(R.id.cnt2)).setText("Get \u20b9"+Integer.parseInt(rs.get("offeramt").getAsString())+"\nCashback");
                v.findViewById(R.id.offer).setOnClickListener(view -> edt(R.id.amt).setText(rs.get("offervalue").getAsString()));
                container.addView(v);
            }

        }catch (Exception e){ log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage()); }
    }

}
