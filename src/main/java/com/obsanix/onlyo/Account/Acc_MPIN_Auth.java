/*
 * Unlocks the app either through a biometric prompt or by typing the MPIN, which is compared with
 * the stored "mpin" value; both paths show a toast and start Home. In onCreate, the result of
 * BiometricManager.canAuthenticate sets the fingerprint flag, which decides whether the touch-id
 * button is shown and clicked automatically. Logout clears stored preferences except HOST,
 * finishes the task's activities and opens login.
 */
package com.obsanix.onlyo.Account;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.util.concurrent.Executor;

public class Acc_MPIN_Auth extends MainActivity {

    /**
     * True only when canAuthenticate returned BIOMETRIC_SUCCESS; every other result, including
     * codes not listed in the switch, leaves it false.
     */
    boolean fingerprint = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_mpinauth);

        // Only the success case changes state; the listed error cases just log, and unlisted codes
        // match no case and do nothing.
        switch (BiometricManager.from(this).canAuthenticate()) {
            case BiometricManager
                    .BIOMETRIC_SUCCESS:
                fingerprint = true;
                log("BIOMETRIC AVAILABLE");
                break;
            case BiometricManager.
                    BIOMETRIC_ERROR_NO_HARDWARE:
                log("BIOMETRIC NOT AVAILABLE");
                break;
            case BiometricManager
                    .BIOMETRIC_ERROR_HW_UNAVAILABLE:
                log("BIOMETRIC HW NOT AVAILABLE");
                break;
            case BiometricManager.
                    BIOMETRIC_ERROR_NONE_ENROLLED:
                log("BIOMETRIC NOT ENROLLED");
                break;
        }

        // The main executor makes the callbacks run on the UI thread, where they can show toasts
        // and start activities.
        Executor executor = ContextCompat.getMainExecutor(this);
        final BiometricPrompt biometricPrompt =
                new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                    // Errors, including the user cancelling, and failed matches only call super,
                    // so the user stays on this screen and can still enter the MPIN.
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        sendToast("Authentication Succesfull");
                        startActivityFade(Home.class);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }
                });
        // androidx biometric requires negative button text when device-credential fallback is not
        // enabled, and build throws without it.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock " + getString(R.string.app_name))
                .setDescription("Touch your fingerprint sensor to open app")
                .setNegativeButtonText("Cancel")
                .build();

        findViewById(R.id.forgot).setOnClickListener(v -> startActivityFade(Acc_MPIN_Reset.class));
        findViewById(R.id.logout).setOnClickListener(v -> {
            // With SharedPreferences.Editor, clear is applied before the puts on commit whatever
            // the call order, so HOST survives. getShared(HOST) is read before apply, so it
            // returns the old value.
            mEditor.clear().putString(HOST, getShared(HOST));
            mEditor.apply();
            finishAffinity();
            startActivityFade(Acc_Login.class);
        });
        // This listener must be set before the performClick below; otherwise the automatic click
        // would not open the prompt.
        findViewById(R.id.touchid).setOnClickListener(v -> biometricPrompt.authenticate(promptInfo));
        if (fingerprint) {
            findViewById(R.id.touchid).setVisibility(View.VISIBLE);
            findViewById(R.id.touchid).performClick();
        }
        findViewById(R.id.login).setOnClickListener(v -> {
            try {
                if (edt(R.id.col1).getText().toString().equals(getShared("mpin"))) {
                    sendToast("Authentication Succesfull");
                    startActivityFade(Home.class);
                } else {
                    edt(R.id.col1).requestFocus();
                    edt(R.id.col1).setError("Incorrect MPIN");
                }
            } catch (Exception ex) {
                Log.e("ERROR", ex.toString());
            }
        });
    }
}
