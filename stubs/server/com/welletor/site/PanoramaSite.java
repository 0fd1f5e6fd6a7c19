/*
 * Replacement for the panorama site's web API (the site itself can't be had): one JDK-only server,
 * HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 with the same handler, state in memory
 * (SiteData). stubs/hosts points every host name of the app at 127.0.0.1 (-Djdk.net.hosts.file),
 * and the test JVM trusts stubs/server.p12 (-Djavax.net.ssl.trustStore). It starts empty.
 *
 * The keystore was made once with:
 *   keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -startdate 2000/01/01 -validity 73000
 *     -dname CN=panorama-site.example -keystore stubs/server.p12 -storetype PKCS12
 *     -storepass changeit -keypass changeit
 *     -ext SAN=dns:link.pano-host.example,dns:links.example,dns:pano-link.example,dns:share.example,dns:share.panoweb.example,dns:short.panohost.example,dns:short.panoshare.example,dns:static.pano-host.example,dns:static.panoapp.example,dns:static.panohost.example,dns:static.panorama-site.example,dns:static.panorama.example,dns:static.panoramas.example,dns:static.panoshare.example,dns:static.panoview.example,dns:static.panoviewer.example,dns:static.panoweb.example,dns:uploads.example,dns:www.api-host.example,dns:www.pano-host.example,dns:www.panoapp.example,dns:www.panohost.example,dns:www.panorama-app.example,dns:www.panorama-host.example,dns:www.panorama-service.example,dns:www.panorama-share.example,dns:www.panorama-site.example,dns:www.panorama.example,dns:www.panoramas.example,dns:www.panoramasite.example,dns:www.panoservice.example,dns:www.panoshare.example,dns:www.panoview.example,dns:www.panoviewer.example,dns:www.panoweb.example,dns:www.photosite.example,dns:localhost,ip:127.0.0.1
 *
 * Run alone: java -cp target/test-classes com.welletor.site.PanoramaSite   (from the project root;
 * the keystore path comes from -Djavax.net.ssl.trustStore, else stubs/server.p12).
 */
package com.welletor.site;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PanoramaSite implements HttpHandler {
    static final char[] PASSWORD = "changeit".toCharArray();
    /** The one server of this JVM, held by the system class loader's copy of this class. */
    private static PanoramaSite site;
    private volatile SiteData data = new SiteData();

    public static void main(String[] args) throws Exception {
        new PanoramaSite().listen();
        System.out.println("Panorama site listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
    }

    /**
     * Starts the server once per JVM; later calls do nothing. Robolectric loads test classes in its
     * own class loader, so every copy of this class hands on to the system class loader's copy.
     * The server's threads are daemons, so it never keeps a test JVM alive.
     */
    public static void start() {
        if (inSystemCopy("start") != null) return;
        synchronized (PanoramaSite.class) {
            if (site != null) return;
            final PanoramaSite s = new PanoramaSite();
            final Exception[] failure = new Exception[1];
            Thread starter = new Thread(() -> {
                try { s.listen(); } catch (Exception e) { failure[0] = e; }
            });
            starter.setDaemon(true);
            starter.start();
            try { starter.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            if (failure[0] != null) throw new IllegalStateException("The panorama site did not start", failure[0]);
            site = s;
        }
    }

    /** Forgets every account, panorama, session and report (starts the server if needed). */
    public static void reset() {
        if (inSystemCopy("reset") != null) return;
        start();
        site.data = new SiteData();
    }

    /** The server's whole state as JSON text (see SiteData.dump), for tests to check. */
    public static String dump() {
        Object[] handedOn = inSystemCopy("dump");
        if (handedOn != null) return (String) handedOn[0];
        start();
        synchronized (site) { return json(site.data.dump()); }
    }

    /** Runs the static method in the system class loader's copy: its result, or null when this is that copy. */
    private static Object[] inSystemCopy(String method) {
        Class<?> system;
        try {
            system = Class.forName(PanoramaSite.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        if (system == PanoramaSite.class) return null;
        try {
            return new Object[] { system.getMethod(method).invoke(null) };
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        initJdkTls(ssl);
        InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[] { https, http }) {
            server.createContext("/", this);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's own TLS classes
     * (which this server uses) fail to initialise with Conscrypt's EC parameters: they are
     * initialised once here with Conscrypt set aside for the moment. Conscrypt's XDH key pairs
     * don't work in the JDK's TLS either, so the key exchange keeps to the NIST curves.
     */
    private static void initJdkTls(SSLContext ssl) {
        if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        Provider[] providers = Security.getProviders();
        for (Provider p : providers) if (p.getName().startsWith("Conscrypt")) Security.removeProvider(p.getName());
        try {
            ssl.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++)
                if (providers[i].getName().startsWith("Conscrypt")) Security.insertProviderAt(providers[i], i + 1);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            Object reply;
            synchronized (this) {
                SiteData d = data;
                request.user = d.sessionUser(request.cookies);
                reply = d.route(request);
            }
            if (request.setCookie != null) addExactHeader(exchange.getResponseHeaders(), "Set-Cookie", request.setCookie);
            byte[] body;
            if (reply == null) {
                body = json(SiteData.map("error", "NOT_FOUND")).getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(404, body.length);
            } else {
                body = reply instanceof byte[] ? (byte[]) reply : json(reply).getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/jpeg" : "application/json");
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (Exception | Error e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * Adds a response header under its exact name. Headers.add would send "Set-cookie", and the
     * JDK client's getHeaderFields() (which the app's login reads under Robolectric) matches names
     * case-sensitively, so the entry goes straight into the Headers' own map.
     */
    @SuppressWarnings("unchecked")
    private static void addExactHeader(Headers headers, String name, String value) {
        try {
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Object offset = unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
            Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getClass()
                    .getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
            map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.add(name, value);
        }
    }

    /** One request: path segments, query/form/multipart fields, uploaded files and the session. */
    static final class Request {
        final String method;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<byte[]>> files = new HashMap<>();
        final String cookies;
        SiteData.User user;
        String setCookie;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getRawPath().split("/"))
                if (!s.isEmpty()) segs.add(decode(s, false));
            form(ex.getRequestURI().getRawQuery(), true, params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/") && boundary.find()) multipart(body, boundary.group(1));
            else form(new String(body, StandardCharsets.ISO_8859_1), true, params);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            cookies = cookie == null ? "" : cookie;
        }

        String param(String name) {
            return params.get(name);
        }

        String seg(int i) {
            return i < segs.size() ? segs.get(i) : "";
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int skip = 4;
                if (headEnd < 0) { headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
                int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd);
                if (next < 0) return;
                int end = next;
                if (end > headEnd + skip && body[end - 1] == '\n') end--;
                if (end > headEnd + skip && body[end - 1] == '\r') end--;
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                byte[] content = Arrays.copyOfRange(body, headEnd + skip, end);
                Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (head.toLowerCase().contains("filename="))
                        files.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(content);
                    else
                        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }
    }

    /** Splits a=b&c=d pairs; the app sends many values without encoding, so decoding is lenient. */
    static Map<String, String> form(String text, boolean decode, Map<String, String> into) {
        if (text == null) return into;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode ? decode(key, true) : key, decode ? decode(value, true) : value);
        }
        return into;
    }

    static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** JSON text with every non-ASCII character escaped, since the app decodes ISO-8859-1. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        json(value, sb);
        return sb.toString();
    }

    private static void json(Object value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                json(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            for (Object o : (Collection<?>) value) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                json(o, sb);
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /**
     * The panorama's images side by side (the way its frames go round), scaled to w x h. A missing
     * size keeps the frames' own; a missing w or h follows the other one's proportion.
     */
    static byte[] panoramaImage(List<byte[]> images, int w, int h) throws IOException {
        List<BufferedImage> frames = new ArrayList<>();
        int fullW = 0, fullH = 0;
        for (byte[] image : images) {
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(image));
            frames.add(frame);
            fullW += frame.getWidth();
            fullH = Math.max(fullH, frame.getHeight());
        }
        if (w <= 0 && h <= 0) { w = fullW; h = fullH; }
        else if (w <= 0) w = Math.max(1, fullW * h / fullH);
        else if (h <= 0) h = Math.max(1, fullH * w / fullW);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int n = frames.size();
        for (int i = 0; i < n; i++)
            g.drawImage(frames.get(i), i * w / n, 0, (i + 1) * w / n - i * w / n, h, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(out, "jpeg", jpeg);
        return jpeg.toByteArray();
    }

    static boolean isImage(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data)) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
