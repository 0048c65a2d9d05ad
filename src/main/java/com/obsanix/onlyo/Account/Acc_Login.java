/*
 * Signs a user in with phone and password. The login button checks that both fields are filled,
 * then Volley_Login sends them URL-encoded in a GET to Login.php under the stored HOST prefix. On
 * a "true" status, the user fields from the response are written through mEditor under fixed keys,
 * "Logged" is set to "true" and the splash screen opens. Any other status text is shown as a
 * toast.
 */
package com.obsanix.onlyo.Account;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Acc_Login extends MainActivity {

    /**
     * Filled by the login click handler just before Volley_Login runs; the request reads them from
     * these fields rather than taking parameters.
     */
    String phone = "", password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_login);

        generateFCM();
        // Request code 5; this class has no permission-result handler, so the user's answer is not
        // acted on here.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5);

        EditText col1 = findViewById(R.id.col1);
        EditText col2 = findViewById(R.id.col2);

        findViewById(R.id.forgot).setOnClickListener(v -> startActivityFade(Acc_PassReset.class));
        findViewById(R.id.register).setOnClickListener(v -> startActivityFade(Acc_Register.class));
        findViewById(R.id.login).setOnClickListener(v -> {
            try {
                phone = col1.getText().toString();
                password = col2.getText().toString();

                // Checks run in order, so only the first empty field gets the error and focus;
                // with both empty, only the phone field is marked.
                if (phone.isEmpty()) {
                    col1.setError("Please Enter Phone");
                    col1.requestFocus();
                } else if (password.isEmpty()) {
                    col2.setError("Please Enter Password");
                    col2.requestFocus();
                } else {
                    sendToast("Logging In...");
                    Volley_Login();
                }
            } catch (Exception ex) {
                Log.e("ERROR", ex.toString());
            }
        });
    }

    void Volley_Login() {
        // Uri.encode escapes characters such as '&' or '+' in the typed values so they cannot
        // split or alter the query string.
        String url = getShared(HOST) + "Login.php?a=" + Uri.encode(phone) + "&b=" + Uri.encode(password);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject object = new JSONObject(new JSONTokener(response));
                // Status is compared as text, so only true or "true" counts as success; any other
                // value, such as an error message, goes to the else branch and is shown to the
                // user.
                if (object.get("status").toString().equals("true")) {
                    // If a key is missing, get throws before "Logged" is written, so a partial
                    // response never marks the user as logged in, though keys written before it
                    // stay stored.
                    mEditor.putString("userID", object.get("userid").toString()).apply();
                    mEditor.putString("Username", object.get("username").toString()).apply();
                    mEditor.putString("password", object.get("password").toString()).apply();
                    mEditor.putString("Number", object.get("phone").toString()).apply();
                    mEditor.putString("refcode", object.get("refcode").toString()).apply();
                    mEditor.putString("details", object.get("bankdetails").toString()).apply();
                    mEditor.putString("ownrefcode", object.get("ownrefcode").toString()).apply();
                    sendToast("Welcome Back, " + object.get("username"));
                    mEditor.putString("Logged", "true").apply();
                    startActivityFade(Acc_Splash.class);
                } else {
                    sendToast(object.get("status").toString());
                }
            } catch (Exception ex) {
                // Parse errors and missing fields are only logged; the user sees no toast in this
                // case.
                log("VOLLEY_ERROR", "Error :LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
            }
        }, error -> sendToast("Network Error, Please Try Again"));
        mRequestQueue.add(stringRequest);
    }
}
