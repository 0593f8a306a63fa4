package cn.m4399.operate.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in of the operator's API server on this machine (JDK HttpServer). Each path the library
 * calls has one Handler that computes the JSON answer from the request; a handler that throws
 * gives HTTP 500, a path without handler HTTP 404. Every request is kept so tests can check it.
 * The library is pointed here by the system property operate.api.host (ApiRequest.HOST_PROPERTY).
 */
public class StubServer {

    /** The paths the library calls, one handler each. */
    private static Map<String, Handler> handlers() {
        Map<String, Handler> handlers = new LinkedHashMap<>();
        handlers.put("/8010/o.jpg", new StatsPixelHandler());
        handlers.put("/openapiv2/abiLoad-get.html", new FfmpegLibHandler());
        handlers.put(FfmpegLibHandler.FILE_PATH, new FfmpegFileHandler());
        handlers.put("/openapiv2/config-index.html", new ConfigHandler());
        handlers.put("/openapi/cdkey-check.html", new CdkeyCheckHandler());
        handlers.put("/openapiv2/dujia-check.html", new DujiaCheckHandler());
        handlers.put("/openapiv2/antiAddiction-check.html", new AntiCheckHandler());
        handlers.put("/openapiv2/faceDetect-index.html", new FaceDetectHandler());
        handlers.put("/facedetector/monitor.html", new FaceMonitorHandler());
        handlers.put("/openapiv2/agreement.html", new AgreementHandler());
        handlers.put("/openapiv2/protocol-notice.html", new ProtocolNoticeHandler());
        handlers.put("/openapiv2/protocol-agree.html", new ProtocolAgreeHandler());
        handlers.put("/openapiv2/label-index.html", new LabelIndexHandler());
        handlers.put("/openapiv2/oauth.html", new OauthHandler());
        handlers.put("/openapi/oauth-callback.html", new OauthCallbackHandler());
        handlers.put("/openapiv2/bindphone-check.html", new BindPhoneCheckHandler());
        handlers.put(OneKeyConfigHandler.PATH, new OneKeyConfigHandler());
        handlers.put("/openapiv2/oauth-oneKeyEnter.html", new OneKeyEnterHandler());
        handlers.put(OneKeyLoginHandler.PATH, new OneKeyLoginHandler());
        handlers.put("/log/upload", new CtLogHandler());
        handlers.put("/openapiv2/comment-check.html", new CommentCheckHandler());
        handlers.put("/openapiv2/comment.html", new CommentHandler());
        handlers.put("/openapiv2/gbcoupon-getNew.html", new CouponNewHandler());
        handlers.put("/openapiv2/gbcoupon-vipNew.html", new CouponVipHandler());
        handlers.put("/openapiv2/message-index.html", new MessageHandler());
        handlers.put("/openapiv2/authenticate-index.html", new AuthenticateHandler());
        return handlers;
    }

    /** Computes the answer to the requests of one path. */
    public interface Handler {
        JSONObject answer(Request request) throws Exception;
    }

    /** One received request: its method and its parameters (query and form body). */
    public static class Request {
        public final String method;
        public final Map<String, String> params;

        Request(String method, Map<String, String> params) {
            this.method = method;
            this.params = params;
        }
    }

    private final HttpServer server;
    private final Map<String, BlockingQueue<Request>> received = new ConcurrentHashMap<>();

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free loopback port. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        StubServer stub = new StubServer(HttpServer.create(address, 0));
        for (Map.Entry<String, Handler> entry : handlers().entrySet()) {
            stub.handle(entry.getKey(), entry.getValue());
        }
        stub.server.start();
        return stub;
    }

    /** The value for operate.api.host, e.g. http://127.0.0.1:PORT. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers path with handler; tests add their own paths with it. */
    public void handle(final String path, final Handler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Request request = read(exchange);
                queue(path).add(request);
                int status = 200;
                String body;
                try {
                    body = handler.answer(request).toString();
                } catch (Exception e) {
                    status = 500;
                    body = String.valueOf(e);
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    /** The next request received on path, waiting up to timeoutMs; null when none came. */
    public Request take(String path, long timeoutMs) throws InterruptedException {
        return queue(path).poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private BlockingQueue<Request> queue(String path) {
        BlockingQueue<Request> queue = received.get(path);
        if (queue == null) {
            received.putIfAbsent(path, new LinkedBlockingQueue<Request>());
            queue = received.get(path);
        }
        return queue;
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        parse(body.toString("UTF-8"), params);
        return new Request(exchange.getRequestMethod(), params);
    }

    private static void parse(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Runs the server on the given port (default 8080) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = start(port);
        System.out.println("Stand-in API server at " + stub.baseUrl()
                + "; point the library at it with -Doperate.api.host=" + stub.baseUrl());
    }
}
