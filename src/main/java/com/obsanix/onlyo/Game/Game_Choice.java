package com.obsanix.onlyo.Game;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Game_Choice extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ///////////////////////// To add content in mainactivity //////////////////////////////////
        setContentView(R.layout.activity_mainactivity);
        // This screen's layout goes into the shared main layout's ViewStub, which can be inflated
        // only once.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_game_choice);
        viewStub.inflate();
        //////////////////////////////////////////////////////////////////////////////////////////
        setup_sidemenu();//sidemenu

        // used to update Ends in titlebar
        tv(R.id.closes).setText(Html.fromHtml("Ends at : <b><font color=#DAA520>" + getShared("PlayEndTime", "00:00")));
        tv(R.id.top_txt2).setText(getShared("gamename", "Select Game"));

        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposted first, so the countdown refreshes every 100 ms until the screen closes.
                if (isFinishing() || isDestroyed()) return;
                handler2.postDelayed(this, 100);
                setBalance(R.id.balance);
                try {
                    // Times use "kk", hours 1 to 24; an unparsable value falls to the catch, which
                    // shows the fixed end time.
                    String overdate = getShared("endt", "");
                    Date date = new Date();
                    DateFormat dateFormat = new SimpleDateFormat("kk:mm:ss");
                    String formattedDate = dateFormat.format(date);

                    @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("kk:mm:ss");

                    Date d1 = df.parse(formattedDate);
                    Date d2 = df.parse(overdate);
                    Date d3 = df.parse("23:59:59");
                    Date d4 = df.parse("00:00:00");
                    // An "AM" end time lies after midnight: before midnight (a PM clock), remaining =
                    // time until 23:59:59 plus the end's offset from midnight. Now 22:00:00, end
                    // 01:30:00 gives 1:59:59 + 1:30:00 = 03:29:59. Past midnight it is end - now.
                    if (getShared("PlayEndTime", "").contains("AM")) {
                        long diff = d3.getTime() - d1.getTime();
                        long diff2 = d2.getTime() - d4.getTime();
                        if (d1.getHours() >= 12) {
                            diff2 = diff + diff2;
                        } else {
                            diff2 = d2.getTime() - d1.getTime();
                        }
                        long diffSeconds = ((diff2 / 1000) % 60);
                        long diffMinutes = ((diff2 / (60 * 1000)) % 60);
                        long diffHours = ((diff2 / (60 * 60 * 1000)) % 24);

                        // At or past the end, return home, but only while this window has focus.
                        if (diff2 <= 0) {
                            if (hasWindowFocus())
                                goback();
                        }
                        tv(R.id.closes).setText(Html.fromHtml("Ends in : <b><font color=#DAA520>" + ch(diffHours + "") + ":" + ch(diffMinutes + "") + ":" + ch(diffSeconds + "")));

                    } else {
                        // Same-day case: now 10:15:00, end 12:00:30 gives 01:45:30.
                        long diff = d2.getTime() - d1.getTime();
                        long diffSeconds = ((diff / 1000) % 60);
                        long diffMinutes = ((diff / (60 * 1000)) % 60);
                        long diffHours = ((diff / (60 * 60 * 1000)) % 24);
                        if (diff <= 0) {
                            if (hasWindowFocus())
                                goback();
                        }
                        tv(R.id.closes).setText(Html.fromHtml("Ends in : <b><font color=#DAA520>" + ch(diffHours + "") + ":" + ch(diffMinutes + "") + ":" + ch(diffSeconds + "")));
                    }
                } catch (ParseException e) {
                    tv(R.id.closes).setText(Html.fromHtml("Ends at : <b><font color=#DAA520>" + getShared("PlayEndTime", "00:00")));
                }
            }
        }, 100);

        // on click Game
        findViewById(R.id.play1).setOnClickListener(view -> startActivityFade(Game_Guti.class));
        findViewById(R.id.play2).setOnClickListener(view -> startActivityFade(Game_Harup.class));

        // override on back for goback function
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }

    @Override
    public String ch(String i) {
        // Pads single digits for the clock, so "7" becomes "07".
        if (Integer.parseInt(i) < 10)
            return "0" + i;
        return i;
    }

    // returns to the home screen
    void goback() {
        startActivityFade(Home.class);
    }
}
