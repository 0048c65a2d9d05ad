/*
 * Resets a forgotten password in three panels: enter a number, verify an OTP, then set the new
 * password. The send button needs exactly ten characters before sendOTP stores a six-digit code
 * under "OTP" and sends it with the number to SendOTP.php. verifyCode compares the typed code and
 * shows the reset panel. Volley_ChangePassword then submits the new password for the number still
 * in the number field, storing it and returning to login on a "true" status. A self-reposting
 * handler lowers timeout each second once sentotp is set, which gates the resend link.
 */
package com.obsanix.onlyo.Account;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.security.SecureRandom;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Acc_PassReset extends MainActivity {

    String password = "", confirmPassword = "";
    /**
     * Seconds left before a resend is allowed; sendOTP sets it to 60, and it reaches 0 after sixty
     * ticks.
     */
    int timeout = 60;
    boolean sentotp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_passreset);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the once-per-second chain when the activity is going away; otherwise the
                // next tick is scheduled, even before any OTP is sent.
                if (isFinishing() || isDestroyed()) return;
                handler.postDelayed(this, 1000);
                if (sentotp) {
                    if (timeout > 0) {
                        timeout--;
                        // For example, it shows 59 down to 0, then "Resend OTP" on the tick after
                        // timeout has reached 0.
                        tv(R.id.resend).setText(timeout + "");
                    } else {
                        timeout = 0;
                        tv(R.id.resend).setText("Resend OTP");
                    }
                }
            }
        }, 1000);

        EditText col2 = findViewById(R.id.col2);
        EditText col3 = findViewById(R.id.col3);
        findViewById(R.id.register).setOnClickListener(v -> {
            try {
                password = col2.getText().toString();
                confirmPassword = col3.getText().toString();

                // Lengths of 6 or less are rejected, so "abcdef" fails and "abcdefg" passes.
                if (password.length() <= 6) {
                    col2.setError("Please Enter Valid Password");
                    col2.requestFocus();
                } else if (!confirmPassword.equals(password)) {
                    col3.setError("Password Do Not Match");
                    col3.requestFocus();
                } else {
                    sendToast("Resetting Password");
                    Volley_ChangePassword();
                }
            } catch (Exception ex) {
                log("ERROR", ex.toString());
            }
        });
        findViewById(R.id.sendotp).setOnClickListener(v -> {
            String number = edt(R.id.number).getText().toString();
            // Only the length is checked, not whether the characters are digits.
            if (number.length() == 10) {
                findViewById(R.id.sendpart).setVisibility(View.GONE);
                tv(R.id.changempin).setText("Sending OTP...");
                sendOTP();
            } else {
                sendToast("Invalid Number");
            }
        });
        findViewById(R.id.verify).setOnClickListener(v -> verifyCode(edt(R.id.otp).getText().toString()));
        tv(R.id.resend).setOnClickListener(v -> {
            if (timeout == 0) {
                // Raising timeout first means further taps fail the timeout == 0 test, so only one
                // resend starts; sendOTP then sets it back to 60. If the number no longer has ten
                // characters, no OTP is sent, but the countdown still restarts.
                timeout += 60;
                sendToast("Resending OTP...");
                // Reuses the send button so the resend goes through the same length check and
                // reads the current number field.
                findViewById(R.id.sendotp).performClick();
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back always leads to login, whichever panel is showing.
                startActivityFade(Acc_Login.class);
            }
        });
    }

    void sendOTP() {
        try {
            sendToast("Sending OTP...");
            timeout = 60;
            sentotp = true;
            // The send panel is hidden here as well as in the click handler, so a resend also
            // leaves the verify panel showing.
            findViewById(R.id.sendpart).setVisibility(View.GONE);
            findViewById(R.id.verifypart).setVisibility(View.VISIBLE);

            // The code lies in 0 to 999998 and is padded to six digits, so 7 becomes "000007".
            String otp = String.format("%06d", new SecureRandom().nextInt(999999));

            // Each send overwrites the stored code, so only the latest OTP verifies.
            putShared("OTP", otp);

            String url = getShared(HOST) + "SendOTP.php?a=" + Uri.encode(edt(R.id.number).getText().toString()) + "&b=" + otp;
            // Any successful HTTP reply counts as sent, because the body is not read.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
                try {
                    tv(R.id.changempin).setText("OTP Sent Succesfully");
                    sendToast("OTP Sent Succesfully");
                } catch (Exception ex) {
                }
            }, error -> sendToast("Sending OTP Failed, Please Try Again"));
            mRequestQueue.add(stringRequest);
        } catch (Exception ex) {
        }
    }

    void verifyCode(String code) {
        // Exact string match, so leading zeros count.
        if (getShared("OTP").equals(code)) {
            sendToast("Verified");
            findViewById(R.id.verifypart).setVisibility(View.GONE);
            findViewById(R.id.resetpart).setVisibility(View.VISIBLE);
            tv(R.id.changempin).setText("Verified ! Create New Password");
        } else {
            sendToast("Invalid OTP");
        }
    }

    void Volley_ChangePassword() {
        // The number is read again from its field at submit time; that field was only hidden, so
        // it still holds the number the OTP was sent to. b and a_p both take the stored password,
        // because the user does not type the old one here.
        String url = getShared(HOST) + "changePassword.php?a=" + Uri.encode(edt(R.id.number).getText().toString()) + "&b=" + Uri.encode(getShared("password")) + "&c=" + Uri.encode(password) + "&a_p=" + Uri.encode(getShared("password"));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject object = new JSONObject(new JSONTokener(response));
                if (object.get("status").toString().equals("true")) {
                    // The new password is stored locally only after the server returns "true", so
                    // local checks elsewhere then compare against it.
                    mEditor.putString("password", password).apply();
                    sendToast("Success, Password Changed");
                    startActivityFade(Acc_Login.class);
                } else {
                    sendToast(object.get("status").toString());
                }
            } catch (Exception ex) {
                log("VOLLEY_ERROR", "Error :LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());

            }
        }, error -> sendToast("Network Error, Please Try Again"));
        mRequestQueue.add(stringRequest);
    }
}
