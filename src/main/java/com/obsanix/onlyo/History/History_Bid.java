/*
 * Shows the stored user's bid history for a date range as rows of date and time, game name with
 * subtype, and number with amount. onCreate relabels the shared heading columns, sets up two date
 * fields sharing one picker listener, and reads from and to from any extras before calling
 * Volley_History. Volley_History trims and parses the server reply into eight index-aligned lists
 * and then inflates one row per bid. Clean gives an empty subtype a fixed label. Searching
 * restarts this activity with the chosen range, so each load starts with empty lists.
 */
package com.obsanix.onlyo.History;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class History_Bid extends MainActivity {
    /**
     * count is the number of parsed bids. print_to is 1 while the from picker is open and 2 for
     * to, and the shared listener reads it.
     */
    int count, print_to = 1;
    /**
     * These are empty until a search passes a range in, so the first request sends blank b and c.
     */
    String from = "", to = "";

    /**
     * All eight lists grow in the same loop, so index i in every list refers to the same bid.
     * totals is filled but not displayed.
     */
    ArrayList<String> bidNames = new ArrayList<>();
    ArrayList<String> bidDates = new ArrayList<>();
    ArrayList<String> bidTypes = new ArrayList<>();
    ArrayList<String> bidSubtypes = new ArrayList<>();
    ArrayList<String> numbers = new ArrayList<>();
    ArrayList<String> amounts = new ArrayList<>();
    ArrayList<String> totals = new ArrayList<>();
    ArrayList<String> bidTimes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        // The stub's layout is set before inflate, because inflate swaps in whatever resource is
        // set at that moment.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_play);
        viewStub.inflate();

        setup_sidemenu();
        tv(R.id.top_txt2).setText("Bid History");

        // The columns are relabelled for bids, and the third heading is hidden to match rows that
        // also hide cnt3.
        tv(R.id.cnt1).setText(Html.fromHtml("Date / Time"));
        tv(R.id.cnt2).setText(Html.fromHtml("Game Name"));
        tv(R.id.cnt3).setVisibility(View.GONE);
        tv(R.id.cnt4).setText(Html.fromHtml("Num / Amt"));


        // A single Calendar backs both pickers, so each dialog opens on the date picked last in
        // either field, or on today.
        final Calendar myCalendar = Calendar.getInstance();
        final EditText edittext_from = findViewById(R.id.from);
        final EditText edittext_to = findViewById(R.id.to);
        // monthOfYear is zero-based like Calendar.MONTH and is stored unchanged. Locale.US keeps
        // the dd-MM-yyyy text in ASCII digits on any device.
        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String myFormat = "dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

            // print_to was set by the tapped field's handler just before the dialog opened, so the
            // date lands in that field.
            if (print_to == 1)
                edittext_from.setText(sdf.format(myCalendar.getTime()));
            else
                edittext_to.setText(sdf.format(myCalendar.getTime()));
        };

        // Tapping from sets print_to to 1 and opens a picker on the current myCalendar date.
        findViewById(R.id.from).setOnClickListener(v -> {
            print_to = 1;
            new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        findViewById(R.id.to).setOnClickListener(v -> {
            print_to = 2;
            new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        // Search launches a new copy of this screen with both field values run through outdate as
        // extras, and finish drops the current copy so back does not revisit it.
        findViewById(R.id.search).setOnClickListener(v -> {
            // Any exception while building or starting the intent is swallowed, and the screen
            // stays as it is.
            try {
                Intent history_bid = new Intent(getApplicationContext(), History_Bid.class);
                history_bid.putExtra("from", outdate(edittext_from.getText().toString()));
                history_bid.putExtra("to", outdate(edittext_to.getText().toString()));
                startActivity(history_bid);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception ignored) {
            }
        });

        // Only a search relaunch carries extras. A plain launch leaves from and to empty.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            from = bundle.getString("from");
            to = bundle.getString("to");
        }

        // This runs after the extras are read, because the URL is built from from and to when the
        // call is made.
        Volley_History();
        // Back opens Home through goback instead of using the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }

        });
    }

    /**
     * A network error sends the same request again after a pause, three times at most (retry).
     */
    void Volley_History() {
        // The user id and range go into the query string by plain concatenation, with no URL
        // encoding.
        String url = getShared(HOST) + "playingHistory.php?a=" + getShared("userID") + "&b=" + from + "&c=" + to;

        StringRequest historyRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        TextView loading = findViewById(R.id.loading);
                        EditText edittext_from = findViewById(R.id.from);
                        EditText edittext_to = findViewById(R.id.to);

                        // The message is set up front, so it stays visible if parsing fails or no
                        // row is added.
                        loading.setText("No Records Found");

                        // Replace the last two characters of the response with a closing bracket
                        response = response.substring(0, response.length() - 2);
                        // Two trailing characters are dropped and ] is appended, so a 10-character
                        // body becomes 9 characters before parsing. Bodies shorter than 2
                        // characters make substring throw, and the outer catch logs that.
                        response += "]";

                        JsonParser parser = new JsonParser();
                        JsonArray json = parser.parse(response).getAsJsonArray();

                        // The array length drives the copy loop, sizes the View array and bounds
                        // the row loop.
                        count = json.size();
                        for (int i = 0; i < count; i++) {
                            JsonObject jsonObject = json.get(i).getAsJsonObject();
                            // Each of the eight keys must be present and non-null. Otherwise get
                            // returns null or getAsString throws, and the outer catch ends the
                            // handler before any row is built.
                            bidNames.add(jsonObject.get("bid_name").getAsString());
                            bidDates.add(jsonObject.get("bid_date").getAsString());
                            bidTypes.add(jsonObject.get("bid_type").getAsString());
                            bidSubtypes.add(jsonObject.get("bid_subtype").getAsString());
                            numbers.add(jsonObject.get("number").getAsString());
                            amounts.add(jsonObject.get("amount").getAsString());
                            totals.add(jsonObject.get("total").getAsString());
                            bidTimes.add(jsonObject.get("bid_time").getAsString());
                        }

                        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout container = findViewById(R.id.ntcontainer);
                        try {
                            // When count is 0, bidDates.get(0) below throws. The inner catch logs
                            // it, no rows are added, and the loading view keeps the message.
                            if (count == 0) {
                                loading.setText("No Records Found");
                            }

                            View[] v = new View[count];

                            // The first bid fills to and the last fills from, which gives the
                            // list's span when bids arrive newest first.
                            edittext_to.setText(indate(bidDates.get(0)));
                            edittext_from.setText(indate(bidDates.get(count - 1)));

                            for (int i = 0; i < count; i++) {
                                // Each bid gets its own row_transaction, inflated without a parent
                                // and appended to ntcontainer in list order.
                                v[i] = li.inflate(R.layout.row_transaction, null);
                                TextView cnt1 = v[i].findViewById(R.id.cnt1);
                                TextView cnt2 = v[i].findViewById(R.id.cnt2);
                                TextView cnt3 = v[i].findViewById(R.id.cnt3);
                                // cnt3 is hidden so each row matches the three visible headings.
                                cnt3.setVisibility(View.GONE);
                                TextView cnt4 = v[i].findViewById(R.id.cnt4);
                                TextView cnt5 = v[i].findViewById(R.id.cnt5);

                                cnt1.setText(Html.fromHtml(indate(bidDates.get(i)) + "<br><small>" + intime(bidTimes.get(i))));
                                // The game name is followed by a smaller subtype line. Clean puts
                                // Jodi there when the subtype is empty.
                                cnt2.setText(Html.fromHtml(bidNames.get(i)+"<br><small>" + Clean(bidSubtypes.get(i))));
                                // cnt3 receives the raw subtype but stays hidden.
                                cnt3.setText(Html.fromHtml(bidSubtypes.get(i)));

                                // The number and amount share the last column. For example, number
                                // 5 with amount 10 shows as 5 / 10.
                                cnt4.setText(Html.fromHtml(numbers.get(i) + " / " + amounts.get(i)));
                                container.addView(v[i]);
                                // The loading view is hidden once the first row exists. Later
                                // calls change nothing.
                                loading.setVisibility(View.GONE);
                            }
                        } catch (Throwable ex) {
                            // Row-building errors are only logged, and rows added earlier stay on
                            // screen.
                            Log.e("ERROR", "LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
                        }
                    } catch (Exception e) {
                        // Parse errors end here and are logged, not retried. Only the error
                        // listener passes this method to retry.
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                }, error -> retry(this::Volley_History));

        // Volley sends the request asynchronously. The handler above runs on the main thread once
        // the reply arrives.
        mRequestQueue.add(historyRequest);
    }

    /**
     * Clean returns the literal Jodi for an empty string and otherwise returns the input
     * unchanged. A null input throws at isEmpty.
     */
    String Clean(String var) {
        if (var.isEmpty())
            return "Jodi";
        else
            return var;
    }

    /**
     * goback is invoked by the back callback registered in onCreate.
     */
    void goback() {
        startActivityFade(Home.class);
    }
}
