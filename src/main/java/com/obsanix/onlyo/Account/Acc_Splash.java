/*
 * Runs at start-up: it stores host settings and reset flags in shared preferences, then asks the
 * server for account and app configuration using the saved username, password and push token. Each
 * response field is copied into preferences inside its own try, so a missing or wrongly typed
 * field is skipped without losing the rest. After storing, the saved status, verify, mpin and
 * m_pin values decide which screen opens next. A network error hands the same request to retry.
 */
package com.obsanix.onlyo.Account;

import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Acc_Splash extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_splash);
        Setup();
    }

    void Setup() {
        // A new token is requested only when none has been stored yet.
        if (getShared("user_fcm_token").isEmpty()) generateFCM();

        try {
            // A failed subscription is swallowed so that start-up continues.
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/ALERTS");
        } catch (Exception e) { }

        // HOST must be written here, because Volley_NewCompany builds its URL from it.
        putShared(HOST, getString(R.string.host));
        putShared("domain", getString(R.string.domain));

        putShared("quit", "false");
        putShared("dialogopen", "false");

        // The key is the current date and hour in yyyyMMddHH form followed by "_Dashboard", so an
        // empty entry is written for the current hour on each start.
        putShared( genDate("yyyyMMddHH") + "_Dashboard", "");

        Volley_NewCompany();
    }

    void Volley_NewCompany() {
        // The token is appended as stored, without Uri.encode, unlike the username and password.
        String api = getShared( HOST ) + "NewCompany.php?a=" + Uri.encode(getShared("Username")) + "&b=" + Uri.encode(getShared("password")) + "&c="+getShared("user_fcm_token");
        StringRequest request = new StringRequest(Request.Method.GET, api, response -> {
            try {
                JSONObject j = new JSONObject(new JSONTokener(response));

                // A missing key makes getString throw, so the put is skipped and any previously
                // stored value stays in place.
                try { putShared( "verify",  j.getString("verify"));
                } catch (Exception e) { }

                try { putShared( "status",  j.getString("status"));
                } catch (Exception e) { }

                try { putShared( "banners",  j.getString("Slider") );
                } catch (Exception e) { }

                try { putShared( "Offer",  j.getString("Offer") );
                } catch (Exception e) { }

                // An mpin stored here can be overwritten by an mpin field inside a Company entry
                // below.
                try { putShared( "mpin", j.getString("mpin") );
                } catch (Exception e) { }

                try { putShared( "FCM_KEY",  j.getString("FCM_KEY") );
                } catch (Exception e) { }

                // The Company array is parsed again with Gson; every entry writes the same set of
                // keys, so with several entries the last one that has a given field wins.
                try {
                    String data = j.get("Company").toString();
                    JsonArray array = new JsonParser().parse( data ).getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject o = array.get(i).getAsJsonObject();
                        try { putShared("gametodisplay",  o.get("gametodisplay").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("mpin",  o.get("mpin").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("landing_url",  o.get("landing_url").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("youtube_video",  o.get("youtube_video").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("app_button",  o.get("app_button").getAsString() );
                        } catch (Exception e) { }
                        // The server field referral is stored under the key percent.
                        try { putShared("percent",  o.get("referral").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("comp_whatsapp",  o.get("comp_whatsapp").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("comp_paytm",  o.get("comp_paytm").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("comp_phonePe",  o.get("comp_phonePe").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("app_intro",  o.get("app_intro").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("comp_googlePe",  o.get("comp_googlePe").getAsString() );
                        } catch (Exception e) { }

                        try { putShared("phonepe_service",  o.get("phonepe_service").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("googlepe_service",  o.get("googlepe_service").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("withdrawl",  o.get("withdrawl").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("minBidAmount",  o.get("minBidAmount").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("minAddAmount",  o.get("minAddAmount").getAsString() );
                        } catch (Exception e) { }

                        try { putShared("upiID",  o.get("upiID").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("sharetext",  o.get("sharetext").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("haruplimit",  o.get("haruplimit").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("jodiboxes",  o.get("jodiboxes").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("andarboxes",  o.get("andarboxes").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("baharboxes",  o.get("baharboxes").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("appVersion",  o.get("appVersion").getAsString() );
                        } catch (Exception e) { }
                        // The server field app_url is stored under the key appUrl.
                        try { putShared("appUrl",  o.get("app_url").getAsString() );
                        } catch (Exception e) { }
                        try { putShared("referral_code",  o.get("referral_code").getAsString() );
                        } catch (Exception e) { }
                    }
                } catch (Exception e) { }

                try {
                    // Each Content entry becomes a preference named by its page_title that holds
                    // its page_content; for a duplicate title the later content wins.
                    String data = j.get("Content").toString();
                    JsonArray array = new JsonParser().parse( data ).getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject o = array.get(i).getAsJsonObject();
                        try { putShared(o.get("page_title").getAsString() , o.get("page_content").getAsString() );
                        } catch (Exception e) { }
                    }
                } catch (Exception e) { }


                // Routing order: a status other than "true" (including one never stored) goes to
                // login, then an unverified phone, then an empty mpin opens MPIN creation, then
                // the MPIN check unless m_pin is exactly "false"; e.g. status true, verify true,
                // mpin "1234", m_pin "" opens the MPIN check.
                if(!getShared("status").equals("true")){
                    log(getShared("status"));
                    startActivityFade(Acc_Login.class);
                } else if(!getShared("verify","false").equals("true")){
                    startActivityFade(Acc_VerifyPhone.class);
                } else if(getShared("mpin").equals("")){
                    startActivityFade(Acc_MPIN_Change.class);
                } else if(!getShared("m_pin").equals("false")){
                    startActivityFade(Acc_MPIN_Auth.class);
                } else {
                    startActivityFade(Home.class);
                }

            } catch (Exception e) { sendToast("Server Error, Please Try Again Later"); }
        }, error -> retry(this::Volley_NewCompany));
        mRequestQueue.add(request);
    }

}
