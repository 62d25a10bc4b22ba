/*
 * Stand-in for the ChatApp gateway server (s-connector / h-connector .chatapp.example) that
 * unnamed.ServerConnection talks to over a socket (mode 2) or HTTP POSTs to /dispatch (mode 1), and for the
 * resource host behind the JAD's ResourceURL (language list and files, emoticon packs).
 * The chat service itself is Chat.java. Listens on 127.0.0.1 only and logs every request and event to stdout.
 *
 *   java gateway.Gateway <socketPort[,port...]> <httpPort[,port...]> <wwwDir> [<resDir>]
 *
 * wwwDir holds the plain files served by GET (languages/1.2/matrix.php, emos/..., banners/...); a language file
 * languages/1.2/xx_YY.txt missing there is made from the app's built-in resDir/xx.txt. -Dgateway.paid=a,b marks
 * accounts paid (no ads); every other account is unpaid.
 * The app connects over TLS (ssl://, https://); on the same ports the test peers and resource GETs speak plain
 * text, told apart by the first byte. The server key is -Dgateway.keystore (PKCS12, password "gateway", default
 * target/gateway.p12), made with the JDK's keytool when missing; the app's JVM trusts it as its trust store.
 */
package gateway;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public final class Gateway {
    static int[] socketPorts, httpPorts;
    static File www, res;
    static SSLSocketFactory tls;

    static final class Conn {
        final Socket sock;
        final int port;
        volatile boolean busy, closed;
        Chat.Session session;

        Conn(Socket sock) { this.sock = sock; this.port = sock.getLocalPort(); }

        synchronized boolean send(String text) { return send(latin1(text)); }

        synchronized boolean send(byte[] data) {
            try {
                sock.getOutputStream().write(data);
                sock.getOutputStream().flush();
                return true;
            } catch (IOException e) {
                closed = true;
                return false;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java gateway.Gateway <socketPort[,port...]> <httpPort[,port...]> <wwwDir> [<resDir>]");
            System.exit(2);
        }
        socketPorts = ports(args[0]);
        httpPorts = ports(args[1]);
        www = new File(args[2]);
        res = args.length > 3 ? new File(args[3]) : null;
        for (String u : System.getProperty("gateway.paid", "").split(",")) if (!u.trim().isEmpty()) Chat.paid.add(Chat.key(u));
        tls = tls();
        for (int p : socketPorts) listen(p, false);
        for (int p : httpPorts) listen(p, true);
        while (true) {
            Thread.sleep(10000);
            Chat.reap();
        }
    }

    static int[] ports(String list) {
        String[] parts = list.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i].trim());
        return out;
    }

    static void listen(int port, boolean http) {
        final ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            System.out.println("gateway: cannot listen on " + port + ": " + e.getMessage());
            return;
        }
        System.out.println("gateway: " + (http ? "HTTP" : "socket") + " on 127.0.0.1:" + port);
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try {
                            int first = s.getInputStream().read();
                            if (first == -1) { s.close(); return; }
                            // a TLS record starts with 22 (handshake); the socket made from it is in server mode
                            Socket t = first == 22 ? tls.createSocket(s, new ByteArrayInputStream(new byte[] { 22 }), true) : s;
                            InputStream in = t != s ? t.getInputStream() : new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), s.getInputStream());
                            if (http) http(t, in); else socket(t, in);
                        } catch (IOException e) {
                            // connection lost
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static SSLSocketFactory tls() throws Exception {
        File store = new File(System.getProperty("gateway.keystore", "target/gateway.p12"));
        if (!store.exists()) {
            new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore", store.getPath(),
                    "-storetype", "PKCS12", "-storepass", "gateway", "-alias", "gateway", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=chatapp.example",
                    "-ext", "SAN=dns:h-connector.chatapp.example,dns:s-connector.chatapp.example,dns:localhost,ip:127.0.0.1").inheritIO().start().waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, "gateway".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "gateway".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getSocketFactory();
    }

    static void socket(Socket sock, InputStream raw) {
        Conn c = new Conn(sock);
        String tag = "[" + (sock instanceof SSLSocket ? "tls" : "socket") + ":" + c.port + "/" + sock.getPort() + "] ";
        System.out.println(tag + "connected");
        try {
            InputStream in = new BufferedInputStream(raw);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                if (b != '\n') { line.write(b); continue; }
                Map<String, String> q = parse(line.toString("ISO-8859-1"), ";");
                line.reset();
                if (q.isEmpty()) continue;
                System.out.println(tag + "<- " + show(q));
                c.busy = true;
                Chat.Reply r = Chat.handle(q, c, null);
                StringBuilder answer = new StringBuilder("#");
                for (Map.Entry<String, String> e : r.fields.entrySet()) answer.append(e.getKey()).append('=').append(enc(e.getValue())).append(';');
                System.out.println(tag + "-> " + answer + (r.data != null ? " + " + r.data.length + " bytes" : ""));
                synchronized (c) {
                    c.send(answer.append('\n').toString());
                    if (r.data != null) c.send(r.data);
                }
                c.busy = false;
                Chat.Session s = c.session;
                if (s != null) s.flush();
                for (String l : r.direct) { System.out.println(tag + "=> " + l); c.send(l + "\n"); }
            }
        } catch (IOException e) {
            // connection lost
        }
        c.closed = true;
        synchronized (Chat.LOCK) {
            if (c.session != null) c.session.lastSeen = System.currentTimeMillis();
        }
        System.out.println(tag + "closed");
        try { sock.close(); } catch (IOException e) { }
    }

    static void http(Socket sock, InputStream raw) {
        String tag = "[" + (sock instanceof SSLSocket ? "https" : "http") + ":" + sock.getLocalPort() + "] ";
        try {
            InputStream in = new BufferedInputStream(raw);
            String[] start = readLine(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = readLine(in)).isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
            }
            byte[] body = readBody(in, h);
            String path = start.length > 1 ? start[1] : "/";
            if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
            OutputStream out = sock.getOutputStream();
            if (!start[0].equals("POST") || !path.endsWith("/dispatch")) {
                resource(out, start[0], path, tag);
                return;
            }
            Map<String, String> q = parse(new String(body, "ISO-8859-1"), "&");
            String cookie = h.get("cookie");
            if (cookie != null && cookie.indexOf("SID=") >= 0) cookie = cookie.substring(cookie.indexOf("SID=")).split(";")[0].trim();
            System.out.println(tag + "<- " + show(q) + (cookie != null ? " [" + cookie + "]" : ""));
            Chat.Reply r = Chat.handle(q, null, cookie);
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nCache-Control: no-cache\r\nConnection: close\r\n");
            if (!r.none) for (Map.Entry<String, String> e : r.fields.entrySet())
                head.append(e.getKey().equals("set-cookie") ? "Set-Cookie" : e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            byte[] data = r.data;
            if (data == null) {
                StringBuilder b = new StringBuilder();
                if (r.session != null && !r.quiet && !r.none) {
                    long wait = "poll".equals(q.get("e_action")) ? Math.min(5000, Math.max(0, Chat.num(q.get("e_timeout")))) : 0;
                    b.append(r.session.after(q.get("e_time") != null ? Chat.num(q.get("e_time")) : 0, wait));
                }
                for (String l : r.direct) b.append(l).append('\n');
                data = latin1(b.toString());
            }
            head.append("Content-Length: ").append(data.length).append("\r\n\r\n");
            System.out.println(tag + "-> " + (r.none ? "(no e_result)" : r.fields) + (data.length > 0 ? " + " + data.length + " bytes"
                + (r.data == null ? ":\n" + new String(data, "ISO-8859-1").trim() : "") : ""));
            out.write(latin1(head.toString()));
            out.write(data);
            out.flush();
        } catch (IOException e) {
            System.out.println(tag + e);
        } finally {
            try { sock.close(); } catch (IOException e) { }
        }
    }

    static void resource(OutputStream out, String method, String path, String tag) throws IOException {
        byte[] data = wwwFile(path);
        if (data == null && res != null && path.matches("/languages/1\\.2/[a-z][a-z]_[A-Z][A-Z]\\.txt")) {
            File f = new File(res, path.substring(15, 17) + ".txt");
            if (f.isFile()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(latin1("**start**\n"));
                b.write(Files.readAllBytes(f.toPath()));
                data = b.toByteArray();
            }
        }
        System.out.println(tag + method + " " + path + " -> " + (data == null ? "404" : data.length + " bytes"));
        String head = data == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
            : "HTTP/1.1 200 OK\r\nContent-Type: " + (path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html"
            : path.endsWith(".eep") ? "application/octet-stream" : "text/plain; charset=UTF-8") + "\r\nContent-Length: " + data.length + "\r\n";
        out.write(latin1(head + "Connection: close\r\n\r\n"));
        if (data != null && !method.equals("HEAD")) out.write(data);
        out.flush();
    }

    static byte[] wwwFile(String path) {
        File f = new File(www, path);
        try {
            return path.contains("..") || !f.isFile() ? null : Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    static String resourceBase() {
        return "http://127.0.0.1" + (httpPorts[0] == 80 ? "" : ":" + httpPorts[0]);
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) throw new EOFException();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = h.get("content-length") != null ? Integer.parseInt(h.get("content-length")) : 0;
        for (int i = 0, c; i < n && (c = in.read()) != -1; i++) b.write(c);
        return b.toByteArray();
    }

    // the pairs of a request: "k=v;k=v;" (socket) or "k=v&k=v" (HTTP body)
    static Map<String, String> parse(String text, String separator) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String part : text.split(separator)) {
            int i = part.indexOf('=');
            if (i > 0) q.put(part.substring(0, i).trim(), dec(part.substring(i + 1)));
        }
        return q;
    }

    static String show(Map<String, String> q) {
        StringBuilder b = new StringBuilder(String.valueOf(q.get("e_action")));
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equals("e_action")) continue;
            String v = e.getKey().equals("e_password") ? "***" : e.getValue();
            b.append(' ').append(e.getKey()).append('=').append(v.length() > 60 ? v.substring(0, 60) + "...(" + v.length() + ")" : v);
        }
        return b.toString();
    }

    // cmd:time:f2:f3:k=v;...; with f3 and values encoded; empty values first, as the client's parser drops a last empty one
    static String eventLine(int cmd, long time, String f2, String f3, String[] kv) {
        StringBuilder b = new StringBuilder().append(cmd).append(':').append(time).append(':').append(f2).append(':')
            .append(enc(f3)).append(':');
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < kv.length; i += 2) {
                String v = kv[i + 1] == null ? "" : kv[i + 1];
                if (v.isEmpty() == (pass == 0)) b.append(kv[i]).append('=').append(enc(v)).append(';');
            }
        return b.toString();
    }

    // as ServerConnection.encodeUrl: each char as 1-3 UTF-8 bytes, %XX
    static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "-_.!~*'()".indexOf(c) >= 0) b.append(c);
            else if (c == ' ') b.append('+');
            else if (c < 0x80) hex(b, c);
            else if (c < 0x800) { hex(b, 0xC0 | c >> 6); hex(b, 0x80 | c & 63); }
            else { hex(b, 0xE0 | c >> 12); hex(b, 0x80 | c >> 6 & 63); hex(b, 0x80 | c & 63); }
        }
        return b.toString();
    }

    static void hex(StringBuilder b, int v) {
        b.append('%').append("0123456789ABCDEF".charAt(v >> 4 & 15)).append("0123456789ABCDEF".charAt(v & 15));
    }

    // %XX and raw bytes reassembled as UTF-8, surrogates sent as 3-byte sequences allowed
    static String dec(String s) {
        StringBuilder b = new StringBuilder();
        int code = 0, left = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = s.charAt(i);
            if (v == '+') v = ' ';
            else if (v == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                v = Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            }
            if ((v & 0xC0) == 0x80 && left > 0) {
                code = code << 6 | v & 63;
                if (--left == 0) b.appendCodePoint(code);
            } else if (v < 0x80) { b.append((char) v); left = 0; }
            else if ((v & 0xE0) == 0xC0) { code = v & 31; left = 1; }
            else if ((v & 0xF0) == 0xE0) { code = v & 15; left = 2; }
            else { code = v & 7; left = 3; }
        }
        return b.toString();
    }

    static byte[] latin1(String s) {
        try { return s.getBytes("ISO-8859-1"); } catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }
}
