/*
 * Shows the win amount, game name and bid read from the launching intent, and goes to Home after
 * five seconds if still focused. The invite button copies the stored referral code to the
 * clipboard and sends a plain-text message built from the win amount, referral code and app link.
 * Back press calls Finish.
 */
package com.obsanix.onlyo.Screen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

public class Screen_Winner extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_winner);
        // The timer is posted before the extras are read, so it runs even if reading them throws.
        new Handler().postDelayed(() -> {
            if(hasWindowFocus()){
                startActivityFade(Home.class);
            }

        }, 5000); // delay in milliseconds

        try {
            Intent i = getIntent();
            // A missing extra gives null, which the concatenations below print as the text null.
            String winAmount = i.getStringExtra("win");
            String gameName = i.getStringExtra("gamename");
            String bidAmount = i.getStringExtra("bid");
            tv(R.id.earned).setText("You Won - ₹"+winAmount);
            tv(R.id.desc).setText("From the game you played on "+gameName+" with ₹"+bidAmount+" today.");
            findViewById(R.id.invite).setOnClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // ownrefcode is read twice with different fallbacks: Error for the clipboard and
                // XX for the shared message.
                ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode", "Error"));
                clipboard.setPrimaryClip(clip);
                sendToast("Referral Code Copied Succesfully");

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String referCode = getShared("ownrefcode", "XX");
                String link = getShared("appUrl", "URL");
                String body = "I won ₹"+winAmount+" from this awesome app. Install this app, Register with applying my referral code : "+referCode+" and win like me.\n\n"+link;
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                // If starting the share fails, the exception is dropped and the fade transition is
                // still applied.
                try {
                    startActivity(shareIntent);
                } catch (Exception ignored) {
                }
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            });
        } catch (Exception ignored) {
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                Finish();

            }
        });
    }

}
