/*
 * Stand-in for the servers the app downloads from (sticker/effect/frame packs, the face model, promo codes),
 * which can't be reached here. It serves files from a folder: <root>/<host>/<path>. The app's URLs stay as they
 * are; the test JVM's settings (https.proxyHost/https.proxyPort, set in the pom) send their HTTPS requests to
 * this server, which answers the CONNECT and then speaks TLS as the named host with the certificate in
 * standin.keystore (the JVM trusts it through javax.net.ssl.trustStore).
 * The promo-code server's stand-in (storage.yandexcloud.net/yape-promo/) always refuses: no code is valid.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class AssetServer implements Closeable {
    private final File mRoot;
    private final ServerSocket mSocket;
    private final SSLContext mTls;

    private AssetServer(File root) throws Exception {
        mRoot = root;
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        mTls = SSLContext.getInstance("TLS");
        mTls.init(kmf.getKeyManagers(), null, null);
        mSocket = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "asset-server");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts serving root at the address the JVM's HTTPS proxy settings name.
     */
    public static AssetServer start(File root) throws Exception {
        return new AssetServer(root);
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                Socket s = mSocket.accept();
                Thread t = new Thread(() -> handle(s), "asset-server-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket plain) {
        try (Socket s = plain) {
            // CONNECT host:443 HTTP/1.1, headers, blank line
            String connect = readLine(s.getInputStream());
            while (!readLine(s.getInputStream()).isEmpty()) {
            }
            String host = connect.split(" ")[1].split(":")[0];
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();

            SSLSocket tls = (SSLSocket) mTls.getSocketFactory().createSocket(s, host, 443, true);
            tls.setUseClientMode(false);
            BufferedReader in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
            }
            String path = URLDecoder.decode(request.split(" ")[1].split("\\?")[0], "UTF-8");
            File file = new File(new File(mRoot, host), path);
            OutputStream out = tls.getOutputStream();
            boolean refused = host.equals("storage.yandexcloud.net") && path.startsWith("/yape-promo/");
            if (refused || !file.isFile()) {
                byte[] body = "Not Found".getBytes(StandardCharsets.US_ASCII);
                out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            }
            out.flush();
            tls.close();
        } catch (Exception e) {
            // the client went away; nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }
}
