/*
 * Collects registration details from six text fields, checks them in a fixed order, and sends them
 * as query parameters to the server's registration script once the terms checkbox is ticked. The
 * click handler copies the field text into the activity's string fields, and Volley_Register reads
 * those fields when it builds the request URL, so they must be filled before that call. A true
 * status moves the user to the login screen; any other status text is shown as a toast. Back
 * navigation is also redirected to the login screen.
 */
package com.obsanix.onlyo.Account;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.obsanix.onlyo.Info.Info_Privacy;
import com.obsanix.onlyo.Info.Info_Terms;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Acc_Register extends MainActivity {

    /**
     * These hold the last values read from the form and are shared between the register click
     * handler and Volley_Register.
     */
    String username = "", phone = "", password = "", confirmPassword = "", mpin = "", referral = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_register);

        EditText col1 = findViewById(R.id.col1);
        EditText col2 = findViewById(R.id.col2);
        EditText col3 = findViewById(R.id.col3);
        EditText col4 = findViewById(R.id.col4);
        EditText col44 = findViewById(R.id.col44);
        EditText col5 = findViewById(R.id.col5);
        CheckBox checkBox = findViewById(R.id.checkBox);

        findViewById(R.id.cnt2).setOnClickListener(view -> startActivityFadeNF(Info_Terms.class));

        findViewById(R.id.cnt4).setOnClickListener(view -> startActivityFadeNF(Info_Privacy.class));

        findViewById(R.id.login).setOnClickListener(view -> startActivityFade(Acc_Login.class));

        // Only the first failing check shows an error and takes focus; e.g. an empty username with
        // a 9-character phone reports only the username.
        findViewById(R.id.register).setOnClickListener(view -> {
            try {
                username = col1.getText().toString();
                phone = col2.getText().toString();
                password = col3.getText().toString();
                confirmPassword = col4.getText().toString();
                mpin = col44.getText().toString();
                referral = col5.getText().toString();

                if (username.isEmpty()) {
                    col1.setError("Please Enter Username");
                    col1.requestFocus();
                } else if (phone.length() != 10) {
                    col2.setError("Please Enter Valid Phone Number");
                    col2.requestFocus();
                } else if (password.length() <= 5) {
                    col3.setError("Please Enter Strong Password");
                    col3.requestFocus();
                } else if (!confirmPassword.equals(password)) {
                    col4.setError("Passwords Do Not Match");
                    col4.requestFocus();
                } else if (mpin.length() < 4) {
                    col44.setError("Please Create 4 Digit MPIN");
                    col44.requestFocus();
                } else {
                    // A referral shorter than 10 characters, including an empty one, is replaced
                    // by a fixed ten-digit value before sending.
                    if (referral.length() < 10) referral = "1234567890";
                    if (!checkBox.isChecked()) {
                        sendToast("Terms & Privacy Policy should be accepted");
                    } else {
                        sendToast("Creating Account...");
                        Volley_Register();
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", e.toString());
            }
        });

        // The callback is tied to this activity's lifecycle, and pressing back opens the login
        // screen instead of simply finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivityFade(Acc_Login.class);
            }
        });
    }

    void Volley_Register() {
        // Each value is URL-encoded so that spaces or '&' cannot break the query; the base URL
        // comes from the HOST preference that the splash screen stores.
        String api = getShared(HOST) + "Register.php?a=" + Uri.encode(username) + "&b=" + Uri.encode(phone) + "&c=" + Uri.encode(password) + "&d=" + Uri.encode(referral) + "&e=" + Uri.encode(mpin);
        StringRequest request = new StringRequest(Request.Method.GET, api, response -> {
            try {
                JSONObject j = new JSONObject(new JSONTokener(response));

                // The status is compared as text, so both a JSON boolean true and the string
                // "true" count as success.
                if(j.get("status").toString().equals("true")){
                    sendToast("Account Created Succesfully");
                    startActivityFade(Acc_Login.class);
                } else {
                    sendToast(j.get("status").toString());
                }

            } catch (Exception e) {
                log("VOLLEY_ERROR","Error :LINE "+e.getStackTrace()[0]+" : "+e.getMessage());
            }
        }, error -> { });
        mRequestQueue.add(request);
    }

}
