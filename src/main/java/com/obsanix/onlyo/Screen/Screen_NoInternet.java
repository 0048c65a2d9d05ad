package com.obsanix.onlyo.Screen;

import android.os.Bundle;
import android.os.Handler;

import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

/**
 * Shown by MainActivity while the device is offline; closes itself once connected again.
 * launchMode singleTop keeps the same check from stacking it on top of itself.
 */
public class Screen_NoInternet extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_nointernet);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isConnected()) Finish();
                else handler.postDelayed(this, 500);
            }
        }, 500);
    }
}
