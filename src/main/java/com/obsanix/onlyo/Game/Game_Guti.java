/*
 * Runs a betting screen for a two-digit number game: onCreate builds a grid of 100 amount fields,
 * one per number 00 to 99, prefilled from the findPrevBids response and from an optional list of
 * numbers in the launching intent. A handler tick runs every second: it sums the fields, counts
 * down to the closing time and leaves the screen once that time passes. Submitting checks each
 * amount against a stored minimum and the stored balance. It then hands a space-separated number
 * list and amount list to PlaceBids, which sends them over OkHttp off the UI thread. The user's
 * existing bids load through Volley into rows that can be removed one at a time, or ticked so
 * their ids collect in to_delete for a bulk removal.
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
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.Point.Point_1;
import com.obsanix.onlyo.R;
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

public class Game_Guti extends MainActivity {

    /**
     * One amount field per number, with the index equal to the number (0..99). getdata reads all
     * 100 slots, so every slot must be filled before the first tick; the 20-row loop in onCreate
     * does this.
     */
    EditText[] editTexts = new EditText[100];
    TextView[] textViews = new TextView[100];

    /**
     * Parallel lists built from the findBids response. The same index in each list describes one
     * bid and also matches chks and the row views, so entries must be appended together.
     */
    ArrayList<String> bidIds = new ArrayList<>();
    ArrayList<String> bidNumbers = new ArrayList<>();
    ArrayList<String> bidAmounts = new ArrayList<>();
    ArrayList<String> bidTimes = new ArrayList<>();

    ArrayList<String> prevBidIds = new ArrayList<>();
    /**
     * Filled only by Volley_AutoFill; prevNumbers at index i is the field index whose text becomes
     * prevAmounts at the same index.
     */
    ArrayList<String> prevNumbers = new ArrayList<>();
    ArrayList<String> prevAmounts = new ArrayList<>();

    /**
     * Size of the most recently parsed response array; Volley_MYBIDS uses it as the row and
     * checkbox count.
     */
    int count;
    CheckBox[] chks;

    /**
     * Bid ids, as strings, picked for bulk removal. Its size decides on each tick whether the
     * delete-all button shows.
     */
    List<String> to_delete = new ArrayList<>();

    /**
     * Becomes 1 the first time the countdown reaches zero, so goback fires once even though the
     * tick keeps running.
     */
    int close = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);

        viewStub.setLayoutResource(R.layout.activity_game_guty);
        viewStub.inflate();

        setup_sidemenu();


        tv(R.id.top_txt2).setText("Direct Number");
        tv(R.id.daytime).setText(genDate("dd/MM/yyyy EEE") + " BID RUNNING");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout content = findViewById(R.id.jodiinflator);
        // Builds 20 rows of 5 fields, where row x holds numbers x*5 to x*5+4; row 3, for example,
        // covers 15 to 19. The array index therefore equals the label shown beside the field.
        for (int x = 0; x < 20; x++) {
            View layout = inflater.inflate(R.layout.include_jodi, null);

            editTexts[x * 5] = layout.findViewById(R.id.e0);
            // Clearing the transformation method shows typed text as entered, without any masking.
            editTexts[x * 5].setTransformationMethod(null);

            ((TextView) layout.findViewById(R.id.t0)).setText(twoDigits((x * 5) + ""));

            editTexts[(x * 5) + 1] = layout.findViewById(R.id.e1);
            editTexts[(x * 5) + 1].setTransformationMethod(null);

            ((TextView) layout.findViewById(R.id.t1)).setText(twoDigits(((x * 5) + 1) + ""));

            editTexts[(x * 5) + 2] = layout.findViewById(R.id.e2);
            editTexts[(x * 5) + 2].setTransformationMethod(null);

            ((TextView) layout.findViewById(R.id.t2)).setText(twoDigits(((x * 5) + 2) + ""));

            editTexts[(x * 5) + 3] = layout.findViewById(R.id.e3);
            editTexts[(x * 5) + 3].setTransformationMethod(null);

            ((TextView) layout.findViewById(R.id.t3)).setText(twoDigits(((x * 5) + 3) + ""));

            editTexts[(x * 5) + 4] = layout.findViewById(R.id.e4);
            editTexts[(x * 5) + 4].setTransformationMethod(null);

            ((TextView) layout.findViewById(R.id.t4)).setText(twoDigits(((x * 5) + 4) + ""));

            content.addView(layout);

        }

        // Both requests are queued asynchronously, so the auto-fill reply can later overwrite
        // amounts that the intent loop below sets for the same numbers.
        Volley_MYBIDS();
        Volley_AutoFill();

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Each entry of the "lucky" list, as parsed by strToList, is used as a field index
                // and given an amount of 10. Any exception, such as an index outside 0..99, lands
                // in the empty catch and stops the loop there.
                String data = extras.getString("lucky");

                for (int i = 0; i < strToList(data).size(); i++) {
                    editTexts[Integer.parseInt(strToList(data).get(i))].setText("10");
                }

            }
        } catch (Exception e) {

        }

        // Replaces this thread's policy with one that permits all operations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Stops the loop once the activity is going away. Reposting before the work keeps
                // the tick alive when parsing throws into the ParseException catch below.
                if (isFinishing() || isDestroyed()) return;
                handler.postDelayed(this, 1000);

                try {

                    setBalance(R.id.balance);

                    delete_checker();

                    String data = getdata();
                    // The joined string ends in ";", and split drops trailing empty strings. lines
                    // may therefore be shorter than 100, but each index still equals its field
                    // number.
                    String lines[] = data.split(";");

                    int total_bid = 0;

                    for (String str : lines) {

                        if (!(str.isEmpty())) {
                            // Blank fields are skipped, and negative amounts are left out of the
                            // total shown.
                            int amt = Integer.parseInt(str);
                            if (amt >= 0) {
                                total_bid += amt;
                            }
                        }

                    }

                    tv(R.id.total).setText(total_bid + "");

                    // endt and startt are "kk:mm:ss" times from shared settings. An empty or
                    // malformed value makes parse throw, and the catch then shows PlayEndTime as
                    // stored.
                    String endTime = getShared("endt", "");

                    String nowTime = new SimpleDateFormat("kk:mm:ss").format(new Date());

                    SimpleDateFormat simple = new SimpleDateFormat("kk:mm:ss");

                    // Formatting now and parsing it back puts now, start and end on the same
                    // default day, so their differences are pure time-of-day spans in
                    // milliseconds.
                    Date now = simple.parse(nowTime);

                    Date end = simple.parse(endTime);
                    Date start = simple.parse(getShared("startt", ""));
                    Date lastSecond = simple.parse("23:59:59");
                    Date midnight = simple.parse("00:00:00");

                    // Countdown to closing; an AM closing time lies after midnight, so before midnight
                    // (a clock at or after a start later than the closing) the time left is until
                    // 23:59:59 plus the closing's offset
                    if (getShared("PlayEndTime", "").contains("AM")) {

                        // Example: start 20:00:00, end 02:00:00, now 23:00:00 gives untilMidnight
                        // 3,599,000 ms and left 7,200,000 ms. Now is not before start and start is
                        // after end, so left becomes 10,799,000 ms, shown as 02:59:59. At 01:00:00
                        // now is before start, so left is end minus now, 3,600,000 ms.
                        long untilMidnight = (lastSecond.getTime() - now.getTime());
                        long left = (end.getTime() - midnight.getTime());

                        if (!now.before(start) && start.after(end)) {

                            left = (untilMidnight + left);

                        } else {

                            left = (end.getTime() - now.getTime());

                        }

                        // Splits milliseconds into clock parts: 10,799,000 gives 10,799 s % 60 =
                        // 59, 179 min % 60 = 59, and hour 2.
                        long seconds = left / 1000 % 60;
                        long mins = left / (60 * 1000) % 60;
                        long hour = left / (60 * 60 * 1000) % 24;
                        if (left <= 0) {
                            if (close == 0) {
                                close = 1;
                                goback();
                            }
                        }
                        tv(R.id.closes).setText(Html.fromHtml(clockDigits(hour + "") + ":" + clockDigits(mins + "") + ":" + clockDigits(seconds + "")));

                    } else {

                        // Same-day closing: left is simply end minus now, and it turns negative
                        // once now passes end, which sends the screen back.
                        long left = (end.getTime() - now.getTime());

                        long seconds = left / 1000 % 60;
                        long mins = left / (60 * 1000) % 60;
                        long hour = left / (60 * 60 * 1000) % 24;
                        if (left <= 0) {
                            if (close == 0) {
                                close = 1;
                                goback();
                            }
                        }
                        tv(R.id.closes).setText(Html.fromHtml(clockDigits(hour + "") + ":" + clockDigits(mins + "") + ":" + clockDigits(seconds + "")));

                    }

                } catch (ParseException e) {
                    // Reached when any of the stored times fails to parse; the raw closing text is
                    // shown instead of a countdown.
                    tv(R.id.closes).setText(Html.fromHtml(getShared("PlayEndTime", "00:00")));
                }
            }
        }, 1000);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Same reading as the tick, so each index of lines is a field number.
                    String data = getdata();
                    String lines[] = data.split(";");

                    int number = 0;

                    // The check runs before anything is sent. The first nonblank amount below
                    // minBidAmount (default 1) aborts with a toast naming its number; for example,
                    // 0 in field 7 reports "at 07".
                    for (; number < lines.length; number++) {

                        if (!(lines[number].isEmpty())) {

                            int amt = Integer.parseInt(lines[number]);

                            if (amt < Integer.parseInt(getShared("minBidAmount", "1"))) {

                                sendToast("Minimum Bid Amount Should be " + getShared("minBidAmount", "1") + " at " + padTwoDigits(number + ""));

                                return;

                            }

                        }

                    }

                    int total_bid = 0;

                    for (String str : lines) {

                        if (!(str.isEmpty())) {
                            int amt = Integer.parseInt(str);
                            if (amt >= 0) {
                                total_bid += amt;
                            }
                        }

                    }

                    if (total_bid < 1) {

                        sendToast("No Numbers are Selected");

                    } else {

                        // Compared against the stored Balance (default 0); a shortfall opens the
                        // recharge dialog instead.
                        if (Integer.parseInt(getShared("Balance", "0")) >= total_bid) {

                            String numbers = "";
                            String amounts = "";

                            // Builds two space-separated lists in field order. For example, 20 in
                            // field 5 and 10 in field 17 give twoDigits of "5" and "17" as numbers
                            // and "20 10" as amounts. A toast is shown for each included number.
                            for (int i = 0; i < lines.length; i++) {
                                if (!(lines[i].isEmpty())) {
                                    int amt = Integer.parseInt(lines[i]);
                                    if (amt >= 0) {
                                        numbers += (twoDigits(i + "") + " ");
                                        amounts += (amt + " ");
                                        sendToast("Placing...");
                                    }
                                }
                            }

                            // Disabled while the request is out; PlaceBids re-enables it on each
                            // of its result paths.
                            findViewById(R.id.submit).setEnabled(false);

                            // substring drops the trailing space. A total of at least 1 means at
                            // least one entry was added, so neither list is empty here.
                            new Thread(new PlaceBids(numbers.substring(0, numbers.length() - 1), amounts.substring(0, amounts.length() - 1))).start();

                        } else {
                            alertoffer();
                        }

                    }

                } catch (Exception e) {

                    // Any failure, such as a non-numeric amount, only logs the top stack frame.
                    Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());

                }
            }
        });

        findViewById(R.id.delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    delete_all_bid();
                } catch (Exception e) {
                    Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }

            }
        });


        chk(R.id.chk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    // Checking adds every loaded bid id to to_delete once and ticks each row;
                    // unchecking removes them and clears each row. chks and bidIds share indexes
                    // because Volley_MYBIDS fills both in one loop.
                    if (chk(R.id.chk).isChecked()){

                        for (int i = 0;i<bidIds.size();i++){
                            if (!to_delete.contains(bidIds.get(i))) to_delete.add(bidIds.get(i));
                            chks[i].setChecked(true);
                        }

                    }else{

                        for (int i = 0;i<bidIds.size();i++){
                            to_delete.remove(bidIds.get(i));
                            chks[i].setChecked(false);
                        }

                    }

                    log(to_delete.toString());

                } catch (Exception e) {
                    Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }

            }
        });

        // Back press goes to Game_Choice through goback instead of simply closing this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });

    }

    /**
     * Loads the user's bids for the current game with c=jodi and adds one row per bid to
     * ntcontainer, showing time, number and amount with a checkbox and a remove control. A failed
     * request is passed to retry with this same method.
     */
    void Volley_MYBIDS() {

        String url = getShared(HOST) +  "findBids.php?a=" + getShared("userID") + "&b=" + getShared("gameid", "0") + "&c=jodi&d=";
        StringRequest request = new StringRequest(StringRequest.Method.GET,
                url,
                response -> {
                    try {
                        tv(R.id.loading).setText("No Bids Placed");

                        // Drops the last two characters of the body and appends "]". The body must
                        // therefore end with two characters after its last element for the result
                        // to parse as a JSON array.
                        response = response.substring(0, response.length() - 2);
                        response = response + "]";

                        JsonElement jelement = new JsonParser().parse(response);
                        final JsonArray jarr = jelement.getAsJsonArray();

                        count = jarr.size();

                        chks = new CheckBox[count];

                        for (int i = 0; i < count; i++) {

                            JsonObject jobj = jarr.get(i).getAsJsonObject();

                            bidIds.add(jobj.get("id").getAsString());
                            bidNumbers.add(jobj.get("number").getAsString());
                            bidAmounts.add(jobj.get("amount").getAsString());
                            bidTimes.add(jobj.get("time").getAsString());

                        }

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        View[] view;

                        LinearLayout content = findViewById(R.id.ntcontainer);

                        try {

                            if (count == 0) {
                                tv(R.id.loading).setText("No Bids Placed");
                            }

                            view = new View[count];

                            for (int x = 0; x < count; x++) {

                                view[x] = inflater.inflate(R.layout.row_mybid, null);

                                TextView cnt1 = view[x].findViewById(R.id.cnt1);
                                TextView cnt2 = view[x].findViewById(R.id.cnt2);
                                TextView cnt3 = view[x].findViewById(R.id.cnt3);

                                // to12Hour expects the stored time to begin "HH:mm".
                                cnt1.setText(Html.fromHtml(to12Hour(bidTimes.get(x))));
                                cnt2.setText(Html.fromHtml(bidNumbers.get(x)));
                                cnt3.setText(Html.fromHtml(bidAmounts.get(x)));

                                chks[x] = view[x].findViewById(R.id.chk);

                                // finalI captures the row index, so each listener reads its own
                                // entry in chks, bidIds and bidAmounts.
                                final int finalI = x;
                                chks[x].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        try {
                                            boolean checked = chks[finalI].isChecked();

                                            if (checked) {
                                                // Toggling adds or removes this row's id; the next
                                                // tick's delete_checker then shows or hides
                                                // delete_all.
                                                to_delete.add("" + bidIds.get(finalI));
                                            } else {
                                                to_delete.remove("" + bidIds.get(finalI));
                                            }

                                            log(to_delete.toString());

                                        } catch (Exception e) {
                                            Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                                        }

                                    }
                                });

                                view[x].findViewById(R.id.l3).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // A single removal asks for confirmation first through
                                            // deletebid.
                                            deletebid(Integer.parseInt(bidIds.get(finalI)), Integer.parseInt(bidAmounts.get(finalI)));
                                        } catch (Exception e) {
                                            sendToast("Transport Error : " + e.getMessage());
                                        }
                                    }

                                });

                                content.addView(view[x]);

                                // The loading label is hidden once a row is added; with no rows it
                                // keeps showing "No Bids Placed".
                                tv(R.id.loading).setVisibility(View.GONE);

                            }


                        } catch (Exception e) {
                            Log.e("ERROR4", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                        }

                    } catch (Exception e) {
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                },
                error -> retry(this::Volley_MYBIDS));
        mRequestQueue.add(request);

    }

    /**
     * Fetches bids from findPrevBids for the current game and writes each amount into the field of
     * its number. A snackbar anchored to the first field reports how many were filled, or that
     * none exist; a failed request is passed to retry.
     */
    void Volley_AutoFill() {

        String url = getShared(HOST) + "findPrevBids.php?a=" + getShared("userID") + "&b=" + getShared("gameid");
        StringRequest request = new StringRequest(StringRequest.Method.GET,
                url,
                response -> {
                    try {

                        // Same body trimming as in Volley_MYBIDS.
                        response = response.substring(0, response.length() - 2);
                        response = response + "]";

                        JsonElement jelement = new JsonParser().parse(response);
                        final JsonArray jarr = jelement.getAsJsonArray();

                        count = jarr.size();

                        for (int i = 0; i < count; i++) {

                            JsonObject jobj = jarr.get(i).getAsJsonObject();

                            prevNumbers.add(jobj.get("number").getAsString());
                            prevAmounts.add(jobj.get("amount").getAsString());

                        }

                        if (count == 0) {
                            sendSnackBarS("No Previous Games Played", editTexts[0]);
                        } else {

                            for (int i = 0; i < count; i++) {
                                // Each number string is used as an index into editTexts. A
                                // non-numeric value or one outside 0..99 throws, and the outer
                                // catch stops the fill there and skips the snackbar.
                                editTexts[Integer.parseInt(prevNumbers.get(i))].setText(prevAmounts.get(i));
                            }

                            sendSnackBarS(count + " Numbers Auto Filled From Previous Games", editTexts[0]);

                        }


                    } catch (Exception e) {
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                },
                error -> retry(this::Volley_AutoFill));
        mRequestQueue.add(request);

    }

    /**
     * Confirms before calling Volley_DELETEBID. The "Bid Removed" toast shows on confirmation,
     * before the server replies.
     */
    void deletebid(int bidId, int bidAmount) {

        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Remove Bid")
                .setMessage("Are you sure to remove this bid ?")
                .setCancelable(true)
                .setPositiveButton("Remove", (dialog, id) -> {
                    Volley_DELETEBID(bidId, bidAmount);
                    sendToast("Bid Removed");
                })
                .setNegativeButton("No", (dialog, id) -> {

                })
                .show();

    }

    /**
     * Called once per second by the tick, so the button tracks checkbox changes within a second.
     */
    void delete_checker() {

        if (to_delete.size() > 0) {
            findViewById(R.id.delete_all).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.delete_all).setVisibility(View.GONE);
        }

    }

    void delete_all_bid() {

        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Remove Selected Bids")
                .setMessage("Are you sure to remove all selected bids ?")
                .setCancelable(true)
                .setPositiveButton("Remove All", (dialog, id) -> {

                    // Each selected id is looked up in bidIds to get its amount at the same index,
                    // then removed with its own request. The toast repeats for each id.
                    for (int i = 0; i < to_delete.size(); i++) {
                        int index = bidIds.indexOf(to_delete.get(i));
                        Volley_DELETEBID(Integer.parseInt(to_delete.get(i)), Integer.parseInt(bidAmounts.get(index)));
                        sendToast("Bids Removed");
                    }

                })
                .setNegativeButton("No", (dialog, id) -> {
                })
                .show();

    }

    /**
     * Asks deleteBid.php to remove a bid by user id and bid id. A JSON reply whose status is
     * "true", while this window has focus, opens Home. A network error only shows a toast, with no
     * retry.
     */
    void Volley_DELETEBID(int bidId, int bidAmount) {

        int userId = Integer.parseInt(getShared("userID", "0"));
        String url = getShared(HOST) + "deleteBid.php?a=" + userId + "&b=" + bidId;
        StringRequest request = new StringRequest(StringRequest.Method.GET,
                url,
                response -> {
                    try {

                        JSONObject jobj = new JSONObject(new JSONTokener(response));

                        Log.e("JSON", jobj.toString());

                        if (jobj.get("status").toString().equals("true") && hasWindowFocus()) {
                            startActivityFade(Home.class);
                        }


                    } catch (Exception e) {
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                },
                error -> sendToast("Network Error, Please Try Again")
        );
        mRequestQueue.add(request);

    }

    /**
     * Sends one bid request carrying the space-separated numbers and amounts built by the submit
     * handler, passing the amount list in parameters f, g and h. enqueue runs the call on OkHttp's
     * own threads, so every UI change in the callbacks goes through runOnUiThread.
     */
    public class PlaceBids implements Runnable {

        private String amount;
        private String number;

        public PlaceBids(String number, String amount) {
            this.number = number;
            this.amount = amount;
        }

        @Override
        public void run() {

            // userID must parse as an integer, and gameid falls back to "00", which parses to 0.
            int userId = Integer.parseInt(getShared("userID"));

            int gameId = Integer.parseInt(getShared("gameid", "00"));

            OkHttpClient client = new OkHttpClient();

            String url = getShared(HOST) + "makeBidNew.php?a=" + userId + "&b=" + gameId + "&c=jodi&d=&e=" + number + "&f=" + amount + "&g=" + amount + "&h=" + amount + "&a_p=" + Uri.encode(getShared("password"));

            Request request = new Request.Builder().url(url).build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("ERROR_PLACING_BID" + " (" + number + "--" + amount + ")", e.toString());
                    runOnUiThread(() -> { findViewById(R.id.submit).setEnabled(true); sendToast("Error Placing Bids, Please Try Again"); });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    if (response.isSuccessful()) {

                        // Read on the callback thread and captured as a string for the UI-thread
                        // lambda.
                        String body = response.body().string();

                        runOnUiThread(() -> {
                            try {

                                findViewById(R.id.submit).setEnabled(true);

                                JSONObject jobj = new JSONObject(new JSONTokener(body));

                                String status = jobj.get("status").toString();

                                // Status "true" moves on to Screen_Bid and any other status shows
                                // a toast; a malformed body is only logged.
                                if (status.equals("true")) {

                                    startActivityFade(Screen_Bid.class);

                                } else {
                                    sendToast("Error Placing Bids, Please Contact Us");
                                }

                            } catch (Exception e) {
                                Log.e("ERROR6", e.getMessage());
                            }
                        });

                    } else {
                        // A non-success HTTP status closes the response, re-enables submit and
                        // asks the user to try again.
                        response.close();
                        runOnUiThread(() -> { findViewById(R.id.submit).setEnabled(true); sendToast("Error Placing Bids, Please Try Again"); });
                    }
                }

            });

        }

    }

    /**
     * Left-pads a number below 10 with one zero, so "7" becomes "07" and "42" stays as is; used in
     * the minimum-amount toast.
     */
    String padTwoDigits(String num) {

        if (Integer.parseInt(num) < 10) {
            num = "0" + num;
        }

        return num;

    }

    /**
     * Shown when the total exceeds the stored balance; Recharge opens Point_1 and Close only
     * dismisses.
     */
    void alertoffer() {

        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Insufficient Funds")
                .setMessage("Try adding points to your account and place bets")
                .setCancelable(true)
                .setPositiveButton("Recharge", (dialog, id) -> {
                    startActivityFade(Point_1.class);
                })
                .setNegativeButton("Close", (dialog, id) -> {

                })
                .show();
    }

    /**
     * Joins all 100 field texts in index order, each followed by ";", so blank fields become empty
     * slots. If only field 2 holds "5", the result is ";;5;" followed by 97 more ";". Both the
     * tick and submit split this string.
     */
    String getdata() {
        StringBuilder s1 = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            s1.append(editTexts[i].getText().toString()).append(";");
        }

        return s1.toString();

    }

    /**
     * Converts the leading "HH" of a 24-hour time to 12-hour form with AM or PM and keeps
     * characters 2 to 5 (":mm"). "13:45:00" gives "1:45 PM", "00:30:00" gives "12:30 AM" and
     * "12:10:00" gives "12:10 PM". Input shorter than five characters, or with a non-numeric hour,
     * throws.
     */
    public String to12Hour(String str) {

        String suffix;
        int hour = Integer.parseInt(str.substring(0, 2));

        suffix = "AM";

        if (Integer.parseInt(str.substring(0, 2)) > 11) {
            hour = hour - 12;
            suffix = "PM";
        }

        if (hour == 0) {
            hour = 12;
        }

        return hour + str.substring(2, 5) + " " + suffix;

    }

    /**
     * Pads a countdown part below 10 to two digits, so 5 becomes "05".
     */
    @Override
    public String clockDigits(String val) {
        if (Integer.parseInt(val) < 10) {
            val = "0" + val;
        }

        return val;
    }

    /**
     * Reached by the back press and when the countdown runs out.
     */
    void goback() {
        startActivityFade(Game_Choice.class);
    }

}
