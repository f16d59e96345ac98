/*
 * Sends HTTP requests that return JSON through one Volley queue shared by the whole process and
 * created lazily under a lock. get passes the parsed reply straight to the handler. post signs its
 * form parameters with an MD5 hash over the sorted key-value pairs, wrapped in two salts, and
 * sends them url-encoded. It treats a nonzero errorCode in the reply as failure. Each outcome
 * reaches the JSONHandler as a code, a message and an object, where code 0 means success.
 */
package com.lib.amir.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley http请求基础类
 * 只提供GET和POST方法
 *
 */
public class HMFHTTPClient {
    /**
     * Prefix of the string that gets hashed; makeSign appends signSaltEnd as the matching suffix.
     */
    private final static String signSalt = "YOUR_SIGN_SALT";
    private final static String signSaltEnd = "YOUR_SIGN_SALT_END";

    /**
     * Built once from the first caller's Context and reused afterwards.
     */
    private static RequestQueue requestQueue;

    private static Object lockObj = new Object();

    @FunctionalInterface
    public interface JSONHandler {
        /**
         * code is 0 on success with json set; on every failure json is null and code carries the
         * reason.
         */
        void hand(int code, String message, JSONObject json);
    }

    private static RequestQueue getRequestQueue(Context context) {
        // The lock stops two first callers on different threads from each building a queue.
        synchronized (lockObj) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            return requestQueue;
        }
    }

    public static void get(String baseUrl, Context context, JSONHandler handler) {
        // Only a prefix check: anything starting with http, including https, passes; anything else
        // is reported as 404 with no request sent.
        if (!baseUrl.startsWith("http")) {
            if (handler != null) {
                handler.hand(404, "Invalid url: " + baseUrl, null);
            }
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, baseUrl, null, jsonObject -> {
                    if (handler == null) {
                        return;
                    }

                    // Unlike post, get does not inspect errorCode in the reply.
                    handler.hand(0, null, jsonObject);
        }, error -> {
            error.printStackTrace();
            if (handler != null) {
                // When no HTTP response arrived, 400 is reported instead of a status code.
                int code = error.networkResponse != null ? error.networkResponse.statusCode: 400;
                handler.hand(code, error.toString(), null);
            }

        }) ;
        HMFHTTPClient.getRequestQueue(context).add(request);
    }

    public static void post(final String baseUrl, Map<String, String> param, final Context context, final JSONHandler handler) {
        if (!baseUrl.startsWith("http")) {
            if (handler != null) {
                handler.hand(404, "Invalid url: " + baseUrl, null);
            }
            return;
        }

        // sign is added to the caller's own map before the body is built, so it is sent too;
        // makeSign skips any existing sign key, so a reused map is signed over the same data.
        param.put("sign", makeSign(signSalt, param));

        HMFJSONRequest req = new HMFJSONRequest(
                Request.Method.POST, baseUrl, param, jsonObject -> {
                    if (handler == null) {
                        return;
                    }
                    // A reply without errorCode counts as error 501, so only an explicit errorCode
                    // of 0 reaches the success path.
                    int errorCode = jsonObject.optInt("errorCode", 501);
                    String errMsg = jsonObject.optString("errMsg", "");
                    if (errorCode != 0) {
                        handler.hand(errorCode, errMsg, null);
                    } else {
                        handler.hand(0, null, jsonObject);
                    }
                }, error -> {
                    error.printStackTrace();
                    if (handler != null) {
                        int code = error.networkResponse != null ? error.networkResponse.statusCode: 400;
                        String msg = error.getMessage();
                        handler.hand(code, msg, null);
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Accept-Encoding asks for gzip or deflate replies, which parseNetworkResponse
                // unpacks.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-type", "application/x-www-form-urlencoded");
                headers.put("Accept-Encoding", "gzip,deflate");
                return headers;
            }
        };

        HMFHTTPClient.getRequestQueue(context).add(req);
    }
    /**
     * Joins entries as key=value with &, in the map's iteration order; only values are
     * percent-encoded, e.g. {a: "x y"} gives a=x%20y.
     */
    private static String toQueryStr(Map<String, String> param){
        StringBuilder sb = new StringBuilder();
        for (String key: param.keySet()  ) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key + "=" + Uri.encode(param.get(key)));
        }
        return sb.toString();
    }
    private static String makeSign(String sign, Map<String, String> parameters) {
        // Sorting by key makes the signature independent of map order; {b=2, a=1} hashes salt +
        // a1b2 + saltEnd.
        TreeMap<String, String> tree = new TreeMap<String, String>(parameters);
        StringBuilder sb = new StringBuilder(sign);
        Set<String> keys = tree.keySet();
        for (String key : keys) {
            // The sign entry itself and any key prefixed file_ are left out of the hash.
            if (!key.equals("sign") && !key.startsWith("file_")) {
                Object value = tree.get(key);
                sb.append(key).append(value);
            }
        }

        sb.append(signSaltEnd);
        // Anything other than letters, digits and underscore is stripped before hashing, so values
        // differing only in spaces or punctuation sign alike.
        String result = sb.toString().replaceAll("[^\\w]", "");
        // The lowercase 32-character hex digest is uppercased.
        return md5(result).toUpperCase();
    }

    private static String md5(String value) {
        // Null or empty input gives an empty string, not a digest.
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Encoded with the default charset.
            byte[] toMD5 = value.getBytes();

            byte[] result = md5.digest(toMD5);

            String md5String = "";
            for (byte b : result) {
                // Masking turns a signed byte into 0-255: byte -1 becomes 255, hex ff, and byte 10
                // becomes a, padded to 0a.
                int i = b & 0xff;
                String hexStr = Integer.toHexString(i);
                if (hexStr.length() == 1) {
                    hexStr = "0" + hexStr;
                }
                md5String = md5String + hexStr;
            }

            return md5String;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }



    /**
     * Sends the form string as the body and parses the reply into a JSONObject, decompressing it
     * first when needed.
     */
    private static class HMFJSONRequest extends JsonRequest<JSONObject> {

        public HMFJSONRequest(int method, String url, Map<String, String> param, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The body text is built once here, from the map that already holds sign.
            super(method, url, HMFHTTPClient.toQueryStr(param), listener, errorListener);
        }

        // The body is the form that toQueryStr builds. Volley sets this type after getHeaders, so
        // it decides the Content-Type that is sent.
        @Override
        public String getBodyContentType() {
            return "application/x-www-form-urlencoded; charset=utf-8";
        }

        /**
         * Copies the stream into a byte array in 4 KB chunks until read returns -1.
         */
        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Accept-Encoding is set by hand, so the connection hands on a compressed body as it
                // came, and it is unpacked here.
                byte[] data = response.data;
                String encoding = response.headers.get("Content-Encoding");
                if ("gzip".equalsIgnoreCase(encoding)) {
                    data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
                } else if ("deflate".equalsIgnoreCase(encoding)) {
                    data = readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
                }
                // The charset comes from the Content-Type header, falling back to UTF-8.
                String jsonString = new String(data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                // The cache headers are kept so Volley can cache the parsed reply.
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException e) {
                // Corrupt compressed data or malformed JSON ends as a ParseError for the error
                // listener in post.
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }
}
