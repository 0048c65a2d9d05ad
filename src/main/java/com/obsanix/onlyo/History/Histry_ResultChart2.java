/*
 * Shows the server's result chart page inside a WebView placed in the shared main layout, with the
 * side menu set up and its fourth entry highlighted. onCreate inflates this screen into the
 * layout's stub and starts loading the page from the stored host. It then configures JavaScript,
 * storage and the clients that handle alerts, non-web links and page completion. A progress bar
 * stands in for the WebView until the page finishes loading. Back press opens Home with a fade
 * instead of popping the back stack.
 */
package com.obsanix.onlyo.History;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;

import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.util.ArrayList;

public class Histry_ResultChart2 extends MainActivity {

    int print_to=1,count;
    String from="",to="";
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> times = new ArrayList<>();
    ArrayList<String> usernames = new ArrayList<>();
    ArrayList<String> statuses = new ArrayList<>();
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        // The stub is part of activity_mainactivity, so setContentView must run first; after
        // inflate the chart layout takes the stub's place and setup_sidemenu can find the menu
        // views.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_chart2);
        viewStub.inflate();
        setup_sidemenu();

        // Tinting the fourth nav icon and its label with the accent colour marks this screen as
        // the current one in the side menu.
        im(R.id.nav_ic4).setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        setTxtTint(R.id.nav_txt4,R.color.colorAccent);

        tv(R.id.top_txt2).setText("Result History");

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });

        WebView qrpage = findViewById(R.id.qrpage);
        qrpage.setBackgroundColor(Color.TRANSPARENT);
        // The URL is the stored host value with result_chart.php appended as plain text, so the
        // stored host must already end where a file name can follow.
        qrpage.loadUrl(getShared(HOST)+"result_chart.php");

        WebSettings ws = qrpage.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);

        // Web SQL data is kept in the app-private "database" directory.
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        ws.setDatabasePath(databasePath);
        qrpage.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // 1024 * 1024 * 5 = 5,242,880 bytes, so every quota request is answered with a
                // fixed 5 MB limit whatever size the page estimates.
                quotaUpdater.updateQuota(1024 * 1024 * 5);
            }
        });

        qrpage.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Confirming at once and returning true closes each page alert without showing a
                // dialog, so the page's script continues straight away.
                result.confirm();
                return true;
            }
        });

        qrpage.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both http: and https: URLs start with "http" and stay in the WebView by
                // returning false; any other scheme, such as tel: or intent:, goes to gotoUrl and
                // is not loaded here.
                if (!url.startsWith("http")){
                    gotoUrl(url);
                    return true;
                } else return false;
            }
            @Override
            public void onPageFinished(WebView view, String url){
                // The WebView is revealed only once a page has finished, so the user never sees it
                // half drawn.
                findViewById(R.id.progressbar).setVisibility(View.GONE);
                qrpage.setVisibility(View.VISIBLE);
            }
        });
    }
    void goback(){
        startActivityFade(Home.class);
    }
}
