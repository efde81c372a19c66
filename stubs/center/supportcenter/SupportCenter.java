package supportcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * STAND-IN for the support center, which cannot be had here. One plain-JVM program with:
 * <ul>
 * <li>the Web API (/client/reserve, /client/resolve, /client/cancel) over HTTPS on this machine's
 * port 443, with the self-signed localhost certificate in stubs/localhost.p12;</li>
 * <li>the relay (TLS, line protocol of the engine stand-in NativeRemoteTask) and the operator's
 * console: commands on standard input or through {@link #command(String)};</li>
 * <li>an HTTP proxy (CONNECT only) with Basic authentication, tunnelling to this machine.</li>
 * </ul>
 * Start: {@code java -cp target/test-classes supportcenter.SupportCenter [relayPort [proxyPort]]}
 * from the project folder (as root, for port 443).
 */
public class SupportCenter {

    public static final String PROXY_USER = "operator";
    public static final String PROXY_PASSWORD = "secret";
    private static final int WEB_API_PORT = 443;
    /** The center's name on this machine (stubs/hosts): not localhost, which never goes through a proxy. */
    public static final String HOST_NAME = "webapi.localhost";

    /** A reservation: waiting until the operator takes it. */
    private static final class Reservation {
        final String cookie;
        final String receiptNumber;
        final String sessionId;
        boolean taken = false;

        Reservation(String cookie, String receiptNumber, String sessionId) {
            this.cookie = cookie;
            this.receiptNumber = receiptNumber;
            this.sessionId = sessionId;
        }
    }

    private static SupportCenter sShared = null;

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Reservation> mReservations = new HashMap<String, Reservation>();
    private final Deque<Reservation> mWaiting = new ArrayDeque<Reservation>();
    private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<String>();
    private final List<String> mTunnels = new CopyOnWriteArrayList<String>();
    private final PrintStream mOut;
    private final HttpsServer mWebApi;
    private final ServerSocket mRelay;
    private final ServerSocket mProxy;
    /** The support center's phone number that the waiting page gives. */
    public volatile String phoneNumber = "0312345678";
    private String mSessionId = null;
    private boolean mRefusing = false;
    private Socket mPhone = null;
    private int mNextReceipt = 100001;

    public SupportCenter(int relayPort, int proxyPort, PrintStream out) throws Exception {
        mOut = out;
        SSLContext tls = serverContext();
        mWebApi = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), WEB_API_PORT), 16);
        mWebApi.setHttpsConfigurator(new HttpsConfigurator(tls));
        mWebApi.createContext("/client/", this::handleWebApi);
        mWebApi.start();
        mRelay = tls.getServerSocketFactory().createServerSocket(relayPort, 16, InetAddress.getLoopbackAddress());
        ((SSLServerSocket) mRelay).setNeedClientAuth(false);
        mProxy = new ServerSocket(proxyPort, 16, InetAddress.getLoopbackAddress());
        daemon(() -> accept(mRelay, this::servePhone));
        daemon(() -> accept(mProxy, this::serveProxy));
    }

    /** One center for the whole JVM (port 443 can be bound once). */
    public static synchronized SupportCenter shared() throws Exception {
        if (sShared == null) {
            sShared = new SupportCenter(0, 0, System.out);
        }
        return sShared;
    }

    public int getRelayPort() {
        return mRelay.getLocalPort();
    }

    public int getProxyPort() {
        return mProxy.getLocalPort();
    }

    /** The targets of the tunnels that the proxy opened, oldest first. */
    public List<String> tunnels() {
        return mTunnels;
    }

    /** The phone's answers, oldest first. */
    public BlockingQueue<String> answers() {
        return mAnswers;
    }

    public static void main(String[] args) throws Exception {
        SupportCenter center = new SupportCenter(args.length > 0 ? Integer.parseInt(args[0]) : 9443,
                args.length > 1 ? Integer.parseInt(args[1]) : 8080, System.out);
        System.out.printf("web api https://" + HOST_NAME + ":%d, relay %d, proxy %d (%s/%s)%n", WEB_API_PORT,
                center.getRelayPort(), center.getProxyPort(), PROXY_USER, PROXY_PASSWORD);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                System.out.println(center.command(line.trim()));
            }
        }
        System.exit(0);
    }

    private static SSLContext serverContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("supportcenter.keystore", "stubs/localhost.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------------------------------------
    // Operator console

    /**
     * Runs one console command: take, bye, drop (cut the connection; the relay then refuses the
     * session until accept), accept, or a request for the phone (rc [confirm]
     * [permanent] | rc withdraw | rc finish, reboot, interrupt, stop, paint …, point …, cursor x y,
     * sysinfo, clipboard text, url u, command c, command_finished, shortcut s, escalate).
     * @return what the console prints
     */
    public synchronized String command(String line) {
        if (line.equals("take")) {
            Reservation r = mWaiting.poll();
            if (r == null) {
                return "no reservation waiting";
            }
            r.taken = true;
            mSessionId = r.sessionId;
            return "took receipt " + r.receiptNumber;
        }
        if (line.equals("accept")) {
            mRefusing = false;
            return "the relay accepts the session again";
        }
        if (mPhone == null) {
            return "no phone connected";
        }
        try {
            if (line.equals("drop")) {
                mRefusing = true;
                mPhone.close();
                mPhone = null;
                return "connection dropped; the relay refuses the session until accept";
            }
            OutputStream out = mPhone.getOutputStream();
            out.write(((line.equals("bye") ? "BYE" : "REQ " + line) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return "sent " + line;
        } catch (IOException e) {
            return "send failed: " + e;
        }
    }

    /** Serves each connection to the listener on a thread of its own. */
    private static void accept(ServerSocket listener, Consumer<Socket> serve) {
        while (true) {
            try {
                final Socket socket = listener.accept();
                daemon(() -> serve.accept(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void servePhone(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String hello = in.readLine();
            synchronized (this) {
                if (hello == null || mSessionId == null || mRefusing || !hello.equals("HELLO " + mSessionId)) {
                    mOut.println("relay: refused " + hello);
                    socket.close();
                    return;
                }
                mPhone = socket;
                socket.getOutputStream().write("OPEN\n".getBytes(StandardCharsets.UTF_8));
            }
            mOut.println("relay: phone connected");
            String line;
            while ((line = in.readLine()) != null) {
                if (socket != mPhone) {
                    break; // a newer connection of the phone took over
                }
                if (line.startsWith("ANS ")) {
                    mAnswers.add(line.substring(4));
                    mOut.println("phone: " + line.substring(4));
                } else if (line.equals("BYE")) {
                    mAnswers.add("bye");
                    mOut.println("phone: bye");
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
        synchronized (this) {
            if (mPhone == socket) {
                mPhone = null;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Web API

    private void handleWebApi(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        byte[] body = new byte[0];
        int status;
        synchronized (this) {
            if (!"POST".equals(exchange.getRequestMethod())
                    || exchange.getRequestHeaders().getFirst("X-Optimal-Remote-Protocol-Version") == null) {
                status = 400;
            } else if (path.equals("/client/reserve")) {
                if (exchange.getRequestHeaders().getFirst("X-Optimal-Remote-Galaxy-Code") == null
                        || exchange.getRequestHeaders().getFirst("X-Optimal-Remote-User-ID") == null) {
                    status = 400;
                } else {
                    Reservation r = new Reservation("session=" + token(), Integer.toString(mNextReceipt++), token());
                    mReservations.put(r.cookie, r);
                    mWaiting.add(r);
                    exchange.getResponseHeaders().add("Set-Cookie", r.cookie);
                    exchange.getResponseHeaders().add("X-Optimal-Remote-Receipt-Number", r.receiptNumber);
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
                    body = waitingPage().getBytes(StandardCharsets.UTF_8);
                    mOut.println("web api: reserved " + r.receiptNumber);
                    status = 200;
                }
            } else if (path.equals("/client/resolve")) {
                Reservation r = (cookie == null) ? null : mReservations.get(cookie);
                if (r == null) {
                    exchange.getResponseHeaders().add("X-Optimal-Remote-Error-Code", "3000");
                    status = 400;
                } else if (!r.taken) {
                    exchange.getResponseHeaders().add("X-Optimal-Remote-Error-Code", "3100");
                    status = 400;
                } else {
                    exchange.getResponseHeaders().add("X-Optimal-Remote-Address", HOST_NAME);
                    exchange.getResponseHeaders().add("X-Optimal-Remote-Port", Integer.toString(getRelayPort()));
                    exchange.getResponseHeaders().add("X-Optimal-Remote-Use-Relay", "true");
                    exchange.getResponseHeaders().add("X-Optimal-Remote-Relay-Session-Id", r.sessionId);
                    status = 200;
                }
            } else if (path.equals("/client/cancel")) {
                Reservation r = (cookie == null) ? null : mReservations.remove(cookie);
                mWaiting.remove(r);
                status = (r == null) ? 404 : 200;
                if (r != null) {
                    mOut.println("web api: canceled " + r.receiptNumber);
                }
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** @return true while the reservation with this receipt number is kept. */
    public synchronized boolean hasReservation(String receiptNumber) {
        for (Reservation r : mReservations.values()) {
            if (r.receiptNumber.equals(receiptNumber)) {
                return true;
            }
        }
        return false;
    }

    private String token() {
        byte[] bytes = new byte[12];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String waitingPage() {
        return "<html><body>Please wait for the operator.\n"
                + "<!-- DO NOT DELETE FOR ANDROID\n"
                + "phone_number=" + phoneNumber + "\n"
                + "display_business_hours=9:00-17:00 weekdays\n"
                + "speakerphone_default_checked=false\n"
                + "//-->\n"
                + "</body></html>\n";
    }

    // ---------------------------------------------------------------------------------------------
    // Proxy

    private void serveProxy(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            while (true) {
                String head = readHead(in);
                if (head == null) {
                    break;
                }
                String[] request = head.split("\r\n")[0].split(" ");
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        (PROXY_USER + ":" + PROXY_PASSWORD).getBytes(StandardCharsets.UTF_8));
                if (!request[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else if (!head.toLowerCase().contains("proxy-authorization: " + expected.toLowerCase())) {
                    out.write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                            + "Proxy-Authenticate: Basic realm=\"support center proxy\"\r\nContent-Length: 0\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    int port = Integer.parseInt(request[1].substring(request[1].lastIndexOf(':') + 1));
                    Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port);
                    out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    mTunnels.add(request[1]);
                    mOut.println("proxy: tunnel to " + request[1]);
                    daemon(() -> pipe(upstream, client));
                    pipe(client, upstream);
                    return;
                }
                out.flush();
            }
            client.close();
        } catch (IOException e) {
            // client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            head.append((char) c);
        }
        return head.toString();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
            // closed
        }
    }
}
