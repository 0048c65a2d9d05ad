/*
 * Robolectric tests for the history screens. Each list screen's rows are rebuilt from the same
 * server endpoint the test queries, then compared with the text read from the screen's row
 * container. The search, play chart and result chart screens are driven through their date
 * pickers, game spinner and web view. Expected strings come from small formatters that match the
 * screens' date, time and separator style, while shown and texts flatten the views into that same
 * shape. Navigation goes through tap, which drains earlier started intents before clicking, so
 * open and search launch the activity the click just requested.
 */
package com.obsanix.onlyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.History.Histary_Passbook;
import com.obsanix.onlyo.History.History_Add;
import com.obsanix.onlyo.History.History_Bid;
import com.obsanix.onlyo.History.History_Referral;
import com.obsanix.onlyo.History.History_Reward;
import com.obsanix.onlyo.History.History_Win;
import com.obsanix.onlyo.History.History_Withdraw;
import com.obsanix.onlyo.History.Histry_PlayChart;
import com.obsanix.onlyo.History.Histry_ResultChart;
import com.obsanix.onlyo.History.Histry_ResultChart2;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppTestBase {

    /**
     * Computed once when the class loads, so every test in the class compares against the same
     * pair of days.
     */
    static final LocalDate TODAY = LocalDate.now(), YESTERDAY = TODAY.minusDays(1);

    /**
     * One list screen under test: cls is the activity and drawerEntry the Home menu id that opens
     * it, where 0 means launch it directly. call is the endpoint stem, headerDate the JSON key
     * whose change starts a new date header row (null for none), and row renders one JSON row the
     * way shown() reads it, with " | " between views and a newline inside one view.
     */
    record Screen(Class<? extends Activity> cls, int drawerEntry, String call, String headerDate,
            Function<JsonObject, String> row) { }

    @Test
    public void listScreensShowTheUsersRows() {
        signIn();
        // Bid rows with an empty bid_subtype are expected to read Jodi, and passbook rows carry
        // only the time because their date sits in the header row.
        Screen[] screens = {
            new Screen(History_Add.class, R.id.addh, "addHistory", null,
                    o -> at(o, "add_date", "add_time") + " | " + s(o, "addedBy") + " | " + s(o, "add_points")),
            new Screen(History_Bid.class, R.id.bhistory, "playingHistory", null,
                    o -> at(o, "bid_date", "bid_time") + " | " + s(o, "bid_name") + "\n"
                            + (s(o, "bid_subtype").isEmpty() ? "Jodi" : s(o, "bid_subtype"))
                            + " | " + s(o, "number") + " / " + s(o, "amount")),
            new Screen(History_Win.class, R.id.winh, "winHistory", null,
                    o -> at(o, "win_date", "win_time") + " | " + s(o, "bid_name") + " | " + s(o, "bid_number")
                            + " / " + s(o, "bid_amount") + " | " + s(o, "win_amount")),
            new Screen(History_Withdraw.class, R.id.withdrawalh, "withdrawalHistory", null,
                    o -> at(o, "add_date", "add_time") + " | " + s(o, "addedBy") + " | " + s(o, "withdraw_points")),
            new Screen(History_Referral.class, R.id.refferalh, "referralHistory", null,
                    o -> at(o, "add_date", "add_time") + " | " + s(o, "username") + " | " + s(o, "referral")),
            new Screen(History_Reward.class, R.id.rewardh, "rewardsHistory", null,
                    o -> at(o, "rewarddate", "rewardtime") + " | " + s(o, "totbidamt") + " | " + s(o, "rewardAmt")),
            new Screen(Histary_Passbook.class, 0, "passBook", "add_date",
                    o -> s(o, "added_by") + "\n" + time(s(o, "add_time")) + " | " + s(o, "add_points")
                            + " | Balance : " + s(o, "Balance")),
            new Screen(Histry_ResultChart.class, 0, "resultHistory", null,
                    o -> day(s(o, "resultdate")) + " | " + s(o, "GameName") + " | " + s(o, "result")),
        };
        for (Screen screen : screens) {
            List<String> expected = new ArrayList<>();
            String prev = "";
            // The expectation comes from the same endpoint with a=1, so the test follows whatever
            // rows the server holds rather than fixed strings.
            for (JsonObject o : rows(screen.call() + ".php?a=1")) {
                // prev starts empty, so the first row gets a header; rows dated D, D, E give
                // header D, row, row, header E, row.
                if (screen.headerDate() != null && !s(o, screen.headerDate()).equals(prev)) {
                    prev = s(o, screen.headerDate());
                    expected.add(LocalDate.parse(prev).format(DateTimeFormatter.ofPattern("dd MMMM, yyyy", Locale.US)));
                }
                expected.add(screen.row().apply(o));
            }
            // Guards against a vacuous pass when the endpoint returns no rows and the screen is
            // empty too.
            assertFalse(screen.call(), expected.isEmpty());
            // Screens with a drawer entry are reached through Home so the menu wiring is exercised
            // as well; the next assertion checks the click started the intended class.
            Activity list = screen.drawerEntry() == 0 ? launch(screen.cls()) : open(launch(Home.class), screen.drawerEntry());
            assertEquals(screen.cls(), list.getClass());
            // Waits for at least the expected count; the exact comparison after it still fails on
            // extra or misordered rows.
            idleUntil(() -> shown(list).size() >= expected.size());
            assertEquals(screen.call(), expected, shown(list));
        }

        // A failed load is sent again after a pause, three times, then the user is told.
        calls("404");
        launch(Histary_Passbook.class);
        // Each poll advances the main looper one second so the pauses between retries elapse; the
        // loop ends once the network-error toast appears.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "Network Error, Please Try Again".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals("Network Error, Please Try Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchSendsThePickedRangeAndShowsOnlyItsRows() {
        signIn();
        Activity bids = open(launch(Home.class), R.id.bhistory);
        // Four rows before filtering, of which the search below must keep only yesterday's two.
        idleUntil(() -> shown(bids).size() == 4);
        Activity yesterday = search(bids, YESTERDAY, YESTERDAY);
        idleUntil(() -> !shown(yesterday).isEmpty());
        // Both of yesterday's bids share this prefix of date, 10:00 AM time, game and Jodi
        // subtype; only number and amount differ.
        String at = day(YESTERDAY.toString()) + "\n10:00 AM | Morning Star\nJodi | ";
        assertEquals(List.of(at + "34 / 20", at + "12 / 50"), shown(yesterday));

        // A two-day range with no bids: the loading view stays visible with the empty-result text
        // and no rows are added.
        LocalDate past = LocalDate.of(2001, 1, 1);
        Activity none = search(yesterday, past, past.plusDays(1));
        TextView loading = none.findViewById(R.id.loading);
        idleUntil(() -> loading.getText().toString().equals("No Records Found"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(shown(none).isEmpty());
    }

    @Test
    public void playChartAddsUpTheSelectedGamesBids() {
        signIn();
        // Places today's bids on game 1 through the API. The jodi call sends numbers 12, 17, 12
        // with amounts 30, 5, 10, and the harup call sends numbers 1 and 5 with 15 and 25, each
        // list space-separated.
        api("makeBidNew.php?a=1&b=1&c=jodi&d=&e=12%2017%2012&f=30%205%2010&g=&h=&a_p=" + PASSWORD);
        api("makeBidNew2.php?a=1&b=1&c=harup&d=Andar%20Bahar&e=1%205&f=15%2025&g=&h=&a_p=" + PASSWORD);
        Activity today = launch(Histry_PlayChart.class);
        // Before any search, both date fields default to today in dd-MM-yyyy form.
        assertEquals(day(TODAY.toString()), text(today, R.id.from));
        assertEquals(day(TODAY.toString()), text(today, R.id.to));
        Activity chart = search(today, YESTERDAY, TODAY);
        // 155 is the grand total once yesterday's bids are included: jodi 90 + 5 + 20 = 115, where
        // 90 on 12 is 50 from yesterday plus 30 and 10 today, and harup 15 + 25 = 40.
        idleUntil(() -> text(chart, R.id.tp).equals("155"));
        assertChart(chart, "90 5 20", "95 20", "15 15", "25 25", "115 40 155");

        Spinner games = chart.findViewById(R.id.placename);
        // Choosing the second game recomputes the chart for it alone; idling lets the selection
        // listener run before cells are read.
        games.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Night King", games.getSelectedItem());
        // The bids above went to game 1, so this game's 12, 17 and 34 cells read zero and the
        // totals come from its own bids only.
        assertChart(chart, "0 0 0", "0 0", "0 20", "0 0", "10 20 30");
        // Row 4 of the grid holds this game's jodi bid: the cell and the row total are both 10,
        // while a4 reads 20.
        assertEquals("10 10 20", cell(chart, 4, R.id.c2) + " " + cell(chart, 4, R.id.l2) + " " + text(chart, R.id.a4));
    }

    @Test
    public void resultChartLoadsTheServersPage() {
        signIn();
        Histry_ResultChart2 results = open(launch(Home.class), R.id.nav4);
        WebView page = results.findViewById(R.id.qrpage);
        // The result chart is a web page: the view must load the host string resource followed by
        // result_chart.php.
        String url = RuntimeEnvironment.getApplication().getString(R.string.host) + "result_chart.php";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // onPageFinished is invoked by hand because Robolectric does not load pages; the screen
        // must hide its progress bar in response.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(View.GONE, results.findViewById(R.id.progressbar).getVisibility());
        boolean[] answered = new boolean[1];
        // The JsResult receiver sets the flag when the chrome client confirms or cancels the
        // alert, showing the screen completes it instead of leaving the page waiting.
        shadowOf(page).getWebChromeClient().onJsAlert(page, url, "Updated", new JsResult(alert -> answered[0] = true));
        assertTrue(answered[0]);
    }

    /** Cells 12 17 34, row totals 1 3, House 1 and sum, End 5 and sum, then tj th tp. */
    private static void assertChart(Activity chart, String jodi, String rows, String house, String end, String totals) {
        assertEquals(jodi, cell(chart, 1, R.id.c2) + " " + cell(chart, 1, R.id.c7) + " " + cell(chart, 3, R.id.c4));
        assertEquals(rows, cell(chart, 1, R.id.l2) + " " + cell(chart, 3, R.id.l2));
        assertEquals(house, text(chart, R.id.a1) + " " + text(chart, R.id.a10));
        assertEquals(end, text(chart, R.id.b5) + " " + text(chart, R.id.b10));
        assertEquals(totals, text(chart, R.id.tj) + " " + text(chart, R.id.th) + " " + text(chart, R.id.tp));
    }

    private static String cell(Activity chart, int row, int id) {
        // Child number row of the jodi grid, then the view with id inside it; a missing view or a
        // non-TextView throws and fails the test.
        ViewGroup grid = chart.findViewById(R.id.jodiinflator);
        return ((TextView) grid.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Picks from and to in the screen's date pickers, taps Search and opens the screen it starts. */
    private static Activity search(Activity screen, LocalDate from, LocalDate to) {
        pick(screen, R.id.from, from);
        pick(screen, R.id.to, to);
        Intent again = tap(screen, R.id.search);
        // Search restarts the same screen with from and to as yyyy-MM-dd extras, the form
        // LocalDate.toString produces.
        assertEquals(screen.getClass().getName(), again.getComponent().getClassName());
        assertEquals(from.toString(), again.getStringExtra("from"));
        assertEquals(to.toString(), again.getStringExtra("to"));
        return launch(screen.getClass(), again);
    }

    private static void pick(Activity screen, int field, LocalDate date) {
        click(screen, field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so March is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date-set listener so the field shows the pick before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tap(Activity from, int id) {
        // Drains intents started earlier, so nextStarted below returns the one this click caused.
        while (shadowOf(from).getNextStartedActivity() != null) { }
        click(from, id);
        return nextStarted(from);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from, int id) {
        Intent next = tap(from, id);
        try {
            return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Each row of the list as the texts of its visible views. */
    private static List<String> shown(Activity list) {
        ViewGroup rows = list.findViewById(R.id.ntcontainer);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(texts(rows.getChildAt(i)));
        }
        return shown;
    }

    private static String texts(View view) {
        // Hidden views, GONE or INVISIBLE, contribute nothing. A TextView gives its text, and any
        // other view is treated as a ViewGroup whose non-empty child texts are joined with " | ",
        // so children a, hidden b and c read "a | c".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringJoiner texts = new StringJoiner(" | ");
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts.toString();
    }

    private static List<JsonObject> rows(String call) {
        String list = api(call);
        List<JsonObject> rows = new ArrayList<>();
        // The response is not parsed as-is: its last two characters are dropped and "]" appended
        // before it is read as a JSON array of row objects.
        for (JsonElement row : JsonParser.parseString(list.substring(0, list.length() - 2) + "]").getAsJsonArray()) {
            rows.add(row.getAsJsonObject());
        }
        return rows;
    }

    private static String s(JsonObject row, String key) {
        // A missing key makes get return null and the call throws, failing the test.
        return row.get(key).getAsString();
    }

    private static String at(JsonObject row, String date, String time) {
        return day(s(row, date)) + "\n" + time(s(row, time));
    }

    private static String day(String date) {
        // Takes a yyyy-MM-dd date and gives dd-MM-yyyy, the form the screens show.
        return LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    private static String time(String time) {
        // Locale.US keeps the AM/PM marker fixed whatever the default locale, so 22:05 becomes
        // 10:05 PM.
        return LocalTime.parse(time).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
    }
}
