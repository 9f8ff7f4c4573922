/*
 * When a broadcast arrives, queries the local database for expenses with id -1. If any exist, it
 * posts a notification that opens the expense feed when tapped, then plays a sound and vibrates.
 * With no matching rows it does nothing.
 */
package com.zalritra.expense;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.zalritra.bean.OPExpenseInfo;
import com.zalritra.delivery.R;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.io.IOException;
import java.util.List;

public class OPExpensePendingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("IKT-get receiver from AlarmManager...");

        // The string is added to the handler's query as an extra condition; rows with id -1 are
        // the ones treated as pending here.
        List<OPExpenseInfo> expenseInfoList = OPDatabaseHandler.getInstance(context).getExpenseList("AND id = -1 ");

        if(expenseInfoList != null && expenseInfoList.size() > 0) {

            Intent expenseFeedIntent = new Intent(context, ExpenseFeedActivity.class);
            expenseFeedIntent.putExtra("pending_intent_pending_expense", "1");
            expenseFeedIntent.putExtra("fromMain", "1");

            // The fixed request code 69 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // runs and replaces its extras each time.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    69,
                    expenseFeedIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_insight_logo_reverse)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_insight_logo))
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setContentTitle(OPLanguageHandler.getInstance(context).getStringValue("pending_expense_notif_title"))
                            .setContentText(OPLanguageHandler.getInstance(context).getStringValue("pending_expense_notif_msg"));

            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 1114 makes a new notification replace the earlier one instead of
            // stacking, and setAutoCancel removes it once tapped.
            mNotifyMgr.notify(1114, mBuilder.build());

            playSound(context, getAlarmUri());

            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern is in milliseconds: wait 0, buzz 200, pause 100, buzz 200, pause 500,
            // buzz 500, pause 500. The -1 plays it once without repeating.
            v.vibrate(new long[]{0, 200, 100, 200, 500, 500, 500}, -1);
        }
    }

    /**
     * Plays on the alarm stream, and only when that stream's volume is non-zero. An IOException
     * from setting the source or preparing is caught and printed.
     */
    private void playSound(Context context, Uri alert) {
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.prepare();
                mp.start();
            }
        } catch (IOException e) {
            System.out.println("OOPS");
        }
    }

    /**
     * Tries the default notification sound first, then the alarm sound, then the ringtone, and
     * returns null if none is set.
     */
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return alert;
    }
}
