/*
 * Shows the game selection screen inside the shared MainActivity frame and keeps a live countdown
 * to the session end in its title bar. onCreate inflates the game layout into the frame's stub,
 * sets up the side menu and titles, then starts a Handler loop. Every 100 ms that loop reads the
 * shared "startt", "endt" and "PlayEndTime" values and writes the time left as hh:mm:ss using
 * clockDigits. When time runs out while the screen has focus, or when Back is pressed, goback
 * opens Home. The two play buttons open Game_Guti and Game_Harup.
 */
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
        // The stub is inflated before any view lookups below, so ids from activity_game_choice can
        // be found.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_game_choice);
        viewStub.inflate();
        //////////////////////////////////////////////////////////////////////////////////////////
        setup_sidemenu();//sidemenu

        // used to update Ends in titlebar
        tv(R.id.closes).setText(Html.fromHtml("Ends at : <b><font color=#DAA520>" + getShared("PlayEndTime", "00:00")));
        tv(R.id.top_txt2).setText(getShared("gamename", "Select Game"));

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposted first, so the countdown refreshes every 100 ms until the screen closes.
                if (isFinishing() || isDestroyed()) return;
                handler.postDelayed(this, 100);
                setBalance(R.id.balance);
                try {
                    String endTime = getShared("endt", "");
                    Date date = new Date();
                    DateFormat dateFormat = new SimpleDateFormat("kk:mm:ss");
                    String formattedDate = dateFormat.format(date);

                    @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("kk:mm:ss");

                    // Only time fields are parsed, so every Date lands on the same epoch day and
                    // their differences are milliseconds within one day.
                    Date now = df.parse(formattedDate);
                    // An empty or malformed "endt" or "startt" throws ParseException, and the
                    // title then falls back to the static "Ends at" text.
                    Date end = df.parse(endTime);
                    Date start = df.parse(getShared("startt", ""));
                    Date lastSecond = df.parse("23:59:59");
                    Date midnight = df.parse("00:00:00");
                    // An "AM" end time lies after midnight: before midnight (a clock at or after a start
                    // later than the end), remaining = time until 23:59:59 plus the end's offset from
                    // midnight. Now 22:00:00, end 01:30:00 gives 1:59:59 + 1:30:00 = 03:29:59. Past
                    // midnight it is end - now.
                    if (getShared("PlayEndTime", "").contains("AM")) {
                        long untilMidnight = lastSecond.getTime() - now.getTime();
                        long left = end.getTime() - midnight.getTime();
                        if (!now.before(start) && start.after(end)) {
                            left = untilMidnight + left;
                        } else {
                            left = end.getTime() - now.getTime();
                        }
                        // Splits the remaining milliseconds into clock fields; hours are taken
                        // modulo 24.
                        long diffSeconds = ((left / 1000) % 60);
                        long diffMinutes = ((left / (60 * 1000)) % 60);
                        long diffHours = ((left / (60 * 60 * 1000)) % 24);

                        // Leaves only while this window has focus. Once Home is in front, focus is
                        // lost and later ticks do not start it again.
                        if (left <= 0) {
                            if (hasWindowFocus())
                                goback();
                        }
                        tv(R.id.closes).setText(Html.fromHtml("Ends in : <b><font color=#DAA520>" + clockDigits(diffHours + "") + ":" + clockDigits(diffMinutes + "") + ":" + clockDigits(diffSeconds + "")));

                    } else {
                        // Same-day case, for example end 18:30:00 and now 17:15:20 gives left =
                        // 4,480,000 ms, shown as 01:14:40.
                        long left = end.getTime() - now.getTime();
                        long diffSeconds = ((left / 1000) % 60);
                        long diffMinutes = ((left / (60 * 1000)) % 60);
                        long diffHours = ((left / (60 * 60 * 1000)) % 24);
                        if (left <= 0) {
                            if (hasWindowFocus())
                                goback();
                        }
                        tv(R.id.closes).setText(Html.fromHtml("Ends in : <b><font color=#DAA520>" + clockDigits(diffHours + "") + ":" + clockDigits(diffMinutes + "") + ":" + clockDigits(diffSeconds + "")));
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
    public String clockDigits(String i) {
        // Pads single digits, so "7" becomes "07" and "12" is returned unchanged.
        if (Integer.parseInt(i) < 10)
            return "0" + i;
        return i;
    }

    // returns to the home screen
    void goback() {
        // Back presses and the expired countdown both route here, so either one opens Home instead
        // of the default back behaviour.
        startActivityFade(Home.class);
    }
}
