package net.welrato.cjroic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welrato.cjroic.service.AppService;

/**
 * Restarts AppService from the alarm that AppService.scheduleRestartAlarm sets when it is destroyed.
 */
public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.APP_SERVICE_RESTART".equals(intent.getAction())) {
            AppService.cancelRestartAlarm(context);
            AppService.startServiceIfEnabled(context);
        }
    }
}
