package com.melbetec.calendarinsb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts CalendarService when the system has booted; the service decides from the saved settings
 * whether it stays.
 */
public class BootBroadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, CalendarService.class);
            serviceIntent.putExtra(MainActivity.INTENT_ACTION, MainActivity.boot_broad_receiv_extra);
            context.startService(serviceIntent);
        }
    }
}
