/*
 * Shows a fixed success message for points added to the wallet, then goes to Home after five
 * seconds if still focused, or at once on back.
 */
package com.obsanix.onlyo.Screen;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.widget.TextView;

import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

public class Screen_Success extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_success);
        TextView header = findViewById(R.id.heading);
        // Html.fromHtml renders the b tag, so the heading shows in bold.
        header.setText(Html.fromHtml("<b>Success !"));

        TextView desc = findViewById(R.id.addmoney);
        desc.setText(Html.fromHtml("Points Added Succesfully To Your Wallet"));

        new Handler().postDelayed(() -> {
            if(hasWindowFocus()){
                startActivityFade(Home.class);
            }

        }, 5000); // delay in milliseconds

    }
    /**
     * Back leads to Home, like the timer, instead of popping to the previous screen.
     */
    @Override
    public void onBackPressed() {
        startActivityFade(Home.class);
    }
}
