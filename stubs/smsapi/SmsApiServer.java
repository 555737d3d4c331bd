/*
 * Stand-in for the SMS service's HTTP API (/api/index.php), which can't be had here: a small server on
 * 127.0.0.1 whose state is seeded from seed.json beside it. It answers each action from that state and
 * the request, in the shapes the app parses. Run on its own:
 *   mvn -q compile exec:java -Dexec.mainClass=smsapi.SmsApiServer
 */
package smsapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SmsApiServer {

    private static class Account {
        String username;
        String password;
        double balance;
        double textPrice;
        double callPrice;
        JsonArray groups;
        JsonArray numbers;
        JsonArray audios;
        JsonArray payments;
        JsonArray history;
        JsonArray scheduled;
    }

    private static class Seed {
        List<Account> accounts;
    }

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;
    /** The request lines it has served (method and URL), as a web server's access log keeps them. */
    private final List<String> accessLog = new ArrayList<>();

    public SmsApiServer(int port) throws IOException {
        try (InputStream in = SmsApiServer.class.getResourceAsStream("seed.json")) {
            Seed seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            for (Account account : seed.accounts) {
                accounts.put(account.username, account);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/index.php", this::handle);
    }

    public static void main(String[] args) throws IOException {
        SmsApiServer api = new SmsApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        api.start();
        System.out.println("SMS API stand-in on " + api.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> accessLog() {
        return new ArrayList<>(accessLog);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/index.php";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        synchronized (this) {
            accessLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                answer = send(readMultipart(exchange));
            } else {
                answer = query(readQuery(readBody(exchange)));
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Account login(Map<String, String> params) {
        Account account = accounts.get(params.get("username"));
        return account != null && account.password.equals(params.get("password")) ? account : null;
    }

    private String query(Map<String, String> params) {
        String action = params.get("action");
        Account account = login(params);
        if (account == null) {
            return "balance".equals(action) ? "210"
                    : error("210", "The login details you provided are incorrect.");
        }
        if (action == null) {
            return error("112", "No action was given.");
        }
        switch (action) {
            case "balance":
                JsonObject balance = new JsonObject();
                balance.addProperty("balance", money(account.balance));
                return gson.toJson(balance);
            case "groups":
                return gson.toJson(account.groups);
            case "numbers":
                return gson.toJson(account.numbers);
            case "audios":
                return gson.toJson(account.audios);
            case "payments":
                return gson.toJson(account.payments);
            case "history":
                return gson.toJson(account.history);
            case "scheduled":
                return gson.toJson(account.scheduled);
            case "reports":
                return gson.toJson(reports(account));
            default:
                return error("112", "Unknown action: " + action);
        }
    }

    /** One row a recipient of each sent or scheduled message, newest first. */
    private JsonArray reports(Account account) {
        JsonArray rows = new JsonArray();
        List<JsonElement> messages = new ArrayList<>(account.scheduled.asList());
        messages.addAll(account.history.asList());
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            JsonArray recipients = message.getAsJsonArray("recipients");
            for (JsonElement recipient : recipients) {
                JsonObject row = message.deepCopy();
                row.remove("recipients");
                row.addProperty("price", money(Double.parseDouble(message.get("price").getAsString()) / recipients.size()));
                row.add("mobile", recipient.getAsJsonObject().get("mobile"));
                row.add("status", recipient.getAsJsonObject().get("status"));
                rows.add(row);
            }
        }
        return rows;
    }

    private String send(Map<String, String> params) {
        Account account = login(params);
        if (account == null) {
            return "210";
        }
        List<String> mobiles = recipients(account, params);
        if (mobiles.isEmpty()) {
            return "211";
        }
        String message = params.getOrDefault("message", "");
        String type = params.get("type");
        if (message.isEmpty() || ("call".equals(type) && find(account.audios, message) == null)) {
            return "213";
        }

        double unitPrice = type == null ? account.textPrice : account.callPrice;
        double price = mobiles.size() * pages(message) * unitPrice;
        if (price > account.balance) {
            return "312";
        }
        account.balance -= price;

        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String schedule = params.get("schedule");
        JsonObject entry = new JsonObject();
        entry.addProperty("date", now);
        entry.addProperty("message", message);
        entry.addProperty("class", type == null ? "text" : type);
        entry.addProperty("sender", params.get("sender"));
        entry.addProperty("send_date", schedule == null ? now : schedule);
        entry.addProperty("price", money(price));
        entry.addProperty("length", String.valueOf(message.length()));
        JsonArray recipients = new JsonArray();
        for (String mobile : mobiles) {
            JsonObject recipient = new JsonObject();
            recipient.addProperty("mobile", mobile);
            recipient.addProperty("status", schedule == null ? "SENT" : "SCHEDULED");
            recipients.add(recipient);
        }
        entry.add("recipients", recipients);
        (schedule == null ? account.history : account.scheduled).asList().add(0, entry);

        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.addProperty("price", money(price));
        answer.addProperty("count", String.valueOf(mobiles.size()));
        return gson.toJson(answer);
    }

    /** The numbers typed (comma separated), or those of the group or saved numbers named by id. */
    private List<String> recipients(Account account, Map<String, String> params) {
        List<String> mobiles = new ArrayList<>();
        if (params.containsKey("mobiles")) {
            for (String mobile : params.get("mobiles").split(",")) {
                if (!mobile.trim().isEmpty()) {
                    mobiles.add(mobile.trim());
                }
            }
        } else {
            JsonObject list = params.containsKey("groups") ? find(account.groups, params.get("groups"))
                    : find(account.numbers, params.get("numbers"));
            if (list != null) {
                list.getAsJsonArray("mobiles").forEach(mobile -> mobiles.add(mobile.getAsString()));
            }
        }
        return mobiles;
    }

    /** The pages of a message, counted as the app counts them. */
    private static int pages(String message) {
        int length = message.length();
        return length <= 160 ? 1 : length <= 306 ? 2 : (int) Math.ceil(length / 153.0);
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private String error(String errno, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errno", errno);
        answer.addProperty("error", error);
        return gson.toJson(answer);
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static Map<String, String> readQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The fields of a multipart/form-data body. */
    private static Map<String, String> readMultipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> params = new HashMap<>();
        for (String part : readBody(exchange).split(boundary)) {
            int nameAt = part.indexOf("name=\"");
            int bodyAt = part.indexOf("\r\n\r\n");
            if (nameAt >= 0 && bodyAt > nameAt) {
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                params.put(name, part.substring(bodyAt + 4, part.length() - 2));
            }
        }
        return params;
    }
}
