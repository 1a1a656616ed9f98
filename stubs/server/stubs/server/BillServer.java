// Stand-in of the app's server (the real one fetches each number's bills from the operators): serves the made-up accounts of stubs/server/accounts.json.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class BillServer {
    private static final Set<String> MOBILE = Set.of("134", "135", "136", "137", "138", "139", "147", "150", "151",
            "152", "157", "158", "159", "172", "178", "182", "183", "184", "187", "188", "195", "197", "198");
    private static final Set<String> UNICOM = Set.of("130", "131", "132", "145", "155", "156", "166", "171", "175",
            "176", "185", "186", "196");
    private static final Set<String> ACTIONS = Set.of("sendSms", "dologin", "showDetail", "dorefresh", "checkState",
            "setPassword", "billsInfo", "package");

    private final int port;
    private final Path dataFile;
    private final long taskMillis;
    private final Random random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Task> tasks = new HashMap<>();
    private final Map<String, String> smsInbox = new HashMap<>();
    private final Map<String, String> validCodes = new HashMap<>();
    private final List<String> feedbacks = new ArrayList<>();
    private HttpServer server;

    private static class Account {
        JsonObject data;
        String sign;
        String password;
        long updatetime;
        String taskId;
    }

    private static class Task {
        String phone;
        long end;
        boolean done;
    }

    private static class Answer extends Exception {
        final int code;

        Answer(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public BillServer(int port, Path dataFile, long taskMillis) {
        this.port = port;
        this.dataFile = dataFile;
        this.taskMillis = taskMillis;
    }

    public BillServer start() {
        try {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, JsonElement> entry : readAccounts().entrySet()) {
                Account account = new Account();
                account.data = entry.getValue().getAsJsonObject();
                account.password = str(account.data, "password");
                // Each account's last update time is made up from its updatedMinutesAgo field, so
                // 30 gives a time 1,800,000 ms before startup.
                account.updatetime = now - account.data.get("updatedMinutesAgo").getAsLong() * 60000;
                accounts.put(entry.getKey(), account);
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String smsCode(String phone) {
        return smsInbox.get(phone);
    }

    private JsonObject readAccounts() throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("accounts");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        JsonObject reply = new JsonObject();
        try {
            JsonElement data;
            synchronized (this) {
                data = answer(exchange.getRequestURI().getPath(), params);
            }
            reply.addProperty("code", 200);
            reply.addProperty("msg", "成功");
            reply.add("data", data);
        } catch (Answer answer) {
            reply.addProperty("code", answer.code);
            reply.addProperty("msg", answer.getMessage());
            reply.add("data", JsonNull.INSTANCE);
        } catch (RuntimeException | IOException e) {
            reply.addProperty("code", 500);
            reply.addProperty("msg", "服务器错误：" + e);
            reply.add("data", JsonNull.INSTANCE);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private JsonElement answer(String path, Map<String, String> params) throws Answer, IOException {
        finishTasks();
        String phone = params.getOrDefault("phone", "");
        if (path.equals("/operator/check")) {
            return object("type", operatorOf(phone));
        }
        if (path.equals("/app/feedback")) {
            String content = params.getOrDefault("content", "").trim();
            if (content.isEmpty()) {
                throw new Answer(400, "请输入反馈内容");
            }
            // Feedback is only printed and kept in memory, numbered from 1, so it is lost when the
            // server stops.
            feedbacks.add(content);
            System.out.println("[FEEDBACK] #" + feedbacks.size() + ": " + content);
            return new JsonObject();
        }
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("operator") || !(parts[2].equals("mobile") || parts[2].equals("unicom"))
                || !ACTIONS.contains(parts[3])) {
            throw new Answer(404, "接口不存在");
        }
        boolean mobile = parts[2].equals("mobile");
        String action = parts[3];
        Account account = accounts.get(phone);
        if (account == null || !parts[2].equals(str(account.data, "type"))) {
            throw new Answer(404, "未找到该号码的账户");
        }
        if (action.equals("sendSms")) {
            // No message goes out: the six-digit code, zero-padded (42 gives 000042), is printed
            // and kept in smsInbox for smsCode to return. The copy in validCodes is used up by one
            // successful login.
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            smsInbox.put(phone, code);
            validCodes.put(phone, code);
            System.out.println("[SMS] to " + phone + ": " + code);
            return object("phone", phone);
        }
        if (action.equals("dologin")) {
            String code = validCodes.get(phone);
            if (code == null || !code.equals(params.get("sms"))) {
                throw new Answer(400, "验证码错误");
            }
            validCodes.remove(phone);
            account.sign = hex(16);
            JsonObject data = object("phone", phone);
            data.addProperty("sign", account.sign);
            // Login also starts a refresh task. Like one started by dorefresh, it ends after
            // taskMillis by rereading this number's account from the data file.
            data.addProperty("taskId", startTask(phone));
            return data;
        }
        String sign = params.getOrDefault("sign", "");
        boolean example = account.data.has("example") && account.data.get("example").getAsBoolean();
        if (!(example && sign.isEmpty()) && !sign.equals(account.sign)) {
            throw new Answer(401, "登录已失效");
        }
        switch (action) {
            case "showDetail":
                return detail(account, mobile);
            case "dorefresh":
                if (account.password.isEmpty()) {
                    throw new Answer(501, "请先设置服务密码");
                }
                // Only a running refresh blocks another; the fetch that a login starts does not.
                if (account.taskId != null && !tasks.get(account.taskId).done) {
                    throw new Answer(403, "正在刷新，请稍后再试");
                }
                account.taskId = startTask(phone);
                return object("taskId", account.taskId);
            case "checkState": {
                Task task = tasks.get(params.getOrDefault("id", ""));
                if (task == null || !task.phone.equals(phone)) {
                    throw new Answer(404, "未找到该刷新任务");
                }
                return object("state", task.done ? "2" : "1");
            }
            case "setPassword": {
                String password = params.getOrDefault("password", "");
                if (password.isEmpty()) {
                    throw new Answer(400, "请输入服务密码");
                }
                account.password = password;
                return object("hasPassword", "1");
            }
            case "billsInfo": {
                YearMonth month;
                try {
                    month = YearMonth.parse(params.getOrDefault("month", ""), DateTimeFormatter.ofPattern("yyyyMM"));
                } catch (RuntimeException e) {
                    throw new Answer(400, "月份格式错误");
                }
                JsonArray bill = bill(account, (int) ChronoUnit.MONTHS.between(month, YearMonth.now()), mobile);
                if (mobile) {
                    JsonObject data = new JsonObject();
                    data.add("bill", bill);
                    return data;
                }
                return bill;
            }
            default: {
                JsonObject data = new JsonObject();
                data.add("package", mobile ? account.data.get("packages").deepCopy() : account.data.get("package"));
                return data;
            }
        }
    }

    private JsonObject detail(Account account, boolean mobile) {
        JsonObject data = object("hasPassword", account.password.isEmpty() ? "0" : "1");
        data.addProperty("updatetime", String.valueOf(account.updatetime));
        double restFlow = 0;
        double totalFlow = 0;
        if (mobile) {
            for (JsonElement group : account.data.getAsJsonArray("rest")) {
                for (JsonElement item : group.getAsJsonObject().getAsJsonArray("list")) {
                    JsonObject allowance = item.getAsJsonObject();
                    if (!"01".equals(str(allowance, "unit"))) {
                        restFlow += Double.parseDouble(str(allowance, "balMeal")) / 1024;
                        totalFlow += Double.parseDouble(str(allowance, "totalMeal")) / 1024;
                    }
                }
            }
        } else {
            JsonObject flow = account.data.getAsJsonObject("flow");
            restFlow = Double.parseDouble(str(flow, "balMeal"));
            totalFlow = Double.parseDouble(str(flow, "totalMeal"));
        }
        BigDecimal realFee = BigDecimal.ZERO;
        JsonElement lines = account.data.getAsJsonObject("bills").get("0");
        if (lines != null) {
            for (JsonElement line : lines.getAsJsonArray()) {
                realFee = realFee.add(new BigDecimal(line.getAsJsonArray().get(1).getAsString()));
            }
        }
        JsonObject head = object("restFlow", String.format(Locale.ROOT, "%.2f", restFlow));
        head.addProperty("totalFlow", String.format(Locale.ROOT, "%.2f", totalFlow));
        head.addProperty("realFee", realFee.setScale(2).toPlainString());
        head.addProperty("curFee", str(account.data, "balance"));
        data.add("head", head);
        data.add("bill", bill(account, 0, mobile));
        if (mobile) {
            data.add("rest", account.data.get("rest").deepCopy());
            JsonArray packages = new JsonArray();
            for (JsonElement group : account.data.getAsJsonArray("packages")) {
                packages.addAll(group.getAsJsonObject().getAsJsonArray("data").deepCopy());
            }
            data.add("package", packages);
        } else {
            JsonObject rest = new JsonObject();
            rest.add("voice", account.data.get("voice").deepCopy());
            rest.add("flow", account.data.get("flow").deepCopy());
            data.add("rest", rest);
            data.add("package", account.data.get("package"));
        }
        return data;
    }

    private static JsonArray bill(Account account, int offset, boolean mobile) {
        JsonArray bill = new JsonArray();
        JsonElement lines = account.data.getAsJsonObject("bills").get(String.valueOf(offset));
        if (lines == null) {
            return bill;
        }
        for (JsonElement element : lines.getAsJsonArray()) {
            JsonArray line = element.getAsJsonArray();
            JsonObject item = object(mobile ? "itemName" : "name", line.get(0).getAsString());
            item.addProperty(mobile ? "itemValue" : "value", line.get(1).getAsString() + "元");
            bill.add(item);
        }
        return bill;
    }

    private String startTask(String phone) {
        Task task = new Task();
        task.phone = phone;
        task.end = System.currentTimeMillis() + taskMillis;
        String taskId = hex(8);
        tasks.put(taskId, task);
        return taskId;
    }

    /** A finished task reloads its account from the data file, keeping its sign and password. */
    private void finishTasks() throws IOException {
        // No operator is contacted and no timer runs. Tasks past their end time are completed at
        // the start of the next request, so an edit to the data file after startup reaches an
        // account only when one of its tasks completes.
        long now = System.currentTimeMillis();
        for (Task task : tasks.values()) {
            if (!task.done && now >= task.end) {
                task.done = true;
                Account account = accounts.get(task.phone);
                account.data = readAccounts().getAsJsonObject(task.phone);
                account.updatetime = now;
            }
        }
    }

    private static String operatorOf(String phone) throws Answer {
        if (!phone.matches("1[3-9]\\d{9}")) {
            throw new Answer(400, "请输入正确的手机号");
        }
        String prefix = phone.substring(0, 3);
        return MOBILE.contains(prefix) ? "mobile" : UNICOM.contains(prefix) ? "unicom" : "telecom";
    }

    private String hex(int bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            builder.append(String.format("%02x", random.nextInt(256)));
        }
        return builder.toString();
    }

    private static String str(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static JsonObject object(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    /** Args: [port (8686)] [refresh task seconds (6)]; data file: system property billserver.data. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 6;
        Path file = Paths.get(System.getProperty("billserver.data", "stubs/server/accounts.json"));
        BillServer server = new BillServer(port, file, seconds * 1000).start();
        System.out.println("BillServer (stand-in of the app's server) on http://127.0.0.1:" + server.getPort()
                + ", data " + file + ", refresh task " + seconds + " s");
    }
}
