/*
 * Shows a "How to Play" page in the terms layout, filling its body with the HTML text stored under
 * "HOW TO USE".
 */
package com.obsanix.onlyo.Info;

import android.os.Bundle;
import android.text.Html;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

public class Info_How extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_terms);

        tv(R.id.heading).setText(Html.fromHtml("How to Play"));
        tv(R.id.cntnt).setText(Html.fromHtml(getShared("HOW TO USE")));


        // Unlike the side-menu screens, back press calls the inherited Finish instead of opening
        // Home.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Finish();
            }
        });
    }
}
