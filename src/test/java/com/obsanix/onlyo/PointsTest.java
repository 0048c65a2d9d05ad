/*
 * Robolectric tests for the points screens: UPI, request-mode and QR deposits, withdrawal, sharing
 * points and saving bank details. Each test drives an activity through the AppTestBase helpers. It
 * then checks the next started activity, toasts and field errors, and reads balances and histories
 * back through api(...) to see what the server recorded. The private helpers at the end chain
 * screens: home() signs in and lets Home settle, and open() clicks a view and launches whatever
 * activity that click started. Steps taken after calls("refused") or calls("404") expect a network
 * failure, and calls("") comes before the retry that is expected to succeed.
 */
package com.obsanix.onlyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsanix.onlyo.Point.Point_1;
import com.obsanix.onlyo.Point.Point_2;
import com.obsanix.onlyo.Point.Point_3;
import com.obsanix.onlyo.Point.Point_Bank;
import com.obsanix.onlyo.Point.Point_Share;
import com.obsanix.onlyo.Point.Point_Withdraw;
import com.obsanix.onlyo.Screen.Screen_Success;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PointsTest extends AppTestBase {

    @Test
    public void upiPaymentInChosenAppCreditsPointsAndOpensSuccess() throws Exception {
        // Bottom-nav item nav2 on Home must start Point_1, and Point_1 must start nothing further
        // by itself.
        Point_1 add = open(home(), R.id.nav2, Point_1.class);
        assertNull(shadowOf(add).getNextStartedActivity());
        // offer() taps the first offer card, which must put that offer's value, 500, into the
        // amount field.
        offer(add);
        assertEquals("500", text(add, R.id.amt));
        // The "other" UPI option makes buy start a chooser, not one app; the wrapped intent's data
        // is the payment link whose am and pa parameters are checked.
        click(add, R.id.upi_other);
        click(add, R.id.buy);
        Intent chooser = nextStarted(add);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri upi = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
        assertEquals("500", upi.getQueryParameter("am"));
        assertEquals("onlyo@upi", upi.getQueryParameter("pa"));

        // The chooser's result IntentSender is how the system reports the picked app. Sending it
        // by hand with EXTRA_CHOSEN_COMPONENT imitates picking the NPCI app, and the app stores
        // that package under the shared key upiapp.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        chosen.sendIntent(add, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("in.org.npci.upiapp", "in.org.npci.upiapp.HomeActivity")), null, null);
        // The package is stored asynchronously, so the test waits for it before asserting.
        idleUntil(() -> MainActivity.getShared("upiapp").equals("in.org.npci.upiapp"));
        assertEquals("in.org.npci.upiapp", MainActivity.getShared("upiapp"));

        // A SUCCESS response while the network is failing must give the failure toast and
        // re-enable the amount field, so the same payment can be reported again.
        calls("refused");
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R1"));
        awaitToast("Updating Balance Failed, Contact Admin if amount debited");
        assertTrue(add.findViewById(R.id.amt).isEnabled());
        // The same response is delivered again. This time Screen_Success opens and the balance
        // goes from 1000 to 1500 (1000 + 500). The history row's addedBy reads "UPI (<picked
        // package>)".
        calls("");
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R1"));
        assertEquals(Screen_Success.class.getName(), nextStarted(add).getComponent().getClassName());
        assertEquals("{\"Balance\":\"1500\"}", api("findBalance.php?a=1"));
        assertTrue(api("addHistory.php?a=1").contains("\"addedBy\":\"UPI (in.org.npci.upiapp)\",\"add_points\":\"500\""));
        // The admin push and the local notification are sent in the background, so the test polls
        // for both. The push text uses the rupee sign, the amount and the signed-in username.
        idleUntil(() -> server.outbox.contains("Recharge via UPI|\u20b9500 By Ravi") && notified());
        assertTrue(server.outbox.contains("Recharge via UPI|\u20b9500 By Ravi"));
        assertTrue(notified());
    }

    @Test
    public void upiRefusesSmallAmountMissingAppAndCancelledPayment() {
        // An amount of 50 is under the minimum of 100, so it gets a field error and no payment app
        // is started.
        signIn();
        Point_1 add = launch(Point_1.class);
        type(add, R.id.amt, "50");
        click(add, R.id.buy);
        assertEquals("Minimum Deposit : 100", error(add, R.id.amt));
        assertNull(shadowOf(add).getNextStartedActivity());

        // Robolectric has no GPay package installed, so choosing it must toast "Open App Failed"
        // and start nothing.
        type(add, R.id.amt, "200");
        click(add, R.id.upi_gpay);
        click(add, R.id.buy);
        assertEquals("Open App Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedActivity());

        click(add, R.id.upi_other);
        click(add, R.id.buy);
        // A cancelled result with no data must toast "Payment Terminated" and leave the balance at
        // 1000.
        shadowOf(add).receiveResult(nextStarted(add), Activity.RESULT_CANCELED, null);
        assertEquals("Payment Terminated", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"Balance\":\"1000\"}", api("findBalance.php?a=1"));
    }

    @Test
    public void requestModeShowsUpiIdQrAndOffers() {
        signIn();
        // With deposit_mode "2", Point_1 forwards to Point_2 by itself, so open(...) is given 0
        // and only follows the intent that was already started.
        MainActivity.putShared("deposit_mode", "2");
        Point_2 request = open(launch(Point_1.class), 0, Point_2.class);
        assertNull(shadowOf(request).getNextStartedActivity());

        // copyupi1b must put the UPI id onlyo@upi on the clipboard.
        click(request, R.id.copyupi1b);
        ClipboardManager clipboard = (ClipboardManager) request.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("onlyo@upi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View qr = request.findViewById(R.id.qr1);
        // The QR image starts hidden, and each tap on arrow1 toggles its visibility.
        assertEquals(View.GONE, qr.getVisibility());
        click(request, R.id.arrow1);
        assertEquals(View.VISIBLE, qr.getVisibility());
        click(request, R.id.arrow1);
        assertEquals(View.GONE, qr.getVisibility());
        offer(request);
        assertEquals("500", text(request, R.id.amt));
    }

    @Test
    public void qrModeLoadsPaymentPageAndSucceedsWhenItAddsPoints() throws Exception {
        signIn();
        // With deposit_mode "0", two automatic forwards happen: Point_1 to Point_2, then Point_2
        // to Point_3.
        MainActivity.putShared("deposit_mode", "0");
        Point_3 qr = open(open(launch(Point_1.class), 0, Point_2.class), 0, Point_3.class);
        WebView page = qr.findViewById(R.id.qrpage);
        // The QR screen enforces a minimum of 100 and a maximum of 5000. Neither failing amount
        // may load a URL, which is checked through getLastLoadedUrl staying null.
        type(qr, R.id.amt, "50");
        click(qr, R.id.buy);
        assertEquals("Minimum Deposit : 100", error(qr, R.id.amt));
        type(qr, R.id.amt, "6000");
        click(qr, R.id.buy);
        assertEquals("Maximum QR Add : 5000", error(qr, R.id.amt));
        assertNull(shadowOf(page).getLastLoadedUrl());

        type(qr, R.id.amt, "300");
        click(qr, R.id.buy);
        String url = shadowOf(page).getLastLoadedUrl();
        // A valid amount loads the QR page, with the amount (c=300), the phone and the username in
        // the query, and shows part2 with the help text.
        assertEquals("http://127.0.0.1:8089/QR/?a=1&b=QR&c=300&d=9876543210&e=Ravi", url);
        assertEquals(View.VISIBLE, qr.findViewById(R.id.part2).getVisibility());
        assertTrue(qr.findViewById(R.id.cntnt).isShown());
        assertEquals("After paying, tap the link under the QR code.", text(qr, R.id.cntnt));

        // The page is fetched over real HTTP and its first href is handed to onPageFinished,
        // imitating the WebView reaching that URL. The screen must treat this as a completed add
        // and open Screen_Success.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(url));
        assertTrue(link.find());
        shadowOf(page).getWebViewClient().onPageFinished(page, link.group(1));
        assertEquals(Screen_Success.class.getName(), nextStarted(qr).getComponent().getClassName());
        idleUntil(() -> server.outbox.contains("Recharge via QR|\u20b9300 By Ravi"));
        assertTrue(server.outbox.contains("Recharge via QR|\u20b9300 By Ravi"));
    }

    @Test
    public void withdrawShowsAndSavesBankDetailsThenRecordsValidRequest() {
        // Withdraw fills the bank details after it opens, so the test waits for the account number
        // before reading the fields.
        Point_Withdraw withdraw = open(home(), R.id.nav3, Point_Withdraw.class);
        idleUntil(() -> text(withdraw, R.id.acc_number).equals("123456789012"));
        assertEquals("123456789012", text(withdraw, R.id.acc_number));
        assertEquals("Ravi", text(withdraw, R.id.acc_holder));
        assertEquals("SBIN0000001", text(withdraw, R.id.acc_ifsc));
        assertEquals("9876543210", text(withdraw, R.id.paytm));
        // 600 is above the 500 minimum and within the 1000 balance, so the request returns to Home
        // and leaves 400. The history row's addedBy begins with the account number and name joined
        // by <br>.
        type(withdraw, R.id.amt, "600");
        click(withdraw, R.id.buy);
        started(withdraw, Home.class);
        assertEquals("Withdraw Requested Succesfully", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"Balance\":\"400\"}", api("findBalance.php?a=1"));
        assertTrue(api("withdrawalHistory.php?a=1").contains("\"addedBy\":\"Acc No : 123456789012,<br>Acc Name : Ravi,"));

        // Edited details are saved while the network is failing. The save button must read "Save"
        // again after the network error toast.
        type(withdraw, R.id.acc_holder, "Ravi Kumar");
        type(withdraw, R.id.acc_bank, "State Bank");
        type(withdraw, R.id.gpay, "ravi@okaxis");
        calls("404");
        click(withdraw, R.id.save);
        awaitToast("Network Error, Please Try Again");
        assertEquals("Save", text(withdraw, R.id.save));
        calls("");
        // With normal replies, save starts a new Point_Withdraw, and the server's bank row holds
        // the edited holder, bank and gpay values.
        Point_Withdraw again = open(withdraw, R.id.save, Point_Withdraw.class);
        String bank = api("bankDetails.php?a=1&a_p=" + PASSWORD);
        assertTrue(bank, bank.contains("\"acc_holder\":\"Ravi Kumar\",\"acc_bank\":\"State Bank\""));
        assertTrue(bank, bank.contains("\"gpay\":\"ravi@okaxis\""));

        // The checks run in this order: the 500 minimum first, then the available balance of 1000.
        type(again, R.id.amt, "100");
        click(again, R.id.buy);
        assertEquals("Minimum Withdraw Points : 500", error(again, R.id.amt));
        type(again, R.id.amt, "1500");
        click(again, R.id.buy);
        assertEquals("Insufficient Funds, Available : 1000", error(again, R.id.amt));
        type(again, R.id.amt, "600");
        // With category position 3 selected and amount 600, the request must end in the
        // "Incomplete Bank Details" toast and start nothing.
        select(again, 3);
        click(again, R.id.buy);
        assertEquals("Incomplete Bank Details", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void shareFindsRecipientAndMovesPoints() {
        Point_Share share = open(home(), R.id.sharep, Point_Share.class);
        // Typing a phone number fills the recipient's name into col3 asynchronously. The signed-in
        // user's own number is refused even with the checkbox ticked.
        type(share, R.id.col2, "9876543210");
        idleUntil(() -> text(share, R.id.col3).equals("Ravi"));
        type(share, R.id.col1, "100");
        ((CheckBox) share.findViewById(R.id.checkBox)).setChecked(true);
        click(share, R.id.share);
        assertEquals("Cant Share to Yourself", error(share, R.id.col2));

        type(share, R.id.col2, "9123456780");
        idleUntil(() -> text(share, R.id.col3).equals("Asha"));
        assertEquals("Asha", text(share, R.id.col3));
        // 2000 exceeds the cached balance of 1000, so it is caught as a field error before any
        // request is sent.
        type(share, R.id.col1, "2000");
        click(share, R.id.share);
        assertEquals("Insufficient Balance, Available : 1000", error(share, R.id.col1));
        type(share, R.id.col1, "100");
        ((CheckBox) share.findViewById(R.id.checkBox)).setChecked(false);
        click(share, R.id.share);
        assertEquals("Please verify whether you are sending points to right person", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());

        ((CheckBox) share.findViewById(R.id.checkBox)).setChecked(true);
        // Raising the stored balance to 5000 lets 2000 pass the screen's own check. The refusal
        // then arrives as the plain "Insufficient Balance" toast, which is the status the server's
        // sharePoints check returns.
        MainActivity.putShared("Balance", "5000");
        type(share, R.id.col1, "2000");
        click(share, R.id.share);
        idleUntil(() -> "Insufficient Balance".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Insufficient Balance", ShadowToast.getTextOfLatestToast());
        type(share, R.id.col1, "100");
        // A failed call gives the network toast. The retry with normal replies returns to Home,
        // takes user 1 from 1000 to 900, and leaves user 2 at 400.
        calls("refused");
        click(share, R.id.share);
        awaitToast("Network Error, Please Try Again");
        calls("");
        open(share, R.id.share, Home.class);
        assertEquals("{\"Balance\":\"900\"}", api("findBalance.php?a=1"));
        assertEquals("{\"Balance\":\"400\"}", api("findBalance.php?a=2"));
    }

    @Test
    public void bankDetailsSaveOpensWithdrawAndRefuseBadPaytm() {
        // The enableupi section must be visible on the bank screen.
        signIn();
        Point_Bank bank = launch(Point_Bank.class);
        assertEquals(View.VISIBLE, bank.findViewById(R.id.enableupi).getVisibility());
        type(bank, R.id.acc_number, "998877665544");
        type(bank, R.id.acc_holder, "Ravi Kumar");
        type(bank, R.id.acc_bank, "State Bank");
        type(bank, R.id.acc_ifsc, "SBIN0000002");
        // A 5-digit wallet number is rejected as a field error, and nothing is saved or started.
        type(bank, R.id.paytm, "98765");
        click(bank, R.id.save);
        assertEquals("Invalid Wallet Number", error(bank, R.id.paytm));
        assertNull(shadowOf(bank).getNextStartedActivity());

        type(bank, R.id.paytm, "9876500000");
        // After the failed save the label must read "Save" again. The retry then opens
        // Point_Withdraw, and the server row holds every entered field.
        calls("404");
        click(bank, R.id.save);
        awaitToast("Network Error, Please Try Again");
        assertEquals("Save", text(bank, R.id.save));
        calls("");
        open(bank, R.id.save, Point_Withdraw.class);
        assertTrue(api("bankDetails.php?a=1&a_p=" + PASSWORD).contains("\"acc_number\":\"998877665544\",\"acc_holder\":"
                + "\"Ravi Kumar\",\"acc_bank\":\"State Bank\",\"acc_ifsc\":\"SBIN0000002\",\"paytm\":\"9876500000\""));
    }

    /**
     * Signs in, launches Home and waits until a balance is stored and Home has started its first
     * activity. Clearing those starts means a caller's nextStarted() sees only what its own clicks
     * start.
     */
    private static Home home() {
        signIn();
        Home home = launch(Home.class);
        idleUntil(() -> !MainActivity.getShared("Balance").isEmpty() && shadowOf(home).peekNextStartedActivity() != null);
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** Clicks id (0: nothing) and launches the screen the activity then starts, which must be cls. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        if (id != 0) {
            click(from, id);
        }
        Intent next = nextStarted(from);
        // Intents with no component are skipped, so cls is compared only with an explicit activity
        // start.
        while (next.getComponent() == null) {
            next = nextStarted(from);
        }
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return launch(cls, next);
    }

    /**
     * Taps the offer button inside the first child of ntcontainer; callers expect this to fill amt
     * with the offer value.
     */
    private static void offer(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.ntcontainer)).getChildAt(0).findViewById(R.id.offer).performClick();
    }

    /**
     * The selection listener is delivered through the main looper, so the looper is idled before
     * the next click reads the chosen option.
     */
    private static void select(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.category)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no error is set, so tests can use assertNull or compare the text directly.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * True when any posted notification's title is "Recharge Succesful", spelled as the app posts
     * it. String.valueOf turns a missing title into "null", which never matches.
     */
    private static boolean notified() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "Recharge Succesful".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    /**
     * Reads the whole response as UTF-8; used to fetch the QR page so its link can be extracted.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
