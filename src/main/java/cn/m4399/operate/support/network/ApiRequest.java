/*
 * Builds one HTTP request, runs it on a shared thread pool and turns the answer into a Result that
 * is handed over on the main thread. Callers pick GET or POST through the factories, set the url
 * and params, then call one of the execute forms, all of which lead into enqueue, which calls
 * perform off the main thread. perform resolves the URL through resolveUrl, sends the parameters
 * as encode builds them and reads the body with readAll. It then decodes that body as a Bitmap, as
 * a raw ApiResponse, or through a ResponseParser that it builds by reflection. An instance keeps
 * its url and params until it runs, so they must be set before executing.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

/**
 * The one HTTP client of the library. A request runs off the main thread and its callback runs
 * on the main looper. get() sends the parameters as the query, create() and post() as a form body.
 * The answer is JSON: its "code" goes to the parser's isSuccess and, when that is true, parse
 * reads the answer's "result" object, or the whole answer when it has none. Every failure (no
 * connection, an HTTP error, a bad answer, isSuccess false) reaches the callback as a failed Result.
 * <p>
 * The system property {@link #HOST_PROPERTY} (for example http://127.0.0.1:8080) replaces the
 * scheme and host of every URL, keeping path and query; unset, the URLs are used as written.
 */
public class ApiRequest {
    /**
     * Read again on every request, so changing the property affects every request performed after
     * the change.
     */
    public static final String HOST_PROPERTY = "operate.api.host";

    /**
     * Result codes for a missing answer and an unreadable one; being negative they never equal an
     * HTTP status, which perform also passes through as a code.
     */
    private static final int NO_RESPONSE = -1;
    private static final int BAD_RESPONSE = -2;
    /**
     * Applied separately to connecting and to each read, so a slow body can take longer than 15
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Cached pool: an idle thread is reused, otherwise a new one is made, so concurrent requests
     * never queue behind each other.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private final String method;
    /**
     * Insertion-ordered, so parameters go out in the order they were added; putting a key again
     * replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Set through url or setUrl; it is resolved and used only when perform runs.
     */
    private String url;

    private ApiRequest(String method) {
        this.method = method;
    }

    public static ApiRequest create() {
        return new ApiRequest("POST");
    }

    /** The code names no signing key or scheme, so this request goes out as create() does. */
    public static ApiRequest createSigned() {
        return create();
    }

    public static ApiRequest get() {
        return new ApiRequest("GET");
    }

    public static ApiRequest post() {
        return new ApiRequest("POST");
    }

    /** The URL with scheme and host replaced by the {@link #HOST_PROPERTY} value when it is set. */
    public static String resolveUrl(String url) {
        String host = System.getProperty(HOST_PROPERTY);
        if (TextUtils.isEmpty(host)) {
            return url;
        }
        try {
            URL original = new URL(url);
            // getFile keeps the path and query but drops the fragment, so the fragment is appended
            // again after a '#'.
            String ref = original.getRef() == null ? "" : "#" + original.getRef();
            // Trailing slashes on the host are stripped because getFile starts with '/'; a host
            // ending in "/" joined with the file "/a?b=1" gives host + "/a?b=1" with one slash,
            // and a URL with no path gives just the host.
            return host.replaceAll("/+$", "") + original.getFile() + ref;
        } catch (MalformedURLException e) {
            // An unparsable URL is returned as written; new URL in perform then throws
            // MalformedURLException, an IOException, so it ends as a NO_RESPONSE result.
            return url;
        }
    }

    public void url(String url) {
        this.url = url;
    }

    public void setUrl(String url) {
        url(url);
    }

    public void param(String key, String value) {
        params.put(key, value);
    }

    public void addParam(String key, String value) {
        param(key, value);
    }

    public void params(Map<String, String> params) {
        this.params.putAll(params);
    }

    public void setParams(Map<String, String> params) {
        params(params);
    }

    /**
     * All these setters only fill params; whether the values go in the query or in the body
     * depends on the method chosen at creation, so query and form behave alike.
     */
    public void query(Map<String, String> params) {
        params(params);
    }

    public void form(Map<String, String> params) {
        params(params);
    }

    /** Runs the request; the callback gets the JSON answer unread. */
    public void execute(Callback<ApiResponse> callback) {
        enqueue(ApiResponse.class, callback);
    }

    public void send(Callback<ApiResponse> callback) {
        execute(callback);
    }

    /** Runs the request and drops the answer. */
    public void executeSilently() {
        // With no callback, enqueue still performs the request but discards the result.
        execute(null);
    }

    /** Runs the request; the callback gets the answer read by a new instance of type. */
    public <T extends ResponseParser> void execute(Class<T> type, Callback<T> callback) {
        enqueue(type, callback);
    }

    public <T extends ResponseParser> void executeAs(Class<T> type, Callback<T> callback) {
        execute(type, callback);
    }

    public <T extends ResponseParser> void executeFor(Class<T> type, Callback<T> callback) {
        execute(type, callback);
    }

    public <T extends ResponseParser> void fetch(Class<T> type, Callback<T> callback) {
        execute(type, callback);
    }

    public <T extends ResponseParser> void send(Class<T> type, Callback<T> callback) {
        execute(type, callback);
    }

    public <T extends ResponseParser> void request(Class<T> type, Callback<T> callback) {
        execute(type, callback);
    }

    /** Runs the request; the callback gets the answer decoded as an image (NetworkImageView). */
    void image(Callback<Bitmap> callback) {
        enqueue(Bitmap.class, callback);
    }

    /**
     * Runs perform on EXECUTOR and, unless callback is null, posts the result to the main looper,
     * so onResult always runs on the main thread and never inside the call that started the
     * request.
     */
    private <T> void enqueue(final Class<T> type, final Callback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result<T> result = perform(type);
                if (callback == null) {
                    return;
                }
                // A new Handler on the main looper is made for each answer; posting keeps the
                // callback off the worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Performs the whole exchange synchronously: the network part first, with the connection
     * closed in finally, then decoding of the fully read body. The unchecked casts hold because
     * each branch builds an object of the type it was asked for.
     */
    @SuppressWarnings("unchecked")
    private <T> Result<T> perform(Class<T> type) {
        String target = resolveUrl(url);
        byte[] body;
        HttpURLConnection connection = null;
        try {
            String encoded = encode(params);
            boolean get = "GET".equals(method);
            // GET only: the encoded parameters go into the query, joined with '&' when the URL
            // already has one, so "/p?x=1" with a=2 becomes "/p?x=1&a=2"; empty parameters leave
            // the URL unchanged.
            if (get && !encoded.isEmpty()) {
                target += (target.contains("?") ? "&" : "?") + encoded;
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // POST writes the same encoded string as a form body, even when it is empty.
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(encoded.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299 fails with that status as the code (404 gives code 404)
            // and the body is never read.
            if (status < 200 || status > 299) {
                return new Result<>(status, false, "HTTP " + status + " from " + target);
            }
            body = readAll(connection.getInputStream());
        } catch (IOException e) {
            return new Result<>(NO_RESPONSE, false, "No response from " + target + ": " + e);
        } finally {
            // Runs on every path, the early returns included, and only after the body is already
            // in memory.
            if (connection != null) {
                connection.disconnect();
            }
        }

        try {
            // Images skip JSON entirely; a body that BitmapFactory cannot decode gives
            // BAD_RESPONSE.
            if (type == Bitmap.class) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (bitmap == null) {
                    return new Result<>(BAD_RESPONSE, false, "No image from " + target);
                }
                return new Result<>(0, true, "", (T) bitmap);
            }
            JSONObject json = new JSONObject(new String(body, "UTF-8"));
            // optInt and optString give 0 and "" when the answer lacks the key.
            int code = json.optInt("code");
            String message = json.optString("message");
            // A raw ApiResponse is always reported as a success, whatever its code, so judging the
            // code is up to the caller.
            if (type == ApiResponse.class) {
                return new Result<>(code, true, message, (T) new ApiResponse(json));
            }
            // The parser class needs a no-arg constructor, which may be private because of
            // setAccessible; a missing constructor or one that throws ends in the catch below as
            // BAD_RESPONSE.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T data = constructor.newInstance();
            ResponseParser parser = (ResponseParser) data;
            // A refused answer keeps its code; the failure text is the server's message, or a
            // generated one when that message is empty.
            if (!parser.isSuccess(code, json)) {
                return new Result<>(code, false,
                        TextUtils.isEmpty(message) ? "Refused by " + target + ": code " + code : message);
            }
            // parse gets the "result" object when it is present; when it is absent or not an
            // object, optJSONObject gives null and parse gets the whole answer.
            JSONObject result = json.optJSONObject("result");
            parser.parse(result != null ? result : json);
            return new Result<>(code, true, message, data);
        } catch (Exception e) {
            return new Result<>(BAD_RESPONSE, false, "Bad answer from " + target + ": " + e);
        }
    }

    /**
     * Joins key=value pairs with '&', each part URL-encoded as UTF-8, with a null value sent as
     * empty and spaces as '+'; {a="x y", b=null} gives "a=x+y&b=", and an empty map gives an empty
     * string.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it; the whole body
     * ends up in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
