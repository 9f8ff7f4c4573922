/*
 * Runs a location-tracking service that turns device fixes into "ping" uploads and keeps a
 * reminder notification for pending queues. Fixes arrive from the fused location client and from
 * MyLocationManager through onCurrentLocation, and both feed processLocationUpdate. That method
 * updates the shared latitude/longitude fields, notifies the listener, and applies two rules: a
 * stuck rule based only on time, and a moving rule based on time plus distance. doUploadNow then
 * sends the ping through loadData when online, or stores it with addPingDataToQueue when offline
 * or when sending fails. The last ping's time and position are kept in OPSettingInfo and serve as
 * the baseline for the next decision, and isLoadingData plus uploadTryCount stop overlapping
 * uploads. onCreate must set up the location clients before onStartCommand builds the request,
 * builds the settings request and then starts updates, in that order.
 */
package com.zalritra.delivery;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.queue.OPPodQueueHandler;
import com.zalritra.tools.OPBatteryStateHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPQueueHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Implements MyLocationManager.LocationCallBack so the manager registered in onCreate can deliver
 * fixes through onCurrentLocation.
 */
public class TimerService extends Service implements MyLocationManager.LocationCallBack

{
    /**
     * Callbacks for a bound or attached client: the data callback fires for every processed fix,
     * and the ping callback fires only on a status "200" upload response.
     */
    public interface OPTimerServiceListener
    {
        public void onTimerServiceDataUpdate(String latitude, String longitude, String speed, String bearing, String altitude, String time);
        public void onPingSuccessfullyDone();
    }

    private static final String TAG = "IKT-TimerService";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at the instance being
     * destroyed, so getInstance returns null when no service is alive.
     */
    private static TimerService instance = null;

    /**
     * Latest fix as strings, empty until the first fix arrives; doUploadNow reads these fields,
     * not its own arguments, for the coordinates it sends.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Kilometres; processLocationUpdate multiplies it by 1000 before comparing it with the metre
     * distance from getDistance.
     */
    private double pingDistance = 0.0;
    /**
     * Seconds that must pass since the last ping before the moving rule can fire.
     */
    private int movingTimeInterval = 0;
    /**
     * Seconds after which a ping is sent regardless of distance travelled.
     */
    private int stuckTimeInterval = 0;
    /**
     * True while a ping upload is in flight; while set, processLocationUpdate counts a try instead
     * of starting another upload.
     */
    private boolean isLoadingData = false;

    private final IBinder mBinder = new LocalBinder();
    private OPTimerServiceListener timerServiceListener = null;
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * Counts triggers blocked by isLoadingData; once it reaches 7, the next blocked trigger clears
     * the flag and resets the counter, so a response that never comes cannot block uploads
     * forever.
     */
    private int uploadTryCount = 0;

    /**
     * Returned from onBind so a bound caller in the same process can reach this service instance.
     */
    private class LocalBinder extends Binder
    {
        TimerService getService ()
        {
            return TimerService.this;
        }
    }

    public static TimerService getInstance ()
    {
        return instance;
    }

    public void setTimerServiceListener (OPTimerServiceListener timerServiceListener)
    {
        this.timerServiceListener = timerServiceListener;
    }

    /**
     * Creates the fused and settings clients and seeds the state with the last cached fix. Without
     * fine or coarse location permission it returns early and both clients stay null.
     */
    private void initiateFusedLocation ()
    {
        Log.d(TAG,"KTI-fused-latlon: initiate fused location");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        // getLastLocation may succeed with a null location when nothing is cached, which the null
        // check below handles.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
        {
            @Override
            public void onSuccess (Location location)
            {
                if (location != null)
                {
                    Log.d(TAG, "IKT-fused-latlon: " + location.getLatitude() + ", " + location.getLongitude());
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());

                    processLocationUpdate(location);
                }
            }
        });
    }

    @Override
    public void onCreate ()
    {
        instance = this;

        // The stored setting is a string; null or empty falls back to 5 × 1609.344 / 1000 =
        // 8.04672 km, that is, 8046.72 m of travel. A non-numeric value makes parseDouble throw
        // here.
        if (OPSettingInfo.getPingDistance(this.getApplicationContext()) != null && !"".equals(OPSettingInfo.getPingDistance(this.getApplicationContext())))
            pingDistance = Double.parseDouble(OPSettingInfo.getPingDistance(this.getApplicationContext()));
        else
            pingDistance = 5 * 1609.344 / 1000;

        // Same fallback pattern for the intervals: 300 seconds for the moving rule and 3600
        // seconds for the stuck rule, with parseInt throwing on non-numeric text.
        if (OPSettingInfo.getPingMovingTimeInterval(this.getApplicationContext()) != null && !"".equals(OPSettingInfo.getPingMovingTimeInterval(this.getApplicationContext())))
            movingTimeInterval = Integer.parseInt(OPSettingInfo.getPingMovingTimeInterval(this.getApplicationContext()));
        else
            movingTimeInterval = 300;

        if (OPSettingInfo.getPingStuckTimeInterval(this.getApplicationContext()) != null && !"".equals(OPSettingInfo.getPingStuckTimeInterval(this.getApplicationContext())))
            stuckTimeInterval = Integer.parseInt(OPSettingInfo.getPingStuckTimeInterval(this.getApplicationContext()));
        else
            stuckTimeInterval = 3600;

        // Location sources and the battery receiver are registered before the service goes to the
        // foreground. onDestroy undoes all three.
        initiateFusedLocation();
        MyLocationManager.getInstance(this.getApplicationContext()).setLocationCallBack(this);
        OPBatteryStateHandler.getInstance().registerBatteryStateBroadcastWithContext(this);

        // From Android O on, a notification channel must exist before startForeground, so one is
        // created and an empty notification is posted under id 1. The visible sticky text comes
        // later from applyStatusBar in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "OPTimerServiceID";
            String channelName = "OPTimerServiceChannel";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("").setContentText("").build();

            startForeground(1, notification);
        }

        super.onCreate();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // "UAT " is prepended to the title when SystemUtils.isUAT reports true.
        String prefix = SystemUtils.isUAT(this.getApplicationContext()) ? "UAT " : "";
        String title = OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("sticky_notif_title");
        String msg = OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("sticky_notif_text");

        // The language handler may return null or empty for a missing key, so fixed English text
        // is used instead.
        if (title == null || title.equals("")) {
            title = "Acme Driver App is Running";
        }

        if (msg == null || msg.equals("")) {
            msg = "Tap to open the app";
        }

        // 113 serves as the notification id for the sticky notification; onDestroy cancels the
        // same id.
        applyStatusBar(prefix + title, msg, 113);

        Log.d(TAG, "onStartCommand: IKT-TimerService-Starting TimerService");

        // Without permission the user only sees a toast. No updates are requested, but the service
        // still returns START_STICKY.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this.getApplicationContext(), "Please grant access location permission", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The callback is created once and reused, so stopLocationUpdates removes the same
            // object that was registered.
            if (mLocationCallback == null)
                createLocationCallback();
            // Order matters: the settings request is built from mLocationRequest, and
            // startLocationUpdates uses both.
            createLocationRequest();
            buildLocationSettingsRequest();
            startLocationUpdates();
        }

        // START_STICKY asks the system to restart the service after it is killed; the intent
        // argument is never read, so a null restart intent does no harm here.
        return START_STICKY;
    }

    @Override
    public void onDestroy ()
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(113);

        // Both location sources are shut down: the fused callback and the MyLocationManager
        // source.
        stopLocationUpdates();
        stopLocationService();
        OPBatteryStateHandler.getInstance().destroy(this);
        if (instance == this)
            instance = null;

        super.onDestroy();

        Log.d(TAG, "onDestroy: IKT-TimerService-onDestory");
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        return mBinder;
    }

    //Fused Location Provider
    private static final String KEY_LOCATION = "location";
    private static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Fused updates are requested about every 10 000 ms and accepted as often as every 5 000 ms,
     * half the interval.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Most recent fix delivered by the fused callback; mLastUpdateTime records when it arrived, in
     * the locale's time format, and is only logged.
     */
    private Location mCurrentLocation;
    private String mLastUpdateTime;

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void createLocationCallback() {
        // A result may carry several fixes; only the last one is used.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                Log.d(TAG, "onLocationResult: IKT-lat/lon/time: " + mCurrentLocation.getLatitude() + "/" + mCurrentLocation.getLongitude() + "/" + mLastUpdateTime);

                latitude = String.valueOf(mCurrentLocation.getLatitude());
                longitude = String.valueOf(mCurrentLocation.getLongitude());

                processLocationUpdate(mCurrentLocation);
            }
        };
    }

    private void startLocationUpdates() {
        // The settings check is asynchronous. Updates are requested only in the success listener,
        // and failures are only logged, so a device with unsuitable settings gets no fused
        // updates.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)

                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(TAG, "IKT-All location settings are satisfied.");

                        // Permission is checked again at the moment of the request; if it is gone,
                        // nothing is requested.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        {
                            return;
                        }

                        // Task listeners added without an executor run on the main thread, so
                        // Looper.myLooper() here makes the location callbacks arrive on the main
                        // looper.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
            public void onFailure(@NonNull Exception e) {
                // Treats the failure as an ApiException. RESOLUTION_REQUIRED and
                // SETTINGS_CHANGE_UNAVAILABLE are only logged, no resolution is started, and other
                // codes are ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "IKT-Location settings are not satisfied. Attempting to upgrade "
                                        + "location settings ");
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be " +
                                "fixed here. Fix in Settings.";
                        Log.e(TAG, errorMessage);
                }


            }
        });

    }

    /**
     * A null callback means onStartCommand never got past the permission check, so there is
     * nothing to remove. Removal completes asynchronously.
     */
    private void stopLocationUpdates() {
        if (mLocationCallback != null ) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.d(TAG, "onComplete: IKT-locationUpdate stopped");
                        }
                    });
        } else {
            Log.d(TAG, "IKT-stopLocationUpdates: updates never requested, no-op.");
        }

    }

    /**
     * Wraps mLocationRequest, so createLocationRequest must have run first.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Great-circle (haversine) distance in metres on a sphere of radius EARTH_RADIUS; note that
     * longitude comes before latitude in each pair. Example: two points with equal longitude and
     * latitudes one degree apart give 0.0174533 rad × 6378137 ≈ 111319.49 m.
     */
    public static double getDistance (double lon1, double lat1, double lon2, double lat2)
    {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lon1) - rad(lon2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places, for example 123.456789 becomes 123.4568.
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }

    private static double rad (double d)
    {
        return d * Math.PI / 180d;
    }

    /**
     * Returns to − from in whole seconds; both strings are parsed as "yyyy-MM-dd HH:mm:ss".
     * Parsing reads only the leading part, so a stored value with ".SSS" milliseconds still parses
     * and the milliseconds are dropped. Example: 10:00:00 to 10:05:30 on the same day gives 330.
     */
    private int getTimeDiff (String from, String to)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateFrom = null;
        Date dateTo = null;
        try
        {
            dateFrom = simpleDateFormat.parse(from);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        try
        {
            dateTo = simpleDateFormat.parse(to);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // If to is earlier than from, the difference, and so the result, is negative.
        long diff = dateTo.getTime()-dateFrom.getTime();

        long second = diff/1000;
        long day = second/(24*60*60);
        long hour = (second%(24*60*60))/(60*60);
        long minute = (second%(60*60))/(60);
        long secondOfMinute = (second%60)/60;
        // Only this total is returned; division truncates any partial second.
        int diffSeconds = (int) second;

        return diffSeconds;
    }

    /**
     * Sends one ping through MainTask and handles the reply. "timeout", null, non-JSON and any
     * status other than 200, 401 or 403 all end in addPingDataToQueue; 200 records the ping as the
     * new baseline; 401 and 403 stop the service.
     */
    public void loadData (final String myLat, final String myLon, final String speed, final String bearing)
    {
        final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // eventDate is taken at call time, not at response time, and becomes the stored last ping
        // time on success.
        final String eventDate = sDateFormat.format(new java.util.Date());

        // Set before the task starts; cleared by the 200 and 401/403 branches here, and by
        // addPingDataToQueue on every other path.
        isLoadingData = true;

        MainTask mainTask = new MainTask(this.getApplicationContext());
        mainTask.setMainTaskListener(new MainTask.MainTaskListener()
        {
            @Override
            public void result (final String response)
            {
                Log.d(TAG, "loadData-result: IKT-TimerService-PING-result: " + response);

                if (response != null)
                {
                    // Display summary prefixed "U" with the response time; queued pings get a "Q"
                    // summary instead.
                    final String myData = "U {" + sDateFormat.format(new java.util.Date()) + "}: {\"lat\":\"" + myLat + "\",\"long\":\"" + myLon + "\",\"speed\":\"" + speed + "\",\"bearing\":\"" + bearing + "\",\"eventDate\":\"" + eventDate + "\"}";

                    if (response.equals("timeout"))
                    {
                        addPingDataToQueue(myLat, myLon, speed, bearing);
                    } else {
                        try
                        {
                            JSONObject object = new JSONObject(response);
                            String status = object.optString("status");

                            Log.d(TAG, "loadData-result: IKT-TimerService-status: " + status);

                            // optString returns "" when "status" is absent, which falls into the
                            // default branch and queues the ping.
                            switch (status) {
                                case "200":
                                    Log.d(TAG, "loadData-result: IKT-TimerService-Upload PING data success");

                                    // Position and time saved here are what processLocationUpdate
                                    // later measures elapsed time and distance from.
                                    OPSettingInfo.setLastPingTime(getApplicationContext(), eventDate);
                                    OPSettingInfo.setLatitude(getApplicationContext(), myLat);
                                    OPSettingInfo.setLongitude(getApplicationContext(), myLon);
                                    OPSettingInfo.setSpeed(getApplicationContext(), speed);
                                    OPSettingInfo.setBearing(getApplicationContext(), bearing);

                                    final String connectedServer = Api.getApiUrl(getApplicationContext()) + "/delivery/user/ping";

                                    // The current summary is moved to "previous" only when it is
                                    // non-empty, so an empty value never overwrites an earlier
                                    // previous entry.
                                    if (OPSettingInfo.getCurrentPingData(getApplicationContext()) != null && !OPSettingInfo.getCurrentPingData(getApplicationContext()).equals("")) {
                                        OPSettingInfo.setPreviousPingData(getApplicationContext(), OPSettingInfo.getCurrentPingData(getApplicationContext()));
                                    }

                                    OPSettingInfo.setCurrentPingData(getApplicationContext(), myData);
                                    OPSettingInfo.setConnectedServer(getApplicationContext(), connectedServer);

                                    isLoadingData = false;

                                    if (timerServiceListener != null) {
                                        timerServiceListener.onPingSuccessfullyDone();
                                    }

                                    break;
                                case "401":
                                case "403":
                                    // Broadcasts the rejection, then stopSelf leads to onDestroy,
                                    // which removes location updates and the sticky notification.
                                    final Intent intent = new Intent("com.zalritra.delivery.FORBIDDEN_RESPONSE");
                                    sendBroadcast(intent);

                                    isLoadingData = false;

                                    Log.d(TAG, "loadData-result: IKT-TimerService-Stopping services, 403...");

                                    stopSelf();

                                    break;
                                default:
                                    Log.d(TAG, "loadData-result: IKT-TimerService-Upload PING data failed. Status: " + status);
                                    addPingDataToQueue(myLat, myLon, speed, bearing);
                                    break;
                            }
                        }
                        catch (Exception e) {
                            // Any exception in parsing or handling, including malformed JSON,
                            // re-queues the ping.
                            addPingDataToQueue(myLat, myLon, speed, bearing);
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    addPingDataToQueue(myLat, myLon, speed, bearing);
                }
            }
        });

        // The first argument is the action name for MainTask, followed by the four ping values in
        // order.
        mainTask.execute("submitLaTLng", myLat, myLon, speed, bearing);
    }

    /**
     * Processes the OPQueueHandler queue only when online and both its availability and
     * auto-process checks return true.
     */
    private void checkAndProcessQueue()
    {
        if (isOnline())
        {
            Log.d(TAG, "Checking for queues...");
            if (OPQueueHandler.getInstance().isQueueAvailable(getApplicationContext()) && OPQueueHandler.getInstance().autoProcessedQueue(this.getApplicationContext()))
            {
                Log.d(TAG, "Processing queues...");
                OPQueueHandler.getInstance().processQueue(this.getApplicationContext());
            }
        }
    }

    /**
     * Stores the ping in the local database and then updates the same settings as a successful
     * upload. A queued ping therefore also resets the time and position baseline used for the next
     * decision.
     */
    private void addPingDataToQueue (String myLat, String myLon, String speed, String bearing)
    {
        isLoadingData = true;

        Date d = new Date();
        // The pattern adds a literal 'Z', so the time is formatted in UTC.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strDate = sFormat.format(d);

        Log.d(TAG, "addPingDataToQueue: IKT-TimerService: PING data added to queue");
        // The database row gets the UTC timestamp, while the settings below use local time without
        // milliseconds.
        OPDatabaseHandler.getInstance(this.getApplicationContext()).createPingQueue(myLat, myLon, speed, bearing, strDate);

        // Local "yyyy-MM-dd HH:mm:ss" time, the format getTimeDiff parses for the next
        // elapsed-time check.
        final String eventDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());

        OPSettingInfo.setLastPingTime(this.getApplicationContext(), eventDate);
        OPSettingInfo.setLatitude(this.getApplicationContext(), myLat);
        OPSettingInfo.setLongitude(this.getApplicationContext(), myLon);
        OPSettingInfo.setSpeed(this.getApplicationContext(), speed);
        OPSettingInfo.setBearing(this.getApplicationContext(), bearing);

        final String connectedServer = Api.getApiUrl(this.getApplicationContext()) + "/delivery/user/ping";
        final String myData = "Q: {\"lat\":\"" + myLat + "\",\"long\":\"" + myLon + "\",\"speed\":\"" + speed + "\",\"bearing\":\"" + bearing + "\",\"eventDate\":\"" + eventDate + "\"}";

        if (OPSettingInfo.getCurrentPingData(this.getApplicationContext()) != null && !OPSettingInfo.getCurrentPingData(this.getApplicationContext()).equals(""))
        {
            OPSettingInfo.setPreviousPingData(this.getApplicationContext(), OPSettingInfo.getCurrentPingData(this.getApplicationContext()));
        }

        OPSettingInfo.setCurrentPingData(this.getApplicationContext(), myData);
        OPSettingInfo.setConnectedServer(this.getApplicationContext(), connectedServer);

        // The work above is synchronous, so the flag is cleared before returning.
        isLoadingData = false;
    }

    /**
     * Entry point for fixes from MyLocationManager; unlike the fused paths it does not pre-set
     * latitude/longitude, since processLocationUpdate sets them itself.
     */
    @Override
    public void onCurrentLocation (Location location)
    {
        Log.d(TAG, "onCurrentLocation: IKT-TimerService: location update");

        processLocationUpdate(location);
    }

    /**
     * Decides per fix whether to ping. With no stored last ping time it uploads at once and
     * returns. Otherwise it measures seconds and metres since the last stored ping, applies the
     * stuck and moving rules, and then checks the queues for a reminder.
     */
    private void processLocationUpdate (Location location)
    {
        String speed = String.valueOf(location.getSpeed());
        String bearing = String.valueOf(location.getBearing());
        String altitude = String.valueOf(location.getAltitude());

        Log.d(TAG, "processLocationUpdate: lat. lon: " + location.getLatitude() + ", " + location.getLongitude());

        if (!"".equals(latitude))
            latitude = "";
        latitude = String.valueOf(location.getLatitude());

        if (!"".equals(longitude))
            longitude = "";
        longitude = String.valueOf(location.getLongitude());

        // Time of day only, passed to the listener for display.
        String eventTime = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date());
        if (timerServiceListener != null)
        {
            timerServiceListener.onTimerServiceDataUpdate(latitude, longitude, speed, bearing, altitude, eventTime);
        }

        final String lastPingTime = OPSettingInfo.getLastPingTime(this.getApplicationContext());
        final String currentTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());

        // First-ping path: no baseline exists, so an upload is attempted immediately and the
        // distance and queue checks are skipped for this fix.
        if (lastPingTime == null || "".equals(lastPingTime))
        {
            Log.d(TAG, "processLocationUpdate: IKT-TimerService-lastPingTime == null || ''.equals(lastPingTime)");
            if (!isLoadingData)
            {
                doUploadNow (speed, bearing);
            }
            else
            {
                Log.d(TAG, "processLocationUpdate: IKT-TimerService: The upload task is still in progress");
                // Example: while an upload stays in flight, blocked triggers raise the counter
                // 0→7; the eighth blocked trigger clears isLoadingData, allowing the next trigger
                // to upload.
                if (uploadTryCount < 7) {
                    uploadTryCount++;
                } else {
                    isLoadingData = false;
                    uploadTryCount = 0;
                }
            }

            return;
        }

        int elapsedTimeSinceLastSend = 0;
        // Elapsed seconds since the last ping, sent or queued.
        if (lastPingTime != null && !lastPingTime.equals("") && currentTime != null)
            elapsedTimeSinceLastSend = getTimeDiff(lastPingTime, currentTime);

        final String previousLat = OPSettingInfo.getLatitude(this.getApplicationContext());
        final String previousLon = OPSettingInfo.getLongitude(this.getApplicationContext());
        double travelledDistance = 0;

        // Distance is computed only when the stored and current coordinates are all non-empty;
        // otherwise it stays 0, so only the stuck rule can fire.
        if (previousLat != null && !previousLat.equals("") && previousLon != null && !previousLon.equals("") && longitude != null && !longitude.equals("") && latitude != null && !latitude.equals(""))
            travelledDistance = getDistance(Double.parseDouble(longitude), Double.parseDouble(latitude), Double.parseDouble(previousLon), Double.parseDouble(previousLat));

        Log.d(TAG, "processLocationUpdate: (bearing, speed, elapsedTimeSinceLastSend, travelledDistance, pingDistance): (" + bearing + ", " + speed + ", " + elapsedTimeSinceLastSend + ", " + travelledDistance + ", " + (pingDistance * 1000) + ")");

        // Stuck rule, which depends on time alone: with the default 3600, a fix 3600 s or more
        // after the last ping triggers an upload even with no movement.
        if (elapsedTimeSinceLastSend >= stuckTimeInterval)
        {
            Log.d(TAG, "processLocationUpdate: IKT-TimerService-elapsedTimeSinceLastSend >= stuckTimeInterval");

            if (!isLoadingData)
            {
                doUploadNow (speed, bearing);
            }
            else
            {
                Log.d(TAG, "processLocationUpdate: IKT-TimerService: The upload task is still in progress");
                if (uploadTryCount < 7) {
                    uploadTryCount++;
                } else {
                    isLoadingData = false;
                    uploadTryCount = 0;
                }
            }
        }

        // Moving rule, which needs both conditions: with defaults, 400 s and 9000 m fire (9000 ≥
        // 8046.72), while 400 s and 5000 m, or 200 s and 9000 m, do not.
        if (elapsedTimeSinceLastSend >= movingTimeInterval && travelledDistance >= (pingDistance * 1000))
        {
            Log.d(TAG, "processLocationUpdate: IKT-TimerService-elapsedTimeSinceLastSend >= movingTimeInterval && travelledDistance >= (pingDistance * 1000)");

            if (!isLoadingData)
            {
                doUploadNow (speed, bearing);
            }
            else
            {
                Log.d(TAG, "processLocationUpdate: IKT-TimerService: The upload task is still in progress");
                if (uploadTryCount < 7) {
                    uploadTryCount++;
                } else {
                    isLoadingData = false;
                    uploadTryCount = 0;
                }
            }
        }

        // Runs on every fix that passes the first-ping path, whether or not an upload was
        // triggered.
        checkQueueAndNotify(currentTime);
    }

    /**
     * Reminds the user about pending ping or POD queues at most once every 15 minutes, and cancels
     * the reminder once both queues are empty. currentTime uses the same format getTimeDiff
     * parses.
     */
    private void checkQueueAndNotify (String currentTime) {


        Log.d(TAG, "checkQueueAndNotify: checking queue...");
        boolean haveQueue = OPQueueHandler.getInstance().isQueueAvailable(this.getApplicationContext());

        if (haveQueue || OPPodQueueHandler.getInstance().isPodQueueAvailable(this.getApplicationContext())) {
            String lastQueueNotif = OPSettingInfo.getLastQueueNotificationTime(this.getApplicationContext());
            if (lastQueueNotif == null || lastQueueNotif.equals("")) {
                sendNotification();
                OPSettingInfo.setLastQueueNotificationTime(this.getApplicationContext(), currentTime);



            } else {
                int timeSinceLastNotif = getTimeDiff(lastQueueNotif, currentTime);
                Log.d(TAG, "checkQueueAndNotify: timeSinceLastNotif: " + timeSinceLastNotif);


                // The check is strict: a last reminder at 10:00:00 gives 900 at 10:15:00, so no
                // reminder is sent, and 901 at 10:15:01, so one is.
                if (timeSinceLastNotif > 15*60) {
                    sendNotification();
                    OPSettingInfo.setLastQueueNotificationTime(this.getApplicationContext(), currentTime);



                }
            }
        } else {
            // Cancel the notification
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // 132 is the same id sendNotification posts under, so this removes the queue
                // reminder.
                notificationManager.cancel(132);
            }
        }
    }

    /**
     * Posts the queue reminder under id 132, replacing any earlier one, on the "Queue" channel
     * with the default notification sound. Tapping it opens OPSplashActivity with the queue extra
     * and dismisses it.
     */
    public void sendNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Queue");

        Intent intent = new Intent(this, OPSplashActivity.class);
        intent.putExtra("extra_pending_intent_action_queue", "extra_pending_intent_action_queue");

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent instead
        // of keeping the old ones.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setContentIntent(pIntent);
        builder.setSmallIcon(R.drawable.ic_insight_logo_reverse);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_insight_logo));
        builder.setContentTitle(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("queue_notif_title"));
        builder.setContentText(OPLanguageHandler.getInstance(this.getApplicationContext()).getStringValue("queue_notif_msg"));
        builder.setSound(alarmSound);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);



        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(132, builder.build());
        }
    }

    /**
     * Sends the coordinates held in the latitude/longitude fields, so callers must update those
     * fields first, as processLocationUpdate does.
     */
    private void doUploadNow (String speed, String bearing) {
        if (isOnline())
        {
            Log.d(TAG, "doUploadNow: IKT-TimerService-Online: will be processing load data");
            loadData(latitude, longitude, speed, bearing);

        }
        else
        {
            Log.d(TAG, "doUploadNow: IKT-TimerService-Offline: will add data to the Q");
            addPingDataToQueue(latitude, longitude, speed, bearing);
        }
    }

    /**
     * Last known fix as a string, empty before any fix.
     */
    public String getLatitude ()
    {
        return latitude;
    }

    public String getLongitude ()
    {
        return longitude;
    }

    /**
     * Releases the MyLocationManager source; public, so it can also be called outside onDestroy.
     */
    public void stopLocationService ()
    {
        Log.d(TAG, "stopLocationService: IKT-TimerService-Location service destroyed");
        MyLocationManager.getInstance(this.getApplicationContext()).destroyLocationManager();
    }

    /**
     * Offline only when SystemUtils.getNetworkType returns "0"; any other value, including null,
     * counts as online.
     */
    private boolean isOnline ()
    {
        String status = SystemUtils.getNetworkType(this);

        if ("0".equals(status))
            return false;
        else
            return true;
    }

    /**
     * Posts an ongoing notification on the "Service" channel, with increment used as the
     * notification id, that opens MainTabActivity when tapped.
     */
    private void applyStatusBar (String title, String msg, int increment) {

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "Service")
                .setSmallIcon(R.drawable.ic_insight_logo_reverse)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_insight_logo))
                .setContentTitle(title)
                .setContentText(msg);

        Intent intent = new Intent(this, MainTabActivity.class);
        intent.putExtra("extra_pending_intent_action_none", "extra_pending_intent_action_none");

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pIntent);

        Notification notification = builder.build();

        // These flags stop "clear all" from removing it and mark it ongoing; it is removed only by
        // cancel(113) in onDestroy.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(increment, notification);
    }
}
