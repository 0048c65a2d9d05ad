/*
 * Receives a broadcast and, for each extra in it, casts the value to a ComponentName and stores
 * its package name under "upiapp", so the last key read wins. A missing bundle or
 * non-ComponentName extra is only logged.
 */
package com.obsanix.onlyo.Adapter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obsanix.onlyo.MainActivity;

import java.util.Objects;

public class Point_Listener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            for (String key : Objects.requireNonNull(intent.getExtras()).keySet()) {
                MainActivity.putShared("upiapp", ((ComponentName) intent.getExtras().get(key)).getPackageName());
            }
        } catch (Exception e) {
            Log.e("ERR", e.toString());
        }
    }
}
