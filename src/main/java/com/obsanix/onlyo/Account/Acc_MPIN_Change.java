/*
 * Creates or changes the user's MPIN after checking the account password against the stored copy.
 * type starts as "Chang" and becomes "Creat" when no MPIN is stored; the same stem is completed
 * with "e", "ing" or "ed" in the button text and toasts. After local checks, Volley_ChangeMPIN
 * sends the request to changeMPIN.php. Only a "true" status stores the new MPIN and returns to
 * settings, which back navigation also does.
 */
package com.obsanix.onlyo.Account;

import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.obsanix.onlyo.Info.Info_Settings;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Acc_MPIN_Change extends MainActivity {

    /**
     * type is a word stem: "Chang" + "e MPIN" gives "Change MPIN", and "Creat" + "ing MPIN" gives
     * "Creating MPIN".
     */
    String password = "", mpin = "", confirmMpin = "", type = "Chang";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_mpinchange);

        if (getShared("mpin").isEmpty()) {
            type = "Creat";
        }
        tv(R.id.register).setText(type + "e MPIN");

        EditText col1 = findViewById(R.id.col1);
        EditText col2 = findViewById(R.id.col2);
        EditText col3 = findViewById(R.id.col3);

        findViewById(R.id.register).setOnClickListener(v -> {
            try {
                password = col1.getText().toString();
                mpin = col2.getText().toString();
                confirmMpin = col3.getText().toString();

                if (password.isEmpty()) {
                    col1.setError("Please Enter Your Password");
                    col1.requestFocus();
                } else if (!password.equals(getShared("password", "0"))) {
                    col1.setError("Incorrect Password");
                    col1.requestFocus();
                } else if (mpin.length() <= 3) {
                    col2.setError("Please Enter Valid MPIN");
                    col2.requestFocus();
                } else if (!confirmMpin.equals(mpin)) {
                    col3.setError("MPIN Do Not Match");
                    col3.requestFocus();
                } else {
                    sendToast(type + "ing MPIN");
                    Volley_ChangeMPIN();
                }
            } catch (Exception ex) {
                log("ERROR", ex.toString());
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }

    void Volley_ChangeMPIN() {
        // b carries the typed password, which already equals the stored one sent as a_p, since the
        // check above passed.
        String url = getShared(HOST) + "changeMPIN.php?a=" + getShared("userID") + "&b=" + Uri.encode(password) + "&c=" + Uri.encode(mpin) + "&a_p=" + Uri.encode(getShared("password"));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject object = new JSONObject(new JSONTokener(response));
                if (object.get("status").toString().equals("true")) {
                    // The local MPIN changes only after the server confirms, so a rejected or
                    // failed request leaves the old MPIN valid for Acc_MPIN_Auth.
                    mEditor.putString("mpin", mpin).apply();
                    sendToast("Success, MPIN " + type + "ed");
                    goback();
                } else {
                    sendToast(object.get("status").toString());
                }
            } catch (Exception ex) {
                log("VOLLEY_ERROR", "Error :LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
            }
        }, error -> sendToast("Network Error, Please Try Again"));
        mRequestQueue.add(stringRequest);
    }

    /**
     * Shared by the back callback and the success path, so both leave for settings the same way.
     */
    void goback() {
        startActivityFade(Info_Settings.class);
    }
}
