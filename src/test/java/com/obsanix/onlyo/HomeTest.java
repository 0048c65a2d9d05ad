/*
 * Robolectric tests of the dashboard activity and the screens it reaches. Each test starts from a
 * sign-in that passes the MPIN screen and keeps the intent that opened Home. loaded waits until
 * the game rows exist, since the checks on balance, banners, notification and dialogs run after
 * that asynchronous load. Assertions read preferences from the same "label" file the app writes.
 * Navigation is followed through the intents each click starts, and the target is launched by hand
 * when its content matters.
 */
package com.obsanix.onlyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obsanix.onlyo.Account.Acc_Login;
import com.obsanix.onlyo.Account.Acc_MPIN_Auth;
import com.obsanix.onlyo.Account.Acc_MPIN_Change;
import com.obsanix.onlyo.Account.Acc_PassChange;
import com.obsanix.onlyo.Account.Acc_Splash;
import com.obsanix.onlyo.Game.Game_Choice;
import com.obsanix.onlyo.History.History_Add;
import com.obsanix.onlyo.History.History_Bid;
import com.obsanix.onlyo.History.History_Referral;
import com.obsanix.onlyo.History.History_Reward;
import com.obsanix.onlyo.History.History_Win;
import com.obsanix.onlyo.History.History_Withdraw;
import com.obsanix.onlyo.History.Histry_Notifications;
import com.obsanix.onlyo.History.Histry_ResultChart2;
import com.obsanix.onlyo.History.Histry_Winners;
import com.obsanix.onlyo.Info.Info_How;
import com.obsanix.onlyo.Info.Info_Rate;
import com.obsanix.onlyo.Info.Info_Referal;
import com.obsanix.onlyo.Info.Info_Settings;
import com.obsanix.onlyo.Point.Point_1;
import com.obsanix.onlyo.Point.Point_Share;
import com.obsanix.onlyo.Point.Point_Withdraw;
import com.obsanix.onlyo.Screen.Screen_Winner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class HomeTest extends AppTestBase {

    @Test
    public void dashboardShowsGamesBalanceBannerWinNotificationAndDisclaimer() throws Exception {
        // The withdrawal of 850 made through the API must be reflected in the balance Home shows,
        // ₹150.
        api("withdrawPoints.php?a=1&b=850&c=Bank&a_p=" + PASSWORD);
        // The intent is kept so the second launch below gets exactly the same one.
        Intent toHome = toHome();
        Home home = loaded(launch(Home.class, toHome));
        idleUntil(() -> text(home, R.id.balance).equals("₹150"));
        assertEquals("₹150", text(home, R.id.balance));

        LinearLayout rows = home.findViewById(R.id.ntcontainer);
        // Game times are checked against the NewHome response from the server rather than fixed
        // strings.
        JSONArray games = new JSONObject(api("NewHome.php?a=1&b=Ravi")).getJSONArray("Games");
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            JSONObject game = games.getJSONObject(i);
            View row = rows.getChildAt(i);
            assertEquals(i == 0 ? "Morning Star" : "Night King", text(row, R.id.gamename));
            assertEquals("Start Time : " + game.getString("BettingTimeF"), text(row, R.id.gametime1));
            assertEquals("End Time : " + game.getString("BettingTimeT"), text(row, R.id.gametime2));
            assertEquals("Result Time : " + game.getString("ResultTime"), text(row, R.id.gametime3));
        }
        // The first game is still open and shows its play button; the second has a result, 42, and
        // hides it.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.play).getVisibility());
        assertEquals("42", text(rows.getChildAt(1), R.id.result));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.play).getVisibility());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.bannerViewpager)).getAdapter().getCount());
        assertEquals(1, ((LinearLayout) home.findViewById(R.id.bannerDotsLL)).getChildCount());

        // On first load, Home opens the winner screen by itself, before any click.
        Intent win = nextStarted(home);
        assertEquals(Screen_Winner.class.getName(), win.getComponent().getClassName());
        // The bell uses ic_bells here; the notifications test shows it as ic_bell once the list
        // has been opened.
        assertEquals(R.drawable.ic_bells, image(home, R.id.bell));
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Results at 9 PM daily", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The disclaimer dialog comes first, and confirming it with yes opens the low balance
        // dialog.
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertEquals("Disclaimer", text(disclaimer.getWindow().getDecorView(), R.id.title));
        assertEquals("This is a local stand-in server. No real money is involved.",
                text(disclaimer.getWindow().getDecorView(), R.id.message));
        disclaimer.findViewById(R.id.yes).performClick();
        Dialog low = ShadowDialog.getLatestDialog();
        assertTrue(low.isShowing());
        assertEquals("Low Balance", text(low.getWindow().getDecorView(), R.id.title));

        // Relaunching with the same intent must neither repeat the winner screen nor stack another
        // dialog, so the latest dialog is still the low balance one.
        Home reloaded = loaded(launch(Home.class, toHome));
        assertNull(shadowOf(reloaded).getNextStartedActivity());
        assertSame(low, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openGameRowOpensGameChoiceAndBackAsksToExit() {
        Home home = loaded(launch(Home.class, toHome()));
        // Clears intents from loading, such as the winner screen, so nextStarted returns the one
        // from the play click.
        shadowOf(home).clearNextStartedActivities();
        ((LinearLayout) home.findViewById(R.id.ntcontainer)).getChildAt(0).findViewById(R.id.playll).performClick();
        Game_Choice choice = launch(Game_Choice.class, nextStarted(home));
        assertEquals("MORNING STAR", text(choice, R.id.top_txt2));
        // The play click stores the row's game id, 1 for the first row, under gameid.
        assertEquals("1", prefs().getString("gameid", ""));

        Home again = launch(Home.class);
        // Back on Home goes through the dispatcher; it asks before exiting, and the positive
        // button finishes the activity.
        again.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit the application ?", text(exit.getWindow().getDecorView(), android.R.id.message));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(again::isFinishing);
        assertTrue(again.isFinishing());
    }

    @Test
    public void menuEntriesOpenTheirScreensContactShareRateAndLogout() {
        Home home = loaded(launch(Home.class, toHome()));
        // Waiting for Balance lets the load finish before the started-activity queue is cleared.
        idleUntil(() -> !prefs().getString("Balance", "").isEmpty());
        shadowOf(home).clearNextStartedActivities();
        // Each pair is a clickable view id and the activity it must start; several ids, such as
        // nav2, top_ll3, addpoints and buy, lead to the same screen.
        Object[][] menu = {
            {R.id.nav1, Home.class}, {R.id.nav2, Point_1.class}, {R.id.nav3, Point_Withdraw.class},
            {R.id.nav4, Histry_ResultChart2.class}, {R.id.bell, Histry_Notifications.class},
            {R.id.top_ll3, Point_1.class}, {R.id.addh, History_Add.class}, {R.id.bhistory, History_Bid.class},
            {R.id.resulth, Histry_ResultChart2.class}, {R.id.winn, Histry_Winners.class}, {R.id.winh, History_Win.class},
            {R.id.rewardh, History_Reward.class}, {R.id.refferalh, History_Referral.class},
            {R.id.withdrawalh, History_Withdraw.class}, {R.id.addpoints, Point_1.class}, {R.id.sharep, Point_Share.class},
            {R.id.referearn, Info_Referal.class}, {R.id.withdrawpoints, Point_Withdraw.class},
            {R.id.gamerates, Info_Rate.class}, {R.id.how, Info_How.class}, {R.id.security, Info_Settings.class},
            {R.id.changepassword, Acc_PassChange.class}, {R.id.changempin, Acc_MPIN_Change.class},
            {R.id.buy, Point_1.class}, {R.id.redeem, Point_Withdraw.class}};
        for (Object[] entry : menu) {
            int id = (Integer) entry[0];
            click(home, id);
            // The resource entry name is the failure message, so a broken entry is named in the
            // report.
            assertEquals(home.getResources().getResourceEntryName(id), ((Class<?>) entry[1]).getName(),
                    nextStarted(home).getComponent().getClassName());
        }

        // Feedback opens a bottom sheet showing two contact entries with the third hidden.
        click(home, R.id.feedback);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.cntct1).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.cntct2).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.cntct3).getVisibility());
        // Share and rate go out as intents: a chooser wrapping the share text, then a view intent
        // for the store page.
        click(home, R.id.share);
        Intent share = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play Onlyo with my code", text.getStringExtra(Intent.EXTRA_TEXT));
        click(home, R.id.rateapp);
        assertEquals("https://play.google.com/store/apps/details?id=com.obsanix.onlyo", nextStarted(home).getDataString());
        // Logout returns to the splash screen and must leave the preferences file empty.
        click(home, R.id.logout);
        assertEquals(Acc_Splash.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void winnerScreenShowsAmountsAndInviteSharesReferralCode() {
        Home home = loaded(launch(Home.class, toHome()));
        // The winner screen is launched with the intent Home started on load.
        Screen_Winner winner = launch(Screen_Winner.class, started(home, Screen_Winner.class));
        assertEquals("You Won - ₹950", text(winner, R.id.earned));
        assertEquals("From the game you played on Night King with ₹10 today.", text(winner, R.id.desc));
        // Invite copies the referral code to the clipboard and sends a plain ACTION_SEND carrying
        // the win amount, the code and the app link in one message.
        click(winner, R.id.invite);
        ClipboardManager clipboard = winner.getSystemService(ClipboardManager.class);
        assertEquals("OLY0000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent share = nextStarted(winner);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I won ₹950 from this awesome app. Install this app, Register with applying my referral code : "
                + "OLY0000001 and win like me.\n\nhttp://127.0.0.1:8089/app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void demoUserGetsNoPlayIconsNorBellAndNewerAppVersionSendsToUpdate() {
        Intent toHome = toHome();
        // The username is changed after toHome so Home reads this value at launch; with this name,
        // both play buttons are hidden and the plain bell shows.
        prefs().edit().putString("Username", "Demo Ravi").commit();
        Home demo = loaded(launch(Home.class, toHome));
        LinearLayout rows = demo.findViewById(R.id.ntcontainer);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_bell, image(demo, R.id.bell));

        // With appVersion set to 2, Home shows the update toast, opens the app link in a viewer
        // and finishes.
        prefs().edit().putString("appVersion", "2").commit();
        Home old = launch(Home.class, toHome);
        assertEquals("Please Update App to Latest Version.", ShadowToast.getTextOfLatestToast());
        Intent update = nextStarted(old);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://127.0.0.1:8089/app", update.getDataString());
        assertTrue(old.isFinishing());
    }

    @Test
    public void bannersShowPictureOpenLinkAndPlayVideo() {
        Intent toHome = toHome();
        String banners = prefs().getString("banners", "");
        // Drops the closing "]" of the stored banner array and appends a video entry, so the pager
        // holds one picture banner and one video banner.
        prefs().edit().putString("banners", banners.substring(0, banners.length() - 1)
                + ",{\"image\":\"promo.mp4\",\"text\":\"Watch\",\"onclick\":\"\"}]").commit();
        Home home = loaded(launch(Home.class, toHome));
        shadowOf(home).clearNextStartedActivities();
        ViewPager pager = home.findViewById(R.id.bannerViewpager);
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.bannerDotsLL)).getChildCount());
        // Waits until the pager has added both pages before looking them up.
        idleUntil(() -> pager.getChildCount() == 2);
        // Pages are told apart by the video view's visibility, not by their order.
        View picture = page(pager, View.GONE), video = page(pager, View.VISIBLE);

        ImageView img = picture.findViewById(R.id.img);
        idleUntil(() -> img.getDrawable() != null);
        // The image must come from the loaded banner picture rather than the ic_launcher drawable.
        assertNotEquals(R.drawable.ic_launcher, shadowOf(img.getDrawable()).getCreatedFromResId());
        picture.performClick();
        Intent chooser = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8089/offer", link.getDataString());

        assertEquals(View.VISIBLE, video.findViewById(R.id.play).getVisibility());
        assertEquals("Watch", text(video, R.id.vidtxt));
        // Tapping play sets the video path to the assets location plus the banner's image name,
        // starts playback and hides the button.
        video.findViewById(R.id.play).performClick();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.vid));
        assertEquals("http://127.0.0.1:8089/assets/promo.mp4", player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.GONE, video.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void notificationsAndWinnersListWhatHomeStored() {
        Home home = loaded(launch(Home.class, toHome()));
        // Clears intents started while loading so the bell click's intent is the next one.
        shadowOf(home).clearNextStartedActivities();
        click(home, R.id.bell);
        Histry_Notifications list = launch(Histry_Notifications.class, nextStarted(home));
        LinearLayout rows = list.findViewById(R.id.ntcontainer);
        assertEquals(1, rows.getChildCount());
        assertEquals("Welcome", text(rows.getChildAt(0), R.id.title));
        assertEquals("Results at 9 PM daily", text(rows.getChildAt(0), R.id.desc));
        assertEquals(R.drawable.ic_bell, image(list, R.id.bell));
        list.getOnBackPressedDispatcher().onBackPressed();

        // Back from notifications starts Home again, and that new Home shows the plain bell.
        Home back = loaded(launch(Home.class, nextStarted(list)));
        assertEquals(R.drawable.ic_bell, image(back, R.id.bell));
        click(back, R.id.winn);
        Histry_Winners winners = launch(Histry_Winners.class, nextStarted(back));
        rows = winners.findViewById(R.id.ntcontainer);
        // Two winners, each row giving the name in cnt1, the game in cnt2 and the time in cnt3.
        assertEquals(2, rows.getChildCount());
        assertEquals("Ravi", text(rows.getChildAt(0), R.id.cnt1));
        assertEquals("Night King", text(rows.getChildAt(0), R.id.cnt2));
        assertEquals("Asha", text(rows.getChildAt(1), R.id.cnt1));
        assertEquals("Morning Star", text(rows.getChildAt(1), R.id.cnt2));
        assertEquals("9:15 PM", text(rows.getChildAt(1), R.id.cnt3));
    }

    /**
     * Signs in, enters the MPIN and returns the intent the MPIN screen started for Home, so Home
     * is launched with whatever extras that screen attaches.
     */
    private static Intent toHome() {
        Acc_MPIN_Auth auth = launch(Acc_MPIN_Auth.class, signIn());
        type(auth, R.id.col1, MPIN);
        click(auth, R.id.login);
        return started(auth, Home.class);
    }

    private static Home loaded(Home home) {
        // Game rows appear only after the asynchronous load, so tests wait on them before
        // asserting anything else.
        idleUntil(() -> ((LinearLayout) home.findViewById(R.id.ntcontainer)).getChildCount() > 0);
        return home;
    }

    /**
     * Returns the first page whose video view has the given visibility, GONE for a picture and
     * VISIBLE for a video; if none matches, the test fails.
     */
    private static View page(ViewPager pager, int video) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.video).getVisibility() == video) return pager.getChildAt(i);
        }
        throw new AssertionError("no such banner page");
    }

    private static SharedPreferences prefs() {
        // The same preferences file the app writes, so tests can seed values and check what the
        // screens stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("label", Context.MODE_PRIVATE);
    }

    private static int image(Activity activity, int id) {
        // Compares by the resource id the drawable was created from, which the shadow records.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads text under any root view, such as a dialog's decor view or a list row.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
