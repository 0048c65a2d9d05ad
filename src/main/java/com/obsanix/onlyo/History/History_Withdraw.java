/*
 * Shows the signed-in user's withdrawal history as rows, optionally limited to a date range.
 * onCreate inflates the history layout into the shared screen and wires two date pickers that
 * share one Calendar and the print_to flag. It also wires a search button that relaunches this
 * activity with the chosen range as extras, and the new instance reads them into from and to.
 * Volley_History sends those values as GET parameters and parses the reply into four parallel
 * lists, one entry per record. Those lists then drive one inflated row per record.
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

public class History_Withdraw extends MainActivity {
    /**
     * print_to selects which field the shared date listener writes: 1 means the from field, any
     * other value the to field. count holds the number of records parsed from the last response.
     */
    int count, print_to = 1;
    /**
     * Range sent to the server. Both stay empty unless the activity was started with from and to
     * extras, so a first launch queries with empty b and c parameters.
     */
    String from = "", to = "";

    /**
     * Parallel lists: entry i of each belongs to the same record, so they must always be appended
     * together and in the same order.
     */
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> times = new ArrayList<>();
    ArrayList<String> addedByNames = new ArrayList<>();
    ArrayList<String> amounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_play);
        viewStub.inflate();
        setup_sidemenu();
        tv(R.id.top_txt2).setText("Withdrawal History");
        tv(R.id.cnt1).setText(Html.fromHtml("Date / Time"));
        tv(R.id.cnt2).setText(Html.fromHtml("Description"));
        tv(R.id.cnt3).setVisibility(View.GONE);
        tv(R.id.cnt4).setText(Html.fromHtml("Amount"));
        final Calendar calendar = Calendar.getInstance();

        EditText from = findViewById(R.id.from);
        EditText to = findViewById(R.id.to);

        // One listener serves both pickers. It also moves the shared calendar, so the next picker
        // opens on the last chosen date.
        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            // The picker gives a zero-based month, which is the form Calendar.MONTH expects.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // Locale.US keeps the formatted digits ASCII whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            if (print_to == 1) from.setText(dateFormat.format(calendar.getTime()));
            else to.setText(dateFormat.format(calendar.getTime()));
        };

        // print_to must be set before the dialog shows, so the shared listener writes into the
        // field that was tapped.
        findViewById(R.id.from).setOnClickListener(view -> {
            print_to = 1;
            new DatePickerDialog(History_Withdraw.this, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        findViewById(R.id.to).setOnClickListener(view -> {
            print_to = 2;
            new DatePickerDialog(History_Withdraw.this, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        findViewById(R.id.search).setOnClickListener(view -> {
            try {
                // Search restarts this activity instead of refetching in place, so the row
                // container and the lists start empty. The range travels as extras converted by
                // outdate, and any exception there leaves the current screen unchanged.
                Intent intent = new Intent(getApplicationContext(), History_Withdraw.class);
                intent.putExtra("from", outdate(from.getText().toString()));
                intent.putExtra("to", outdate(to.getText().toString()));
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception ignored) {}
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.from = extras.getString("from");
            this.to = extras.getString("to");
        }
        /*-------------------------------------BACK BUTTON------------------------------------------*/
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
        Volley_History();
    }

    void Volley_History() {
        String geturl = getShared(HOST) + "withdrawalHistory.php?a=" + getShared("userID") + "&b=" + from + "&c=" + to;
        // On a network error the request is handed to retry along with this method, so it can be
        // sent again.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, geturl, response -> {
            try {
                TextView loading = findViewById(R.id.loading);
                EditText fromtxt = findViewById(R.id.from);
                EditText totxt = findViewById(R.id.to);

                loading.setText("No Records Found");

                // Drops the last two characters of the body and appends a closing bracket so the
                // text parses as a JSON array. For example, a body of 10 characters keeps its
                // first 8 plus ']'.
                response = response.substring(0, response.length() - 2) + "]";

                JsonParser jsonParser = new JsonParser();
                //Changing the arrayResponse to JsonArray
                JsonArray jsonArray = jsonParser.parse(response).getAsJsonArray();

                count = jsonArray.size();

                for (int i = 0; i < count; i++) {
                    JsonObject object = jsonArray.get(i).getAsJsonObject();
                    dates.add(object.get("add_date").getAsString());
                    times.add(object.get("add_time").getAsString());
                    addedByNames.add(object.get("addedBy").getAsString());
                    amounts.add(object.get("withdraw_points").getAsString());
                }

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = findViewById(R.id.ntcontainer);
                try {
                    if (count == 0) loading.setText("No Records Found");

                    View[] rowView = new View[count];

                    // The first record's date fills the to field and the last record's date fills
                    // the from field. With zero records dates.get(0) throws and the catch below
                    // logs it, so no rows are built and the No Records Found text stays.
                    totxt.setText(indate(dates.get(0)));
                    fromtxt.setText(indate(dates.get(count - 1)));

                    for (int i = 0; i < count; i++) {
                        // Inflated without a parent. addView below attaches each row to the
                        // container in response order.
                        rowView[i] = inflater.inflate(R.layout.row_transaction, null);

                        TextView cnt1 = rowView[i].findViewById(R.id.cnt1);
                        TextView cnt2 = rowView[i].findViewById(R.id.cnt2);
                        TextView cnt3 = rowView[i].findViewById(R.id.cnt3);
                        TextView cnt4 = rowView[i].findViewById(R.id.cnt4);
                        cnt3.setVisibility(View.GONE);

                        // Date on the first line, with the time in small text beneath it.
                        cnt1.setText(Html.fromHtml(indate(dates.get(i)) + "<br><small>" + intime(times.get(i))));
                        cnt2.setText(Html.fromHtml(addedByNames.get(i)));
                        cnt4.setText(Html.fromHtml(amounts.get(i)));
                        layout.addView(rowView[i]);
                        // Hidden as soon as any row exists, so the empty-state text shows only
                        // when the loop never runs.
                        loading.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage());
                }
            } catch (Exception e) {
                // Logs only the top stack frame's location with the message. The list stays as it
                // was.
                log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        }, error -> retry(this::Volley_History));

        mRequestQueue.add(stringRequest);
    }

    /**
     * Back always goes to Home through startActivityFade rather than returning to the previous
     * screen.
     */
    void goback() {
        startActivityFade(Home.class);
    }
}
