/*
 * Lets the user send points to another account identified by a 10-digit number. Typing into the
 * number field clears the shown recipient name. Once the text reaches 10 characters,
 * Volley_FindNUM looks the number up and fills col3 with the returned name. The share click copies
 * the three fields into instance fields and validates them in order. Only when a name is present
 * and the checkbox is ticked does it start sharePoints, which sends the transfer through OkHttp
 * and returns to Home on success.
 */
package com.obsanix.onlyo.Point;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Point_Share extends MainActivity {

    /**
     * These are snapshots of the inputs, taken on each share click. sharePoints reads amount and
     * recipientNumber from here when it builds its URL.
     */
    String amount = "";
    String recipientNumber = "";
    String recipientName = "";
    /**
     * Holds the number last sent to findNum.php. The text watcher sets it, and the share click's
     * own lookup reuses it unchanged.
     */
    String searchNumber = "";
    /**
     * Holds the looked-up recipient name. Empty text means there has been no successful lookup for
     * the current number yet.
     */
    TextView col3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);


        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_point_share);
        viewStub.inflate();
        setup_sidemenu();


        EditText col1 = findViewById(R.id.col1);
        EditText col2 = findViewById(R.id.col2);
        col3 = findViewById(R.id.col3);
        CheckBox checkBox = findViewById(R.id.checkBox);

        /*Set Title Bar*/
        tv(R.id.top_txt2).setText("Share Points");


        // The share click runs this on a new Thread. The OkHttp call is enqueued, so its callbacks
        // arrive off the UI thread and any UI work is posted with runOnUiThread.
        final Runnable sharePoints = () -> {
            OkHttpClient client = new OkHttpClient();

            // userID and Username fall back to "0" when absent. Amount and recipient come from the
            // values captured at click time.
            String url = getShared(HOST) + "sharePoints.php?a=" + getShared("userID", "0") + "&b=" + Uri.encode(getShared("Username", "0")) + "&c=" + Uri.encode(amount) + "&d=" + Uri.encode(recipientNumber) + "&a_p=" + Uri.encode(getShared("password"));
            Request request = new Request.Builder().url(url).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    Log.e("ERROR", e.toString());
                    runOnUiThread(() -> sendToast("Network Error, Please Try Again"));
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The body is read here, off the UI thread, and only the resulting string
                        // is handed to the UI runnable.
                        String resStr = response.body().string();//Obtain String from Response
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resStr)); //Convert String to JSONObject
                                    // Success is the status text "true". Any other status is shown
                                    // as a toast and the screen stays open.
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        sendToast("Success, Points Shared Successfully");
                                        startActivityFade(Home.class);
                                    } else sendToast(jsonObject.get("status").toString());
                                } catch (Throwable e) {
                                    Log.e("ERROR", e.toString());
                                }
                            }
                        });
                    } else {
                        // Replies that are not 2xx close the body and go through the failure path,
                        // so the user sees the same network error toast.
                        response.close();
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }
                }
            });
        };


        col2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit discards the previous lookup. The share click then cannot proceed until
                // a fresh name arrives.
                col3.setText("");
                // The lookup fires only at exactly 10 characters. Shorter or longer text leaves
                // col3 empty.
                if (s.toString().length() == 10) {
                    sendToast("Searching User...");
                    searchNumber = s.toString();
                    Volley_FindNUM();
                }
            }
        });

        findViewById(R.id.share).setOnClickListener(v -> {
            try {

                amount = col1.getText().toString();
                recipientNumber = col2.getText().toString();
                recipientName = col3.getText().toString();

                // Integer.parseInt throws on empty or non-numeric text, and the catch below turns
                // that into the invalid amount error. Example: with a stored balance of "50", an
                // amount of "60" passes the first check and fails the second.
                if (Integer.parseInt(amount) < 1) {
                    col1.setError("Please Enter Valid Amount");
                    col1.requestFocus();
                } else if (Integer.parseInt(amount) > Integer.parseInt(getShared("Balance", "0"))) {
                    col1.setError("Insufficient Balance, Available : " + getShared("Balance", "0"));
                    col1.requestFocus();
                } else if (recipientNumber.length() != 10) {
                    col2.setError("Please Enter Valid Number");
                    col2.requestFocus();
                } else if (recipientNumber.equals(getShared("Number", "0"))) {
                    col2.setError("Cant Share to Yourself");
                    col2.requestFocus();
                } else if (recipientName.isEmpty()) {
                    Volley_FindNUM();
                    sendToast("Please wait while we fetch user associated with that number");
                } else if (!checkBox.isChecked()) {
                    sendToast("Please verify whether you are sending points to right person");
                } else {
                    sendToast("Sharing Points...");
                    // Runs on a separate thread. The previous checks are not repeated if the
                    // stored balance changes before the request is sent.
                    new Thread(sharePoints).start();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.toString());
                col1.setError("Please Enter Valid Amount");
                col1.requestFocus();
            }
        });


        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }


    void Volley_FindNUM() {
        String url = getShared(HOST) + "findNum.php?a=" + Uri.encode(searchNumber);
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(new JSONTokener(response)); //Convert String to JSONObject
                // On success the name is both toasted and written to col3. Writing it to col3 is
                // what lets recipientName pass on the next share click.
                if (jsonObject.get("status").toString().equals("true")) {
                    sendToast(jsonObject.get("name").toString());
                    col3.setText(jsonObject.get("name").toString());
                } else sendToast(jsonObject.get("status").toString());

            } catch (Exception e) {
                log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        }, error -> retry(this::Volley_FindNUM));
        mRequestQueue.add(stringRequest);
    }

    void goback() {

        startActivityFade(Home.class);
    }
}
