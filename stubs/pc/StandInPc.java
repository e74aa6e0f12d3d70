// Stand-in for the PhoneDesk PC program, which these machines don't have. It is not the PC program:
// a plain TLS server that pairs with the phone as net/PcConnection.kt expects, prints every line the
// phone sends and sends the phone each JSON line typed on standard input. Tests use the same class
// in-process. Run: java stubs/pc/StandInPc.java [port]   (port 47321 when left out)
package stubs.pc;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StandInPc implements Closeable {
    public static final int DISCOVERY_PORT = 47320;
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String pcId = "pc-" + HexFormat.of().toHexDigits(RANDOM.nextInt());
    public final String pcName = "Stand-in PC";
    public final String code = String.format("%06d", RANDOM.nextInt(1_000_000));
    /** SHA-256 of the certificate, hex: what the pairing link pins. */
    public final String fingerprint;
    public boolean verbose;

    private final SSLContext tls;
    private final DatagramSocket discovery;
    private final Set<String> deviceKeys = ConcurrentHashMap.newKeySet();
    private final List<String> inbox = new ArrayList<>();
    private volatile SSLServerSocket server;
    private volatile Writer phone;
    private volatile Socket phoneSocket;

    public StandInPc() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/pc/pc.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        fingerprint = HexFormat.of().withUpperCase().formatHex(
            MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("pc").getEncoded()));
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
        daemon(this::answerDiscovery);
    }

    /** Listens on [port] (0 for any), closing the previous listener: a PC that moved keeps its keys. */
    public synchronized int listen(int port) throws IOException {
        if (server != null) server.close();
        if (phoneSocket != null) phoneSocket.close();
        SSLServerSocket socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = socket;
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket accepted = socket.accept();
                    daemon(() -> serve(accepted));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return socket.getLocalPort();
    }

    public String link() {
        return "mhsphonedesk://pair?id=" + pcId + "&n=" + pcName.replace(" ", "%20") + "&h=127.0.0.1&p="
            + server.getLocalPort() + "&fp=" + fingerprint + "&c=" + code;
    }

    /** Makes every device key issued so far unknown, as a PC that dropped this phone. */
    public void forgetDevices() {
        deviceKeys.clear();
    }

    /** Sends one JSON line to the connected phone; false when none is connected. */
    public boolean send(String json) {
        Writer out = phone;
        if (out == null) return false;
        try {
            synchronized (out) {
                out.write(json + "\n");
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Takes the first line received of the given type, waiting up to [millis]; null if none came. */
    public synchronized String take(String type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String mark = "\"type\":\"" + type + "\"";
        while (true) {
            for (int i = 0; i < inbox.size(); i++) {
                if (inbox.get(i).contains(mark)) return inbox.remove(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String hello = in.readLine();
            if (hello == null) return;
            received(hello);
            String reply;
            String key = field(hello, "deviceKey");
            if (code.equals(field(hello, "pairCode"))) {
                String issued = HexFormat.of().formatHex(RANDOM.generateSeed(16));
                deviceKeys.add(issued);
                reply = welcome() + ",\"deviceKey\":\"" + issued + "\"}";
            } else if (key != null && deviceKeys.contains(key)) {
                reply = welcome() + "}";
            } else {
                reply = "{\"type\":\"error\",\"message\":\"This PC doesn't know this phone. Pair again.\"}";
            }
            out.write(reply + "\n");
            out.flush();
            if (reply.contains("\"error\"")) return;
            phone = out;
            phoneSocket = socket;
            for (String line; (line = in.readLine()) != null; ) received(line);
        } catch (IOException e) {
            if (verbose) System.out.println("phone left: " + e.getMessage());
        }
    }

    private String welcome() {
        return "{\"type\":\"welcome\",\"pcId\":\"" + pcId + "\",\"pcName\":\"" + pcName + "\"";
    }

    private synchronized void received(String line) {
        if (verbose) System.out.println("phone: " + line);
        inbox.add(line);
        notifyAll();
    }

    /** Answers "MHSPD-DISCOVER <pcId>" with "MHSPD-HERE <pcId> <port>". */
    private void answerDiscovery() {
        byte[] buffer = new byte[256];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                discovery.receive(query);
                String text = new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8).trim();
                if (!text.equals("MHSPD-DISCOVER " + pcId) || server == null) continue;
                byte[] answer = ("MHSPD-HERE " + pcId + " " + server.getLocalPort()).getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "stand-in-pc");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        discovery.close();
        if (server != null) server.close();
    }

    public static void main(String[] args) throws Exception {
        StandInPc pc = new StandInPc();
        pc.verbose = true;
        pc.listen(args.length > 0 ? Integer.parseInt(args[0]) : 47321);
        System.out.println("Pairing link: " + pc.link());
        System.out.println("Type a JSON line to send it to the phone, e.g. {\"type\":\"sms.sync\"}");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            if (!line.isBlank() && !pc.send(line.trim())) System.out.println("No phone is connected.");
        }
    }
}
