/*
 * Combines a withdrawal form with an editable copy of the user's bank and wallet details. On start
 * it fills the payout spinner from stored details. Volley_Bank then fetches the server's copy,
 * overwrites shared storage, refreshes the fields and rebuilds the spinner list in place. The
 * withdraw click checks the amount against the stored minimum and balance, and rejects a payout
 * choice whose label shows empty details, before Volley_Withdraw sends the request. The save click
 * stores the edited details and posts them through Volley_Bank_Update, whose success reopens this
 * same screen.
 */
package com.obsanix.onlyo.Point;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Point_Withdraw extends MainActivity {
    /**
     * Holds the amount text captured on the withdraw click, which Volley_Withdraw sends as
     * parameter b.
     */
    String points;
    /**
     * Holds the spinner position. It indexes both categories and payoutDetails, which list methods
     * in the same order: bank, Paytm, Gpay, Phonepe.
     */
    int category = 0;
    /**
     * This is the backing list of dataAdapter. setCategories clears and refills this same
     * instance, so notifyDataSetChanged is enough to redraw the spinner.
     */
    List<String> categories = new ArrayList<>();
    ArrayAdapter<String> dataAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_point_withdraw);
        viewStub.inflate();
        setup_sidemenu();


        /*Recolor*/
        im(R.id.nav_ic3).setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        // Highlights the third bottom-navigation entry with the accent color to mark it as the
        // current screen.
        setTxtTint(R.id.nav_txt3, R.color.colorAccent);


        tv(R.id.top_txt2).setText("Withdraw Points");

        EditText amt = findViewById(R.id.amt);
        Spinner spinner = findViewById(R.id.category);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                category = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        setCategories();
        dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // The explanatory text is HTML kept in shared storage under withdrawpoint and is empty
        // when that key is absent.
        tv(R.id.cntnt).setText(Html.fromHtml(getShared("withdrawpoint", "")));

        /*Troubleshooting*/
        tv(R.id.trouble).setText(Html.fromHtml("Any Trouble ? <b><font color=#DAA520>Contact Admin"));
        findViewById(R.id.trouble).setOnClickListener(v -> {
            AdminShare("Hi, I am having trouble to Withdraw.");
        });

        findViewById(R.id.buy).setOnClickListener(v -> {
            try {
                points = amt.getText().toString();
                // The minimum and the balance are stored as text, defaulting to "1" and "0".
                // Example: with a minimum of "100" and a balance of "500", an amount of 50 fails
                // the first check, 600 fails the second and 200 passes both. Non-numeric input
                // throws into the catch below.
                if (Integer.parseInt(points) < Integer.parseInt(getShared("withdrawl", "1"))) {
                    amt.setError("Minimum Withdraw Points : " + getShared("withdrawl", "1"));
                    amt.requestFocus();
                } else if (Integer.parseInt(points) > Integer.parseInt(getShared("Balance", "0"))) {
                    amt.setError("Insufficient Funds, Available : " + getShared("Balance", "0"));
                    amt.requestFocus();
                } else if (categories.get(category).contains("()")) {
                    sendToast("Incomplete Bank Details");

                } else {
                    sendToast("Processing Request...");
                    Volley_Withdraw();
                }


            } catch (Exception e) {
                Log.e("ERROR", e.toString());
                amt.setError("Please Enter Valid Amount");
                amt.requestFocus();
            }

        });


        // The request completes later, so the stored values set just below appear first and are
        // overwritten when the server reply arrives.
        Volley_Bank();
        edt(R.id.acc_number).setText(getShared("acc_number"));
        edt(R.id.acc_holder).setText(getShared("acc_holder"));
        edt(R.id.acc_bank).setText(getShared("acc_bank"));
        edt(R.id.acc_ifsc).setText(getShared("acc_ifsc"));
        edt(R.id.paytm).setText(getShared("acc_paytm"));
        edt(R.id.gpay).setText(getShared("acc_gpay"));
        edt(R.id.phonepe).setText(getShared("acc_phonepe"));

        findViewById(R.id.save).setOnClickListener(v -> {

            // These are the same ordered checks as the bank screen, except that the Paytm number
            // is not checked here. Wallet details can therefore be saved empty.
            if (edt(R.id.acc_number).getText().toString().length() <= 10) {
                edt(R.id.acc_number).setError("Required");
                edt(R.id.acc_number).requestFocus();
            } else if (edt(R.id.acc_holder).getText().toString().length() < 5) {
                edt(R.id.acc_holder).setError("Required");
                edt(R.id.acc_holder).requestFocus();
            } else if (edt(R.id.acc_bank).getText().toString().length() < 5) {
                edt(R.id.acc_bank).setError("Required");
                edt(R.id.acc_bank).requestFocus();
            } else if (edt(R.id.acc_ifsc).getText().toString().length() < 6) {
                edt(R.id.acc_ifsc).setError("Required");
                edt(R.id.acc_ifsc).requestFocus();
            } else {

                // Values are stored first because Volley_Bank_Update builds its query from shared
                // storage.
                putShared("acc_number", edt(R.id.acc_number).getText().toString());
                putShared("acc_holder", edt(R.id.acc_holder).getText().toString());
                putShared("acc_bank", edt(R.id.acc_bank).getText().toString());
                putShared("acc_ifsc", edt(R.id.acc_ifsc).getText().toString());
                putShared("acc_paytm", edt(R.id.paytm).getText().toString());
                putShared("acc_gpay", edt(R.id.gpay).getText().toString());
                putShared("acc_phonepe", edt(R.id.phonepe).getText().toString());
                Volley_Bank_Update();
            }

        });



        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }

    void goback() {

        startActivityFade(Home.class);
    }

    /**
     * The list holds only the bank entry unless enableupi is "Y". In that case the three wallets
     * follow in the order payoutDetails expects. Each label puts the stored detail in parentheses,
     * so an empty detail yields "()".
     */
    void setCategories() {
        categories.clear();
        categories.add("Bank (" + getShared("acc_number") + ")");
        if (getShared("enableupi").equals("Y")) {
            categories.add("Paytm (" + getShared("acc_paytm") + ")");
            categories.add("Gpay (" + getShared("acc_gpay") + ")");
            categories.add("Phonepe (" + getShared("acc_phonepe") + ")");
            findViewById(R.id.enableupi).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each key is read in its own try block, so a missing key skips only that field and keeps the
     * previously stored value. The server keys paytm, gpay and phonepe are stored under
     * acc_-prefixed names.
     */
    void Volley_Bank() {
        String url = getShared(HOST) + "bankDetails.php?a=" + getShared("userID") + "&a_p=" + Uri.encode(getShared("password"));
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(new JSONTokener(response)); //Convert String to JSONObject
                try {
                    putShared("acc_number", jsonObject.getString("acc_number"));
                } catch (Exception ignored) {
                }
                try {
                    putShared("acc_holder", jsonObject.getString("acc_holder"));
                } catch (Exception ignored) {
                }
                try {
                    putShared("acc_bank", jsonObject.getString("acc_bank"));
                } catch (Exception ignored) {
                }
                try {
                    putShared("acc_ifsc", jsonObject.getString("acc_ifsc"));
                } catch (Exception ignored) {
                }
                try {
                    putShared("acc_paytm", jsonObject.getString("paytm"));
                } catch (Exception ignored) {
                }
                try {
                    putShared("acc_gpay", jsonObject.getString("gpay"));
                } catch (Exception ignored) {
                }
                try {
                    putShared("acc_phonepe", jsonObject.getString("phonepe"));
                } catch (Exception ignored) {
                }
                // The fields are refreshed from storage rather than from the JSON, so any skipped
                // key still shows the old stored value.
                edt(R.id.acc_number).setText(getShared("acc_number"));
                edt(R.id.acc_holder).setText(getShared("acc_holder"));
                edt(R.id.acc_bank).setText(getShared("acc_bank"));
                edt(R.id.acc_ifsc).setText(getShared("acc_ifsc"));
                edt(R.id.paytm).setText(getShared("acc_paytm"));
                edt(R.id.gpay).setText(getShared("acc_gpay"));
                edt(R.id.phonepe).setText(getShared("acc_phonepe"));
                // The spinner labels are rebuilt after storage is updated so that the "()" check
                // on the withdraw click sees the server values.
                setCategories();
                dataAdapter.notifyDataSetChanged();
            } catch (Throwable e) {
                Log.e("BANK_ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }

        }, error -> retry(this::Volley_Bank));
        mRequestQueue.add(stringRequest);
    }

    void Volley_Withdraw() {
        // The entries follow the categories order, so category picks the matching one. The bank
        // entry joins its four parts with HTML line breaks.
        String[] payoutDetails = {
                "Acc No : " + getShared("acc_number") + ",<br>" +
                        "Acc Name : " + getShared("acc_holder") + ",<br>" +
                        "Bank Name : " + getShared("acc_bank") + ",<br>" +
                        "IFSC Code : " + getShared("acc_ifsc"),
                "Paytm : " + getShared("acc_paytm"),
                "Gpay : " + getShared("acc_gpay"),
                "Phonepe : " + getShared("acc_phonepe")

        };
        // If enableupi is not "Y", the spinner offers only index 0, so only the bank details can
        // be sent.
        String url = getShared(HOST) + "withdrawPoints.php?a=" + getShared("userID") + "&b=" + Uri.encode(points) + "&c=" + Uri.encode(payoutDetails[category]) + "&a_p=" + Uri.encode(getShared("password"));
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, response -> {
            try {
                Log.e("JSON", response);
                JSONObject jsonObject = new JSONObject(new JSONTokener(response)); //Convert String to JSONObject
                if (jsonObject.get("status").toString().equals("true")) {
                    sendToast("Withdraw Requested Succesfully");
                    // The notification amount is read again from the amt field instead of from
                    // points.
                    Send_Push_Notification(UA_ADMIN, "Withdraw Requested", "₹" + edt(R.id.amt).getText().toString() + " By " + getShared("Username"));
                    startActivityFade(Home.class);
                } else sendToast(jsonObject.get("status").toString());

            } catch (Exception e) {
                log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }

        }, error -> log("Please try again"));
        mRequestQueue.add(stringRequest);
    }

    /**
     * Mirrors the bank screen's update. On success Point_Withdraw restarts, so onCreate reloads
     * the details and the spinner.
     */
    void Volley_Bank_Update() {
        tv(R.id.save).setText("Saving...");
        String url = getShared(HOST) + "bankDetailsUpdate.php?a=" + getShared("userID") + "&b=" + Uri.encode(getShared("acc_number")) + "&c=" + Uri.encode(getShared("acc_holder")) + "&d=" + Uri.encode(getShared("acc_bank")) + "&e=" + Uri.encode(getShared("acc_ifsc")) + "&f=" + Uri.encode(getShared("acc_paytm")) + "&g=" + Uri.encode(getShared("acc_gpay")) + "&h=" + Uri.encode(getShared("acc_phonepe")) + "&a_p=" + Uri.encode(getShared("password"));
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, response -> {
            try {
                tv(R.id.save).setText("Save");

                JSONObject jsonObject = new JSONObject(new JSONTokener(response)); //Convert String to JSONObject
                Log.e("BANK-UPDATE", jsonObject.toString());
                if (jsonObject.getString("status").equals("true")) {
                    sendToast("Updated Succesfully");
                    startActivityFade(Point_Withdraw.class);
                } else sendToast(jsonObject.getString("status"));

            } catch (Throwable e) {
                Log.e("BANK_UPDATE", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }

        }, error -> {
            tv(R.id.save).setText("Save");
            sendToast("Network Error, Please Try Again");
        });
        mRequestQueue.add(stringRequest);
    }
}
