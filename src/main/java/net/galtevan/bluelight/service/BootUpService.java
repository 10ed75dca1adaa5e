/*
 * Starts and binds ScreenFilterService once when created, then stops itself, so each launch is a
 * one-shot relay. From Android M onward the filter service is started only if the app may draw
 * overlays; earlier versions skip that check. Binding uses the shared connection held statically
 * by MainActivity.
 */
package net.galtevan.bluelight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import net.galtevan.bluelight.activity.MainActivity;
import net.galtevan.bluelight.classes.BlueLightApplication;
import net.galtevan.bluelight.util.Logger;

/**
 * 부팅 후 ScreenFilterService 시작을 위한 서비스
 */

public class BootUpService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        Context context = BlueLightApplication.getAppContext();
        Intent filterServiceIntent = new Intent(context, ScreenFilterService.class);
        filterServiceIntent.setPackage("net.galtevan.bluelight");

        // Overlay drawing is a runtime grant from M onward, so without it the filter service is
        // neither started nor bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.log("BootUpService", "canDrawOverlays : " + Settings.canDrawOverlays(context));
            if (Settings.canDrawOverlays(context)) {
                context.startService(filterServiceIntent);
                context.bindService(filterServiceIntent, MainActivity.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            context.startService(filterServiceIntent);
            context.bindService(filterServiceIntent, MainActivity.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Stops itself right after relaying, whether or not the filter service was started.
        context.stopService(new Intent(context, BootUpService.class));
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
