package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.commons.fileupload.MultipartStream;

/**
 * Stand-in for the servers the code calls by fixed host names (stubs/hosts maps them all to
 * 127.0.0.1): one HTTP server on port 80 and one HTTPS server on port 443 (certificate made by
 * the build with keytool, target/standin/server.p12). Each request goes to the service routed for
 * its Host header and path; what a service is sent is appended to target/standin/<name>.txt so
 * tests can read it back. Data files live in stubs/data; a file of the same name under
 * target/standin/data takes its place, so a test can change what a service answers.
 */
public final class StandIn {

    public static final File RECEIVED = new File("target/standin");

    private static final Map<String, Service> ROUTES = new HashMap<String, Service>();

    static {
        Services.register();
    }

    private StandIn() {
    }

    /** A request as the service sees it. */
    public static final class Request {
        public String method;
        public String host;
        public String path;
        public String query;
        public Map<String, String> params = new HashMap<String, String>();
        public Map<String, byte[]> files = new HashMap<String, byte[]>();
        public byte[] body;
        public String contentType;

        public String param(String name) {
            return params.get(name);
        }

        public String bodyText() throws IOException {
            return new String(body, "UTF-8");
        }
    }

    /** What a service answers. */
    public static final class Response {
        final int status;
        final String type;
        final byte[] body;
        String location;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** A page that sends the browser on to location. */
        public static Response redirect(String location) {
            Response response = new Response(302, "text/plain; charset=utf-8", new byte[0]);
            response.location = location;
            return response;
        }
    }

    public interface Service {
        Response handle(Request request) throws Exception;
    }

    static void route(String host, String path, Service service) {
        ROUTES.put(host + path, service);
    }

    /** Starts both servers once per JVM; a port already bound means they run. */
    public static synchronized void start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            serve(http);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            serve(https);
        } catch (BindException running) {
            // started by an earlier sandbox of this JVM
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers failed to start", e);
        }
    }

    private static void serve(HttpServer server) {
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static SSLContext serverContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(RECEIVED, "server.p12"));
        try {
            keys.load(in, "standin".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now, before Robolectric puts Conscrypt first among the
        // security providers: set up after that, they fail on Conscrypt's EC parameters.
        SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(false);
        engine.beginHandshake();
        return context;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        request.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        request.body = readAll(exchange.getRequestBody());
        parseForm(request.query, request.params);
        if (request.contentType != null && request.contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(request.bodyText(), request.params);
        } else if (request.contentType != null && request.contentType.startsWith("multipart/form-data")) {
            parseMultipart(request);
        }
        Service service = ROUTES.get(request.host + request.path);
        // a route ending in "/" serves every path below it
        for (int slash = request.path.lastIndexOf('/'); service == null && slash > 0; slash = request.path.lastIndexOf('/', slash - 1)) {
            service = ROUTES.get(request.host + request.path.substring(0, slash + 1));
        }
        Response response;
        try {
            response = service == null ? text(404, "no such service") : service.handle(request);
        } catch (Exception e) {
            response = text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        if (response.location != null) {
            exchange.getResponseHeaders().set("Location", response.location);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }

    static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Fields go to params, files (parts with a filename) to files. */
    static void parseMultipart(Request request) throws IOException {
        String boundary = request.contentType.substring(request.contentType.indexOf("boundary=") + 9);
        MultipartStream stream = new MultipartStream(new java.io.ByteArrayInputStream(request.body),
                boundary.getBytes("UTF-8"), 4096, null);
        stream.setHeaderEncoding("UTF-8");
        for (boolean more = stream.skipPreamble(); more; more = stream.readBoundary()) {
            String headers = stream.readHeaders();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            stream.readBodyData(data);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                request.files.put(name.group(1), data.toByteArray());
            } else {
                request.params.put(name.group(1), data.toString("UTF-8"));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static Response json(Object json) throws IOException {
        return new Response(200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    public static Response text(int status, String text) throws IOException {
        return new Response(status, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    /** A data file: target/standin/data/<name> when a test wrote one, else stubs/data/<name>. */
    public static File dataFile(String name) {
        File override = new File(RECEIVED, "data/" + name);
        return override.exists() ? override : new File("stubs/data/" + name);
    }

    public static String data(String name) throws IOException {
        return new String(readFile(dataFile(name)), "UTF-8");
    }

    static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /** Lets a test change what a service answers. */
    public static void setData(String name, String content) throws IOException {
        setData(name, content.getBytes("UTF-8"));
    }

    /** Takes back a test's change. */
    public static void removeData(String name) {
        new File(RECEIVED, "data/" + name).delete();
    }

    public static void setData(String name, byte[] content) throws IOException {
        File file = new File(RECEIVED, "data/" + name);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Appends one line to target/standin/<name>.txt. */
    public static synchronized void record(String name, String line) throws IOException {
        RECEIVED.mkdirs();
        write(new File(RECEIVED, name + ".txt"), line.replace('\n', ' ') + "\n", true);
    }

    /** What a service has recorded so far ("" when nothing). */
    public static synchronized String received(String name) throws IOException {
        File file = new File(RECEIVED, name + ".txt");
        return file.exists() ? new String(readFile(file), "UTF-8") : "";
    }

    private static void write(File file, String content, boolean append) throws IOException {
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
