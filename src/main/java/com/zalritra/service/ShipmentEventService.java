/*
 * Reports a shipment status event to the delivery API, or queues it locally when the device counts
 * as offline. pushEvent builds a JSON body with the operation, a position (live, or the last
 * stored one) and a UTC timestamp. It then either queues the event through addToQueue or sends it
 * as an HTTP PUT. Both paths, and any exception raised while building, come back as a promise. A
 * 2xx reply updates the local shipment status; a 408 reply also queues the event.
 */
package com.zalritra.service;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.zalritra.async.OPDeferred;
import com.zalritra.async.OPHttpRequest;
import com.zalritra.async.OPPromise;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.Api;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ShipmentEventService {

	/**
	 * apiStatusValue is sent as the operation, shipmentStatusId is written to the local database,
	 * and titleResId is stored with a queued event. TAG is used only for logging.
	 */
	public static OPPromise pushEvent(Location location, String TAG, ShipmentInfo shipmentInfo, String titleResId, int shipmentStatusId,
																		String apiStatusValue) {
		// Everything runs inside the try, so any failure while building the request becomes a
		// rejected promise instead of a thrown exception.
		try {

			final Context context = MainApplication.getContext();

			// A network type of "0" means no connection; a slow one counts the same while the driver
			// has events queued there. The event is then queued locally and the request is not sent.
			boolean noNetwork = "0".equals(SystemUtils.getNetworkType(context)) || Utils.isEventQueuedOnSlowConnection(context);
			String token = OPUserInfo.getToken(MainApplication.getContext());
			String url = Api.getApiUrl(MainApplication.getContext());

			String worksheetEventURL = String.format("%s/delivery/shipments/%s", url, shipmentInfo.getId());

			Log.d(TAG, "IKT-event" + titleResId + " url: " + url);

			Date date = new Date();
			// The zone is set to UTC, so the literal Z is correct. The same timestamp goes to the
			// queue or the request, so a queued event keeps the time it happened.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dateFormatted = formatter.format(date);

			String latitude, longitude;
			// A null location falls back to the last latitude and longitude kept in settings.
			if (location != null) {
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());
			} else {
				latitude = OPSettingInfo.getLatitude(context);
				longitude = OPSettingInfo.getLongitude(context);
			}

			JSONObject params = new JSONObject()
							.put("operation", apiStatusValue)
							.put("latitude", latitude)
							.put("longitude", longitude)
							.put("eventDate", dateFormatted);

			String stringEntity = params.toString();

			Log.d(TAG, "IKT-event_stop_loading stringEntity: " + stringEntity);

			// When offline, the deferred only runs addToQueue and no request is built or sent.
			if (noNetwork) {
				// Add to queue
				return OPDeferred
								.when(() -> {
									addToQueue(context,shipmentInfo,titleResId,dateFormatted,shipmentStatusId,latitude,longitude);
								});
			}

			MediaType JSON = MediaType.parse("application/vnd.openport.delivery.v2+json;charset=UTF-8");
			RequestBody body;
			Request.Builder request;

			body = RequestBody.create(JSON, stringEntity);
			// Sent as PUT with the user token header; the URL already names the shipment.
			request = new Request.Builder()
							.url(worksheetEventURL)
							.put(body)
							.addHeader("Accept", "application/json")
							.addHeader("x-openport-token", token)
							.addHeader("Cache-Control", "no-cache");


			return OPHttpRequest.execute(request)
							.thenReturn((response) -> {

								// A 408 queues the event, but it is also at least 300, so the
								// error toast and the rejection below still follow.
								if (response.getStatusCode() == 408) {
									//timeout
									addToQueue(context, shipmentInfo, titleResId, dateFormatted, shipmentStatusId, latitude, longitude);
								}

								// Only a 2xx reply updates the local status and shows the success
								// toast.
								if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
									OPDatabaseHandler.getInstance(context).updateShipmentStatusId(shipmentInfo.getId(), String.valueOf(shipmentStatusId));

									Toast.makeText(context, OPLanguageHandler.getStringValue(R.string.send_event_success), Toast.LENGTH_LONG).show();
								}

								// Any status of 300 or above rejects the promise; a status below
								// 200 is returned without updates.
								if (response.getStatusCode() >= 300) {
									Toast.makeText(context, OPLanguageHandler.getStringValue(R.string.toast_something_went_wrong), Toast.LENGTH_LONG).show();
									throw new IllegalStateException("Error in request" + response.getStatusCode());
								}


								return response;
							});


		} catch (Exception e) {
			return OPDeferred.when(() -> {
				// Rethrowing inside the deferred hands the exception to the caller through the
				// promise's error path.
				throw e;
			});
		}
	}


	/**
	 * Besides adding the queue row, it writes the new status id at once, so the local shipment
	 * shows the status before the event reaches the server.
	 */
	private static void addToQueue(Context context, ShipmentInfo shipmentInfo, String titleResId, String dateFormatted, int shipmentStatusId, String latitude, String longitude) {
		OPDatabaseHandler.getInstance(context).createLoadUnloadEventQueue(
						titleResId,
						shipmentInfo.getId(),
						shipmentInfo.getShipmentNumber(),
						dateFormatted,
						latitude,
						longitude
		);
		OPDatabaseHandler.getInstance(context).updateShipmentStatusId(shipmentInfo.getId(), String.valueOf(shipmentStatusId));

		Toast.makeText(context, OPLanguageHandler.getInstance(context).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();
	}
}
