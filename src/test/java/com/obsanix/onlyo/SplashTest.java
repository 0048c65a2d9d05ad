/*
 * Launching Acc_Splash through a MAIN/LAUNCHER intent must set up its content view. For a fresh
 * install, its first started activity must be Acc_Login.
 */
package com.obsanix.onlyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.obsanix.onlyo.Account.Acc_Login;
import com.obsanix.onlyo.Account.Acc_Splash;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTestBase {

    @Test
    public void launcherShowsSplashThenRoutesNewInstallToLogin() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.obsanix.onlyo", Acc_Splash.class.getName());
        Acc_Splash splash = Robolectric.buildActivity(Acc_Splash.class, launcher).setup().get();
        assertNotNull(splash.findViewById(android.R.id.content));
        assertEquals(Acc_Login.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
