/*
 * Part of the panorama site's replacement (see PanoramaSite): its state in memory and every
 * endpoint the app calls, answered with the JSON keys the app reads.
 */
package com.welletor.site;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SiteData {
    /** Upload keys the app sends when nobody is signed in. */
    static final Set<String> API_KEYS = new LinkedHashSet<>(Arrays.asList("YOUR_API_KEY", "API_KEY_PLACEHOLDER"));
    static final double NEARBY_KM = 100;
    static final String SESSION = "dmdsession";

    static final class User {
        String publicId, username, password, email, bio = "", ppeid = "";
        byte[] picture;
        boolean newsletter = true, mailFavoritePano = true, mailFavoriteProfile = true;
        final Set<User> follows = new LinkedHashSet<>();
        final Set<Pano> favorites = new LinkedHashSet<>();
        final List<Map<String, Object>> devices = new ArrayList<>();
    }

    static final class Pano {
        String publicId, name, description, data, meta;
        User owner;
        List<String> tags;
        boolean isPublic;
        double latitude, longitude, altitude, direction;
        long creationTime, lastViewed;
        int views, order;
        List<byte[]> images;
    }

    /** A feed action: upl_pan, fav_pan (pano) or fav_usr (target). */
    static final class Event {
        int id;
        String type;
        User actor, target;
        Pano pano;
    }

    final List<User> users = new ArrayList<>();
    final List<Pano> panos = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    /** "p" or "u" + public id -> voter -> value (1; a vote of 0 is removed). */
    final Map<String, Map<User, Integer>> votes = new HashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int counter;

    Object route(PanoramaSite.Request r) throws IOException {
        String area = r.seg(0) + "/" + r.seg(1);
        switch (area) {
            case "php/auth.php": return auth(r);
            case "php/upload.php": return upload(r);
            case "php/getimage.php": return image(r);
            case "api/vote":
                return "GET".equals(r.method) ? voters(r.param("publicid"), r.param("on"), r.user)
                        : vote(r.user, r.param("publicid"), r.param("on"), r.param("value"));
            case "api/edit": return edit(r);
            case "api/browse": return browse(r);
            case "api/details": return details(r);
            default: return null;
        }
    }

    // ---- accounts: php/auth.php --------------------------------------------------------------

    User sessionUser(String cookies) {
        for (String part : cookies.split("[;,]")) {
            String p = part.trim();
            if (p.startsWith(SESSION + "=") && sessions.containsKey(p.substring(SESSION.length() + 1)))
                return sessions.get(p.substring(SESSION.length() + 1));
        }
        return null;
    }

    private Object auth(PanoramaSite.Request r) throws IOException {
        String action = String.valueOf(r.param("action"));
        // params is a form of its own (username=...&password=...), its values decoded like the outer form's
        Map<String, String> in = PanoramaSite.form(r.param("params"), true, new HashMap<>());
        User me = r.user;
        switch (action) {
            case "login": {
                User u = user(in.get("username"));
                if (u == null) u = byEmail(in.get("username"));
                if (u == null || !u.password.equals(in.get("password"))) return map("account", null);
                return signIn(r, u);
            }
            case "signup": {
                String name = in.get("username"), password = in.get("password");
                String email = in.containsKey("email") ? in.get("email") : r.param("email");
                if (!validUsername(name) || user(name) != null) return map("account", null, "error", 1, "error_info", "This username is taken or not valid");
                if (password == null || password.length() < 6) return map("account", null, "error", 2, "error_info", "The password is too short");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || byEmail(email) != null)
                    return map("account", null, "error", 3, "error_info", "This e-mail address is taken or not valid");
                User u = new User();
                u.publicId = nextId("u");
                u.username = name;
                u.password = password;
                u.email = email;
                users.add(u);
                return signIn(r, u);
            }
            case "authenticate":
                return map("account", me == null ? null : account(me));
            case "check_username": {
                String name = in.get("username");
                boolean valid = validUsername(name) && user(name) == null;
                List<String> suggestions = new ArrayList<>();
                String base = name == null ? "" : name.replaceAll("[^A-Za-z0-9_'.-]", "").replaceAll("^[0-9]+", "");
                if (base.length() < 4) base = base + "user";
                base = base.substring(0, Math.min(base.length(), 28));
                for (int k = 1; !valid && suggestions.size() < parse(in.get("suggestions"), 0); k++)
                    if (user(base + k) == null) suggestions.add(base + k);
                return map("error", 0, "valid", valid, "suggestions", suggestions);
            }
            case "update_user_info": {
                if (me == null) return fail("NO_AUTH");
                List<byte[]> picture = r.files.get("profilepic");
                if (picture != null && PanoramaSite.isImage(picture.get(0))) {
                    me.picture = picture.get(0);
                    me.ppeid = nextId("pp");
                }
                if (r.param("bio") != null) me.bio = r.param("bio");
                return map("success", true, "account", account(me));
            }
            default:
                break;
        }
        if (me == null) return map("success", false, "error", 1, "error_info", "NO_AUTH");
        switch (action) {
            case "set_notification_id":
                addDevice(me, r.param("type"), r.param("id"), r.param("device_name"));
                return ok();
            case "notification_preferences": {
                Map<String, Object> devices = map("and", new ArrayList<>(), "ios", new ArrayList<>());
                for (Map<String, Object> d : me.devices) {
                    Object list = devices.get(d.get("acn_dev_type"));
                    if (list != null) ((List<Object>) list).add(d);
                }
                return map("error", 0, "account", account(me), "perms", map(
                        "user_favorite_mypano", map("mail", me.mailFavoritePano),
                        "user_favorite_myprofile", map("mail", me.mailFavoriteProfile)), "devices", devices);
            }
            case "set_newsletter_pref":
                me.newsletter = "1".equals(r.param("pref"));
                return ok();
            case "set_notification_pref":
                if (!"mail".equals(r.param("medium"))) return fail("BAD_REQUEST");
                if ("user_favorite_mypano".equals(r.param("perm"))) me.mailFavoritePano = "1".equals(r.param("value"));
                else if ("user_favorite_myprofile".equals(r.param("perm"))) me.mailFavoriteProfile = "1".equals(r.param("value"));
                else return fail("BAD_REQUEST");
                return ok();
            case "update_notification_id":
            case "rem_notification_id":
                for (Map<String, Object> d : me.devices) {
                    if (d.get("acn_dev_id").equals(r.param("id")) && d.get("acn_dev_type").equals(r.param("type"))) {
                        if (action.startsWith("rem")) me.devices.remove(d);
                        else d.put("acn_enabled", "1".equals(r.param("enable")) ? "1" : "0");
                        return ok();
                    }
                }
                return fail("NOT_FOUND");
            default:
                return map("error", 1, "error_info", "UNKNOWN_ACTION");
        }
    }

    private Object signIn(PanoramaSite.Request r, User u) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, u);
        r.setCookie = SESSION + "=" + token + "; Path=/; HttpOnly" + ("true".equals(r.param("rememberme")) ? "; Max-Age=2592000" : "");
        if (r.param("notif_id") != null && !r.param("notif_id").isEmpty())
            addDevice(u, r.param("notif_type"), r.param("notif_id"), r.param("notif_device_name"));
        return map("account", account(u));
    }

    /** A push id belongs to one account: registering it again moves it to this one. */
    private void addDevice(User u, String type, String id, String name) {
        for (User other : users) other.devices.removeIf(d -> d.get("acn_dev_id").equals(id));
        u.devices.add(map("acn_id", ++counter, "acn_dev_type", type == null ? "and" : type, "acn_dev_id", String.valueOf(id),
                "acn_dev_name", name == null ? "" : name, "acn_enabled", "1"));
    }

    static boolean validUsername(String name) {
        return name != null && name.matches("[A-Za-z_'.-][A-Za-z0-9_'.-]{3,31}");
    }

    // ---- uploads and images ------------------------------------------------------------------

    private Object upload(PanoramaSite.Request r) {
        User me = r.user;
        if (me == null && !API_KEYS.contains(r.param("api_key"))) return map("status", "error", "error", "NO_AUTH");
        List<byte[]> images = r.files.get("uploaded_file[]");
        if (images == null || images.isEmpty()) return map("status", "error", "error", "MISSING_UPLOAD");
        if (r.files.get("data") == null || r.param("pano") == null) return map("status", "error", "error", "INCOMPLETE_REQUEST");
        for (byte[] image : images)
            if (!PanoramaSite.isImage(image)) return map("status", "error", "error", "BAD_UPLOAD");
        Pano p = new Pano();
        p.publicId = nextId("e");
        p.owner = me;
        p.name = r.param("pano");
        p.description = value(r.param("description"), "");
        p.tags = splitTags(r.param("tags"));
        p.isPublic = me == null || !"0".equals(r.param("pub"));
        p.latitude = number(r.param("lat"));
        p.longitude = number(r.param("lon"));
        p.altitude = number(r.param("altitude"));
        p.direction = number(r.param("direction"));
        long ctime = (long) number(r.param("ctime")) / 1000;
        p.creationTime = ctime > 0 ? ctime : System.currentTimeMillis() / 1000;
        p.images = images;
        p.data = new String(r.files.get("data").get(0), java.nio.charset.StandardCharsets.UTF_8);
        p.meta = r.param("meta");
        p.order = ++counter;
        panos.add(p);
        if (me != null) event("upl_pan", me, p, null);
        return map("status", "ok", "epid", p.publicId);
    }

    private Object image(PanoramaSite.Request r) throws IOException {
        int w = parse(r.param("w"), 0), h = parse(r.param("h"), 0);
        Pano p = pano(r.param("epid"));
        if (p != null) {
            p.views++;
            p.lastViewed = System.currentTimeMillis() / 1000;
            return PanoramaSite.panoramaImage(p.images, w, h);
        }
        User u = userById(r.param("euid"));
        if (u != null && u.picture != null && u.ppeid.equals(r.param("ppeid")))
            return PanoramaSite.panoramaImage(Collections.singletonList(u.picture), 0, h);
        return null;
    }

    // ---- votes, favourites, follows, edits, reports ------------------------------------------

    private Object vote(User me, String id, String on, String value) {
        if (me == null) return fail("NO_AUTH");
        String key = target(id, on, me);
        if (key == null) return fail("NOT_FOUND");
        Map<User, Integer> v = votes.computeIfAbsent(key, k -> new LinkedHashMap<>());
        v.remove(me);
        if ("1".equals(value)) v.put(me, 1);
        return ok();
    }

    private Object voters(String id, String on, User me) {
        List<Object> list = new ArrayList<>();
        String key = target(id, on, me);
        List<Map.Entry<User, Integer>> entries = new ArrayList<>(votes.getOrDefault(key, Collections.emptyMap()).entrySet());
        Collections.reverse(entries);
        for (Map.Entry<User, Integer> e : entries) list.add(map("voter", userJson(e.getKey(), me), "value", e.getValue()));
        return list;
    }

    private String target(String id, String on, User me) {
        if ("u".equals(on)) return userById(id) == null ? null : "u" + id;
        Pano p = pano(id);
        return p == null || !visible(p, me) ? null : "p" + id;
    }

    private Object edit(PanoramaSite.Request r) {
        User me = r.user;
        String id = r.param("publicid"), what = r.seg(2);
        if ("report".equals(what)) {
            if (pano(id) == null) return fail("NOT_FOUND");
            reports.add(map("publicid", id, "reason", r.seg(3), "details", value(r.param("details"), ""),
                    "reporter", me == null ? null : me.username));
            return ok();
        }
        if (me == null) return fail("NO_AUTH");
        Pano p = pano(id);
        User u = userById(id);
        switch (what) {
            case "addfav":
                if (p == null || !visible(p, me)) return fail("NOT_FOUND");
                if (me.favorites.add(p)) event("fav_pan", me, p, null);
                return ok();
            case "remfav":
                if (p == null) return fail("NOT_FOUND");
                me.favorites.remove(p);
                events.removeIf(e -> e.actor == me && e.pano == p && e.type.equals("fav_pan"));
                return ok();
            case "addfavuser":
                if (u == null || u == me) return fail("NOT_FOUND");
                if (me.follows.add(u)) event("fav_usr", me, null, u);
                return ok();
            case "remfavuser":
                if (u == null) return fail("NOT_FOUND");
                me.follows.remove(u);
                events.removeIf(e -> e.actor == me && e.target == u);
                return ok();
            case "update":
            case "delete":
                if (p == null) return fail("NOT_FOUND");
                if (p.owner != me) return fail("NO_AUTH");
                if (what.equals("delete")) {
                    panos.remove(p);
                    for (User x : users) x.favorites.remove(p);
                    events.removeIf(e -> e.pano == p);
                    votes.remove("p" + id);
                    return ok();
                }
                if (r.param("name") != null) p.name = r.param("name");
                if (r.param("description") != null) p.description = r.param("description");
                if (r.param("tags") != null) p.tags = splitTags(r.param("tags"));
                if (r.param("public") != null) p.isPublic = "1".equals(r.param("public"));
                if (r.param("latitude") != null) p.latitude = number(r.param("latitude"));
                if (r.param("longitude") != null) p.longitude = number(r.param("longitude"));
                if (r.param("altitude") != null) p.altitude = number(r.param("altitude"));
                return ok();
            default:
                return null;
        }
    }

    private void event(String type, User actor, Pano pano, User target) {
        Event e = new Event();
        e.id = ++counter;
        e.type = type;
        e.actor = actor;
        e.pano = pano;
        e.target = target;
        events.add(e);
    }

    // ---- lists: api/browse, api/details ------------------------------------------------------

    private Object browse(PanoramaSite.Request r) {
        User me = r.user;
        switch (r.seg(2)) {
            case "feed2":
                return page("feed", feed(me, false), r, 3);
            case "private_feed2": {
                Map<String, Object> page = page("feed", me == null ? new ArrayList<>() : feed(me, true), r, 3);
                if (me == null) page.put("error", "NO_AUTH");
                return page;
            }
            case "check_feed2": {
                int since = parse(r.seg(3), 0);
                return map("public_feed", updates(feed(me, false), since),
                        "private_feed", updates(me == null ? new ArrayList<>() : feed(me, true), since));
            }
            case "trending":
                return page("panos", panos(me, p -> p.isPublic, Comparator.comparingInt((Pano p) -> -sum("p" + p.publicId)).thenComparingInt(p -> -p.order)), r, 3);
            case "nearby": {
                double lat = number(r.seg(3)), lon = number(r.seg(4));
                List<Pano> near = new ArrayList<>();
                for (Pano p : panos) if (p.isPublic && km(lat, lon, p) <= NEARBY_KM) near.add(p);
                near.sort(Comparator.comparingDouble(p -> km(lat, lon, p)));
                return page("panos", panoList(near, me), r, 5);
            }
            case "explore": {
                String tag = r.seg(6);
                return page("panos", panos(me, p -> p.isPublic && (tag.isEmpty() || p.tags.stream().anyMatch(tag::equalsIgnoreCase)), null), r, 4);
            }
            case "user_search": {
                List<Object> found = new ArrayList<>();
                String q = r.seg(3).toLowerCase(Locale.ROOT);
                List<User> sorted = new ArrayList<>(users);
                sorted.sort(Comparator.comparing(u -> u.username.toLowerCase(Locale.ROOT)));
                for (User u : sorted) if (u.username.toLowerCase(Locale.ROOT).contains(q)) found.add(userJson(u, me));
                return page("users", found, r, 4);
            }
            case "user": {
                User u = user(r.seg(3));
                if (u == null) u = userById(r.seg(3));
                if (u == null) return null;
                List<Object> list = new ArrayList<>();
                Map<String, Object> page;
                switch (r.seg(4)) {
                    case "fans":
                        for (User x : users) if (x.follows.contains(u)) list.add(userJson(x, me));
                        return page("users", list, r, 5);
                    case "favorite_users":
                        for (User x : reversed(u.follows)) list.add(userJson(x, me));
                        return page("users", list, r, 5);
                    case "favorite_panoramas":
                        List<Pano> favorites = new ArrayList<>();
                        for (Pano p : reversed(u.favorites)) if (visible(p, me)) favorites.add(p);
                        page = page("panos", panoList(favorites, me), r, 5);
                        break;
                    default:
                        final User owner = u;
                        page = page("panos", panos(me, p -> p.owner == owner, null), r, 4);
                }
                page.put("user", userJson(u, me));
                return page;
            }
            default:
                return null;
        }
    }

    private Object details(PanoramaSite.Request r) {
        Pano p = pano(r.seg(3));
        if (p == null || !visible(p, r.user)) return null;
        if ("embed_code".equals(r.seg(2))) {
            int w = parse(r.seg(4), 640), h = parse(r.seg(5), 480);
            return map("embed_code", "<iframe src=\"https://www.panorama-share.example/embed/" + p.publicId + "/\" width=\"" + w
                    + "\" height=\"" + h + "\" frameborder=\"0\" allowfullscreen></iframe>");
        }
        if ("users_who_favorited".equals(r.seg(2))) {
            List<Object> list = new ArrayList<>();
            for (User u : users) if (u.favorites.contains(p)) list.add(userJson(u, r.user));
            return list;
        }
        return null;
    }

    /** Feed items, newest first: one per panorama or followed user, with every action on it. */
    List<Object> feed(User viewer, boolean ofFollowed) {
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (ofFollowed && !viewer.follows.contains(e.actor)) continue;
            if (e.pano != null && !e.pano.isPublic) continue;
            String key = e.pano != null ? "p" + e.pano.publicId : "u" + e.target.publicId;
            Map<String, Object> item = items.get(key);
            if (item == null) {
                item = map("id", String.valueOf(e.id), "actions", new ArrayList<>());
                if (e.pano != null) item.put("panorama", panoJson(e.pano, viewer));
                else item.put("trgtuser", userJson(e.target, viewer));
                item.put("data_type", "feed");
                items.put(key, item);
            }
            ((List<Object>) item.get("actions")).add(map("type", e.type, "user", userJson(e.actor, viewer)));
        }
        return new ArrayList<>(items.values());
    }

    private static Map<String, Object> updates(List<Object> feed, int since) {
        int n = 0;
        for (Object item : feed) if (Integer.parseInt((String) ((Map<?, ?>) item).get("id")) > since) n++;
        return map("available_update", n > 0, "number_of_updates", n);
    }

    /** The viewer's visible panoramas that pass the filter, newest first unless an order is given. */
    private List<Object> panos(User viewer, java.util.function.Predicate<Pano> filter, Comparator<Pano> order) {
        List<Pano> list = new ArrayList<>();
        for (Pano p : panos) if (visible(p, viewer) && filter.test(p)) list.add(p);
        list.sort(order != null ? order : Comparator.comparingLong((Pano p) -> -p.creationTime).thenComparingInt(p -> -p.order));
        return panoList(list, viewer);
    }

    private List<Object> panoList(List<Pano> list, User viewer) {
        List<Object> out = new ArrayList<>();
        for (Pano p : list) out.add(panoJson(p, viewer));
        return out;
    }

    /** Items start..end of the list (the URL's /start/end/ segments at index at), with the total. */
    private static Map<String, Object> page(String key, List<Object> all, PanoramaSite.Request r, int at) {
        int start = Math.min(parse(r.seg(at), 0), all.size());
        int end = Math.max(start, Math.min(parse(r.seg(at + 1), all.size()), all.size()));
        return map("max_results", all.size(), key, new ArrayList<>(all.subList(start, end)));
    }

    // ---- JSON views --------------------------------------------------------------------------

    Map<String, Object> userJson(User u, User viewer) {
        int fans = 0, publicPanos = 0;
        for (User x : users) if (x.follows.contains(u)) fans++;
        for (Pano p : panos) if (p.owner == u && p.isPublic) publicPanos++;
        return map("publicid", u.publicId, "username", u.username, "ppeid", u.ppeid, "bio", u.bio,
                "num_fav_panos", u.favorites.size(), "num_fav_users", u.follows.size(), "num_pub_panos", publicPanos,
                "num_fans", fans, "sum_votes", sum("u" + u.publicId), "current_vote", myVote("u" + u.publicId, viewer),
                "is_user_favorite", viewer != null && viewer.follows.contains(u), "data_type", "user");
    }

    private Map<String, Object> account(User u) {
        Map<String, Object> account = userJson(u, u);
        account.put("receive_newsletter", u.newsletter);
        return account;
    }

    Map<String, Object> panoJson(Pano p, User viewer) {
        return map("publicid", p.publicId, "owner_username", p.owner == null ? "" : p.owner.username,
                "owner_publicid", p.owner == null ? "" : p.owner.publicId, "owner_ppeid", p.owner == null ? "" : p.owner.ppeid,
                "is_user_favorite", viewer != null && viewer.favorites.contains(p), "name", p.name,
                "slug", p.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"), "tags", p.tags,
                "public", p.isPublic ? 1 : 0, "views", p.views, "creation_time", p.creationTime, "last_viewed", p.lastViewed,
                "latitude", p.latitude, "longitude", p.longitude, "altitude", p.altitude, "direction", p.direction,
                "description", p.description, "current_vote", myVote("p" + p.publicId, viewer), "sum_votes", sum("p" + p.publicId),
                "data_type", "pano");
    }

    /** Everything the site holds, for tests: users (with settings and devices), panoramas, reports. */
    Map<String, Object> dump() {
        List<Object> us = new ArrayList<>(), ps = new ArrayList<>();
        for (User u : users) {
            Map<String, Object> m = account(u);
            List<String> follows = new ArrayList<>();
            for (User f : u.follows) follows.add(f.username);
            m.putAll(map("email", u.email, "follows", follows, "has_picture", u.picture != null, "devices", u.devices,
                    "mail_favorite_mypano", u.mailFavoritePano, "mail_favorite_myprofile", u.mailFavoriteProfile));
            us.add(m);
        }
        for (Pano p : panos) {
            Map<String, Object> m = panoJson(p, null);
            m.putAll(map("images", p.images.size(), "data", p.data, "meta", p.meta));
            ps.add(m);
        }
        return map("users", us, "panoramas", ps, "reports", reports, "sessions", sessions.size());
    }

    // ---- small helpers -----------------------------------------------------------------------

    private boolean visible(Pano p, User viewer) {
        return p.isPublic || (viewer != null && p.owner == viewer);
    }

    private int sum(String key) {
        int total = 0;
        for (int v : votes.getOrDefault(key, Collections.emptyMap()).values()) total += v;
        return total;
    }

    private int myVote(String key, User viewer) {
        return viewer == null ? 0 : votes.getOrDefault(key, Collections.emptyMap()).getOrDefault(viewer, 0);
    }

    private static double km(double lat, double lon, Pano p) {
        double dLat = Math.toRadians(p.latitude - lat), dLon = Math.toRadians(p.longitude - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    User user(String username) {
        for (User u : users) if (u.username.equalsIgnoreCase(String.valueOf(username))) return u;
        return null;
    }

    private User byEmail(String email) {
        for (User u : users) if (u.email != null && u.email.equalsIgnoreCase(String.valueOf(email))) return u;
        return null;
    }

    User userById(String publicId) {
        for (User u : users) if (u.publicId.equals(publicId)) return u;
        return null;
    }

    Pano pano(String publicId) {
        for (Pano p : panos) if (p.publicId.equals(publicId)) return p;
        return null;
    }

    private String nextId(String prefix) {
        return prefix + Integer.toString(1000 + ++counter, 36);
    }

    private static <T> List<T> reversed(Set<T> set) {
        List<T> list = new ArrayList<>(set);
        Collections.reverse(list);
        return list;
    }

    private static List<String> splitTags(String tags) {
        List<String> list = new ArrayList<>();
        for (String t : value(tags, "").split(",")) if (!t.trim().isEmpty()) list.add(t.trim());
        return list;
    }

    private static String value(String s, String fallback) {
        return s == null ? fallback : s;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Map<String, Object> ok() {
        return map("success", true);
    }

    private static Map<String, Object> fail(String why) {
        return map("success", false, "error", why);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
