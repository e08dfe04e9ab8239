/*
 * Stand-in for the app's backend (the real server can't be had here): a small working HTTP server
 * for the calls in request/Api.kt, keeping users, verification codes, sessions and ad views in
 * memory. Every answer has the shape BaseResponse reads: {"code", "msg", "data"} with code "200"
 * for success, "401" for a missing or unknown token and "500" with a message for a refused request.
 * The token travels in the "token" header. The text message that would carry a verification code
 * is printed to the console instead (and kept for tests: lastCode). POST /stub/adView?mobile=
 * stands for the ad network's reward callback and counts one view for today.
 *
 * Run: mvn -q compile exec:java [-Dexec.args=PORT]   (default port 8360)
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StubBackend {

  public static final int DEFAULT_PORT = 8360;
  public static final String SCENE_REGISTER = "MOBILE_REGISTER";
  public static final String SCENE_CHANGE_PWD = "CHANGE_PWD";
  /** Rewarded views a user may watch a day. */
  public static final int MAX_WATCH_COUNT = 10;

  private static final String CODE_OK = "200";
  private static final String CODE_UNAUTHORIZED = "401";
  private static final String CODE_REFUSED = "500";

  private static class User {
    String id;
    String mobile;
    String pwd;
    String memberNo;
    int score;
    String appTicket;
    final Map<LocalDate, Integer> views = new HashMap<>();
  }

  /** Thrown by a handler to refuse a request with its code and message. */
  private static class Refused extends Exception {
    final String code;

    Refused(String code, String msg) {
      super(msg);
      this.code = code;
    }
  }

  private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  private final SecureRandom random = new SecureRandom();
  private final HttpServer server;
  private final Map<String, String> config;
  /** scene + ":" + mobile -> the last code sent */
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, User> usersByMobile = new HashMap<>();
  private final Map<String, User> sessions = new HashMap<>();

  public StubBackend(int port) throws IOException {
    try (InputStream in = StubBackend.class.getResourceAsStream("mall-config.json")) {
      config = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
          new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType());
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public StubBackend start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public String url() {
    return "http://localhost:" + server.getAddress().getPort() + "/";
  }

  /** The last verification code sent to mobile for scene, or null. */
  public synchronized String lastCode(String mobile, String scene) {
    return codes.get(scene + ":" + mobile);
  }

  /** Counts one rewarded ad view today for the user of mobile; returns today's count. */
  public synchronized int recordAdView(String mobile) {
    User user = usersByMobile.get(mobile);
    if (user == null) {
      throw new IllegalArgumentException("no user " + mobile);
    }
    return user.views.merge(LocalDate.now(), 1, Integer::sum);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    Object data;
    Map<String, Object> answer = new LinkedHashMap<>();
    try {
      switch (route) {
        case "GET /wechat/api/sms/sendCode":
          data = sendCode(query.get("mobile"), query.get("scene"));
          break;
        case "POST /wechat/login/register":
          data = register(body(exchange));
          break;
        case "POST /wechat/login":
          data = login(body(exchange));
          break;
        case "POST /wechat/login/changePwd":
          data = changePwd(body(exchange));
          break;
        case "GET /wechat/web/member/getUserInfo":
          data = userInfo(session(exchange), null);
          break;
        case "POST /wechat/logout":
          session(exchange);
          sessions.remove(exchange.getRequestHeaders().getFirst("token"));
          data = null;
          break;
        case "GET /wechat/login/ticket": {
          User user = session(exchange);
          user.appTicket = newSecret();
          data = userInfo(user, exchange.getRequestHeaders().getFirst("token"));
          break;
        }
        case "GET /wechat/watchRecord/count": {
          Map<String, Object> count = new LinkedHashMap<>();
          count.put("watchCount", session(exchange).views.getOrDefault(LocalDate.now(), 0));
          count.put("maxCount", MAX_WATCH_COUNT);
          data = count;
          break;
        }
        case "GET /wechat/mall/config/queryByKey":
          data = config.get(query.getOrDefault("key", ""));
          if (data == null) {
            throw new Refused(CODE_REFUSED, "配置不存在");
          }
          break;
        case "POST /stub/adView":
          try {
            data = recordAdView(query.get("mobile"));
          } catch (IllegalArgumentException e) {
            throw new Refused(CODE_REFUSED, "该手机号未注册");
          }
          break;
        default:
          send(exchange, 404, "{}");
          return;
      }
      answer.put("code", CODE_OK);
      answer.put("msg", "成功");
      answer.put("data", data);
    } catch (Refused refused) {
      answer.put("code", refused.code);
      answer.put("msg", refused.getMessage());
      answer.put("data", null);
    }
    send(exchange, 200, gson.toJson(answer));
  }

  private Object sendCode(String mobile, String scene) throws Refused {
    checkMobile(mobile);
    if (!SCENE_REGISTER.equals(scene) && !SCENE_CHANGE_PWD.equals(scene)) {
      throw new Refused(CODE_REFUSED, "不支持的验证码类型");
    }
    if (SCENE_CHANGE_PWD.equals(scene) && !usersByMobile.containsKey(mobile)) {
      throw new Refused(CODE_REFUSED, "该手机号未注册");
    }
    String code = String.format("%06d", random.nextInt(1_000_000));
    codes.put(scene + ":" + mobile, code);
    System.out.println("[stub-backend] code " + code + " sent to " + mobile + " (" + scene + ")");
    return null;
  }

  private Object register(JsonObject body) throws Refused {
    String mobile = field(body, "mobile");
    checkMobile(mobile);
    checkCode(mobile, SCENE_REGISTER, field(body, "code"));
    String pwd = checkPasswords(body);
    if (usersByMobile.containsKey(mobile)) {
      throw new Refused(CODE_REFUSED, "该手机号已注册");
    }
    int number = usersByMobile.size() + 1;
    User user = new User();
    user.id = String.valueOf(number);
    user.mobile = mobile;
    user.pwd = pwd;
    user.memberNo = String.format("TJ%06d", number);
    usersByMobile.put(mobile, user);
    codes.remove(SCENE_REGISTER + ":" + mobile);
    return logIn(user);
  }

  private Object login(JsonObject body) throws Refused {
    User user = usersByMobile.get(field(body, "mobile"));
    if (user == null) {
      throw new Refused(CODE_REFUSED, "该手机号未注册");
    }
    if (!user.pwd.equals(decodePassword(field(body, "pwd")))) {
      throw new Refused(CODE_REFUSED, "密码错误");
    }
    return logIn(user);
  }

  private Object changePwd(JsonObject body) throws Refused {
    String mobile = field(body, "mobile");
    User user = usersByMobile.get(mobile);
    if (user == null) {
      throw new Refused(CODE_REFUSED, "该手机号未注册");
    }
    checkCode(mobile, SCENE_CHANGE_PWD, field(body, "code"));
    user.pwd = checkPasswords(body);
    codes.remove(SCENE_CHANGE_PWD + ":" + mobile);
    return logIn(user);
  }

  private Map<String, Object> logIn(User user) {
    String token = newSecret();
    user.appTicket = newSecret();
    sessions.put(token, user);
    return userInfo(user, token);
  }

  private Map<String, Object> userInfo(User user, String token) {
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("id", user.id);
    info.put("token", token);
    info.put("mobile", user.mobile);
    info.put("appTicket", user.appTicket);
    info.put("memberNo", user.memberNo);
    info.put("score", String.valueOf(user.score));
    return info;
  }

  private User session(HttpExchange exchange) throws Refused {
    User user = sessions.get(exchange.getRequestHeaders().getFirst("token"));
    if (user == null) {
      throw new Refused(CODE_UNAUTHORIZED, "请先登录");
    }
    return user;
  }

  private void checkMobile(String mobile) throws Refused {
    if (mobile == null || !mobile.matches("\\d{11}")) {
      throw new Refused(CODE_REFUSED, "请输入正确手机号");
    }
  }

  private void checkCode(String mobile, String scene, String code) throws Refused {
    String sent = codes.get(scene + ":" + mobile);
    if (sent == null || !sent.equals(code)) {
      throw new Refused(CODE_REFUSED, "验证码错误");
    }
  }

  /** Both passwords decoded and equal; returns the password. */
  private String checkPasswords(JsonObject body) throws Refused {
    String pwd = decodePassword(field(body, "pwd"));
    if (pwd.isEmpty()) {
      throw new Refused(CODE_REFUSED, "请输入密码");
    }
    if (!pwd.equals(decodePassword(field(body, "pwd2")))) {
      throw new Refused(CODE_REFUSED, "两次密码输入不一致");
    }
    return pwd;
  }

  private String decodePassword(String base64) throws Refused {
    try {
      return new String(Base64.getDecoder().decode(base64 == null ? "" : base64), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new Refused(CODE_REFUSED, "密码格式错误");
    }
  }

  private String newSecret() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  private static String field(JsonObject body, String name) {
    return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
  }

  private static JsonObject body(HttpExchange exchange) throws IOException, Refused {
    try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
      return new JsonParser().parse(reader).getAsJsonObject();
    } catch (RuntimeException e) {
      throw new Refused(CODE_REFUSED, "请求格式错误");
    }
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return query;
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    StubBackend backend = new StubBackend(port).start();
    System.out.println("[stub-backend] listening on " + backend.url());
  }
}
