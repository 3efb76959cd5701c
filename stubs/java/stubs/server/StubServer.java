// 桩服务器: 代替备案门户的 REST 接口 (NetworkUtil.URL)、版本更新文件 (VERSION_INFO_URL) 与安装包、人脸比对服务器 (SAMPLE) 和短信网关 (验证码打印在控制台)
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlafen.beian.app.util.PlusCut;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * 一个端口上的三个服务器, 状态只在内存里, 每次 start 从 stubs/data/seed.json 重新读入.
 * 门户接口: 请求体 {"message": PlusCut.plus(参数)}, 参数是 JSON 或 HashMap.toString() 的 "{userid=7, loginWay=2}";
 * 回复 {"code": n, "message": PlusCut.plus(JSON 或提示语)}, code 0 为成功.
 * 人脸比对: 明文 JSON {"image1","image2"} (Base64 图片), 回复 {"error_code":0,"result":{"score":S}}.
 */
public class StubServer {

    private static final String PORTAL = "/mobilerestful/mobile/";
    private static final String UPDATE = "/beianpic/downapp/update.json";
    private static final String APK = "/beianpic/downapp/beian.apk";
    private static final String FACE = "/ixlafen/zzidcapi/sample";

    private static final PlusCut cipher = PlusCut.getInstance();
    private static final Random random = new Random();
    private static HttpServer server;
    private static JsonObject version;
    private static JsonArray accounts, identities, filings;
    private static final Map<String, String> sms = new HashMap<>();
    private static final List<JsonObject> logs = new ArrayList<>();

    /** 在 127.0.0.1 上启动 (port 为 0 时任选空闲端口), 返回实际端口. */
    public static synchronized int start(int port) throws IOException {
        stop();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        version = seed.getAsJsonObject("version");
        accounts = seed.getAsJsonArray("accounts");
        identities = seed.getAsJsonArray("identities");
        filings = seed.getAsJsonArray("filings");
        sms.clear();
        logs.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** 更新文件宣布的版本. */
    public static synchronized void setVersion(int versionCode, String versionName) {
        version.addProperty("versionCode", versionCode);
        version.addProperty("versionName", versionName);
    }

    /** 短信网关发往该手机号(或找回密码时的账号)且尚未校验的验证码, 没有时为 null. */
    public static synchronized String lastSms(String phone) {
        return sms.get(phone);
    }

    /** logRecord 收到的记录 (name、result 已解码, video 或 picture 为 Base64). */
    public static synchronized List<JsonObject> logRecords() {
        return new ArrayList<>(logs);
    }

    /** 备案当前状态的副本, 没有时为 null. */
    public static synchronized JsonObject filing(String keyid) {
        JsonObject f = find(filings, "keyid", keyid);
        return f == null ? null : f.deepCopy();
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals(UPDATE)) {
            JsonObject v = version.deepCopy();
            v.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + APK);
            send(ex, "application/json; charset=utf-8", v.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(APK)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bos)) {
                zip.putNextEntry(new ZipEntry("version.json"));
                zip.write(version.toString().getBytes(StandardCharsets.UTF_8));
            }
            send(ex, "application/vnd.android.package-archive", bos.toByteArray());
        } else if (path.equals(FACE)) {
            send(ex, "application/json; charset=utf-8", face(body).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(PORTAL)) {
            JsonObject reply;
            try {
                String text = cipher.cut(JsonParser.parseString(body).getAsJsonObject().get("message").getAsString());
                reply = portal(path.substring(PORTAL.length()), params(text));
            } catch (RuntimeException e) {
                reply = answer(1, "请求数据无法解析");
            }
            send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    private static JsonObject portal(String name, Map<String, String> p) {
        switch (name) {
            case "toLogin": {
                JsonObject a = account(p.get("account"), p.get("loginWay"));
                if (a == null) return answer(1, "账号不存在");
                if (!str(a, "password").equals(p.get("password"))) return answer(2, "密码错误");
                return answer(0, pick(a, "userid"));
            }
            case "sendValidate": {
                String key = p.containsKey("phone") ? p.get("phone") : p.get("username");
                String to = key;
                if ("13".equals(p.get("smslx")) && account(key, null) != null) return answer(1, "该手机号已注册");
                if (p.containsKey("username")) {
                    JsonObject a = account(key, null);
                    if (a == null) return answer(1, "账号不存在");
                    to = str(a, "phone");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                sms.put(key, code);
                System.out.println("[短信网关] 发往 " + to + " 的验证码: " + code + " (smslx " + p.get("smslx") + ", reqIp " + p.get("reqIp") + ")");
                return answer(0, "验证码已发送");
            }
            case "checksms": {
                String key = p.containsKey("phone") ? p.get("phone") : p.get("username");
                String code = sms.get(key);
                if (code == null) return answer(1, "请先获取验证码");
                if (!code.equals(p.get("smsCode"))) return answer(1, "验证码错误");
                sms.remove(key);
                return answer(0, "验证成功");
            }
            case "toRegister": {
                if (account(p.get("phone"), null) != null) return answer(1, "该手机号已注册");
                if (!p.get("password").equals(p.get("repassword"))) return answer(1, "两次输入密码不一致");
                int id = 0;
                for (JsonElement e : accounts) id = Math.max(id, e.getAsJsonObject().get("userid").getAsInt());
                JsonObject a = new JsonObject();
                a.addProperty("userid", id + 1);
                a.addProperty("loginWay", 2);
                a.addProperty("username", p.get("phone"));
                a.addProperty("phone", p.get("phone"));
                a.addProperty("email", "");
                a.addProperty("password", p.get("password"));
                a.addProperty("smstate", "0");
                accounts.add(a);
                return answer(0, pick(a, "userid"));
            }
            case "resetPassword": {
                if (!p.get("password").equals(p.get("repassword"))) return answer(1, "两次输入密码不一致");
                boolean found = false;
                for (JsonElement e : accounts) {
                    if (matches(e.getAsJsonObject(), p.get("account"))) {
                        e.getAsJsonObject().addProperty("password", p.get("password"));
                        found = true;
                    }
                }
                return found ? answer(0, "密码重置成功") : answer(1, "账号不存在");
            }
            case "getIdCardInfo": {
                JsonObject a = find(accounts, "userid", p.get("userid"));
                if (a == null) return answer(3, "用户不存在");
                JsonObject id = find(identities, "phone", str(a, "phone"));
                if (id == null || "0".equals(str(a, "smstate"))) return answer(1, "未实名认证");
                JsonObject r = pick(id, "name", "sex", "zjhm");
                r.add("username", a.get("username"));
                r.add("phone", a.get("phone"));
                r.add("email", a.get("email"));
                r.add("smstate", a.get("smstate"));
                return answer(0, r);
            }
            case "uploadAuthentication":
            case "uploadPicture": {
                // 读身份证 (OCR) 无法代替: 两面都是能解码的图片时, 答以数据里该账号(或该备案当前负责人)的身份
                String userid = null, keyid = null, front = null, back = null;
                for (JsonElement e : JsonParser.parseString(p.get("name")).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    userid = str(o, "userid");
                    keyid = str(o, "keyid");
                    if (picture(str(o, "picture")) == null) continue;
                    if ("1".equals(str(o, "fjlx"))) front = str(o, "picture");
                    if ("0".equals(str(o, "fjlx"))) back = str(o, "picture");
                }
                if (front == null || back == null) return answer(1, "请上传清晰的身份证正反面照片");
                JsonObject f = name.equals("uploadPicture") ? find(filings, "keyid", keyid) : null;
                JsonObject holder = f != null ? f : find(accounts, "userid", userid);
                if (holder == null) return answer(3, "用户不存在");
                holder.addProperty("zmFjnr", front);
                holder.addProperty("fmFjnr", back);
                if (f != null) {
                    JsonObject person = person(f);
                    JsonObject r = new JsonObject();
                    r.add("name", person.get("fzrXm"));
                    r.add("zjhm", person.get("fzrZjhm"));
                    return answer(0, r);
                }
                JsonObject id = find(identities, "phone", str(holder, "phone"));
                if (id == null) return answer(1, "未能识别身份证信息");
                if ("0".equals(str(holder, "smstate"))) holder.addProperty("smstate", "1");
                JsonObject r = pick(id, "name", "sex", "zjhm");
                r.add("smstate", holder.get("smstate"));
                return answer(0, r);
            }
            case "getVerificationQrCode": {
                JsonObject f = filing(p.get("keyid"), p.get("userid"));
                if (f == null) return answer(1, "未查询到该备案信息，请确认二维码是否有效");
                return answer(0, view(f));
            }
            case "realnameSaveMessage": {
                if (p.containsKey("ztid")) {
                    // 人脸核验通过: 核对证件号后进入下一步, 第 2 步起是网站负责人 (codeType 2)
                    JsonObject f = filing(p.get("ztid"), p.get("userid"));
                    if (f == null) return answer(1, "未查询到该备案信息");
                    if (f.get("sftj").getAsInt() == 1) return answer(1, "备案已提交审核，无需重复核验");
                    if (!str(person(f), "fzrZjhm").equals(p.get("cardNo"))) return answer(1, "证件号码与负责人信息不符");
                    int step = Math.min(f.get("step").getAsInt() + 1, 3);
                    f.addProperty("step", step);
                    if (step == 2) f.addProperty("codeType", "2");
                    return answer(0, view(f));
                }
                // 负责人手机号核验结果: 记下, 步骤不变
                JsonObject f = filing(p.get("keyid"), p.get("userid"));
                if (f == null) return answer(1, "未查询到该备案信息");
                f.addProperty("sjhy" + p.get("codetype"), p.get("step_result"));
                return answer(0, view(f));
            }
            case "submitAudit": {
                JsonObject f = filing(p.get("keyid"), p.get("userid"));
                if (f == null) return answer(1, "未查询到该备案信息");
                if (f.get("sftj").getAsInt() == 1) return answer(1, "备案已提交审核，无需重复提交");
                if (f.get("step").getAsInt() < 3) return answer(1, "信息核验尚未完成，暂不能提交审核");
                f.addProperty("sftj", 1);
                return answer(0, "提交成功，请等待审核");
            }
            case "logRecord": {
                JsonObject r = new JsonObject();
                for (Map.Entry<String, String> e : p.entrySet()) r.addProperty(e.getKey(), e.getValue());
                r.addProperty("name", URLDecoder.decode(p.get("name"), StandardCharsets.UTF_8));
                r.addProperty("result", URLDecoder.decode(p.get("result"), StandardCharsets.UTF_8));
                logs.add(r);
                System.out.println("[操作日志] " + str(r, "name") + " step " + p.get("step") + ": " + str(r, "result")
                        + (p.containsKey("video") ? " (视频)" : p.containsKey("picture") ? " (照片)" : ""));
                return answer(0, "记录成功");
            }
            default:
                return answer(404, "接口不存在: " + name);
        }
    }

    /** 两张 Base64 图片各缩成 16x16 的灰度格, score = 100 * (1 - 平均灰度差 / 255). */
    private static JsonObject face(String body) {
        JsonObject r = new JsonObject();
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            req = new JsonObject();
        }
        String image1 = str(req, "image1"), image2 = str(req, "image2");
        BufferedImage a = picture(image1), b = picture(image2);
        if (image1 == null || image2 == null || image1.isEmpty() || image2.isEmpty()) {
            r.addProperty("error_code", 222001);
            r.addProperty("error_msg", "缺少图片参数");
        } else if (a == null || b == null) {
            r.addProperty("error_code", 222202);
            r.addProperty("error_msg", "图片无法识别");
        } else {
            // No face is looked for here. The score only measures how alike the two pictures'
            // brightness is, cell by cell. Two identical pictures give 100.0 whatever they show. A
            // plain white picture against a plain black one gives 0.0.
            double[] x = cells(a), y = cells(b);
            double diff = 0;
            for (int i = 0; i < x.length; i++) diff += Math.abs(x[i] - y[i]);
            JsonObject result = new JsonObject();
            result.addProperty("score", Math.round(10000 * (1 - diff / x.length / 255)) / 100.0);
            r.addProperty("error_code", 0);
            r.add("result", result);
        }
        return r;
    }

    private static double[] cells(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        double[] sum = new double[256];
        int[] n = new int[256];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                int i = y * 16 / h * 16 + x * 16 / w;
                sum[i] += 0.299 * (c >> 16 & 255) + 0.587 * (c >> 8 & 255) + 0.114 * (c & 255);
                n[i]++;
            }
        }
        for (int i = 0; i < 256; i++) sum[i] /= Math.max(n[i], 1);
        return sum;
    }

    private static BufferedImage picture(String base64) {
        try {
            return base64 == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** 请求参数: JSON, 或 HashMap.toString() 的 "{k=v, k2=v2}". */
    private static Map<String, String> params(String text) {
        Map<String, String> p = new HashMap<>();
        if (text.contains("\"")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            String t = text.trim();
            for (String kv : t.substring(1, t.length() - 1).split(", ")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(kv.substring(0, i), kv.substring(i + 1));
            }
        }
        return p;
    }

    /** 备案的回复: 备案字段加上当前这一步要核验的负责人 (people 按 codeType 取). */
    private static JsonObject view(JsonObject f) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : f.entrySet()) {
            if (!e.getKey().equals("people")) v.add(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, JsonElement> e : person(f).entrySet()) v.add(e.getKey(), e.getValue());
        return v;
    }

    private static JsonObject person(JsonObject f) {
        JsonObject p = f.getAsJsonObject("people").getAsJsonObject(str(f, "codeType"));
        return p == null ? new JsonObject() : p;
    }

    private static JsonObject filing(String keyid, String userid) {
        JsonObject f = find(filings, "keyid", keyid);
        return f != null && str(f, "userid").equals(userid) ? f : null;
    }

    /** 按用户名/手机号/邮箱(备案码账号的用户名即备案码)找账号; loginWay 为 null 时不限登录方式. */
    private static JsonObject account(String name, String loginWay) {
        for (JsonElement e : accounts) {
            JsonObject a = e.getAsJsonObject();
            if ((loginWay == null || str(a, "loginWay").equals(loginWay)) && matches(a, name)) return a;
        }
        return null;
    }

    private static boolean matches(JsonObject a, String name) {
        return name != null && !name.isEmpty()
                && (name.equals(str(a, "username")) || name.equals(str(a, "phone")) || name.equals(str(a, "email")));
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) r.add(k, o.get(k));
        return r;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject answer(int code, Object message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", cipher.plus(message.toString()));
        return r;
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
