/*
 * STAND-IN for the delivery app's backend server (NOT the real server).
 *
 * A small in-memory HTTP/JSON server used to run the driver app (com.zalritra) and its
 * Robolectric tests against something that behaves like the backend. It serves the
 * /delivery/... paths registered in its routing table (see LanguageRoutes and UserRoutes:
 * languages, labels, label updates, PIN request, register, migrate, logout). State is kept
 * in memory (Store), seeded from a JSON file at start; every answer is computed from the
 * request and the stored state.
 *
 * Start it from the project root:
 *   mvn -q compile exec:java -Dexec.mainClass=stub.backend.BackendServer -Dbackend.port=8089
 * (-Dbackend.seed=PATH picks another seed file; default stubs/backend/seed.json). From plain java,
 * the arguments are [port] [seed path].
 * It listens on 127.0.0.1 only and serves until killed.
 *
 * In-process (tests): BackendServer s = BackendServer.start(0, "stubs/backend/seed.json");
 *   s.url() -> "http://127.0.0.1:PORT", s.store() -> state to assert on, s.stop().
 * New paths: s.route("GET", "/delivery/thing/{id}", req -> Reply.ok(...)).
 */
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_SEED = "stubs/backend/seed.json";
    /** Header in which the app sends its session token. */
    public static final String TOKEN_HEADER = "x-openport-token";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final List<Route> routes = new CopyOnWriteArrayList<Route>();

    private BackendServer(HttpServer http, ExecutorService executor, Store store) {
        this.http = http;
        this.executor = executor;
        this.store = store;
    }

    // ------------------------------------------------------------------ lifecycle

    public static void main(String[] args) throws Exception {
        // Command-line arguments first; then -Dbackend.port / -Dbackend.seed (these reach main
        // under `mvn exec:java`, which runs in Maven's JVM); then the defaults.
        String portArg = args.length > 0 && !args[0].trim().isEmpty() ? args[0].trim()
                : System.getProperty("backend.port", String.valueOf(DEFAULT_PORT)).trim();
        String seed = args.length > 1 && !args[1].trim().isEmpty() ? args[1].trim()
                : System.getProperty("backend.seed", DEFAULT_SEED).trim();
        int port = Integer.parseInt(portArg);
        final BackendServer server = start(port, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("backend stand-in listening on " + server.url());
        // Serve until killed (also keeps `mvn exec:java` from returning).
        new CountDownLatch(1).await();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port), seeded from seedPath (null = default). */
    public static BackendServer start(int port, String seedPath) {
        Store store = Store.fromSeedFile(seedPath == null ? DEFAULT_SEED : seedPath);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
        ExecutorService executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            private int n;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in-" + (++n));
                t.setDaemon(true);
                return t;
            }
        });
        final BackendServer server = new BackendServer(http, executor, store);
        LanguageRoutes.register(server);
        UserRoutes.register(server);
        CashAdvanceRoutes.register(server);
        ExpenseRoutes.register(server);
        RewardRoutes.register(server);
        ChatRoutes.register(server);
        RegistrationRoutes.register(server);
        ShipmentRoutes.register(server);
        PingRoutes.register(server);
        SettingsRoutes.register(server);
        MilkRunRoutes.register(server);
        PodRoutes.register(server); // after MilkRunRoutes: its /shipments/{id} paths would take "multi"
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.dispatch(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Helper for handlers: the phone of the driver whose session token is in the request's
     * x-openport-token header, or null when the header is missing or the token is unknown.
     */
    public String phoneForToken(Request req) {
        return store.phoneForToken(req.token());
    }

    /** Same check for a raw header value. */
    public String phoneForToken(String tokenHeader) {
        return store.phoneForToken(tokenHeader);
    }

    // ------------------------------------------------------------------ routing table

    /** A handler for one route. */
    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    /**
     * Registers a handler. pattern is a path such as "/delivery/labels" or
     * "/delivery/shipment/{id}/pod"; each {name} matches one path segment and is available
     * as req.pathParam("name"). Routes may be added while the server runs.
     */
    public BackendServer route(String method, String pattern, Handler handler) {
        routes.add(new Route(method.toUpperCase(), pattern, handler));
        return this;
    }

    /** The registered routes as "METHOD pattern" (for diagnostics). */
    public List<String> routes() {
        List<String> out = new ArrayList<String>();
        for (Route r : routes) {
            out.add(r.method + " " + r.pattern);
        }
        return out;
    }

    private static final class Route {
        final String method;
        final String pattern;
        final Pattern regex;
        final List<String> names = new ArrayList<String>();
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
            StringBuilder re = new StringBuilder();
            Matcher m = Pattern.compile("\\{([A-Za-z0-9_]+)\\}").matcher(pattern);
            int last = 0;
            while (m.find()) {
                re.append(Pattern.quote(pattern.substring(last, m.start())));
                re.append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            re.append(Pattern.quote(pattern.substring(last)));
            this.regex = Pattern.compile(re.toString());
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String method = ex.getRequestMethod().toUpperCase();
            Route found = null;
            Map<String, String> params = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.regex.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (r.method.equals(method)) {
                    found = r;
                    params = new LinkedHashMap<String, String>();
                    for (int i = 0; i < r.names.size(); i++) {
                        params.put(r.names.get(i), decode(m.group(i + 1)));
                    }
                    break;
                }
            }
            if (found == null) {
                reply = pathKnown ? Reply.error("405", "method not allowed") : Reply.error("404", "not found");
            } else {
                Request req = new Request(method, path, parseQuery(ex.getRequestURI().getRawQuery()),
                        params, ex.getRequestHeaders(), readBody(ex.getRequestBody()));
                reply = found.handler.handle(req);
                if (reply == null) {
                    reply = Reply.error("500", "handler returned no reply");
                }
            }
        } catch (BadRequest e) {
            reply = Reply.error("400", e.getMessage());
        } catch (Exception e) {
            reply = Reply.error("500", "internal error: " + e);
        }
        byte[] bytes = reply.raw != null ? reply.raw : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.raw != null ? reply.contentType : "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.httpStatus, bytes.length);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ request / reply

    /** Thrown by handlers (or Request.json()) to answer {"status":"400","message":...}. */
    public static final class BadRequest extends RuntimeException {
        public BadRequest(String message) {
            super(message);
        }
    }

    /** One incoming request. */
    public static final class Request {
        public final String method;
        public final String path;
        private final Map<String, String> query;
        private final Map<String, String> pathParams;
        private final Headers headers;
        public final String body;
        private JsonObject json;

        Request(String method, String path, Map<String, String> query, Map<String, String> pathParams,
                Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.pathParams = pathParams;
            this.headers = headers;
            this.body = body;
        }

        /** Query parameter (URL-decoded) or null. */
        public String query(String name) {
            return query.get(name);
        }

        public Map<String, String> queryParams() {
            return Collections.unmodifiableMap(query);
        }

        /** Value of a {name} segment of the route pattern, or null. */
        public String pathParam(String name) {
            return pathParams.get(name);
        }

        /** Header value (case-insensitive name) or null. */
        public String header(String name) {
            return headers.getFirst(name);
        }

        /** The session token sent in x-openport-token (trimmed), or null. */
        public String token() {
            String t = header(TOKEN_HEADER);
            if (t == null) {
                return null;
            }
            t = t.trim();
            return t.isEmpty() ? null : t;
        }

        /** The body parsed as a JSON object; an empty body is an empty object. */
        public JsonObject json() {
            if (json == null) {
                if (body == null || body.trim().isEmpty()) {
                    json = new JsonObject();
                } else {
                    JsonElement e;
                    try {
                        e = new JsonParser().parse(body);
                    } catch (JsonParseException ex) {
                        throw new BadRequest("body is not valid JSON");
                    }
                    if (e == null || !e.isJsonObject()) {
                        throw new BadRequest("body must be a JSON object");
                    }
                    json = e.getAsJsonObject();
                }
            }
            return json;
        }

        /** A string field of the JSON body (numbers and booleans as text), trimmed; null if absent/empty. */
        public String field(String name) {
            return Store.str(json(), name);
        }
    }

    /** One answer: HTTP status plus the JSON body (which always carries "status"). */
    public static final class Reply {
        public final int httpStatus;
        public final JsonObject body;
        /** A binary answer (e.g. an image) instead of the JSON body, when set. */
        byte[] raw;
        String contentType;

        public Reply(int httpStatus, JsonObject body) {
            this.httpStatus = httpStatus;
            this.body = body;
        }

        /** A binary answer with HTTP 200, e.g. a stored image. */
        public static Reply bytes(byte[] data, String contentType) {
            Reply reply = status("200");
            reply.raw = data;
            reply.contentType = contentType;
            return reply;
        }

        /** Body with "status" as a string, e.g. {"status":"200"}; HTTP status taken from it. */
        public static Reply status(String status) {
            JsonObject b = new JsonObject();
            b.addProperty("status", status);
            return new Reply(httpFor(status), b);
        }

        /** Body with "status" as a number, e.g. {"status":200}. */
        public static Reply statusNum(int status) {
            JsonObject b = new JsonObject();
            b.addProperty("status", status);
            return new Reply(httpFor(String.valueOf(status)), b);
        }

        /** {"status":"<status>","message":...} */
        public static Reply error(String status, String message) {
            return status(status).with("message", message);
        }

        /** {"status":<status>,"message":...} with a numeric status. */
        public static Reply errorNum(int status, String message) {
            return statusNum(status).with("message", message);
        }

        public Reply with(String key, String value) {
            body.addProperty(key, value);
            return this;
        }

        public Reply with(String key, JsonElement value) {
            body.add(key, value);
            return this;
        }

        /** HTTP code matching a body status; non-HTTP statuses (e.g. "1") map to 200. */
        static int httpFor(String status) {
            try {
                int code = Integer.parseInt(status.trim());
                return code >= 100 && code <= 599 ? code : 200;
            } catch (NumberFormatException e) {
                return 200;
            }
        }
    }
}
