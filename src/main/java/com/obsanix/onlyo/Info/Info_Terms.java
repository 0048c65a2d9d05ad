/*
 * Shows the terms and conditions in the terms layout, rendering the HTML text stored under "Terms
 * & Conditions" as its body.
 */
package com.obsanix.onlyo.Info;

import android.os.Bundle;
import android.text.Html;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

public class Info_Terms extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_terms);

        tv(R.id.heading).setText(Html.fromHtml("Terms & Conditions"));

        tv(R.id.cntnt).setText(Html.fromHtml(getShared("Terms & Conditions")));

        // Back press calls the inherited Finish instead of opening Home.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Finish();
            }
        });
    }
}
