/*
 * Sends chat data to a remote HTTP API and passes the raw reply text to one listener.
 * sendChatMessage (PUT) and updateChatMessage (POST) build JSON request bodies by hand from a
 * ChatDialog. getChatDialogList and getChatMessageList send GETs that carry their identifiers in
 * the URL path. Each call builds its own Retrofit client with a timeout chosen per HTTP method,
 * adds the user's token from OPUserInfo, and runs asynchronously through enqueue, so results
 * arrive later through OPNetworkHandlerListener. When logging was on at construction, each request
 * fills the shared requestLog before sending and stores it once the reply or failure arrives.
 */
package com.zalritra.chat.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zalritra.bean.OPLog;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.chat.model.ChatDialog;
import com.zalritra.chat.model.ChatUser;
import com.zalritra.httprequest.Api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public class OPNetworkHandler {

    /**
     * onResponse receives the body text of a 200 reply. onFailure receives the status code as text
     * for any other code, or the exception message for read and transport errors, and that message
     * may be null.
     */
    public interface OPNetworkHandlerListener {
        void onResponse(String result);
        void onFailure(String reason);
    }

    private static final String TAG = "OPNetworkHandler";
    /**
     * Used to read the base URL, timeouts, token and logging setting, and to store log entries.
     */
    private Context mContext;

    /**
     * This field is read inside each callback rather than captured when the request starts.
     * Replacing or clearing it while a request is in flight changes who hears the result, and a
     * null listener means results are dropped.
     */
    private OPNetworkHandlerListener networkHandlerListener;

    /**
     * Fixed once from OPSettingInfo in the constructor, so changing the setting later does not
     * affect this instance.
     */
    private boolean debugEnabled;
    /**
     * One OPLog is shared by all four request methods and their callbacks. Request fields are set
     * before enqueueing, and response fields plus storeSelf are set in the callback, so requests
     * started close together write into the same object.
     */
    private OPLog requestLog;
    /**
     * Formats log timestamps to the millisecond with no zone marker, so times are in the device's
     * default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public OPNetworkHandler(Context mContext) {
        this.mContext = mContext;

        debugEnabled = OPSettingInfo.isLoggingEnabled(mContext);
        requestLog = new OPLog();
    }

    public OPNetworkHandlerListener getNetworkHandlerListener() {
        return networkHandlerListener;
    }

    public void setNetworkHandlerListener(OPNetworkHandlerListener networkHandlerListener) {
        this.networkHandlerListener = networkHandlerListener;
    }

    /**
     * Builds a fresh OkHttpClient whose connect, read and write timeouts all equal the value Api
     * gives for the HTTP method, divided by 1000 and applied as seconds. Integer division
     * truncates: 30000 gives 30 s, 2500 gives 2 s, and anything under 1000 gives 0, which OkHttp
     * treats as no timeout.
     */
    @NonNull
    private OkHttpClient getClientConfig(String mkMethod) {
        int mkTimeout = Api.getApiConTimeout(mContext, mkMethod) / 1000;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        OkHttpClient client = builder.connectTimeout(mkTimeout, TimeUnit.SECONDS)
                .readTimeout(mkTimeout, TimeUnit.SECONDS)
                .writeTimeout(mkTimeout, TimeUnit.SECONDS)
                .build();
        return client;
    }

    // Escapes characters that would break a JSON string literal
    private static String escapeJson(String value) {
        // Null passes straight through, and the string concatenation at the call sites then writes
        // the four letters null between the quotes.
        if (value == null) return null;
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Serialises the whole dialog, its user list and its last message into one JSON object and
     * PUTs it to the store endpoint. getLastMessage() and its getUser() are dereferenced without
     * checks, so both must be non-null. The user list may be null or empty.
     */
    public void sendChatMessage(final ChatDialog chatDialog) {
        // Request-side log fields are filled before the call so that the stored entry later holds
        // both request and response data.
        if(debugEnabled) {
            String logTime = dateFormat.format(new Date());
            requestLog.setRequestTime(logTime);
            requestLog.setTag("Book Shipment Request");
            requestLog.setRequestMethod("PUT");
        }

        // The builder still requires a base URL, but the actual target comes from the full URL
        // passed through @Url.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Api.getApiUrl(mContext))
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClientConfig("PUT"))
                .build();
        SendChatMessageService service = retrofit.create(SendChatMessageService.class);

        String chatDialogEntity;
        // The body is built by string concatenation rather than by Gson. String fields are quoted
        // and escaped, while unreadCount, voiceDuration and online are written bare. Shape:
        // {"chatDialog": {id, dialogPhoto, dialogName, unreadCount, chatUsers: [...], lastMessage:
        // {..., chatUser: {...}}}}.
        StringBuilder chatDialogData = new StringBuilder();
        chatDialogData.append("{");
        chatDialogData.append("\"chatDialog\": {");
        // String.valueOf turns a null id, photo or name into the text null instead of throwing.
        chatDialogData.append("\"id\": \""+escapeJson(String.valueOf(chatDialog.getId()))+"\",");
        chatDialogData.append("\"dialogPhoto\": \""+escapeJson(String.valueOf(chatDialog.getDialogPhoto()))+"\",");
        chatDialogData.append("\"dialogName\": \""+escapeJson(String.valueOf(chatDialog.getDialogName()))+"\",");
        chatDialogData.append("\"unreadCount\": "+chatDialog.getUnreadCount()+",");

        chatDialogData.append("\"chatUsers\": [");
        ArrayList<ChatUser> chatUsers = chatDialog.getUsers();
        // A null or empty list skips the loop and leaves chatUsers as [].
        if(chatUsers != null && chatDialog.getUsers().size() > 0) {
            for (int i = 0; i < chatDialog.getUsers().size(); i++) {
                chatDialogData.append("{");
                chatDialogData.append("\"id\": \""+escapeJson(String.valueOf(chatDialog.getUsers().get(i).getId()))+"\",");
                chatDialogData.append("\"name\": \""+escapeJson(String.valueOf(chatDialog.getUsers().get(i).getName()))+"\",");
                chatDialogData.append("\"avatar\": \""+escapeJson(String.valueOf(chatDialog.getUsers().get(i).getAvatar()))+"\",");
                chatDialogData.append("\"phone\": \""+escapeJson(String.valueOf(chatDialog.getUsers().get(i).getPhone()))+"\",");
                chatDialogData.append("\"online\": "+chatDialog.getUsers().get(i).isOnline());
                chatDialogData.append("}");
                // Commas go only between entries. With three users, a comma follows entries 0 and
                // 1 but not 2, which keeps the array valid JSON.
                if(i != (chatDialog.getUsers().size() - 1)) {
                    chatDialogData.append(",");
                }
            }
        }

        // These defaults keep both voice fields in the body when the message has no voice: an
        // empty URL and a duration of 0.
        String voiceUrl = "";
        int voiceDuration = 0;
        if(chatDialog.getLastMessage().getVoice() != null) {
            voiceUrl = chatDialog.getLastMessage().getVoice().getUrl();
            voiceDuration = chatDialog.getLastMessage().getVoice().getDuration();
        }
        // The creation time uses a pattern precise to the second, in the default time zone,
        // separate from the millisecond log format.
        String createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                chatDialog.getLastMessage().getCreatedAt());
        // A null image URL is sent as an empty string here, whereas updateChatMessage writes it
        // through String.valueOf as the text null.
        String imageUrl = chatDialog.getLastMessage().getImageUrl() == null ? "" :
                chatDialog.getLastMessage().getImageUrl();
        // Closes the chatUsers array whether or not any users were written.
        chatDialogData.append("],");
        chatDialogData.append("\"lastMessage\": {");
        chatDialogData.append("\"id\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getId()))+"\",");
        // Text is passed without String.valueOf, so a null text goes through escapeJson as null
        // and still appears as the letters null.
        chatDialogData.append("\"text\": \""+escapeJson(chatDialog.getLastMessage().getText())+"\",");
        chatDialogData.append("\"createdAt\": \""+escapeJson(createdAt)+"\",");
        chatDialogData.append("\"image\": \""+escapeJson(imageUrl)+"\",");
        chatDialogData.append("\"voiceUrl\": \""+escapeJson(String.valueOf(voiceUrl))+"\",");
        chatDialogData.append("\"voiceDuration\": "+voiceDuration+",");
        chatDialogData.append("\"status\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getStatus()))+"\",");
        chatDialogData.append("\"chatUser\": {");
        // The last message's sender is nested as chatUser, with the same five fields as each
        // chatUsers entry.
        chatDialogData.append("\"id\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getUser().getId()))+"\",");
        chatDialogData.append("\"name\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getUser().getName()))+"\",");
        chatDialogData.append("\"avatar\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getUser().getAvatar()))+"\",");
        chatDialogData.append("\"phone\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getUser().getPhone()))+"\",");
        chatDialogData.append("\"online\": "+chatDialog.getLastMessage().getUser().isOnline());
        // These four closing braces end, in order, chatUser, lastMessage, chatDialog and the outer
        // object. A new nested object needs a matching brace here.
        chatDialogData.append("}");
        chatDialogData.append("}");
        chatDialogData.append("}");
        chatDialogData.append("}");

        chatDialogEntity = chatDialogData.toString();
        // The body is created as text/plain, but Retrofit uses the Content-Type header argument as
        // the body's media type. The request therefore goes out with the vendor JSON type passed
        // below.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), chatDialogEntity);

        String url = Api.getApiUrl(mContext) + "/delivery/chat/message/store";
        // The URL and full entity are printed to standard output on every call, whether or not
        // debugEnabled is set.
        System.out.println("IKT-Send-Chat-Message-url = " + url);
        System.out.println("IKT-Send-Chat-Message-entity = " + chatDialogData);

        // The token is read at call time. Retrofit omits a header whose argument is null, so with
        // no stored token the request goes out without the token header.
        String authToken = OPUserInfo.getToken(mContext);
        if(debugEnabled) {
            requestLog.setRequestUrl(url);
            requestLog.setRequestEntity(chatDialogData.toString());
            // The logged header text is a fixed string, not read from the request that is actually
            // built.
            requestLog.setRequestHeader("Content-Type: application/vnd.openport.delivery.v3+json, Accept: application/json");
        }
        // enqueue returns at once, and the callback below runs after this method has returned.
        // Under Retrofit's default Android executor it runs on the main thread.
        service.sendChatMessage("application/vnd.openport.delivery.v3+json",
                "application/json",
                authToken,
                body,
                url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call,
                                   @NonNull Response<ResponseBody> response) {

                // Only 200 counts as success. Any other code, including 201 or 204, goes to
                // onFailure as its number in text, for example "404".
                int statusCode = response.code();
                System.out.println("IKT-Send-Chat-Message-Code: " + statusCode);
                if(HttpURLConnection.HTTP_OK == statusCode) {
                    try {
                        // string() reads the whole body into memory and closes it. An IOException
                        // while reading is reported through onFailure with the exception message.
                        String responseResult = response.body().string();
                        if(debugEnabled) {
                            String logTime = dateFormat.format(new Date());
                            requestLog.setResponseTime(logTime);
                            requestLog.setResponse(responseResult);
                            // storeSelf saves the entry once the response fields are set, giving
                            // one stored record per completed request.
                            requestLog.storeSelf(mContext);
                        }
                        System.out.println("IKT-Send-Chat-Message-onResponse: " + responseResult);
                        if(networkHandlerListener != null)
                            networkHandlerListener.onResponse(responseResult);
                    } catch (IOException e) {
                        if(debugEnabled) {
                            String logTime = dateFormat.format(new Date());
                            requestLog.setResponseTime(logTime);
                            requestLog.setResponse(e.getMessage());
                            requestLog.storeSelf(mContext);
                        }
                        if(networkHandlerListener != null)
                            networkHandlerListener.onFailure(e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    // The error body is never read, so only the status code reaches the listener
                    // and the log.
                    String errorString = String.valueOf(statusCode);
                    if(debugEnabled) {
                        String logTime = dateFormat.format(new Date());
                        requestLog.setResponseTime(logTime);
                        requestLog.setResponse(errorString);
                        requestLog.storeSelf(mContext);
                    }
                    if(networkHandlerListener != null)
                        networkHandlerListener.onFailure(errorString);
                }

            }

            // Runs for errors where no HTTP status exists, such as a timeout or no connection.
            // Here the listener is told before the log is stored, the reverse of the order in
            // onResponse.
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call,
                                  @NonNull Throwable t) {
                if(networkHandlerListener != null)
                    networkHandlerListener.onFailure(t.getMessage());
                if(debugEnabled) {
                    String logTime = dateFormat.format(new Date());
                    requestLog.setResponseTime(logTime);
                    requestLog.setResponse(t.getMessage());
                    requestLog.storeSelf(mContext);
                }
                System.out.println("IKT-Send-Chat-Message-onFailure: " + t.getMessage());
            }
        });
    }


    /**
     * POSTs only the dialog's last message, as a flat JSON object, to the update endpoint, using
     * the same listener and logging flow as sendChatMessage. The dialog fields, chat users and the
     * message's sender are left out, and getLastMessage() must be non-null.
     */
    public void updateChatMessage(final ChatDialog chatDialog) {
        if(debugEnabled) {
            String logTime = dateFormat.format(new Date());
            requestLog.setRequestTime(logTime);
            requestLog.setTag("Book Shipment Request");
            requestLog.setRequestMethod("POST");
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Api.getApiUrl(mContext))
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClientConfig("POST"))
                .build();
        UpdateChatMessageService service = retrofit.create(UpdateChatMessageService.class);

        String voiceUrl = "";
        int voiceDuration = 0;
        if(chatDialog.getLastMessage().getVoice() != null) {
            voiceUrl = chatDialog.getLastMessage().getVoice().getUrl();
            voiceDuration = chatDialog.getLastMessage().getVoice().getDuration();
        }

        // Body shape: {"id", "text", "createdAt", "image", "voiceUrl", "voiceDuration", "status"}.
        // Only voiceDuration is unquoted, and status has no trailing comma so the object closes
        // validly.
        StringBuilder chatMessageData = new StringBuilder();
        chatMessageData.append("{");
        chatMessageData.append("\"id\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getId()))+"\",");
        chatMessageData.append("\"text\": \""+escapeJson(chatDialog.getLastMessage().getText())+"\",");
        // createdAt takes the yyyy-MM-dd HH:mm:ss form used when sending. A null creation date
        // makes format throw.
        chatMessageData.append("\"createdAt\": \""+escapeJson(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(chatDialog.getLastMessage().getCreatedAt()))+"\",");
        chatMessageData.append("\"image\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getImageUrl()))+"\",");
        chatMessageData.append("\"voiceUrl\": \""+escapeJson(String.valueOf(voiceUrl))+"\",");
        chatMessageData.append("\"voiceDuration\": "+voiceDuration + ",");
        chatMessageData.append("\"status\": \""+escapeJson(String.valueOf(chatDialog.getLastMessage().getStatus()))+"\"");
        chatMessageData.append("}");

        String chatMessageEntity = chatMessageData.toString();
        // As in sendChatMessage, the Content-Type argument below, plain application/json here,
        // replaces the text/plain media type.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), chatMessageEntity);

        String url = Api.getApiUrl(mContext) + "/delivery/chat/message/update";
        System.out.println("IKT-Send-Chat-Message-url = " + url);
        System.out.println("IKT-Send-Chat-Message-entity = " + chatMessageData);

        String authToken = OPUserInfo.getToken(mContext);
        if(debugEnabled) {
            requestLog.setRequestUrl(url);
            requestLog.setRequestEntity(chatMessageEntity);
            requestLog.setRequestHeader("Content-Type: application/json, Accept: application/json");
        }
        // UpdateChatMessageService's method is also named sendChatMessage, but it is declared with
        // @POST.
        service.sendChatMessage("application/json",
                "application/json",
                authToken,
                body,
                url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call,
                                   @NonNull Response<ResponseBody> response) {

                int statusCode = response.code();
                System.out.println("IKT-Update-Chat-Message-Code: " + statusCode);
                // Outcome rules match sendChatMessage: only a 200 body reaches onResponse, and
                // every other code reaches onFailure as text.
                if(HttpURLConnection.HTTP_OK == statusCode) {
                    try {
                        String responseResult = response.body().string();
                        if(debugEnabled) {
                            String logTime = dateFormat.format(new Date());
                            requestLog.setResponseTime(logTime);
                            requestLog.setResponse(responseResult);
                            requestLog.storeSelf(mContext);
                        }
                        System.out.println("IKT-Send-Chat-Message-onResponse: " + responseResult);
                        if(networkHandlerListener != null)
                            networkHandlerListener.onResponse(responseResult);
                    } catch (IOException e) {
                        if(debugEnabled) {
                            String logTime = dateFormat.format(new Date());
                            requestLog.setResponseTime(logTime);
                            requestLog.setResponse(e.getMessage());
                            requestLog.storeSelf(mContext);
                        }
                        if(networkHandlerListener != null)
                            networkHandlerListener.onFailure(e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    String errorString = String.valueOf(statusCode);
                    if(debugEnabled) {
                        String logTime = dateFormat.format(new Date());
                        requestLog.setResponseTime(logTime);
                        requestLog.setResponse(errorString);
                        requestLog.storeSelf(mContext);
                    }
                    if(networkHandlerListener != null)
                        networkHandlerListener.onFailure(errorString);
                }

            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call,
                                  @NonNull Throwable t) {
                // The listener is told before the log entry is stored, as in the other
                // transport-failure callbacks.
                if(networkHandlerListener != null)
                    networkHandlerListener.onFailure(t.getMessage());
                if(debugEnabled) {
                    String logTime = dateFormat.format(new Date());
                    requestLog.setResponseTime(logTime);
                    requestLog.setResponse(t.getMessage());
                    requestLog.storeSelf(mContext);
                }
                System.out.println("IKT-Update-Chat-Message-onFailure: " + t.getMessage());
            }
        });
    }

    /************ Service interface ****************/

    public interface SendChatMessageService {
        @PUT
        Call<ResponseBody> sendChatMessage(@Header("Content-Type") String contentType,
                                            @Header("Accept") String accept,
                                            @Header("x-openport-token") String xToken,
                                            @Body RequestBody body,
                                            @Url String url);
    }

    public interface UpdateChatMessageService {
        /**
         * Same parameters as SendChatMessageService, differing only in the HTTP verb.
         */
        @POST
        Call<ResponseBody> sendChatMessage(@Header("Content-Type") String contentType,
                                           @Header("Accept") String accept,
                                           @Header("x-openport-token") String xToken,
                                           @Body RequestBody body,
                                           @Url String url);
    }

    public interface GetChatDialogListService {
        @GET
        @Headers({"Content-Type: application/json"})
        Call<ResponseBody> getChatDialogList(@Header("x-openport-token") String xToken,
                                             @Url String url);
    }

    public interface GetChatMessageListService {
        /**
         * Same shape as GetChatDialogListService. The caller encodes the dialog and page in the
         * URL.
         */
        @GET
        @Headers({"Content-Type: application/json"})
        Call<ResponseBody> getChatMessageList(@Header("x-openport-token") String xToken,
                                             @Url String url);
    }

    /**
     * getChatDialogList
     */
    public void getChatDialogList(final int dialogId) {
        // Fetches a dialog by GET with no body, so the log records an empty entity. The result
        // reaches the listener as raw text.
        if(debugEnabled) {
            String logTime = dateFormat.format(new Date());
            requestLog.setRequestTime(logTime);
            requestLog.setTag("Chat Dialog List Request");
            requestLog.setRequestMethod("GET");
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Api.getApiUrl(mContext))
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClientConfig("GET"))
                .build();
        GetChatDialogListService service = retrofit.create(GetChatDialogListService.class);
        // The id becomes the last path segment: dialogId 42 requests the base URL followed by
        // /delivery/chat/dialog/42.
        String url = Api.getApiUrl(mContext) + "/delivery/chat/dialog/" + dialogId;
        System.out.println("IKT-get-Chat-Dialog-List-url: " + url);

        if(debugEnabled) {
            requestLog.setRequestUrl(url);
            requestLog.setRequestEntity("");
            requestLog.setRequestHeader("Content-Type: application/json");
        }
        // The token is read from OPUserInfo at call time and passed straight in, so a null token
        // drops the header.
        service.getChatDialogList(OPUserInfo.getToken(mContext), url)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call,
                                           @NonNull Response<ResponseBody> response) {

                        int statusCode = response.code();
                        System.out.println("IKT-Chat-Dialog-List-Code: " + statusCode);
                        // As in the other methods, a 200 body goes to onResponse and anything else
                        // goes to onFailure as the status code text.
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseResult = response.body().string();
                                if(debugEnabled) {
                                    String logTime = dateFormat.format(new Date());
                                    requestLog.setResponseTime(logTime);
                                    requestLog.setResponse(responseResult);
                                    requestLog.storeSelf(mContext);
                                }
                                System.out.println("IKT-Chat-Dialog-List-onResponse: " + responseResult);
                                if(networkHandlerListener != null)
                                    networkHandlerListener.onResponse(responseResult);
                            } catch (IOException e) {
                                if(debugEnabled) {
                                    String logTime = dateFormat.format(new Date());
                                    requestLog.setResponseTime(logTime);
                                    requestLog.setResponse(e.getMessage());
                                    requestLog.storeSelf(mContext);
                                }
                                if(networkHandlerListener != null)
                                    networkHandlerListener.onFailure(e.getMessage());
                                e.printStackTrace();
                            }

                        } else {
                            String errorString = String.valueOf(statusCode);
                            if(debugEnabled) {
                                String logTime = dateFormat.format(new Date());
                                requestLog.setResponseTime(logTime);
                                requestLog.setResponse(errorString);
                                requestLog.storeSelf(mContext);
                            }
                            if(networkHandlerListener != null)
                                networkHandlerListener.onFailure(errorString);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call,
                                          @NonNull Throwable t) {
                        // Transport failures report the throwable's message, which may be null, to
                        // the listener before the log is stored.
                        if(networkHandlerListener != null)
                            networkHandlerListener.onFailure(t.getMessage());
                        if(debugEnabled) {
                            String logTime = dateFormat.format(new Date());
                            requestLog.setResponseTime(logTime);
                            requestLog.setResponse(t.getMessage());
                            requestLog.storeSelf(mContext);
                        }
                        System.out.println("IKT-Chat-Dialog-List-onFailure: " + t.getMessage());
                    }
                });
    }

    /**
     * getChatMessageList
     */
    public void getChatMessageList(final int dialogId,
                                  final int page) {
        // Fetches one page of messages for a dialog, using the same Retrofit setup, logging and
        // outcome rules as getChatDialogList.
        if(debugEnabled) {
            String logTime = dateFormat.format(new Date());
            requestLog.setRequestTime(logTime);
            requestLog.setTag("Chat Message List Request");
            requestLog.setRequestMethod("GET");
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Api.getApiUrl(mContext))
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClientConfig("GET"))
                .build();
        GetChatMessageListService service = retrofit.create(GetChatMessageListService.class);
        // Both numbers become path segments, so dialogId 42 and page 3 request the base URL
        // followed by /delivery/chat/message/list/42/3.
        String url = Api.getApiUrl(mContext) + "/delivery/chat/message/list/"+dialogId+"/"+page;
        System.out.println("IKT-get-Chat-Message-List-url: " + url);

        if(debugEnabled) {
            requestLog.setRequestUrl(url);
            requestLog.setRequestEntity("");
            requestLog.setRequestHeader("Content-Type: application/json");
        }
        service.getChatMessageList(OPUserInfo.getToken(mContext), url)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call,
                                           @NonNull Response<ResponseBody> response) {

                        int statusCode = response.code();
                        System.out.println("IKT-Chat-Message-List-Code: " + statusCode);
                        // Only 200 passes the body text on. Other codes, and IOExceptions while
                        // reading, reach onFailure.
                        if(HttpURLConnection.HTTP_OK == statusCode) {
                            try {
                                String responseResult = response.body().string();
                                if(debugEnabled) {
                                    String logTime = dateFormat.format(new Date());
                                    requestLog.setResponseTime(logTime);
                                    requestLog.setResponse(responseResult);
                                    requestLog.storeSelf(mContext);
                                }
                                System.out.println("IKT-Chat-Message-List-onResponse: " + responseResult);
                                if(networkHandlerListener != null)
                                    networkHandlerListener.onResponse(responseResult);
                            } catch (IOException e) {
                                if(debugEnabled) {
                                    String logTime = dateFormat.format(new Date());
                                    requestLog.setResponseTime(logTime);
                                    requestLog.setResponse(e.getMessage());
                                    requestLog.storeSelf(mContext);
                                }
                                if(networkHandlerListener != null)
                                    networkHandlerListener.onFailure(e.getMessage());
                                e.printStackTrace();
                            }

                        } else {
                            String errorString = String.valueOf(statusCode);
                            if(debugEnabled) {
                                String logTime = dateFormat.format(new Date());
                                requestLog.setResponseTime(logTime);
                                requestLog.setResponse(errorString);
                                requestLog.storeSelf(mContext);
                            }
                            if(networkHandlerListener != null)
                                networkHandlerListener.onFailure(errorString);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call,
                                          @NonNull Throwable t) {
                        // Called when no HTTP response was received. The listener hears the
                        // message first, then the log entry is completed and stored if logging is
                        // on.
                        if(networkHandlerListener != null)
                            networkHandlerListener.onFailure(t.getMessage());
                        if(debugEnabled) {
                            String logTime = dateFormat.format(new Date());
                            requestLog.setResponseTime(logTime);
                            requestLog.setResponse(t.getMessage());
                            requestLog.storeSelf(mContext);
                        }
                        System.out.println("IKT-Chat-Message-List-onFailure: " + t.getMessage());
                    }
                });
    }

}
