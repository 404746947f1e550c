/*
 * A stand-in, not the real service: one small server on this machine for the two servers that the
 * SDK's requests talk to and that can't be had here. Plain JDK; run alone from the project's root
 * as `java stubs/ApiStub.java <port>`.
 *
 * The JVM's proxy settings (http.proxyHost/http.proxyPort and https.proxyHost/https.proxyPort at
 * 127.0.0.1 and <port>) bring the code's fixed URLs here, so nothing goes out to their addresses:
 * - plain requests come in absolute form, "GET http://203.0.113.10:52234/gateway/red/dispatcher?...";
 * - "CONNECT api.example:443" gets 200, then TLS on that socket with the self-signed key for
 *   api.example in stubs/api.example.p12, which the client trusts through javax.net.ssl.trustStore.
 *
 * /oauth2/checkAppInfo answers the app whose appId stubs/apps.tsv lists (appId, name, icon URL),
 * else 404 with no data. /gateway/red/dispatcher takes cmdId and request from the query string or a
 * form-encoded POST body; cmdId 805441569 opens a new bill for the uin in request, else 400.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ApiStub {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern UIN = Pattern.compile("\"uin\"\\s*:\\s*\"?(\\d+)\"?");
    private static final AtomicLong lastBillId = new AtomicLong();
    private static final Map<String, String[]> apps = new HashMap<>();
    private static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/apps.tsv"), StandardCharsets.UTF_8)) {
            String[] app = line.split("\t");
            apps.put(app[0], app);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/api.example.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();

        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ApiStub listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket plain = socket) {
            String requestLine = readLine(plain.getInputStream());
            if (requestLine.startsWith("CONNECT ")) {
                readHeaders(plain.getInputStream());
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Server mode, over the socket that the client tunnels its TLS through.
                try (Socket secure = tls.createSocket(plain, null, true)) {
                    answer(secure, readLine(secure.getInputStream()));
                }
            } else {
                answer(plain, requestLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void answer(Socket socket, String requestLine) throws IOException {
        InputStream in = socket.getInputStream();
        int contentLength = readHeaders(in);
        // Absolute form through the proxy, origin form inside the tunnel: keep the path and query.
        String target = requestLine.split(" ")[1].replaceFirst("^https?://[^/]*", "");
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        Map<String, String> params = new HashMap<>();
        putForm(params, query < 0 ? "" : target.substring(query + 1));
        putForm(params, new String(in.readNBytes(contentLength), StandardCharsets.UTF_8));

        int status;
        String body;
        if (path.equals("/oauth2/checkAppInfo")) {
            String[] app = apps.get(params.get("appId"));
            status = app == null ? 404 : 200;
            body = app == null ? "{\"error\":\"unknown appId\"}"
                    : "{\"data\":{\"appName\":\"" + app[1] + "\",\"appId\":\"" + app[0] + "\",\"appIconUrl\":\"" + app[2] + "\"}}";
        } else if (path.equals("/gateway/red/dispatcher")) {
            Matcher uin = UIN.matcher(params.getOrDefault("request", ""));
            boolean bill = "805441569".equals(params.get("cmdId")) && uin.find();
            status = bill ? 200 : 400;
            body = bill ? "{\"billId\":" + lastBillId.incrementAndGet() + ",\"constructor\":" + new BigInteger(uin.group(1)) + "}"
                    : "{\"error\":\"unknown cmdId or no numeric uin\"}";
        } else {
            status = 404;
            body = "{\"error\":\"not found\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static void putForm(Map<String, String> params, String form) {
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
    }

    /** Skips the headers up to the blank line and gives Content-Length, 0 where there is none. */
    private static int readHeaders(InputStream in) throws IOException {
        int contentLength = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(line.substring(15).trim());
            }
        }
        return contentLength;
    }

    /** Reads byte by byte, so that nothing past the line is taken from the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed mid-line");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
