/*
 * Shows a bid chart for one user over a date range: the sums bet on each two-digit number 00 to
 * 99, on each leading digit, on each House and End digit, and overall, for the game picked in the
 * spinner. onCreate builds the grid, reads the range from the launching intent and calls
 * Volley_History. Its response queues Volley_Games and fills five parallel lists, one entry per
 * bid. Volley_Games fills the spinner, and fill_chart then redraws every cell from those lists for
 * the game in place_to_view. A search restarts this activity with the new range instead of
 * fetching again in place, so each instance fills the lists from one successful response.
 */
package com.obsanix.onlyo.History;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class Histry_PlayChart extends MainActivity {
    /**
     * Which date field the shared date listener writes: 1 for from, anything else for to. Each
     * field's click handler sets it just before opening the picker.
     */
    int print_to = 1;
    ProgressDialog progressDialog;
    Spinner place_name;
    String from = "", to = "";
    /**
     * Cell views indexed by two-digit value: the header and count cell for 37 sit at index 37, in
     * row 3.
     */
    TextView[] jodihds = new TextView[100];
    TextView[] jodicnts = new TextView[100];
    /**
     * Indexes 0 to 9 hold the per-digit cells for House (a) and End (b) bids, and index 10 holds
     * that side's total.
     */
    TextView[] harup_a_cnts = new TextView[11];
    TextView[] harup_b_cnts = new TextView[11];
    /**
     * Running sums kept in step with the view arrays: jodi_total by full number, jodis_total by
     * leading digit, and harupa_total and harupb_total by digit with index 10 as their sum.
     * fill_chart zeroes all four before each redraw.
     */
    int[] jodi_total = new int[100];
    int[] jodis_total = new int[10];
    int[] harupa_total = new int[11];
    int[] harupb_total = new int[11];
    /**
     * Per-row label views: l1 shows the row digit, and l2 shows the sum of plain jodi bids whose
     * number starts with that digit.
     */
    TextView[] l1 = new TextView[10], l2 = new TextView[10];
    /**
     * place_to_view is the game whose bids fill_chart counts; allplaces gathers the game names,
     * each followed by a semicolon, for the spinner.
     */
    String place_to_view = "", allplaces = "";
    /**
     * Parallel lists with one entry per bid from the history response, kept at the same index;
     * fill_chart reads them side by side.
     */
    ArrayList<String> placeNames = new ArrayList<>();
    ArrayList<String> bidTypes = new ArrayList<>();
    ArrayList<String> bidSubtypes = new ArrayList<>();
    ArrayList<String> numbers = new ArrayList<>();
    ArrayList<String> amounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_playchart);
        viewStub.inflate();
        setup_sidemenu();
        tv(R.id.top_txt2).setText("Bid Chart");

        // The dialog can be cancelled by the user; it is dismissed when the games response arrives
        // and again at each fill_chart.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Fetching Data...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        harup_a_cnts[0] = findViewById(R.id.a0);
        harup_a_cnts[1] = findViewById(R.id.a1);
        harup_a_cnts[2] = findViewById(R.id.a2);
        harup_a_cnts[3] = findViewById(R.id.a3);
        harup_a_cnts[4] = findViewById(R.id.a4);
        harup_a_cnts[5] = findViewById(R.id.a5);
        harup_a_cnts[6] = findViewById(R.id.a6);
        harup_a_cnts[7] = findViewById(R.id.a7);
        harup_a_cnts[8] = findViewById(R.id.a8);
        harup_a_cnts[9] = findViewById(R.id.a9);
        harup_a_cnts[10] = findViewById(R.id.a10);
        harup_b_cnts[0] = findViewById(R.id.b0);
        harup_b_cnts[1] = findViewById(R.id.b1);
        harup_b_cnts[2] = findViewById(R.id.b2);
        harup_b_cnts[3] = findViewById(R.id.b3);
        harup_b_cnts[4] = findViewById(R.id.b4);
        harup_b_cnts[5] = findViewById(R.id.b5);
        harup_b_cnts[6] = findViewById(R.id.b6);
        harup_b_cnts[7] = findViewById(R.id.b7);
        harup_b_cnts[8] = findViewById(R.id.b8);
        harup_b_cnts[9] = findViewById(R.id.b9);
        harup_b_cnts[10] = findViewById(R.id.b10);

        // One calendar is shared by both pickers, so each picker opens on the last date chosen in
        // either field.
        Calendar myCalendar = Calendar.getInstance();
        EditText fromtxt = findViewById(R.id.from),
                 totxt = findViewById(R.id.to);
        place_name = findViewById(R.id.placename);

        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            if (print_to == 1) {
                fromtxt.setText(sdf.format(myCalendar.getTime()));
            } else {
                totxt.setText(sdf.format(myCalendar.getTime()));
            }
        };
        findViewById(R.id.from).setOnClickListener(view -> {
            print_to = 1;
            new DatePickerDialog(Histry_PlayChart.this, date, myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        findViewById(R.id.to).setOnClickListener(view -> {
            print_to = 2;
            new DatePickerDialog(Histry_PlayChart.this, date, myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        // Search starts a fresh copy of this activity with the converted range as extras and
        // finishes this one, so the grid, lists and sums all start empty for the new range. Any
        // exception from the conversion or the start is swallowed.
        findViewById(R.id.search).setOnClickListener(view -> {
            try{
                Intent nextActivity = new Intent(getApplicationContext(), Histry_PlayChart.class);
                nextActivity.putExtra("from", outdate(fromtxt.getText().toString()));
                nextActivity.putExtra("to", outdate(totxt.getText().toString()));
                startActivity(nextActivity);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception ignored) {}
        });

        // With extras the range comes from the previous search; without them both ends come from
        // genDate with the yyyy-MM-dd pattern. Either way from and to go into the history URL, and
        // indate fills the visible fields.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            from = extras.getString("from");
            to = extras.getString("to");
            fromtxt.setText(indate(from));
            totxt.setText(indate(to));
        } else {
            from = genDate("yyyy-MM-dd");
            to = genDate("yyyy-MM-dd");
            fromtxt.setText(indate(from));
            totxt.setText(indate(to));
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = findViewById(R.id.jodiinflator);

        // Builds ten rows, one per leading digit i, each with a digit label, a row total and ten
        // header and count cells.
        for(int i=0; i<10; i++){
            View view3 = inflater.inflate(R.layout.row_bidchart, null);
            l1[i] = view3.findViewById(R.id.l1);
            l1[i].setText(i+"");

            l2[i] = view3.findViewById(R.id.l2);

            // i+"0" parses to the two-digit index: for i = 3 it is "30", index 30; for i = 0 it is
            // "00", index 0. So row i owns indexes i*10 to i*10+9.
            jodihds[Integer.parseInt(i+"0")] = view3.findViewById(R.id.h0);
            jodihds[Integer.parseInt(i+"0")].setText(i+"0");
            jodihds[Integer.parseInt(i+"1")] = view3.findViewById(R.id.h1);
            jodihds[Integer.parseInt(i+"1")].setText(i+"1");
            jodihds[Integer.parseInt(i+"2")] = view3.findViewById(R.id.h2);
            jodihds[Integer.parseInt(i+"2")].setText(i+"2");
            jodihds[Integer.parseInt(i+"3")] = view3.findViewById(R.id.h3);
            jodihds[Integer.parseInt(i+"3")].setText(i+"3");
            jodihds[Integer.parseInt(i+"4")] = view3.findViewById(R.id.h4);
            jodihds[Integer.parseInt(i+"4")].setText(i+"4");
            jodihds[Integer.parseInt(i+"5")] = view3.findViewById(R.id.h5);
            jodihds[Integer.parseInt(i+"5")].setText(i+"5");
            jodihds[Integer.parseInt(i+"6")] = view3.findViewById(R.id.h6);
            jodihds[Integer.parseInt(i+"6")].setText(i+"6");
            jodihds[Integer.parseInt(i+"7")] = view3.findViewById(R.id.h7);
            jodihds[Integer.parseInt(i+"7")].setText(i+"7");
            jodihds[Integer.parseInt(i+"8")] = view3.findViewById(R.id.h8);
            jodihds[Integer.parseInt(i+"8")].setText(i+"8");
            jodihds[Integer.parseInt(i+"9")] = view3.findViewById(R.id.h9);
            jodihds[Integer.parseInt(i+"9")].setText(i+"9");

            jodicnts[Integer.parseInt(i+"0")] = view3.findViewById(R.id.c0);
            jodicnts[Integer.parseInt(i+"1")] = view3.findViewById(R.id.c1);
            jodicnts[Integer.parseInt(i+"2")] = view3.findViewById(R.id.c2);
            jodicnts[Integer.parseInt(i+"3")] = view3.findViewById(R.id.c3);
            jodicnts[Integer.parseInt(i+"4")] = view3.findViewById(R.id.c4);
            jodicnts[Integer.parseInt(i+"5")] = view3.findViewById(R.id.c5);
            jodicnts[Integer.parseInt(i+"6")] = view3.findViewById(R.id.c6);
            jodicnts[Integer.parseInt(i+"7")] = view3.findViewById(R.id.c7);
            jodicnts[Integer.parseInt(i+"8")] = view3.findViewById(R.id.c8);
            jodicnts[Integer.parseInt(i+"9")] = view3.findViewById(R.id.c9);

            ll.addView(view3);
        }
        // The grid is built before the fetch, since fill_chart writes into every cell.
        Volley_History();

        // Back opens Home through goback instead of just closing this screen.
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
     * Loads the game names into the spinner, then draws the chart for the first game. A network
     * error sends the same request again, three times at most (retry).
     */
    void Volley_Games(){
        // The game list comes from the same host as the history request.
        String url = getShared(HOST)+"games.php";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
            try {
                progressDialog.dismiss();
                // Replace the last two characters of the response with a closing bracket before parsing
                String json = response.substring(0, response.length()-2);
                json = json + "]";

                JsonParser parser = new JsonParser();
                JsonArray jsonArray = parser.parse(json).getAsJsonArray();
                for (int j = 0; j < jsonArray.size(); j++) {
                    JsonObject jsonObject = jsonArray.get(j).getAsJsonObject();
                    // place_to_view is reset to the first game's name on each pass, so it ends as
                    // the first entry, matching spinner position 0.
                    allplaces += jsonObject.get("GameName").getAsString()+";";
                    place_to_view = jsonArray.get(0).getAsJsonObject().get("GameName").getAsString();
                }
                String[] spin = allplaces.split(";");
                ArrayAdapter<String> adapterspinn = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, spin);
                place_name.setAdapter(adapterspinn);
                place_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing a game recounts from the bid lists already held; no new request
                        // is made.
                        place_to_view = spin[position];
                        tv(R.id.total_place).setText("Total");
                        fill_chart();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {}
                });
                // Draws the chart for the first game straight away.
                fill_chart();
            } catch (Exception e) {log("VOLLEY_ERROR", "Error :LINE "+ e.getStackTrace()[0] + " : " + e.getMessage());}
        }, error -> {
            retry(this::Volley_Games);
        });
        mRequestQueue.add(stringRequest);
    }

    /**
     * Fetches the user's bids between from and to and appends each to the five parallel lists. A
     * network error hands this method to retry for another attempt.
     */
    void Volley_History(){
        String url = getShared(HOST)+"playHistory2.php?a="+getShared("userID")+
                "&b="+from+"&c="+to;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
            try {
                // The games request is queued before the bids are parsed, but Volley delivers
                // responses on the main thread, so its callback and the fill_chart it calls run
                // only after this loop has filled the lists.
                Volley_Games();
                // Same trim as the games response; a parse error or a missing key is logged and
                // leaves the lists as far as they were filled.
                String json = response.substring(0, response.length()-2);
                json = json + "]";

                JsonParser parser = new JsonParser();
                JsonArray jsonArray = parser.parse(json).getAsJsonArray();
                for (int j = 0; j < jsonArray.size(); j++) {
                    JsonObject jsonObject = jsonArray.get(j).getAsJsonObject();
                    placeNames.add(jsonObject.get("bid_name").getAsString());
                    bidTypes.add(jsonObject.get("bid_type").getAsString());
                    bidSubtypes.add(jsonObject.get("bid_subtype").getAsString());
                    numbers.add(jsonObject.get("number").getAsString());
                    amounts.add(jsonObject.get("amount").getAsString());
                }
            } catch (Exception e) {log("VOLLEY_ERROR", "Error :LINE "+ e.getStackTrace()[0] + " : " + e.getMessage());}
        }, error -> {
            retry(this::Volley_History);
        });
        mRequestQueue.add(stringRequest);
    }

    /**
     * Redraws the chart for place_to_view from the bid lists: clears sums and cells, then adds
     * each matching bid into its cells. Bids of other games, other types or any other jodi subtype
     * are skipped.
     */
    void fill_chart(){
        progressDialog.dismiss();
        Arrays.fill(jodi_total, 0);
        Arrays.fill(jodis_total, 0);
        Arrays.fill(harupa_total, 0);
        Arrays.fill(harupb_total, 0);

        // Every cell is reset to 0 because only cells that get a bid are rewritten below; without
        // this, switching games would leave the previous game's figures.
        for(int i=0; i<100; i++)
            jodicnts[i].setText("0");
        for(int i=0; i<11; i++){
            harup_a_cnts[i].setText("0");
            harup_b_cnts[i].setText("0");
        }
        for(int i=0; i<10; i++)
            l2[i].setText("0");

        // tj sums plain jodi bids and th sums House and End bids; the tp label shows both
        // together.
        int tj = 0, th = 0;
        for(int i=0; i<bidTypes.size(); i++){
            String bid_type = bidTypes.get(i),
                   bid_subtype = bidSubtypes.get(i),
                   bid_name = placeNames.get(i),
                   number = numbers.get(i),
                   amount = amounts.get(i);
            if(place_to_view.equals(bid_name)){
                // Plain jodi bid, e.g. number "37", amount "50": jodi_total[37] and tj gain 50,
                // cell 37 shows 50 in bold red, and the loop below adds 50 to row 3's l2 total. A
                // number that does not parse, or parses outside 0 to 99, throws and is skipped by
                // the empty catch.
                if(bid_type.equals("jodi") && bid_subtype.equals("")) {
                    try {
                        jodi_total[Integer.parseInt(number)] += Integer.parseInt(amount);
                        tj += Integer.parseInt(amount);
                        jodicnts[Integer.parseInt(number)].setText(Html.fromHtml("<b><font color=#e10000>" +
                                jodi_total[Integer.parseInt(number)]));
                    } catch (Exception ignored) {}
                    // The row total matches by text, checking the number's first character against
                    // each digit 0 to 9. It has its own try, so it still runs when the cell update
                    // above failed.
                    for(int j=0; j<10; j++){
                        try {
                            if(number.startsWith(j+"")){
                                jodis_total[j] += Integer.parseInt(amount);
                                l2[j].setText(Html.fromHtml("<b><font color=#e10000>" + jodis_total[j]));
                            }
                        } catch (Exception ignored) {}
                    }
                } else
                if(bid_type.equals("jodi") && bid_subtype.equals("House")){
                    try {
                        // House uses the first character: "37" gives 3, and the amount goes to
                        // digit cell 3 and to the side total at index 10. An empty number or a
                        // non-digit first character throws, and the bid is skipped.
                        int digit = Integer.parseInt(number.substring(0, 1));
                        harupa_total[digit] += Integer.parseInt(amount);
                        th += Integer.parseInt(amount);
                        harupa_total[10] += Integer.parseInt(amount);
                        harup_a_cnts[digit].setText(Html.fromHtml("<b><font color=#e10000>"
                                +harupa_total[digit]));
                        harup_a_cnts[10].setText(Html.fromHtml("<b><font color=#e10000>"+harupa_total[10]));
                    } catch (Exception ignored) {}
                } else
                if(bid_type.equals("jodi") && bid_subtype.equals("End")){
                    // End uses the last digit: "5" → 5, "37" → 7.
                    try {
                        int digit = Integer.parseInt(number.substring(number.length() - 1));
                        harupb_total[digit] += Integer.parseInt(amount);
                        th += Integer.parseInt(amount);
                        harupb_total[10] += Integer.parseInt(amount);
                        harup_b_cnts[digit].setText(Html.fromHtml("<b><font color=#e10000>"+
                                harupb_total[digit]));
                        harup_b_cnts[10].setText(Html.fromHtml("<b><font color=#e10000>"+harupb_total[10]));
                    } catch (Exception ignored) {}
                }
            }
            // The three totals are rewritten after every bid in the list, matching or not, so once
            // the loop ends they show the sums over the whole list.
            tv(R.id.tj).setText(tj+"");
            tv(R.id.th).setText(th+"");
            tv(R.id.tp).setText(tj+th+"");
        }
    }

    void goback(){
        startActivityFade(Home.class);
    }
}
