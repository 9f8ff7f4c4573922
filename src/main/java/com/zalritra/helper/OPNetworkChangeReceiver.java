/*
 * Handles connectivity broadcasts. It reads the network type from SystemUtils and passes it to one
 * static callback; when the type is not "0", it works through pending queues. The general queue
 * from OPQueueHandler is processed when it has items and allows automatic processing. The POD
 * queue is checked separately and is processed only when the automatic POD queue setting is on. A
 * type of "0" is treated as no connection and is only logged.
 */
package com.zalritra.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.queue.OPPodQueueHandler;
import com.zalritra.tools.OPQueueHandler;

public class OPNetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "OPNetworkChangeReceiver";

    private static OPNetworkChangeReceiver instance = null;
    private static OPNetworkStateCallBack networkCallBack = null;

    /**
     * Replaces any stored callback. Every receiver instance shares it because the field is static.
     */
    public static void init(Context context, OPNetworkStateCallBack networkStateCallBack){
        networkCallBack = networkStateCallBack;
    }

    public static OPNetworkChangeReceiver getInstance(){
        if(instance == null){
            instance = new OPNetworkChangeReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String networkState = SystemUtils.getNetworkType(context);

        if(networkCallBack != null){
            // The callback is told of every change, connected or not, before any queue work
            // starts.
            networkCallBack.onNetworkStateChange(networkState);
        }

        if(!networkState.equals("0")){
            // interaction can happen only if network is available
            Log.d(TAG, "onReceive: IKT-network status is connected: checking for Q...");
            // The && keeps autoProcessedQueue from being asked when no queue is available.
            if(OPQueueHandler.getInstance().isQueueAvailable(context) && OPQueueHandler.getInstance().autoProcessedQueue(context)){
                Log.d(TAG, "onReceive: IKT-Q is available, processing...");
                OPQueueHandler.getInstance().processQueue(context);
            }else{
                Log.d(TAG, "onReceive: IKT-no Q..");
            }

            // POD queue check
            if(OPPodQueueHandler.getInstance().isPodQueueAvailable(context)){
                // Reached whenever the POD queue has items, whether or not the general queue was
                // processed. Only this setting decides whether the POD queue runs.
                if(OPSettingInfo.isAutomaticPodQueueProcessingEnabled(context)){
                    Log.d(TAG, "onReceive: IKT-POD queue is available, processing it now...");
                    OPPodQueueHandler.getInstance().processQueue(context);
                }else{
                    Log.d(TAG, "onReceive: IKT-POD queue is available but NOT processed due to automatic processing is disabled");
                }
            }
        }else{
            Log.d(TAG, "onReceive: IKT-network is not connected...");
        }
    }

    public interface OPNetworkStateCallBack{

        public void onNetworkStateChange(String networkState);
    }
}
