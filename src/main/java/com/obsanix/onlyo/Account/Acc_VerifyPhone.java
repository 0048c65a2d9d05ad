/*
 * Verifies a phone number by generating a six-digit code on the device, storing it under OTP, and
 * asking the server to send it to the entered number. The typed code is compared with the stored
 * one; on a match, the verify runnable calls the server's verification script through OkHttp and,
 * on a true status, reopens the splash screen after one second so that routing runs again. A
 * one-second handler loop drives the resend countdown from the shared timeout and sentotp fields.
 * If the server reports that the number is taken, the form returns to the send step.
 */
package com.obsanix.onlyo.Account;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Acc_VerifyPhone extends MainActivity {

    /**
     * The phone is captured when Send OTP is clicked; resend and verify reuse it even if the field
     * is edited later.
     */
    String phone;
    Runnable verify;
    /**
     * This counts the seconds left before resend is offered; the ticker decrements it only once
     * sentotp is set.
     */
    int timeout = 20;
    boolean sentotp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_verifyphone);

        EditText col0 = findViewById(R.id.col0);
        col0.setText(getShared("Number",""));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The check runs before the next post, so the loop stops once the activity is
                // finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                handler.postDelayed(this, 1000);
                if(sentotp){
                    if(timeout>0){
                        timeout--;

                        findViewById(R.id.resend).setVisibility( View.GONE );
                        findViewById(R.id.forgot).setVisibility( View.GONE );

                        findViewById(R.id.countdown).setVisibility( View.VISIBLE );

                    } else {
                        timeout = 0;
                        findViewById(R.id.resend).setVisibility( View.VISIBLE );
                        findViewById(R.id.forgot).setVisibility( View.VISIBLE );

                        findViewById(R.id.countdown).setVisibility( View.GONE );
                    }
                }
                ((TextView) findViewById(R.id.countdown)).setText(""+timeout);
            }
        }, 1000);

        // verifyCode runs this on a plain thread, the OkHttp call itself is asynchronous, and all
        // UI changes are posted back with runOnUiThread.
        verify = () -> {
            final OkHttpClient client = new OkHttpClient();
            // The stored OTP is sent rather than the typed text; verifyCode runs this only after
            // the two match.
            final String url = getShared( HOST ) + "verifyphone.php?a=" + Uri.encode(phone) + "&b=" + Uri.encode(getShared("Username")) + "&c=" + getShared("OTP");
            final Request request = new Request.Builder()
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    Log.e("ERROR", e.toString());
                }
                public void onResponse(Call call, final Response response) throws IOException {
                    // A non-successful HTTP response is closed without any message to the user.
                    if (response.isSuccessful()){
                        final String myResponse = response.body().string();
                        runOnUiThread(() -> {
                            try {
                                final JSONObject resp = new JSONObject(new JSONTokener(myResponse));

                                if (resp.get("status").toString().equals("true")) {
                                    // The delay lets the earlier "Verified" toast show before the
                                    // splash screen reloads the account state.
                                    new Handler().postDelayed(() -> startActivityFade(Acc_Splash.class), 1000);
                                } else if (resp.get("status").toString().equals("Number exists, Please enter another number") ){
                                    sendToast(resp.get("status").toString());
                                    tv(R.id.sendotp).setText("Send OTP");
                                    tv(R.id.verify).setText("Verify");

                                    // The typed code is cleared so that a new number starts with
                                    // an empty code field.
                                    edt(R.id.col1).setText("");

                                    findViewById(R.id.verifypart).setVisibility( View.GONE );
                                    findViewById(R.id.sendpart).setVisibility( View.VISIBLE );
                                }
                            } catch (Throwable throwable) {
                                Log.e("ERROR", throwable.toString());
                            }
                        });
                    } else response.close();
                }
            });
        };

        findViewById(R.id.sendotp).setOnClickListener(view -> {
            try {
                sendToast("Sending OTP...");
                tv(R.id.changempin).setText("Sending OTP...");

                findViewById(R.id.sendpart).setVisibility( View.GONE );

                phone = col0.getText().toString();
                sendOTP();
            } catch (Exception e) {
                Log.e("ERROR", e.toString());
            }
        });

        findViewById(R.id.resend).setOnClickListener(view -> {
            try {
                tv(R.id.sendotp).setText("Sending OTP...");

                // The phone captured by the first send is reused here, because this path does not
                // read the field again.
                timeout = 60;
                sendOTP();
            } catch (Exception e) {
                log("ERROR", e.toString());
            }
        });

        findViewById(R.id.verify).setOnClickListener(view -> {
            try {
                verifyCode( ((EditText) findViewById(R.id.col1)).getText().toString() );
            } catch (Exception e) {
                Log.e("ERROR", e.toString());
            }
        });

        findViewById(R.id.forgot).setOnClickListener(view -> AdminShare("Hi Admin, I didn't receive OTP, Please verify my account."));

    }

    void sendOTP() {
        timeout = 60;
        sentotp = true;
        findViewById(R.id.sendpart).setVisibility( View.GONE );
        findViewById(R.id.verifypart).setVisibility( View.VISIBLE );

        // nextInt(999999) gives 0 to 999998, and %06d pads the result to six digits, e.g. 42
        // becomes "000042".
        String code = String.format("%06d", new SecureRandom().nextInt(999999) );
        // The code is stored before the request, so verifyCode compares against it even if sending
        // fails.
        putShared("OTP", code);

        String api = getShared(HOST) + "SendOTP.php?a=" + Uri.encode(phone) + "&b=" + code;
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, api, response -> {
            try {
                tv(R.id.changempin).setText("OTP Sent Succesfully");
                sendToast("OTP Sent Succesfully");
            } catch (Exception e) { }
        }, error -> sendToast("Sending OTP Failed, Please Try Again"));
        mRequestQueue.add(request);
    }

    void verifyCode(String code) {
        // This is an exact string comparison, so a code with surrounding spaces or without its
        // leading zeros is rejected.
        if(getShared("OTP").equals(code)){
            sendToast("Verified");
            new Thread(verify).start();
        } else {
            sendToast("Invalid OTP");
        }
    }
}
