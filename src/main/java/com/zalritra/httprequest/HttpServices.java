/*
 * Sends HTTP GET, POST, PUT and DELETE requests with the bundled httpclientandroidlib client and
 * returns each response body as a single string. Every public method runs the same sequence:
 * record the request time, percent-encode the URL, attach headers chosen from its arguments, in
 * most methods apply per-verb connect and read timeouts from Api, execute, then join the body
 * lines. After the attempt, whether it succeeded or failed with an exception, an OPLog entry is
 * stored if OPSettingInfo reports logging enabled, with the token header masked by headersForLog.
 * One shared instance comes from getInstance, and the Context it keeps feeds settings lookups,
 * timeout values and log storage.
 */
package com.zalritra.httprequest;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import com.zalritra.bean.OPLog;
import com.zalritra.bean.OPSettingInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class HttpServices {
    /**
     * Lazily created shared instance, built from whichever Context reaches getInstance first.
     */
    private static HttpServices httpServices;

    /**
     * Context captured at construction. Every request method uses it for OPSettingInfo lookups and
     * OPLog storage, and the timed methods also use it for Api timeout values.
     */
    public Context mContext;

    public static final String TAG = "HttpServices";
    public static final String ALLOW_URI_CHARS = "!*'();:@&=+$,/?#[]";

    /**
     * Formats the request and response times in OPLog entries as local time with millisecond
     * precision and no zone offset, shaped like yyyy-MM-ddTHH:mm:ss.SSS. One instance serves every
     * method.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private HttpServices(Context context) {
        mContext = context;
    }

    public static HttpServices getInstance(Context context) {
        // Only the first call constructs the instance. The Context passed on later calls is
        // ignored, so the first caller's Context is used everywhere.
        if (httpServices == null)
            httpServices = new HttpServices(context);

        return httpServices;
    }

    // Header list for debug output, with the token value hidden
    private static String headersForLog(Header[] headers) {
        // Builds one entry per header, in request order. The token header is matched by name
        // ignoring case, so "X-OpenPort-Token" is masked too, and only its value is replaced with
        // ***; every other header keeps its own string form with its value visible.
        String[] parts = new String[headers.length];
        for (int i = 0; i < headers.length; i++) {
            parts[i] = "x-openport-token".equalsIgnoreCase(headers[i].getName())
                    ? headers[i].getName() + ": ***"
                    : String.valueOf(headers[i]);
        }
        // Arrays.toString wraps the entries in brackets with ", " between them, so two headers
        // give "[Accept: application/json, x-openport-token: ***]" and an empty array gives "[]".
        // The same string goes to Log.d and into the stored OPLog.
        return Arrays.toString(parts);
    }

    /**
     * Builds a GET whose header set depends on versionCode. versionCode must be non-null because
     * equals is called on it. The result is the joined body, "timeout", or null, as described at
     * the catch blocks.
     */
    public String executeGet(String tag, String url, String token, String versionCode) {
        String responseStr = null;

        // Taken before encoding and connecting, so the logged span from request time to response
        // time covers the whole call, including connection setup.
        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet();
            // The parameter is overwritten with the encoded form, so the OPLog entry records the
            // URL as sent rather than as the caller passed it.
            url = Uri.encode(url, ALLOW_URI_CHARS);
            // new URI throws URISyntaxException on a string it cannot parse; the generic catch
            // takes it and the method returns null.
            httpGet.setURI(new URI(url));
            // An empty versionCode and any code not matched below, for example "2" or "9", send
            // the same v2 delivery Content-Type, JSON Accept and token headers.
            if (versionCode.equals("")) {
                httpGet.addHeader("Content-Type", "application/vnd.openport.delivery.v2+json");
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("x-openport-token", token);
            } else if (versionCode.equals("3")) {
                httpGet.addHeader("Content-Type", "application/vnd.openport.delivery.v3+json");
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("x-openport-token", token);
            } else if (versionCode.equals("4")) {
                // Version "4" sends only Accept, with no token and no Content-Type.
                httpGet.addHeader("Accept", "application/json");
            } else if (versionCode.equals("5")) {
                // Version "5" reads the stored date from OPSettingInfo at call time and sends it
                // as x-latest-date.
                String xLatestdate = OPSettingInfo.getXLatestDate(mContext);
                httpGet.addHeader("x-openport-token", token);
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("x-latest-date", xLatestdate);
            } else if (versionCode.equals("6")) {
                // Version "6" reads the same stored setting as "5" but sends it under
                // x-ceiling-date.
                String xLatestdate = OPSettingInfo.getXLatestDate(mContext);
                httpGet.addHeader("x-openport-token", token);
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("x-ceiling-date", xLatestdate);
            } else if (versionCode.equals("7")) {
                // Version "7" sends Accept and the token but no Content-Type.
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("x-openport-token", token);
            } else {
                httpGet.addHeader("Content-Type", "application/vnd.openport.delivery.v2+json");
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("x-openport-token", token);
            }

            // Added after the branch so that every version code gets it.
            httpGet.addHeader(new BasicHeader("Cache-Control", "no-cache"));
            // Debug-level output of the headers attached so far, with the token masked.
            Log.d(TAG, "IKT-Header [GET]: " + headersForLog(httpGet.getAllHeaders()));

            // Fresh parameters for each call. The connect and read timeouts come from Api keyed by
            // "GET", and HttpConnectionParams reads them as milliseconds.
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params,
                    Api.getApiConTimeout(mContext, "GET"));
            HttpConnectionParams.setSoTimeout(params,
                    Api.getApiSocTimeout(mContext, "GET"));
            // A new client is built for each call, so no connections are reused between requests.
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpGet);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            // readLine strips line terminators, so a body of "{", "\"a\":1" and "}" on three lines
            // comes back as {"a":1}. The status code is not inspected, so an error status returns
            // its body the same way a success does.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();

        } catch (SocketTimeoutException socketTimeoutException) {
            // A connect or read timeout and a host that cannot be resolved both yield the literal
            // "timeout", so callers cannot tell the two apart from the string.
            responseStr = "timeout";
        } catch (UnknownHostException unknownHostException) {
            responseStr = "timeout";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // in stays null if the failure happened before the body was opened, and the close is
            // then skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the finally block, so failed calls are logged too, with a response of null or
        // "timeout".
        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            httpLog.setTag(tag);
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("GET");
            httpLog.setRequestUrl(url);
            httpLog.setRequestEntity("");
            // httpGet is null only if its constructor threw; the empty array then logs as "[]".
            Header[] requestHeaders =
                    (httpGet != null) ? httpGet.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }

    /**
     * Variant of executeGet with two header sets. An actionType of "1" sends the token, JSON
     * Accept and the caller-supplied ceiling date; any other value sends the v2 delivery set.
     * actionType must be non-null. Encoding, timeouts, body reading, the "timeout" mapping and
     * logging match executeGet.
     */
    public String executeGetHK(String tag, String url, String token, String xCeildate, String actionType) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet();
            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpGet.setURI(new URI(url));
            if(actionType.equals("1")){
                httpGet.addHeader("x-openport-token", token);
                httpGet.addHeader("Accept", "application/json");
                // Unlike version "6" in executeGet, the ceiling date comes from the argument, not
                // from OPSettingInfo.
                httpGet.addHeader("x-ceiling-date", xCeildate);
            }else{
                httpGet.addHeader("Content-Type", "application/vnd.openport.delivery.v2+json");
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("x-openport-token", token);
            }
            httpGet.addHeader(new BasicHeader("Cache-Control", "no-cache"));
            Log.d(TAG, "IKT-Header [GET]: " + headersForLog(httpGet.getAllHeaders()));

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params,
                    Api.getApiConTimeout(mContext, "GET"));
            HttpConnectionParams.setSoTimeout(params,
                    Api.getApiSocTimeout(mContext, "GET"));
            // Timeouts are again keyed by "GET", as in executeGet.
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpGet);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();

        } catch (SocketTimeoutException socketTimeoutException) {
            responseStr = "timeout";
        } catch (UnknownHostException unknownHostException) {
            responseStr = "timeout";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            httpLog.setTag(tag);
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("GET");
            httpLog.setRequestUrl(url);
            httpLog.setRequestEntity("");
            Header[] requestHeaders =
                    (httpGet != null) ? httpGet.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }

    /**
     * Plain GET with no added headers and no timeout parameters, so the client's defaults apply.
     * It catches only Exception, so a timeout or an unknown host returns null here, not "timeout".
     */
    public String executeGetAddress(String url) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpGet httpGet = null;

        try {
            // Default client with no custom timeouts.
            HttpClient mHttpClient = new DefaultHttpClient();
            httpGet = new HttpGet();
            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpGet.setURI(new URI(url));
            HttpResponse response = mHttpClient.execute(httpGet);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            responseStr = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            // Uses a fixed tag because this method takes none from the caller.
            httpLog.setTag("Get Address Request");
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("GET");
            httpLog.setRequestUrl(url);
            httpLog.setRequestEntity("");
            // No headers were added, so the log records "[]".
            Header[] requestHeaders =
                    (httpGet != null) ? httpGet.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }

    /**
     * Builds a POST whose headers depend on versionCode and, for the empty and unmatched codes,
     * also on pwRequest and token. versionCode must be non-null. The body is sent as UTF-8, and
     * the result follows the same "timeout" and null rules as executeGet.
     */
    public String executePost(String tag, String url, String data, boolean pwRequest, String token,
                              String versionCode) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpPost httpPost = null;
        try {
            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpPost = new HttpPost(url);
            // An empty versionCode and any unmatched code (the final else) share identical logic.
            // A password request gets the password Content-Type and no token. Otherwise the token
            // and the v2 delivery type are added only when token is not "", so an empty token
            // sends neither.
            if (versionCode.equals("")){
                if (pwRequest) {
                    httpPost.addHeader("Content-Type", "application/vnd.openport.password.v1+json");
                } else {
                    // Written as "".equals(token) so that a null token does not throw here; null
                    // counts as non-empty and enters this block.
                    if (!"".equals(token)) {
                        httpPost.addHeader("x-openport-token", token);
                        httpPost.addHeader("Content-Type",
                                "application/vnd.openport.delivery.v2+json;charset=UTF-8");
                    }
                };}
                else if (versionCode.equals("3")){
                // Version "3" adds the token and the v3 type without checking pwRequest or whether
                // the token is empty.
                httpPost.addHeader("x-openport-token", token);
                httpPost.addHeader("Content-Type", "application/vnd.openport.delivery.v3+json");

            }else if(versionCode.equals("4")){
                    // Version "4" adds the token with the plain JSON type.
                    httpPost.addHeader("x-openport-token", token);
                    httpPost.addHeader("Content-Type", "application/json");

            }else if(versionCode.equals("5")){
                // Version "5" sends no token, only the JSON type.
                httpPost.addHeader("Content-Type", "application/json");
            }
            else {
                if (pwRequest) {
                    httpPost.addHeader("Content-Type", "application/vnd.openport.password.v1+json");
                } else {
                    if (!"".equals(token)) {
                        httpPost.addHeader("x-openport-token", token);
                        httpPost.addHeader("Content-Type",
                                "application/vnd.openport.delivery.v2+json;charset=UTF-8");
                    }
                }
            }
            // Added after the branches so that every POST gets them.
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader(new BasicHeader("Cache-Control", "no-cache"));

            StringEntity se = new StringEntity(data, "UTF-8");
            // The protocol layer adds the entity's Content-Type only when the request has no such
            // header. This value therefore goes out in branches that set none, such as an empty
            // token, and the branch header wins everywhere else.
            se.setContentType("application/json;charset=UTF-8");
            httpPost.setEntity(se);
            // The header list is taken before execution, so both the debug line and the stored log
            // show only the explicitly added headers, not an entity type added later.
            Log.d(TAG, "IKT-Header [POST]: " + headersForLog(httpPost.getAllHeaders()));

            // Connect and read timeouts keyed by "POST".
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params,
                    Api.getApiConTimeout(mContext, "POST"));
            HttpConnectionParams.setSoTimeout(params,
                    Api.getApiSocTimeout(mContext, "POST"));

            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpPost);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();
        } catch (SocketTimeoutException socketTimeoutException) {
            socketTimeoutException.printStackTrace();
            // Same sentinel as the GET methods, after printing the stack trace.
            responseStr = "timeout";
        } catch (UnknownHostException unknownHostException) {
            unknownHostException.printStackTrace();
            responseStr = "timeout";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            httpLog.setTag(tag);
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("POST");
            httpLog.setRequestUrl(url);
            // For password requests the body is stored as "", so the password payload does not
            // reach the log; all other bodies are stored as sent.
            httpLog.setRequestEntity(pwRequest ? "" : data);
            Header[] requestHeaders =
                    (httpPost != null) ? httpPost.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }

    /**
     * Simpler POST with one header set: JSON Content-Type every time, the token only when it is
     * not "", then Accept and Cache-Control. Failures map to "timeout" or null as in executePost.
     */
    public String executePost1(String tag, String url, String data, boolean pwRequest, String token) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpPost httpPost = null;
        try {
            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpPost = new HttpPost(url);
                    // Content-Type is set explicitly here, so the request carries the
                    // charset-qualified JSON type whether or not a token is given.
                    httpPost.addHeader("Content-Type", "application/json;charset=UTF-8");
                    if (!"".equals(token)) {
                        httpPost.addHeader("x-openport-token", token);
                    }
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader(new BasicHeader("Cache-Control", "no-cache"));

            StringEntity se = new StringEntity(data, "UTF-8");
            se.setContentType("application/json;charset=UTF-8");
            httpPost.setEntity(se);
            Log.d(TAG, "IKT-Header [POST]: " + headersForLog(httpPost.getAllHeaders()));

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params,
                    Api.getApiConTimeout(mContext, "POST"));
            HttpConnectionParams.setSoTimeout(params,
                    Api.getApiSocTimeout(mContext, "POST"));

            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpPost);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();
        } catch (SocketTimeoutException socketTimeoutException) {
            socketTimeoutException.printStackTrace();
            responseStr = "timeout";
        } catch (UnknownHostException unknownHostException) {
            unknownHostException.printStackTrace();
            responseStr = "timeout";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            httpLog.setTag(tag);
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("POST");
            httpLog.setRequestUrl(url);
            // There is no password case, so data is stored in the log as given.
            httpLog.setRequestEntity(data);
            Header[] requestHeaders =
                    (httpPost != null) ? httpPost.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }


    /**
     * PUT with the v2 delivery type and the token added unconditionally. The result follows the
     * "timeout" and null rules of the other timed methods.
     */
    public String executePut(String tag, String url, String data, String token) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpPut httpPut = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpPut = new HttpPut(url);

            httpPut.addHeader("Content-Type", "application/vnd.openport.delivery.v2+json;charset=UTF-8");
            httpPut.addHeader("Accept", "application/json");
            httpPut.addHeader("x-openport-token", token);
            httpPut.addHeader(new BasicHeader("Cache-Control", "no-cache"));

            StringEntity se = new StringEntity(data, "UTF-8");
            se.setContentType("application/json;charset=UTF-8");
            httpPut.setEntity(se);
            Log.d(TAG, "IKT-Header [PUT]: " + headersForLog(httpPut.getAllHeaders()));

            // Connect and read timeouts keyed by "PUT".
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params,
                    Api.getApiConTimeout(mContext, "PUT"));
            HttpConnectionParams.setSoTimeout(params,
                    Api.getApiSocTimeout(mContext, "PUT"));

            httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpPut);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();
        } catch (SocketTimeoutException socketTimeoutException) {
            socketTimeoutException.printStackTrace();
            responseStr = "timeout";
        } catch (UnknownHostException unknownHostException) {
            unknownHostException.printStackTrace();
            responseStr = "timeout";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            httpLog.setTag(tag);
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("PUT");
            httpLog.setRequestUrl(url);
            httpLog.setRequestEntity(data);
            Header[] requestHeaders =
                    (httpPut != null) ? httpPut.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }

    /**
     * Same as executePut except for the v3 delivery Content-Type and the debug label.
     */
    public String executePutVersion3(String tag, String url, String data, String token) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpPut httpPut = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpPut = new HttpPut(url);

            httpPut.addHeader("Content-Type", "application/vnd.openport.delivery.v3+json;charset=UTF-8");
            httpPut.addHeader("Accept", "application/json");
            httpPut.addHeader("x-openport-token", token);
            httpPut.addHeader(new BasicHeader("Cache-Control", "no-cache"));


            StringEntity se = new StringEntity(data, "UTF-8");
            se.setContentType("application/json;charset=UTF-8");
            httpPut.setEntity(se);
            Log.d(TAG, "IKT-Header [PUT] v3: " + headersForLog(httpPut.getAllHeaders()));

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params,
                    Api.getApiConTimeout(mContext, "PUT"));
            HttpConnectionParams.setSoTimeout(params,
                    Api.getApiSocTimeout(mContext, "PUT"));

            httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpPut);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();
        } catch (SocketTimeoutException socketTimeoutException) {
            socketTimeoutException.printStackTrace();
            responseStr = "timeout";
        } catch (UnknownHostException unknownHostException) {
            unknownHostException.printStackTrace();
            responseStr = "timeout";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            httpLog.setTag(tag);
            httpLog.setRequestTime(timeRequested);
            // Recorded as "PUT v3" rather than "PUT" so that log entries show which PUT variant
            // ran.
            httpLog.setRequestMethod("PUT v3");
            httpLog.setRequestUrl(url);
            httpLog.setRequestEntity(data);
            Header[] requestHeaders =
                    (httpPut != null) ? httpPut.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }


    /**
     * Same as executePut but with plain JSON as the Content-Type.
     */
    public String executePutJson(String tag, String url, String data, String token) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpPut httpPut = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpPut = new HttpPut(url);

            // The header and the entity name the same JSON type, so it makes no difference which
            // one the protocol layer keeps.
            httpPut.addHeader("Content-Type", "application/json;charset=UTF-8");
            httpPut.addHeader("Accept", "application/json");
            httpPut.addHeader("x-openport-token", token);
            httpPut.addHeader(new BasicHeader("Cache-Control", "no-cache"));

            StringEntity se = new StringEntity(data, "UTF-8");
            se.setContentType("application/json;charset=UTF-8");
            httpPut.setEntity(se);
            Log.d(TAG, "IKT-Header [PUT]: " + headersForLog(httpPut.getAllHeaders()));

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params,
                    Api.getApiConTimeout(mContext, "PUT"));
            HttpConnectionParams.setSoTimeout(params,
                    Api.getApiSocTimeout(mContext, "PUT"));

            httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpPut);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();
        } catch (SocketTimeoutException socketTimeoutException) {
            socketTimeoutException.printStackTrace();
            responseStr = "timeout";
        } catch (UnknownHostException unknownHostException) {
            unknownHostException.printStackTrace();
            responseStr = "timeout";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            httpLog.setTag(tag);
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("PUT");
            httpLog.setRequestUrl(url);
            httpLog.setRequestEntity(data);
            Header[] requestHeaders =
                    (httpPut != null) ? httpPut.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }


    /**
     * DELETE with the v2 delivery type and the token. No timeout parameters are set, and because
     * only the generic catch exists, a timeout or an unknown host returns null rather than
     * "timeout".
     */
    public String executeDelete(String url, String data, String token) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpDelete httpDelete = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();

            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpDelete = new HttpDelete(url);

            httpDelete.addHeader("Content-Type", "application/vnd.openport.delivery.v2+json");
            httpDelete.addHeader("Accept", "application/json");
            httpDelete.addHeader("x-openport-token", token);
            httpDelete.addHeader(new BasicHeader("Cache-Control", "no-cache"));
            Log.d(TAG, "IKT-Header [DELETE]: " + headersForLog(httpDelete.getAllHeaders()));

            // Executed with the default client settings.
            HttpResponse response = httpClient.execute(httpDelete);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";

            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            // The tag is fixed, so every call through this method is logged under the same label.
            httpLog.setTag("Delete Photo Request");
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("DELETE");
            httpLog.setRequestUrl(url);
            httpLog.setRequestEntity(data);
            Header[] requestHeaders =
                    (httpDelete != null) ? httpDelete.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }

    /**
     * Same as executeDelete except that the Content-Type is plain JSON.
     */
    public String executeDeleteJson(String url, String data, String token) {
        String responseStr = null;

        String timeRequested = dateFormat.format(new Date());
        BufferedReader in = null;
        HttpDelete httpDelete = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();

            url = Uri.encode(url, ALLOW_URI_CHARS);
            httpDelete = new HttpDelete(url);

            httpDelete.addHeader("Content-Type", "application/json");
            httpDelete.addHeader("Accept", "application/json");
            httpDelete.addHeader("x-openport-token", token);
            httpDelete.addHeader(new BasicHeader("Cache-Control", "no-cache"));
            Log.d(TAG, "IKT-Header [DELETE]: " + headersForLog(httpDelete.getAllHeaders()));

            HttpResponse response = httpClient.execute(httpDelete);

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";

            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            responseStr = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (OPSettingInfo.isLoggingEnabled(mContext)) {
            String timeResponded = dateFormat.format(new Date());

            OPLog httpLog = new OPLog();

            // Logged under the same fixed tag as executeDelete, so in the log the two differ only
            // in their recorded headers.
            httpLog.setTag("Delete Photo Request");
            httpLog.setRequestTime(timeRequested);
            httpLog.setRequestMethod("DELETE");
            httpLog.setRequestUrl(url);
            httpLog.setRequestEntity(data);
            Header[] requestHeaders =
                    (httpDelete != null) ? httpDelete.getAllHeaders() : new Header[] {};
            httpLog.setRequestHeader(headersForLog(requestHeaders));
            httpLog.setResponseTime(timeResponded);
            httpLog.setResponse(responseStr);
            httpLog.storeSelf(mContext);
        }

        return responseStr;
    }
}
