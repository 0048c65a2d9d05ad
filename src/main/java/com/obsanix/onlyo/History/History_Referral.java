/*
 * Shows the signed-in user's referral records as rows under a four-column header, fetched from the
 * server for an optional date range. onCreate builds the shared history layout, wires two date
 * pickers and a search button, reads any from/to extras and then calls Volley_History. A
 * successful response goes to afterHisVolley, which parses a JSON array into parallel lists and
 * inflates one row per record. Searching does not refetch in place: it starts a new instance of
 * this activity with the chosen dates as extras and finishes the current one, so the lists start
 * empty for each fetch. Back goes to Home.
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

public class History_Referral extends MainActivity {

    /**
     * count holds the number of records in the last parsed response; print_to picks which date
     * field the shared picker listener writes, 1 for From and 2 for To.
     */
    int count,print_to=1;
    /**
     * Date range sent to the server; empty on a plain launch, so the request ends in "&b=&c=", and
     * replaced from the intent extras when the screen was opened by a search.
     */
    String from ="",to="";

    /**
     * Parallel lists filled in response order, so index i of each list belongs to the same record.
     */
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> times = new ArrayList<>();
    ArrayList<String> usernames = new ArrayList<>();
    ArrayList<String> referrals = new ArrayList<>();
    ArrayList<String> statuses = new ArrayList<>();




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host layout is inflated first and the history screen is swapped into its ViewStub;
        // the ids looked up below exist only after inflate().
        setContentView(R.layout.activity_mainactivity);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_play);
        viewStub.inflate();


        setup_sidemenu();
        tv(R.id.top_txt2).setText("Referral History");

        tv(R.id.cnt1).setText(Html.fromHtml("Date / Time"));
        tv(R.id.cnt2).setText(Html.fromHtml("Referee Name"));

        tv(R.id.cnt3).setVisibility(View.GONE);
        tv(R.id.cnt4).setText(Html.fromHtml("Points"));


        // One Calendar is shared by both pickers, so each dialog opens on the last date picked in
        // either field.
        final Calendar c = Calendar.getInstance();

        final EditText from_txt = findViewById(R.id.from);
        final EditText to_txt = findViewById(R.id.to);

        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {

            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // Calendar.MONTH is zero-based, so a picked month index of 0 prints as "01".
            String myFormat = "dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
            if(print_to==1) {
                from_txt.setText(sdf.format(c.getTime()));
            }
            else {
                to_txt.setText(sdf.format(c.getTime()));
            }
        };

        findViewById(R.id.from).setOnClickListener(view -> {
            print_to=1;
            new DatePickerDialog(History_Referral.this, date, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).
                    show();
        });
        findViewById(R.id.to).setOnClickListener(view -> {
            print_to=2;
            new DatePickerDialog(History_Referral.this, date, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).
                    show();
        });

        findViewById(R.id.search).setOnClickListener(view -> {
            try {

                // Restarts this activity with the converted dates instead of refetching here, so
                // the new instance builds fresh lists; if anything in this block throws, the
                // screen stays as it is.
                Intent myIntent = new Intent(getApplicationContext(), History_Referral.class);
                myIntent.putExtra("from", outdate(from_txt.getText().toString()));
                myIntent.putExtra("to", outdate(to_txt.getText().toString()));
                startActivity(myIntent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }catch (Exception ignored){}
        });


        // Extras are present when the screen is launched by the search button.
        Bundle b = getIntent().getExtras();
        if(b!=null) {
            from= b.getString("from");
            to= b.getString("to");
        }

        // The back callback is registered after the request is queued and replaces the default
        // back action with a move to Home.
        Volley_History();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }


    void Volley_History() {
        // Parameter a is the stored user id, b and c are the from and to dates, appended as they
        // are.
        final String url = getShared(HOST)+"referralHistory.php?a="+getShared("userID")+"&b="+from+"&c="+to ;

        // retries the request on any error
        StringRequest stringRequest = new StringRequest
                (Request.Method.GET, url,
                        this::afterHisVolley,
                        error -> retry(this::Volley_History));
        mRequestQueue.add(stringRequest);

    }
    /**
     * Receives the response body; the label gets the empty-result message before parsing, so it
     * still shows it if parsing fails.
     */
    void afterHisVolley (String response) {
        try {

            final TextView loading = findViewById(R.id.loading);
            final EditText to = findViewById(R.id.to);
            final EditText from = findViewById(R.id.from);

            loading.setText("No Records Found");
            // the server ends the array with a trailing comma
            response = response.substring(0, response.length() - 2)+"]";
            // For a body like "[{...},]" the last two characters ",]" are cut and "]" is added,
            // giving "[{...}]"; a body shorter than two characters throws into the outer catch.
            JsonParser parser = new JsonParser();
            JsonArray Arr = parser.parse(response).getAsJsonArray();
            count = Arr.size();
            for (int i = 0; i < count; i++) {
                JsonObject obj = Arr.get(i).getAsJsonObject();

                dates.add(obj.get("add_date").getAsString());
                times.add(obj.get("add_time").getAsString());
                usernames.add(obj.get("username").getAsString());
                referrals.add(obj.get("referral").getAsString());
                statuses.add(obj.get("status").getAsString());
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout ntcontainer = findViewById(R.id.ntcontainer);

            try {
                if (count == 0) {
                    loading.setText("No Records Found");
                }

                // With count 0 no rows are built and the label keeps its message.
                View[] myView = new View[count];

                // The first record's date fills the To field and the last record's date fills the
                // From field, showing the span of the returned list.
                to.setText(indate(dates.get(0)));
                from.setText(indate(dates.get(count -1)));

                for (int i = 0; i < count; i++) {
                    myView[i] = inflater.inflate(R.layout.row_transaction, null);

                    TextView cnt1 = myView[i].findViewById(R.id.cnt1);
                    TextView cnt2 = myView[i].findViewById(R.id.cnt2);
                    TextView cnt3 = myView[i].findViewById(R.id.cnt3);
                    cnt3.setVisibility(View.GONE);
                    TextView cnt4 = myView[i].findViewById(R.id.cnt4);

                    cnt1.setText(Html.fromHtml(indate(dates.get(i))+"<br><small>"+intime(times.get(i))));
                    cnt2.setText(Html.fromHtml(usernames.get(i)));
                    cnt3.setText(Html.fromHtml(referrals.get(i)));
                    // The column under the Points header shows the referral value; the third
                    // column is hidden.
                    cnt4.setText(Html.fromHtml(referrals.get(i)));

                    ntcontainer.addView(myView[i]);
                    // Hidden as soon as the first row is added.
                    loading.setVisibility(View.GONE);
                }
            }catch (Exception e){ Log.e("ERROR",e.getMessage()); }

        }catch (Exception e){
            // Parse and lookup failures are logged with the top stack frame.
            log("VOLLEY_ERROR","Error :LINE "+e.getStackTrace()[0]+ " : "+e.getMessage());
        }
    }
    void goback(){
        startActivityFade(Home.class);
    }
}
