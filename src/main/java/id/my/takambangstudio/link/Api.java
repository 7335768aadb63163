/*
 * Sends JSON requests over HttpURLConnection on a three-thread pool and hands the parsed result
 * back on the main thread through a Cb callback. A session id kept in the private "session"
 * preferences goes out as a sid cookie on every request. It is replaced whenever a response sets a
 * non-empty sid cookie. call runs request off the main thread and reports HttpError to fail with
 * the server status and message, and any other exception with status 0. A 401 outside the login,
 * register and /api/app/ paths wipes the stored preferences and posts SessionGuard.expired before
 * the caller's fail.
 */
package id.my.takambangstudio.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// HTTP helper dengan session cookie tersimpan di SharedPreferences.
final class Api {
  static final String BASE = System.getProperty("takambang.api", "https://api.example");
  private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Both callbacks are always posted to the main looper; fail is optional and does nothing unless
   * overridden.
   */
  interface Cb {
    void ok(JSONObject data);

    default void fail(int status, String message) {}
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("session", Context.MODE_PRIVATE);
  }

  /**
   * The empty default means no session; loggedIn and request both test for it.
   */
  static String sid(Context c) {
    return prefs(c).getString("sid", "");
  }

  static boolean loggedIn(Context c) {
    return !sid(c).isEmpty();
  }

  static void saveSid(Context c, String sid) {
    prefs(c).edit().putString("sid", sid).apply();
  }

  /**
   * Removes every key in the session preferences, not only sid.
   */
  static void clear(Context c) {
    prefs(c).edit().clear().apply();
  }

  static void get(Context c, String path, Cb cb) {
    call(c, "GET", path, null, cb);
  }

  static void post(Context c, String path, JSONObject body, Cb cb) {
    call(c, "POST", path, body, cb);
  }

  static void put(Context c, String path, JSONObject body, Cb cb) {
    call(c, "PUT", path, body, cb);
  }

  static void delete(Context c, String path, Cb cb) {
    call(c, "DELETE", path, null, cb);
  }

  static void call(Context context, String method, String path, JSONObject body, Cb cb) {
    // The application context is captured so the pooled task holds no reference to an Activity or
    // other short-lived context.
    Context c = context.getApplicationContext();
    POOL.execute(() -> {
      try {
        JSONObject out = request(c, method, path, body);
        MAIN.post(() -> cb.ok(out));
      } catch (HttpError e) {
        // On these paths a 401 only reaches the caller's fail and does not end the stored session.
        if (e.status == 401 && !path.startsWith("/api/login") && !path.startsWith("/api/register")
            && !path.startsWith("/api/app/")) {
          clear(c);
          MAIN.post(() -> SessionGuard.expired(c));
        }
        // Runs after the expiry notice when there is one; both are posted to the main looper in
        // that order.
        MAIN.post(() -> cb.fail(e.status, e.getMessage()));
      } catch (Exception e) {
        // Timeouts, I/O and URL errors, or anything else thrown by request other than HttpError,
        // become status 0 with a fixed connection message.
        MAIN.post(() -> cb.fail(0, "Tidak ada koneksi. Periksa internet kamu."));
      }
    });
  }

  /**
   * Blocking call that call runs on the pool; returns the body as JSON for status below 400 and
   * throws HttpError otherwise.
   */
  static JSONObject request(Context c, String method, String path, JSONObject body) throws Exception {
    HttpURLConnection h = (HttpURLConnection) new URL(BASE + path).openConnection();
    h.setRequestMethod(method);
    h.setConnectTimeout(15000);
    h.setReadTimeout(30000);
    h.setRequestProperty("Accept", "application/json");
    h.setRequestProperty("User-Agent", "ExampleAndroid/" + BuildConfig.VERSION_NAME);
    String sid = sid(c);
    if (!sid.isEmpty()) h.setRequestProperty("Cookie", "sid=" + sid);
    if (body != null) {
      h.setDoOutput(true);
      h.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = h.getOutputStream()) {
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    // Sends the request and reads the status; response headers and streams are read only after
    // this.
    int status = h.getResponseCode();
    // simpan cookie sid dari respons
    Map<String, List<String>> hdr = h.getHeaderFields();
    List<String> cookies = hdr.get("Set-Cookie");
    // Falls back to any other casing of the key, since header names are case-insensitive.
    if (cookies == null) for (String k : hdr.keySet()) if ("Set-Cookie".equalsIgnoreCase(k)) cookies = hdr.get(k);
    if (cookies != null) {
      for (String ck : cookies) {
        if (ck.startsWith("sid=")) {
          // Takes the text after "sid=" up to the first ';' or the end, so "sid=abc; Path=/"
          // yields "abc".
          String value = ck.substring(4, ck.indexOf(';') > 0 ? ck.indexOf(';') : ck.length());
          // An empty sid= cookie leaves the stored session unchanged.
          if (!value.isEmpty()) saveSid(c, value);
        }
      }
    }
    // Error statuses are read from the error stream, which may be null; raw then stays empty.
    InputStream is = status >= 400 ? h.getErrorStream() : h.getInputStream();
    String raw = "";
    if (is != null) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      try {
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
      } finally {
        is.close();
      }
      raw = bo.toString("UTF-8");
    }
    JSONObject json;
    try {
      // Empty or non-JSON bodies become an empty object, so success returns {} and errors fall
      // back to the default message.
      json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    } catch (Exception e) {
      json = new JSONObject();
    }
    if (status >= 400) {
      // The message comes from the body's "error" field; without one, a 502 gives the generic text
      // ending "(502)".
      throw new HttpError(status, json.optString("error", "Terjadi kesalahan (" + status + ")"));
    }
    return json;
  }

  /**
   * Carries the HTTP status with the message so call can pass both to fail.
   */
  static final class HttpError extends Exception {
    final int status;

    HttpError(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}
