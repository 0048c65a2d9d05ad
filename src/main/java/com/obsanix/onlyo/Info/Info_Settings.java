/*
 * Settings screen with one switch that stores the "m_pin" flag as the text "true" or "false"
 * whenever it is toggled. Back press opens Home.
 */
package com.obsanix.onlyo.Info;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

public class Info_Settings extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_info_settings);
        viewStub.inflate();
        setup_sidemenu();

        tv(R.id.top_txt2).setText("Settings");

        SwitchMaterial mPin = findViewById(R.id.mpin);
        // Any stored value other than exactly "false" shows the switch on; the state is restored
        // before the listener is attached, so restoring does not write the flag back.
        if(!getShared("m_pin").equals("false")){
            mPin.setChecked(true);
        }
        mPin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // ""+isChecked turns the boolean into "true" or "false".
            putShared("m_pin",""+isChecked);
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }
    void goback(){
        startActivityFade(Home.class);
    }
}
