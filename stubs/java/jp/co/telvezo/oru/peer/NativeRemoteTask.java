package jp.co.telvezo.oru.peer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import jp.co.telvezo.oru.base.OruStatus;

/**
 * STAND-IN for the native remote-control engine (a JNI library in the product, not available here).
 * It speaks a small line protocol over TLS with the relay of the support-center stand-in
 * (stubs/center), trusting only the root PEM it is given:
 * phone → relay "HELLO sessionId", relay → phone "OPEN" (operator joined, full duplex),
 * "REQ word args…" (an operator request, handed to the session's Java peers), "BYE";
 * phone → relay "ANS text" (answers for the operator), "BYE".
 * Statuses are OruStatus values: HANDSHAKE_OK relay reached, FULL_DUPLEX operator joined,
 * FULL_DUPLEX_OK ended by bye, FULL_DUPLEX_NG connection lost.
 */
public class NativeRemoteTask {

    private static final class Session implements DesktopSharing.IOperator {
        final Socket socket;
        final OutputStream out;
        final ConcurrentLinkedQueue<String> incoming = new ConcurrentLinkedQueue<String>();
        volatile boolean eof = false;
        volatile int status = OruStatus.HANDSHAKE_OK;
        volatile boolean finished = false;
        DesktopSharing desktop;
        ClipboardSharing clipboard;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    try {
                        String line;
                        while ((line = in.readLine()) != null) {
                            incoming.add(line);
                        }
                    } catch (IOException e) {
                        // connection lost
                    }
                    eof = true;
                }
            }, "NativeRemoteTask-reader");
            reader.setDaemon(true);
            reader.start();
        }

        public synchronized void send(String message) {
            try {
                out.write(("ANS " + message.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                eof = true;
            }
        }

        synchronized boolean write(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<Integer, Session>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int TIMEOUT_MILLIS = 5000;

    public static int construct(String url, boolean usesRelay, String sessionId, String rootPem) {
        return constructWithProxy(url, usesRelay, null, sessionId, rootPem);
    }

    public static int constructWithProxy(String url, boolean usesRelay, String proxyUrl, String sessionId, String rootPem) {
        try {
            URI target = URI.create(url);
            Socket socket = new Socket();
            if (proxyUrl == null) {
                socket.connect(new InetSocketAddress(target.getHost(), target.getPort()), TIMEOUT_MILLIS);
            } else {
                tunnel(socket, URI.create(proxyUrl), target);
            }
            SSLSocket tls = (SSLSocket) trusting(rootPem).getSocketFactory()
                    .createSocket(socket, target.getHost(), target.getPort(), true);
            tls.startHandshake();
            Session session = new Session(tls);
            session.write("HELLO " + sessionId);
            int id = NEXT_ID.getAndIncrement();
            SESSIONS.put(id, session);
            return id;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Opens a CONNECT tunnel through the proxy ("proxy://[user:password@]host:port/"). */
    private static void tunnel(Socket socket, URI proxy, URI target) throws IOException {
        socket.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()), TIMEOUT_MILLIS);
        StringBuilder request = new StringBuilder("CONNECT " + target.getHost() + ":" + target.getPort() + " HTTP/1.1\r\n");
        if (proxy.getRawUserInfo() != null) {
            request.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(
                    proxy.getRawUserInfo().getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = socket.getInputStream().read();
            if (c < 0) throw new IOException("proxy closed");
            head.append((char) c);
        }
        if (!head.toString().matches("HTTP/1\\.[01] 200[\\s\\S]*")) {
            throw new IOException("proxy refused: " + head);
        }
    }

    private static SSLContext trusting(String rootPem) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("root", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(rootPem.getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * The one call through which the engine learns the Java peers of the session.
     */
    public static void setupPeers(int objectId, DesktopSharing desktop, ClipboardSharing clipboard) {
        Session session = SESSIONS.get(objectId);
        if (session != null) {
            session.desktop = desktop;
            session.clipboard = clipboard;
            clipboard.onInitialized();
        }
    }

    /** One non-blocking step; non-zero once the session is over. */
    public static int progress(int objectId) {
        Session s = SESSIONS.get(objectId);
        if (s == null || s.finished) {
            return 1;
        }
        if (s.status == OruStatus.FULL_DUPLEX_OK) {
            s.finished = true;
            return 1;
        }
        String line = s.incoming.poll();
        if (line == null) {
            if (s.eof) {
                s.status = OruStatus.FULL_DUPLEX_NG;
                s.finished = true;
                return 1;
            }
            return 0;
        }
        if (line.equals("OPEN")) {
            s.status = OruStatus.FULL_DUPLEX;
            if (s.desktop != null) {
                s.desktop.onStarted(s);
                s.clipboard.onStarted();
            }
        } else if (line.equals("BYE")) {
            s.status = OruStatus.FULL_DUPLEX_OK;
        } else if (line.startsWith("REQ ") && s.desktop != null) {
            String[] words = line.substring(4).trim().split(" ", -1);
            if (words[0].equals("clipboard")) {
                s.clipboard.onSetClipboard(line.substring(4).trim().substring("clipboard".length()).trim());
            } else {
                String[] args = new String[words.length - 1];
                System.arraycopy(words, 1, args, 0, args.length);
                s.desktop.onRequest(words[0], args);
            }
        }
        return 0;
    }

    public static int getStatus(int objectId) {
        Session s = SESSIONS.get(objectId);
        return (s == null) ? 0 : s.status;
    }

    /** Says bye to the operator; 0 on success. */
    public static int close(int objectId) {
        Session s = SESSIONS.get(objectId);
        if (s == null || !s.write("BYE")) {
            return -1;
        }
        s.status = OruStatus.FULL_DUPLEX_OK;
        return 0;
    }

    public static void destruct(int objectId) {
        Session s = SESSIONS.remove(objectId);
        if (s != null) {
            if (s.desktop != null) {
                s.desktop.onClosed();
                s.clipboard.onClosed();
            }
            try {
                s.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
