/*
 * Drives the two game screens, Game_Guti and Game_Harup, and the Game_Choice screen that opens
 * them, under Robolectric against the local OnlyoServer. openChoice signs in, opens Home and taps
 * the "Morning Star" row. play opens a game from that intent while holding the server's lock, and
 * guti also waits out Game_Guti's auto-fill snackbar, recording its text in autoFilled. Tests fill
 * amount boxes, check totals, summaries and refusal messages, then confirm through findBids,
 * playHistory2 and findBalance what was placed or removed; the seeded balance of 1000 drops by
 * each amount placed. clockAt changes the JVM's default time zone, and the countdown test restores
 * it in finally.
 */
package com.obsanix.onlyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obsanix.onlyo.Game.Game_Choice;
import com.obsanix.onlyo.Game.Game_Guti;
import com.obsanix.onlyo.Game.Game_Harup;
import com.obsanix.onlyo.Point.Point_1;
import com.obsanix.onlyo.Screen.Screen_Bid;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends AppTestBase {

    /**
     * Each child row of jodiinflator holds five boxes with these ids, in this order.
     */
    private static final int[] BOX = {R.id.e0, R.id.e1, R.id.e2, R.id.e3, R.id.e4};

    /**
     * Set by guti() to the auto-fill snackbar's text, and checked by
     * gutiAutoFillsYesterdaysAmounts.
     */
    private String autoFilled;

    @Test
    public void choiceShowsGameAndTimeLeftAndOpensBothGamesAndHome() {
        Intent choice = openChoice();
        Game_Choice screen = launch(Game_Choice.class, choice);
        idle(200);
        assertEquals("MORNING STAR", text(screen, R.id.top_txt2));
        // The pattern accepts any remaining time from 02:50:00 to 02:59:59, so the check does not
        // depend on the exact second.
        assertTrue(text(screen, R.id.closes), text(screen, R.id.closes).matches("Ends in : 02:5\\d:\\d\\d"));
        guti(choice);
        play(choice, R.id.play2, Game_Harup.class);
        screen.getOnBackPressedDispatcher().onBackPressed();
        // Back on Game_Choice leads to Home, and started skips any other start queued before it.
        started(screen, Home.class);

        // A game that starts at 09:00 and ends at 01:00 AM runs past midnight.
        TimeZone zone = TimeZone.getDefault();
        try {
            // The screens take the game's start and end times from these shared keys, so writing
            // them here overrides the server's values.
            MainActivity.putShared("PlayEndTime", "01:00 AM");
            MainActivity.putShared("endt", "01:00:00");
            MainActivity.putShared("startt", "09:00:00");
            // At 11:xx it has about 13 hours left: each screen counts down to the end and stays.
            clockAt(11);
            for (Class<? extends Activity> cls : List.of(Game_Choice.class, Game_Guti.class, Game_Harup.class)) {
                // Each screen is built from the same choice intent and given window focus, as
                // play() does.
                Activity open = Robolectric.buildActivity(cls, choice).setup().windowFocusChanged(true).get();
                idle(1000);
                assertFalse(cls.getSimpleName(), open.isFinishing());
                assertTrue(text(open, R.id.closes), text(open, R.id.closes).matches("(Ends in : )?1[23]:\\d\\d:\\d\\d"));
            }
            // At 02:xx it has closed: each screen goes back, and its timer stops.
            clockAt(2);
            // Each pass writes a new balance after the screen has finished; the shown value must
            // not pick it up within 2 s, so its refresh has stopped.
            int balance = 5;
            for (Class<? extends Activity> cls : List.of(Game_Choice.class, Game_Guti.class, Game_Harup.class)) {
                Activity closed = Robolectric.buildActivity(cls, choice).setup().windowFocusChanged(true).get();
                idle(1000);
                assertTrue(cls.getSimpleName(), closed.isFinishing());
                MainActivity.putShared("Balance", "" + ++balance);
                idle(2000);
                assertNotEquals(cls.getSimpleName(), "\u20B9" + balance, text(closed, R.id.balance));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void gutiTotalsTwoNumbersAndPlacesBoth() {
        Game_Guti guti = guti(openChoice());
        clear(guti);
        box(guti, 5).setText("10");
        box(guti, 7).setText("25");
        idle(1000);
        // 10 + 25 = 35.
        assertEquals("35", text(guti, R.id.total));
        // Both failures happen first, so the real submit below also checks that Submit still works
        // afterwards.
        bidsFailThenSubmitAgain(guti);
        click(guti, R.id.submit);
        started(guti, Screen_Bid.class);
        String bids = api("findBids.php?a=1&b=1");
        assertTrue(bids, bids.contains("\"number\":\"05\",\"amount\":\"10\"")
                && bids.contains("\"number\":\"07\",\"amount\":\"25\""));
        // 1000 - 35 = 965.
        assertEquals("{\"Balance\":\"965\"}", api("findBalance.php?a=1"));
    }

    @Test
    public void gutiRefusesUnderMinimumNoAmountAndOverBalance() {
        Game_Guti guti = guti(openChoice());
        clear(guti);
        box(guti, 5).setText("5");
        click(guti, R.id.submit);
        // The minimum is the minBidAmount "10" the splash stored; the message names the box with
        // two digits.
        assertEquals("Minimum Bid Amount Should be 10 at 05", ShadowToast.getTextOfLatestToast());
        clear(guti);
        click(guti, R.id.submit);
        assertEquals("No Numbers are Selected", ShadowToast.getTextOfLatestToast());
        box(guti, 5).setText("2000");
        click(guti, R.id.submit);
        // 2000 is over the balance of 1000, so a dialog offers a recharge and nothing is placed.
        assertEquals("Insufficient Funds", dialogTitle());
        assertEquals("[]", api("findBids.php?a=1&b=1"));
        confirm("Recharge");
        started(guti, Point_1.class);
    }

    @Test
    public void harupSummarisesAndarAndBaharAndPlacesThem() {
        Game_Harup harup = play(openChoice(), R.id.play2, Game_Harup.class);
        type(harup, R.id.ha3, "5");
        click(harup, R.id.submit);
        // One box under the minimum is enough to reject the whole submission.
        assertEquals("Minimum Bid Amount Should be 10 at all of the boxes", ShadowToast.getTextOfLatestToast());
        type(harup, R.id.ha3, "10");
        type(harup, R.id.hb7, "20");
        idle(1000);
        String summary = text(harup, R.id.selectn);
        // ha3 covers 30 to 39 at 10 each (ANDAR), and hb7 covers 07, 17 up to 97 at 20 each
        // (BAHAR).
        assertTrue(summary, summary.contains("3 ANDAR") && summary.contains("7 BAHAR"));
        for (int j = 0; j < 10; j++) {
            assertTrue(summary, summary.contains("3" + j + "-₹10") && summary.contains(j + "7-₹20"));
        }
        // The total counts each box once, 10 + 20 = 30, not once per number covered.
        assertEquals("30", text(harup, R.id.total2));
        bidsFailThenSubmitAgain(harup);
        click(harup, R.id.submit);
        started(harup, Screen_Bid.class);
        String today = LocalDate.now().toString();
        String placed = api("playHistory2.php?a=1&b=" + today + "&c=" + today);
        assertTrue(placed, placed.contains("\"bid_subtype\":\"House\",\"number\":\"3\",\"amount\":\"10\"")
                && placed.contains("\"bid_subtype\":\"End\",\"number\":\"7\",\"amount\":\"20\""));
        // 1000 - 30 = 970.
        assertEquals("{\"Balance\":\"970\"}", api("findBalance.php?a=1"));
    }

    @Test
    public void gutiListsBidsRemovesOneThenAllSelected() {
        // e and f hold space-separated numbers and amounts (%20), so this places 05 for 10 and 07
        // for 20 and leaves a balance of 970.
        api("makeBidNew.php?a=1&b=1&c=jodi&d=&e=05%2007&f=10%2020&a_p=" + PASSWORD);
        Intent choice = openChoice();
        Game_Guti guti = guti(choice);
        String time = clock(api("findBids.php?a=1&b=1"));
        // The list shows the bids in reverse of the order they were placed.
        assertEquals(List.of(time + " 07 20", time + " 05 10"), rows(guti));
        calls("404");
        // Row 1 is 05 for 10; the first removal hits the 404 path, and the second goes through and
        // returns to Home.
        bidRow(guti, 1).findViewById(R.id.l3).performClick();
        confirm("Remove");
        awaitToast("Network Error, Please Try Again");
        calls("");
        bidRow(guti, 1).findViewById(R.id.l3).performClick();
        confirm("Remove");
        started(guti, Home.class);
        // 970 + 10 refunded = 980.
        assertEquals("{\"Balance\":\"980\"}", api("findBalance.php?a=1"));

        Game_Guti again = guti(choice);
        assertEquals(List.of(time + " 07 20"), rows(again));
        bidRow(again, 0).findViewById(R.id.chk).performClick();
        // After this row tap and two taps on the header chk, Remove All leaves 07 on the server
        // and hides the delete-all button.
        click(again, R.id.chk);
        click(again, R.id.chk);
        click(again, R.id.delete_all);
        confirm("Remove All");
        idle(1000);
        assertEquals(View.GONE, again.findViewById(R.id.delete_all).getVisibility());
        assertEquals("Bid Removed", ShadowToast.getTextOfLatestToast());
        assertTrue(api("findBids.php?a=1&b=1").contains("\"number\":\"07\""));
        // Tapping chk once more shows the button again, and removing everything empties the list
        // and restores the full 1000.
        click(again, R.id.chk);
        idle(1000);
        assertEquals(View.VISIBLE, again.findViewById(R.id.delete_all).getVisibility());
        click(again, R.id.delete_all);
        confirm("Remove All");
        started(again, Home.class);
        assertEquals("[]", api("findBids.php?a=1&b=1"));
        assertEquals("{\"Balance\":\"1000\"}", api("findBalance.php?a=1"));
    }

    @Test
    public void gutiAutoFillsYesterdaysAmounts() {
        Game_Guti guti = guti(openChoice());
        assertEquals("2 Numbers Auto Filled From Previous Games", autoFilled);
        for (int n = 0; n < 100; n++) {
            // Only box 12 (50) and box 34 (20) are filled; the other 98 of the 100 boxes stay
            // empty.
            assertEquals("box " + n, n == 12 ? "50" : n == 34 ? "20" : "", box(guti, n).getText().toString());
        }
    }

    @Test
    public void harupListsBidAndRemovesIt() {
        // Places one Andar bid on 3 for 10, which the list then shows as "3 10".
        api("makeBidNew2.php?a=1&b=1&c=harup&d=Andar&e=3&f=10&a_p=" + PASSWORD);
        Game_Harup harup = play(openChoice(), R.id.play2, Game_Harup.class);
        String time = clock(api("findBids2.php?a=1&b=1"));
        assertEquals(List.of(time + " 3 10"), rows(harup));
        bidRow(harup, 0).findViewById(R.id.l3).performClick();
        confirm("Remove");
        started(harup, Home.class);
        assertEquals("[]", api("findBids2.php?a=1&b=1"));
        assertEquals("{\"Balance\":\"1000\"}", api("findBalance.php?a=1"));
    }

    /** Submits while the calls are refused, then answered 404: each failure is told and Submit works again. */
    private static void bidsFailThenSubmitAgain(Activity game) {
        for (String failure : List.of("refused", "404")) {
            calls(failure);
            click(game, R.id.submit);
            // Submit is disabled while the request runs; waiting for it to be enabled again shows
            // the failure was handled.
            idleUntil(() -> game.findViewById(R.id.submit).isEnabled());
            assertEquals("Error Placing Bids, Please Try Again", ShadowToast.getTextOfLatestToast());
        }
        calls("");
    }

    /** Signs in from the launcher, opens Home, taps the open game's row; returns the Game_Choice intent it starts. */
    private static Intent openChoice() {
        signIn();
        Home home = launch(Home.class);
        // Waits for the game row and for the stored balance, so the screens that follow have a
        // balance to show.
        idleUntil(() -> playRow(home) != null && !MainActivity.getShared("Balance").isEmpty());
        playRow(home).performClick();
        return started(home, Game_Choice.class);
    }

    private static View playRow(Activity home) {
        ViewGroup list = home.findViewById(R.id.ntcontainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.gamename)).getText().toString().equals("Morning Star")) {
                return list.getChildAt(i).findViewById(R.id.playll);
            }
        }
        return null;
    }

    /**
     * Opens Game_Choice, taps the button, opens the game it starts (focused) and lets its bid list load.
     * The stand-in answers under its lock: holding it while the screen comes up keeps the replies until the
     * screen is shown, as on a device (Robolectric would run them between the lifecycle steps).
     */
    private <T extends Activity> T play(Intent choice, int button, Class<T> cls) {
        Game_Choice screen = launch(Game_Choice.class, choice);
        click(screen, button);
        Intent intent = started(screen, cls);
        T game;
        synchronized (server) {
            game = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
        }
        // The bid list has loaded once the loading label changes its text.
        idleUntil(() -> !text(game, R.id.loading).equals("Loading..."));
        return game;
    }

    /**
     * Opens Game_Guti, waits for the snackbar that ends its auto-fill (kept in autoFilled) and lets it run out:
     * a snackbar queued behind another is held only weakly and can be lost.
     */
    private Game_Guti guti(Intent choice) {
        Game_Guti guti = play(choice, R.id.play1, Game_Guti.class);
        idleUntil(() -> (autoFilled = snackbar(guti)) != null);
        // Runs 5 s of looper time so the snackbar times out before the caller's own snackbars can
        // queue behind it.
        idle(5000);
        return guti;
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static EditText box(Activity guti, int number) {
        ViewGroup boxes = guti.findViewById(R.id.jodiinflator);
        // Example: box 37 is in row 37 / 5 = 7, at BOX[37 % 5] = e2.
        return boxes.getChildAt(number / 5).findViewById(BOX[number % 5]);
    }

    private static void clear(Activity guti) {
        for (int n = 0; n < 100; n++) {
            box(guti, n).setText("");
        }
    }

    private static View bidRow(Activity game, int i) {
        return ((ViewGroup) game.findViewById(R.id.ntcontainer)).getChildAt(i);
    }

    private static List<String> rows(Activity game) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) game.findViewById(R.id.ntcontainer)).getChildCount(); i++) {
            View row = bidRow(game, i);
            rows.add(((TextView) row.findViewById(R.id.cnt1)).getText() + " " + ((TextView) row.findViewById(R.id.cnt2)).getText()
                    + " " + ((TextView) row.findViewById(R.id.cnt3)).getText());
        }
        return rows;
    }

    /** The first bid time in a findBids reply as the list shows it, e.g. "5:03 PM". */
    private static String clock(String reply) {
        // The time is taken as eight characters, e.g. "17:03:09", which formats to "5:03 PM".
        Matcher m = Pattern.compile("\"time\":\"([0-9:]{8})\"").matcher(reply);
        assertTrue(reply, m.find());
        return LocalTime.parse(m.group(1)).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
    }

    private static void confirm(String button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the button label first makes the test fail if a different dialog is on top.
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Sets the default time zone so that the local clock reads the given hour. */
    private static void clockAt(int hour) {
        // Java's % can be negative, hence +24 and a second %24: at 20 UTC with hour 11, -9 % 24 =
        // -9, then 15.
        int offset = ((hour - LocalTime.now(ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
        // Offsets over 12 are taken as negative, so 15 gives "GMT-09:00" and every offset stays
        // between -11 and +12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    private static void idle(long millis) {
        // Moves the paused looper's clock forward, running every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
