// Stand-in, on loopback, for the servers the app talks to, which can't be had here: the app's own
// server (accounts, sessions, routes, photos, emergency positions, all kept in memory), the
// translation server (a revision from a file the run names), the weather forecast (a locationforecast
// 1.9 document from a file the run names; it forecasts nothing itself) and a plain stand-in of
// Twitter's OAuth and REST calls. The app reaches it through the system property kayaklog.server.
// Alone: java standin.StandInServer PORT [FORECAST.xml] [REVISION.json]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.mirono.kayaklog.ui.KKDashboardActivity.NUM_LOGS_PER_FREE_VERSION;

public class StandInServer implements HttpHandler {

    /** An account of the app's server; its routes, photos and emergency positions. */
    public static class Account {
        public String login, password, username, place, profileId;
        public Date registerDate = new Date();
        public final Map<Integer, JSONObject> routes = new LinkedHashMap<Integer, JSONObject>();
        public final Map<Integer, JSONObject> logged = new LinkedHashMap<Integer, JSONObject>();
        public final Map<Integer, JSONObject> photos = new LinkedHashMap<Integer, JSONObject>();
        public final List<JSONObject> emergency = new ArrayList<JSONObject>();
    }

    public final Map<String, Account> accounts = new HashMap<String, Account>();
    public final Set<String> missingTranslations = new TreeSet<String>();
    public final List<String> tweets = new ArrayList<String>();
    /** The forecast and the translation revision served, or null for none. */
    public volatile File forecast, revision;

    public final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
    /** Twitter's access tokens that the app's users granted. */
    public final Set<String> accessTokens = new TreeSet<String>();
    private final String socialKey;
    private final HttpServer server;
    private int nextId = 1;

    public StandInServer(int port, String socialKey) throws IOException {
        this.socialKey = socialKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), System.getProperty("kayaklog.social_key", "YOUR_SOCIAL_SECRET_KEY"));
        if (args.length > 1)
            s.forecast = new File(args[1]);
        if (args.length > 2)
            s.revision = new File(args[2]);
        s.start();
        System.out.println("Stand-in server at " + s.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the kayaklog.server property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = read(ex.getRequestBody());
            synchronized (this) {
                // Any path under /weatherapi/ gets the same file, whatever position the query asks
                // for, where the real forecast service answers for the given coordinates; with no
                // file set the answer is 404.
                if (path.startsWith("/weatherapi/"))
                    serveFile(ex, forecast, "application/xml");
                else if (path.startsWith("/v1/"))
                    translations(ex, path, new String(body, StandardCharsets.UTF_8));
                else if (path.startsWith("/oauth/") || path.startsWith("/1.1/"))
                    twitter(ex, path, new String(body, StandardCharsets.ISO_8859_1));
                else if (files.containsKey(path))
                    send(ex, 200, "image/jpeg", files.get(path));
                else
                    api(ex, path.substring(1), new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- the app's server ----

    private void api(HttpExchange ex, String call, JSONObject in) throws IOException, JSONException {
        JSONObject out = new JSONObject().put("code", 0);
        Account a = null;
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("KKSESSION=([\\w-]+)").matcher(cookie == null ? "" : cookie);
        if (m.find())
            a = accounts.get(sessions.get(m.group(1)));

        if (call.equals("register")) {
            String login = in.optString("login");
            if (login.isEmpty() || in.optString("username").isEmpty() || in.optString("password").isEmpty() || in.optString("place").isEmpty())
                out.put("code", 6);
            else if (accounts.containsKey(login))
                out.put("code", 3);
            else {
                a = account(login, in.optString("username"));
                a.password = in.optString("password");
                a.place = in.optString("place");
                profile(ex, out, a, "yyyy-MM-dd HH:mm:ss");
            }
        } else if (call.equals("login")) {
            a = accounts.get(in.optString("login"));
            if (a == null || a.password == null || !a.password.equals(in.optString("password")))
                out.put("code", 4);
            else
                profile(ex, out, a, "yyyy/MM/dd HH:mm:ss");
        } else if (call.equals("login_social")) {
            if (!md5(in.optString("profile_id") + socialKey).equals(in.optString("hash")))
                out.put("code", 8);
            else {
                a = accounts.get(in.optString("login"));
                if (a == null)
                    a = account(in.optString("login"), in.optString("username"));
                profile(ex, out, a, "yyyy-MM-dd HH:mm:ss");
            }
        } else if (a == null) {
            out.put("code", 1);
        } else if (call.equals("logout")) {
            sessions.remove(m.group(1));
        } else if (call.equals("send_route") || call.equals("send_completed_route")) {
            int id = in.optInt("route_id");
            if (id == 0 && a.logged.size() >= NUM_LOGS_PER_FREE_VERSION)
                out.put("code", 9);
            else {
                if (id == 0)
                    id = nextId++;
                in.put("route_id", id);
                a.routes.put(id, in);
                if (call.equals("send_completed_route"))
                    a.logged.put(id, in);
                out.put("result", new JSONObject().put("route_id", id));
            }
        } else if (call.equals("get_routes_list")) {
            out.put("result", new JSONArray(a.logged.values()));
        } else if (call.equals("delete_route")) {
            int id = in.optInt("route_id");
            if (a.routes.remove(id) == null & a.logged.remove(id) == null)
                out.put("code", 2);
        } else if (call.equals("send_photo")) {
            int id = nextId++;
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/photos/" + id;
            files.put("/photos/" + id + ".jpg", Base64.getDecoder().decode(in.getString("image")));
            files.put("/photos/" + id + "_thumb.jpg", Base64.getDecoder().decode(in.getString("thumbnail")));
            JSONObject photo = new JSONObject().put("photo_id", id).put("lat", in.optDouble("lat", 0)).put("lng", in.optDouble("lng", 0))
                    .put("route_id", in.optInt("route_id")).put("url", url + ".jpg").put("url_thumbnail", url + "_thumb.jpg");
            a.photos.put(id, photo);
            out.put("result", photo);
        } else if (call.equals("get_photos")) {
            out.put("result", new JSONObject().put("photos", new JSONArray(a.photos.values())));
        } else if (call.equals("delete_photo")) {
            if (a.photos.remove(in.optInt("photo_id")) == null)
                out.put("code", 2);
        } else if (call.equals("emergency_pos")) {
            a.emergency.add(in);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Account account(String login, String username) {
        Account a = new Account();
        a.login = login;
        a.username = username;
        a.profileId = String.valueOf(nextId++);
        accounts.put(login, a);
        return a;
    }

    /** Starts a session and answers the account's profile, its register date in the given form. */
    private void profile(HttpExchange ex, JSONObject out, Account a, String dateForm) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, a.login);
        ex.getResponseHeaders().add("Set-Cookie", "KKSESSION=" + session + "; Path=/");
        SimpleDateFormat sdf = new SimpleDateFormat(dateForm, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.put("profile_type", "free");
        out.put("result", new JSONObject().put("login", a.login).put("username", a.username).put("profile_picture_url", "")
                .put("register_date", sdf.format(a.registerDate)).put("version", "1.0").put("profile_id", a.profileId));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the translation server ----

    private void translations(HttpExchange ex, String path, String body) throws IOException, JSONException {
        if (path.endsWith("/mark_missing")) {
            missingTranslations.add(new JSONObject(body).optString("source"));
            send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher ref = Pattern.compile("ref=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
        int current = ref.find() ? Integer.parseInt(ref.group(1)) : 0;
        JSONObject latest = revision == null ? new JSONObject() : new JSONObject(new String(Files.readAllBytes(revision.toPath()), StandardCharsets.UTF_8));
        send(ex, 200, "application/json", (latest.optInt("number") > current ? latest : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, File file, String type) throws IOException {
        if (file == null || !file.exists())
            send(ex, 404, "text/plain", new byte[0]);
        else
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    // ---- Twitter: OAuth 1.0a tokens for one stand-in user, and the REST calls the app makes ----

    private static final String TWITTER_USER = "{\"id\":4242,\"id_str\":\"4242\",\"name\":\"Stand-in Paddler\",\"screen_name\":\"paddler\","
            + "\"created_at\":\"Mon Jan 01 00:00:00 +0000 2018\",\"profile_image_url\":\"http://127.0.0.1/paddler_normal.png\"}";

    private void twitter(HttpExchange ex, String path, String body) throws IOException, JSONException {
        Map<String, String> oauth = new HashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // Only oauth_token, oauth_callback and oauth_verifier are taken from the header. Unlike
        // Twitter, the signature, consumer key, nonce and timestamp go unchecked, and the token
        // secrets handed out are never asked for again.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (m.find())
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        String token = oauth.get("oauth_token");

        if (path.equals("/oauth/request_token")) {
            String requestToken = "rt" + nextId++;
            requestTokens.put(requestToken, new String[] { oauth.get("oauth_callback"), null });
            form(ex, "oauth_token=" + requestToken + "&oauth_token_secret=s" + requestToken + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize")) {
            Matcher q = Pattern.compile("oauth_token=(\\w+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
            String[] pending = q.find() ? requestTokens.get(q.group(1)) : null;
            if (pending == null) {
                send(ex, 401, "text/plain", new byte[0]);
                return;
            }
            // The verifier is fixed as soon as this page is fetched, and the page is a bare link
            // back to the callback, with no sign-in or consent step as Twitter's authorize page
            // has.
            pending[1] = "v" + nextId++;
            String link = pending[0] + "?oauth_token=" + q.group(1) + "&oauth_verifier=" + pending[1];
            send(ex, 200, "text/html", ("<html><body><a id=\"allow\" href=\"" + link + "\">Authorize app</a></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/oauth/access_token")) {
            String[] pending = requestTokens.remove(token);
            if (pending == null || pending[1] == null || !pending[1].equals(oauth.get("oauth_verifier"))) {
                send(ex, 401, "text/plain", "Invalid request token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String accessToken = "at" + nextId++;
            accessTokens.add(accessToken);
            form(ex, "oauth_token=" + accessToken + "&oauth_token_secret=s" + accessToken + "&user_id=4242&screen_name=paddler");
        } else if (!accessTokens.contains(token)) {
            send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/1.1/statuses/update")) {
            // A repeated status is stored and answered like a new one, where Twitter refuses
            // duplicates; the text comes from either a form field or a multipart part, the latter
            // re-read from ISO-8859-1 bytes as UTF-8.
            Matcher status = Pattern.compile("status=([^&]*)|name=\"status\"[^\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r]*)").matcher(body);
            String text = !status.find() ? "" : status.group(1) != null ? URLDecoder.decode(status.group(1), "UTF-8")
                    : new String(status.group(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            tweets.add(text + (path.contains("with_media") ? " [media]" : ""));
            JSONObject tweet = new JSONObject().put("id", nextId++).put("text", text).put("created_at", "Mon Jan 01 00:00:00 +0000 2018")
                    .put("user", new JSONObject(TWITTER_USER));
            send(ex, 200, "application/json", tweet.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            // Every other /1.1/ call gets the same fixed user object, whatever its path or
            // parameters, where Twitter answers per endpoint.
            send(ex, 200, "application/json", TWITTER_USER.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void form(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
