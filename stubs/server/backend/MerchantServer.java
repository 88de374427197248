package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the merchant backend that the app talks to: the real server is not part of this project and can't
 * be had. It runs on the JDK's own HTTP server on 127.0.0.1 and keeps its state in memory.
 *
 * Each call is one path, posted a JSON object of parameters with the session in the "sessionId" header, and answers
 * {code, msg, success, resultObject}: code "0" on success, "302" for a session it doesn't know (log in again).
 * A pay request makes an order of the request's fields, with receiptAmount the total, discountAmount 0.00 and payType
 * the wallet of its pay code (10-15 WeChat "5", 25-30 Alipay "2", 62 UnionPay "7"; others keep the request's).
 * Its outcome comes from the pay code's last digit: 1 fails (code "1"); 5 is a Huabei (credit) payment, which the
 * merchants here don't take (code "3001", no order); 2, 3, 4, 6 and 7 wait for the customer ("paying"): on the next
 * queryOrder 3 is paid and 4 fails, 2, 6 and 7 stay paying; any other digit is paid. queryOrder answers a failed
 * order as pay does (code "1"). Closing a paid order answers "2502" with the order, an unknown one "2503", a 6 order
 * "2501" (the channel can't close it), a 7 order "9999" (busy); any other is closed. precreate makes a paying order
 * for a payment code (no pay code): its qrCode is this server's /qr/ORDERID, and opening that address pays it,
 * by WeChat ("5") from a client whose User-Agent holds "MicroMessenger", else by Alipay ("2"). The home figures
 * are sums over today's paid orders. The app's order lists ask for pages (pageNo from 1, pageSize) of the account's
 * orders, the latest first: "cashOrderDays" the days with cashier orders {date, count, amount (paid)}, "cashOrders"
 * a day's cashier orders, "typeOrders" the orders of a list type (of a day, when "date" is given), which
 * {@link #addOrder} adds. "menuInfo" answers the merchants' menu (a default, or {@link #setMenu}); "backlog" the
 * account's backlog messages {appMsgVoList: [...]}, added with {@link #addBacklog}; "bdInfo" the sales manager that
 * {@link #setSalesManager} assigned, else the contact page. "logout" ends the
 * session; "orderList" answers the account's orders, the H5 pages ask for it (and any other path) through sendHttpRequest.
 * A picture posted as multipart/form-data to /upload/picture (its first part with a filename) is kept in memory and
 * answered {url: the address that GET serves it back at}; this upload needs no session. The results of the
 * voice announcements (speechCallback, no sign-in needed) are kept as received, for {@link #speechCallbacks()}.
 * "shopList" answers the account's shops {pageData: {shops: [{shopId, shopName}]}}, added with {@link #addShop}.
 * Voice broadcast settings: "updateShopList" sets the account's broadcast shop (the list's first); each account
 * keeps at each shop a setting per switch type ({switchType, switchSet OPEN/CLOSED, limitation 0 (all) or 1 (only
 * the ids in limitationList)}), which "updateUserSwitchSetting" creates (CLOSED, 0, []) or changes, the given fields
 * only, refusing while no shop is set; "updateCancelOrderSwitch" sets the account's order-cancel announcement
 * ("1": OPEN, else CLOSED); "appVoiceSet" answers the shop, its settings and that switch. "deviceList" answers the
 * shop's payment codes (deviceType QRCODE) or devices of a type, as {@link #addDevice} gave them.
 * For the device cloud, "device/app/login" is posted the device id (a JSON string) and answers, as a JSON text in
 * resultObject, the MQTT credentials of that device (a fresh password each time) on the broker of
 * {@link #startBroker}, a real Moquette broker that takes only the credentials handed out last.
 *
 * Launch: "launch" is posted the app's version and device facts and answers the version set by {@link #setAppVersion}
 * when it is newer, the H5 modules of {@link #addH5Module} {name, version, address, hashcode (the zip's MD5)}, autoLogin
 * "true" while the session is known, and the device's guid (a new one when none is sent); each module's zip, built
 * here in memory (NAME/index.html), is served at /h5/NAME.zip. "sendVerifyCode" keeps a fresh 6-digit code for an
 * 11-digit phone ({@link #verifyCode}); "bindAccount" binds the phone to the aliUserId with that code ({@link #boundPhone})
 * and answers a session of the phone's account.
 *
 * Start: java -cp target/test-classes:(the test class path) backend.MerchantServer PORT [MQTT_PORT], or see README.
 */
public class MerchantServer {

    /** One call: the signed-in account (null when the call needs none) and the parameters in, the reply out. */
    interface Call {
        JsonObject handle(String account, JsonObject params);
    }

    /** The merchants' menu: the home page's store, menu grid and news (tab0), the profile's rows (tab3). */
    private static final String MENU = "{tab0: {store: {title: '门店简介', router: 'vuepages/index.html#/store', target: 'local'},"
            + " menuList: [{title: '会员', router: 'vuepages/index.html#/member'}, {title: '营销', router: 'vuepages/index.html#/marketing'},"
            + " {title: '报表', router: 'vuepages/index.html#/report'}],"
            + " news: {title: '收款播报升级', router: 'vuepages/index.html#/news', target: 'local'}},"
            + " tab3: {menuList: [[{title: '语音播报'}, {title: '销售经理'}], [{title: '帮助中心', router: 'vuepages/index.html#/help'}]]}}";

    private final Gson gson = new Gson();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> speechCallbacks = new ArrayList<>();
    private final Map<String, JsonArray> shops = new HashMap<>();
    private final byte[] signKey = new SecureRandom().generateSeed(32);
    private final List<byte[]> pictures = new ArrayList<>();
    private final List<String> pictureTypes = new ArrayList<>();
    /** Each account's broadcast shop {shopId, shopName}. */
    private final Map<String, JsonObject> voiceShops = new HashMap<>();
    /** The switch settings by type, of each account at each shop. */
    private final Map<String, JsonObject> voiceSwitches = new HashMap<>();
    /** The orders that reach the server from elsewhere, by the app's order list type: 1 POS (点餐), 2 takeaway, 3 abnormal. */
    private final List<JsonObject> otherOrders = new ArrayList<>();
    /** Each account's backlog messages {title, count, nextStip}. */
    private final Map<String, JsonArray> backlogs = new HashMap<>();
    /** The merchants' menu, as JSON text. */
    private String menu = MENU;
    /** Each account's sales manager's mobile. */
    private final Map<String, String> salesManagers = new HashMap<>();
    /** Each account's order-cancel announcement, OPEN or CLOSED. */
    private final Map<String, String> escapeWarnSwitches = new HashMap<>();
    /** The shops' payment codes and devices {shopId, deviceType, id, name}. */
    private final List<JsonObject> devices = new ArrayList<>();
    /** The session id of the call being handled. */
    private String session;
    private HttpServer http;
    private final Map<String, String> devicePasswords = new HashMap<>();
    private Server broker;
    private String mqttUrl;
    private JsonObject appVersion;
    private final Map<String, JsonObject> h5Modules = new HashMap<>();
    private final Map<String, byte[]> h5Zips = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, String> boundPhones = new HashMap<>();

    public static void main(String[] args) throws IOException {
        MerchantServer server = new MerchantServer();
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("merchant backend stand-in on http://127.0.0.1:" + port + "/");
        if (args.length > 1) {
            server.startBroker(Integer.parseInt(args[1]));
            System.out.println("MQTT broker on " + server.mqttUrl);
        }
    }

    /** Starts on 127.0.0.1 at the port (0: any free one) and returns the bound port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("login", false, this::login);
        handle("pay", true, this::pay);
        handle("queryOrder", true, (account, params) -> {
            JsonObject order = find(account, params);
            if (order == null) {
                return fail("-1", "订单不存在", null);
            }
            String code = text(order, "authCode");
            if ("paying".equals(text(order, "status")) && (code.endsWith("3") || code.endsWith("4"))) {
                order.addProperty("status", code.endsWith("3") ? "paid" : "failed");
            }
            return answer(order);
        });
        handle("precreate", true, (account, params) -> {
            JsonObject order = newOrder(account, params, "paying");
            if (order != null) {
                order.addProperty("qrCode", "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort()
                        + "/qr/" + text(order, "orderId"));
            }
            return order == null ? fail("-1", "收款金额不正确", null) : ok(order);
        });
        http.createContext("/qr/", exchange -> {
            String orderId = exchange.getRequestURI().getPath().substring("/qr/".length());
            String agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
            String page = "订单不存在";
            synchronized (this) {
                for (JsonObject order : orders) {
                    if (orderId.equals(text(order, "orderId")) && "paying".equals(text(order, "status"))) {
                        order.addProperty("status", "paid");
                        order.addProperty("payType", agent.contains("MicroMessenger") ? "5" : "2");
                        page = "支付成功";
                    }
                }
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        handle("closeOrder", true, this::closeOrder);
        handle("homePage", true, this::homePage);
        handle("userInfo", true, (account, params) -> {
            JsonObject user = new JsonObject();
            user.addProperty("name", account);
            user.addProperty("mobile", account);
            return ok(user);
        });
        handle("bdInfo", true, (account, params) -> {
            // the merchant's sales manager (setSalesManager); without one the app is sent to the contact page
            JsonObject bd = new JsonObject();
            String mobile = salesManagers.get(account);
            bd.addProperty("bdFlag", mobile != null);
            if (mobile != null) {
                bd.addProperty("bdMobile", mobile);
            } else {
                bd.addProperty("router", "vuepages/index.html#/concat");
            }
            return ok(bd);
        });
        handle("menuInfo", true, (account, params) -> ok(JsonParser.parseString(menu)));
        handle("backlog", true, (account, params) -> {
            JsonObject msgs = new JsonObject();
            msgs.add("appMsgVoList", backlogs.getOrDefault(account, new JsonArray()));
            return ok(msgs);
        });
        handle("cashOrderDays", true, (account, params) -> {
            Map<String, JsonObject> days = new LinkedHashMap<>();
            for (JsonObject order : latestFirst(orders, account, "")) {
                JsonObject day = days.computeIfAbsent(text(order, "payDate"), date -> {
                    JsonObject d = new JsonObject();
                    d.addProperty("date", date);
                    d.addProperty("count", 0);
                    d.addProperty("amount", "0.00");
                    return d;
                });
                day.addProperty("count", day.get("count").getAsInt() + 1);
                if ("paid".equals(text(order, "status"))) {
                    day.addProperty("amount", amount(day, "amount").add(amount(order, "totalAmount")).setScale(2, RoundingMode.HALF_UP).toPlainString());
                }
            }
            return ok(page(new ArrayList<>(days.values()), params));
        });
        handle("cashOrders", true, (account, params) -> ok(page(latestFirst(orders, account, text(params, "date")), params)));
        handle("typeOrders", true, (account, params) -> {
            List<JsonObject> list = latestFirst(otherOrders, account, text(params, "date"));
            list.removeIf(order -> !text(params, "orderType").equals(text(order, "orderType")));
            return ok(page(list, params));
        });
        handle("authSign", true, this::authSign);
        handle("speechCallback", false, (account, params) -> {
            speechCallbacks.add(params);
            return ok(null);
        });
        handle("logout", true, (account, params) -> {
            sessions.remove(session);
            return ok(null);
        });
        handle("orderList", true, (account, params) -> {
            JsonArray list = new JsonArray();
            for (JsonObject order : orders) {
                if (account.equals(text(order, "account"))) {
                    list.add(order);
                }
            }
            return ok(list);
        });
        handle("shopList", true, (account, params) -> {
            JsonObject pageData = new JsonObject();
            pageData.add("shops", shops.getOrDefault(account, new JsonArray()));
            JsonObject result = new JsonObject();
            result.add("pageData", pageData);
            return ok(result);
        });
        handle("appVoiceSet", true, this::appVoiceSet);
        handle("updateShopList", true, (account, params) -> {
            voiceShops.put(account, params.getAsJsonArray("shopList").get(0).getAsJsonObject());
            return ok(null);
        });
        handle("updateUserSwitchSetting", true, this::updateUserSwitchSetting);
        handle("updateCancelOrderSwitch", true, (account, params) -> {
            escapeWarnSwitches.put(account, "1".equals(text(params, "cancelOrderStatus")) ? "OPEN" : "CLOSED");
            return ok(null);
        });
        handle("deviceList", true, (account, params) -> {
            JsonArray list = new JsonArray();
            for (JsonObject device : devices) {
                if (text(params, "shopId").equals(text(device, "shopId")) && text(params, "deviceType").equals(text(device, "deviceType"))) {
                    list.add(device);
                }
            }
            return ok(list);
        });
        http.createContext("/device/app/login", exchange -> {
            try {
                JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                String deviceId = body.isJsonPrimitive() ? body.getAsString().trim() : "";
                send(exchange, deviceId.isEmpty() || mqttUrl == null ? fail("-1", "设备登录失败", null) : ok(deviceAuth(deviceId)));
            } finally {
                exchange.close();
            }
        });
        http.createContext("/upload/picture", this::uploadPicture);
        handle("launch", false, this::launch);
        handle("sendVerifyCode", false, (account, params) -> {
            String phone = text(params, "phone");
            if (!phone.matches("1\\d{10}")) {
                return fail("-1", "请输入正确的手机号", null);
            }
            verifyCodes.put(phone, String.format("%06d", new SecureRandom().nextInt(1_000_000)));
            return ok(null);
        });
        handle("bindAccount", false, (account, params) -> {
            String phone = text(params, "phone");
            if (text(params, "aliUserId").isEmpty()) {
                return fail("-1", "支付宝账号信息缺失，请重新授权", null);
            }
            if (!text(params, "verifyCode").equals(verifyCodes.get(phone))) {
                return fail("-1", "验证码错误", null);
            }
            verifyCodes.remove(phone);
            boundPhones.put(text(params, "aliUserId"), phone);
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, phone);
            return ok(new JsonPrimitive(sessionId));
        });
        http.createContext("/h5/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/h5/".length()).replace(".zip", "");
            byte[] zip;
            synchronized (this) {
                zip = h5Zips.get(name);
            }
            if (zip == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, zip.length);
                exchange.getResponseBody().write(zip);
            }
            exchange.close();
        });
        http.createContext("/picture/", exchange -> {
            try {
                int id = Integer.parseInt(exchange.getRequestURI().getPath().substring("/picture/".length()));
                byte[] bytes;
                synchronized (this) {
                    bytes = pictures.get(id);
                    exchange.getResponseHeaders().set("Content-Type", pictureTypes.get(id));
                }
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(404, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        if (broker != null) {
            broker.stopServer();
        }
    }

    /** Starts the MQTT broker on 127.0.0.1 at the port (0: any free one); device logins point at it from now on. */
    public Server startBroker(int port) throws IOException {
        if (port == 0) {
            // Moquette learns the port it bound only later: a free one is taken here
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config), null, null, (clientId, userName, password) -> {
            synchronized (this) {
                return password != null && new String(password, StandardCharsets.UTF_8).equals(devicePasswords.get(userName));
            }
        }, null);
        mqttUrl = "tcp://127.0.0.1:" + port;
        return broker;
    }

    /** The device's MQTT credentials as the JSON text that Auth is read from; its earlier password stops working. */
    private synchronized JsonPrimitive deviceAuth(String deviceId) {
        String password = UUID.randomUUID().toString();
        devicePasswords.put(deviceId, password);
        JsonObject auth = new JsonObject();
        auth.addProperty("clientId", deviceId);
        auth.addProperty("userName", deviceId);
        auth.addProperty("password", password);
        auth.addProperty("keep_alive", "60");
        auth.addProperty("connect_timeout", "10");
        auth.addProperty("clean_session", "true");
        auth.addProperty("url", mqttUrl);
        return new JsonPrimitive(gson.toJson(auth));
    }

    /** The version that launch answers to an older app, its APK at the address. */
    public synchronized void setAppVersion(String version, String address, boolean forceUpdate) {
        appVersion = new JsonObject();
        appVersion.addProperty("version", version);
        appVersion.addProperty("address", address);
        appVersion.addProperty("forceUpdate", String.valueOf(forceUpdate));
    }

    /** Publishes an H5 module at a version: a zip of NAME/index.html showing the text, and its MD5. */
    public synchronized void addH5Module(String name, String version, String text) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + "/index.html"));
            zip.write(("<html><head><meta charset=\"utf-8\"></head><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes.toByteArray())) {
            md5.append(String.format("%02x", b));
        }
        JsonObject module = new JsonObject();
        module.addProperty("name", name);
        module.addProperty("version", version);
        module.addProperty("hashcode", md5.toString());
        h5Modules.put(name, module);
        h5Zips.put(name, bytes.toByteArray());
    }

    /** From now on serves the module's zip with one byte changed, as a download spoilt on the way would arrive. */
    public synchronized void corruptH5Module(String name) {
        h5Zips.get(name)[0] ^= 1;
    }

    /** The code last sent to the phone, not yet used. */
    public synchronized String verifyCode(String phone) {
        return verifyCodes.get(phone);
    }

    /** The phone bound to the Alipay user. */
    public synchronized String boundPhone(String aliUserId) {
        return boundPhones.get(aliUserId);
    }

    /** The voice announcement results reported so far, as received. */
    public synchronized List<JsonObject> speechCallbacks() {
        return new ArrayList<>(speechCallbacks);
    }

    /** Adds a paid order of the account on the day (yyyy-MM-dd): orderType "0" one taken at another cashier, 1 a POS
     *  (点餐), 2 a takeaway or 3 an abnormal order, which reach the server from elsewhere. */
    public synchronized void addOrder(String account, String orderType, String date, String amount) {
        List<JsonObject> list = "0".equals(orderType) ? orders : otherOrders;
        JsonObject order = new JsonObject();
        order.addProperty("orderId", ("0".equals(orderType) ? "" : orderType + "-") + (list.size() + 1));
        order.addProperty("account", account);
        order.addProperty("orderType", orderType);
        order.addProperty("payDate", date);
        order.addProperty("totalAmount", amount);
        order.addProperty("receiptAmount", amount);
        order.addProperty("status", "paid");
        list.add(order);
    }

    /** Adds a backlog message to the account's: its title, how many items wait, and the page that handles them. */
    public synchronized void addBacklog(String account, String title, int count, String nextStip) {
        JsonObject msg = new JsonObject();
        msg.addProperty("title", title);
        msg.addProperty("count", count);
        msg.addProperty("nextStip", nextStip);
        backlogs.computeIfAbsent(account, key -> new JsonArray()).add(msg);
    }

    /** Sets the merchants' menu (JSON text, as "menuInfo" answers it). */
    public synchronized void setMenu(String json) {
        menu = json;
    }

    /** Assigns the account a sales manager at the mobile. */
    public synchronized void setSalesManager(String account, String mobile) {
        salesManagers.put(account, mobile);
    }

    /** Adds a shop to the account's shops. */
    public synchronized void addShop(String account, String shopId, String shopName) {
        JsonObject shop = new JsonObject();
        shop.addProperty("shopId", shopId);
        shop.addProperty("shopName", shopName);
        shops.computeIfAbsent(account, key -> new JsonArray()).add(shop);
    }

    /** Gives the shop a payment code (deviceType QRCODE) or a device of a type (SMART_BOX, POS, MKL, FAST_BOX). */
    public synchronized void addDevice(String shopId, String deviceType, String id, String name) {
        JsonObject device = new JsonObject();
        device.addProperty("shopId", shopId);
        device.addProperty("deviceType", deviceType);
        device.addProperty("id", id);
        device.addProperty("name", name);
        devices.add(device);
    }

    private void handle(String path, boolean signedIn, Call call) {
        http.createContext("/" + path, exchange -> {
            try {
                JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                JsonObject params = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
                JsonObject reply;
                synchronized (this) {
                    session = String.valueOf(exchange.getRequestHeaders().getFirst("sessionId"));
                    String account = sessions.get(session);
                    reply = signedIn && account == null ? fail("302", "登录已失效，请重新登录", null) : call.handle(account, params);
                }
                send(exchange, reply);
            } finally {
                exchange.close();
            }
        });
    }

    private void send(HttpExchange exchange, JsonObject reply) throws IOException {
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Keeps the multipart body's first file part and answers the address it is served back at. */
    private void uploadPicture(HttpExchange exchange) throws IOException {
        try {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int at = type.indexOf("boundary=");
            byte[] body = exchange.getRequestBody().readAllBytes();
            // ISO-8859-1 keeps one char per byte, so the file's bytes are cut out of the text at the same offsets
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = at < 0 ? null : "--" + type.substring(at + "boundary=".length()).replace("\"", "");
            JsonObject reply = fail("-1", "未收到图片", null);
            for (int start = boundary == null ? -1 : text.indexOf(boundary); start >= 0; ) {
                int next = text.indexOf(boundary, start + boundary.length());
                int headersEnd = text.indexOf("\r\n\r\n", start);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = text.substring(start, headersEnd).toLowerCase();
                if (headers.contains("filename=")) {
                    int typeAt = headers.indexOf("content-type:");
                    String partType = typeAt < 0 ? "application/octet-stream" : headers.substring(typeAt + "content-type:".length()).split("\r\n")[0].trim();
                    byte[] picture = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                    int id;
                    synchronized (this) {
                        pictures.add(picture);
                        pictureTypes.add(partType);
                        id = pictures.size() - 1;
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/picture/" + id);
                    reply = ok(result);
                    break;
                }
                start = next;
            }
            send(exchange, reply);
        } finally {
            exchange.close();
        }
    }

    private JsonObject login(String nobody, JsonObject params) {
        String account = text(params, "account");
        if (account.isEmpty() || text(params, "password").isEmpty()) {
            return fail("-1", "账号或密码错误", null);
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, account);
        return ok(new JsonPrimitive(sessionId));
    }

    private JsonObject launch(String account, JsonObject params) {
        JsonObject result = new JsonObject();
        if (appVersion != null && newer(text(appVersion, "version"), text(params, "appVersion"))) {
            result.add("appVersion", appVersion);
        }
        JsonArray modules = new JsonArray();
        for (JsonObject module : h5Modules.values()) {
            JsonObject served = module.deepCopy();
            served.addProperty("address", "http://127.0.0.1:" + http.getAddress().getPort() + "/h5/" + text(module, "name") + ".zip");
            modules.add(served);
        }
        result.add("h5Modules", modules);
        result.addProperty("autoLogin", String.valueOf(account != null));
        String guid = text(params, "guid");
        result.addProperty("guid", guid.isEmpty() ? UUID.randomUUID().toString() : guid);
        return ok(result);
    }

    /** Whether the dotted version is above the other, number by number ("1.10" above "1.9"). */
    private static boolean newer(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private JsonObject pay(String account, JsonObject params) {
        String code = text(params, "authCode");
        if (code.endsWith("5")) {
            return fail("3001", "本店不支持花呗付款，请顾客使用支付宝余额或银行卡付款", null);
        }
        char last = code.isEmpty() ? '0' : code.charAt(code.length() - 1);
        JsonObject order = newOrder(account, params, last == '1' ? "failed" : "23467".indexOf(last) >= 0 ? "paying" : "paid");
        if (order == null) {
            return fail("-1", "收款金额不正确", null);
        }
        String wallet = code.length() < 2 ? "" : code.substring(0, 2);
        if (wallet.compareTo("10") >= 0 && wallet.compareTo("15") <= 0) {
            order.addProperty("payType", "5");
        } else if (wallet.compareTo("25") >= 0 && wallet.compareTo("30") <= 0) {
            order.addProperty("payType", "2");
        } else if ("62".equals(wallet)) {
            order.addProperty("payType", "7");
        }
        return answer(order);
    }

    /** A new order of the request's fields in the given status, or null when its amount is not above zero. */
    private JsonObject newOrder(String account, JsonObject params, String status) {
        BigDecimal amount = amount(params, "totalAmount");
        if (amount.signum() <= 0) {
            return null;
        }
        JsonObject order = params.deepCopy();
        order.addProperty("orderId", String.valueOf(orders.size() + 1));
        order.addProperty("account", account);
        order.addProperty("payDate", LocalDate.now().toString());
        order.addProperty("receiptAmount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        order.addProperty("discountAmount", "0.00");
        order.addProperty("status", status);
        orders.add(order);
        return order;
    }

    /** The reply to pay and queryOrder: a failed order is refused with code "1", any other answered. */
    private static JsonObject answer(JsonObject order) {
        return "failed".equals(text(order, "status")) ? fail("1", "支付失败，请重新收款", order) : ok(order);
    }

    private JsonObject closeOrder(String account, JsonObject params) {
        JsonObject order = find(account, params);
        if (order == null) {
            return fail("2503", "订单不存在，收款结果未知", null);
        }
        if ("paid".equals(text(order, "status"))) {
            return fail("2502", "顾客已付款，无法关闭", order);
        }
        if (text(order, "authCode").endsWith("6")) {
            return fail("2501", "关闭订单失败，请重试", null);
        }
        if (text(order, "authCode").endsWith("7")) {
            return fail("9999", "系统繁忙，请稍后再试", null);
        }
        order.addProperty("status", "closed");
        return ok(order);
    }

    private JsonObject homePage(String account, JsonObject params) {
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal refunded = BigDecimal.ZERO;
        String today = LocalDate.now().toString();
        for (JsonObject order : orders) {
            if (account.equals(text(order, "account")) && "paid".equals(text(order, "status"))
                    && today.equals(text(order, "payDate"))) {
                paid = paid.add(amount(order, "totalAmount"));
                refunded = refunded.add(amount(order, "refundMoney"));
            }
        }
        JsonObject figures = new JsonObject();
        figures.addProperty("payAmt", paid.setScale(2, RoundingMode.HALF_UP).toPlainString());
        figures.addProperty("income", paid.subtract(refunded).setScale(2, RoundingMode.HALF_UP).toPlainString());
        figures.addProperty("refundMoney", refunded.setScale(2, RoundingMode.HALF_UP).toPlainString());
        return ok(figures);
    }

    /** The account's switch settings at its broadcast shop, by type. */
    private JsonObject voiceSwitches(String account, JsonObject shop) {
        return voiceSwitches.computeIfAbsent(account + "/" + text(shop, "shopId"), key -> new JsonObject());
    }

    private JsonObject appVoiceSet(String account, JsonObject params) {
        JsonArray shops = new JsonArray();
        JsonArray switches = new JsonArray();
        JsonObject shop = voiceShops.get(account);
        if (shop != null) {
            shops.add(shop);
            for (Map.Entry<String, JsonElement> setting : voiceSwitches(account, shop).entrySet()) {
                switches.add(setting.getValue());
            }
        }
        JsonObject personalization = new JsonObject();
        personalization.addProperty("escapeWarnSwitch", escapeWarnSwitches.getOrDefault(account, "CLOSED"));
        JsonObject set = new JsonObject();
        set.add("shopList", shops);
        set.add("userSwitchSettings", switches);
        set.add("personalizationSetting", personalization);
        return ok(set);
    }

    private JsonObject updateUserSwitchSetting(String account, JsonObject params) {
        JsonObject shop = voiceShops.get(account);
        if (shop == null) {
            return fail("-1", "请先设置播报门店", null);
        }
        String type = text(params, "switchType");
        JsonObject setting = voiceSwitches(account, shop).getAsJsonObject(type);
        if (setting == null) {
            setting = new JsonObject();
            setting.addProperty("switchType", type);
            setting.addProperty("switchSet", "CLOSED");
            setting.addProperty("limitation", 0);
            setting.add("limitationList", new JsonArray());
            voiceSwitches(account, shop).add(type, setting);
        }
        for (String key : new String[]{"switchSet", "limitation", "limitationList"}) {
            if (params.has(key)) {
                setting.add(key, params.get(key));
            }
        }
        return ok(null);
    }

    /** The sign string that the app hands to the Alipay sign-in: the account and a fresh target id, HMAC-signed. */
    private JsonObject authSign(String account, JsonObject params) {
        String content = "account=" + account + "&target_id=" + UUID.randomUUID();
        StringBuilder sign = new StringBuilder();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02x", b));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return ok(new JsonPrimitive(content + "&sign=" + sign));
    }

    /** The account's orders of the list (only the day's when date isn't empty), the latest day first, within it the latest first. */
    private static List<JsonObject> latestFirst(List<JsonObject> list, String account, String date) {
        List<JsonObject> result = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject order = list.get(i);
            if (account.equals(text(order, "account")) && (date.isEmpty() || date.equals(text(order, "payDate")))) {
                result.add(order);
            }
        }
        result.sort((a, b) -> text(b, "payDate").compareTo(text(a, "payDate")));
        return result;
    }

    /** Page pageNo (from 1) of pageSize items of the list. */
    private static JsonArray page(List<JsonObject> list, JsonObject params) {
        int size = amount(params, "pageSize").intValue();
        int from = (amount(params, "pageNo").intValue() - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(list.size(), from + size); i++) {
            page.add(list.get(i));
        }
        return page;
    }

    /** The account's order with the given orderId, or else with the given clientOrderId. */
    private JsonObject find(String account, JsonObject params) {
        String orderId = text(params, "orderId");
        String clientOrderId = text(params, "clientOrderId");
        for (JsonObject order : orders) {
            if (account.equals(text(order, "account")) && (orderId.equals(text(order, "orderId"))
                    || !clientOrderId.isEmpty() && clientOrderId.equals(text(order, "clientOrderId")))) {
                return order;
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static BigDecimal amount(JsonObject object, String key) {
        try {
            return new BigDecimal(text(object, key));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static JsonObject ok(JsonElement result) {
        return reply(true, "0", "成功", result);
    }

    private static JsonObject fail(String code, String msg, JsonElement result) {
        return reply(false, code, msg, result);
    }

    private static JsonObject reply(boolean success, String code, String msg, JsonElement result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.addProperty("success", success);
        reply.add("resultObject", result);
        return reply;
    }
}
