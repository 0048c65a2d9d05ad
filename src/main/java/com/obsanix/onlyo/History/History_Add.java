/*
 * Lists the stored user's add history for a date range, with one row per entry showing date and
 * time, description and amount. onCreate relabels the shared heading columns and hides the third
 * one, wires two date fields to a single picker listener, and reads any from/to extras. It then
 * calls Volley_History, which fetches, trims and parses the server's JSON into four index-aligned
 * lists before inflating rows. Searching replaces this activity with a new copy carrying the
 * chosen range, so each load starts with empty lists.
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

public class History_Add extends MainActivity {
    /**
     * count is the number of parsed entries. print_to records which field opened the picker: 1 for
     * from and 2 for to.
     */
    int count, print_to = 1;
    /**
     * These keep their empty defaults unless the launching intent carries extras, and then the
     * query's b and c are blank.
     */
    String from = "", to = "";

    /**
     * The four lists are appended in the same loop, so position i in each belongs to entry i.
     */
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> times = new ArrayList<>();
    ArrayList<String> addedBy = new ArrayList<>();
    ArrayList<String> points = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        // The layout resource has to be set before inflate, because inflating replaces the stub
        // with that layout.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_play);
        viewStub.inflate();

        setup_sidemenu();
        tv(R.id.top_txt2).setText("Add History");
        // The third heading is hidden to match the rows, which also hide cnt3, leaving three
        // visible columns.
        tv(R.id.cnt1).setText(Html.fromHtml("Date / Time"));
        tv(R.id.cnt2).setText(Html.fromHtml("Description"));
        tv(R.id.cnt3).setVisibility(View.GONE);
        tv(R.id.cnt4).setText(Html.fromHtml("Amount"));

        // Both pickers share this Calendar, so a dialog opens on whichever date was picked last,
        // or on today.
        final Calendar myCalendar = Calendar.getInstance();
        final EditText edittext_from = findViewById(R.id.from);
        final EditText edittext_to = findViewById(R.id.to);
        // monthOfYear is zero-based just like Calendar.MONTH, so it is set as is. dd-MM-yyyy with
        // Locale.US keeps the field text in ASCII digits.
        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String myFormat = "dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

            // The click handlers set print_to before showing the dialog, which routes the result
            // to the tapped field.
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

        // The search handler starts a new copy of this screen with outdate applied to both fields,
        // then finishes this copy so back skips the old results.
        findViewById(R.id.search).setOnClickListener(v -> {
            // Any exception while building or launching the intent is swallowed, and the screen
            // stays unchanged.
            try {
                Intent history_add = new Intent(getApplicationContext(), History_Add.class);
                history_add.putExtra("from", outdate(edittext_from.getText().toString()));
                history_add.putExtra("to", outdate(edittext_to.getText().toString()));
                startActivity(history_add);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception ignored) {
            }
        });

        // Extras exist only when this screen was reopened by search. Otherwise from and to stay
        // empty.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            from = bundle.getString("from");
            to = bundle.getString("to");
        }

        // Back goes to Home through goback rather than using the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });

        // The call comes after the extras are read, because the URL captures from and to at call
        // time.
        Volley_History();
    }

    /**
     * On a network error the identical request is sent again after a pause, three times at most (retry).
     */
    void Volley_History() {
        // The user id and range are concatenated into the query without URL encoding.
        String url = getShared(HOST) + "addHistory.php?a=" + getShared("userID") + "&b=" + from + "&c=" + to;

        StringRequest historyRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        TextView loading = findViewById(R.id.loading);
                        EditText edittext_from = findViewById(R.id.from);
                        EditText edittext_to = findViewById(R.id.to);

                        // Setting the text first means it stays visible whenever no row gets
                        // added, for any reason.
                        loading.setText("No Records Found");

                        // Replace the last two characters of the response with a closing bracket
                        response = response.substring(0, response.length() - 2);
                        // The body loses its last two characters and gains ], so a 10-character
                        // body becomes 9. A body under 2 characters makes substring throw into the
                        // outer catch.
                        response += "]";

                        JsonParser parser = new JsonParser();
                        JsonArray json = parser.parse(response).getAsJsonArray();

                        // The array length bounds both loops and sizes the View array.
                        count = json.size();
                        for (int i = 0; i < count; i++) {
                            JsonObject jsonObject = json.get(i).getAsJsonObject();
                            // A missing key yields null and a JSON null throws in getAsString.
                            // Either one ends the handler in the outer catch before any row is
                            // built.
                            dates.add(jsonObject.get("add_date").getAsString());
                            times.add(jsonObject.get("add_time").getAsString());
                            // The description shown in the second column comes from the addedBy
                            // key.
                            addedBy.add(jsonObject.get("addedBy").getAsString());
                            points.add(jsonObject.get("add_points").getAsString());
                        }

                        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout container = findViewById(R.id.ntcontainer);
                        try {
                            // When count is 0, dates.get(0) below throws. The inner catch logs it,
                            // so the loading view keeps the message and no rows appear.
                            if (count == 0) {
                                loading.setText("No Records Found");
                            }

                            View[] v = new View[count];

                            // The first entry fills to and the last fills from, which shows the
                            // list's span when the server sends newest first.
                            edittext_to.setText(indate(dates.get(0)));
                            edittext_from.setText(indate(dates.get(count - 1)));

                            for (int i = 0; i < count; i++) {
                                // Each entry gets its own row_transaction, inflated without a
                                // parent and added to ntcontainer in order.
                                v[i] = li.inflate(R.layout.row_transaction, null);
                                TextView cnt1 = v[i].findViewById(R.id.cnt1);
                                TextView cnt2 = v[i].findViewById(R.id.cnt2);
                                TextView cnt3 = v[i].findViewById(R.id.cnt3);
                                // cnt3 is hidden in every row to match the hidden third heading.
                                cnt3.setVisibility(View.GONE);
                                TextView cnt4 = v[i].findViewById(R.id.cnt4);

                                // The date goes on the first line and a smaller formatted time
                                // goes on the second.
                                cnt1.setText(Html.fromHtml(indate(dates.get(i)) + "<br><small>" + intime(times.get(i))));
                                cnt2.setText(Html.fromHtml(addedBy.get(i)));

                                cnt4.setText(Html.fromHtml(points.get(i)));
                                container.addView(v[i]);
                                // The loading view is hidden after the first row. Later calls
                                // repeat with no further change.
                                loading.setVisibility(View.GONE);
                            }
                        } catch (Throwable ex) {
                            // Row-building failures are only logged, and rows added before the
                            // failure remain.
                            Log.e("ERROR", "LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
                        }
                    } catch (Exception e) {
                        // JSON and format failures are logged and not retried. Only the error
                        // listener below calls retry.
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                },
                error -> retry(this::Volley_History));

        // The response handler runs later on the main thread, after onCreate has finished.
        mRequestQueue.add(historyRequest);
    }

    /**
     * goback is called from the back callback registered in onCreate.
     */
    void goback() {
        startActivityFade(Home.class);
    }
}
