/*
 * Robolectric tests for screens that act on a timer or on connectivity. returnsAfter builds a
 * screen, gives it window focus, and steps the paused main looper to 100 ms short of the delay and
 * then to the delay. The expected activity must be started only at the deadline. The no-internet
 * test flips the shadow NetworkInfo between states and uses window focus to decide which screen
 * may show the notice.
 */
package com.obsanix.onlyo;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obsanix.onlyo.Account.Acc_Splash;
import com.obsanix.onlyo.Game.Game_Choice;
import com.obsanix.onlyo.Info.Info_How;
import com.obsanix.onlyo.Screen.Screen_Bid;
import com.obsanix.onlyo.Screen.Screen_NoInternet;
import com.obsanix.onlyo.Screen.Screen_Success;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class ScreenTest extends AppTestBase {

    @Test
    public void bidScreenReturnsToGameChoiceAfter4sAndSuccessScreenHomeAfter5s() {
        // The splash runs first and its started intent is consumed before the timed screens are
        // built.
        nextStarted(launch(Acc_Splash.class));
        returnsAfter(Screen_Bid.class, 4000, Game_Choice.class);
        returnsAfter(Screen_Success.class, 5000, Home.class);
    }

    @Test
    public void noInternetShowsOverFocusedScreenOnceAndClosesWhenBack() throws Exception {
        ActivityController<Info_How> screen = Robolectric.buildActivity(Info_How.class).setup();
        // While the screen lacks window focus, a disconnect must start nothing, even after a full
        // second.
        NetworkInfo network = screen.get().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        // Once the screen has focus, the notice must be started within 500 ms.
        screen.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        Intent offline = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Screen_NoInternet.class.getName(), offline.getComponent().getClassName());
        // With focus moved to the notice, later polls while still disconnected must not start it
        // again. Its manifest launch mode is also singleTop.
        screen.windowFocusChanged(false);
        ActivityController<Screen_NoInternet> notice = Robolectric.buildActivity(Screen_NoInternet.class, offline).setup();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        ActivityInfo info = screen.get().getPackageManager().getActivityInfo(new ComponentName(screen.get(), Screen_NoInternet.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        assertFalse(notice.get().isFinishing());

        // Reconnecting must finish the notice within 500 ms.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertTrue(notice.get().isFinishing());

        // After the focused screen is finished, a new disconnect must start nothing.
        screen.windowFocusChanged(true).get().finish();
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    private static void returnsAfter(Class<? extends Activity> screen, long ms, Class<?> target) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        controller.windowFocusChanged(true);
        // For Screen_Bid, 3900 ms pass with nothing started, and the next 100 ms must bring
        // Game_Choice.
        ShadowLooper.idleMainLooper(ms - 100, MILLISECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(target.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
