/*
 * Shows the passbook for the stored userID over a date range: it fetches entries from the server,
 * parses them into parallel lists, and inflates one row per entry, adding a date heading wherever
 * the date changes. Both date fields share one picker listener. The shared print_to field decides
 * which field that listener fills. The search button restarts this activity with the chosen range
 * passed as extras, and onCreate reads them into from and to before Volley_Passbook builds its
 * URL. The five lists stay index-aligned, so entry i is read from position i of each.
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

public class Histary_Passbook extends MainActivity {
    /**
     * count holds the number of parsed entries and also sizes the View array. print_to is 1 while
     * the from picker is open and 2 for the to picker.
     */
    int count,print_to=1;
    /**
     * These stay empty until a search passes a range back in, so the first load sends blank b and
     * c parameters.
     */
    String from="",to="";

    /**
     * These parallel lists are filled together in the response handler, so index i in each
     * describes the same entry. They are only appended to and never cleared.
     */
    ArrayList<String> dates=new ArrayList<>();
    ArrayList<String> times=new ArrayList<>();
    ArrayList<String> points=new ArrayList<>();
    ArrayList<String> balances=new ArrayList<>();
    ArrayList<String> addedBy=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayoutResource has to come before inflate, because inflate replaces the stub with
        // whichever layout is set at that moment.
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_play);
        viewStub.inflate();

        setup_sidemenu();
        tv(R.id.top_txt2).setText("Passbook");
        // The other history screens relabel the heading columns, but this screen hides the heading
        // strip entirely.
        findViewById(R.id.headingplate).setVisibility(View.GONE);

        // One Calendar serves both pickers, so each dialog opens on the last date picked in either
        // field, or on today if nothing has been picked yet.
        final Calendar myCalendar = Calendar.getInstance();
        final EditText edittext_from = findViewById(R.id.from);
        final EditText edittext_to = findViewById(R.id.to);
        // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged and the
        // formatter prints it plus one. Locale.US keeps the digits ASCII whatever the device
        // locale is.
        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String myFormat = "dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

            // print_to is set by the field's click handler just before its dialog opens, so the
            // picked date goes back to the field that was tapped.
            if(print_to==1)
                edittext_from.setText(sdf.format(myCalendar.getTime()));
            else
                edittext_to.setText(sdf.format(myCalendar.getTime()));
        };

        // The from field sets print_to to 1 and then opens a picker on the current myCalendar
        // date.
        findViewById(R.id.from).setOnClickListener(v -> {
            print_to=1;
            new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        findViewById(R.id.to).setOnClickListener(v -> {
            print_to=2;
            new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        // A search starts a fresh copy of this activity with both field values passed through
        // outdate as the from and to extras. finish removes the current copy, so back does not
        // return to the old results.
        findViewById(R.id.search).setOnClickListener(v -> {
            // Any exception thrown while building or starting the intent is swallowed, and the
            // current screen stays as it is.
            try {
                Intent passbook = new Intent(getApplicationContext(), Histary_Passbook.class);
                passbook.putExtra("from", outdate(edittext_from.getText().toString()));
                passbook.putExtra("to", outdate(edittext_to.getText().toString()));
                startActivity(passbook);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception ignored) {
            }
        });

        // After a search the extras carry the range. On first launch there are no extras, so from
        // and to keep their empty defaults.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            from = bundle.getString("from");
            to = bundle.getString("to");
        }

        // This must run after from and to are read, because the URL is built from them at call
        // time.
        Volley_Passbook();

        // Back opens Home through goback rather than using the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
    }

    /**
     * Loads the entries for the current range and builds the rows. A network error sends the same
     * request again after a pause, three times at most (retry).
     */
    void Volley_Passbook() {
        // The query is plain concatenation: a is the stored userID, and b and c are the range
        // taken from the extras, with none of them URL-encoded.
        String url = getShared(HOST) + "passBook.php?a=" + getShared("userID") + "&b=" + from + "&c=" + to;
        StringRequest passbookRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try{
                        TextView loading = findViewById(R.id.loading);
                        EditText edittext_from = findViewById(R.id.from);
                        EditText edittext_to = findViewById(R.id.to);

                        // The message is set before parsing, so it remains if parsing fails or no
                        // row is ever added.
                        loading.setText("No Records Found");

                        // Replace the last two characters of the response with a closing bracket
                        response = response.substring(0, response.length() - 2);
                        // For a body of length 10, the first 8 characters are kept and ] is
                        // appended, giving 9. A body shorter than 2 characters makes substring
                        // throw, and the outer catch logs that.
                        response += "]";

                        JsonParser parser = new JsonParser();
                        JsonArray json = parser.parse(response).getAsJsonArray();

                        // count is the array length. It drives both the copy loop and the row
                        // loop.
                        count = json.size();
                        for (int i = 0; i < count; i++) {
                            JsonObject jsonObject = json.get(i).getAsJsonObject();
                            // An absent key returns null and throws, and a JSON null throws in
                            // getAsString. Either one ends the handler in the outer catch, so no
                            // rows are shown even for valid earlier entries.
                            dates.add(jsonObject.get("add_date").getAsString());
                            times.add(jsonObject.get("add_time").getAsString());
                            points.add(jsonObject.get("add_points").getAsString());
                            balances.add(jsonObject.get("Balance").getAsString());
                            addedBy.add(jsonObject.get("added_by").getAsString());
                        }

                        // prev_date starts as "0", so the first entry always opens a date heading.
                        String prev_date="0";
                        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout container = findViewById(R.id.ntcontainer);
                        try {
                            View[] v = new View[count];

                            // With no entries, dates.get(0) on the next line throws. The inner
                            // catch logs it, no rows are added, and the loading view keeps the
                            // message.
                            if(count==0){
                                loading.setText("No Records Found");
                            }

                            // The first entry fills the to field and the last fills from, so the
                            // fields show the returned span when entries arrive newest first.
                            edittext_to.setText(indate(dates.get(0)));
                            edittext_from.setText(indate(dates.get(count-1)));
                            for (int i = 0; i < count; i++) {
                                // A heading is added only when the date differs from the previous
                                // entry. For example, dates A, A, B give heading A, two rows,
                                // heading B, one row. Equal dates that are not adjacent get
                                // separate headings.
                                if (!prev_date.equals(dates.get(i))){
                                    prev_date = dates.get(i);
                                    v[0] = li.inflate(R.layout.row_date, null);
                                    TextView date = v[0].findViewById(R.id.date);
                                    date.setText(Html.fromHtml(inmonthdate(dates.get(i))));
                                    container.addView(v[0]);
                                }

                                // Each row is inflated without a parent and appended to
                                // ntcontainer in list order.
                                v[i] = li.inflate(R.layout.row_passbook, null);
                                TextView cnt1 = v[i].findViewById(R.id.cnt1);
                                TextView cnt2 = v[i].findViewById(R.id.cnt2);
                                TextView bal = v[i].findViewById(R.id.bal);


                                // Any <br> in added_by becomes a space, and the formatted time
                                // follows on a smaller second line.
                                cnt1.setText(Html.fromHtml(addedBy.get(i).replace("<br>"," ")+"<br></font><small>"+intime(times.get(i))));
                                cnt2.setText(Html.fromHtml(points.get(i)));

                                bal.setText(Html.fromHtml("Balance : <b>" + balances.get(i)));
                                container.addView(v[i]);
                                // The loading view is hidden once the first row is added. Later
                                // iterations repeat the call with no further effect.
                                loading.setVisibility(View.GONE);
                            }
                        }catch (Throwable ex){
                            // Any failure while building rows, including the empty case, is only
                            // logged. Rows added before the failure stay on screen.
                            Log.e("ERROR", "LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
                        }
                    }catch (Exception ex){
                        // Parse failures are logged through log and are not retried. Only the
                        // error listener below triggers retry.
                        log("VOLLEY_ERROR", "Error :LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
                    }
                   },
                error -> retry(this::Volley_Passbook));

        // Volley runs the request asynchronously and delivers the response on the main thread
        // after onCreate has returned.
        mRequestQueue.add(passbookRequest);
    }

    /**
     * goback is reached from the back callback registered in onCreate.
     */
    void goback() {
        startActivityFade(Home.class);
    }
}
