/*
 * Resets a forgotten MPIN after an OTP check. onCreate starts a once-per-second handler loop and
 * calls sendOTP at once. sendOTP makes a six-digit code, stores it under "OTP" and asks
 * SendOTP.php to deliver it to the stored "Number". verifyCode compares the typed code and swaps
 * the verify panel for the reset panel. The register button then checks the new MPIN, and
 * Volley_ChangeMPIN submits it; a "true" status stores it and opens the splash screen. timeout and
 * sentotp are shared by sendOTP, the ticker and the resend link.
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

public class Acc_MPIN_Reset extends MainActivity {

    String mpin = "", confirmMpin = "";
    /**
     * Seconds left before a resend is allowed; sendOTP sets it to 60, and the ticker lowers it by
     * one each second down to 0.
     */
    int timeout = 60;
    boolean sentotp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_mpinreset);

        final Handler handler = new Handler();
        // The runnable posts itself again every 1000 ms; the finishing/destroyed check ends the
        // chain once the activity goes away, so no tick touches its views afterwards.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                // Rescheduled before the sentotp check, so the loop keeps running while no OTP has
                // been sent yet.
                handler.postDelayed(this, 1000);
                if (sentotp) {
                    // From 60 the label shows 59, 58 … 0 over sixty ticks; the next tick goes to
                    // the else branch and shows "Resend OTP". Resend is already allowed once
                    // timeout reaches 0.
                    if (timeout > 0) {
                        timeout--;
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
                mpin = col2.getText().toString();
                confirmMpin = col3.getText().toString();

                if (mpin.length() <= 3) {
                    col2.setError("Please Enter Valid MPIN");
                    col2.requestFocus();
                } else if (!confirmMpin.equals(mpin)) {
                    col3.setError("MPIN Do Not Match");
                    col3.requestFocus();
                } else {
                    sendToast("Resetting MPIN");
                    Volley_ChangeMPIN();
                }
            } catch (Exception ex) {
                log("ERROR", ex.toString());
            }
        });
        findViewById(R.id.verify).setOnClickListener(v -> verifyCode(edt(R.id.otp).getText().toString()));
        tv(R.id.resend).setOnClickListener(v -> {
            if (timeout == 0) {
                sendToast("Resending OTP...");
                // Resend starts this activity again instead of calling sendOTP; the new instance's
                // onCreate creates and sends a fresh code.
                startActivityFade(Acc_MPIN_Reset.class);
            }
        });

        sendOTP();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Finish();
            }
        });
    }

    void sendOTP() {
        try {
            sendToast("Sending OTP...");
            timeout = 60;
            sentotp = true;

            // nextInt(999999) gives 0 to 999998, and %06d pads it to six digits, so 42 becomes
            // "000042".
            String otp = String.format("%06d", new SecureRandom().nextInt(999999));

            // Stored so verifyCode can compare later; each send overwrites the earlier code.
            putShared("OTP", otp);

            String url = getShared(HOST) + "SendOTP.php?a=" + getShared("Number") + "&b=" + otp;
            // The response body is ignored, so any successful HTTP reply counts as sent; only a
            // Volley error shows the failure toast.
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
        // Exact string match, so the leading zeros count: "42" does not match "000042".
        if (getShared("OTP").equals(code)) {
            sendToast("Verified");
            findViewById(R.id.verifypart).setVisibility(View.GONE);
            findViewById(R.id.resetpart).setVisibility(View.VISIBLE);
            tv(R.id.changempin).setText("Verified ! Create New MPIN");
        } else {
            sendToast("Invalid OTP");
        }
    }

    void Volley_ChangeMPIN() {
        // The user types no password on this screen, so the stored password fills both b and a_p.
        String url = getShared(HOST) + "changeMPIN.php?a=" + getShared("userID") + "&b=" + Uri.encode(getShared("password")) + "&c=" + Uri.encode(mpin) + "&a_p=" + Uri.encode(getShared("password"));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject object = new JSONObject(new JSONTokener(response));
                if (object.get("status").toString().equals("true")) {
                    // The new MPIN is kept locally only after the server returns a "true" status.
                    mEditor.putString("mpin", mpin).apply();
                    sendToast("MPIN Reset Succesfull");
                    startActivityFade(Acc_Splash.class);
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
