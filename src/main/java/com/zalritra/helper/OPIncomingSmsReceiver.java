/*
 * Reads incoming SMS broadcasts, turns each PDU into an SmsMessage and checks its body for an
 * activation code. A code is the trimmed text after the last colon and must be exactly six
 * characters long. A match is rebroadcast inside this app with the action
 * com.zalritra.delivery.SMS_ACTIVATION_CODE, with the code under extra_sms_message.
 */
package com.zalritra.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Pattern;

public class OPIncomingSmsReceiver extends BroadcastReceiver{

    private static final String TAG = "OPIncomingSmsReceiver";
    public OPIncomingSmsReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object[] pdus = (Object[]) extras.get("pdus");
            // A missing pdus extra gives an empty array, so the loop does nothing.
            SmsMessage messages[] = new SmsMessage[pdus != null ? pdus.length : 0];
            for (int i = 0; i < messages.length; i++) {
                // From Android M onward, the format extra tells createFromPdu how to decode the
                // PDU.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String format = extras.getString("format");
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                } else {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                String message = messages[i].getMessageBody();
                messages[i].getOriginatingAddress();
                Log.d(TAG, "onReceive: IKT-sms-received-m");
                // Each PDU is parsed on its own, so a code must fit inside one part's body.
                parseActivationCode(context, message);
            }
        }
    }

    private void parseActivationCode(Context mContext, String message){

        // Pattern.quote makes the colon literal. For example, "Your code: 123456" splits into
        // "Your code" and " 123456", which trims to "123456". "No colon here" gives a single part
        // and is rejected.
        String[] splitString = message.split(Pattern.quote(":"));
        if(splitString.length >= 2){
            // the activation code is expected after the last colon
            int index = splitString.length-1;
            String codePossible = splitString[index].trim();
            // Only the length is checked, so any six characters pass, digits or not.
            if(codePossible.length() == 6){
                smsActivationCodeReceived(codePossible, mContext);
            }else{
                Log.d(TAG, "IKT-parseAndSetupActivationCode: NOT the correct code: " + codePossible);
            }
        }else{
            Log.d(TAG, "IKT-parseAndSetupActivationCode: IKT-Not the expected SMS, you know!");
        }
    }

    private void smsActivationCodeReceived(String code, Context mContext){

        Intent localSmsBroadcastIntent = new Intent("com.zalritra.delivery.SMS_ACTIVATION_CODE");
        localSmsBroadcastIntent.putExtra("extra_sms_message", code);
        // setPackage limits delivery to receivers in this app.
        localSmsBroadcastIntent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(localSmsBroadcastIntent);
    }
}
