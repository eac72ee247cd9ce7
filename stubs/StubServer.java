/*
 * Stand-in for the services the app talks to, which can't be had on this machine: the shop's own
 * server (login, register, receipt under /api/) and the tax office's merchant lookup
 * (/rest/merchant/info). One JDK HTTP server on this machine answers all four:
 *  - register: keeps the registered shops (in memory), gives a new shop a password and prints it
 *    here (the real service mails it);
 *  - merchant lookup (GET only): reads the made-up taxpayers in stubs/merchants.csv;
 *  - login: a sign-in stand-in; it decrypts the request and, for a known shop with its right
 *    password, answers a service period that is already over, never a live one;
 *  - receipt: checks the token and answers a new unique ДДТД, a lottery number for citizen bills
 *    and QR data built from the receipt.
 * The app reaches /api/ through its appinfo_geturl_server setting and the lookup's fixed host
 * through the JVM's http.proxyHost / http.proxyPort pointed at this server.
 *
 * Start: java stubs/StubServer.java [port]   (default 8380)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    /** The key and IV that the app's CipherHelper encrypts with. */
    private static final String KEY = "mspdtEbarimtKey1";
    private static final String IV = "mspdtEbarimtIv01";
    private static final String LOTTERY_LETTERS = "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЭЮЯ";

    /** A registered shop: the register form's fields and the password given to it. */
    public static class Shop {
        public final Map<String, String> fields;
        public final String password;

        Shop(Map<String, String> fields, String password) {
            this.fields = fields;
            this.password = password;
        }
    }

    private final HttpServer server;
    private final Map<String, String[]> merchants = new HashMap<>();
    private final Map<String, Shop> shops = new LinkedHashMap<>();
    private final AtomicLong receiptCount = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    public StubServer(int port, Path merchantFile) throws IOException {
        for (String line : Files.readAllLines(merchantFile, StandardCharsets.UTF_8)) {
            String[] cols = line.split(",");
            if (!line.startsWith("#") && cols.length == 4) {
                merchants.put(cols[0].trim(), new String[]{cols[1].trim(), cols[2].trim(), cols[3].trim()});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/login", exchange -> reply(exchange, login(form(exchange))));
        server.createContext("/api/register", exchange -> reply(exchange, register(form(exchange))));
        server.createContext("/api/receipt", exchange -> reply(exchange, receipt(form(exchange))));
        server.createContext("/rest/merchant/info", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                reply(exchange, lookup(exchange));
            } else {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Shop shop(String email) {
        return shops.get(email);
    }

    /** Registers a shop: 1 done, 2 e-mail taken, 3 TTD taken, 0 a field missing. */
    public synchronized String register(Map<String, String> form) {
        for (String field : new String[]{"email", "name", "custname", "ttd", "custphone", "catcode", "istax", "city_tax"}) {
            if (form.getOrDefault(field, "").isEmpty()) {
                return "0";
            }
        }
        if (shops.containsKey(form.get("email"))) {
            return "2";
        }
        for (Shop shop : shops.values()) {
            if (shop.fields.get("ttd").equals(form.get("ttd"))) {
                return "3";
            }
        }
        String password = String.format("%06d", random.nextInt(1000000));
        shops.put(form.get("email"), new Shop(new HashMap<>(form), password));
        System.out.println("registered " + form.get("email") + ", password " + password);
        return "1";
    }

    /** senddata = encrypted "password,username,yyyy-MM-dd,versionCode". */
    synchronized String login(Map<String, String> form) {
        String[] data;
        try {
            data = decrypt(form.get("senddata")).split(",");
        } catch (IllegalStateException e) {
            data = new String[0];
        }
        if (data.length < 4) {
            return "{\"success\":0,\"message\":\"Хүсэлт буруу байна.\"}";
        }
        String username = data[data.length - 3];
        String password = String.join(",", java.util.Arrays.copyOf(data, data.length - 3));
        Shop shop = shops.get(username);
        if (shop == null) {
            return "{\"success\":0,\"message\":\"" + json("Бүртгэлгүй хэрэглэгч байна.") + "\"}";
        }
        if (!shop.password.equals(password)) {
            return "{\"success\":0,\"message\":\"" + json("Нууц үг буруу байна.") + "\"}";
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        String today = day.format(calendar.getTime());
        calendar.add(Calendar.DATE, -1);
        String end = day.format(calendar.getTime());
        calendar.add(Calendar.YEAR, -1);
        String start = day.format(calendar.getTime());
        Map<String, String> f = shop.fields;
        return "{\"success\":1,\"cp\":\"" + json(f.get("custphone")) + "\",\"cn\":\"" + json(f.get("name"))
                + "\",\"tn\":\"" + json(f.get("custname")) + "\",\"tno\":\"" + json(f.get("ttd"))
                + "\",\"pi\":\"0\",\"ds\":\"" + start + "\",\"de\":\"" + end
                + "\",\"cs\":\"" + json("Үйлчилгээний хугацаа " + end + "-нд дууссан.")
                + "\",\"csu\":\"" + json("Үйлчилгээний хугацаа " + end + " хүртэл.")
                + "\",\"csb\":\"" + json("Таны үйлчилгээний хугацаа " + end + "-нд дууссан байна. Сунгуулна уу.")
                + "\",\"prca\":\"" + json(f.get("catcode")) + "\",\"taca\":\"" + f.get("city_tax")
                + "\",\"tano\":\"" + f.get("istax") + "\",\"msg_type\":1,\"currentdate\":\"" + today + "\"}";
    }

    /** senddatas = JSON docnum, docdate, token, setamount, citytax, ttd, billtype, vat, imei. */
    synchronized String receipt(Map<String, String> form) {
        Map<String, String> sale = parseJson(form.getOrDefault("senddatas", "{}"));
        String refused = "{\"mgs\":0,\"dtd\":\"\",\"qrcode\":\"\",\"lot\":\"\"}";
        double amount;
        try {
            amount = Double.parseDouble(sale.getOrDefault("setamount", "0"));
        } catch (NumberFormatException e) {
            return refused;
        }
        if (amount <= 0 || !tokenValid(sale.getOrDefault("token", ""))) {
            return refused;
        }
        String billType = sale.getOrDefault("billtype", "");
        if (billType.equals("3") && !merchants.containsKey(sale.getOrDefault("ttd", ""))) {
            return refused;
        }
        String docDate = sale.getOrDefault("docdate", "");
        String dtd = docDate.replace("-", "") + String.format("%016d%09d", System.currentTimeMillis(),
                receiptCount.incrementAndGet());
        String lottery = "";
        if (billType.equals("1")) {
            lottery = "" + LOTTERY_LETTERS.charAt(random.nextInt(LOTTERY_LETTERS.length()))
                    + LOTTERY_LETTERS.charAt(random.nextInt(LOTTERY_LETTERS.length()))
                    + String.format(" %08d", random.nextInt(100000000));
        }
        String qrData = dtd + ":" + sale.getOrDefault("ttd", "") + ":" + docDate + ":" + sale.get("setamount")
                + ":" + sale.getOrDefault("vat", "0") + ":" + sale.getOrDefault("citytax", "0");
        return "{\"mgs\":1,\"dtd\":\"" + dtd + "\",\"qrcode\":\"" + qrData + "\",\"lot\":\"" + json(lottery) + "\"}";
    }

    /** token = encrypted "SHA-1 of the password,username,yyyy-MM-dd". */
    private boolean tokenValid(String token) {
        String[] data;
        try {
            data = decrypt(token).split(",");
        } catch (IllegalStateException e) {
            return false;
        }
        if (data.length != 3 || !shops.containsKey(data[1])) {
            return false;
        }
        return sha1(shops.get(data[1]).password).equals(data[0]);
    }

    private String lookup(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        String regno = "";
        if (query != null && query.startsWith("regno=")) {
            regno = URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8);
        }
        String[] merchant = merchants.get(regno);
        if (merchant == null) {
            return "{\"name\":\"\",\"vatpayer\":false,\"citypayer\":false}";
        }
        return "{\"name\":\"" + json(merchant[0]) + "\",\"vatpayer\":" + merchant[1] + ",\"citypayer\":" + merchant[2]
                + "}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The flat JSON object that the app's JSONObject writes: string and number values. */
    static Map<String, String> parseJson(String text) {
        Map<String, String> values = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? unescape(m.group(2)) : m.group(3);
            values.put(m.group(1), value);
        }
        return values;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                if (next == 'u' && i + 4 < s.length()) {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("cannot decrypt", e);
        }
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8380;
        StubServer stub = new StubServer(port, Paths.get("stubs", "merchants.csv"));
        System.out.println("stub server on 127.0.0.1:" + stub.port() + " (Ctrl-C to stop)");
    }
}
