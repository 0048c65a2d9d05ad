/*
 * Shows the bid screen, calls My_Balance once on creation, then moves on to Game_Choice through
 * goback, either on a timer or on back press.
 */
package com.obsanix.onlyo.Screen;

import android.os.Bundle;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.Game.Game_Choice;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

public class Screen_Bid extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screeen_bid);
        My_Balance();
        // After 4000 ms this moves on only if the window still has focus, so a covered screen is
        // not pulled away; any exception is passed to log.
        new Handler().postDelayed(() -> {
            try {
                if(hasWindowFocus()){
                    goback();
                }

            } catch (Exception e) {
                log("ERROR1", e.getMessage());
            }
        }, 4000); // delay in milliseconds

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                goback();

            }
        });

    }

    void goback(){


        startActivityFade(Game_Choice.class);

    }
}
