/*
 * Lists recent winners from a JSON array stored under "winnersjson", reusing the play-history
 * layout with its search bar hidden and its header relabelled. Load_Winners first parses every
 * entry into four parallel lists, then inflates one row_transaction row per entry into
 * ntcontainer. Any exception is swallowed, so a bad or empty store leaves only the "No Winners"
 * placeholder. Back press opens Home.
 */
package com.obsanix.onlyo.History;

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

public class Histry_Winners extends MainActivity {

    int count;
    /**
     * Parallel lists where index i describes one winner; they are never cleared, so each call of
     * Load_Winners appends to them.
     */
    ArrayList<String> usernames = new ArrayList<>();
    ArrayList<String> gameNames = new ArrayList<>();
    ArrayList<String> types = new ArrayList<>();
    ArrayList<String> times = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_play);
        viewStub.inflate();
        setup_sidemenu();

        findViewById(R.id.searchplate).setVisibility(View.GONE);
        tv(R.id.top_txt2).setText("Winners");
        tv( R.id.cnt1).setText(Html.fromHtml("Winner Name"));
        tv( R.id.cnt2).setText(Html.fromHtml("Game Name"));
        // The header hides its third column while each row hides its fourth, so a row's time sits
        // in cnt3 beneath the header text set in cnt4.
        tv( R.id.cnt3).setVisibility(View.GONE);
        tv( R.id.cnt4).setText(Html.fromHtml("Time"));

        findViewById(R.id.searchplate).setVisibility(View.GONE);
        Load_Winners();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }


    void Load_Winners(){
        try {
            TextView loadingview=findViewById(R.id.loading);
            // The placeholder text is set before parsing, so it is already in place if parsing
            // throws and the catch returns with no rows.
            loadingview.setText("No Winners");

            JsonParser jsonParser = new JsonParser();
            JsonArray jsonArray=jsonParser.parse(getShared("winnersjson")).getAsJsonArray();
            count= jsonArray.size();

            for (int i = 0; i < count; i++) {
                // Each element must be an object with username, GameName, type and time; a missing
                // key makes get return null, and the call after it throws, which ends the method
                // before any row is drawn.
                JsonObject object = jsonArray.get(i).getAsJsonObject();
                usernames.add(object.get("username").getAsString());
                gameNames.add(object.get("GameName").getAsString());
                types.add(object.get("type").getAsString());
                times.add(object.get("time").getAsString());
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = findViewById(R.id.ntcontainer);
            if(count==0){
                loadingview.setText("No Winners");
            }
            // One row per entry; when count is 0 the loop is skipped and the loading view stays
            // visible with its message.
            View[] row = new View[count];
            for (int i = 0; i < row.length; i++) {
                row[i] = inflater.inflate(R.layout.row_transaction, null);
                TextView cnt1 =  row[i].findViewById(R.id.cnt1);
                TextView cnt2 =  row[i].findViewById(R.id.cnt2);
                TextView cnt3 =  row[i].findViewById(R.id.cnt3);
                row[i].findViewById(R.id.cnt4).setVisibility(View.GONE);

                cnt2.setText(Html.fromHtml((gameNames.get(i))));
                cnt1.setText(Html.fromHtml(usernames.get(i)));
                // The raw time string goes through intime before it is rendered as HTML.
                cnt3.setText(Html.fromHtml(intime(times.get(i))));
                container.addView(row[i]);
                // The placeholder is hidden as soon as the first row is added.
                loadingview.setVisibility(View.GONE);
            }
        } catch (Exception e) {}
    }
    void goback(){
        startActivityFade(Home.class);
    }
}
