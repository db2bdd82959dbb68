/*
 * Stand-in for the company's server (the BBD back office), which can't be had here. A small HTTP
 * server on the JDK's com.sun.net.httpserver and Gson that answers every URL the app calls,
 * computing each answer from one JSON data file (stubs/server/data.json). It is not part of the
 * app: Maven compiles stubs/server as a test source root. Start it with the README command, or
 * from a test with BbdServer.start(port, dataFile) and stop().
 *
 * Dates in the data file are written as if today were its "anchorDate"; at load every date is
 * moved by whole days so that anchorDate becomes today (the newest records fall on today).
 * User types: 1 admin, 2 manager, 3 finance, 4 supervisor, 5 agent, 6 delivery user.
 */
package bbdserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class BbdServer {

    static final int ADMIN = 1, MANAGER = 2, FINANCE = 3, SUPERVISOR = 4, AGENT = 5, DELIVERY = 6;
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    //VARIABLES.
    private final JsonObject db;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String photoUrl;
    private final Map<Integer, JsonObject> users = new HashMap<>();
    private final Map<Integer, JsonObject> clients = new HashMap<>();
    private final Map<Integer, JsonObject> machines = new HashMap<>();
    private final Map<Integer, Double> debtOfInvoice = new HashMap<>();
    private final Set<String> photoNames = new HashSet<>();

    /** An error answer: the HTTP status and an Albanian message (status 200 for wrapped answers). */
    private static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private BbdServer(int port, String dataFile) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            db = new JsonParser().parse(reader).getAsJsonObject();
        }
        shiftDates(db, ChronoUnit.DAYS.between(LocalDate.parse(s(db, "anchorDate")), LocalDate.now()));
        photoUrl = "http://localhost:" + port + "/photos/";
        prepare();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static BbdServer start(int port, String dataFile) {
        try {
            return new BbdServer(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/data.json";
        start(port, dataFile);
        System.out.println("BBD server stand-in on http://localhost:" + port + " (data " + dataFile + ")");
    }

    // ---------------------------------------------------------------- loading

    private static void shiftDates(JsonElement e, long days) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (isDate(entry.getValue())) entry.setValue(shifted(entry.getValue(), days));
                else shiftDates(entry.getValue(), days);
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int k = 0; k < a.size(); k++) {
                if (isDate(a.get(k))) a.set(k, shifted(a.get(k), days));
                else shiftDates(a.get(k), days);
            }
        }
    }

    private static boolean isDate(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && DATE_TIME.matcher(e.getAsString()).matches();
    }

    private static JsonPrimitive shifted(JsonElement e, long days) {
        return new JsonPrimitive(LocalDateTime.parse(e.getAsString(), FORMAT).plusDays(days).format(FORMAT));
    }

    /** Fills the fields the data file leaves to be derived (ids of parents, names, sums, statuses). */
    private void prepare() {
        for (JsonObject u : table("users")) users.put(id(active(u)), u);
        for (JsonObject c : table("cities")) children(c, "streets", "cityId");
        for (JsonObject b : table("business_types")) children(active(b), "industry_types", "businessTypeId");
        for (JsonObject c : table("categories")) {
            for (JsonObject t : children(active(c), "product_types", "categoryId")) children(t, "products", "productTypeId");
        }
        for (JsonObject t : table("express_types")) {
            for (JsonObject m : children(t, "express_machines", "expressTypeId")) machines.put(id(m), m);
        }
        for (JsonObject c : table("clients")) {
            clients.put(id(c), c);
            c.addProperty("idOnline", id(c));
            c.addProperty("uuid", uuid("client", id(c)));
            for (JsonObject city : table("cities")) if (id(city) == i(c, "cityId")) c.addProperty("city", s(city, "name"));
            active(c).addProperty("isSync", true);
            c.addProperty("visited", false);
        }
        for (JsonObject v : table("invoices")) {
            synced(v, "invoice");
            double value = 0, paid = 0;
            for (JsonObject d : children(v, "details", "invoiceId")) {
                d.addProperty("total", round(d(d, "productPrice") * d(d, "amount") * (1 - d(d, "discount") / 100)));
                value += d(d, "total");
            }
            for (JsonObject p : children(v, "payments", "invoiceId")) {
                def(p, "userId", new JsonPrimitive(i(v, "userId")));
                p.addProperty("userFullname", fullName(users.get(i(p, "userId"))));
                def(p, "paymentMethod", v.get("paymentMethod"));
                def(p, "date", v.get("date"));
                paid += d(p, "amount");
            }
            int statusId = paid <= 0 ? 11 : paid + 0.005 >= value ? 6 : 10;
            v.addProperty("value", round(value));
            v.addProperty("statusId", statusId);
            v.addProperty("status", status(statusId));
            v.addProperty("invoiceNo", "BBD-" + id(v));
            v.addProperty("sortDate", s(v, "date"));
            v.addProperty("delivered", i(v, "deliveryStatusId") == 8);
            for (JsonObject delivery : children(v, "deliveries", "invoiceId")) {
                delivery.addProperty("userId", i(v, "userId"));
                delivery.addProperty("statusId", i(v, "deliveryStatusId"));
                delivery.addProperty("status", status(i(v, "deliveryStatusId")));
            }
            debtOfInvoice.put(id(v), Math.max(0, round(value - paid)));
        }
        for (JsonObject u : table("users")) {
            double debit = 0;
            for (JsonObject v : table("invoices")) if (i(v, "userId") == id(u)) debit += debtOfInvoice.get(id(v));
            u.addProperty("actualDebit", round(debit));
        }
        for (JsonObject m : table("meetings")) {
            synced(m, "meeting");
            m.addProperty("clientName", s(clients.get(i(m, "clientId")), "name"));
            m.addProperty("sortDate", s(m, "date"));
            children(m, "details", "meetingId");
            photos(m, "meetingId");
        }
        for (JsonObject r : table("repairs")) {
            synced(r, "repair");
            for (JsonObject ru : children(r, "users", "repairId")) {
                for (JsonObject u : users.values()) {
                    if (s(u, "email").equalsIgnoreCase(s(ru, "email"))) {
                        ru.addProperty("firstName", s(u, "firstName"));
                        ru.addProperty("lastName", s(u, "lastName"));
                    }
                }
            }
            children(r, "repair_parts", "repairId");
            photos(r, "repairId");
        }
        for (JsonObject car : table("cars")) photos(active(car), null);
        Map<Integer, String> productNames = new HashMap<>();
        for (JsonObject c : table("categories")) {
            for (JsonObject type : list(c, "product_types")) for (JsonObject p : list(type, "products")) productNames.put(id(p), s(p, "name"));
        }
        for (JsonObject inventory : table("car_inventories")) {
            // The car's stock per product: loaded, sold by the agent since the load, and left.
            JsonArray stock = new JsonArray();
            for (JsonObject item : children(active(inventory), "inventory_items", "carInventoryId")) {
                double sold = 0;
                for (JsonObject v : table("invoices")) {
                    if (i(v, "userId") != i(inventory, "agentId") || t(v, "date").isBefore(t(inventory, "date"))) continue;
                    for (JsonObject line : list(v, "details")) if (i(line, "productId") == i(item, "productId")) sold += d(line, "amount");
                }
                JsonObject custom = new JsonObject();
                custom.addProperty("id", i(item, "productId"));
                custom.addProperty("name", productNames.get(i(item, "productId")));
                custom.addProperty("initialAmount", d(item, "amount"));
                custom.addProperty("soldAmount", sold);
                custom.addProperty("actualAmount", d(item, "amount") - sold);
                stock.add(custom);
            }
            inventory.add("customInventoryItems", stock);
        }
        for (JsonObject n : table("notes")) {
            n.addProperty("idOnline", id(n));
            n.addProperty("uuid", uuid("note", id(n)));
            active(n).addProperty("isSync", true);
        }
        for (JsonObject mi : table("marketing_invoices")) {
            mi.addProperty("clientName", s(clients.get(i(mi, "clientId")), "name"));
            mi.addProperty("agentFullname", fullName(users.get(i(mi, "userId"))));
            mi.addProperty("sortDate", s(mi, "date"));
            list(mi, "details");
        }
        for (String name : new String[]{"sectors", "discount_restrictions", "client_products", "client_expresses",
                "products_offers", "messages", "visit_plans", "user_coordinates"}) {
            table(name);
        }
    }

    /** The parent's list, each child given the parent's id under parentKey and a status. */
    private List<JsonObject> children(JsonObject parent, String listKey, String parentKey) {
        List<JsonObject> rows = list(parent, listKey);
        for (JsonObject child : rows) active(child).addProperty(parentKey, id(parent));
        return rows;
    }

    /** The fields of a record that the server stored: online id, uuid, synced, client's uuid and place. */
    private void synced(JsonObject o, String kind) {
        JsonObject client = clients.get(i(o, "clientId"));
        o.addProperty("idOnline", id(o));
        o.addProperty("uuid", uuid(kind, id(o)));
        o.addProperty("clientUuid", s(client, "uuid"));
        o.addProperty("isSync", true);
        def(o, "latitude", new JsonPrimitive(d(client, "latitude")));
        def(o, "longitude", new JsonPrimitive(d(client, "longitude")));
        active(o);
    }

    private void photos(JsonObject parent, String parentKey) {
        for (JsonObject p : list(parent, "photos")) {
            photoNames.add(s(p, "name"));
            p.addProperty("onlineId", id(p));
            p.addProperty("path", photoUrl + s(p, "name"));
            p.addProperty("thumbnailPath", photoUrl + s(p, "name"));
            if (parentKey != null) p.addProperty(parentKey, id(parent));
            p.addProperty("clientId", i(parent, "clientId"));
            active(p);
        }
    }

    // ---------------------------------------------------------------- http

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (ApiError e) {
            reply = json(e.status, envelope(1, e.getMessage(), JsonNull.INSTANCE));
        } catch (Exception e) {
            reply = json(500, envelope(1, "Gabim i serverit: " + e, JsonNull.INSTANCE));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] p = path.split("/");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (path.equals("login")) {
            if (!ex.getRequestMethod().equals("POST")) throw new ApiError(405, "Identifikimi kërkon POST");
            return login(form(read(ex.getRequestBody())));
        }
        if (p.length == 3 && p[0].equals("login")) return json(200, ok(download(p[1], user(p[2], 200))));
        if (p.length == 2 && p[0].equals("sync")) {
            if (!ex.getRequestMethod().equals("POST")) throw new ApiError(405, "Dërgimi kërkon POST");
            return json(200, ok(upload(p[1], new JsonParser().parse(read(ex.getRequestBody())).getAsJsonArray())));
        }
        if (p.length == 4 && p[0].equals("users") && p[2].equals("get-daily-plan")) return json(200, dailyPlan(p[1], p[3]));
        if (p.length == 3 && p[0].equals("users") && p[2].equals("activities")) return json(200, activities(user(p[1], 200)));
        switch (path) {
            case "price_lists/get":
                return json(200, ok(priceList()));
            case "invoices/search":
                return json(200, array(search(invoicesOf(user(q.get("user_id"), 404)), "date", q)));
            case "meetings/search":
                return json(200, array(search(ofUsers("meetings", "userId", user(q.get("user_id"), 404)), "date", q)));
            case "repairs/search":
                return json(200, array(search(ofUsers("repairs", "userId", user(q.get("user_id"), 404)), "startDate", q)));
            case "debts/search":
                return json(200, ok(debts(search(invoicesOf(user(q.get("user_id"), 200)), "date", q))));
            case "marketing_invoices":
                return json(200, array(search(ofUsers("marketing_invoices", "userId", user(q.get("user_id"), 404)), "date", q)));
            case "client-coordinates":
                JsonArray places = new JsonArray();
                for (JsonObject c : clientsOf(user(q.get("user_id"), 404))) places.add(clientPlace(c));
                return json(200, places);
            case "api/daily_activity":
                return dailyActivity(q);
            default:
        }
        if (p.length == 2 && p[0].equals("user-coordinates")) {
            JsonObject place = userPlace(user(p[1], 404));
            if (place == null) throw new ApiError(404, "Nuk ka koordinata për përdoruesin " + p[1]);
            return json(200, place);
        }
        if (p.length == 3 && p[0].equals("user-coordinates") && p[2].equals("subordinates")) {
            JsonObject u = user(p[1], 404);
            JsonArray places = new JsonArray();
            for (int id : scope(u)) {
                JsonObject place = userPlace(users.get(id));
                if (id != id(u) && place != null) places.add(place);
            }
            return json(200, places);
        }
        if (p.length == 2 && p[0].equals("client-coordinates")) {
            JsonObject c = clients.get(number(p[1], "client_id"));
            if (c == null) throw new ApiError(404, "Klienti nuk ekziston: " + p[1]);
            return json(200, clientPlace(c));
        }
        if (p.length == 3 && p[0].equals("clients") && p[2].equals("exists")) return json(200, nuisExists(p[1]));
        if (p.length == 4 && p[3].endsWith("-chart")) return json(200, chart(p));
        if (p.length == 2 && p[0].equals("photos") && photoNames.contains(p[1])) return photo(p[1]);
        throw new ApiError(404, "Adresë e panjohur: /" + path);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Decodes a query string or a form-urlencoded body. */
    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            try {
                values.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "Kodim i pavlefshëm: " + pair);
            }
        }
        return values;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject envelope(int status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("responseStatus", status);
        o.addProperty("responseMessage", message);
        o.add("responseData", data);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return envelope(0, "", data);
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject o : rows) a.add(o);
        return a;
    }

    // ---------------------------------------------------------------- parameters

    private JsonObject user(String id, int status) {
        JsonObject u = users.get(number(id, "user_id"));
        if (u == null) throw new ApiError(status, "Përdoruesi nuk ekziston: " + id);
        return u;
    }

    private static int number(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new ApiError(400, "Vlerë e pavlefshme për " + name + ": " + value);
        }
    }

    private static LocalDate day(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) return null;
        try {
            return LocalDate.parse(value);
        } catch (RuntimeException e) {
            throw new ApiError(400, "Datë e pavlefshme për " + name + ": " + value + " (pritet yyyy-MM-dd)");
        }
    }

    // ---------------------------------------------------------------- who sees what

    /** All users for admin and finance, the sector for a manager, self and own team for a supervisor, else self. */
    private Set<Integer> scope(JsonObject u) {
        Set<Integer> ids = new HashSet<>();
        for (JsonObject o : table("users")) {
            int type = i(u, "type");
            if (type == ADMIN || type == FINANCE || id(o) == id(u)
                    || (type == MANAGER && i(o, "sectorId") == i(u, "sectorId"))
                    || (type == SUPERVISOR && i(o, "supervisorId") == id(u))) {
                ids.add(id(o));
            }
        }
        return ids;
    }

    private List<JsonObject> ofUsers(String name, String key, JsonObject u) {
        Set<Integer> ids = scope(u);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : table(name)) if (ids.contains(i(o, key))) rows.add(o);
        return rows;
    }

    /** Invoices made or delivered by someone in the user's scope. */
    private List<JsonObject> invoicesOf(JsonObject u) {
        Set<Integer> ids = scope(u);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : table("invoices")) {
            if (ids.contains(i(v, "userId")) || ids.contains(i(v, "deliveryUserId"))) rows.add(v);
        }
        return rows;
    }

    /** Clients made by, planned for or invoiced by someone in the scope; all for admin and finance. */
    private List<JsonObject> clientsOf(JsonObject u) {
        Set<Integer> ids = scope(u), clientIds = new HashSet<>();
        for (JsonObject plan : table("visit_plans")) {
            if (ids.contains(i(plan, "userId"))) {
                for (JsonElement c : plan.getAsJsonArray("clientIds")) clientIds.add(c.getAsInt());
            }
        }
        for (JsonObject v : invoicesOf(u)) clientIds.add(i(v, "clientId"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : table("clients")) {
            if (i(u, "type") == ADMIN || i(u, "type") == FINANCE || ids.contains(i(c, "userId")) || clientIds.contains(id(c))) {
                rows.add(c);
            }
        }
        return rows;
    }

    private List<JsonObject> ofClients(String name, JsonObject u) {
        Set<Integer> ids = new HashSet<>();
        for (JsonObject c : clientsOf(u)) ids.add(id(c));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : table(name)) if (ids.contains(i(o, "clientId"))) rows.add(o);
        return rows;
    }

    // ---------------------------------------------------------------- answers

    private Reply login(Map<String, String> f) {
        String email = f.get("email"), password = f.get("password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return json(200, envelope(1, "Ju lutem plotësoni email-in dhe fjalëkalimin.", JsonNull.INSTANCE));
        }
        for (JsonObject u : table("users")) {
            if (s(u, "email").equalsIgnoreCase(email.trim()) && s(u, "password").equals(password)) {
                JsonObject settings = db.getAsJsonObject("settings");
                JsonObject data = new JsonObject();
                data.add("logged_in_user", publicUser(u));
                data.addProperty("refreshPeriod", i(settings, "refreshPeriod"));
                data.addProperty("salesValueRestriction", d(settings, "salesValueRestriction"));
                data.addProperty("secretCode", s(settings, "secretCode"));
                // The app reads every wrapped answer as a list, so the one answer goes in a list.
                JsonArray list = new JsonArray();
                list.add(data);
                return json(200, ok(list));
            }
        }
        return json(200, envelope(1, "Email-i ose fjalëkalimi është i gabuar.", JsonNull.INSTANCE));
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject copy = u.deepCopy();
        copy.remove("password");
        return copy;
    }

    private JsonArray download(String resource, JsonObject u) {
        switch (resource) {
            case "users":
                Set<Integer> ids = scope(u);
                for (int id : new ArrayList<>(ids)) ids.add(i(users.get(id), "supervisorId"));
                JsonArray team = new JsonArray();
                for (JsonObject o : table("users")) if (ids.contains(id(o))) team.add(publicUser(o));
                return team;
            case "delivery_users":
                JsonArray deliveryUsers = new JsonArray();
                for (JsonObject o : table("users")) {
                    if (i(o, "type") != DELIVERY) continue;
                    JsonObject copy = publicUser(o), place = userPlace(o);
                    copy.addProperty("latitude", place == null ? 0 : d(place, "latitude"));
                    copy.addProperty("longitude", place == null ? 0 : d(place, "longitude"));
                    deliveryUsers.add(copy);
                }
                return deliveryUsers;
            case "sectors": case "categories": case "cities": case "business_types": case "express_types":
            case "discount_restrictions": case "products_offers": case "messages":
                return array(table(resource));
            case "clients":
                return array(clientsOf(u));
            case "client_products": case "client_expresses":
                return array(ofClients(resource, u));
            case "invoices":
                return array(invoicesOf(u));
            case "deliveries":
                List<JsonObject> deliveries = new ArrayList<>();
                for (JsonObject v : invoicesOf(u)) if (i(users.get(i(v, "deliveryUserId")), "type") == DELIVERY) deliveries.add(v);
                return array(deliveries);
            case "debts":
                return debts(invoicesOf(u));
            case "meetings": case "repairs": case "cars":
                return array(ofUsers(resource, "userId", u));
            case "car_inventories":
                // The stock's rows take their product's id, so only the user's own newest load is sent.
                List<JsonObject> loads = new ArrayList<>();
                for (JsonObject o : table(resource)) if (i(o, "agentId") == id(u)) loads.add(o);
                JsonArray current = new JsonArray();
                if (!loads.isEmpty()) current.add(newest(loads, "date"));
                return current;
            case "notes":
                List<JsonObject> notes = new ArrayList<>();
                for (JsonObject n : table("notes")) if (i(n, "userId") == id(u)) notes.add(n);
                return array(notes);
            default:
                throw new ApiError(404, "Burim i panjohur: " + resource);
        }
    }

    /**
     * Stores the records the app saved on the device under online ids (a record already received,
     * known by its uuid, keeps its id) and answers each one as the app sent it, with its online
     * id and isSync set. The app's client id becomes the server's through the client's uuid.
     */
    private synchronized JsonArray upload(String name, JsonArray records) {
        if (!Arrays.asList("clients", "meetings", "invoices", "repairs", "notes").contains(name)) {
            throw new ApiError(404, "Burim i panjohur: " + name);
        }
        JsonArray rows = db.getAsJsonArray(name), answer = new JsonArray();
        for (JsonElement e : records) {
            JsonObject record = e.getAsJsonObject(), stored = record.deepCopy();
            int onlineId = 0;
            for (int k = rows.size() - 1; k >= 0; k--) {
                JsonObject row = rows.get(k).getAsJsonObject();
                if (s(row, "uuid").equals(s(record, "uuid"))) {
                    onlineId = id(row);
                    rows.remove(k);
                }
            }
            for (JsonElement row : rows) onlineId = Math.max(onlineId, id(row.getAsJsonObject()) + 1);
            for (JsonObject c : clients.values()) if (!s(c, "uuid").isEmpty() && s(c, "uuid").equals(s(record, "clientUuid"))) stored.addProperty("clientId", id(c));
            stored.addProperty("id", onlineId);
            stored.addProperty("idOnline", onlineId);
            stored.addProperty("isSync", true);
            rows.add(stored);
            if (name.equals("clients")) clients.put(onlineId, stored);
            if (name.equals("invoices")) {
                double paid = 0;
                for (JsonObject payment : list(stored, "payments")) paid += d(payment, "amount");
                debtOfInvoice.put(onlineId, Math.max(0, round(d(stored, "value") - paid)));
            }
            record.addProperty("idOnline", onlineId);
            record.addProperty("isSync", true);
            answer.add(record);
        }
        return answer;
    }

    /** One Debt per invoice with something left to pay; the debt's id is the invoice's id. */
    private JsonArray debts(List<JsonObject> invoices) {
        JsonArray rows = new JsonArray();
        for (JsonObject v : invoices) {
            double debt = debtOfInvoice.get(id(v));
            if (debt <= 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id(v));
            o.addProperty("invoiceNo", s(v, "invoiceNo"));
            o.addProperty("debt", debt);
            o.addProperty("clientName", s(clients.get(i(v, "clientId")), "name"));
            o.addProperty("sortDate", s(v, "date"));
            o.addProperty("clientId", i(v, "clientId"));
            o.addProperty("userFullname", fullName(users.get(i(v, "userId"))));
            rows.add(o);
        }
        return rows;
    }

    /** Rows of the optional client_id and the inclusive start_date..end_date, newest first. */
    private static List<JsonObject> search(List<JsonObject> rows, String dateKey, Map<String, String> q) {
        int clientId = q.containsKey("client_id") ? number(q.get("client_id"), "client_id") : 0;
        LocalDate from = day(q, "start_date"), to = day(q, "end_date");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : rows) {
            if ((clientId == 0 || i(o, "clientId") == clientId) && within(t(o, dateKey), from, to)) found.add(o);
        }
        found.sort(Comparator.comparing((JsonObject o) -> t(o, dateKey)).reversed());
        return found;
    }

    private static boolean within(LocalDateTime time, LocalDate from, LocalDate to) {
        return time != null && (from == null || !time.toLocalDate().isBefore(from))
                && (to == null || !time.toLocalDate().isAfter(to));
    }

    private JsonArray dailyPlan(String userId, String dayText) {
        JsonObject u = user(userId, 404);
        int day = number(dayText, "day_of_week");
        if (day < 1 || day > 7) throw new ApiError(400, "Dita e javës duhet të jetë 1 (e hënë) deri 7 (e diel): " + day);
        // The plan's latest such weekday up to today: a client counts as visited when the agent had
        // an invoice, meeting or repair with it on that date.
        LocalDate today = LocalDate.now();
        LocalDate date = today.minusDays((today.getDayOfWeek().getValue() - day + 7) % 7);
        JsonArray plan = new JsonArray();
        for (JsonObject p : table("visit_plans")) {
            if (i(p, "userId") != id(u) || i(p, "dayOfWeek") != day) continue;
            for (JsonElement clientId : p.getAsJsonArray("clientIds")) {
                JsonObject c = clients.get(clientId.getAsInt());
                if (c == null) continue;
                boolean visited = false;
                for (String[] kind : new String[][]{{"invoices", "date"}, {"meetings", "date"}, {"repairs", "startDate"}}) {
                    for (JsonObject o : table(kind[0])) {
                        visited |= i(o, "userId") == id(u) && i(o, "clientId") == id(c) && within(t(o, kind[1]), date, date);
                    }
                }
                JsonObject copy = c.deepCopy();
                copy.addProperty("visited", visited);
                plan.add(copy);
            }
        }
        return plan;
    }

    private JsonObject activities(JsonObject u) {
        List<JsonObject> invoices = invoicesOf(u);
        JsonObject last = new JsonObject();
        last.add("lastInvoice", newest(invoices, "date"));
        last.add("lastRepair", newest(ofUsers("repairs", "userId", u), "startDate"));
        last.add("lastMeeting", newest(ofUsers("meetings", "userId", u), "date"));
        JsonObject performance = new JsonObject();
        String[][] periods = {{"Today", "daily"}, {"Yesterday", "yesterday"}, {"Weekly", "weekly"},
                {"Monthly", "monthly"}, {"Yearly", "yearly"}, {"LastYear", "lastYear"}};
        for (String[] period : periods) {
            performance.addProperty("income" + period[0], sales(invoices, period(period[1]), false));
            performance.addProperty("debt" + period[0], sales(invoices, period(period[1]), true));
        }
        last.add("performance", performance);
        return ok(last);
    }

    private static JsonElement newest(List<JsonObject> rows, String dateKey) {
        JsonObject best = null;
        for (JsonObject o : rows) if (best == null || t(o, dateKey).isAfter(t(best, dateKey))) best = o;
        return best == null ? JsonNull.INSTANCE : best;
    }

    /** Invoice values (or what is still owed on them) of the invoices dated in the period. */
    private double sales(List<JsonObject> invoices, LocalDate[] period, boolean debt) {
        double sum = 0;
        for (JsonObject v : invoices) {
            if (within(t(v, "date"), period[0], period[1])) sum += debt ? debtOfInvoice.get(id(v)) : d(v, "value");
        }
        return round(sum);
    }

    private static int count(List<JsonObject> rows, String dateKey, LocalDate[] period) {
        int n = 0;
        for (JsonObject o : rows) if (within(t(o, dateKey), period[0], period[1])) n++;
        return n;
    }

    /** Calendar periods up to today: daily, yesterday, weekly (from Monday), monthly, yearly, lastYear. */
    private static LocalDate[] period(String name) {
        LocalDate today = LocalDate.now();
        switch (name) {
            case "daily": return new LocalDate[]{today, today};
            case "yesterday": return new LocalDate[]{today.minusDays(1), today.minusDays(1)};
            case "weekly": return new LocalDate[]{today.with(DayOfWeek.MONDAY), today};
            case "monthly": return new LocalDate[]{today.withDayOfMonth(1), today};
            case "yearly": return new LocalDate[]{today.withDayOfYear(1), today};
            case "lastYear": return new LocalDate[]{today.minusYears(1).withDayOfYear(1), today.withDayOfYear(1).minusDays(1)};
            default: throw new ApiError(400, "Periudhë e panjohur: " + name + " (daily, weekly, monthly, yearly)");
        }
    }

    /** p = {userId, period, report, chart}: pie charts over the period; the bar chart over its last periods. */
    private JsonObject chart(String[] p) {
        JsonObject u = user(p[0], 200);
        if (p[1].equals("yesterday") || p[1].equals("lastYear")) throw new ApiError(400, "Periudhë e panjohur: " + p[1]);
        LocalDate[] range = period(p[1]);
        List<JsonObject> invoices = invoicesOf(u);
        JsonArray data = new JsonArray();
        String report = p[2] + "/" + p[3];
        if (report.equals("sales-vs-debts/pie-chart")) {
            data.add(entry("Shitje", new JsonPrimitive((float) sales(invoices, range, false))));
            data.add(entry("Borxhe", new JsonPrimitive((float) sales(invoices, range, true))));
        } else if (report.equals("meetings-vs-repairs/pie-chart")) {
            data.add(entry("Takime", new JsonPrimitive(count(ofUsers("meetings", "userId", u), "date", range))));
            data.add(entry("Riparime", new JsonPrimitive(count(ofUsers("repairs", "userId", u), "startDate", range))));
        } else if (report.equals("sales-vs-debts/bar-chart")) {
            // daily: the last 7 days; weekly: the last 4 weeks; monthly: the last 6 months; yearly: the last 3 years.
            int n = p[1].equals("daily") ? 7 : p[1].equals("weekly") ? 4 : p[1].equals("monthly") ? 6 : 3;
            JsonArray salesValues = new JsonArray(), debtValues = new JsonArray();
            for (int k = n - 1; k >= 0; k--) {
                LocalDate from = p[1].equals("daily") ? range[0].minusDays(k)
                        : p[1].equals("weekly") ? range[0].minusWeeks(k)
                        : p[1].equals("monthly") ? range[0].minusMonths(k) : range[0].minusYears(k);
                LocalDate to = p[1].equals("daily") ? from : p[1].equals("weekly") ? from.plusDays(6)
                        : p[1].equals("monthly") ? from.plusMonths(1).minusDays(1) : from.plusYears(1).minusDays(1);
                salesValues.add((float) sales(invoices, new LocalDate[]{from, to}, false));
                debtValues.add((float) sales(invoices, new LocalDate[]{from, to}, true));
            }
            data.add(entry("Shitje", salesValues));
            data.add(entry("Borxhe", debtValues));
        } else {
            throw new ApiError(404, "Raport i panjohur: " + report);
        }
        return ok(data);
    }

    private static JsonObject entry(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.add("value", value);
        return o;
    }

    private JsonObject userPlace(JsonObject u) {
        JsonObject best = null;
        for (JsonObject c : table("user_coordinates")) {
            if (i(c, "userId") == id(u) && (best == null || t(c, "date").isAfter(t(best, "date")))) best = c;
        }
        if (best == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", id(u));
        o.addProperty("latitude", d(best, "latitude"));
        o.addProperty("longitude", d(best, "longitude"));
        o.addProperty("firstName", s(u, "firstName"));
        o.addProperty("lastName", s(u, "lastName"));
        o.addProperty("date", s(best, "date"));
        return o;
    }

    private static JsonObject clientPlace(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(c));
        o.addProperty("latitude", d(c, "latitude"));
        o.addProperty("longitude", d(c, "longitude"));
        o.addProperty("name", s(c, "name"));
        return o;
    }

    private JsonObject nuisExists(String nuis) {
        for (JsonObject c : table("clients")) {
            if (!s(c, "nuis").isEmpty() && s(c, "nuis").equalsIgnoreCase(nuis.trim())) return envelope(0, s(c, "name"), c);
        }
        return envelope(1, "Nuk ka klient me NIPT " + nuis + ".", JsonNull.INSTANCE);
    }

    /** Never called by the app: every product with its prices. */
    private JsonArray priceList() {
        JsonArray products = new JsonArray();
        for (JsonObject c : table("categories")) {
            for (JsonObject t : list(c, "product_types")) products.addAll(t.getAsJsonArray("products"));
        }
        return products;
    }

    /** The daily activity report opened in a browser: today's invoices, meetings and repairs. */
    private Reply dailyActivity(Map<String, String> q) {
        if (!s(db.getAsJsonObject("settings"), "secretCode").equals(q.get("secret_code"))) {
            return html(403, "Qasje e refuzuar", "<p>Kodi sekret është i gabuar.</p>");
        }
        JsonObject u;
        try {
            u = user(q.get("user_id"), 404);
        } catch (ApiError e) {
            return html(e.status, "Gabim", "<p>" + esc(e.getMessage()) + "</p>");
        }
        LocalDate[] today = period("daily");
        StringBuilder b = new StringBuilder("<p>" + esc(fullName(u)) + " &middot; " + today[0] + "</p>");
        List<String[]> rows = new ArrayList<>();
        double total = 0;
        for (JsonObject v : search(invoicesOf(u), "date", new HashMap<>())) {
            if (!within(t(v, "date"), today[0], today[1])) continue;
            rows.add(new String[]{s(v, "date").substring(11, 16), s(clients.get(i(v, "clientId")), "name"),
                    String.format(Locale.ROOT, "%.2f", d(v, "value")), s(v, "status")});
            total += d(v, "value");
        }
        section(b, "Faturat (" + String.format(Locale.ROOT, "%.2f", total) + " lekë)", new String[]{"Ora", "Klienti", "Vlera", "Statusi"}, rows);
        rows = new ArrayList<>();
        for (JsonObject m : ofUsers("meetings", "userId", u)) {
            if (within(t(m, "date"), today[0], today[1])) {
                rows.add(new String[]{s(m, "date").substring(11, 16), s(m, "clientName"), s(m, "notes")});
            }
        }
        section(b, "Takimet", new String[]{"Ora", "Klienti", "Shënime"}, rows);
        rows = new ArrayList<>();
        for (JsonObject r : ofUsers("repairs", "userId", u)) {
            if (within(t(r, "startDate"), today[0], today[1])) {
                rows.add(new String[]{s(r, "startDate").substring(11, 16), s(clients.get(i(r, "clientId")), "name"),
                        s(machines.get(i(r, "expressId")), "name"), s(r, "notes")});
            }
        }
        section(b, "Riparimet", new String[]{"Ora", "Klienti", "Makineria", "Shënime"}, rows);
        return html(200, "Aktiviteti ditor", b.toString());
    }

    private static void section(StringBuilder b, String title, String[] head, List<String[]> rows) {
        b.append("<h2>").append(esc(title)).append("</h2>");
        if (rows.isEmpty()) {
            b.append("<p>Asnjë sot.</p>");
            return;
        }
        b.append("<table border=\"1\" cellpadding=\"4\"><tr>");
        for (String h : head) b.append("<th>").append(esc(h)).append("</th>");
        b.append("</tr>");
        for (String[] row : rows) {
            b.append("<tr>");
            for (String cell : row) b.append("<td>").append(esc(cell)).append("</td>");
            b.append("</tr>");
        }
        b.append("</table>");
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A photo named in the data: a plain image in a colour taken from its name. */
    private static Reply photo(String name) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- json helpers

    /** The data file's table; a missing one (or list) is added empty so answers always carry lists. */
    private List<JsonObject> table(String name) {
        return list(db, name);
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) o.add(key, new JsonArray());
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) rows.add(e.getAsJsonObject());
        return rows;
    }

    private static int id(JsonObject o) {
        return i(o, "id");
    }

    private static int i(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static double d(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static LocalDateTime t(JsonObject o, String key) {
        String text = s(o, key);
        return text.isEmpty() ? null : LocalDateTime.parse(text, FORMAT);
    }

    private static void def(JsonObject o, String key, JsonElement value) {
        if (!o.has(key) || o.get(key).isJsonNull()) o.add(key, value);
    }

    private JsonObject active(JsonObject o) {
        def(o, "statusId", new JsonPrimitive(1));
        def(o, "status", new JsonPrimitive(status(i(o, "statusId"))));
        return o;
    }

    /** A status name from the data file's "statuses" (1 active, 6/10/11 paid/partly/unpaid, 8/9 delivered/to deliver). */
    private String status(int id) {
        String name = s(db.getAsJsonObject("statuses"), String.valueOf(id));
        return name.isEmpty() ? "Aktiv" : name;
    }

    private static String fullName(JsonObject u) {
        return u == null ? "" : s(u, "firstName") + " " + s(u, "lastName");
    }

    private static String uuid(String kind, int id) {
        return UUID.nameUUIDFromBytes((kind + "-" + id).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
