/*
 * Drives the account screens under Robolectric against the local OnlyoServer. Each test launches
 * activities, types into fields, taps buttons and follows the intents they start, then checks the
 * screen reached, field errors, toasts, the "label" preferences and what the server now answers.
 * The helpers chain screens together: login fills and submits Acc_Login, and signIn hands the
 * intent Login starts to a fresh Acc_Splash and returns where that routes. sentCode reads the
 * server's outbox for a texted six-digit code, and networkErrorOnce makes one tap fail before
 * calls go through again. JUnit runs AppTestBase.startApp before openApp, so each test begins on a
 * reset server, logged out.
 */
package com.obsanix.onlyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obsanix.onlyo.Account.Acc_Login;
import com.obsanix.onlyo.Account.Acc_MPIN_Auth;
import com.obsanix.onlyo.Account.Acc_MPIN_Change;
import com.obsanix.onlyo.Account.Acc_MPIN_Reset;
import com.obsanix.onlyo.Account.Acc_PassChange;
import com.obsanix.onlyo.Account.Acc_PassReset;
import com.obsanix.onlyo.Account.Acc_Register;
import com.obsanix.onlyo.Account.Acc_Splash;
import com.obsanix.onlyo.Account.Acc_VerifyPhone;
import com.obsanix.onlyo.Info.Info_Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /**
     * NEW_PHONE is not a seeded account; each test that uses it registers it first, through
     * Register.php or Acc_Register.
     */
    private static final String NEW_PHONE = "9000000001", NEW_PASS = "mohan123";

    /**
     * The tests read back what the screens stored from the private preference file named "label".
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("label", Context.MODE_PRIVATE);
    }

    /**
     * Gives the fully qualified class name the intent targets, so it can be compared with
     * Class.getName().
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** A new install opens on Acc_Splash, which sets the server address and routes to Acc_Login. */
    @Before
    public void openApp() {
        assertEquals(Acc_Login.class.getName(), screen(splashRoute()));
    }

    private static Acc_Login openLogin() {
        Acc_Login login = launch(Acc_Login.class);
        // Drops the first start Acc_Login queues, so the next nextStarted call sees only what
        // tapping Login starts.
        shadowOf(login).getNextStartedActivity();
        return login;
    }

    /** Acc_Login with phone and password entered and Login tapped (its notification-permission request dropped). */
    private static Acc_Login login(String phone, String password) {
        Acc_Login login = openLogin();
        type(login, R.id.col1, phone);
        type(login, R.id.col2, password);
        click(login, R.id.login);
        return login;
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Turns the error into a String so assertEquals compares text, and keeps null when the
        // field has no error.
        return error == null ? null : error.toString();
    }

    /** The code the stand-in last texted to phone, once it has. */
    private String sentCode(String phone) {
        // Waits until the newest outbox entry starts with this phone, so a code sent earlier to
        // another number is not taken.
        idleUntil(() -> !server.outbox.isEmpty() && server.outbox.get(server.outbox.size() - 1).startsWith(phone));
        String sent = server.outbox.get(server.outbox.size() - 1);
        assertTrue(sent, sent.matches(phone + " \\d{6}"));
        // Entries read "<phone> <code>", e.g. "9000000001 123456" gives substring(11) = "123456".
        return sent.substring(phone.length() + 1);
    }

    private static String company(String user, String password) {
        // The values go into the query unescaped; callers search the JSON reply for fields such as
        // "verify" or "mpin".
        return api("NewCompany.php?a=" + user + "&b=" + password);
    }

    private static Intent splashRoute() {
        return nextStarted(launch(Acc_Splash.class));
    }

    /** Logs the user in through Acc_Login and returns where Acc_Splash then routes. */
    private static Intent signIn(String phone, String password) {
        // Reading inside out: Login is tapped, the intent it starts (Acc_Splash) launches a new
        // splash, and that splash's next start is returned.
        return nextStarted(launch(Acc_Splash.class, nextStarted(login(phone, password))));
    }

    /** Taps Register while the calls fail: the screen tells of the network error; then the calls reach the stand-in again. */
    private static void networkErrorOnce(Activity screen) {
        // Points the host at a path the server doesn't serve; calls("") restores it, and the
        // caller's next tap must then succeed.
        calls("404");
        click(screen, R.id.register);
        awaitToast("Network Error, Please Try Again");
        calls("");
    }

    /** Opens a drawer entry from the Settings screen, as MainActivity.action does. */
    private static Intent fromDrawer(int entry) {
        Info_Settings settings = launch(Info_Settings.class);
        click(settings, entry);
        return nextStarted(settings);
    }

    @Test
    public void splashRoutesByAccountStateAndStoresSettings() {
        // The seeded user routes to MPIN entry, and the splash has also stored the minimum bid and
        // the terms text from the server.
        assertEquals(Acc_MPIN_Auth.class.getName(), screen(signIn(PHONE, PASSWORD)));
        assertEquals("10", prefs().getString("minBidAmount", ""));
        assertTrue(prefs().getString("Terms & Conditions", "").startsWith("Points are for play only"));

        Info_Settings settings = launch(Info_Settings.class);
        // The Settings mpin entry stores "false" under m_pin, and after that the splash sends the
        // logged-in user straight to Home.
        click(settings, R.id.mpin);
        assertEquals("false", prefs().getString("m_pin", ""));
        assertEquals(Home.class.getName(), screen(splashRoute()));

        // An account registered with empty d and e can log in but is unverified, so the splash
        // routes it to Acc_VerifyPhone.
        assertTrue(api("Register.php?a=Mohan&b=" + NEW_PHONE + "&c=" + NEW_PASS + "&d=&e=").contains("true"));
        assertEquals(Acc_VerifyPhone.class.getName(), screen(signIn(NEW_PHONE, NEW_PASS)));

        // The code 111111 is set on the server directly; once the phone is verified with it,
        // routing moves on to Acc_MPIN_Change.
        api("SendOTP.php?a=" + NEW_PHONE + "&b=111111");
        assertTrue(api("verifyphone.php?a=" + NEW_PHONE + "&b=Mohan&c=111111").contains("true"));
        assertEquals(Acc_MPIN_Change.class.getName(), screen(splashRoute()));
    }

    @Test
    public void loginStoresUserOrShowsWhyNot() {
        Acc_Login login = login("", PASSWORD);
        // The error is read right after the tap with no waiting, so an empty phone is rejected
        // before any call is made.
        assertEquals("Please Enter Phone", error(login, R.id.col1));

        login = login(PHONE, "wrong");
        awaitToast("Invalid Credentials");
        // A rejected login shows the toast and starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        assertEquals(Acc_Splash.class.getName(), screen(nextStarted(login(PHONE, PASSWORD))));
        assertEquals("1", prefs().getString("userID", ""));
        assertEquals("Ravi", prefs().getString("Username", ""));
        assertEquals(PHONE, prefs().getString("Number", ""));
    }

    @Test
    public void registerCreatesUserWhoCanLogIn() {
        Acc_Register register = launch(Acc_Register.class);
        type(register, R.id.col1, "Mohan");
        // Nine digits fail the phone check; the terms checkbox is checked only after the phone
        // passes.
        type(register, R.id.col2, "900000000");
        type(register, R.id.col3, NEW_PASS);
        type(register, R.id.col4, NEW_PASS);
        type(register, R.id.col44, "5678");
        click(register, R.id.register);
        assertEquals("Please Enter Valid Phone Number", error(register, R.id.col2));

        type(register, R.id.col2, NEW_PHONE);
        click(register, R.id.register);
        // The toast is read without waiting, so the terms check also happens before the request.
        assertEquals("Terms & Privacy Policy should be accepted", ShadowToast.getTextOfLatestToast());

        click(register, R.id.checkBox);
        click(register, R.id.register);
        assertEquals(Acc_Login.class.getName(), screen(nextStarted(register)));
        assertEquals(Acc_Splash.class.getName(), screen(nextStarted(login(NEW_PHONE, NEW_PASS))));
        assertEquals("Mohan", prefs().getString("Username", ""));
    }

    @Test
    public void verifyPhoneChecksTheTextedCode() {
        api("Register.php?a=Mohan&b=" + NEW_PHONE + "&c=" + NEW_PASS + "&d=&e=5678");
        // Acc_VerifyPhone opens from the splash's intent with the logged-in number already in the
        // phone field.
        Acc_VerifyPhone verify = launch(Acc_VerifyPhone.class, signIn(NEW_PHONE, NEW_PASS));
        assertEquals(NEW_PHONE, ((EditText) verify.findViewById(R.id.col0)).getText().toString());

        click(verify, R.id.sendotp);
        String code = sentCode(NEW_PHONE);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.verifypart).getVisibility());

        // Picks a six-digit code that differs from the one just sent, so verification must fail.
        type(verify, R.id.col1, code.equals("000000") ? "111111" : "000000");
        click(verify, R.id.verify);
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());

        type(verify, R.id.col0, PHONE);
        click(verify, R.id.sendotp);
        // The app shows this text, with its spelling, in the changempin view once the send
        // succeeds.
        idleUntil(() -> text(verify, R.id.changempin).equals("OTP Sent Succesfully"));
        type(verify, R.id.col1, sentCode(PHONE));
        click(verify, R.id.verify);
        // A correct code for a number that already has an account is refused, and the screen
        // returns to its send step.
        awaitToast("Number exists, Please enter another number");
        assertEquals(View.VISIBLE, verify.findViewById(R.id.sendpart).getVisibility());

        type(verify, R.id.col0, NEW_PHONE);
        click(verify, R.id.sendotp);
        code = sentCode(NEW_PHONE);
        type(verify, R.id.col1, code);
        click(verify, R.id.verify);
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            // The start to Acc_Splash is checked after advancing the paused looper's clock 200 ms
            // at a time, since idle() alone runs only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return (next[0] = shadowOf(verify).getNextStartedActivity()) != null;
        });
        assertEquals(Acc_Splash.class.getName(), screen(next[0]));
        // The server now reports the new account as verified.
        assertTrue(company("Mohan", NEW_PASS).contains("\"verify\":\"true\""));
    }

    @Test
    public void mpinAuthOpensHomeOnlyWithTheRightPin() {
        Intent auth = signIn(PHONE, PASSWORD);
        // The same auth intent is used again below to open a second lock screen.
        Acc_MPIN_Auth lock = launch(Acc_MPIN_Auth.class, auth);
        type(lock, R.id.col1, "9999");
        click(lock, R.id.login);
        assertEquals("Incorrect MPIN", error(lock, R.id.col1));
        assertNull(shadowOf(lock).getNextStartedActivity());

        type(lock, R.id.col1, MPIN);
        click(lock, R.id.login);
        assertEquals(Home.class.getName(), screen(nextStarted(lock)));

        lock = launch(Acc_MPIN_Auth.class, auth);
        click(lock, R.id.logout);
        assertEquals(Acc_Login.class.getName(), screen(nextStarted(lock)));
        // Logout removes the stored name, password and PIN, yet the same credentials still log in.
        assertFalse(prefs().contains("Username") || prefs().contains("password") || prefs().contains("mpin"));
        assertEquals(Acc_Splash.class.getName(), screen(nextStarted(login(PHONE, PASSWORD))));
    }

    @Test
    public void mpinChangeNeedsThePasswordAndStoresTheNewPin() {
        // Signs in first so the stored password and PIN the change screen works with are present.
        signIn(PHONE, PASSWORD);
        Acc_MPIN_Change change = launch(Acc_MPIN_Change.class, fromDrawer(R.id.changempin));
        type(change, R.id.col1, "wrong");
        type(change, R.id.col2, "5678");
        type(change, R.id.col3, "5678");
        click(change, R.id.register);
        // Read at once after the tap, so the current password is checked without a server call.
        assertEquals("Incorrect Password", error(change, R.id.col1));

        type(change, R.id.col1, PASSWORD);
        networkErrorOnce(change);
        click(change, R.id.register);
        assertEquals(Info_Settings.class.getName(), screen(nextStarted(change)));
        assertEquals("5678", prefs().getString("mpin", ""));
        // The new PIN is kept both in the preferences and on the server.
        assertTrue(company("Ravi", PASSWORD).contains("\"mpin\":\"5678\""));
    }

    @Test
    public void mpinResetUnlocksWithTheTextedCode() {
        Acc_MPIN_Auth lock = launch(Acc_MPIN_Auth.class, signIn(PHONE, PASSWORD));
        click(lock, R.id.forgot);
        // Forgot on the lock screen starts Acc_MPIN_Reset, which texts a code to the stored number
        // without a send tap.
        Acc_MPIN_Reset reset = launch(Acc_MPIN_Reset.class, nextStarted(lock));
        String code = sentCode(PHONE);
        // The new-PIN fields stay hidden until the texted code is verified.
        assertEquals(View.GONE, reset.findViewById(R.id.resetpart).getVisibility());

        type(reset, R.id.otp, code);
        click(reset, R.id.verify);
        assertEquals(View.VISIBLE, reset.findViewById(R.id.resetpart).getVisibility());
        type(reset, R.id.col2, "2468");
        type(reset, R.id.col3, "2468");
        networkErrorOnce(reset);
        click(reset, R.id.register);
        assertEquals(Acc_Splash.class.getName(), screen(nextStarted(reset)));
        assertEquals("2468", prefs().getString("mpin", ""));
        assertTrue(company("Ravi", PASSWORD).contains("\"mpin\":\"2468\""));
    }

    @Test
    public void passwordResetByTextedCodeLetsUserLogIn() {
        Acc_Login login = openLogin();
        click(login, R.id.forgot);
        Acc_PassReset reset = launch(Acc_PassReset.class, nextStarted(login));
        type(reset, R.id.number, PHONE);
        click(reset, R.id.sendotp);
        type(reset, R.id.otp, sentCode(PHONE));
        click(reset, R.id.verify);
        assertEquals(View.VISIBLE, reset.findViewById(R.id.resetpart).getVisibility());

        // The password contains & and #; the later sign-in with it shows it reached the server
        // intact.
        type(reset, R.id.col2, "new&pass#9");
        type(reset, R.id.col3, "new&pass#9");
        networkErrorOnce(reset);
        click(reset, R.id.register);
        assertEquals(Acc_Login.class.getName(), screen(nextStarted(reset)));
        assertEquals(Acc_MPIN_Auth.class.getName(), screen(signIn(PHONE, "new&pass#9")));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() {
        signIn(PHONE, PASSWORD);
        Acc_PassChange change = launch(Acc_PassChange.class, fromDrawer(R.id.changepassword));
        type(change, R.id.col1, "wrong");
        type(change, R.id.col2, "ravi5678");
        type(change, R.id.col3, "ravi5678");
        click(change, R.id.register);
        assertEquals("Incorrect Old Password", error(change, R.id.col1));

        type(change, R.id.col1, PASSWORD);
        networkErrorOnce(change);
        click(change, R.id.register);
        assertEquals(Info_Settings.class.getName(), screen(nextStarted(change)));
        assertEquals(Acc_Splash.class.getName(), screen(nextStarted(login(PHONE, "ravi5678"))));
        // After the change, the old password no longer logs in on the server.
        assertFalse(api("Login.php?a=" + PHONE + "&b=" + PASSWORD).contains("true"));
    }
}
