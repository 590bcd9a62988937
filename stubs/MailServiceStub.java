/*
 * STAND-IN, not the real service: a small HTTP server on this machine in place of the mail
 * service at mobile-mail.example, which registers phones by SMS and logs into its users' other
 * mail servers. The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 * It registers numbers made of digits and prints the SMS it would send, checks the mailbox login,
 * keeps mail addressed to its own users until they fetch it, prints other mail as sent out, and
 * answers the external-account test from the address and password it is given.
 * Usage: java MailServiceStub <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MailServiceStub {
    static final String DOMAIN = "mail-domain.example";
    /** Mails in one sync reply; more waiting are announced with MO. */
    static final int MAILS_PER_REPLY = 3;

    private final Map<String, String> hashes = new HashMap<>();         // login -> hash
    private final Map<String, List<String>> mailboxes = new HashMap<>(); // login -> waiting mails
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("mail service stand-in listening on 127.0.0.1:" + args[0]);
    }

    static HttpServer start(int port) throws IOException {
        MailServiceStub stub = new MailServiceStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String reply;
        if (path.equals("/smsc/netip.php")) {
            reply = connectionTest(params(TextUtil.urlDecode(bytes(query))));
        } else if (path.equals("/smsc/oo_uk_link.php")) {
            reply = register(params(TextUtil.urlDecode(bytes(query))));
        } else if (path.equals("/1pt")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String text;
            if (!"POST".equals(exchange.getRequestMethod())) {
                text = TextUtil.urlDecode(bytes(query));
            } else if ("application/octet-stream".equals(type)) {
                text = new HuffmanCodec().decode(body); // decoded and URL-unescaped
            } else {
                text = TextUtil.urlDecode(body);
            }
            reply = text.equals("length error") || text.equals("stream error") ? "ER" + text : sync(params(text));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** OK;cc;mm; with the country from the locale's region and the network code the phone sent. */
    private String connectionTest(Map<String, String> p) {
        return "OK;" + country(p) + ";" + (p.getOrDefault("mno", "").length() == 2 ? p.get("mno") : "00") + ";";
    }

    private String register(Map<String, String> p) {
        String msisdn = p.getOrDefault("msisdn", "");
        if (!msisdn.matches("[0-9]+")) return "NW";
        String login = "mobile" + msisdn;
        String code = String.format("%04d", random.nextInt(10000));
        String hash = code + String.format("%04x", random.nextInt(0x10000));
        hashes.put(login, hash);
        System.out.println("SMS: activation code " + code + " for " + msisdn);
        return "OK;" + hash + ";" + login + ";OK;" + country(p) + ";" + msisdn.substring(0, Math.min(3, msisdn.length())) + ";";
    }

    private static String country(Map<String, String> p) {
        String lc = p.getOrDefault("lc", "");
        return lc.length() == 5 ? lc.substring(3).toUpperCase() : "ZZ";
    }

    private String sync(Map<String, String> p) {
        String user = p.getOrDefault("1", "");
        String login = user.length() > 1 ? user.substring(1) : "";
        if (!user.startsWith("u") || !p.getOrDefault("2", "").equals(hashes.get(login))) return "NO";
        if ("1".equals(p.get("t"))) return accountTest(p);

        // The reply carries the mail that was waiting before this request.
        List<String> waiting = mailboxes.getOrDefault(login, new ArrayList<>());
        StringBuilder reply = new StringBuilder("OK");
        if (waiting.size() > MAILS_PER_REPLY) reply.append("MO");
        for (int i = 0; i < MAILS_PER_REPLY && !waiting.isEmpty(); i++) reply.append(waiting.remove(0));

        String from = login + "@" + DOMAIN;
        String body = p.getOrDefault("m", "");
        for (String to : p.getOrDefault("e", "").split(",")) {
            to = to.trim();
            String local = to.endsWith("@" + DOMAIN) ? to.substring(0, to.length() - DOMAIN.length() - 1) : "";
            if (hashes.containsKey(local)) {
                String subject = body.length() > 20 ? body.substring(0, 20) + "..." : body;
                mailboxes.computeIfAbsent(local, k -> new ArrayList<>()).add("F[" + escape(from) + "]D["
                        + escape(p.getOrDefault("5", "")) + "]S[" + escape(subject) + "]M[" + escape(body) + "]ME");
            } else if (!to.isEmpty()) {
                System.out.println("sent out: from " + p.getOrDefault("mn", "") + " <" + from + "> to " + to + ": " + body);
            }
        }

        return reply.toString();
    }

    /** IN without an @, AU without a password, else PO with settings drawn from the address. */
    private static String accountTest(Map<String, String> p) {
        String address = p.getOrDefault("me", "");
        String password = p.getOrDefault("p", "");
        if (address.indexOf('@') < 0) return "IN";
        if (password.isEmpty()) return "AU";
        return "PO1{" + escape(address) + "}2{" + escape(password) + "}3{pop."
                + escape(address.substring(address.indexOf('@') + 1)) + "}4{" + escape(address)
                + "}5{" + p.getOrDefault("4", "20") + "}6{}";
    }

    /** Splits key=value pairs at & and the first =; a + stands for a space, as urlEncode writes it. */
    private static Map<String, String> params(String text) {
        Map<String, String> p = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1).replace('+', ' '));
        }
        return p;
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
    }

    /** URL escape that the client's urlDecode reads back: a space as %20, since it keeps +. */
    private static String escape(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
