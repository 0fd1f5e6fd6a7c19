/*
 * Test fixture for the panorama site's replacement: sets data up through the site's own HTTP API
 * (the same calls the app makes), from plain or Robolectric tests. Every method starts the server.
 */
package com.welletor.site;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class SiteFixture {
    public static final String SITE = "https://www.panoshare.example";

    private SiteFixture() {
    }

    /** A signed-in account. cookie is the raw Set-Cookie text, as the app keeps it in "dmdcookies". */
    public static final class Account {
        public final String username, publicId, cookie;

        Account(String username, String publicId, String cookie) {
            this.username = username;
            this.publicId = publicId;
            this.cookie = cookie;
        }
    }

    /** Forgets everything the site holds. */
    public static void reset() {
        PanoramaSite.reset();
    }

    /** The site's whole state as JSON text: users, panoramas, reports (see SiteData.dump). */
    public static String state() {
        return PanoramaSite.dump();
    }

    /** Signs up (e-mail username@mail.example), which also signs in. */
    public static Account signup(String username, String password) {
        return auth("signup", "username=" + username + "&password=" + password + "&email=" + username + "@mail.example");
    }

    /** Signs in; null when the site refuses the password. */
    public static Account login(String username, String password) {
        return auth("login", "username=" + username + "&password=" + password);
    }

    private static Account auth(String action, String params) {
        HttpURLConnection c = send("POST", "/php/auth.php", null, "application/x-www-form-urlencoded",
                ("action=" + action + "&params=" + encode(params) + "&rememberme=true").getBytes(StandardCharsets.ISO_8859_1));
        String body = read(c);
        String cookie = c.getHeaderField("Set-Cookie");
        Matcher name = Pattern.compile("\"username\":\"([^\"]*)\"").matcher(body);
        return cookie == null || !name.find() ? null : new Account(name.group(1), field(body, "publicid"), cookie);
    }

    /**
     * Uploads a panorama of the given number of JPEG frames (160x120, one colour each) as the app
     * does (multipart upload.php); owner null uploads anonymously with the app's api key.
     * Returns its public id (epid).
     */
    public static String upload(Account owner, String title, String tags, double lat, double lon, int images) {
        Object[] fields = { "data", ("images " + images + "\n").getBytes(StandardCharsets.UTF_8),
                "api_key", owner == null ? "YOUR_API_KEY" : null, "pano", title, "tags", tags, "description", "", "pub", "1",
                "lat", "" + lat, "lon", "" + lon, "altitude", "0.0", "direction", "-1", "ctime", "" + System.currentTimeMillis() };
        Object[] parts = java.util.Arrays.copyOf(fields, fields.length + 2 * images);
        for (int i = 0; i < images; i++) {
            parts[fields.length + 2 * i] = "uploaded_file[]";
            parts[fields.length + 2 * i + 1] = jpeg(160, 120, Color.HSBtoRGB(i / (float) images, 1, 1));
        }
        String reply = multipart(owner, "/php/upload.php?android=1", parts);
        if (!reply.contains("\"status\":\"ok\"")) throw new IllegalStateException("upload failed: " + reply);
        return field(reply, "epid");
    }

    /**
     * A multipart POST as the account (null: signed out): name, value pairs where a String value is
     * a field and a byte[] value a file (null values are left out). The body text.
     */
    public static String multipart(Account as, String pathOrUrl, Object... namesAndValues) {
        String boundary = "fixture" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            if (value == null) continue;
            byte[] content = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + namesAndValues[i] + "\""
                    + (value instanceof byte[] ? "; filename=\"file" + i + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8), 0, head.getBytes(StandardCharsets.UTF_8).length);
            body.write(content, 0, content.length);
            body.write('\r');
            body.write('\n');
        }
        byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
        body.write(end, 0, end.length);
        return read(send("POST", pathOrUrl, as, "multipart/form-data; boundary=" + boundary, body.toByteArray()));
    }

    /** who follows whom (api/edit/addfavuser). */
    public static void follow(Account who, Account whom) {
        succeed(post(who, "/api/edit/addfavuser/", "publicid=" + whom.publicId));
    }

    /** who adds the panorama to favourites (api/edit/addfav). */
    public static void favorite(Account who, String epid) {
        succeed(post(who, "/api/edit/addfav/", "publicid=" + epid));
    }

    /** who votes on a panorama (on "p") or a user (on "u"); value 1 votes, 0 takes the vote back. */
    public static void vote(Account who, String publicId, String on, int value) {
        succeed(post(who, "/api/vote/", "publicid=" + publicId + "&on=" + on + "&value=" + value));
    }

    /** GET of a path on the site (or a whole URL), as the account (null: signed out); the body text. */
    public static String get(Account as, String pathOrUrl) {
        return read(send("GET", pathOrUrl, as, null, null));
    }

    /** POST of a form body, as the account (null: signed out); the body text. */
    public static String post(Account as, String pathOrUrl, String form) {
        return read(send("POST", pathOrUrl, as, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** A JPEG of one colour. */
    public static byte[] jpeg(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpeg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static HttpURLConnection send(String method, String pathOrUrl, Account as, String type, byte[] body) {
        PanoramaSite.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(pathOrUrl.startsWith("http") ? pathOrUrl : SITE + pathOrUrl).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestMethod(method);
            if (as != null) c.setRequestProperty("Cookie", as.cookie);
            if (body != null) {
                c.setRequestProperty("Content-Type", type);
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            return c;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(HttpURLConnection c) {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(PanoramaSite.readAll(in), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void succeed(String reply) {
        if (!reply.contains("\"success\":true")) throw new IllegalStateException(reply);
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
