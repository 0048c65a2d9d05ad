/*
 * Changes the account password. The register button checks the old password against the stored
 * "password" value, requires a new password longer than five characters and a matching
 * confirmation, then calls Volley_ChangePassword. That sends a GET to changePassword.php keyed by
 * the stored "Number". On a "true" status the new password replaces the stored one, which the
 * local checks on the MPIN and password screens then compare against; back navigation and success
 * both return to settings.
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

public class Acc_PassChange extends MainActivity {

    String oldPassword = "", password = "", confirmPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_passchange);

        EditText col1 = findViewById(R.id.col1);
        EditText col2 = findViewById(R.id.col2);
        EditText col3 = findViewById(R.id.col3);

        findViewById(R.id.register).setOnClickListener(v -> {
            try {
                oldPassword = col1.getText().toString();
                password = col2.getText().toString();
                confirmPassword = col3.getText().toString();

                // Checks run in order and stop at the first failure, so only one field is marked
                // at a time.
                if (oldPassword.isEmpty()) {
                    col1.setError("Please Enter Old Password");
                    col1.requestFocus();
                } else if (!oldPassword.equals(getShared("password", "0"))) {
                    col1.setError("Incorrect Old Password");
                    col1.requestFocus();
                } else if (password.length() <= 5) {
                    col2.setError("Please Enter Valid Password");
                    col2.requestFocus();
                } else if (!confirmPassword.equals(password)) {
                    col3.setError("Passwords Do Not Match");
                    col3.requestFocus();
                } else {
                    sendToast("Changing Password...");
                    Volley_ChangePassword();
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

    void Volley_ChangePassword() {
        // a_p sends the stored password, which equals oldPassword here because the check above
        // required it.
        String url = getShared(HOST) + "changePassword.php?a=" + getShared("Number") + "&b=" + Uri.encode(oldPassword) + "&c=" + Uri.encode(password) + "&a_p=" + Uri.encode(getShared("password"));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject object = new JSONObject(new JSONTokener(response));
                if (object.get("status").toString().equals("true")) {
                    // The stored copy is replaced only on success; otherwise the next attempt is
                    // still checked against the old password.
                    mEditor.putString("password", password).apply();
                    sendToast("Success, Password Changed");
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

    void goback() {
        startActivityFade(Info_Settings.class);
    }
}
