/*
 * Handles QR deposits. Once the amount passes the minimum and maximum checks, the input panel is
 * hidden and a WebView loads the server's QR page for that amount, user id, number and username. A
 * deposit counts as complete when a page whose URL contains addPoints.php finishes loading. That
 * triggers a local notification and an admin push, and opens the success screen. Links that do not
 * start with http leave the WebView through gotoUrl.
 */
package com.obsanix.onlyo.Point;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;
import com.obsanix.onlyo.Screen.Screen_Success;

public class Point_3 extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_point_qr);
        viewStub.inflate();
        setup_sidemenu();

        im(R.id.nav_ic2).setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        setTxtTint(R.id.nav_txt2,R.color.colorAccent);

        tv(R.id.top_txt2).setText("Add Points (QR)");
        tv(R.id.cntnt).setText(Html.fromHtml(getShared("addpointqr")));
        tv(R.id.trouble).setText(Html.fromHtml("Having Trouble ? <b><font color=#DAA520>Contact Admin"));
        findViewById(R.id.trouble).setOnClickListener(v-> AdminShare("Hi Admin, QR Issue"));

        // Both bounds are inclusive. Example: with minAddAmount 100 and maxqramount 2000, an input
        // of 2500 gets the maximum error and 2000 passes. Non-numeric input throws and is ignored
        // without any message.
        findViewById(R.id.buy).setOnClickListener(v->{try{if(Integer.parseInt(edt(R.id.amt).getText().toString()) < getSharedInt("minAddAmount")){edt(R.id.amt).setError("Minimum Deposit : " + getShared("minAddAmount"));edt(R.id.amt).requestFocus();return ;}if(Integer.parseInt(edt(R.id.amt).getText().toString()) > getSharedInt("maxqramount")){edt(R.id.amt).setError("Maximum QR Add : " + getShared("maxqramount"));edt(R.id.amt).requestFocus();return ;}show_qr();edt(R.id.amt).setEnabled(false);}catch (Exception ignored) {}});

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivityFade(Home.class);
            }
        });

        Load_Offers();
    }

    /**
     * Switches from the input panel (part1) to the QR panel (part2) and loads the QR page using
     * the current amount text. The amount field stays disabled afterwards, so the amount later
     * shown in the notification matches the one in the page URL.
     */
    public void show_qr() {
    findViewById(R.id.part1).setVisibility(View.GONE);
    findViewById(R.id.part2).setVisibility(View.VISIBLE);

    final WebView qrpage = findViewById(R.id.qrpage);qrpage.setBackgroundColor(Color.TRANSPARENT);
    qrpage.loadUrl(getShared("domain") +"QR/?a=" + getShared("userID") + "&b=QR&c=" + edt(R.id.amt).getText().toString() + "&d=" + getShared("Number") + "&e=" + Uri.encode(getShared("Username")));

    final WebSettings webSettings = qrpage.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setSupportMultipleWindows(false);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
    webSettings.setDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());

    qrpage.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            long MB = 1024 * 1024;
            quotaUpdater.updateQuota(5 * MB);
        }
    });

    // Alerts are confirmed at once without showing a dialog, so page scripts never wait on user
    // input.
    qrpage.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            return true;
        }
    });

    qrpage.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-http links, such as payment-app schemes, are handed to gotoUrl and consumed.
            // http and https links, including the final addPoints.php page, load inside the
            // WebView.
            if (!url.startsWith("http")) {
                gotoUrl(url);
                return true;
            } else
                return false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // The spinner is hidden and the page shown after the first page of any kind finishes
            // loading.
            findViewById(R.id.progressbar).setVisibility(View.GONE);
            qrpage.setVisibility(View.VISIBLE);
            // This URL check is the only completion signal on this screen. The amount is read from
            // the disabled field that show_qr used.
            if(url.contains("addPoints.php")){Show_Notification(getApplicationContext(),"Recharge Succesful","\u20b9"+edt(R.id.amt).getText().toString()+" Added Succesfully.",null);Send_Push_Notification(UA_ADMIN, "Recharge via QR","\u20b9"+edt(R.id.amt).getText().toString()+" By "+getShared("Username"));startActivityFade(Screen_Success.class);}
        }
    });

    tv(R.id.cntnt).setText(Html.fromHtml(getShared("qrhelptext")));
}

    void Load_Offers(){
        try {

            JsonArray array = new JsonParser().parse(getShared("Offer")).getAsJsonArray();
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = findViewById(R.id.ntcontainer);
            // Here offeramt is read as a percentage and offervalue as a threshold. Example:
            // {"offervalue":"1000","offeramt":"5"} shows "Add ₹1000 and more" and "Get 5%
            // Cashback", and a tap puts 1000 in the amount field.
            for(int i=0;i<array.size();i++){final JsonObject rs = array.get(i).getAsJsonObject();View v = layoutInflater.inflate(R.layout.row_offer, null);((TextView) v.findViewById(R.id.cnt1)).setText("Add \u20b9"+rs.get("offervalue").getAsString()+" and more");((TextView) v.findViewById(R.id.cnt2)).setText("Get "+Integer.parseInt(rs.get("offeramt").getAsString())+"% \nCashback");v.findViewById(R.id.offer).setOnClickListener(view -> edt(R.id.amt).setText(rs.get("offervalue").getAsString()));container.addView(v);}

        }catch (Exception e){ log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());}
    }

}
