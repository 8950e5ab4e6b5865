/*
 * Stand-in for the app's own server (MyApplication.SERVER_URL), which can't be had here. It is not
 * that server: a small HTTP server on the JDK's com.sun.net.httpserver that keeps its state in
 * memory, loaded at start from seed.json beside this folder, and works out every reply from that
 * state and the request. VK is not rebuilt: the seed's "vk" table stands in for its posts,
 * communities and profiles. The payment services are not rebuilt either: the payment pages take no
 * payment.
 *
 * Start: StubServer [port] [seed file], e.g. port 8080 and stubs/server/seed.json.
 */
package org.ixrevan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    public static final String SEED = "stubs/server/seed.json";

    /** Which links each task type takes: posts and photos for likes and comments, and so on. */
    private static final Map<String, String> LINKS = new HashMap<>();

    static {
        LINKS.put("like", "https?://vk\\.com/(wall|photo)-?\\d+_\\d+");
        LINKS.put("repost", "https?://vk\\.com/wall-?\\d+_\\d+");
        LINKS.put("comment", "https?://vk\\.com/(wall|photo)-?\\d+_\\d+");
        LINKS.put("friend", "https?://vk\\.com/id\\d+");
        LINKS.put("group", "https?://vk\\.com/(club|public)\\d+");
    }

    private final HttpServer http;
    private final String seed;
    private JSONObject state;

    private StubServer(int port, String seed) throws IOException, JSONException {
        this.seed = seed;
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static StubServer start(int port, String seed) throws IOException, JSONException {
        return new StubServer(port, seed);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : SEED);
        System.out.println("Stand-in server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Loads the seed again, forgetting every change. */
    public synchronized void reset() throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
    }

    /** The live state, for a test that plays another party (a newer app version, say). */
    public JSONObject state() {
        return state;
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            if (path.startsWith("/api/mobile/v2/") || path.startsWith("/api/mobile/v3/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    out = handle(path.substring(15), params(body)).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/mobile/interkassa") || path.equals("/mobile/yandexkassa")) {
                type = "text/html; charset=utf-8";
                out = page(path.substring(8)).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                out = new byte[0];
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Reads a JSON body (JsonObjectRequest) or form fields (the app's doSendRequest). */
    private static Map<String, String> params(String body) throws JSONException {
        Map<String, String> p = new HashMap<>();
        if (body.trim().startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                p.put(key, json.getString(key));
            }
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private JSONObject handle(String endpoint, Map<String, String> p) throws JSONException {
        if (endpoint.equals("misc/version")) {
            return ok("", new JSONObject().put("need_upgrade", older(p.get("version"), state.getString("version"))));
        }
        if (endpoint.equals("tasks/getinfo")) {
            return getInfo(p.get("type"), p.get("url"));
        }
        JSONObject user = find(state.getJSONArray("users"), "token", p.get("token"));
        if (user == null) {
            return error("Вы не авторизованы. Войдите снова.");
        }
        int uid = user.getInt("id");
        switch (endpoint) {
            case "account/info":
                return ok("", new JSONObject().put("balance", user.getInt("balance"))
                        .put("vk_url", user.getString("vk_url")).put("spm", user.getBoolean("spm")));
            case "account/vkAvatarUrl":
                return ok("", new JSONObject().put("url", user.getString("avatar")));
            case "account/balance_history":
                return history(uid);
            case "account/bonus":
                return bonus(user);
            case "misc/list_chat":
                return listChat(p.get("last_id"));
            case "misc/send_chat":
                return sendChat(uid, p.get("text"));
            case "tasks/list":
                return listTasks(uid, p.get("type"));
            case "tasks/my":
                return myTasks(uid);
            case "tasks/add":
                return addTask(user, p);
            case "tasks/check":
                return checkTask(user, p.get("task_id"));
            case "games/list_random":
                return listRandom(uid);
            case "games/random":
                return playRandom(user);
            case "payments/order_id":
                return ok("", nextId());
            case "payments/full_order":
                return ok("", new JSONObject().put("order_id", nextId()).put("user_id", uid).put("email", user.getString("email")));
            case "fines/tasks":
                return fineableTasks(uid);
            case "fines/fine":
                return fine(uid, p.get("type"), p.get("task_id"));
            case "fines/me":
                return fines("payer", uid);
            case "fines/my":
                return fines("issuer", uid);
            case "misc/support_list":
                return supportList(uid);
            case "misc/support_create":
                return supportCreate(uid, p);
            case "misc/support_show":
                return supportShow(uid, p.get("id"));
            case "misc/support_reply":
                return supportReply(uid, p.get("id"), p.get("message"));
            default:
                return error("Неизвестный запрос: " + endpoint);
        }
    }

    // --- chat

    private JSONObject listChat(String lastId) throws JSONException {
        JSONArray chat = state.getJSONArray("chat");
        JSONArray data = new JSONArray();
        int after = lastId == null ? 0 : Integer.parseInt(lastId);
        for (int i = lastId == null ? Math.max(0, chat.length() - 50) : 0; i < chat.length(); i++) {
            if (chat.getJSONObject(i).getInt("id") > after) {
                data.put(chatMessage(chat.getJSONObject(i)));
            }
        }
        return ok("", data);
    }

    private JSONObject sendChat(int uid, String text) throws JSONException {
        if (text == null || text.trim().isEmpty()) {
            return error("Пустое сообщение");
        }
        JSONObject m = new JSONObject().put("id", nextId()).put("user", uid).put("text", text.trim()).put("date", now());
        state.getJSONArray("chat").put(m);
        return ok("", new JSONArray().put(chatMessage(m)));
    }

    private JSONObject chatMessage(JSONObject m) throws JSONException {
        return new JSONObject().put("id", m.getInt("id")).put("user_name", name(m.getInt("user")))
                .put("text", m.getString("text")).put("date", m.getString("date"));
    }

    // --- tasks

    private JSONObject listTasks(int uid, String type) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray tasks = state.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            JSONArray done = t.getJSONArray("done");
            if (t.getString("type").equals(type) && t.getInt("owner") != uid && !contains(done, uid)
                    && done.length() < t.getInt("all_count")) {
                data.put(task(t));
            }
        }
        return ok("", data);
    }

    private JSONObject myTasks(int uid) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray tasks = state.getJSONArray("tasks");
        for (int i = tasks.length() - 1; i >= 0; i--) {
            if (tasks.getJSONObject(i).getInt("owner") == uid) {
                data.put(task(tasks.getJSONObject(i)));
            }
        }
        return ok("", data);
    }

    private static JSONObject task(JSONObject t) throws JSONException {
        return new JSONObject().put("id", t.getInt("id")).put("type", t.getString("type"))
                .put("object", t.getString("object")).put("reward", t.getInt("reward"))
                .put("done", t.getJSONArray("done").length()).put("all_count", t.getInt("all_count"));
    }

    private JSONObject addTask(JSONObject user, Map<String, String> p) throws JSONException {
        String type = p.get("type");
        int reward = number(p.get("reward"));
        int count = number(p.get("all_count"));
        if (!LINKS.containsKey(type)) {
            return error("Неизвестный тип задания");
        }
        if (reward < 1 || reward > 51) {
            return error("Цена должна быть от 1 до 51 балла");
        }
        if (count < 1 || count > 999) {
            return error("Количество должно быть от 1 до 999");
        }
        if (!fits(type, p.get("object"))) {
            return error("Ссылка не подходит для этого типа задания");
        }
        int cost = reward * count;
        if (user.getInt("balance") < cost) {
            return error("Недостаточно баллов: нужно " + cost);
        }
        int id = nextId();
        change(user, -cost, "Заказ задания #" + id);
        state.getJSONArray("tasks").put(new JSONObject().put("id", id).put("owner", user.getInt("id")).put("type", type)
                .put("object", p.get("object").trim()).put("reward", reward).put("all_count", count).put("done", new JSONArray()));
        return ok("Задание добавлено, списано " + cost + " баллов", new JSONObject().put("balance", user.getInt("balance")));
    }

    private JSONObject checkTask(JSONObject user, String taskId) throws JSONException {
        JSONObject t = find(state.getJSONArray("tasks"), "id", taskId);
        int uid = user.getInt("id");
        if (t == null || t.getInt("owner") == uid) {
            return error("Задание не найдено");
        }
        JSONArray done = t.getJSONArray("done");
        if (contains(done, uid)) {
            return error("Вы уже выполнили это задание");
        }
        if (done.length() >= t.getInt("all_count")) {
            return error("Задание уже выполнено нужное число раз");
        }
        done.put(uid);
        change(user, t.getInt("reward"), "Выполнение задания #" + t.getInt("id"));
        return ok("Начислено баллов: " + t.getInt("reward"), new JSONObject().put("balance", user.getInt("balance")));
    }

    private JSONObject getInfo(String type, String url) throws JSONException {
        if (!LINKS.containsKey(type) || !fits(type, url)) {
            return error("Ссылка не подходит для этого типа задания");
        }
        JSONObject object = find(state.getJSONArray("vk"), "link", url.trim().replaceFirst("^https?://", ""));
        if (object == null) {
            return ok("", new JSONObject().put("status", false));
        }
        return ok("", new JSONObject().put("status", true).put("photo_75", url() + "/vk/" + object.getString("photo"))
                .put("text", object.getString("text")).put("likes", object.getInt("likes")));
    }

    private static boolean fits(String type, String link) {
        return link != null && link.trim().matches(LINKS.get(type));
    }

    // --- balance

    private JSONObject history(int uid) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray history = state.getJSONArray("history");
        for (int i = history.length() - 1; i >= 0; i--) {
            JSONObject h = history.getJSONObject(i);
            if (h.getInt("user") == uid) {
                int sum = h.getInt("sum");
                data.put(new JSONObject().put("date", h.getString("date"))
                        .put("sum", (sum > 0 ? "+" : "") + sum).put("comment", h.getString("comment")));
            }
        }
        return ok("", data);
    }

    private JSONObject bonus(JSONObject user) throws JSONException {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (today.equals(user.optString("bonus_date"))) {
            return error("Бонус уже получен сегодня. Приходите завтра!");
        }
        user.put("bonus_date", today);
        change(user, state.getInt("bonus"), "Ежедневный бонус");
        return ok("Бонус получен: +" + state.getInt("bonus") + " баллов", new JSONObject().put("balance", user.getInt("balance")));
    }

    /** Moves the user's balance by sum and logs the change in the balance history. */
    private void change(JSONObject user, int sum, String comment) throws JSONException {
        user.put("balance", user.getInt("balance") + sum);
        state.getJSONArray("history").put(new JSONObject().put("user", user.getInt("id")).put("date", now())
                .put("sum", sum).put("comment", comment));
    }

    // --- lottery

    private JSONObject listRandom(int uid) throws JSONException {
        JSONObject game = state.getJSONObject("game");
        int count = game.getJSONArray("players").length();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.HOUR_OF_DAY, 1);
        JSONObject indicators = new JSONObject().put("count", count).put("bank", count * game.getInt("stake"))
                .put("count_text", count + " " + plural(count, "участник", "участника", "участников"))
                .put("nearest", new SimpleDateFormat("HH:00").format(next.getTime()));
        JSONArray vinners = new JSONArray();
        JSONArray past = game.getJSONArray("vinners");
        for (int i = past.length() - 1; i >= 0; i--) {
            vinners.put(past.get(i));
        }
        return ok("", new JSONObject().put("in_game", contains(game.getJSONArray("players"), uid))
                .put("indicators", indicators).put("vinners", vinners));
    }

    private JSONObject playRandom(JSONObject user) throws JSONException {
        JSONObject game = state.getJSONObject("game");
        if (contains(game.getJSONArray("players"), user.getInt("id"))) {
            return error("Вы уже участвуете в розыгрыше");
        }
        int stake = game.getInt("stake");
        if (user.getInt("balance") < stake) {
            return ok("Недостаточно баллов", new JSONObject().put("status", false).put("balance", user.getInt("balance")));
        }
        change(user, -stake, "Ставка в лотерее");
        game.getJSONArray("players").put(user.getInt("id"));
        return ok("Вы участвуете в розыгрыше", new JSONObject().put("status", true).put("balance", user.getInt("balance")));
    }

    private static String plural(int n, String one, String few, String many) {
        if (n % 10 == 1 && n % 100 != 11) {
            return one;
        }
        return n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14) ? few : many;
    }

    // --- fines

    private JSONObject fineableTasks(int uid) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray tasks = state.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            if (t.getInt("owner") == uid && t.getJSONArray("done").length() > 0) {
                data.put(new JSONObject().put("id", t.getInt("id")).put("type", t.getString("type")).put("object", t.getString("object")));
            }
        }
        return ok("", data);
    }

    /** Fines each performer of the task whom the VK table marks as having undone it, once. */
    private JSONObject fine(int uid, String type, String taskId) throws JSONException {
        JSONObject t = find(state.getJSONArray("tasks"), "id", taskId);
        if (t == null || t.getInt("owner") != uid || !t.getString("type").equals(type)) {
            return error("Задание не найдено");
        }
        JSONObject object = find(state.getJSONArray("vk"), "link", t.getString("object").replaceFirst("^https?://", ""));
        JSONArray undone = object == null ? null : object.optJSONArray("undone");
        JSONArray done = t.getJSONArray("done");
        JSONArray fines = state.getJSONArray("fines");
        int count = 0;
        for (int i = 0; i < done.length(); i++) {
            int performer = done.getInt(i);
            if (undone == null || !contains(undone, performer) || fined(t.getInt("id"), performer)) {
                continue;
            }
            int sum = t.getInt("reward");
            change(find(state.getJSONArray("users"), "id", String.valueOf(performer)), -sum, "Штраф за задание #" + t.getInt("id"));
            change(find(state.getJSONArray("users"), "id", String.valueOf(uid)), sum, "Возврат по штрафу, задание #" + t.getInt("id"));
            fines.put(new JSONObject().put("task_id", t.getInt("id")).put("task", t.getString("object"))
                    .put("payer", performer).put("issuer", uid).put("sum", sum).put("date", now()));
            count++;
        }
        return ok("Выписано штрафов: " + count, new JSONObject());
    }

    private boolean fined(int taskId, int performer) throws JSONException {
        JSONArray fines = state.getJSONArray("fines");
        for (int i = 0; i < fines.length(); i++) {
            if (fines.getJSONObject(i).getInt("task_id") == taskId && fines.getJSONObject(i).getInt("payer") == performer) {
                return true;
            }
        }
        return false;
    }

    private JSONObject fines(String role, int uid) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray fines = state.getJSONArray("fines");
        for (int i = fines.length() - 1; i >= 0; i--) {
            JSONObject f = fines.getJSONObject(i);
            if (f.getInt(role) == uid) {
                data.put(new JSONObject().put("task", f.getString("task")).put("sum", f.getInt("sum")).put("date", f.getString("date")));
            }
        }
        return ok("", data);
    }

    // --- support

    private JSONObject supportList(int uid) throws JSONException {
        JSONArray questions = new JSONArray();
        JSONArray tickets = state.getJSONArray("support");
        for (int i = tickets.length() - 1; i >= 0; i--) {
            JSONObject t = tickets.getJSONObject(i);
            if (t.getInt("user") == uid) {
                questions.put(new JSONObject().put("id", t.getInt("id")).put("theme", t.getString("theme")).put("date", t.getString("date")));
            }
        }
        return ok("", new JSONObject().put("questions", questions));
    }

    private JSONObject supportCreate(int uid, Map<String, String> p) throws JSONException {
        String theme = p.get("theme");
        String message = p.get("message");
        if (theme == null || theme.trim().isEmpty() || message == null || message.trim().isEmpty()) {
            return error("Заполните тему и сообщение");
        }
        int id = nextId();
        state.getJSONArray("support").put(new JSONObject().put("id", id).put("user", uid).put("theme", theme.trim())
                .put("category", number(p.get("category"))).put("date", now())
                .put("messages", new JSONArray().put(new JSONObject().put("user", uid).put("text", message.trim()).put("date", now()))));
        return ok("Обращение создано", new JSONObject().put("id", id));
    }

    private JSONObject supportShow(int uid, String id) throws JSONException {
        JSONObject t = find(state.getJSONArray("support"), "id", id);
        if (t == null || t.getInt("user") != uid) {
            return error("Обращение не найдено");
        }
        JSONArray messages = new JSONArray();
        JSONArray thread = t.getJSONArray("messages");
        for (int i = 0; i < thread.length(); i++) {
            JSONObject m = thread.getJSONObject(i);
            messages.put(new JSONObject().put("user_name", m.getInt("user") == 0 ? "Поддержка" : name(m.getInt("user")))
                    .put("text", m.getString("text")).put("date", m.getString("date")));
        }
        return ok("", new JSONObject().put("theme", t.getString("theme")).put("messages", messages));
    }

    private JSONObject supportReply(int uid, String id, String message) throws JSONException {
        JSONObject t = find(state.getJSONArray("support"), "id", id);
        if (t == null || t.getInt("user") != uid) {
            return error("Обращение не найдено");
        }
        if (message == null || message.trim().isEmpty()) {
            return error("Пустое сообщение");
        }
        t.getJSONArray("messages").put(new JSONObject().put("user", uid).put("text", message.trim()).put("date", now()));
        return ok("Ответ отправлен", new JSONObject());
    }

    // --- payment pages

    private static String page(String system) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + system + "</title></head><body>"
                + "<h3>" + system + "</h3><p id=\"order\">Заказ готовится…</p>"
                + "<p>Платёжная система здесь не подключена: оплата не проводится.</p>"
                + "<script>setInterval(function () { if (typeof orderId != 'undefined') {"
                + " document.getElementById('order').textContent = 'Заказ № ' + orderId"
                + " + (typeof email != 'undefined' ? ', ' + email + ', способ ' + pt + ', пользователь ' + userId : ''); } }, 300);"
                + "</script></body></html>";
    }

    // --- helpers

    private static JSONObject ok(String message, Object data) throws JSONException {
        return new JSONObject().put("is_error", false).put("message", message).put("data", data);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("is_error", true).put("message", message).put("data", JSONObject.NULL);
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value.trim())) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    private String name(int uid) throws JSONException {
        return find(state.getJSONArray("users"), "id", String.valueOf(uid)).getString("name");
    }

    private int nextId() throws JSONException {
        int id = state.getInt("next_id") + 1;
        state.put("next_id", id);
        return id;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** True when version a is older than b, comparing dotted numbers. */
    private static boolean older(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? number(x[i]) : 0) - (i < y.length ? number(y[i]) : 0);
            if (d != 0) {
                return d < 0;
            }
        }
        return false;
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
    }
}
