/*
 * Shows a bank and wallet details form inside the shared activity shell, pre-filled from shared
 * storage, and sends the details to the server once they pass length checks. The save click checks
 * the fields in a fixed order and stops at the first one that fails. When all pass, it writes
 * every field to shared storage and only then calls Volley_Bank_Update, which builds its query
 * from those stored values rather than from the views. A success reply opens Point_Withdraw, and
 * the back gesture returns to Home.
 */
package com.obsanix.onlyo.Point;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Point_Bank extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout holds a ViewStub. The screen-specific layout is swapped into it before
        // inflate(), so setup_sidemenu and every findViewById below run after those views exist.
        setContentView(R.layout.activity_mainactivity);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_point_bank);
        viewStub.inflate();
        setup_sidemenu();


        // The UPI wallet section stays hidden unless the stored flag is exactly "Y".
        if (getShared("enableupi").equals("Y")) findViewById(R.id.enableupi).setVisibility(View.VISIBLE);
        tv(R.id.top_txt2).setText("Bank Details");
        edt(R.id.acc_number).setText(getShared("acc_number"));
        edt(R.id.acc_holder).setText(getShared("acc_holder"));
        edt(R.id.acc_bank).setText(getShared("acc_bank"));
        edt(R.id.acc_ifsc).setText(getShared("acc_ifsc"));
        edt(R.id.paytm).setText(getShared("acc_paytm"));
        edt(R.id.gpay).setText(getShared("acc_gpay"));
        edt(R.id.phonepe).setText(getShared("acc_phonepe"));

        findViewById(R.id.save).setOnClickListener(v -> {

            // An account number needs at least 11 characters, so a 10-character one fails. Holder
            // and bank name need at least 5 characters, and IFSC needs at least 6.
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
            } else if (edt(R.id.paytm).getText().toString().length() != 10) {
                edt(R.id.paytm).setError("Invalid Wallet Number");
                edt(R.id.paytm).requestFocus();
            } else {

                // Values are stored before the request because Volley_Bank_Update reads them back
                // from shared storage. They stay stored even if the server rejects them.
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


    void Volley_Bank_Update() {
        tv(R.id.save).setText("Saving...");
        // Each detail goes through Uri.encode so that spaces or "&" in a name cannot split the
        // query. userID is appended without encoding.
        String url = getShared(HOST) + "bankDetailsUpdate.php?a=" + getShared("userID") + "&b=" + Uri.encode(getShared("acc_number")) + "&c=" + Uri.encode(getShared("acc_holder")) + "&d=" + Uri.encode(getShared("acc_bank")) + "&e=" + Uri.encode(getShared("acc_ifsc")) + "&f=" + Uri.encode(getShared("acc_paytm")) + "&g=" + Uri.encode(getShared("acc_gpay")) + "&h=" + Uri.encode(getShared("acc_phonepe")) + "&a_p=" + Uri.encode(getShared("password"));
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, response -> {
            try {
                tv(R.id.save).setText("Save");

                JSONObject jsonObject = new JSONObject(new JSONTokener(response)); //Convert String to JSONObject
                // The server signals success with the string "true". Any other status value is
                // shown to the user as the message.
                if (jsonObject.getString("status").equals("true")) {
                    sendToast("Updated Succesfully");
                    startActivityFade(Point_Withdraw.class);
                } else sendToast(jsonObject.getString("status"));

            } catch (Throwable e) {
                // A malformed reply or a missing status key ends here. The button label has
                // already been reset to Save at the top of the try.
                Log.e("BANK_UPDATE", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }

        }, error -> {
            // Restores the label that was set to "Saving..." before the request, so the button
            // does not stay stuck after a network failure.
            tv(R.id.save).setText("Save");
            sendToast("Network Error, Please Try Again");
        });
        mRequestQueue.add(stringRequest);
    }
}
