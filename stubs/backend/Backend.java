/*
 * Backend stand-in: a small HTTP server for the app's JSON API, on 127.0.0.1 and a free port, run
 * in the same JVM by the start and the tests. It keeps accounts, sessions, links, page events and
 * orders in memory and computes each answer from them. Its settings (what /api/config answers)
 * come from config.json beside this file. Billing and Google sign-in are plain stand-ins: an order
 * stays PENDING (nothing here marks one PAID), and "Google" signs in one stand-in account.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
  /** One signed-up user: what /api/me answers, plus the password and the page's events. */
  public static final class Account {
    public final JSONObject user = new JSONObject();
    public final JSONObject profile = new JSONObject();
    public final List<JSONObject> links = new ArrayList<>();
    /** Page views (link 0) and link clicks, each {at (epoch ms), link}. */
    final List<long[]> events = new ArrayList<>();
    String password;
  }

  private static Backend shared;

  public final String base;
  /** The settings that /api/config answers, read from config.json. */
  public final JSONObject config;
  public final Map<String, Account> accounts = new LinkedHashMap<>();
  /** Orders by invoice; each is what checkout answered. */
  public final Map<String, JSONObject> orders = new HashMap<>();
  private final Map<String, String> orderOwner = new HashMap<>();
  private final Map<String, String> sessions = new HashMap<>();
  /** One-time codes (Google sign-in) and signed-in web links, each to a username. */
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, String[]> webLinks = new HashMap<>();
  private long nextId = 1;

  /** The one stand-in in this JVM, started on first use. */
  public static synchronized Backend shared() throws Exception {
    if (shared == null) shared = new Backend();
    return shared;
  }

  private Backend() throws Exception {
    config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/config.json")),
        StandardCharsets.UTF_8));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", this::handle);
    server.start();
  }

  /** A page view (link 0) or a click on a link of the account's page. */
  private void record(Account a, long link) {
    a.events.add(new long[] {System.currentTimeMillis(), link});
  }

  private static final class Reply extends Exception {
    final int status;

    Reply(int status, String error) {
      super(error);
      this.status = status;
    }
  }

  private synchronized void handle(HttpExchange x) {
    try {
      String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
      Map<String, String> query = query(x.getRequestURI().getRawQuery());
      ByteArrayOutputStream in = new ByteArrayOutputStream();
      try (InputStream is = x.getRequestBody()) { is.transferTo(in); }
      String raw = in.toString(StandardCharsets.UTF_8);
      JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
      try {
        if (!path.startsWith("/api/")) page(x, method, path);
        else json(x, 200, api(x, method, path, query, body));
      } catch (Reply r) {
        json(x, r.status, new JSONObject().put("error", r.getMessage()));
      }
    } catch (Exception e) {
      try { json(x, 500, new JSONObject().put("error", String.valueOf(e))); } catch (Exception ignored) {}
    } finally {
      x.close();
    }
  }

  private JSONObject api(HttpExchange x, String method, String path, Map<String, String> q,
                         JSONObject b) throws Exception {
    String route = method + " " + path;
    switch (route) {
      case "POST /api/register": return register(x, b);
      case "POST /api/login": {
        String id = b.optString("identifier").trim().toLowerCase();
        for (Account a : accounts.values()) {
          if ((id.equals(a.user.getString("username")) || id.equals(a.user.getString("email")))
              && a.password.equals(b.optString("password"))) {
            signIn(x, a);
            return new JSONObject().put("user", a.user);
          }
        }
        throw new Reply(401, "Akun atau password salah");
      }
      case "POST /api/logout": {
        sessions.remove(sid(x));
        x.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Max-Age=0");
        return new JSONObject().put("ok", true);
      }
      case "GET /api/config": return config;
      case "GET /api/auth/google": {
        String code = UUID.randomUUID().toString();
        codes.put(code, google().user.getString("username"));
        redirect(x, "takambang://auth?code=" + code);
        return null;
      }
      case "POST /api/app/exchange": {
        String user = codes.remove(b.optString("code"));
        if (user == null) throw new Reply(400, "Kode masuk tidak berlaku, coba lagi");
        return new JSONObject().put("sid", session(user));
      }
      default: break;
    }
    Account a = account(x);
    switch (route) {
      case "GET /api/me":
        return new JSONObject().put("user", a.user).put("profile", a.profile)
            .put("links", new JSONArray(a.links));
      case "GET /api/analytics": return analytics(a, Integer.parseInt(q.getOrDefault("days", "7")));
      case "POST /api/links": {
        JSONObject l = new JSONObject().put("id", nextId++).put("kind", b.optString("kind", "link"))
            .put("title", b.optString("title")).put("url", b.optString("url"))
            .put("icon", b.optString("icon")).put("enabled", true);
        if (l.getString("kind").equals("link") && l.getString("url").isEmpty())
          throw new Reply(400, "URL wajib diisi");
        a.links.add(l);
        return links(a);
      }
      case "PUT /api/links/reorder": {
        JSONArray ids = b.getJSONArray("ids");
        if (ids.length() != a.links.size()) throw new Reply(400, "Urutan tidak lengkap");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) sorted.add(link(a, ids.getLong(i)));
        a.links.clear();
        a.links.addAll(sorted);
        return links(a);
      }
      case "POST /api/billing/checkout": {
        String plan = b.optString("plan"), cycle = b.optString("cycle");
        JSONObject price = config.getJSONObject("prices").optJSONObject(plan);
        if (price == null || !(cycle.equals("monthly") || cycle.equals("yearly")))
          throw new Reply(400, "Paket tidak dikenal");
        String invoice = "INV-" + nextId++;
        JSONObject order = new JSONObject().put("invoice", invoice).put("plan", plan)
            .put("planName", config.getJSONObject("plans").getJSONObject(plan).getString("name"))
            .put("cycle", cycle)
            .put("amount", cycle.equals("yearly") ? price.getLong("yearly") * 12 : price.getLong("monthly"))
            .put("url", base + "/pay/" + invoice).put("status", "PENDING");
        orders.put(invoice, order);
        orderOwner.put(invoice, a.user.getString("username"));
        return new JSONObject().put("order", order);
      }
      case "GET /api/billing/status": {
        String invoice = q.getOrDefault("invoice", "");
        if (!a.user.getString("username").equals(orderOwner.get(invoice)))
          throw new Reply(404, "Tagihan tidak ditemukan");
        JSONObject order = orders.get(invoice);
        return new JSONObject()
            .put("order", new JSONObject().put("invoice", invoice).put("status", order.getString("status")))
            .put("plan", a.user.get("plan")).put("plan_until", a.user.get("plan_until"));
      }
      case "POST /api/app/weblink": {
        String token = UUID.randomUUID().toString();
        webLinks.put(token, new String[] {a.user.getString("username"), b.optString("next", "/")});
        return new JSONObject().put("url", base + "/open/" + token);
      }
      default: break;
    }
    if (path.startsWith("/api/links/")) {
      JSONObject l = link(a, parseId(path.substring("/api/links/".length())));
      if (method.equals("DELETE")) a.links.remove(l);
      else if (method.equals("PUT")) {
        for (String k : new String[] {"title", "url", "enabled"}) if (b.has(k)) l.put(k, b.get(k));
      } else throw new Reply(405, "Metode tidak didukung");
      return links(a);
    }
    throw new Reply(404, "Tidak ditemukan");
  }

  private JSONObject register(HttpExchange x, JSONObject b) throws Exception {
    String username = b.optString("username").trim().toLowerCase();
    String email = b.optString("email").trim().toLowerCase();
    String password = b.optString("password");
    if (!username.matches("[a-z0-9._]{3,30}")) throw new Reply(400, "Username 3–30 huruf, angka, titik atau garis bawah");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Reply(400, "Email tidak valid");
    if (password.length() < 8) throw new Reply(400, "Password minimal 8 karakter");
    if (accounts.containsKey(username)) throw new Reply(409, "Username sudah dipakai");
    for (Account a : accounts.values())
      if (a.user.getString("email").equals(email)) throw new Reply(409, "Email sudah terdaftar");
    Account a = create(username, email, password);
    signIn(x, a);
    return new JSONObject().put("user", a.user);
  }

  private Account create(String username, String email, String password) throws Exception {
    Account a = new Account();
    a.user.put("id", nextId++).put("username", username).put("email", email).put("plan", "free")
        .put("plan_until", 0);
    a.profile.put("display_name", "").put("avatar", "");
    a.password = password;
    accounts.put(username, a);
    return a;
  }

  /** The one account that the Google sign-in stand-in signs in; made on its first use. */
  private Account google() throws Exception {
    Account a = accounts.get("google.user");
    return a != null ? a : create("google.user", "google.user@example.com", UUID.randomUUID().toString());
  }

  private String session(String username) {
    String sid = UUID.randomUUID().toString().replace("-", "");
    sessions.put(sid, username);
    return sid;
  }

  private void signIn(HttpExchange x, Account a) throws Exception {
    x.getResponseHeaders().add("Set-Cookie", "sid=" + session(a.user.getString("username")) + "; Path=/; HttpOnly");
  }

  private static String sid(HttpExchange x) {
    for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String part : header.split(";"))
        if (part.trim().startsWith("sid=")) return part.trim().substring(4);
    return "";
  }

  private Account account(HttpExchange x) throws Reply {
    String user = sessions.get(sid(x));
    if (user == null) throw new Reply(401, "Sesi berakhir, silakan masuk lagi");
    return accounts.get(user);
  }

  private static long parseId(String s) throws Reply {
    try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new Reply(404, "Link tidak ditemukan"); }
  }

  private static JSONObject link(Account a, long id) throws Reply {
    for (JSONObject l : a.links) if (l.optLong("id") == id) return l;
    throw new Reply(404, "Link tidak ditemukan");
  }

  private static JSONObject links(Account a) throws Exception {
    return new JSONObject().put("links", new JSONArray(a.links));
  }

  private static JSONObject analytics(Account a, int days) throws Exception {
    ZoneId zone = ZoneId.systemDefault();
    LocalDate today = LocalDate.now(zone), first = today.minusDays(days - 1);
    Map<String, int[]> perDay = new LinkedHashMap<>();
    for (LocalDate d = first; !d.isAfter(today); d = d.plusDays(1)) perDay.put(d.toString(), new int[2]);
    JSONObject perLink = new JSONObject();
    int views = 0, clicks = 0;
    for (long[] e : a.events) {
      int[] day = perDay.get(Instant.ofEpochMilli(e[0]).atZone(zone).toLocalDate().toString());
      if (day == null) continue;
      if (e[1] == 0) { day[0]++; views++; }
      else { day[1]++; clicks++; perLink.put(String.valueOf(e[1]), perLink.optInt(String.valueOf(e[1])) + 1); }
    }
    JSONArray series = new JSONArray();
    for (Map.Entry<String, int[]> d : perDay.entrySet())
      series.put(new JSONObject().put("date", d.getKey()).put("views", d.getValue()[0]).put("clicks", d.getValue()[1]));
    double ctr = views == 0 ? 0 : Math.round(clicks * 1000.0 / views) / 10.0;
    return new JSONObject().put("views", views).put("clicks", clicks).put("ctr", ctr)
        .put("series", series).put("perLink", perLink);
  }

  /** Pages outside /api/: the public page, its link redirects, the signed-in links and checkout. */
  private void page(HttpExchange x, String method, String path) throws Exception {
    if (!method.equals("GET")) throw new Reply(405, "Metode tidak didukung");
    String[] seg = path.substring(1).split("/");
    if (seg.length == 2 && seg[0].equals("go")) {
      long id = parseId(seg[1]);
      for (Account a : accounts.values())
        for (JSONObject l : a.links)
          if (l.optLong("id") == id) {
            record(a, id);
            redirect(x, l.getString("url"));
            return;
          }
      throw new Reply(404, "Link tidak ditemukan");
    }
    if (seg.length == 2 && seg[0].equals("open")) {
      String[] target = webLinks.remove(seg[1]);
      if (target == null) throw new Reply(404, "Link sudah dipakai");
      x.getResponseHeaders().add("Set-Cookie", "sid=" + session(target[0]) + "; Path=/; HttpOnly");
      redirect(x, target[1]);
      return;
    }
    if (seg.length == 2 && seg[0].equals("pay") && orders.containsKey(seg[1])) {
      JSONObject o = orders.get(seg[1]);
      html(x, "<h1>Invoice " + o.getString("invoice") + "</h1><p>" + o.getString("planName") + " · Rp"
          + o.getLong("amount") + " · " + o.getString("status") + "</p>");
      return;
    }
    Account a = seg.length == 1 ? accounts.get(seg[0].toLowerCase()) : null;
    if (a == null) throw new Reply(404, "Halaman tidak ditemukan");
    record(a, 0);
    StringBuilder s = new StringBuilder("<h1>@" + a.user.getString("username") + "</h1>");
    for (JSONObject l : a.links) {
      if (!l.optBoolean("enabled", true)) continue;
      if (l.getString("kind").equals("header")) s.append("<h2>").append(l.getString("title")).append("</h2>");
      else s.append("<p><a href=\"/go/").append(l.getLong("id")).append("\">").append(l.getString("title")).append("</a></p>");
    }
    html(x, s.toString());
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static void redirect(HttpExchange x, String location) throws Exception {
    x.getResponseHeaders().add("Location", location);
    x.sendResponseHeaders(302, -1);
  }

  private static void json(HttpExchange x, int status, JSONObject body) throws Exception {
    if (body == null) return;  // already answered (a redirect)
    send(x, status, "application/json", body.toString());
  }

  private static void html(HttpExchange x, String body) throws Exception {
    send(x, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8>" + body);
  }

  private static void send(HttpExchange x, int status, String type, String body) throws Exception {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().add("Content-Type", type);
    x.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
  }
}
