/*
 * Starts MessageService when the device finishes booting or when an intent with the action
 * "restartservice" arrives. On Android 8.0 (O) and later it uses a foreground start; on older
 * versions it uses a plain start.
 */
package com.telnezo.peele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootDeviceReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // An intent with no action, or with any other action, is ignored.
    if (action != null) {
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            // From O on, the platform restricts starting ordinary services from the background. A
            // service begun with startForegroundService must call startForeground shortly
            // afterwards, or the system treats it as an error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent2 = new Intent("com.telnezo.peele.MessageService");
                intent2.setClass(context, MessageService.class);
                context.startForegroundService(intent2);
                Log.e("Service", "App message service started");
            } else {
                Intent intent2 = new Intent("com.telnezo.peele.MessageService");
                intent2.setClass(context, MessageService.class);
                context.startService(intent2);
                Log.e("Service", "App message service started");
            }
        } else if (action.equals("restartservice")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent2 = new Intent("com.telnezo.peele.MessageService");
                intent2.setClass(context, MessageService.class);
                context.startForegroundService(intent2);
                Log.e("Service", "App message service restarted");

            } else {
                Intent serviceIntent = new Intent(context, MessageService.class);
                context.startService(serviceIntent);
                Log.e("Service", "App message service restarted");
            }
        }
    }
    }
}
