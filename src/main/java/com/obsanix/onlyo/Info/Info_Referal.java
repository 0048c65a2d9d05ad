/*
 * Shows the user's referral code and reward percent, lets them copy or share the code, and fetches
 * how much they have earned through referrals. Both buttons put the stored code on the clipboard;
 * invite also shares the stored share text followed by the app URL. Volley_Referral requests
 * referralHistory.php for the stored user ID, sums each entry's referral amount and writes the
 * total in rupees. A failed network call re-runs the whole request through retry. Back press opens
 * Home.
 */
package com.obsanix.onlyo.Info;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.History.History_Referral;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

public class Info_Referal extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_info_referal);
        viewStub.inflate();
        setup_sidemenu();

        tv(R.id.top_txt2).setText("Refer & Earn");

        ((TextView) findViewById(R.id.percent)).setText("Refer your friends and Get "+getShared("percent")+"% Deposit Money");
        ((TextView) findViewById(R.id.mycode)).setText(getShared("ownrefcode"));

        findViewById(R.id.copy).setOnClickListener(v -> {
            // Copying is wrapped in try, so a clipboard failure is silently ignored; the invite
            // handler has no such guard.
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode"));
                clipboard.setPrimaryClip(clip);
                sendToast("Referral Code Copied Succesfully");
            }catch (Exception e){}
        });

        findViewById(R.id.invite).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode"));
            clipboard.setPrimaryClip(clip);
            sendToast("Referral Code Copied Succesfully");
            shareText(getShared("sharetext")+"\n\n"+getShared("appUrl"));
        });
        // Opens the list of referred users.
        findViewById(R.id.myreferrals).setOnClickListener(v -> {
            startActivityFade(History_Referral.class);
        });

        Volley_Referral();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }

    void Volley_Referral(){
        // The user ID travels as the a query parameter of a GET request.
        String url = getShared(HOST)+"referralHistory.php?a="+getShared("userID");
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            // earned starts at 0 and is written out even when parsing fails, so a malformed
            // response shows "₹ 0" and skipped entries just add nothing.
            int earned=0;
            try {
                // replace the last two characters with a closing bracket to form a valid array
                response=response.substring(0,response.length()-2)+"]";
                JsonParser jsonParser = new JsonParser();
                JsonArray jsonArray=jsonParser.parse(response).getAsJsonArray();
                int count= jsonArray.size();

                for (int i = 0; i < count; i++) {
                    try {
                        JsonObject object = jsonArray.get(i).getAsJsonObject();
                        // toString on a JSON string keeps its quotes, so removing the first and
                        // last characters leaves the digits: "25" arrives as "\"25\"" and adds 25.
                        // A missing or non-integer referral throws here, and only that entry is
                        // skipped.
                        earned = earned+Integer.parseInt(object.get("referral").toString().substring(1,object.get("referral").toString().length()-1));
                    }
                    catch (Exception e){

                    }

                }
            }catch (Exception e){
                // Logs the top stack frame and the message of the failure.
                log("VOLLEY_ERROR","Error :LINE "+e.getStackTrace()[0]+" : "+e.getMessage());
            }
            ((TextView) findViewById(R.id.earned)).setText("₹ "+earned);
        }, error -> retry(this::Volley_Referral));
        // The request runs asynchronously, so the earned text keeps its layout value until the
        // response arrives.
        mRequestQueue.add(stringRequest);
    }

    void goback(){
        startActivityFade(Home.class);
    }
}
