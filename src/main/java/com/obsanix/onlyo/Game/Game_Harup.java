/*
 * Activity screen where the user enters bid amounts in twenty boxes: ten Andar digits and ten
 * Bahar digits. It shows a running total and an HTML breakdown, counts down to the game's end
 * time, lists bids already placed with single and bulk removal, and submits new bids to the
 * server. onCreate starts a once-per-second Handler loop that refreshes the balance, recomputes
 * the breakdown through getdata, shows or hides the bulk-delete button and updates the countdown.
 * Submit validates getdata's semicolon-joined amounts, builds space-separated number, amount and
 * type lists, and hands them to a PlaceBids runnable for an OkHttp request. Volley_MYBIDS fills
 * parallel bid lists and checkboxes that the check-all and removal code share through to_delete.
 */
package com.obsanix.onlyo.Game;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;
import com.obsanix.onlyo.Point.Point_1;
import com.obsanix.onlyo.Screen.Screen_Bid;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Game_Harup extends MainActivity {

    /**
     * Parallel lists filled by Volley_MYBIDS: index i in each of the four lists refers to the same
     * bid, and chks[i] is that bid's row checkbox.
     */
    ArrayList<String> bidIds = new ArrayList<>();
    ArrayList<String> bidNumbers = new ArrayList<>();
    ArrayList<String> bidAmounts = new ArrayList<>();
    ArrayList<String> bidTimes = new ArrayList<>();
    /**
     * Sized to the bid count only when the bid list response arrives, so it is null before that.
     */
    CheckBox[] chks;
    /**
     * Latch for the countdown. It is set to 1 the first time the remaining time is zero or less
     * and is never reset, so goback runs once however many ticks follow.
     */
    int close = 0;

    /**
     * Ids of bids selected for bulk removal, kept as strings. Entries come only from bidIds.
     * delete_checker shows the delete_all button while this list is non-empty.
     */
    List<String> to_delete = new ArrayList<>();

    TextView crosshelp;
    int count;
    CheckBox checkAll;

    RadioButton[] radioButtons = new RadioButton[2];
    /**
     * Index j is digit j. getdata writes the Andar boxes first and the Bahar boxes after them, so
     * in its output positions 0 to 9 are Andar and positions 10 to 19 are Bahar.
     */
    EditText[] andarInputs = new EditText[10];
    EditText[] baharInputs = new EditText[10];

    TextView selection, total2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared MainActivity layout is set first and this game's layout is inflated into its
        // ViewStub, so the views looked up below exist only after inflate().
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_game_harup);
        viewStub.inflate();

        setup_sidemenu();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        tv(R.id.top_txt2).setText("House & Ending");
        // The genDate pattern gives day/month/year followed by the abbreviated weekday.
        tv(R.id.daytime).setText(genDate("dd/MM/yyyy EEE")+" BID RUNNING");

        TextView closes = findViewById(R.id.closes);
        total2 = findViewById(R.id.total2);
        selection = findViewById(R.id.selectn);

        final int delay = 1000; //milliseconds
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Ends the loop once the activity is going away; otherwise the runnable keeps
                // re-posting itself.
                if (isFinishing() || isDestroyed()) return;
                // Re-posting before the body runs keeps the one-second cadence even when the body
                // returns early through the ParseException branch.
                handler.postDelayed(this, delay);
                try {
                    // A shared "quit" flag closes this screen. The rest of this tick still runs,
                    // and the isFinishing check above stops the next one.
                    if(getShared("quit","false").equals("true")){
                        finish();
                    }
                    setBalance(R.id.balance);
                    // Called every tick so the total and breakdown follow the typed amounts
                    // without text listeners; the returned string is not needed here.
                    getdata();
                    delete_checker();

                    // All times are parsed with the same time-only "kk:mm:ss" pattern, so they
                    // share one base day and subtracting them gives a time-of-day difference in
                    // milliseconds.
                    String endTime = getShared("endt","");
                    String nowTime = new SimpleDateFormat("kk:mm:ss").format(new Date());
                    SimpleDateFormat format = new SimpleDateFormat("kk:mm:ss");

                    Date now = format.parse(nowTime);
                    Date end = format.parse(endTime);
                    Date start = format.parse(getShared("startt",""));
                    Date lastSecond = format.parse("23:59:59");
                    Date midnight = format.parse("00:00:00");
                    // The late-night branch is chosen when the configured PlayEndTime text
                    // contains "AM".
                    if(!getShared("PlayEndTime","").contains("AM")) {
                        // regular game

                        long difference = end.getTime() - now.getTime();

                        //in the below logic we are dividing and mod with some value to get the exact hour, minute and second value
                        long diffSeconds = difference / 1000 % 60;
                        long diffMinutes = difference / (60 * 1000) % 60;
                        long diffHours = difference / (60 * 60 * 1000) % 24;


                        // Time is up, so leave the screen once.
                        if(difference<=0 && close==0){
                            close=1;
                            goback();
                        }
                        // Each part goes through twoDigits before the three are joined with
                        // colons.
                        closes.setText(Html.fromHtml(""+twoDigits(""+diffHours)+":"+twoDigits(""+diffMinutes)+":"+twoDigits(""+diffSeconds)));

                    }else{

                        // late night game: before midnight (a clock at or after a start later than the end)
                        // add the time left until 23:59:59
                        long untilMidnight = lastSecond.getTime() - now.getTime();
                        // Time from midnight to the end time, for example 3600000 ms for an end of
                        // 01:00:00.
                        long endOffset = end.getTime() - midnight.getTime();

                        // The sum is used only when the window crosses midnight (start after end)
                        // and now is at or after start. Example: start 22:00:00, end 01:00:00, now
                        // 23:30:00 give 1799000 + 3600000 = 5399000 ms, shown as 01:29:59. Because
                        // the base is 23:59:59, the result is one second short. After midnight,
                        // for example at 00:30:00, end minus now gives 30 minutes.
                        long difference = !now.before(start)&&start.after(end)?endOffset+untilMidnight:end.getTime()-now.getTime();
                        //in the below logic we are dividing and mod with some value to get the exact hour, minute and second value
                        long diffSeconds = difference / 1000 % 60;
                        long diffMinutes = difference / (60 * 1000) % 60;
                        long diffHours = difference / (60 * 60 * 1000) % 24;


                        if(difference<=0 && close==0){
                            close=1;
                            goback();
                        }
                        closes.setText(Html.fromHtml(""+twoDigits(""+diffHours)+":"+twoDigits(""+diffMinutes)+":"+twoDigits(""+diffSeconds)));

                    }
                } catch (ParseException e) {
                    // show the raw end time when it cannot be parsed
                    closes.setText(Html.fromHtml(getShared("PlayEndTime","00:00")));
                }
            }
        }, delay);


        andarInputs[0] = findViewById(R.id.ha0);
        andarInputs[1] = findViewById(R.id.ha1);
        andarInputs[2] = findViewById(R.id.ha2);
        andarInputs[3] = findViewById(R.id.ha3);
        andarInputs[4] = findViewById(R.id.ha4);
        andarInputs[5] = findViewById(R.id.ha5);
        andarInputs[6] = findViewById(R.id.ha6);
        andarInputs[7] = findViewById(R.id.ha7);
        andarInputs[8] = findViewById(R.id.ha8);
        andarInputs[9] = findViewById(R.id.ha9);

        baharInputs[0] = findViewById(R.id.hb0);
        baharInputs[1] = findViewById(R.id.hb1);
        baharInputs[2] = findViewById(R.id.hb2);
        baharInputs[3] = findViewById(R.id.hb3);
        baharInputs[4] = findViewById(R.id.hb4);
        baharInputs[5] = findViewById(R.id.hb5);
        baharInputs[6] = findViewById(R.id.hb6);
        baharInputs[7] = findViewById(R.id.hb7);
        baharInputs[8] = findViewById(R.id.hb8);
        baharInputs[9] = findViewById(R.id.hb9);
        for (int i = 0; i < andarInputs.length; i++) {
            // Clears any text transformation on both boxes so each amount shows exactly as typed.
            andarInputs[i].setTransformationMethod(null);
            baharInputs[i].setTransformationMethod(null);
        }
        // The placed-bid list is requested once, when the screen is created.
        Volley_MYBIDS();
        findViewById(R.id.submit).setOnClickListener(v -> {
            try {
                String data = getdata();
                // getdata ends every field with ";" and split drops trailing empty strings, so arr
                // can be shorter than 20 while each index still matches its box. Example: only
                // Andar 3 set to 50 gives ["", "", "", "50"]. If getdata returned "", arr is [""]
                // and the total check below rejects it.
                String[] arr = data.split(";");
                // check minimum amount
                for(int k=0;k< arr.length;k++){
                    // Every filled box must reach minBidAmount, which defaults to 10 when it is
                    // not stored. One low box blocks the whole submit.
                    if(!arr[k].isEmpty()){
                        if(Integer.parseInt(arr[k])<Integer.parseInt(getShared("minBidAmount","10"))){
                            sendToast("Minimum Bid Amount Should be "+getShared("minBidAmount","10")+" at all of the boxes");
                            return;
                        }
                    }
                }
                int total = 0;
                for(String s : arr){
                    if(!s.isEmpty()){
                        if(Integer.parseInt(s)>=0){
                            total = total + Integer.parseInt(s);
                        }
                    }
                }
                // Reached when every box is empty.
                if(total<1){
                    sendToast("Please input amount in least one of the column");
                    return;
                }

                // checking wallet balance >= total
                if(Integer.parseInt(getShared("Balance","0"))<total){
                    //insufficient balance
                    alertoffer();
                    return;
                }
                sendToast("Placing Bids...");
                String numbers = "";
                String amounts = "";
                String types = "";

                for(int j=0;j< arr.length;j++){
                    if(!arr[j].isEmpty() ){
                        if( Integer.parseInt(arr[j])>=0) {
                            // Positions 0 to 9 are Andar digit j. Position 13, for example, is
                            // Bahar digit 13 % 10 = 3. Andar 3 = 50 plus Bahar 7 = 20 builds
                            // numbers "3 7 ", amounts "50 20 " and types "Andar Bahar ".
                            if (j < 10) {
                                //andar
                                numbers = numbers + j + " ";
                                amounts = amounts + arr[j] + " ";
                                types = types + "Andar ";
                            } else {
                                //bahar
                                numbers = numbers + (j % 10) + " ";
                                amounts = amounts + arr[j] + " ";
                                types = types + "Bahar ";
                            }
                        }
                    }
                }

                // Submit stays disabled until a PlaceBids callback re-enables it, which blocks a
                // second tap from sending the same bids again. A total of at least 1 guarantees
                // each string is non-empty, so cutting its trailing space cannot go out of range.
                findViewById(R.id.submit).setEnabled(false);
                new Thread(new PlaceBids(numbers.substring(0,numbers.length()-1),amounts.substring(0,amounts.length()-1),types.substring(0,types.length()-1))).start();
            }catch (Exception e){
            }
        });

        // delete all bids
        findViewById(R.id.delete_all).setOnClickListener(view -> {
            try{
                // Opens a confirmation dialog; the removal requests are sent only from its
                // positive button.
                delete_all_bid();
            }catch (Exception e){
                Log.e("ERROR1", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        chk(R.id.chk).setOnClickListener(v -> {
            try{
                // Checking adds each loaded id once and ticks every row; unchecking removes each
                // id and unticks every row. Before the bid list has loaded, chks is null and the
                // resulting exception is logged.
                if(chk(R.id.chk).isChecked() ){
                    for(int i=0;i<bidIds.size();i++){
                        if(!to_delete.contains(bidIds.get(i))) to_delete.add(bidIds.get(i));
                        chks[i].setChecked(true);
                    }
                }else{
                    for(int i=0;i<bidIds.size();i++){
                        to_delete.remove(bidIds.get(i));
                        chks[i].setChecked(false);
                    }
                }
            }catch (Exception e){
                Log.e("ERROR2", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        // Back goes to Game_Choice through goback instead of simply finishing this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }

    void Volley_MYBIDS(){
        // getting previous bids
        String url = getShared(HOST) + "findBids2.php?a=" + getShared("userID", "0") + "&b=" + getShared("gameid","0") +"&c=jodi&d=";
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, response -> {
            try {
                tv(R.id.loading).setText("No Bids Placed");
                // Replaces the body's last two characters with "]" before parsing. A body of
                // length n becomes its first n-2 characters plus "]". A body shorter than two
                // characters throws, and the outer catch logs it.
                response = response.substring(0, response.length() - 2) + "]";
                JsonElement jsonElement = new JsonParser().parse(response);
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                count = jsonArray.size();

                chks = new CheckBox[count];
                // Each element must carry id, number, amount and time. A missing key throws and
                // leaves the lists filled only up to that element.
                for(int i=0;i<count;i++){
                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                    bidIds.add(jsonObject.get("id").getAsString());
                    bidNumbers.add(jsonObject.get("number").getAsString());
                    bidAmounts.add(jsonObject.get("amount").getAsString());
                    bidTimes.add(jsonObject.get("time").getAsString());
                }

                LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout ll = findViewById(R.id.ntcontainer);
                try {
                    // With no bids the label stays visible; otherwise it is hidden once the first
                    // row is added.
                    if(count==0){
                        tv(R.id.loading).setText("No Bids Placed");
                    }
                    View[] row = new View[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = mInflater.inflate(R.layout.row_mybid, null);
                        TextView cnt1 = row[i].findViewById(R.id.cnt1);
                        TextView cnt2 = row[i].findViewById(R.id.cnt2);
                        TextView cnt3 = row[i].findViewById(R.id.cnt3);
                        cnt1.setText(Html.fromHtml( to12Hour(bidTimes.get(i))));
                        cnt2.setText(Html.fromHtml(bidNumbers.get(i)));
                        cnt3.setText(Html.fromHtml(bidAmounts.get(i)));


                        // Final copy of the index for the listeners below, which run long after
                        // the loop.
                        int position = i;
                        chks[i] = row[i].findViewById(R.id.chk);
                        // Keeps to_delete in step with a single row's checkbox.
                        chks[i].setOnClickListener(v -> {
                            try{
                                if (chks[position].isChecked()) {
                                    to_delete.add(bidIds.get(position)+"");
                                } else {
                                    to_delete.remove(bidIds.get(position)+"");
                                }
                                log(to_delete.toString());
                            }catch (Exception e){
                                Log.e("ERROR3", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                            }
                        });

                        // Tapping this row area removes just this bid, after a confirmation
                        // dialog.
                        row[i].findViewById(R.id.l3).setOnClickListener(v -> {
                            try{
                                deletebid(Integer.parseInt(bidIds.get(position)),Integer.parseInt(bidAmounts.get(position)));
                            }catch (Exception e){
                                sendToast("Transport Error : " + e.getMessage());
                            }
                        });

                        ll.addView(row[i]);
                        tv(R.id.loading).setVisibility(View.GONE);

                    }
                } catch (Exception e) {
                    Log.e("ERROR4", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            } catch (Exception e) {
                log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        }, // Handle Errors
                error -> {
                    // On a network error, a reference to this method is handed to retry so the
                    // same request can be issued again.
                    retry(this::Volley_MYBIDS);
                });
                mRequestQueue.add(stringRequest);
    }


    /**
     * The toast appears as soon as Remove is tapped, before the server has answered.
     */
    void deletebid(int id,int amt){
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Remove Bid")
                .setMessage("Are you sure to remove this bid ?")
                .setCancelable(true)
                .setPositiveButton("Remove", (d, w) -> {
                    Volley_DELETEBID(id,amt);
                    sendToast("Bid Removed");
                })
                .setNegativeButton("No", (d, w) -> {
                }).show();
    }

    /**
     * Runs every second from the Handler loop, so the button follows checkbox changes within a
     * tick.
     */
    void delete_checker(){
        if(to_delete.size()>0){
            findViewById(R.id.delete_all).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.delete_all).setVisibility(View.GONE);
        }
    }

    void delete_all_bid() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Remove Selected Bids")
                .setMessage("Are you sure to remove all selected bids ?")
                .setCancelable(true)
                .setPositiveButton("Remove All", (d, w) -> {
                    // One delete request per selected id. The index lookup finds each id because
                    // to_delete is filled only from bidIds, and it gives the matching amount. The
                    // toast repeats for every request.
                    for (int i = 0; i < to_delete.size(); i++) {
                        int index = bidIds.indexOf(to_delete.get(i));
                        Volley_DELETEBID(Integer.parseInt(to_delete.get(i)),Integer.parseInt(bidAmounts.get(index)));
                        sendToast("Bids Removed");
                    }
                })
                .setNegativeButton("No", (d, w) -> {
                }).show();
    }
    void Volley_DELETEBID(int id,int amt){
        int a = Integer.parseInt(getShared("userID", "0"));
        // Only the user id and the bid id go into the request.
        String url = getShared(HOST)+"deleteBid.php?a=" + a+"&b="+id;
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, response -> {
            try {
                JSONObject obj = new JSONObject(new JSONTokener(response));
                Log.e("JSON", obj.toString());
                // A "true" status opens Home, but only while this window has focus. In a bulk
                // removal, the first such answer leaves this screen.
                if (obj.get("status").toString().equals("true")) {
                    if (hasWindowFocus()) {
                        startActivityFade(Home.class);
                    }
                }
            } catch (Exception e) {
                log("VOLLEY_ERROR","Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        },
                error -> {
                    sendToast("Network Error, Please Try Again");
                });
                mRequestQueue.add(stringRequest);
    }

    /**
     * Shown when the cached balance is below the submitted total; Recharge opens Point_1.
     */
    void alertoffer(){
        new MaterialAlertDialogBuilder(this,R.style.CurvedAlertDialog)
                        .setTitle("Insufficient Funds")
                        .setMessage("Try adding points to your account and place bets")
                .setCancelable(true)
                .setPositiveButton("Recharge", (dialog, which) -> startActivityFade(Point_1.class))
                .setNegativeButton("Close", (dialog, which) -> {
                }).show();
    }

    /**
     * Returns the twenty box texts, each followed by ";" and Andar first. As side effects it
     * updates the total label and the HTML breakdown. Non-numeric text makes a parse throw, and
     * the method then returns "" and may leave the total label unchanged.
     */
    String getdata(){
        try{
        StringBuilder sb = new StringBuilder();
        int total=0;
        for(int j=0;j< 10;j++){
            sb.append(andarInputs[j].getText().toString()).append(";");
            if(!andarInputs[j].getText().toString().isEmpty()){
                total = total + Integer.parseInt(andarInputs[j].getText().toString());
            }
        }
        for(int k=0;k< 10;k++){
            sb.append(baharInputs[k].getText().toString()).append(";");
            if(!baharInputs[k].getText().toString().isEmpty()){
                total = total + Integer.parseInt(baharInputs[k].getText().toString());
            }
        }
        total2.setText(""+total);
            // build the summary of selected bids to display
            String str=sb.toString();
            String[] arr=str.split(";");

            String summary="";
            for(int i=0; i < arr.length; i++){
                if(!arr[i].isEmpty()){
                    if(Integer.parseInt(arr[i])>=0){
                        if(i<10){
                            // Subtotal is ten times the box amount because each digit expands to
                            // ten two-digit numbers. Andar 3 = 50 shows ₹500 and then 30 to 39,
                            // each at ₹50, with the Andar digit first.
                            summary = summary + "<b>" + i + " ANDAR : </b>"+"(Subtotal - "+"<font color=#DAA520>"+"₹"+Integer.parseInt(arr[i])*10+"</font>)"+"<br>";
                            for (int j = 0; j < 10; j++) {
                                String b = i + "" + j;
                                summary = summary + b + "-" + "<font color=#DAA520>"+"₹" +arr[i]+"</font>" + ", ";
                            }
                        }else{
                            summary = summary + "<b>" + (i % 10) + " BAHAR : </b>"+"(Subtotal - "+"<font color=#DAA520>"+"₹"+Integer.parseInt(arr[i])*10+"</font>)"+"<br>";
                            for (int j = 0; j < 10; j++) {
                                // For Bahar the digit is the second position, so Bahar 7 lists 07,
                                // 17 and so on up to 97.
                                String b = j + "" + (i % 10);
                                summary = summary + b + "-" +"<font color=#DAA520>"+"₹" +arr[i]+"</font>" + ", ";
                            }
                        }
                        summary +="<br><br>";
                    }
                }
            }
            // An empty summary is passed through as it is, since trimming it would go out of
            // range.
            selection.setText(Html.fromHtml(summary.isEmpty() ? summary : summary.substring(0,summary.length()-2)));
        return sb.toString();
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Carries the space-separated number, amount and type lists built by the submit handler. Run
     * it off the main thread; its callbacks return to the UI thread before touching views.
     */
    public class PlaceBids implements Runnable {

        private String number;
        private String amount;
        private String type;

        public PlaceBids(String number, String amount, String type) {
            this.number = number;
            this.amount = amount;
            this.type = type;
        }

        @Override
        public void run() {
            OkHttpClient client = new OkHttpClient();


            // The same amount list goes into f, g and h. Only the password is URI-encoded.
            String url = getShared(HOST)+"makeBidNew2.php?a="+getShared("userID")+"&b="+getShared("gameid")+"&c=harup&d="+type+"&e="+number+"&f="+amount+"&g="+amount+"&h="+amount+"&a_p="+Uri.encode(getShared("password"));

            Request request = new Request.Builder().url(url).build();

            // enqueue runs the call on OkHttp's own threads, so each callback uses runOnUiThread
            // before re-enabling submit or showing a toast.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e("ERROR_PLACING_BID ("+number+"--"+amount+")",e.toString());

                    // placing failed: not sent again by itself, as the server may have placed it
                    runOnUiThread(() -> { findViewById(R.id.submit).setEnabled(true); sendToast("Error Placing Bids, Please Try Again"); });


                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The body is read on the callback thread, and only the resulting string
                        // is passed to the UI thread for parsing.
                        String s = response.body().string();
                        runOnUiThread(() -> {
                            try {
                                findViewById(R.id.submit).setEnabled(true);
                                JSONObject obj = new JSONObject(new JSONTokener(s));
                                boolean res = obj.get("status").toString().equals("true");

                                // A "true" status opens Screen_Bid; any other status leaves the
                                // user on this screen with a message.
                                if (res) {
                                    //success
                                    startActivityFade(Screen_Bid.class);
                                } else {
                                    //failed
                                    sendToast("Error Placing Bids, Please Contact Us");
                                }
                            } catch (Exception e) {
                                Log.e("ERROR6", e.getMessage());
                            }
                        });
                    } else {
                        // Closing the unsuccessful response releases its connection, since its
                        // body is never read.
                        response.close();
                        runOnUiThread(() -> { findViewById(R.id.submit).setEnabled(true); sendToast("Error Placing Bids, Please Try Again"); });
                    }
                }
            });
        }
    }


    /**
     * Expects "HH:mm" in the first five characters. "13:05:00" gives "1:05 PM", "00:30:00" gives
     * "12:30 AM", and "12:10:00" gives "12:10 PM" because the hour drops to 0 and is then shown as
     * 12.
     */
    public String to12Hour(String t) {
        int hour = Integer.parseInt(t.substring(0, 2));
        String ampm = "AM";
        if (Integer.parseInt(t.substring(0, 2)) > 11) {
            hour = hour - 12;
            ampm = "PM";
        }
        if (hour == 0)
            hour = 12;
        return hour + t.substring(2, 5) + " " + ampm;
    }

    /**
     * Shared exit used by the countdown when time runs out and by the back button.
     */
    void goback() {
        startActivityFade(Game_Choice.class);
    }
}
