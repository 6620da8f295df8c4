/*
 * Fetches remote text and JSON over HTTP through one shared Volley request queue, with results
 * reported either by callback or by blocking. initRequestQueue must run before getString or
 * getJson, because both add to the static queue it creates. getString adds the configured
 * mandatory query parameters to the URL, asks for gzip, unzips the body itself when the server
 * says it is gzipped, and reports success or failure through a StringCallback. getJson sends a
 * single request and waits on a future for its JSON object, giving null on failure.
 */
package com.dalrevia.toko.app.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class HttpHelper {

    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Shared by all callers and filled lazily by initRequestQueue; a second call keeps the
     * existing context and queue instead of making new ones.
     */
    private static Context context = null;
    private static RequestQueue requestQueue = null;
    /**
     * Query parameters that addMandatoryParameter appends to every getString URL that lacks them;
     * while null, URLs pass through unchanged.
     */
    private static Map<String, String> mandatoryParams = null;

    /**
     * Success is true with the body and a null message, or false with a null body and a message
     * that is "404" for a not-found status.
     */
    public interface StringCallback {
        public void onResult(String url, boolean isSuccess, String response, String errorMessage);
    }

    public static void initRequestQueue() {
        Logger.logDebug(TAG, "initRequestQueue()");
        if (context == null) context = AppUtil.getAppContext();
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Asynchronous: the callback runs later on Volley's delivery thread, not inside this call.
     */
    public static void getString(final String url, final StringCallback stringCallback) {
        Logger.logDebug(TAG, "getString(url: " + url + ", StringRequestCallback)");
        final String modifiedUrl = addMandatoryParameter(url);

        // 10 seconds, giving 10000 ms for the retry policy below.
        final int maxTimeout = (int) TimeUnit.SECONDS.toMillis(10);

        final StringRequest request = new StringRequest(Request.Method.GET
                , modifiedUrl, new Response.Listener<String>() {

            StringCallback callback = stringCallback;
            String requestUrl = modifiedUrl;

            @Override
            public void onResponse(String response) {
                // The length is only used for logging; an empty or null body is still reported as
                // a success.
                int responseLength = (response == null ? 0 : response.trim().length());
                if (responseLength > 0) {
                    Logger.logDebug(TAG, "getString(...).onResponse(String response)"
                            + ", response length: " + responseLength
                            + ", url: " + requestUrl);
                } else {
                    Logger.logError(TAG, "getString(...).onResponse(String response)"
                            + ", response is NULL or empty"
                            + ", url: " + requestUrl);
                }
                if (callback != null) callback.onResult(this.requestUrl, true, response, null);
            }

        }, new Response.ErrorListener() {

            StringCallback callback = stringCallback;
            String requestUrl = modifiedUrl;

            @Override
            public void onErrorResponse(VolleyError error ) {
                Logger.logError(TAG, "### getString(...).onErrorResponse(VolleyError) : "
                        + error.toString());
                if (callback != null) {
                    // Only a real HTTP 404 response gets the fixed "404" message; timeouts,
                    // connection failures and other statuses pass the error's own localized
                    // message.
                    if (error != null && error.networkResponse != null
                            && error.networkResponse.statusCode == 404) {
                        callback.onResult(this.requestUrl, false, null, "404");
                    } else {
                        callback.onResult(this.requestUrl, false, null, error.getLocalizedMessage());
                    }
                }
            }

        }) {

            // Decoding is done here because the gzip Accept-Encoding header is set by hand below,
            // so the body may arrive still compressed.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseStr = null;
                try {
                    boolean isGZipEncoding = false;
                    if (response != null && response.headers != null) {
                        String encodingTmp = response.headers.get("Content-Encoding");
                        // The match is case-insensitive and by substring, so "GZIP" or "x-gzip"
                        // also select decompression.
                        if (encodingTmp != null && encodingTmp.toLowerCase(Locale.US).contains("gzip"))
                            isGZipEncoding = true;
                    }
                    if (response == null || response.data == null) {
                        responseStr = null;
                    } else {
                        responseStr = (isGZipEncoding ?
                                decompressGZip(response.data) :
                                new String(response.data, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 decoding fails, responseStr stays null and is still delivered as a
                    // success.
                    e.printStackTrace();
                }
                return Response.success(responseStr,
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> returnMap = super.getHeaders();
                returnMap = nonNullMap(returnMap);
                if (returnMap != null)
                    returnMap.put("Accept-Encoding", "gzip");
                return returnMap;
            }
        };
        // Zero retries and a 0.0 backoff multiplier: one attempt that fails after 10 seconds with
        // no resend.
        request.setRetryPolicy(new DefaultRetryPolicy(
                maxTimeout,
                0, 0.0F
        ));
        requestQueue.add(request);
    }

    private static String addMandatoryParameter(String url) {
        if (url == null || url.trim().length() < 1) {
            Logger.logError(TAG, "addMandatoryParameter(url), url is either NULL or empty string !");
            url = null;
        } else {
            Uri uri = null;
            try {
                uri = Uri.parse(url);
                if (uri != null && mandatoryParams != null) {
                    Uri.Builder uriBuilder = uri.buildUpon();
                    for (String key : mandatoryParams.keySet()) {
                        // Only keys missing from the URL are added, so parameters the caller
                        // supplies win over the mandatory ones.
                        if (uri.getQueryParameter(key) == null) {
                            uriBuilder.appendQueryParameter(key, mandatoryParams.get(key));
                        }
                    }
                    uri = uriBuilder.build();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, "addMandatoryParameter(" + url + ")"
                        + ", parsing url exception: " + e.getLocalizedMessage());
            }
            // After an exception, uri holds whatever was assigned before the throw, and if that is
            // still null the original url is returned.
            if (uri != null) url = uri.toString();
        }
        return url;
    }

    /**
     * Returns null for null or empty input or any read error; lines are joined with no separator,
     * so line breaks in the body are dropped.
     */
    private static String decompressGZip(byte[] compressed) {
        String decompressed = null;
        if (compressed == null || compressed.length < 1) {
            Logger.logError(TAG, "decompressGZip(byte[] compressedData)"
                    + ", compressedData is null or empty");
            decompressed = null;
        } else {
            // Starts empty rather than null so each line can be appended; a valid archive holding
            // no text yields "".
            decompressed = "";
            try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                InputStreamReader isr = new InputStreamReader(gis);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    decompressed += line;
                }
                isr.close();
                br.close();
            } catch (IOException e) {
                Logger.logError(TAG, "decompressGZip(byte[] compressedData)"
                        + ", IOException: " + e.getLocalizedMessage());
                decompressed = null;
            }
            if (decompressed != null) {
                Logger.logDebug(TAG, "decompressGZip(byte[] compressedData)"
                        + ", byte[] length: " + compressed.length
                        + ", decompressed length: " + decompressed.length()
                        + ", decompressed string: " + decompressed);
            }
        }
        return decompressed;
    }

    /**
     * Any empty map, changeable or not, is replaced by a new HashMap, while a non-empty map is
     * returned as it is and changed by the caller.
     */
    private static Map<String, String> nonNullMap(Map<String, String> mapIn) {
        return (mapIn == null || mapIn.equals(Collections.emptyMap()) ? new HashMap<String, String>() : mapIn);
    }

    /**
     * Blocks the calling thread until the response arrives, so it must not run on the thread
     * Volley delivers results on. Returns null after an error, an interrupt, or two timeouts.
     */
    public static JSONObject getJson(String url) {

        JSONObject response = null;

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // With a null body this sends a GET, and the same future acts as both the success and the
        // error listener.
        JsonObjectRequest request = new JsonObjectRequest(url, null, future, future);

        requestQueue.add(request);

        // The request is added only once; the second pass waits on the same request again rather
        // than resending it, giving up to 30 seconds in total.
        final int maxRetries = 2;
        final long timeoutSeconds = 15;
        for (int i = 0; i < maxRetries; i++) {
            try {
                response = future.get(timeoutSeconds, TimeUnit.SECONDS);
                break;
            } catch (TimeoutException e) {
                Logger.logError(TAG, "getUrlString(" + url + ")"
                        + ", TimeoutException: " + e.getLocalizedMessage());
                // Only a timeout leads to another wait; every other exception ends the loop with
                // null.
                continue;
            } catch (InterruptedException e) {
                Logger.logError(TAG, "getUrlString(" + url + ")"
                        + ", InterruptedException: " + e.getLocalizedMessage());
                response = null;
                break;
            } catch (ExecutionException e) {
                Logger.logError(TAG, "getUrlString(" + url + ")"
                        + ", ExecutionException: " + e.getLocalizedMessage());
                response = null;
                break;
            } catch (Exception e) {
                Logger.logError(TAG, "getUrlString(" + url + ")"
                        + ", Exception: " + e.getLocalizedMessage());
                response = null;
                break;
            }
        }

        return response;
    }
}
