/*
 * Lists a user's result history between two dates, one row per result showing date, game name and
 * result. onCreate relabels the shared header row, wires two date pickers and a search that
 * restarts this activity with the new range, then calls Volley_Results once. Its response fills
 * four parallel lists and inflates the rows, then sets the from and to fields from the dates of
 * the last and first records returned.
 */
package com.obsanix.onlyo.History;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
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

public class Histry_ResultChart extends MainActivity {
    int print_to = 1;
    /**
     * Number of records in the parsed response; both the list loop and the row loop are bounded by
     * it.
     */
    int count;
    String from = "", to = "";

    /**
     * Parallel lists filled in response order, one entry per result at the same index.
     */
    ArrayList<String> gameNames = new ArrayList<>();
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> times = new ArrayList<>();
    ArrayList<String> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_play);
        viewStub.inflate();
        setup_sidemenu();
        // Highlights the fourth side-menu entry in the accent color for this screen.
        im(R.id.nav_ic4).setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        setTxtTint(R.id.nav_txt4, R.color.colorAccent);
        tv(R.id.top_txt2).setText("Result History");
        tv(R.id.cnt1).setText(Html.fromHtml("Date"));
        tv(R.id.cnt2).setText(Html.fromHtml("Game Name"));
        // The third column is hidden in the header and in every row, so the three shown columns
        // stay aligned.
        tv(R.id.cnt3).setVisibility(View.GONE);
        tv(R.id.cnt4).setText(Html.fromHtml("Result"));

        Calendar myCalendar = Calendar.getInstance();
        EditText fromtxt = findViewById(R.id.from),
                 totxt = findViewById(R.id.to);

        // print_to picks the field the shared listener writes, set by whichever field was clicked;
        // the date is shown as dd-MM-yyyy.
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            if (print_to == 1) {fromtxt.setText(sdf.format(myCalendar.getTime()));}
            else {totxt.setText(sdf.format(myCalendar.getTime()));}
        };
        findViewById(R.id.from).setOnClickListener(view -> {
            print_to = 1;
            new DatePickerDialog(Histry_ResultChart.this, date, myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        findViewById(R.id.to).setOnClickListener(view -> {
            print_to = 2;
            new DatePickerDialog(Histry_ResultChart.this, date, myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        // A search restarts this activity with outdate's form of both fields and finishes this
        // one, so the lists start empty for each range; exceptions are swallowed.
        findViewById(R.id.search).setOnClickListener(view -> {
            try{
                Intent nextActivity = new Intent(getApplicationContext(), Histry_ResultChart.class);
                nextActivity.putExtra("from", outdate(fromtxt.getText().toString()));
                nextActivity.putExtra("to", outdate(totxt.getText().toString()));
                startActivity(nextActivity);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception ignored) {}
        });

        // Without extras, from and to stay empty and are sent that way in the URL; unlike the bid
        // chart, no default range is set here.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            from = extras.getString("from");
            to = extras.getString("to");
        }

        Volley_Results();

        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        goback();
                    }
                }
        );
    }

    /**
     * Fetches the results for the range and adds one row for each. A network error sends the
     * same request again, three times at most (retry).
     */
    void Volley_Results(){
        String url = getShared(HOST)+"resultHistory.php?a="+getShared("userID")+
                "&b="+from+"&c="+to;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
            try {
                TextView loading = findViewById(R.id.loading);
                EditText fromtxt = findViewById(R.id.from),
                        totxt = findViewById(R.id.to);
                // The placeholder text is set up front, and its view stays visible unless at least
                // one row is added below.
                loading.setText("No Records Found");
                // Replace the last two characters of the response with a closing bracket before parsing
                String json = response.substring(0, response.length()-2);
                json = json + "]";
                JsonParser parser = new JsonParser();
                JsonArray jsonArray = parser.parse(json).getAsJsonArray();
                count = jsonArray.size();

                for (int j = 0; j < count; j++) {
                    JsonObject jsonObject = jsonArray.get(j).getAsJsonObject();
                    gameNames.add(jsonObject.get("GameName").getAsString());
                    dates.add(jsonObject.get("resultdate").getAsString());
                    times.add(jsonObject.get("resultTime").getAsString());
                    results.add(jsonObject.get("result").getAsString());
                }
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout linLayout = findViewById(R.id.ntcontainer);

                try {
                    if(count == 0) loading.setText("No Records Found");
                    View[] view3 = new View[count];
                    // The first record's date goes into the to field and the last record's into
                    // the from field, so one record fills both with the same date. With no records
                    // dates.get(0) throws, the catch below logs it, and only the placeholder
                    // shows.
                    totxt.setText(indate(dates.get(0)));
                    fromtxt.setText(indate(dates.get(count-1)));
                    
                    for(int i=0; i<count; i++){
                        view3[i] = inflater.inflate(R.layout.row_transaction, null);
                        TextView cnt1 = view3[i].findViewById(R.id.cnt1),
                                 cnt2 = view3[i].findViewById(R.id.cnt2),
                                 cnt3 = view3[i].findViewById(R.id.cnt3),
                                 cnt4 = view3[i].findViewById(R.id.cnt4);

                        // Each field passes through Html.fromHtml, so any markup in the server's
                        // text is rendered rather than shown raw.
                        cnt1.setText(Html.fromHtml(indate(dates.get(i))));
                        cnt2.setText(Html.fromHtml(gameNames.get(i)));
                        cnt3.setVisibility(View.GONE);
                        cnt4.setText(Html.fromHtml(results.get(i)));

                        linLayout.addView(view3[i]);
                        // Hides the placeholder once a row exists; repeating it on later passes
                        // changes nothing.
                        loading.setVisibility(View.GONE);
                    }
                } catch (Throwable e) { Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());}
            } catch (Exception e) {log("VOLLEY_ERROR", "Error :LINE "+ e.getStackTrace()[0] + " : " + e.getMessage());}
        }, error -> {
            retry(this::Volley_Results);
        });
        mRequestQueue.add(stringRequest);
    }

    void goback(){
        startActivityFade(Home.class);
    }
}
