// Stand-in for the news portal's mobile web service, for tests and the start: serves stubs/portal/portal-data.txt
// over HTTPS, with a certificate of its own that the JVM is told to trust.
package newsportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
    private static final String BASE = "https://www.newsportal.example";
    // The portal's certificate, made once by the JDK's keytool; the JVM trusts it as its trust store.
    private static final Path KEYSTORE = Path.of("target/portal-tls.p12");
    private static final String PASSWORD = "portal-stand-in";
    private static final String FEED = "/WebServices/MobileFeed.aspx";
    private static final String ARTICLE = "/WebServices/DefaultArthro.aspx";
    private static final Locale EL = new Locale("el");
    // Same pattern as the app's SimpleDateRetrievedFormat.
    private static final DateTimeFormatter RSS_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private record Category(int id, String banner, String name) {}
    private record Item(int guid, OffsetDateTime date, boolean top, int images, Set<Integer> cats, String title, String desc) {}
    private record Reply(int status, String type, byte[] body) {}

    private final List<Category> categories = new ArrayList<>();
    private final List<Item> items = new ArrayList<>(); // newest first
    private String survey = "";
    private HttpsServer server;
    private ServerSocket proxy;
    private ExecutorService executor;

    private PortalServer() {}

    public static PortalServer start() throws IOException {
        PortalServer p = new PortalServer();
        p.load(Path.of("stubs/portal/portal-data.txt"));
        p.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        p.server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        p.server.createContext("/", p::handle);
        p.executor = Executors.newCachedThreadPool();
        p.server.setExecutor(p.executor);
        p.server.start();
        // The app's https:// URLs reach this server through java.net.URL's proxy support: the
        // proxy below answers CONNECT and joins the tunnel to the server.
        p.proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        p.executor.execute(p::acceptTunnels);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(p.proxy.getLocalPort()));
        return p;
    }

    /** Stops the server; the proxy properties stay, so the portal is then unreachable. */
    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private static synchronized SSLContext tls() throws IOException {
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.newsportal.example", "-ext", "SAN=dns:www.newsportal.example,dns:www.news-portal.example",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(), "-storepass", PASSWORD)
                    .inheritIO().start();
            try {
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE.toFile())) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException | RuntimeException e) { // closed by stop()
                return;
            }
        }
    }

    /** Answers the JVM's CONNECT request, then passes bytes both ways between the client and the server. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            executor.execute(() -> pipe(upstream, client));
            pipe(client, upstream);
        } catch (IOException | RuntimeException e) {
            // the tunnel ends with either side
        }
    }

    /** Copies until one side ends, then closes the other, which ends the opposite copy too. */
    private static void pipe(Socket from, Socket to) {
        try (to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        }
    }

    private void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "C" -> categories.add(new Category(Integer.parseInt(f[1]), f[2], f[3]));
                case "A" -> items.add(new Item(Integer.parseInt(f[1]), OffsetDateTime.parse(f[2]), f[3].equals("Yes"),
                        Integer.parseInt(f[4]), Stream.of(f[5].split(",")).map(Integer::valueOf).collect(Collectors.toSet()),
                        f[6], f[7]));
                case "S" -> survey = f[1];
                default -> throw new IOException("Bad data line: " + line);
            }
        }
        items.sort(Comparator.comparing(Item::date).reversed());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply r;
            try {
                r = reply(ex.getRequestURI());
            } catch (RuntimeException e) { // e.g. a malformed number
                r = null;
            }
            if (r == null) r = new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body());
            }
        } finally {
            ex.close();
        }
    }

    /** Builds the reply for a request URI (any host: the tunnel passes none on); null means 404. */
    private Reply reply(URI uri) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        int limit = q.containsKey("items") ? Math.max(0, Integer.parseInt(q.get("items"))) : Integer.MAX_VALUE;
        if (path.equals(FEED)) {
            if (q.containsKey("itemid")) {
                Item it = item(q.get("itemid"));
                return it == null ? null : rss(it.title(), Stream.of(it));
            }
            if (q.containsKey("search")) {
                String term = q.get("search").toLowerCase(EL);
                return rss("Αναζήτηση: " + q.get("search"), items.stream().filter(it ->
                        (it.title() + "\n" + it.desc()).toLowerCase(EL).contains(term)).limit(limit));
            }
            if ("-1".equals(q.get("srvid"))) return categoryList();
            for (Category c : categories)
                if (String.valueOf(c.id()).equals(q.get("srvid")))
                    return rss(c.name(), items.stream().filter(it -> it.cats().contains(c.id())).limit(limit));
            return null;
        }
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            String[] gi = path.substring(8, path.length() - 4).split("_");
            Item it = gi.length == 2 ? item(gi[0]) : null;
            int i = it == null ? 0 : Integer.parseInt(gi[1]);
            return i >= 1 && i <= it.images() ? new Reply(200, "image/png", png(it.guid(), i)) : null;
        }
        if (path.equals(ARTICLE)) {
            Item it = item(q.get("id"));
            return it == null ? null : html(it.title(), "<h1>" + esc(it.title()) + "</h1><p>" + it.date().format(PAGE_DATE)
                    + "</p><p>" + esc(it.desc()) + "</p>" + images(it) + "<p><a href=\"realnews://image\">Φωτογραφίες</a></p>");
        }
        if (path.equals("/WebServices/ActiveSurvey.aspx"))
            return new Reply(200, "text/plain; charset=utf-8", survey.getBytes(StandardCharsets.UTF_8));
        String surveyPath = survey.isEmpty() ? null : URI.create(survey).getPath();
        if (path.equals(surveyPath))
            return html("Έρευνα", "<form method=\"post\" action=\"" + esc(surveyPath) + "/formResponse\">"
                    + "<p>Πόσο σας αρέσει η εφαρμογή;</p><input name=\"rating\" type=\"number\" min=\"1\" max=\"5\">"
                    + "<button type=\"submit\">Αποστολή</button></form>");
        if (path.equals(surveyPath + "/formResponse"))
            return html("Ευχαριστούμε", "<p>Ευχαριστούμε για τη συμμετοχή σας!</p>");
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private Item item(String guid) {
        for (Item it : items)
            if (String.valueOf(it.guid()).equals(guid)) return it;
        return null;
    }

    private Reply categoryList() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<categories>\n");
        for (Category c : categories)
            sb.append("<category url=\"").append(esc(BASE + FEED + "?srvid=" + c.id())).append("\" name=\"").append(esc(c.name()))
                    .append("\" mobilebannerurl=\"").append(esc(c.banner())).append("\"/>\n");
        return xml(sb.append("</categories>\n"));
    }

    private Reply rss(String title, Stream<Item> list) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>\n<title>")
                .append(esc(title)).append("</title>\n<link>").append(BASE).append("/</link>\n");
        list.forEach(it -> {
            sb.append("<item><title>").append(esc(it.title())).append("</title><description>").append(esc(it.desc()))
                    .append("</description><pubDate>").append(it.date().format(RSS_DATE)).append("</pubDate><link>")
                    .append(esc(BASE + ARTICLE + "?page=arthro&id=" + it.guid())).append("</link><guid>").append(it.guid())
                    .append("</guid><TopNews>").append(it.top() ? "Yes" : "No").append("</TopNews>");
            for (int i = 1; i <= it.images(); i++)
                sb.append("<enclosure url=\"").append(imageUrl(it, i)).append("\" type=\"image/png\"/>");
            sb.append("</item>\n");
        });
        return xml(sb.append("</channel></rss>\n"));
    }

    private static String imageUrl(Item it, int i) {
        return BASE + "/images/" + it.guid() + "_" + i + ".png";
    }

    private static String images(Item it) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= it.images(); i++) sb.append("<img src=\"").append(imageUrl(it, i)).append("\" width=\"120\" height=\"90\" alt=\"\">");
        return sb.toString();
    }

    /** A 120x90 PNG in one colour derived from the guid and image number. */
    private static byte[] png(int guid, int i) throws IOException {
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((guid * 7 + i * 3) % 36) / 36f, 0.5f, 0.85f);
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 120; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Reply xml(CharSequence s) {
        return new Reply(200, "text/xml; charset=utf-8", s.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
