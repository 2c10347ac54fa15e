/*
 * Stand-in for the Panoramio service, which is gone: one small HTTP server (the JDK's
 * com.sun.net.httpserver) that answers the app's requests from its own data file
 * (stubs/panoramio/data/panoramio.txt) and from what earlier requests changed (sessions,
 * favourites, likes, view counts). It is also a plain-HTTP forward proxy for the app's hosts
 * (www.panoramio.com, static.panoramio.com, mw2.google.com): point http.proxyHost/http.proxyPort
 * at it. Google's sign-in is stood in for by GET /signin?user=ID, which opens a session.
 * Run alone: java stub.panoramio.PanoramioServer PORT
 */
package stub.panoramio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class PanoramioServer {
    static final int FAVORITE_PHOTOS_PER_PAGE = 32;

    record User(int id, String name) {}

    record Place(String id, String name, boolean obsolete) {}

    record Photo(int id, String title, int owner, double lat, double lng, int width, int height, String uploadDate,
                 int popularity, List<String> tags, String place) {}

    record Session(int user, String token) {}

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Place> places = new LinkedHashMap<>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> favoritePhotos = new HashMap<>();
    private final Map<Integer, Set<Integer>> favoriteUsers = new HashMap<>();
    private final Map<Integer, Set<Integer>> likes = new HashMap<>();
    private final Map<Integer, Integer> views = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public PanoramioServer() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PanoramioServer.class.getResourceAsStream("/panoramio/panoramio.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split(";", -1);
                switch (f[0]) {
                    case "user" -> users.put(Integer.parseInt(f[1]), new User(Integer.parseInt(f[1]), f[2]));
                    case "place" -> places.put(f[1], new Place(f[1], f[2], Boolean.parseBoolean(f[3])));
                    case "photo" -> photos.put(Integer.parseInt(f[1]), new Photo(Integer.parseInt(f[1]), f[2],
                            Integer.parseInt(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]),
                            Integer.parseInt(f[6]), Integer.parseInt(f[7]), f[8], Integer.parseInt(f[9]),
                            List.of(f[10].split(",")), f[11]));
                    case "favphoto" -> set(favoritePhotos, Integer.parseInt(f[1])).add(Integer.parseInt(f[2]));
                    case "favuser" -> set(favoriteUsers, Integer.parseInt(f[1])).add(Integer.parseInt(f[2]));
                    case "like" -> set(likes, Integer.parseInt(f[1])).add(Integer.parseInt(f[2]));
                    default -> { }
                }
            }
        }
    }

    /** Starts the server on the given port (0: a free one). */
    public PanoramioServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Starts on a free port and makes it the JVM's HTTP proxy, so the app's requests reach it. */
    public static PanoramioServer startAsProxy() throws IOException {
        PanoramioServer panoramio = new PanoramioServer().start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(panoramio.getPort()));
        return panoramio;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PanoramioServer panoramio = new PanoramioServer().start(Integer.parseInt(args[0]));
        System.out.println("Panoramio stand-in listening on 127.0.0.1:" + panoramio.getPort());
    }

    // ---------- state that tests and callers read ----------

    /** Opens a session for the user, as Google's sign-in would; returns its cookie header. */
    public synchronized String signIn(int userId) {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String id = Base64.getUrlEncoder().encodeToString(random);   // base64 with its "==" padding
        sessions.put(id, new Session(userId, UUID.randomUUID().toString().substring(0, 12)));
        return "PSID=" + id + "; PSTAT=1";
    }

    public synchronized int viewCount(int photoId) {
        return views.getOrDefault(photoId, 0);
    }

    public synchronized boolean isFavoritePhoto(int userId, int photoId) {
        return set(favoritePhotos, userId).contains(photoId);
    }

    public synchronized boolean isLiked(int userId, int photoId) {
        return set(likes, userId).contains(photoId);
    }

    public synchronized boolean isFavoriteUser(int userId, int otherId) {
        return set(favoriteUsers, userId).contains(otherId);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---------- request handling ----------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = parse(uri.getRawQuery(), "&");
            Session session;
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + uri);
                session = sessions.get(parse(exchange.getRequestHeaders().getFirst("Cookie"), ";").get("PSID"));
            }
            Matcher m;
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean done = (m = match("/do/(favorites|bestof)/(photo|user)/(\\d+)/(add|remove)", path)) != null
                        && session != null && session.token().equals(parse(body, "&").get("xsrf_token"))
                        && doAction(session.user(), m.group(1), m.group(2), Integer.parseInt(m.group(3)), m.group(4).equals("add"));
                send(exchange, done ? 200 : 403, "text/plain", (done ? "OK" : "Forbidden").getBytes());
            } else if (path.equals("/map/get_panoramas.php")) {
                send(exchange, 200, "application/json", panoramas(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/wapi/data/get_photos")) {
                send(exchange, 200, "application/json", wapiPhotos(query).getBytes(StandardCharsets.UTF_8));
            } else if ((m = match("/favorites/(\\d+)", path)) != null) {
                html(exchange, favoritePhotosPage(Integer.parseInt(m.group(1)), Integer.parseInt(query.getOrDefault("photo_page", "1"))));
            } else if ((m = match("/user/(\\d+)/get_favorite_users", path)) != null) {
                html(exchange, favoriteUsersPage(Integer.parseInt(m.group(1)), Integer.parseInt(query.getOrDefault("size", "13")),
                        Integer.parseInt(query.getOrDefault("page", "1"))));
            } else if ((m = match("/user/(\\d+)", path)) != null && users.containsKey(Integer.parseInt(m.group(1)))) {
                html(exchange, userPage(Integer.parseInt(m.group(1)), session));
            } else if ((m = match("/m/photo/(\\d+)", path)) != null && photos.containsKey(Integer.parseInt(m.group(1)))) {
                html(exchange, mobilePhotoPage(photos.get(Integer.parseInt(m.group(1)))));
            } else if ((m = match("/photo/(\\d+)", path)) != null && photos.containsKey(Integer.parseInt(m.group(1)))) {
                html(exchange, photoPage(photos.get(Integer.parseInt(m.group(1))), session));
            } else if (path.equals("/signin") && users.containsKey(Integer.parseInt(query.getOrDefault("user", "0")))) {
                String cookie = signIn(Integer.parseInt(query.get("user")));
                for (String c : cookie.split("; ")) {
                    exchange.getResponseHeaders().add("Set-Cookie", c + "; Path=/");
                }
                exchange.getResponseHeaders().add("Location", "http://www.panoramio.com/user/" + query.get("user"));
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.equals("/signout")) {
                synchronized (this) {
                    sessions.values().remove(session);
                }
                exchange.getResponseHeaders().add("Set-Cookie", "PSID=; Path=/; Max-Age=0");
                html(exchange, "<p>Signed out</p>");
            } else if (path.equals("/settings")) {
                html(exchange, "<h1>Settings</h1>" + (session == null ? "" : "<p>" + users.get(session.user()).name() + "</p>"));
            } else if ((m = match("/avatars/user/()(\\d+)\\.jpg", path)) != null
                    || (m = match(".*/photos/(\\w+)/(\\d+)\\.jpg", path)) != null) {
                send(exchange, 200, "image/jpeg", jpeg(m.group(1), Integer.parseInt(m.group(2))));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes());
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized boolean doAction(int user, String type, String target, int id, boolean add) {
        Map<Integer, Set<Integer>> relation = target.equals("user") ? favoriteUsers
                : type.equals("favorites") ? favoritePhotos : likes;
        if (!(target.equals("user") ? users : photos).containsKey(id) || (target.equals("user") && type.equals("bestof"))) {
            return false;
        }
        if (add) {
            set(relation, user).add(id);
        } else {
            set(relation, user).remove(id);
        }
        return true;
    }

    /** Photos in the box (or of a user), most popular first; for set=places one photo a place. */
    private synchronized String panoramas(Map<String, String> q) {
        String set = q.getOrDefault("set", "public");
        double minx = d(q, "minx", -180), miny = d(q, "miny", -90), maxx = d(q, "maxx", 180), maxy = d(q, "maxy", 90);
        // A set of full, which Panoramio's get_panoramas.php answered with all photos in the box,
        // matches no owner id here and so selects no photo.
        List<Photo> selected = photos.values().stream()
                .filter(p -> p.lng() >= minx && p.lng() <= maxx && p.lat() >= miny && p.lat() <= maxy)
                .filter(p -> set.equals("public") || set.equals("places") || String.valueOf(p.owner()).equals(set))
                .sorted(Comparator.comparingInt(Photo::popularity).reversed())
                .collect(Collectors.toList());
        StringBuilder placesJson = new StringBuilder();
        if (set.equals("places")) {
            Set<String> seen = new LinkedHashSet<>();
            selected = selected.stream().filter(p -> !p.place().isEmpty() && seen.add(p.place())).collect(Collectors.toList());
            for (String id : seen) {
                Place place = places.get(id);
                placesJson.append(placesJson.length() == 0 ? "" : ",").append(String.format(
                        "\"%s\":{\"place_id\":\"%s\",\"place_name\":%s,\"obsolete\":%b}", id, id, json(place.name()), place.obsolete()));
            }
        }
        int from = Integer.parseInt(q.getOrDefault("from", "0"));
        int to = Math.min(selected.size(), Integer.parseInt(q.getOrDefault("to", "100")));
        // The request's size parameter is never read, so photo_file_url always names the medium
        // file, whereas Panoramio picked the file size from that parameter.
        String list = selected.subList(Math.min(from, to), to).stream().map(p -> String.format(java.util.Locale.ROOT,
                "{\"photo_id\":%d,\"photo_title\":%s,\"photo_url\":\"http://www.panoramio.com/photo/%d\","
                        + "\"photo_file_url\":\"http://mw2.google.com/mw-panoramio/photos/medium/%d.jpg\",\"owner_id\":%d,"
                        + "\"owner_name\":%s,\"owner_url\":\"http://www.panoramio.com/user/%d\",\"latitude\":%s,\"longitude\":%s,"
                        + "\"width\":%d,\"height\":%d,\"upload_date\":%s%s}",
                p.id(), json(p.title()), p.id(), p.id(), p.owner(), json(users.get(p.owner()).name()), p.owner(),
                p.lat(), p.lng(), p.width(), p.height(), json(p.uploadDate()),
                p.place().isEmpty() ? "" : ",\"place_id\":\"" + p.place() + "\"")).collect(Collectors.joining(","));
        return "{\"count\":" + selected.size() + ",\"has_more\":" + (to < selected.size()) + ",\"photos\":[" + list + "]"
                + (set.equals("places") ? ",\"places\":{" + placesJson + "}" : "") + "}";
    }

    /** The user's photos with the tag, oldest upload first. */
    private synchronized String wapiPhotos(Map<String, String> q) {
        String user = q.get("user");
        String tag = q.get("tag");
        List<Photo> selected = photos.values().stream()
                .filter(p -> user == null || String.valueOf(p.owner()).equals(user))
                .filter(p -> tag == null || p.tags().contains(tag))
                .collect(Collectors.toList());
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int end = Math.min(selected.size(), offset + Integer.parseInt(q.getOrDefault("length", "100")));
        String list = selected.subList(Math.min(offset, end), end).stream().map(p -> String.format(java.util.Locale.ROOT,
                "{\"photoId\":%d,\"photoTitle\":%s,\"photoUrl\":\"http://www.panoramio.com/photo/%d\",\"ownerId\":%d,"
                        + "\"ownerName\":%s,\"position\":{\"lat\":%s,\"lng\":%s},\"width\":%d,\"height\":%d}",
                p.id(), json(p.title()), p.id(), p.owner(), json(users.get(p.owner()).name()), p.lat(), p.lng(),
                p.width(), p.height())).collect(Collectors.joining(","));
        return "{\"count\":" + selected.size() + ",\"photos\":[" + list + "]}";
    }

    private synchronized String favoritePhotosPage(int user, int page) {
        StringBuilder html = new StringBuilder("<h1>Favorites of ").append(esc(users.get(user).name())).append("</h1>");
        set(favoritePhotos, user).stream().skip((long) (page - 1) * FAVORITE_PHOTOS_PER_PAGE).limit(FAVORITE_PHOTOS_PER_PAGE)
                .map(photos::get).forEach(p -> html.append(String.format(
                        "<div class=\"thumb_box\"><a href=\"/photo/%d\"><img src=\"http://mw2.google.com/mw-panoramio/photos/small/%d.jpg\" "
                                + "title=\"%s\" width=\"%d\" height=\"%d\"></a></div>",
                        p.id(), p.id(), esc(p.title()), p.width() * 240 / 500, p.height() * 240 / 500)));
        return html.toString();
    }

    /** A page of the user's favourite users; a page past the end answers the last page. */
    private synchronized String favoriteUsersPage(int user, int size, int page) {
        List<Integer> all = new ArrayList<>(set(favoriteUsers, user));
        int last = Math.max(1, (all.size() + size - 1) / size);
        StringBuilder html = new StringBuilder("<ul>");
        all.stream().skip((long) (Math.min(page, last) - 1) * size).limit(size).map(users::get).forEach(u -> html.append(
                String.format("<li><a href=\"/user/%d?with_photo_id=0\">%s</a></li>", u.id(), esc(u.name()))));
        return html.append("</ul>").toString();
    }

    private synchronized String userPage(int user, Session session) {
        StringBuilder html = new StringBuilder("<h1>").append(esc(users.get(user).name())).append("</h1>");
        if (session != null) {
            html.append("<script>var xsrfToken = '").append(session.token()).append("';</script>");
        }
        html.append("<ul id=\"interim-tags\"><li><a href=\"#\">Tags</a></li>");
        photos.values().stream().filter(p -> p.owner() == user).flatMap(p -> p.tags().stream()).distinct().sorted()
                .forEach(t -> html.append(String.format("<li><a href=\"/user/%d/tags/%s\">%s</a></li>", user, t, t)));
        return html.append("</ul>").toString();
    }

    private synchronized String mobilePhotoPage(Photo photo) {
        return String.format("<p><a href=\"/user/%d\">%s photos</a></p><p><a href=\"/photo/%d\">%s</a></p>",
                photo.owner(), esc(users.get(photo.owner()).name()), photo.id(), esc(photo.title()));
    }

    /** The photo page, as the session's user sees it; each one counts a view. */
    private synchronized String photoPage(Photo photo, Session session) {
        views.merge(photo.id(), 1, Integer::sum);
        StringBuilder html = new StringBuilder("<h1>").append(esc(photo.title())).append("</h1>")
                .append(String.format(java.util.Locale.ROOT, "<abbr class=\"latitude\" title=\"%s\">%s</abbr>"
                        + "<abbr class=\"longitude\" title=\"%s\">%s</abbr>", photo.lat(), photo.lat(), photo.lng(), photo.lng()));
        if (session != null) {
            html.append("<input type=\"hidden\" id=\"xsrf_token\" value=\"").append(session.token()).append("\">");
            if (set(likes, session.user()).contains(photo.id())) {
                html.append("<script>$(\"#unlikeit\").show();</script>");
            }
            if (set(favoritePhotos, session.user()).contains(photo.id())) {
                html.append("<span class=\"icon_sprite\"><icon_favorite_selected></icon_favorite_selected></span>");
            }
        }
        return html.toString();
    }

    /** A solid placeholder in the size the path names, in a colour made from the id. */
    private static byte[] jpeg(String size, int id) throws IOException {
        Matcher wh = Pattern.compile("(\\d+)x(\\d+)").matcher(size);
        int width = switch (size) {
            case "mini_square" -> 32;
            case "square" -> 60;
            case "thumbnail" -> 100;
            case "small" -> 240;
            case "medium" -> 500;
            case "large" -> 1024;
            case "" -> 120;
            default -> wh.matches() ? Integer.parseInt(wh.group(1)) : 240;
        };
        int height = size.contains("square") || size.isEmpty() ? width : wh.matches() ? Integer.parseInt(wh.group(2)) : width * 3 / 4;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.618f) % 1f, 0.5f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ---------- helpers ----------

    private static Set<Integer> set(Map<Integer, Set<Integer>> relation, int user) {
        return relation.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static double d(Map<String, String> q, String key, double fallback) {
        return q.containsKey(key) ? Double.parseDouble(q.get(key)) : fallback;
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void html(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
