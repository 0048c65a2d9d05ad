/*
 * Shows the signed-in user's reward records in rows built from one server request, each row with a
 * date/time and the deposit and reward amounts. onCreate fills the shared history layout, hides
 * the date search area and calls Volley_History. Its success lambda parses a JSON array into four
 * parallel lists and inflates one row per record. There is no date filter, because the request
 * carries only the user id. Back goes to Home.
 */
package com.obsanix.onlyo.History;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.util.ArrayList;

public class History_Reward extends MainActivity {

    /**
     * Parallel lists filled in response order, so index i of each list belongs to the same record.
     */
    ArrayList<String> deposits = new ArrayList<>();
    ArrayList<String> rewards = new ArrayList<>();
    ArrayList<String> rewardDates = new ArrayList<>();
    ArrayList<String> rewardTimes = new ArrayList<>();
    /**
     * Number of records in the last parsed response.
     */
    int count=0;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_play);
        viewStub.inflate();


        setup_sidemenu();
        tv(R.id.top_txt2).setText("Reward History");

        tv(R.id.cnt1).setText(Html.fromHtml("Date / Time"));
        tv(R.id.cnt2).setText(Html.fromHtml("Deposit Amt"));

        tv(R.id.cnt3).setVisibility(View.GONE);
        tv(R.id.cnt4).setText(Html.fromHtml("Reward Amt"));

        // This screen uses no date range, so the search controls are hidden.
        findViewById(R.id.searchplate).setVisibility(View.GONE);

        Volley_History();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }


    void Volley_History() {
        // The stored user id is the only parameter, sent as a.
        final String url = getShared(HOST)+"rewardsHistory.php?a="+getShared("userID");

        StringRequest stringRequest = new StringRequest
                (Request.Method.GET, url, response -> {
                    try {

                        final TextView loading = findViewById(R.id.loading);

                        // Set before parsing so the message stays visible if parsing fails or no
                        // rows are added.
                        loading.setText("No Rewards Gained");
                        // the server ends the array with a trailing comma
                        response = response.substring(0, response.length() - 2)+"]";
                        // For a body like "[{...},]" the last two characters ",]" are cut and "]"
                        // is added, giving "[{...}]"; a body shorter than two characters throws
                        // into the outer catch.
                        JsonParser parser = new JsonParser();
                        JsonArray Arr = parser.parse(response).getAsJsonArray();
                        count = Arr.size();
                        for (int i = 0; i < count; i++) {
                            JsonObject obj = Arr.get(i).getAsJsonObject();

                            deposits.add(obj.get("totbidamt").getAsString());
                            rewards.add(obj.get("rewardAmt").getAsString());
                            rewardDates.add(obj.get("rewarddate").getAsString());
                            rewardTimes.add(obj.get("rewardtime").getAsString());

                        }

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout ntcontainer = findViewById(R.id.ntcontainer);

                        try {
                            if (count == 0) {
                                loading.setText("No Rewards Gained");
                            }

                            // With count 0 the loop never runs, so the label stays visible with
                            // its message.
                            View[] myView = new View[count];

                            for (int i = 0; i < count; i++) {
                                myView[i] = inflater.inflate(R.layout.row_transaction, null);

                                TextView cnt1 = myView[i].findViewById(R.id.cnt1);
                                TextView cnt2 = myView[i].findViewById(R.id.cnt2);
                                TextView cnt3 = myView[i].findViewById(R.id.cnt3);

                                TextView cnt4 = myView[i].findViewById(R.id.cnt4);
                                // Rows show the reward amount in the third column and hide the
                                // fourth.
                                cnt4.setVisibility(View.GONE);

                                cnt1.setText(Html.fromHtml(indate(rewardDates.get(i))+"<br><small>"+intime(rewardTimes.get(i))));
                                cnt2.setText(Html.fromHtml(deposits.get(i)));
                                cnt3.setText(Html.fromHtml(rewards.get(i)));

                                ntcontainer.addView(myView[i]);
                                // Hidden as soon as the first row is added.
                                loading.setVisibility(View.GONE);
                            }
                        }catch (Exception e){ Log.e("ERROR","LINE "+e.getStackTrace()[0]+ " : "+e.getMessage()); }

                    }catch (Exception e){
                        // Parse failures are logged with the top stack frame.
                        log("VOLLEY_ERROR","Error :LINE "+e.getStackTrace()[0]+ " : "+e.getMessage());
                    }
                }, error -> retry(this::Volley_History));
        // Volley delivers the response on the main thread, so the lambda can update views
        // directly.
        mRequestQueue.add(stringRequest);

    }
    void goback(){
        startActivityFade(Home.class);
    }
}
