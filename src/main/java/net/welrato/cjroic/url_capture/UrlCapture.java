package net.welrato.cjroic.url_capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.regex.Matcher;

import app.log.Logger;

import net.welrato.cjroic.R;

/**
 * URL 캡처: 수신한 문자(SMS)의 본문에서 URL 을 찾아, URL 마다 알림으로 보여준다.
 * 알림을 누르면 그 URL 을 연다. AppService 가 URL_CAPTURE 가 "Y" 일 때 문자를 넘겨준다.
 */
public class UrlCapture {

    private Context mContext;

    public UrlCapture(Context context) {
        mContext = context;
    }

    /** SMS_RECEIVED 인텐트: 여러 조각으로 온 문자는 본문을 이어 붙여서 검사한다. */
    public void onSmsReceived(Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null)
            return;

        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null)
                body.append(message.getMessageBody());
        }

        Matcher matcher = Patterns.WEB_URL.matcher(body);
        while (matcher.find()) {
            Logger.logError("URL 캡처: " + matcher.group());
            showUrl(matcher.group());
        }
    }

    /** URL 알림 (URL 마다 하나) **/
    private void showUrl(String url) {
        NotificationManager notiMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // "www.a.kr" 처럼 scheme 이 없는 URL 은 http:// 를 붙여서 연다.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLUtil.guessUrl(url)));
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, url.hashCode(), viewIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "URL_CAPTURE";
            String CHANNEL_NAME = "URL 캡처";

            builder = new Notification.Builder(mContext, CHANNEL_ID);

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setShowBadge(false);
            notiMgr.createNotificationChannel(mChannel);
        }
        else
        {
            builder = new Notification.Builder(mContext);
        }

        builder.setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle("문자에서 URL 이 발견되었습니다.")
                .setContentText(url)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        notiMgr.notify(url.hashCode(), builder.build());
    }
}
