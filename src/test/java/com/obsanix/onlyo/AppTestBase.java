package com.obsanix.onlyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.obsanix.onlyo.Account.Acc_Login;
import com.obsanix.onlyo.Account.Acc_Splash;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.OnlyoServer;

/** Runs each test as Android runs the app: Firebase's provider set up, the server stand-in reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String PHONE = "9876543210", PASSWORD = "ravi1234", MPIN = "1234";

    protected OnlyoServer server;

    @Before
    public void startApp() {
        server = OnlyoServer.start();
        server.reset();
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.obsanix.onlyo.firebaseinitprovider");
    }

    /** Lets the paused main looper run what the network threads post to it until cond holds (10 s at most). */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the latest toast says text. */
    public static void awaitToast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the activity to start another screen and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen was started", next[0]);
        return next[0];
    }

    /** Waits for the activity to start a screen of that class, passing over others (a permission request, a win). */
    public static Intent started(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertNotNull(cls.getSimpleName() + " was not started", found[0]);
        return found[0];
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /**
     * Logs the seeded user in as on a new install: Acc_Splash sets the server and routes to Acc_Login, which
     * logs in and restarts Acc_Splash to load the settings; returns where that routes.
     */
    public static Intent signIn() {
        nextStarted(launch(Acc_Splash.class));
        Acc_Login login = launch(Acc_Login.class);
        shadowOf(login).getNextStartedActivity();   // the notification permission request
        type(login, R.id.col1, PHONE);
        type(login, R.id.col2, PASSWORD);
        click(login, R.id.login);
        return nextStarted(launch(Acc_Splash.class, nextStarted(login)));
    }

    /**
     * Makes the app's calls fail until called with "": "refused" points them at a port nothing listens on,
     * "404" at a path the stand-in doesn't serve; "" points them back at the stand-in, as Acc_Splash does.
     */
    public static void calls(String failure) {
        String host = RuntimeEnvironment.getApplication().getString(R.string.host);
        MainActivity.putShared(MainActivity.HOST, failure.equals("refused") ? "http://localhost:9/API/" : failure.equals("404") ? host + "missing/" : host);
    }

    /** What the stand-in answers to an API call, e.g. api("findBalance.php?a=1"). */
    public static String api(String call) {
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.host) + call).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
