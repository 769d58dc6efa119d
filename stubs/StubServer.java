/*
 * STAND-IN: one small server that replaces every web service the app calls (xkcd.com's
 * info.0.json, the comic mirror, the list, search, ranking and download-all servers, what-if.xkcd.com,
 * the explanation wiki and the crash report server). It is not the real services; it computes
 * the answers each caller in the app parses from a data folder.
 *
 * Run: java stubs/StubServer.java DATA_FOLDER KEYSTORE STATE_FOLDER
 * It listens on 127.0.0.1 ports 80 (http) and 443 (https, key from KEYSTORE, password changeit);
 * stubs/hosts points the app's host names here (-Djdk.net.hosts.file).
 *
 * Data folder:
 *   comics/<id>.json     {"name":…, "hint":…, "date":…, "link":…, "bg":1}; the id is the file name
 *   comics/<id>.png|gif|jpg  the comic's image
 *   whatif/<id>.html     the article page as the site serves it; the highest id is the current one
 *   whatif/<id>/<file>   its images, served as /imgs/a/<id>/<file>
 *   explain/<id>.html    the explanation page of a comic (404 for a comic without one)
 * State folder (written): favorites/<hash> (the last favourites posted per hash),
 *   crashreports/<http|https>.<time>.log (each report, named by the scheme it came over).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static Path data, state;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        state = Paths.get(args[2]);
        Files.createDirectories(state.resolve("favorites"));
        Files.createDirectories(state.resolve("crashreports"));
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(args[1]), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::handle);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", StubServer::handle);
        http.start();
        System.out.println("stub server ready");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()))
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            route(ex, host, path, q);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void route(HttpExchange ex, String host, String path, Map<String, String> q) throws Exception {
        TreeMap<Integer, Map<String, Object>> comics = comics();
        switch (host + path) {
        case "xkcd.com/info.0.json":
            // Only the newest number is returned here, while the real xkcd.com info.0.json also
            // carries that comic's title, alt text, image link and date fields.
            text(ex, "{\"num\":" + comics.lastKey() + "}");
            return;
        case "comicmirror.example/getComicJson.php": {
            int id = Integer.parseInt(q.get("id"));
            if (id == 0) id = comics.lastKey();
            Map<String, Object> c = comics.get(id);
            if (c == null) break;
            text(ex, "{\"id\":" + id + ",\"name\":" + json(c.get("name")) + ",\"hint\":" + json(c.get("hint"))
                    + ",\"date\":" + json(c.get("date")) + ",\"link\":" + json(c.get("link")) + ",\"bg\":" + c.get("bg")
                    + ",\"img\":\"https://comicmirror.example/getImage.php?id=" + id + "\",\"maxid\":" + comics.lastKey() + "}");
            return;
        }
        case "comicmirror.example/getImage.php": {
            Path img = image(Integer.parseInt(q.get("id")));
            if (img == null) break;
            send(ex, 200, Files.probeContentType(img), Files.readAllBytes(img));
            return;
        }
        case "list.example/getList.php":
            text(ex, entries(new ArrayList<>(comics.keySet()), comics));
            return;
        case "comics-search.example/getSearch.php": {
            String query = q.getOrDefault("q", "").trim().toLowerCase();
            List<Integer> found = new ArrayList<>();
            for (Map.Entry<Integer, Map<String, Object>> c : comics.entrySet()) {
                String words = (c.getValue().get("name") + " " + c.getValue().get("hint")).toLowerCase();
                boolean all = !query.isEmpty();
                for (String w : query.split("\\s+"))
                    all &= words.contains(w);
                if (query.equals(String.valueOf(c.getKey())) || !query.matches("\\d+") && all)
                    found.add(c.getKey());
            }
            text(ex, entries(found, comics));
            return;
        }
        case "xkcd-ranking.example/getRanking.php": {
            Map<Integer, Integer> votes = new HashMap<>();
            try (Stream<Path> files = Files.list(state.resolve("favorites"))) {
                for (Path f : (Iterable<Path>) files::iterator)
                    for (String id : Files.readString(f).split(","))
                        if (id.matches("\\d+") && comics.containsKey(Integer.parseInt(id)))
                            votes.merge(Integer.parseInt(id), 1, Integer::sum);
            }
            List<Integer> ranked = new ArrayList<>(votes.keySet());
            ranked.sort((a, b) -> votes.get(b) - votes.get(a) != 0 ? votes.get(b) - votes.get(a) : a - b);
            text(ex, entries(ranked, comics));
            return;
        }
        case "xkcd-ranking.example/postFavorites.php":
            Files.writeString(state.resolve("favorites").resolve(q.get("hash").replaceAll("\\W", "_")), q.getOrDefault("favs", ""));
            text(ex, "OK");
            return;
        case "comics.example/getDownloadAllTotalsize.php": {
            long size = 0;
            for (int id : missing(comics, q.get("stored_image_ids")))
                if (image(id) != null) size += Files.size(image(id));
            text(ex, String.valueOf(size));
            return;
        }
        case "comics.example/getDownloadAllData.php": {
            StringBuilder lines = new StringBuilder();
            for (int id : missing(comics, q.get("stored_data_ids"))) {
                Map<String, Object> c = comics.get(id);
                lines.append(id).append('&').append(enc(c.get("name"))).append('&').append(enc(c.get("hint")))
                        .append('&').append(enc(c.get("date"))).append('&').append(c.get("bg")).append('&')
                        .append(enc(c.get("link"))).append('&')
                        .append(enc("https://comicmirror.example/getImage.php?id=" + id)).append('\n');
            }
            text(ex, lines.toString());
            return;
        }
        case "crashreports.example/postError.php":
            Files.writeString(state.resolve("crashreports").resolve((ex instanceof HttpsExchange ? "https." : "http.")
                    + System.nanoTime() + ".log"), q.get("log"));
            text(ex, "OK");
            return;
        case "www.explainxkcd.com/wiki/index.php": {
            Path page = data.resolve("explain").resolve(q.get("title") + ".html");
            if (!Files.exists(page)) break;
            send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
            return;
        }
        }
        if (host.equals("what-if.xkcd.com")) {
            Matcher article = Pattern.compile("/(\\d*)/?").matcher(path);
            Matcher img = Pattern.compile("/imgs/a/(\\d+)/([^/]+)").matcher(path);
            if (article.matches()) {
                int id = article.group(1).isEmpty() ? newestWhatif() : Integer.parseInt(article.group(1));
                Path page = data.resolve("whatif").resolve(id + ".html");
                if (Files.exists(page)) {
                    send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
                    return;
                }
            } else if (img.matches()) {
                Path file = data.resolve("whatif").resolve(img.group(1)).resolve(img.group(2));
                if (Files.exists(file)) {
                    send(ex, 200, Files.probeContentType(file), Files.readAllBytes(file));
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    /** The comics of the data folder by id, each with the fields of its JSON file. */
    static TreeMap<Integer, Map<String, Object>> comics() throws IOException {
        TreeMap<Integer, Map<String, Object>> comics = new TreeMap<>();
        try (Stream<Path> files = Files.list(data.resolve("comics"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Matcher m = Pattern.compile("(\\d+)\\.json").matcher(f.getFileName().toString());
                if (!m.matches()) continue;
                Map<String, Object> fields = new HashMap<>();
                Matcher kv = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(Files.readString(f));
                while (kv.find())
                    fields.put(kv.group(1), kv.group(3) != null ? kv.group(3).replaceAll("\\\\(.)", "$1") : Integer.valueOf(kv.group(2)));
                comics.put(Integer.valueOf(m.group(1)), fields);
            }
        }
        return comics;
    }

    static Path image(int id) {
        for (String ext : new String[] { "png", "gif", "jpg" }) {
            Path p = data.resolve("comics").resolve(id + "." + ext);
            if (Files.exists(p)) return p;
        }
        return null;
    }

    static int newestWhatif() throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("whatif"))) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.matches("\\d+\\.html"))
                    .mapToInt(n -> Integer.parseInt(n.replace(".html", ""))).max().orElse(0);
        }
    }

    /** The comics whose ids lie in none of the ranges, such as "1,3,5-7". */
    static List<Integer> missing(TreeMap<Integer, Map<String, Object>> comics, String ranges) {
        List<Integer> ids = new ArrayList<>(comics.keySet());
        for (String r : (ranges == null ? "" : ranges).split(",")) {
            if (r.isEmpty()) continue;
            String[] ft = r.split("-");
            int from = Integer.parseInt(ft[0]), to = Integer.parseInt(ft[ft.length - 1]);
            ids.removeIf(id -> id >= from && id <= to);
        }
        return ids;
    }

    /** "id=name&id=name" with URL-encoded names, in the given order. */
    static String entries(List<Integer> ids, Map<Integer, Map<String, Object>> comics) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids)
            sb.append(sb.length() > 0 ? "&" : "").append(id).append('=').append(enc(comics.get(id).get("name")));
        return sb.toString();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    static String enc(Object s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String json(Object s) {
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
