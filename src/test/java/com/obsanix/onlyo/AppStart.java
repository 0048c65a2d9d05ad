package com.obsanix.onlyo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsanix.onlyo.Account.Acc_Splash;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): runs the app under Robolectric against the server stand-in, as Android starts it
 * from the launcher, lets it route, and prints the screen reached and its visible texts.
 * Not part of the test run: `mvn test -Dtest=AppStart`.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.obsanix.onlyo", Acc_Splash.class.getName());
        Acc_Splash splash = Robolectric.buildActivity(Acc_Splash.class, launcher).setup().get();
        Intent next = nextStarted(splash);
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
