/*
 * Collects a deposit amount, sends it to a UPI payment app and, when the app reports success, asks
 * the server to credit the points. onCreate wires up the amount field, the offer rows and the
 * payment-app radio group. The buy button checks the amount and calls payusingUPI, which starts a
 * chooser with request code 0. onActivityResult reads the app's response, checks its Status and
 * starts AddPoint, whose OkHttp callback opens the success screen. The amount field is shared
 * state: it is disabled while a payment is pending and read again at each later step, so its text
 * must not change between launch and credit.
 */
package com.obsanix.onlyo.Point;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Adapter.Point_Listener;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;
import com.obsanix.onlyo.Screen.Screen_Success;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Point_1 extends MainActivity {

     /**
      * Raw response string from the payment app's last result; onActivityResult appends it to a
      * URL as extra query parameters.
      */
     String reference;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_point_upi);
        viewStub.inflate();
        setup_sidemenu();

        // Only deposit mode "1" uses this UPI-intent screen; any other value forwards to Point_2,
        // which checks for mode "2" in turn. The rest of onCreate still runs after the forward
        // call.
        if(!getShared("deposit_mode").equals("1"))startActivityFade(Point_2.class);

        im(R.id.nav_ic2).setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        setTxtTint(R.id.nav_txt2,R.color.colorAccent);

        tv(R.id.top_txt2).setText("Add Points (UPI)");
        tv(R.id.cntnt).setText(Html.fromHtml(getShared("addpointoffline")));
        tv(R.id.trouble).setText(Html.fromHtml("Sent Payment Manually / Trouble ? <b><font color=#DAA520>Contact Admin"));
        findViewById(R.id.trouble).setOnClickListener(v-> AdminShare("Hi Admin,"));

        findViewById(R.id.buy).setOnClickListener(v-> {
            try {
                // Empty or non-numeric input makes parseInt throw and lands in the catch, which
                // re-enables the field and shows the generic prompt. Example: with minAddAmount
                // 100, an input of 50 sets the error and returns before the field is disabled.
                if (Integer.parseInt(edt(R.id.amt).getText().toString()) < getSharedInt("minAddAmount")) {edt(R.id.amt).setError("Minimum Deposit : " + getShared("minAddAmount"));edt(R.id.amt).requestFocus();return;}
                edt(R.id.amt).setEnabled(false);
                RadioGroup radioGroup = findViewById(R.id.payments);
                // With no button checked, getCheckedRadioButtonId gives -1, findViewById returns
                // null and getText throws, and the same catch turns that into the prompt.
                RadioButton radioButton = findViewById(radioGroup.getCheckedRadioButtonId());
                // The radio button's visible label is passed on, and payusingUPI picks its branch
                // by comparing against these exact label strings.
                payusingUPI(radioButton.getText().toString());
            } catch (Exception ignored) {edt(R.id.amt).setEnabled(true);sendToast("Please Enter Amount and Select App");}
        });

        Load_Offers();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }

    void payusingUPI(String app)
    {

        try{

          Uri uri = Uri.parse("upi://pay").buildUpon()
                    .appendQueryParameter("pa", getShared("upiID"))
                    .appendQueryParameter("pn",  getResources().getString(R.string.app_name))
                    .appendQueryParameter("tn", getShared("Username"))
                    .appendQueryParameter("am", edt(R.id.amt).getText().toString())
                    .appendQueryParameter("mc", "5045")
                    .appendQueryParameter("tr", genDate("yyyyMMdd_HHmmss"))
                    .appendQueryParameter("cu", "INR")
                    .build();

            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            // Setting the package limits the chooser to that one app. If it is not installed,
            // resolveActivity finds nothing and only a toast is shown.
            if(app.equals("Google Pay")) {putShared("upiapp","com.google.android.apps.nbu.paisa.user");intent.setPackage("com.google.android.apps.nbu.paisa.user");Intent chooser = Intent.createChooser(intent, "pay with");if (chooser.resolveActivity(getPackageManager()) != null) startActivityForResult(chooser, 0); else sendToast("Open App Failed");return ;}
            if(app.equals("Paytm")) {putShared("upiapp","net.one97.paytm");intent.setPackage("net.one97.paytm");Intent chooser = Intent.createChooser(intent, "pay with");if (chooser.resolveActivity(getPackageManager()) != null) startActivityForResult(chooser, 0); else sendToast("Open App Failed");return ;}

            // Any other app: the chosen target is reported to Point_Listener
            Intent listenerIntent = new Intent(getApplicationContext(), Point_Listener.class);PendingIntent pendingIntent;
            // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is
            // used there and FLAG_UPDATE_CURRENT on older versions. upiapp is not written on this
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingIntent = PendingIntent.getBroadcast(this, 0, listenerIntent, PendingIntent.FLAG_MUTABLE);else pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, listenerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The chooser reports the chosen component through this IntentSender, which fires the
            // broadcast built above.
            Intent chooser = Intent.createChooser(intent, null, pendingIntent.getIntentSender());
            startActivityForResult(chooser, 0);

        }catch (Exception e){ sendToast(e.getMessage());}

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is re-enabled first, so every later exit, including errors and cancellation,
        // leaves the amount editable.
        edt(R.id.amt).setEnabled(true);
        if (requestCode == 0) {

            if (resultCode==RESULT_OK) {
                try {

                    // If the app returns no data, this line throws and the catch reports the
                    // payment as declined.
                    reference = data.getStringExtra("response");

                    // When upiapp holds the package tested here, the result also counts as aborted
                    // unless the extras bundle's text contains TRANSACTION_STATUS=3, even with
                    // RESULT_OK.
                    if(getShared("upiapp").equals("com.phonepe.app") && !data.getExtras().toString().contains("TRANSACTION_STATUS=3")){sendToast("Payment Aborted by Phonepe");return;}

                    // The UPI response is appended as a query string so its "Status" field can be read
                    Uri uri = Uri.parse(getShared(HOST) + "addPoints.php?a=" + getShared("userID") +"&b="+ getShared("upiapp") + "&c=" + edt(R.id.amt).getText().toString() + "&d=" + getShared("Number") + "&" + reference);
                    // Example: a reference of "txnId=9&Status=SUCCESS" yields "SUCCESS". If there
                    // is no Status key, getQueryParameter returns null and equalsIgnoreCase throws
                    // into the catch.
                    String status = uri.getQueryParameter("Status");

                    if (status.equalsIgnoreCase("SUCCESS")) {
                         // The field is disabled again so that AddPoint reads the amount that was
                         // paid.
                         edt(R.id.amt).setEnabled(false);
                         sendToast("Transaction Succesfull, Updating Your Balance...");
                        new Thread(new AddPoint()).start();
                    } else {sendToast("Transaction Failed On Callback, Contact Admin if amount debited");}

                } catch (Exception e) {
                    log(e.getMessage());
                    sendToast("Transaction Declined By Provider");
                }
            } else if (resultCode == RESULT_CANCELED) {
                sendToast("Payment Terminated");
            }

        }
    }

    /**
     * Parses the cached Offer JSON array and inflates one row per element into ntcontainer.
     * Example: {"offervalue":"500","offeramt":"50"} shows "Add ₹500" and "Get ₹50 Cashback", and
     * tapping the row puts 500 in the amount field. A missing key or a non-integer offeramt ends
     * the loop in the catch, and rows already added stay.
     */
    void Load_Offers(){
        try {

            JsonArray array = new JsonParser().parse(getShared("Offer")).getAsJsonArray();
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = findViewById(R.id.ntcontainer);
            for(int i=0;i<array.size();i++){
                 JsonObject rs = array.get(i).getAsJsonObject();
                 View v = layoutInflater.inflate(R.layout.row_offer, null);
                ((TextView) v.findViewById(R.id.cnt1)).setText("Add \u20b9"+rs.get("offervalue").getAsString());
                ((TextView) v.findViewById(R.id.cnt2)).setText("Get \u20b9"+Integer.parseInt(rs.get("offeramt").getAsString())+"\nCashback");
                v.findViewById(R.id.offer).setOnClickListener(view -> edt(R.id.amt).setText(rs.get("offervalue").getAsString()));
                container.addView(v);
            }

        }catch (Exception e){ log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());}
    }

    void goback(){

        startActivityFade(Home.class);}

    /**
     * Sends the deposit to addPoints.php as a GET query with the user id, the upiapp package, the
     * amount, the number and the URI-encoded password. enqueue runs the call on OkHttp's own
     * thread, so the callbacks reach the UI through runOnUiThread.
     */
    public class AddPoint implements Runnable{
        @Override
        public void run() {

            OkHttpClient client = new OkHttpClient();
            String url = getShared(HOST) + "addPoints.php?a=" + getShared("userID") + "&b=" + getShared("upiapp") + "&c=" + edt(R.id.amt).getText().toString() + "&d=" + getShared("Number") + "&a_p="+Uri.encode(getShared("password"));
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure( Call call, IOException e) {Log.e("ERROR",e.toString());runOnUiThread(() -> {edt(R.id.amt).setEnabled(true);sendToast("Updating Balance Failed, Contact Admin if amount debited");});}
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx reply is closed and passed to onFailure, so HTTP errors and
                    // network errors show the same toast and re-enable the field.
                    if(response.isSuccessful()){
                        String resp = response.body().string();
                        runOnUiThread(() -> {
                            try {
                                JSONObject reply= new JSONObject(new JSONTokener(resp));
                                // Success needs the status value's text to equal "true". Because
                                // toString is applied, a boolean true and the string "true" both
                                // pass. Any other value is shown as a toast.
                                if(reply.get("status").toString().equals("true")) {Show_Notification(getApplicationContext(),"Recharge Succesful","\u20b9"+edt(R.id.amt).getText().toString()+" Added Succesfully.",null);Send_Push_Notification(UA_ADMIN, "Recharge via UPI","\u20b9"+edt(R.id.amt).getText().toString()+" By "+getShared("Username"));startActivityFade(Screen_Success.class);}
                                else sendToast(reply.get("status").toString());
                            } catch (Throwable e) {Log.e("ERROR",e.toString());}
                        });
                    } else {response.close();onFailure(call, new IOException("HTTP " + response.code()));}
                }
            });

        }
    }

}
