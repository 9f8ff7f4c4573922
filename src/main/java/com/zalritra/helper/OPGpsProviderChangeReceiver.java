/*
 * Reacts to location provider change broadcasts. It reads the GPS notification setting, asks
 * MyLocationManager for the current provider state and passes that state to one static callback.
 * When the setting is anything but "OFF" and the state is "disabled", it posts a notification that
 * opens MainTabActivity, plays a default tone on the alarm stream and vibrates. The callback and
 * the instance are static, so every instance of the receiver reports to the callback stored by
 * init or setProviderChangeCallBack.
 */
package com.zalritra.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.MyLocationManager;
import com.zalritra.delivery.R;
import com.zalritra.lang.OPLanguageHandler;

import java.io.IOException;

public class OPGpsProviderChangeReceiver extends BroadcastReceiver implements MyLocationManager.OPProviderChangeListener{

    private static OPGpsProviderChangeReceiver instance = null;
    /**
     * Static so that any receiver instance, not only the one from getInstance, reaches the same
     * callback.
     */
    private static OPGpsProviderChangeCallBack providerChangeCallBack = null;

    /**
     * Replaces any stored callback, even with null.
     */
    public static void init(Context context, OPGpsProviderChangeCallBack providerChangeCB){

        providerChangeCallBack = providerChangeCB;
    }

    public static OPGpsProviderChangeReceiver getInstance(){
        if(instance == null){
            instance = new OPGpsProviderChangeReceiver();
        }
        return instance;
    }

    /**
     * Only fills an empty slot. Once a callback is stored, later calls here are ignored and only
     * init can replace it.
     */
    public void setProviderChangeCallBack(OPGpsProviderChangeCallBack anyCallback){

        if(providerChangeCallBack == null){
            providerChangeCallBack = anyCallback;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("IKT-gps-notif atas: " + OPSettingInfo.getGpsNotificationEnabled(context));

        String gpsNotificationPreference = OPSettingInfo.getGpsNotificationEnabled(context);

        // The state comes from MyLocationManager rather than from the intent, so the broadcast
        // acts only as a trigger.
        String providerStateChange = MyLocationManager.getInstance(context).getProviderState();

        // The callback hears every change, before the notification setting is checked and whatever
        // that setting is.
        if(providerChangeCallBack != null){

            providerChangeCallBack.onProviderChange(providerStateChange);
        }

        // Only the exact string "OFF" turns notifications off; any other stored value leaves them
        // on.
        if(!gpsNotificationPreference.equals("OFF")){

            if(providerStateChange.equals("disabled")){

                /*Builds the notification and issues it.*/
                int mNotificationId = 1;

                Intent startMainActivity = new Intent(context, MainTabActivity.class);
                PendingIntent startMainActivityPIntent = PendingIntent.getActivity(context, 0, startMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_insight_logo_reverse)
                        .setAutoCancel(true)
                        .setContentTitle(OPLanguageHandler.getInstance(context).getStringValue("gps_provider_disabled_notif_title"))
                        .setContentText(OPLanguageHandler.getInstance(context).getStringValue("gps_provider_disabled_notif_text"));

                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mBuilder.setContentIntent(startMainActivityPIntent);

                // Because the id is fixed, a later disable event replaces the earlier notification
                // instead of adding a second one.
                mNotifyMgr.notify(mNotificationId, mBuilder.build());

                //MediaPlayer
                Uri alertTone = getAlarmUri();
                playSound(context, alertTone);

                //vibrate
                Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern is in milliseconds and alternates wait and vibrate, starting with a
                // 0 ms wait: 200 on, 100 off, 200 on, 500 off, 500 on, then a final 500 off. The
                // -1 plays it once without repeating.
                vb.vibrate(new long[]{0, 200, 100, 200, 500, 500, 500}, -1);
            }
        }
    }

    /**
     * Plays the tone once on the alarm stream and stays silent when the alarm volume is zero. An
     * IOException from loading or preparing the source is only printed.
     */
    private void playSound(Context context, Uri alert) {

        MediaPlayer mMediaPlayer = new MediaPlayer();
        try {

            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {

            System.out.println("OOPS");
        }
    }

    /**
     * Falls back from the default notification sound to the alarm sound and then the ringtone. The
     * result is null only if all three are missing.
     */
    private Uri getAlarmUri(){

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert == null) {

            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {

                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        return alert;
    }

    @Override
    public void onProviderStateChange(String providerState) {

    }


    public interface OPGpsProviderChangeCallBack{

        public void onProviderChange(String providerState);
    }
}
