package id.my.takambangstudio.link;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared by the tests: the stand-in, sign-up, waiting on Api's callbacks, views found by text. */
final class Helper {
  static final Backend SERVER;
  private static int users;

  static {
    try {
      SERVER = Backend.shared();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    System.setProperty("takambang.api", SERVER.base);
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Registers a new account through Api, which stores its session; returns its stand-in record. */
  static Backend.Account signUp() throws Exception {
    String name = "user" + (++users) + "x" + System.nanoTime() % 100000;
    Api.request(app(), "POST", "/api/register", new JSONObject().put("username", name)
        .put("email", name + "@example.com").put("password", "rahasia123"));
    return SERVER.accounts.get(name);
  }

  /** Adds a link to the signed-in account's page through Api; returns its id. */
  static long addLink(String kind, String title, String url) throws Exception {
    JSONArray links = Api.request(app(), "POST", "/api/links",
        new JSONObject().put("kind", kind).put("title", title).put("url", url)).getJSONArray("links");
    return links.getJSONObject(links.length() - 1).getLong("id");
  }

  /** The shown dialog opened last, once there is one. */
  static View dialog() {
    until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  /** Runs the main looper until cond holds, failing after ten seconds. */
  static void until(BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (cond.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out waiting");
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  /** The next activity started from anywhere in the app, once there is one. */
  static Intent started() {
    until(() -> shadowOf(app()).peekNextStartedActivity() != null);
    return shadowOf(app()).getNextStartedActivity();
  }

  /** The first shown view that passes test, or null. */
  static View find(View root, Predicate<View> test) {
    if (root.getVisibility() != View.VISIBLE) return null;
    if (test.test(root)) return root;
    if (root instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) root;
      for (int i = 0; i < g.getChildCount(); i++) {
        View v = find(g.getChildAt(i), test);
        if (v != null) return v;
      }
    }
    return null;
  }

  static TextView find(View root, String text) {
    return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
  }

  /** Types text into the field that shows hint. */
  static void type(View root, String hint, String text) {
    ((EditText) find(root, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))))
        .setText(text);
  }

  /** Clicks the view that shows text, or its nearest ancestor that takes clicks. */
  static void click(View root, String text) {
    View v = find(root, text);
    assertNotNull("no view shows " + text, v);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
  }

  /** A reader's visit to the public page or a link on it (GET /{username}, /go/{id}). */
  static void visit(String path) throws Exception {
    HttpURLConnection h = (HttpURLConnection) new URL(SERVER.base + path).openConnection();
    h.setInstanceFollowRedirects(false);
    h.getResponseCode();
    h.disconnect();
  }
}
