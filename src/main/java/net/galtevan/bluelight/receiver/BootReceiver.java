/*
 * Relays any broadcast it receives to BootUpService without checking its action, passing the
 * broadcast's extras on a service intent limited to this app's package.
 */
package net.galtevan.bluelight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.galtevan.bluelight.service.BootUpService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BootUpService.class);
        serviceIntent.setPackage("net.galtevan.bluelight");
        // Only the extras are copied; the broadcast's action is not carried over.
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }

}
