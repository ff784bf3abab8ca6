// Stand-in for the app's font server (getApiFontList, confirmDownload and the font files), which
// can't be had here: a small HTTPS server on loopback, given a folder of .ttf files. The font list
// is built from those files (names and versions from their name tables), the file URLs serve their bytes (with Range, as xUtils resumes
// downloads) and each download report is kept. Its certificate (localhost.p12 beside this folder)
// is for localhost; the app's clients trust it through the JVM's trust-store properties.
package fontserver;

import com.cymelia.fantasyfont.fonts.util.FontNameReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Serves the font list, the font files and the download reports over HTTPS on a loopback port.
 * start must run before getBaseUrl, stop or any request, because they all use the server it
 * creates and configures for TLS 1.2 with the key store's certificate. Fonts are the directory's
 * .ttf files in name order; each list entry takes its id from the first eight hex digits of the
 * file's MD5 and points both filePath and samplePath at its /fonts/ URL. The file handler reads
 * only the start offset of a Range header, clamps it to the file length and sends the rest of the
 * file, with status 206 when that offset is above zero. Report bodies are collected in a
 * synchronized list, and getReports hands back a copy.
 */
public class FontServer {
    private final File fontDir;
    private final File keyStore;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer server;

    /**
     * @param fontDir  the .ttf files the list offers
     * @param keyStore the PKCS12 key store with the localhost certificate (password "changeit")
     */
    public FontServer(File fontDir, File keyStore) {
        this.fontDir = fontDir;
        this.keyStore = keyStore;
    }

    /**
     * Starts on a free loopback port and returns the base URL, for the "fantasyfont.server" setting.
     */
    public String start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
                // TLS 1.2 with an RSA key exchange, which the app's report client asks for.
                sslParams.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext("/osFont/api/getApiFontList", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fontList(exchange);
            }
        });
        server.createContext("/osFont/api/confirmDownload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reports.add(readBody(exchange));
                send(exchange, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/fonts/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fontFile(exchange);
            }
        });
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The bodies of the download reports received so far.
     */
    public List<String> getReports() {
        return new ArrayList<>(reports);
    }

    private File[] fonts() {
        File[] files = fontDir.listFiles();
        List<File> fonts = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".ttf")) {
                    fonts.add(file);
                }
            }
        }
        File[] sorted = fonts.toArray(new File[0]);
        Arrays.sort(sorted);
        return sorted;
    }

    private void fontList(HttpExchange exchange) throws IOException {
        try {
            String body = readBody(exchange);
            String region = body.isEmpty() ? "en" : new JSONObject(body).optString("region", "en");
            JSONArray data = new JSONArray();
            File[] fonts = fonts();
            for (int i = 0; i < fonts.length; i++) {
                File font = fonts[i];
                String md5 = md5(font);
                FontNameReader names = new FontNameReader();
                names.loadFromFile(font.getPath());
                String url = getBaseUrl() + "/fonts/" + font.getName();
                JSONObject entry = new JSONObject();
                entry.put("id", md5.substring(0, 8));
                entry.put("fontName", names.getFontName());
                entry.put("fileName", font.getName());
                entry.put("fontVersion", names.getVersion());
                entry.put("filePath", url);
                entry.put("samplePath", url);
                entry.put("md5", md5);
                entry.put("size", String.valueOf(font.length()));
                entry.put("language", region);
                // The first font in name order is the featured one.
                entry.put("recommend", i == 0 ? "1" : "0");
                data.put(entry);
            }
            send(exchange, 200, new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void fontFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/fonts/".length());
        File file = new File(fontDir, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.lookingAt()) {
            start = Math.min(Long.parseLong(m.group(1)), length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        byte[] bytes = new byte[(int) (length - start)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(bytes);
        }
        exchange.getResponseHeaders().set("Content-Type", "font/ttf");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, start > 0 ? 206 : 200, bytes);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
