/*
 * Shows a table of game rates from a JSON array stored under "gamesjson", one row per game with
 * its name, jodi rate and harup rate. Load_GameRates parses every entry into parallel lists, then
 * adds one row_transaction row per game to ntcontainer with the fourth column hidden. Any
 * exception is caught and leaves the "No Games Found" placeholder. Back press opens Home.
 */
package com.obsanix.onlyo.Info;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.util.ArrayList;

public class Info_Rate extends MainActivity {

    int count;

    /**
     * Parallel lists indexed by array position; they are appended on each call and never cleared.
     */
    ArrayList<String> lotteryIds = new ArrayList<>();
    ArrayList<String> jodiRates = new ArrayList<>();
    ArrayList<String> harupRates = new ArrayList<>();
    ArrayList<String> gameNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_info_rate);
        viewStub.inflate();
        setup_sidemenu();

        tv(R.id.top_txt2).setText("Game Rates");

        Load_GameRates();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }

    void Load_GameRates() {
        try {
            TextView loadingview=findViewById(R.id.loading);
            // The message is set before parsing, so it still shows if the stored JSON is missing
            // or malformed and the catch ends the method.
            loadingview.setText("No Games Found");

            JsonParser jsonParser = new JsonParser();
            JsonArray jsonArray=jsonParser.parse(getShared("gamesjson")).getAsJsonArray();
            count= jsonArray.size();

            for (int i = 0; i < count; i++) {
                JsonObject object = jsonArray.get(i).getAsJsonObject();
                // Each object needs Lottery_Id, jodiRate, harupRate and Lottery_Name; getAsString
                // also accepts JSON numbers, so a rate of 80 or "80" both become "80".
                lotteryIds.add(object.get("Lottery_Id").getAsString());
                jodiRates.add(object.get("jodiRate").getAsString());
                harupRates.add(object.get("harupRate").getAsString());
                gameNames.add(object.get("Lottery_Name").getAsString());
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = findViewById(R.id.ntcontainer);
            if(count==0){
                loadingview.setText("No Games Found");
            }
            // With zero games the loop does not run and the placeholder stays visible.
            View[] row = new View[count];
            for (int i = 0; i < row.length; i++) {
                row[i] = inflater.inflate(R.layout.row_transaction, null);
                TextView cnt1 =  row[i].findViewById(R.id.cnt1);
                TextView cnt2 =  row[i].findViewById(R.id.cnt2);
                TextView cnt3 =  row[i].findViewById(R.id.cnt3);
                row[i].findViewById(R.id.cnt4).setVisibility(View.GONE);

                // Columns are game name, jodi rate and harup rate, each rendered as HTML.
                cnt1.setText(Html.fromHtml(gameNames.get(i)));
                cnt2.setText(Html.fromHtml(jodiRates.get(i)));
                cnt3.setText(Html.fromHtml(harupRates.get(i)));
                container.addView(row[i]);
                // The placeholder is hidden once the first row exists.
                loadingview.setVisibility(View.GONE);
            }
        } catch (Exception e) {}
    }

    void goback(){
        startActivityFade(Home.class);
    }
}
