/*
 * Robolectric tests of the information screens. They cover the terms and privacy pages reached
 * from registration before sign-in, how to play, game rates, referral, and the settings switch
 * that decides whether the splash screen asks for the MPIN. Each step clicks a view, takes the
 * intent it started and launches that activity by hand through open, which first drains earlier
 * intents.
 */
package com.obsanix.onlyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.obsanix.onlyo.Account.Acc_Login;
import com.obsanix.onlyo.Account.Acc_MPIN_Auth;
import com.obsanix.onlyo.Account.Acc_Splash;
import com.obsanix.onlyo.Info.Info_How;
import com.obsanix.onlyo.Info.Info_Privacy;
import com.obsanix.onlyo.Info.Info_Terms;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InfoTest extends AppTestBase {

    @Test
    public void contentPagesShowTheServersTexts() {
        // Terms and privacy are reachable from the register screen without signing in; How to Play
        // needs Home, so sign-in comes after them.
        Activity register = open(launch(Acc_Login.class, started(launch(Acc_Splash.class), Acc_Login.class)), R.id.register);
        assertPage(open(register, R.id.cnt2), Info_Terms.class, "Terms & Conditions",
                "Points are for play only. Bids close at the game's end time.");
        assertPage(open(register, R.id.cnt4), Info_Privacy.class, "Privacy Policy",
                "Your phone number is used only for login and OTP.");
        signIn();
        assertPage(open(home(), R.id.how), Info_How.class, "How to Play",
                "Add points, pick an open game, enter amounts on your numbers and submit.");
    }

    @Test
    public void rateListsEachGamesRates() {
        signIn();
        ViewGroup rows = open(home(), R.id.gamerates).findViewById(R.id.ntcontainer);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Both games carry the same rates, 95 and 9.
            assertEquals(new String[] {"Morning Star", "Night King"}[i], text(rows.getChildAt(i), R.id.cnt1));
            assertEquals("95", text(rows.getChildAt(i), R.id.cnt2));
            assertEquals("9", text(rows.getChildAt(i), R.id.cnt3));
        }
    }

    @Test
    public void referralShowsCodeAndEarningsAndSharesTheCode() {
        signIn();
        // Registering a second user with this user's referral code produces the ₹ 25 earnings
        // checked below.
        api("Register.php?a=Kiran&b=9000000001&c=kiran123&d=OLY0000001&e=1111");
        Activity refer = open(home(), R.id.referearn);
        idleUntil(() -> text(refer, R.id.earned).equals("₹ 25"));
        assertEquals("₹ 25", text(refer, R.id.earned));
        assertEquals("Refer your friends and Get 5% Deposit Money", text(refer, R.id.percent));
        assertEquals("OLY0000001", text(refer, R.id.mycode));

        ClipboardManager clipboard = (ClipboardManager) refer.getSystemService(Context.CLIPBOARD_SERVICE);
        click(refer, R.id.copy);
        assertEquals("OLY0000001", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("Referral Code Copied Succesfully", ShadowToast.getTextOfLatestToast());
        // Resets the clipboard so the next check shows that invite copies the code itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        click(refer, R.id.invite);
        assertEquals("OLY0000001", clipboard.getPrimaryClip().getItemAt(0).getText());
        Intent chooser = nextStarted(refer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Play Onlyo with my code\n\nhttp://127.0.0.1:8089/app",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsSwitchSetsTheMpinLockThatSplashObeys() {
        // A sign-in that lands on the MPIN screen shows the lock starts switched on.
        assertEquals(Acc_MPIN_Auth.class.getName(), signIn().getComponent().getClassName());
        SwitchMaterial lock = open(home(), R.id.security).findViewById(R.id.mpin);
        assertTrue(lock.isChecked());
        lock.performClick();
        // With the switch off, the splash screen goes straight to Home; switching it back on
        // restores the MPIN screen.
        assertEquals(Home.class.getName(), nextStarted(launch(Acc_Splash.class)).getComponent().getClassName());
        lock = open(home(), R.id.security).findViewById(R.id.mpin);
        assertFalse(lock.isChecked());
        lock.performClick();
        assertEquals(Acc_MPIN_Auth.class.getName(), nextStarted(launch(Acc_Splash.class)).getComponent().getClassName());
    }

    private static void assertPage(Activity page, Class<?> cls, String heading, String content) {
        assertEquals(cls, page.getClass());
        assertEquals(heading, text(page, R.id.heading));
        assertEquals(content, text(page, R.id.cntnt));
    }

    private static Home home() {
        Home home = launch(Home.class);
        idleUntil(() -> ((ViewGroup) home.findViewById(R.id.ntcontainer)).getChildCount() > 0);
        return home;
    }

    private static Activity open(Activity from, int id) {
        // Drains earlier intents so nextStarted gives the one this click caused; asSubclass checks
        // that the loaded class is an Activity.
        while (shadowOf(from).getNextStartedActivity() != null) { }
        click(from, id);
        Intent next = nextStarted(from);
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
