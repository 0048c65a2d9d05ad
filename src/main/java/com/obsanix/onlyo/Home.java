/*
 * Builds the home screen: it inflates the home content into the shared main layout, fills the
 * header from stored values, sets up a banner pager with dot indicators, and loads the dashboard.
 * Dashboard JSON comes either from an hourly cache entry in shared storage or from a server
 * request, and Dashboard_Filler then parses its Winners, Notifications and Games sections. Each
 * section sits in its own try block, so a failure in one does not stop the others. Winning rows
 * open a winner screen once per game id, the newest notification is posted once per timestamp, and
 * each game becomes a row that stores the chosen game's details before opening the game choice
 * screen. A disclaimer dialog, once accepted, moves the messaging topic subscription according to
 * the stored balance.
 */
package com.obsanix.onlyo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Account.Acc_Splash;
import com.obsanix.onlyo.Adapter.BannerAdapter;
import com.obsanix.onlyo.Adapter.BannersModel;
import com.obsanix.onlyo.Game.Game_Choice;
import com.obsanix.onlyo.Point.Point_1;
import com.obsanix.onlyo.Screen.Screen_Winner;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Screen activity built on MainActivity, calling the inherited helpers for stored values, view
 * lookups, requests and navigation.
 */
public class Home extends MainActivity {
    /**
     * Shared by the winners loop and the games loop in Dashboard_Filler as the size of the array
     * being walked, so after a full parse it holds the games count.
     */
    int count;
    /**
     * Index of the banner page last selected, set by the page change listener.
     */
    int bannerCurrent = 0;
    /**
     * Number of banner pages reported by the adapter; it sizes the dot array and bounds the dot
     * reset loop.
     */
    int bannersCount;

    @SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        // The ViewStub must be inflated before any home view is looked up below, otherwise those
        // findViewById calls return null.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_home);
        viewStub.inflate();
        setup_sidemenu();
        // Side Menu Setup (Colour related)
        im(R.id.nav_ic1).setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        setTxtTint(R.id.nav_txt1,R.color.colorAccent);
        SwipeRefreshLayout pullToRefresh;
        pullToRefresh = findViewById(R.id.swiperefresh);
        // Refreshing restarts this activity rather than reloading data in place, and the spinner
        // is cleared straight away.
        pullToRefresh.setOnRefreshListener(() -> {
            startActivityFade(Home.class);
            pullToRefresh.setRefreshing(false); });
        // These three views forward their clicks to other views, so they run whatever handlers
        // those targets have.
        findViewById(R.id.wup).setOnClickListener(view -> findViewById(R.id.feedback).performClick() );
        findViewById(R.id.buy).setOnClickListener(view -> findViewById(R.id.addpoints).performClick());
        findViewById(R.id.redeem).setOnClickListener(view -> findViewById(R.id.withdrawpoints).performClick());
        tv(R.id.daytime).setText("Date : " + genDate("dd/MM/yyyy"));
        tv(R.id.marqh).setText(getShared("marque_head"));
        tv(R.id.marqueue).setText(getShared("marqueue"));
        // A TextView marquee only scrolls while selected, so without this the marquee text stays
        // still.
        tv(R.id.marqueue).setSelected(true);
        // The disclaimer appears only while the stored dialogopen flag reads "false"; its accept
        // handler reads Balance at click time, not now.
        show_dialog_disclaimer();
        My_Balance();

//        App version check
        if (getSharedInt("appVersion")>1){
            sendToast("Please Update App to Latest Version.");
            gotoUrl(getShared("appUrl"));
            finish();
        }

        // With zero banners, dots[0] throws ArrayIndexOutOfBoundsException; the empty catch below
        // swallows it, so no page listener is attached.
        try{
//            Banner Part
            putShared("videoplay","false");
            List<BannersModel> bannersModelList = stringToBannersModel(getShared("banners"));
            ViewPager viewPager = findViewById(R.id.bannerViewpager);
            LinearLayout dotsLL = findViewById(R.id.bannerDotsLL);
            // Clears the dot row before one dot is added per banner.
            dotsLL.removeAllViews();
            BannerAdapter viewPagerAdapter = new BannerAdapter(this,bannersModelList);
            viewPager.setAdapter(viewPagerAdapter);
            // displaying selected image first
            bannersCount=viewPagerAdapter.getCount();
            ImageView[] dots = new ImageView[bannersCount];
            for (int i = 0; i < bannersCount; i++) {
                dots[i] = new ImageView(Home.this);
                dots[i].setImageDrawable(ContextCompat.getDrawable(Home.this, R.drawable.inactive_dot));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels, giving 8 px on the left and right of each dot.
                params.setMargins(8, 0, 8, 0);
                dotsLL.addView(dots[i], params);
            }
            // Page 0 is shown first, so its dot starts active.
            dots[0].setImageDrawable(ContextCompat.getDrawable(Home.this, R.drawable.active_dot));
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) { }
                @Override
                public void onPageSelected(int i) { for (int j = 0; j < bannersCount; j++) { dots[j].setImageDrawable(ContextCompat.getDrawable(Home.this, R.drawable.inactive_dot)); }
                    dots[i].setImageDrawable(ContextCompat.getDrawable(Home.this, R.drawable.active_dot));
                    bannerCurrent = i;
                    if (bannerCurrent == bannersCount) { bannerCurrent = 0; } }
                @Override
                public void onPageScrollStateChanged(int i) { }
            }); }
        catch (Exception ignored){ }
        Volley_NewDashboard();
        // Registered as enabled, so back presses always open the exit dialog instead of closing
        // the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                alertexit(); }});
    }

    void Volley_NewDashboard(){
        // The key holds the date down to the hour plus "_Dashboard", so a cached response is
        // reused within the same clock hour and a new hour forces a network fetch.
        String cache_key = genDate("yyyyMMddHH")+"_Dashboard";
        // An empty stored value means this hour has no cached dashboard.
        if (!getShared(cache_key).isEmpty()){
            Dashboard_Filler(getShared(cache_key));
        } else {
            // The username is URL-encoded with Uri.encode so spaces or symbols cannot break the
            // query string.
            String url = getShared(HOST)+"NewHome.php?a="+getShared("userID")+"&b="+Uri.encode(getShared("Username"));
            // A failed request is issued again after a pause, a few times at most (retry); only a
            // successful response is cached before it is parsed.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> { putShared(cache_key,response);Dashboard_Filler(response); }, error -> { retry(this::Volley_NewDashboard); });
            mRequestQueue.add(stringRequest); }}

    /**
     * Splits the response into sections with org.json, then serialises each section and parses it
     * again with Gson. replace(",null","") drops null entries that follow a comma, so [{...},null]
     * becomes [{...}], but a leading null stays.
     */
    void Dashboard_Filler(String response){
        try{
            JSONObject jsonObject = new JSONObject(new JSONTokener(response));
            // Demo accounts skip winners and notifications; games still load, but without the play
            // icon.
            if (!getShared("Username").startsWith("Demo")) { //Don't Show Winners or Notifications for Demo Accounts
//            Load Winners
            try {
                String winners_json = jsonObject.get("Winners").toString().replace(",null","");
                putShared("winnersjson",winners_json);
                JsonArray array1 = new JsonParser().parse(winners_json).getAsJsonArray();
                count = array1.size();
                for (int i=0;i<count;i++) {
                    JsonObject json_data = array1.get(i).getAsJsonObject();
                    // An alert fires only for rows whose username matches the stored Username and
                    // whose GAME:<id> flag is still "false". The flag is set to "true" first, so
                    // later loads do not repeat the same win, and several matching rows start
                    // several winner screens.
                    if (json_data.get("username").getAsString().equals(getShared("Username","Username")) && getShared("GAME:" +json_data.get("id").getAsString(), "false").equals("false")){
                        putShared("GAME:" + json_data.get("id").getAsString(), "true");
                        showwinalert(json_data.get("GameName").getAsString(), json_data.get("type").getAsString(), json_data.get("bid_amount").getAsString(), json_data.get("win_amount").getAsString());
                    }
                }
            } catch (Exception e) {
            // Logs the top stack frame and the message, then carries on with the next section.
            log("VOLLEY_ERROR1","Error :LINE "+e.getStackTrace()[0]+" : "+e.getMessage()); }
//            Notifications
            try{
            String notifs_json = jsonObject.get("Notifications").toString().replace(",null","");
            putShared("notifyjson",notifs_json);
            JsonArray array1 = new JsonParser().parse(notifs_json).getAsJsonArray();
            // The first entry is treated as the newest; an empty array throws here, which skips
            // the whole notification block, including the count update.
            JsonObject json_data = array1.get(0).getAsJsonObject();
            // The stored unseen count is the full array size; the bell switches to ic_bells
            // whenever it differs from SeenNotificationCount, both defaulting to "0".
            putShared("UnseenNotificationCount", array1.size() + "");
            if (!getShared("SeenNotificationCount", "0").equals(getShared("UnseenNotificationCount", "0"))) { setImgSource(R.id.bell, R.drawable.ic_bells); }
                // The newest entry's add_time serves as its identity, so a local notification is
                // posted only when that value changes between loads.
                if (!getShared("Last_Notify_Msg").equals(json_data.get("add_time").getAsString())){
                    putShared("Last_Notify_Msg",json_data.get("add_time").getAsString());
                    Show_Notification(getContextOfApplication(),json_data.get("title").getAsString(),json_data.get("message").getAsString(),null); } }
            catch (Exception e){
                log("VOLLEY_ERROR2","Error :LINE "+e.getStackTrace()[0]+" : "+e.getMessage());
            } }
//          Games
            try{
                String games_json = jsonObject.get("Games").toString().replace(",null","");
                putShared("gamesjson",games_json);
                JsonArray jsonArray = new JsonParser().parse(games_json).getAsJsonArray();
                count = jsonArray.size();
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout ntlayout = findViewById(R.id.ntcontainer);
                // With zero games the loop never runs, so the loading view stays visible and shows
                // this text instead.
                if (count==0){ vtv(R.id.loading).setText("No Games Available"); }
                View[] container = new View[count];
                for (int i=0;i<count;i++) {
                    JsonObject json_data = jsonArray.get(i).getAsJsonObject();
                    // Each row is inflated without a parent and gets its layout params when
                    // addView places it in the container.
                    container[i] = mInflater.inflate(R.layout.row_games_single, null);
                    TextView gamename = container[i].findViewById(R.id.gamename);
                    TextView result = container[i].findViewById(R.id.result);
                    TextView gt1 = container[i].findViewById(R.id.gametime1);
                    TextView gt2 = container[i].findViewById(R.id.gametime2);
                    TextView gt3 = container[i].findViewById(R.id.gametime3);
                    ImageView play = container[i].findViewById(R.id.play);
                    RelativeLayout playll = container[i].findViewById(R.id.playll);
                    // Html.fromHtml renders any markup the server puts in names and times.
                    gamename.setText(Html.fromHtml(json_data.get("Lottery_Name").getAsString()));
                    gt1.setText(Html.fromHtml("Start Time : "+json_data.get("BettingTimeF").getAsString()));
                    gt2.setText(Html.fromHtml("End Time : "+json_data.get("BettingTimeT").getAsString()));
                    gt3.setText(Html.fromHtml("Result Time : "+json_data.get("ResultTime").getAsString()));
                    // Only active rows get a click listener; the lambda captures this iteration's
                    // json_data. On tap it stores the id, times, upper-cased name, endt and startt
                    // in shared storage, then opens Game_Choice, and any missing field shows a
                    // toast instead.
                    if (json_data.get("active").getAsString().equals("1")){
                        playll.setOnClickListener(view -> {
                            try {
                                putShared("gameid",json_data.get("Lottery_Id").getAsString());
                                putShared("PlayStartTime",json_data.get("BettingTimeF").getAsString());
                                putShared("PlayEndTime",json_data.get("BettingTimeT").getAsString());
                                putShared("gamename",json_data.get("Lottery_Name").getAsString().toUpperCase());
                                putShared("endt",json_data.get("endt").getAsString().toUpperCase());
                                putShared("startt",json_data.get("startt").getAsString().toUpperCase());
                                startActivityFade(Game_Choice.class);
                            } catch (Exception e){ sendToast("Transport Error : "+e.getMessage()); }}); }
                    else { play.setVisibility(View.GONE);result.setText(Html.fromHtml("<b>"+json_data.get("Result").getAsString()));}
                    // Demo accounts also lose the play icon, though active rows keep their click
                    // listener.
                    if (getShared("Username").startsWith("Demo")){ play.setVisibility(View.GONE);}
                    // The loading view is hidden as soon as the first row is added.
                    ntlayout.addView(container[i]);tv(R.id.loading).setVisibility(View.GONE); } }
            catch(Exception e2){
                log("VOLLEY_ERROR3","Error :LINE "+e2.getStackTrace()[0]+" : "+e2.getMessage());
            }
        } catch (Exception e3){ log("VOLLEY_ERROR4","Error :LINE "+e3.getStackTrace()[0]+" : "+e3.getMessage());  }}

    /**
     * Hands the win details to Screen_Winner as the extras gamename, type, bid and win, and uses a
     * fade transition.
     */
    void showwinalert(String gamename, String type,String bid_amount, String win_amount){
        Intent intent;
        intent = new Intent(getApplicationContext(), Screen_Winner.class);
        intent.putExtra("gamename", gamename);
        intent.putExtra("type", type);
        intent.putExtra("bid", bid_amount);
        intent.putExtra("win", win_amount);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

          @SuppressLint("SetTextI18n")
    void alertexit(){
              // Yes calls finishAffinity to close this activity and those below it in the task
              // with the same affinity, Reload opens Acc_Splash, and No only dismisses the dialog.
              new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                      .setTitle("Exit")
                      .setMessage("Do you want to exit the application ?")
                      .setCancelable(true)
                      .setPositiveButton("Yes", (dialog, which) -> finishAffinity())
                      .setNegativeButton("No", (dialog, which) -> {
                      })
                      .setNeutralButton("Reload", (dialog, which) -> startActivityFade(Acc_Splash.class))
                      .show(); }

    /**
     * Reuses the confirmation layout with new labels and a low-money image; Recharge opens
     * Point_1.
     */
    void show_dialog_lowbalance(){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        tv((TextView)dialog.findViewById(R.id.yes)).setText("Recharge");
        tv((TextView)dialog.findViewById(R.id.no)).setText("Later");
        tv((TextView)dialog.findViewById(R.id.title)).setText("Low Balance");
        tv((TextView)dialog.findViewById(R.id.message)).setText("Balance is running low, Please recharge your wallet.");
        im((ImageView)dialog.findViewById(R.id.anim)).setImageResource(R.drawable.lowmoney);
        dialog.findViewById(R.id.yes).setOnClickListener(view -> { dialog.dismiss();
            startActivityFade(Point_1.class); });
        dialog.findViewById(R.id.no).setOnClickListener(view -> dialog.dismiss());
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes keeps the window's other settings, and they are applied
        // after show() so the dialog spans the full screen width.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams); }

    /**
     * Not cancelable and with the No button hidden, so Accept is the only way to close it. The
     * dialogopen flag is set to "true" before showing, so later calls skip the dialog while that
     * flag stays "true".
     */
    void show_dialog_disclaimer(){
        if (getShared("dialogopen").equals("false")){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        putShared("dialogopen","true");
        tv((TextView)dialog.findViewById(R.id.yes)).setText("Accept");
        tv((TextView)dialog.findViewById(R.id.no)).setVisibility(View.GONE);
        tv((TextView)dialog.findViewById(R.id.title)).setText("Disclaimer");
        tv((TextView)dialog.findViewById(R.id.message)).setText(getShared("disclaimer"));
        im((ImageView)dialog.findViewById(R.id.anim)).setImageResource(R.drawable.warning);
        dialog.findViewById(R.id.yes).setOnClickListener(view -> { dialog.dismiss();
//            Subscribe to topics by balance
            if (!getShared("Balance").isEmpty()){
            if (getSharedInt("Balance")<200) {
                show_dialog_lowbalance();
                FirebaseMessaging.getInstance().subscribeToTopic(UA_LOWB);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(UA_ACTIVE);
            }
            else { FirebaseMessaging.getInstance().subscribeToTopic(UA_ACTIVE);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(UA_LOWB); } }});
        dialog.findViewById(R.id.no).setOnClickListener(view -> dialog.dismiss());
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams); }}
}
