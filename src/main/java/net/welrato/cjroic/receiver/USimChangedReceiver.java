/*
 * Reacts to any broadcast it gets, without checking the action, by logging the user out and
 * closing the app with a USIM-changed message.
 */
package net.welrato.cjroic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welrato.cjroic.application.MyApplication;

public class USimChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        MyApplication.logoutWithMessage(context,"USIM 정보가 변경되어 로그아웃되며 앱이 종료됩니다.");
    }
}
