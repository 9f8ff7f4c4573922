/*
 * Shows network diagnostics and runs a download speed test. onCreate fills labels for the
 * connection type, the mobile radio type, the operator name and the API connection timeouts, and
 * adds a note with the stored country. onResume and the refresh button each start mWorker on a new
 * thread, which streams a test URL one byte at a time and sends SpeedInfo results to mHandler as
 * messages. mHandler runs on the main thread and writes the speed label. It hides the progress
 * layout when the download completes, and a failed download hides it through mHideProgress.
 */
package com.zalritra.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.httprequest.Api;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class NetworkInfoActivity extends Activity {

    private static final String TAG = NetworkInfoActivity.class.getSimpleName();

    private DecimalFormat mDecimalFormatter = new DecimalFormat();

    private RelativeLayout progressLayout;
    private TextView speedValLabel;
    private TextView connectionType;
    /**
     * Multiplies kilobits by this to get megabits: 1024 kbit/s times 1/1024 is 1 Mbit/s.
     */
    private static final double KILOBIT_TO_MEGABIT = 1.0D / 1024.0D;
    /**
     * A byte is 8 bits and a kilobit is 1024 bits here, so bytes times 8/1024, which is 1/128,
     * gives kilobits; 128 B/s is 1 kbit/s.
     */
    private static final double BYTE_TO_KILOBIT = 1.0D / 128.0D;
    private static final double EDGE_THRESHOLD = 176.0D;
    /**
     * Minimum length in milliseconds of a measuring window before the read loop sends an
     * intermediate speed report.
     */
    private static final int UPDATE_THRESHOLD = 300;
    /**
     * One MiB; the progress percent in msg.arg1 is bytesIn divided by this, so 524288 bytes
     * reports 50 and a larger download reports over 100.
     */
    private static final int EXPECTED_SIZE_IN_BYTES = 1048576;
    /**
     * Message codes shared by mWorker and the switch in mHandler.
     */
    private final int MSG_UPDATE_STATUS = 0;
    private final int MSG_UPDATE_CONNECTION_TIME = 1;
    private final int MSG_COMPLETE_STATUS = 2;

    @SuppressLint("WrongThread")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_network_info_layout);
        MainApplication.getInstance().addActivity(this);

        TextView lb_title = (TextView) findViewById(R.id.tv_setting_title);
        lb_title.setTypeface(Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf"));


        Button btnBack = (Button) findViewById(R.id.network_backBtn);
        progressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
        Button refresh = (Button) findViewById(R.id.refresh_button);
        TextView networkTypeLabel = (TextView) findViewById(R.id.net_type_val_label);
        TextView mobileOperatorLabel = (TextView) findViewById(R.id.operator_val_label);
        speedValLabel = (TextView) findViewById(R.id.speed_val_label);

        TextView getConTime = (TextView) findViewById(R.id.get_method_val_label);
        TextView postConTime = (TextView) findViewById(R.id.post_method_val_label);
        TextView putConTime = (TextView) findViewById(R.id.put_method_val_label);

        TextView getConTimeSoc = (TextView) findViewById(R.id.soc_get_method_val_label);
        TextView postConTimeSoc = (TextView) findViewById(R.id.soc_post_method_val_label);
        TextView putConTimeSoc = (TextView) findViewById(R.id.soc_put_method_val_label);

        connectionType = (TextView) findViewById(R.id.network_val_label);
        // Summarizes the active connection as Wi-Fi, mobile, other or none; the refresh button
        // reads it again.
        connectionType.setText(getNetworkType());
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Shows the radio technology name from TelephonyManager, even when the active connection
        // is Wi-Fi.
        networkTypeLabel.setText(getNetworkType(telephonyManager.getNetworkType()));

        mobileOperatorLabel.setText(telephonyManager.getNetworkOperatorName());

        // Each label shows the configured connection timeout for that HTTP method, followed by
        // "ms".
        getConTime.setText(Api.getApiConTimeout(getApplicationContext(), "GET") + " ms");
        postConTime.setText(Api.getApiConTimeout(getApplicationContext(), "POST") + " ms");
        putConTime.setText(Api.getApiConTimeout(getApplicationContext(), "PUT") + " ms");

        // The socket rows are filled from the same Api.getApiConTimeout calls as the rows above.
        getConTimeSoc.setText(Api.getApiConTimeout(getApplicationContext(), "GET") + " ms");
        postConTimeSoc.setText(Api.getApiConTimeout(getApplicationContext(), "POST") + " ms");
        putConTimeSoc.setText(Api.getApiConTimeout(getApplicationContext(), "PUT") + " ms");

        refresh.setOnClickListener(clickListener);
        btnBack.setOnClickListener(clickListener);
        // Hidden here only briefly: onResume runs after onCreate, shows the layout again and
        // starts the first speed test.
        progressLayout.setVisibility(View.GONE);

        String country = OPSettingInfo.getCountry(getApplicationContext());
        // A null or empty stored country appears as Other in the note.
        if (country == null || country.equals("")) {
            country = "Other";
        }

        String noteDesc = String.format("Network Setting for Country %s", country);
        TextView lb_note = (TextView) findViewById(R.id.note_label);
        lb_note.setText(noteDesc);
    }

    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.network_backBtn:
                    finish();
                    // Plays the slide-right transition when leaving; onBackPressed uses the same
                    // pair.
                    overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in,
                            com.adiacipta.paptoslic.R.anim.push_right_out);
                    break;
                case R.id.refresh_button:
                    progressLayout.setVisibility(View.VISIBLE);
                    // Each tap starts a separate download thread, and the progress layout is
                    // hidden by MSG_COMPLETE_STATUS or when the download fails.
                    Thread thread = new Thread(mWorker);
                    thread.start();
                    // Reads the connection summary at tap time; the speed result arrives later
                    // through mHandler.
                    connectionType.setText(getNetworkType());
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onBackPressed() {
        // Lets the framework handle back, then overrides the transition so the system back key
        // exits with the same slide as the on-screen button.
        super.onBackPressed();
        finish();
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in,
                com.adiacipta.paptoslic.R.anim.push_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first one after onCreate, shows the progress layout and
        // starts another download thread.
        progressLayout.setVisibility(View.VISIBLE);
        Thread thread = new Thread(mWorker);
        thread.start();
    }

    /**
     * Reads the active network from ConnectivityManager; null means no connection, and any type
     * other than Wi-Fi or mobile maps to Other.
     */
    public String getNetworkType() {

        ConnectivityManager conMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connection = conMgr.getActiveNetworkInfo();
        if (connection == null)
        {
            return "Not connected";
        }
        else {
            if (connection.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return "Wi-Fi";
            }
            if (connection.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                return "Mobile Data";
            }
            return "Other";
        }
    }

    // Downloads a test resource, reporting connection time, intermediate speed and final speed to mHandler
    private final Runnable mWorker = new Runnable() {

        // Runs on a background thread. It only posts results through mHandler, which touches the
        // views on the main thread. If the connection fails, it logs the error and hides the
        // progress layout on the main thread.
        public void run() {

            String httpURL = "http://speedtest.example";

            InputStream stream = null;
            // bytesIn counts the whole download; bytesInThreshold counts only the bytes since the
            // last intermediate report and resets with it.
            int bytesIn = 0;
            int bytesInThreshold = 0;
            URL url;
            URLConnection connection = null;
            long startTime;
            long endTime;
            long snapShotStart;
            // Holds the elapsed milliseconds of the current window; starting at 0 keeps the first
            // byte from triggering a report.
            long snapShotEnd = 0;
            long diffTime;
            try {

                long connectStartTime = System.currentTimeMillis();
                url = new URL(httpURL);
                connection = url.openConnection();
                connection.setUseCaches(false);
                // The timer covers URL parsing, openConnection and setUseCaches only; the request
                // itself goes out in getInputStream after the timer stops.
                long conTime = (System.currentTimeMillis()-connectStartTime);
                stream = connection.getInputStream();

                Message msgUpdateConnectionTime = Message.obtain(mHandler,
                        MSG_UPDATE_CONNECTION_TIME);
                msgUpdateConnectionTime.arg1 = (int)conTime;
                mHandler.sendMessage(msgUpdateConnectionTime);

                startTime = System.currentTimeMillis();
                snapShotStart = System.currentTimeMillis();


                // Reads one byte per call and updates the window timer after each byte, so a
                // report fires on the first byte read once the window reaches 300 ms.
                while (stream.read() != -1) {
                    ++bytesIn;
                    ++bytesInThreshold;
                    if (snapShotEnd >= UPDATE_THRESHOLD) {

                        // Integer percent of the expected 1 MiB, truncated toward zero.
                        int csp = (int) (((double) bytesIn) / EXPECTED_SIZE_IN_BYTES * 100);
                        // Speed for this window only: bytesInThreshold over snapShotEnd, which is
                        // at least UPDATE_THRESHOLD here, so the divisor is never zero.
                        Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS,
                                calculate(snapShotEnd, bytesInThreshold));


                        msg.arg1 = csp;
                        msg.arg2 = bytesIn;
                        mHandler.sendMessage(msg);

                        // Starts a new window, so the next report counts only bytes read after
                        // this point.
                        snapShotStart = System.currentTimeMillis();
                        snapShotEnd = 0;
                        bytesInThreshold = 0;
                    }

                    snapShotEnd = System.currentTimeMillis() - snapShotStart;
                }

                System.out.println("IKT-bytesIn: " + bytesIn);

                endTime = System.currentTimeMillis();
                diffTime = endTime - startTime;
                // A download that finishes within one millisecond would give calculate a zero
                // divisor, so the elapsed time is raised to 1 ms.
                diffTime = (diffTime == 0 ? 1 : diffTime);
                Message msg = Message.obtain(mHandler, MSG_COMPLETE_STATUS,
                        calculate(diffTime, bytesIn));

                msg.arg1 = bytesIn;
                mHandler.sendMessage(msg);

            } catch (MalformedURLException e) {
                Log.e(TAG, String.valueOf(e.getMessage()), e);
                // Views may only be touched on the main thread, so the progress layout is hidden
                // through mHandler instead of here.
                mHandler.post(mHideProgress);
            } catch (IOException e) {
                Log.e(TAG, String.valueOf(e.getMessage()), e);
                mHandler.post(mHideProgress);
            } finally {
                // Closes the stream after success or failure; an error while closing is ignored,
                // so it does not escape run.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    };


    /**
     * Posted to mHandler when the download fails, so the progress layout disappears on the main
     * thread.
     */
    private final Runnable mHideProgress = new Runnable() {
        public void run() {
            progressLayout.setVisibility(View.GONE);
        }
    };

    /**
     * bytesIn / timeInMills * 1000 gives bytes per second; 262144 bytes in 2000 ms gives 131072
     * B/s, times 1/128 is 1024 kbit/s, times 1/1024 is 1 Mbit/s.
     */
    private SpeedInfo calculate(final long timeInMills, final long bytesIn) {
        SpeedInfo info = new SpeedInfo();
        double kibps = ((double) bytesIn / timeInMills) * 1000;
        double kbs = kibps * BYTE_TO_KILOBIT;
        double mbs = kbs * KILOBIT_TO_MEGABIT;
        info.downspeed = kibps;
        info.kilobits = kbs;
        info.megabits = mbs;
        return info;
    }

    /**
     * Carries one speed result from mWorker to mHandler in msg.obj: bytes per second, kilobits per
     * second and megabits per second.
     */
    private static class SpeedInfo {
        @SuppressWarnings("unused")
        public double downspeed = 0;
        public double kilobits = 0;
        public double megabits = 0;
    }

    @SuppressWarnings("deprecation")
    private String getNetworkType(int speed) {

        String st = "UNKNOWN";

        switch (speed) {

            case TelephonyManager.NETWORK_TYPE_GPRS: st = "GPRS";break;
            case TelephonyManager.NETWORK_TYPE_EDGE: st = "EDGE";break;
            case TelephonyManager.NETWORK_TYPE_UMTS: st = "UMTS";break;
            case TelephonyManager.NETWORK_TYPE_CDMA: st = "CDMA";break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: st = "EVDO 0";break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A: st = "EVDO A";break;
            case TelephonyManager.NETWORK_TYPE_HSDPA: st = "HSDPA";break;
            case TelephonyManager.NETWORK_TYPE_HSUPA: st = "HSUPA";break;
            case TelephonyManager.NETWORK_TYPE_HSPA: st = "HSPA";break;
            case TelephonyManager.NETWORK_TYPE_IDEN: st = "IDEN";break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B: st = "EVDO B";break;
            case TelephonyManager.NETWORK_TYPE_LTE: st = "LTE";break;
            case TelephonyManager.NETWORK_TYPE_EHRPD: st = "EHRDP";break;
            case TelephonyManager.NETWORK_TYPE_HSPAP: st = "HSPAP";break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: st = "UNKNOWN";break;

        }
        return st;
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {

        @SuppressLint("DefaultLocale")
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_UPDATE_STATUS:
                    // Intermediate updates show the window's kilobit rate through the default
                    // DecimalFormat, with no unit.
                    SpeedInfo downloadInfo = (SpeedInfo) msg.obj;

                    speedValLabel.setText(String.format(mDecimalFormatter
                            .format(downloadInfo.kilobits)));

                    break;
                case MSG_UPDATE_CONNECTION_TIME:
                    break;

                case MSG_COMPLETE_STATUS:
                    SpeedInfo info = (SpeedInfo) msg.obj;
                    // Shows the rate over the whole download unformatted with a kbps suffix; on
                    // success, only this message hides the progress layout.
                    speedValLabel.setText(String
                            .valueOf(
                                    info.kilobits) + " kbps");

                    progressLayout.setVisibility(View.GONE);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };


}
