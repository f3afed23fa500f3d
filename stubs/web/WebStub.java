/*
 * Stand-in for the outside web hosts the program reaches (the data host, Apple's version
 * catalogue, the bundles host), which can't be had here. It is an HTTP proxy on loopback that
 * the JVM's own settings point at (http.proxyHost/https.proxyHost and ports); for https it ends
 * the tunnel itself with a certificate it makes with keytool for those host names, kept in a
 * PKCS12 file that serves the program as its trust store.
 *
 * It answers from a folder laid out by host and path (ROOT/updates.example/downloads/...),
 * honouring HEAD and byte ranges. For the data host it makes the page with the latest-tag
 * element and the version image (a grey PNG whose pixels are the version plist) from the lib
 * jars in ROOT/data-host.example (lib-linux.jar, lib-win.jar, lib-osx.jar).
 *
 * Run: java stubs/web/WebStub.java ROOT PORT TRUSTSTORE    (store password: changeit)
 */
package stubs.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class WebStub {
    static final String DATA_HOST = "data-host.example";
    static final String[] TLS_HOSTS = {"s.mzstatic.com", "updates.example", DATA_HOST};
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("web stand-in on 127.0.0.1:" + args[1]);
        Thread.currentThread().join();
    }

    /**
     * Serves on a daemon thread until the returned socket is closed.
     */
    public static ServerSocket start(final File root, int port, File trustStore) throws Exception {
        final SSLContext tls = tls(trustStore);
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    new Thread(() -> serve(socket, root, tls)).start();
                } catch (IOException ignored) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    static SSLContext tls(File store) throws Exception {
        if (!store.exists()) {
            store.getAbsoluteFile().getParentFile().mkdirs();
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : TLS_HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "web-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=web-stub", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void serve(Socket socket, File root, SSLContext tls) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] request = readLine(in).split(" ");
            if (request.length < 2) return;
            Map<String, String> headers = readHeaders(in);
            String host = null;
            if (request[0].equals("CONNECT")) {
                host = request[1].substring(0, request[1].lastIndexOf(':'));
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
                ssl.setUseClientMode(false);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                request = readLine(in).split(" ");
                headers = readHeaders(in);
            }
            if (headers.containsKey("content-length")) { // a POST body: read and let go
                for (int n = Integer.parseInt(headers.get("content-length")); n > 0; n--) in.read();
            }
            String path = request[1];
            if (path.startsWith("http://") || path.startsWith("https://")) {
                URI uri = new URI(path);
                host = uri.getHost();
                path = uri.getRawPath();
            } else if (host == null) {
                host = headers.get("host");
            }
            host = host.replaceAll(":\\d+$", "").replaceAll("\\.$", "");
            if (path.contains("?")) path = path.substring(0, path.indexOf('?'));
            respond(out, request[0], load(root, host, path), headers.get("range"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static byte[] load(File root, String host, String path) throws Exception {
        File file = new File(new File(root, host), path);
        if (file.isFile()) return Files.readAllBytes(file.toPath());
        if (!host.equals(DATA_HOST)) return null;
        if (path.equals("/data")) {
            return ("<html><body><div id=\"latest-tag\">https://" + DATA_HOST + "/version.png</div></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("/version.png")) return versionImage(new File(root, host));
        return null;
    }

    /**
     * The version plist names, for each lib jar, its SHA-1, address and size.
     */
    static byte[] versionImage(File dir) throws Exception {
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict><key>lib</key><dict>\n");
        for (String os : new String[]{"linux", "win", "osx"}) {
            File jar = new File(dir, "lib-" + os + ".jar");
            if (!jar.isFile()) continue;
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(jar.toPath()))) {
                sha.append(String.format("%02x", b));
            }
            plist.append("<key>").append(os).append("</key><dict><key>sig</key><string>").append(sha)
                    .append("</string><key>url</key><string>https://").append(DATA_HOST).append('/').append(jar.getName())
                    .append("</string><key>size</key><integer>").append(jar.length()).append("</integer></dict>\n");
        }
        byte[] data = plist.append("</dict></dict>\n</plist>\n").toString().getBytes(StandardCharsets.UTF_8);
        BufferedImage image = new BufferedImage(data.length, 1, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, data.length, 1, data);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void respond(OutputStream out, String method, byte[] body, String range) throws IOException {
        String status = "200 OK";
        String extra = "";
        int from = 0;
        int to = body == null ? 0 : body.length - 1;
        if (body == null) {
            status = "404 Not Found";
            body = new byte[0];
        } else if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-");
            from = Integer.parseInt(bounds[0]);
            if (bounds.length > 1 && !bounds[1].isEmpty()) to = Math.min(to, Integer.parseInt(bounds[1]));
            status = "206 Partial Content";
            extra = "Content-Range: bytes " + from + "-" + to + "/" + body.length + "\r\n";
        }
        int length = Math.max(0, to - from + 1);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\n" + extra
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (!method.equals("HEAD")) out.write(body, from, length);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }
}
