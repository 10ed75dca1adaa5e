/*
 * Starts ScreenFilterService when the restart action arrives; every received action is logged
 * first, and any other action does nothing more.
 */
package net.galtevan.bluelight.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.galtevan.bluelight.util.Logger;

/**
 * 재시작 액션(bluelight.intent.action.ACTION_RESTART_APP)을 받으면 ScreenFilterService를 실행해주는 리시버
 */

public class RestartReceiver extends BroadcastReceiver {
    /**
     * Entries are logged under the filter service's tag rather than this class's name.
     */
    private final String tag = "ScreenFilterService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(tag, "RestartService called : " + intent.getAction());

        // The service is only started here, not bound as on the boot path.
        if (intent.getAction().equals("bluelight.intent.action.ACTION_RESTART_APP")) {
            Intent i = new Intent(context, ScreenFilterService.class);
            i.setPackage("net.galtevan.bluelight");
            context.startService(i);
        }
    }
}
