/*
 * Stand-in for the app's web server (the *.example hosts, paths under /adminmeteo/), for the tests
 * and for starting the app here; the real server can't be had. An HTTPS server on 127.0.0.1:443
 * that keeps its state (photos, likes, comments, reports, observations, e-mails, shares) in memory
 * for the life of the process, seeded from the data files in stubs/server/data/, and answers with
 * the JSON the app reads. Hosts are ignored.
 *
 * Use: StubServer.ensureRunning() from a test, or `java -cp <classes> stubserver.StubServer` (as
 * root, for port 443). The app reaches it with -Djdk.net.hosts.file=stubs/server/hosts
 * -Djavax.net.ssl.trustStore=stubs/server/keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 * System properties: stubserver.data (data dir), stubserver.keystore (PKCS12, password "changeit"),
 * both relative to the working directory; stubserver.jeu, read per request ("1": contest on).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final String PREFIX = "/adminmeteo/", WORKER = "stubserver-worker";
    private static final int PAGE_SIZE = 10, HOME_PHOTOS = 10;
    /** Observation types: the publish form's icon choices (drawables temps<type>). */
    private static final Set<Integer> OBS_TYPES = Set.of(2, 4, 6, 9, 11, 17, 18, 23, 24, 28, 29);
    private static final Pattern FORECAST = Pattern.compile("ws/([a-z]+)_(eph|prev)(?:_(\\d{1,3})_(\\d{1,3}))?\\.json");
    private static final Pattern IMAGE = Pattern.compile("(photos|photos_obs|images_articles)/(\\d{1,9})\\.png");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final int[] VIGI_RGB = {0x35CE5D, 0xFEFC39, 0xFDBC2E, 0xFA181D}; // the app's colours
    private static final Object LOCAL = new Object(), LOCK = new Object();

    private static volatile HttpsServer server;
    // State, guarded by LOCK. Map keys starting with '_' are kept out of the JSON.
    private static boolean seeded;
    private static final List<Map<String, Object>> photos = new ArrayList<>(), comments = new ArrayList<>(),
            observations = new ArrayList<>(), articles = new ArrayList<>(), villes = new ArrayList<>();
    private static final Map<String, double[]> townPlaces = new HashMap<>();      // code -> lat, lon
    private static final Map<String, List<double[]>> townDays = new HashMap<>();  // code -> day values
    private static final List<String> emails = new ArrayList<>();
    private static final Map<String, byte[]> pictures = new HashMap<>();
    private static Map<String, Object> vigilance;
    private static int shares, lastPhoto, lastComment, lastObs;

    private StubServer() {}

    /** Starts the server in this process unless something already accepts on 127.0.0.1:443. */
    public static synchronized void ensureRunning() {
        if (server != null || listening()) return;
        try {
            synchronized (LOCK) { ensureSeeded(); }
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.keystore", "stubs/server/keystore.p12")))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::handle);
            ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, WORKER);
                t.setDaemon(true);
                t.setContextClassLoader(StubServer.class.getClassLoader()); // found by remote()
                return t;
            });
            pool.prestartAllCoreThreads();
            s.setExecutor(pool);
            Thread starter = new Thread(s::start, "stubserver-start"); // the dispatcher inherits daemon
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.out.println("[stubserver] listening on https://127.0.0.1:443" + PREFIX);
        } catch (Exception e) {
            throw new IllegalStateException("stub server: cannot start on 127.0.0.1:443", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (listening()) {
            System.err.println("[stubserver] something already accepts connections on 127.0.0.1:443");
            System.exit(1);
        }
        ensureRunning();
        Thread.currentThread().join();
    }

    // ---- State for tests. When the server runs under another class loader of this JVM (another
    // Robolectric sandbox), these calls go to that loader's class, which holds the live state.

    /** E-mails added through ws2/add_email.php, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> emails() {
        Object r = remote("emails");
        if (r != LOCAL) return (List<String>) r;
        synchronized (LOCK) { ensureSeeded(); return new ArrayList<>(emails); }
    }

    /** Number of ws2/partage.php calls. */
    public static int shares() {
        Object r = remote("shares");
        if (r != LOCAL) return (Integer) r;
        synchronized (LOCK) { return shares; }
    }

    /** Photos, oldest first; "_image" holds the uploaded bytes (null for seeded ones). */
    public static List<Map<String, Object>> photos() { return snapshot("photos", photos); }

    /** Comments, oldest first; "_signalements" counts the reports against each. */
    public static List<Map<String, Object>> comments() { return snapshot("comments", comments); }

    /** Observations, in insertion order; "_image" holds the uploaded bytes. */
    public static List<Map<String, Object>> observations() { return snapshot("observations", observations); }

    /** Drops everything and seeds again from the data files. */
    public static void reset() {
        if (remote("reset") != LOCAL) return;
        synchronized (LOCK) { seeded = false; ensureSeeded(); }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> snapshot(String method, List<Map<String, Object>> list) {
        Object r = remote(method);
        if (r != LOCAL) return (List<Map<String, Object>>) r;
        synchronized (LOCK) {
            ensureSeeded();
            return list.stream().map(LinkedHashMap::new).collect(Collectors.toList());
        }
    }

    private static Object remote(String method) {
        if (server != null) return LOCAL;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            ClassLoader cl = t.getContextClassLoader();
            if (WORKER.equals(t.getName()) && cl != null && cl != StubServer.class.getClassLoader()) {
                try {
                    return Class.forName(StubServer.class.getName(), true, cl).getMethod(method).invoke(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return LOCAL;
    }

    private static boolean listening() {
        try (Socket so = new Socket()) {
            so.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- Seed

    private static void ensureSeeded() {
        if (seeded) return;
        for (List<?> l : List.of(photos, comments, observations, articles, villes, emails)) l.clear();
        townPlaces.clear();
        townDays.clear();
        vigilance = obj("is_vigi", 0, "couleur", 0, "titre", "", "texte", "");
        shares = lastPhoto = lastComment = lastObs = 0;
        Path dir = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
        LocalDateTime now = LocalDateTime.now().withNano(0);
        try {
            for (String[] f : lines(dir.resolve("villes.txt")))
                villes.add(obj("nom", f[0], "nom_search", searchName(f[0]),
                        "latitude", Double.parseDouble(f[1]), "longitude", Double.parseDouble(f[2])));
            String town = null;
            for (String[] f : lines(dir.resolve("forecast.txt"))) {
                if (f[0].equals("town")) {
                    Map<String, Object> v = ville(f[2]);
                    townPlaces.put(town = f[1], new double[] {(Double) v.get("latitude"), (Double) v.get("longitude")});
                    townDays.put(town, new ArrayList<>());
                } else {
                    townDays.get(town).add(Arrays.stream(f).mapToDouble(Double::parseDouble).toArray());
                }
            }
            for (String[] f : lines(dir.resolve("seed.txt"))) {
                switch (f[0]) {
                    case "photo":
                        photos.add(obj("id_photo", ++lastPhoto, "titre", f[1], "lieu", f[2], "pseudo", f[3],
                                "date", now.toLocalDate().minusDays(Long.parseLong(f[4])).toString(),
                                "deviceuid", f[5], "nb_jaime", Integer.parseInt(f[6]), "_image", null));
                        break;
                    case "comment":
                        comments.add(obj("id_commentaire", ++lastComment, "id_photo", Integer.parseInt(f[1]), "pseudo", f[2],
                                "texte", text(f[3]), "date", now.minusMinutes(Long.parseLong(f[4])).format(DATE_TIME),
                                "deviceuid", f[5], "_signalements", 0));
                        break;
                    case "obs":
                        Map<String, Object> v = ville(f[1]);
                        observations.add(obj("id_observation", ++lastObs, "ville", f[1], "message", text(f[2]),
                                "pseudo", f[3], "date", now.minusMinutes(Long.parseLong(f[4])).format(DATE_TIME),
                                "type", Integer.parseInt(f[5]), "latitude", v.get("latitude"), "longitude", v.get("longitude"),
                                "photo", Integer.parseInt(f[6]), "_image", null));
                        break;
                    case "article":
                        articles.add(obj("id_article", articles.size() + 1, "titre", f[1], "entete", f[2], "tags", f[3],
                                "date", now.toLocalDate().minusDays(Long.parseLong(f[4])).toString(), "texte", text(f[5])));
                        break;
                    case "vigilance":
                        vigilance = obj("is_vigi", Integer.parseInt(f[1]), "couleur", Integer.parseInt(f[2]),
                                "titre", f[3], "texte", text(f[4]));
                        break;
                    default:
                        throw new IllegalArgumentException("unknown record " + f[0]);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("stub server: bad data in " + dir.toAbsolutePath() + ": " + e, e);
        }
        seeded = true;
    }

    private static List<String[]> lines(Path p) throws IOException {
        return Files.readAllLines(p, StandardCharsets.UTF_8).stream().map(String::strip)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split("\\|", -1)).collect(Collectors.toList());
    }

    private static String text(String s) { return s.replace("\\n", "\n"); }

    private static String searchName(String nom) {
        String s = Normalizer.normalize(nom, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return s.toLowerCase(Locale.ROOT).replaceAll("[-'\\s]+", " ");
    }

    private static Map<String, Object> ville(String nom) {
        return villes.stream().filter(v -> v.get("nom").equals(nom)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no commune " + nom + " in villes.txt"));
    }

    // ---- HTTP

    private record Reply(int status, String type, byte[] body) {}

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), form);
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            synchronized (LOCK) {
                ensureSeeded();
                r = route(path, form);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = error(500, String.valueOf(e));
        }
        Map<String, String> shown = new LinkedHashMap<>(form);
        shown.computeIfPresent("image", (k, v) -> "(" + v.length() + " chars)");
        System.out.println(("[stubserver] " + ex.getRequestMethod() + " " + path + " " + shown + " -> " + r.status)
                .replace("\r", "\\r").replace("\n", "\\n"));
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static Reply route(String path, Map<String, String> q) {
        if (!path.startsWith(PREFIX)) return error(404, "not found");
        String p = path.substring(PREFIX.length());
        Matcher m = FORECAST.matcher(p);
        if (m.matches()) return forecast(m.group(1), m.group(2), m.group(3), m.group(4));
        if ((m = IMAGE.matcher(p)).matches()) return image(m.group(1), Integer.parseInt(m.group(2)));
        Map<String, Object> photo, comment;
        switch (p) {
            case "vigi/vigi.png":
                return picture("vigi", VIGI_RGB[Math.floorMod((Integer) vigilance.get("couleur"), 4)]);
            case "ws2/get_vigilance.php":
                return ok(obj("vigilance", vigilance));
            case "ws2/jeu.php":
                return ok(obj("is_on", intOr(System.getProperty("stubserver.jeu", "0"), 0)));
            case "ws2/partage.php":
                return ok(obj("status", "ok", "nb_partages", ++shares));
            case "ws2/get_articles.php":
                return ok(obj("articles", newest(articles, "id_article")));
            case "ws2/get_accueil.php":
                List<Map<String, Object>> latest = newest(photos, "id_photo");
                return ok(obj("photos", latest.subList(0, Math.min(HOME_PHOTOS, latest.size())),
                        "articles", newest(articles, "id_article")));
            case "ws2/getPhotos.php":
                int page = intOr(q.getOrDefault("page", "0"), -1);
                if (page < 0) return error(400, "bad page");
                List<Map<String, Object>> all = newest(photos, "id_photo");
                int from = (int) Math.min((long) page * PAGE_SIZE, all.size());
                return ok(obj("page", page, "photos", all.subList(from, Math.min(from + PAGE_SIZE, all.size()))));
            case "ws2/publier.php":
                byte[] image = base64(q.get("image"));
                if (image == null) return error(400, "image missing or not Base64");
                photos.add(photo = obj("id_photo", ++lastPhoto, "titre", q.getOrDefault("titre", ""),
                        "lieu", q.getOrDefault("lieu", ""), "pseudo", q.getOrDefault("pseudo", ""),
                        "date", LocalDate.now().toString(), "deviceuid", q.getOrDefault("deviceuid", ""),
                        "nb_jaime", 0, "_image", image));
                return ok(obj("status", "ok", "id_photo", photo.get("id_photo")));
            case "ws2/deletePhoto.php":
                if ((photo = find(photos, "id_photo", q.get("id_photo"))) == null) return error(404, "no such photo");
                photos.remove(photo);
                Object gone = photo.get("id_photo");
                comments.removeIf(c -> c.get("id_photo").equals(gone));
                return ok(obj("status", "ok"));
            case "ws2/jaime.php":
            case "ws2/jaimepas.php":
                if ((photo = find(photos, "id_photo", q.get("id_photo"))) == null) return error(404, "no such photo");
                photo.put("nb_jaime", Math.max(0, (Integer) photo.get("nb_jaime") + (p.endsWith("jaime.php") ? 1 : -1)));
                return ok(obj("status", "ok", "id_photo", photo.get("id_photo"), "nb_jaime", photo.get("nb_jaime")));
            case "ws2/getCommentaires.php":
                if ((photo = find(photos, "id_photo", q.get("id_photo"))) == null) return error(404, "no such photo");
                Object id = photo.get("id_photo");
                return ok(obj("id_photo", id, "commentaires", comments.stream()
                        .filter(c -> c.get("id_photo").equals(id)).collect(Collectors.toList())));
            case "ws2/commenter.php":
                if ((photo = find(photos, "id_photo", q.get("photo_id"))) == null) return error(404, "no such photo");
                if (q.getOrDefault("texte", "").isEmpty()) return error(400, "empty comment");
                comments.add(comment = obj("id_commentaire", ++lastComment, "id_photo", photo.get("id_photo"),
                        "pseudo", q.getOrDefault("pseudo", ""), "texte", q.get("texte"),
                        "date", LocalDateTime.now().format(DATE_TIME), "deviceuid", q.getOrDefault("deviceuid", ""),
                        "_signalements", 0));
                return ok(obj("status", "ok", "id_commentaire", comment.get("id_commentaire")));
            case "ws2/deleteCommentaire.php":
                if ((comment = find(comments, "id_commentaire", q.get("id_commentaire"))) == null) return error(404, "no such comment");
                comments.remove(comment);
                return ok(obj("status", "ok"));
            case "ws2/signaler.php":
                if ((comment = find(comments, "id_commentaire", q.get("id_commentaire"))) == null) return error(404, "no such comment");
                comment.put("_signalements", (Integer) comment.get("_signalements") + 1);
                return ok(obj("status", "ok", "id_commentaire", comment.get("id_commentaire")));
            case "ws2/get_observations.php":
                return ok(obj("observations", newest(observations, "id_observation")));
            case "ws2/get_observations_photos.php":
                return ok(obj("observations", newest(observations, "id_observation").stream()
                        .filter(o -> o.get("photo").equals(1)).collect(Collectors.toList())));
            case "ws2/publier_obs.php":
                return publishObservation(q);
            case "ws2/get_villes.php":
                return ok(obj("villes", villes));
            case "ws2/add_email.php":
                String email = q.getOrDefault("email", "").strip();
                if (!EMAIL.matcher(email).matches()) return error(400, "bad e-mail");
                if (!emails.contains(email)) emails.add(email);
                return ok(obj("status", "ok"));
            default:
                return error(404, "not found");
        }
    }

    private static Reply publishObservation(Map<String, String> q) {
        String ville = q.getOrDefault("ville", "").strip();
        int type = intOr(q.get("type"), 0);
        double lat, lon;
        try {
            lat = Double.parseDouble(q.getOrDefault("latitude", ""));
            lon = Double.parseDouble(q.getOrDefault("longitude", ""));
        } catch (NumberFormatException e) {
            return error(400, "bad latitude or longitude");
        }
        if (ville.isEmpty() || !OBS_TYPES.contains(type) || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180))
            return error(400, "ville, type, latitude and longitude are required");
        byte[] image = null;
        if (q.containsKey("image") && (image = base64(q.get("image"))) == null) return error(400, "image not Base64");
        observations.add(obj("id_observation", ++lastObs, "ville", ville, "message", q.getOrDefault("message", ""),
                "pseudo", q.getOrDefault("pseudo", ""), "date", LocalDateTime.now().format(DATE_TIME), "type", type,
                "latitude", lat, "longitude", lon, "photo", image == null ? 0 : 1, "_image", image));
        return ok(obj("status", "ok", "id_observation", lastObs));
    }

    // ---- Forecast files: the day values of forecast.txt, dated from today

    private static Reply forecast(String town, String kind, String dayText, String periodText) {
        double[] place = townPlaces.get(town);
        List<double[]> days = townDays.get(town);
        if (place == null) return error(404, "no such file");
        LocalDate today = LocalDate.now();
        if (kind.equals("eph")) {
            if (dayText != null) return error(404, "no such file");
            return ok(obj("ephemeride", obj("datetime", today.toString(),
                    "sunrise", sun(place, today, true), "sunset", sun(place, today, false))));
        }
        if (dayText == null) {
            List<Object> list = new ArrayList<>();
            for (int d = 0; d < days.size(); d++) {
                double[] v = days.get(d);
                int proba = 0;
                for (int p = 1; p <= 3; p++) proba = Math.max(proba, (Integer) period(v, p).get("probarain"));
                list.add(obj("day", d, "datetime", zonedAt(today.plusDays(d), 0), "weather", (int) v[0],
                        "tmin", (int) v[1], "tmax", (int) v[2], "rr10", v[3], "probarain", proba,
                        "sun_hours", (int) v[4], "wind10m", (int) v[5]));
            }
            return ok(obj("forecast", list));
        }
        int d = Integer.parseInt(dayText), p = Integer.parseInt(periodText);
        if (d >= days.size() || p < 1 || p > 3) return error(404, "no such file");
        Map<String, Object> f = obj("day", d, "period", p, "datetime", zonedAt(today.plusDays(d), 2 + 6 * p));
        f.putAll(period(days.get(d), p));
        return ok(obj("forecast", f));
    }

    /** Period p (1 morning, 2 afternoon, 3 evening) from a day: the day's rain goes to wet periods. */
    private static Map<String, Object> period(double[] v, int p) {
        int weather = (int) v[5 + p], wet = 0;
        for (int i = 6; i <= 8; i++) if (v[i] >= 10) wet++;
        double rain = weather >= 10 ? v[3] / wet : wet == 0 ? v[3] / 3 : 0;
        rain = Math.round(rain * 10) / 10.0;
        int proba = weather >= 10 ? Math.min(95, 55 + (int) Math.round(rain * 8)) : rain > 0 ? 30 : 5;
        double share = new double[] {0.25, 1.0, 0.55}[p - 1];
        return obj("weather", weather, "temp2m", (int) Math.round(v[1] + (v[2] - v[1]) * share), "rr10", rain,
                "probarain", proba, "wind10m", (int) Math.max(0, v[5] + new int[] {-4, 4, 0}[p - 1]));
    }

    private static String zonedAt(LocalDate date, int hour) {
        return date.atTime(LocalTime.of(hour, 0)).atZone(ZoneId.systemDefault()).format(ISO);
    }

    /** Sunrise or sunset, "HH:mm" French time (declination and equation-of-time approximation). */
    private static String sun(double[] place, LocalDate date, boolean rise) {
        int n = date.getDayOfYear();
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + n) / 365.0);
        double b = 2 * Math.PI * (n - 81) / 364.0;
        double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double lat = Math.toRadians(place[0]);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
        double minutes = 720 - 4 * place[1] - eot + (rise ? -4 : 4) * Math.toDegrees(Math.acos(cosH));
        return date.atStartOfDay(ZoneOffset.UTC).plusSeconds(Math.round(minutes * 60))
                .withZoneSameInstant(ZoneId.of("Europe/Paris")).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    // ---- Images: uploaded bytes as they came, or a generated solid-colour PNG

    private static Reply image(String dir, int id) {
        switch (dir) {
            case "photos": {
                Map<String, Object> p = find(photos, "id_photo", String.valueOf(id));
                if (p == null) return error(404, "no such photo");
                return p.get("_image") != null ? bytes((byte[]) p.get("_image")) : picture("photo" + id, hue(id * 0.137f));
            }
            case "photos_obs": {
                Map<String, Object> o = find(observations, "id_observation", String.valueOf(id));
                if (o == null || o.get("photo").equals(0)) return error(404, "no such photo");
                return o.get("_image") != null ? bytes((byte[]) o.get("_image")) : picture("obs" + id, hue(0.5f + id * 0.211f));
            }
            default:
                if (find(articles, "id_article", String.valueOf(id)) == null) return error(404, "no such article");
                return picture("article" + id, hue(0.3f + id * 0.29f));
        }
    }

    private static int hue(float h) { return Color.HSBtoRGB(h % 1f, 0.45f, 0.85f) & 0xFFFFFF; }

    private static Reply picture(String key, int rgb) {
        byte[] png = pictures.computeIfAbsent(key + "-" + rgb, k -> {
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        return bytes(png);
    }

    private static Reply bytes(byte[] b) {
        boolean jpeg = b.length > 1 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8;
        return new Reply(200, jpeg ? "image/jpeg" : "image/png", b);
    }

    // ---- Helpers

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, String id) {
        int n = intOr(id, -1);
        return list.stream().filter(m -> m.get(key).equals(n)).findFirst().orElse(null);
    }

    /** Newest first: by date, then by id. */
    private static List<Map<String, Object>> newest(List<Map<String, Object>> list, String idKey) {
        return list.stream().sorted(Comparator.comparing((Map<String, Object> m) -> (String) m.get("date"))
                .thenComparing(m -> (Integer) m.get(idKey)).reversed()).collect(Collectors.toList());
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Base64 with line breaks (and possibly percent-escapes, already decoded); null when bad. */
    private static byte[] base64(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            byte[] b = Base64.getMimeDecoder().decode(s);
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Form fields. The app encodes only '+' (%2B) and '&' (%26) in its fields and sends the rest
     * raw in UTF-8. So: %XX escapes are decoded where valid, '+' is a space, and other bytes are kept.
     */
    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (c == '+') {
                b.write(' ');
            } else if (c > 0xFF) {
                b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            } else {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static Reply ok(Object o) { return json(200, o); }

    private static Reply error(int status, String message) { return json(status, obj("status", "error", "message", message)); }

    /** JSON in plain ASCII (\\u escapes), so the app's reader works whatever its default charset. */
    private static Reply json(int status, Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return new Reply(status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getKey().toString().startsWith("_")) continue;
                sb.append(sep);
                sep = ",";
                write(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object e : (Collection<?>) o) {
                sb.append(sep);
                sep = ",";
                write(sb, e);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean || o == null) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c >= 0x20 && c < 0x7F) sb.append(c);
                else sb.append(String.format("\\u%04x", (int) c));
            }
            sb.append('"');
        }
    }
}
