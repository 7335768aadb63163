/*
 * Tests the screens that wrap the web dashboard in a WebView, and the native plan and payment
 * sheets that Pay opens. WebViews are driven through Robolectric's ShadowWebView: tests read the
 * last loaded URL, push history entries, and call the client, download listener, chrome client and
 * JavaScript bridge that the app registered, then check the intents started in response. Each test
 * first registers a new account, so Api holds a live sid. The payment tests change order and user
 * records on SERVER between looper advances, so each status poll finds the state under test.
 */
package id.my.takambangstudio.link;

import static id.my.takambangstudio.link.Helper.SERVER;
import static id.my.takambangstudio.link.Helper.app;
import static id.my.takambangstudio.link.Helper.click;
import static id.my.takambangstudio.link.Helper.dialog;
import static id.my.takambangstudio.link.Helper.find;
import static id.my.takambangstudio.link.Helper.started;
import static id.my.takambangstudio.link.Helper.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import backend.Backend;

import host.ShadowFileChooserParams;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 17 to 20: the Planner tab, web screens, web routing, plans and payment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class WebTest {
  /**
   * Dashboard prefix with embed=app; the section name follows the # and is home when no hash is
   * given.
   */
  private static final String DASHBOARD = "https://link.studio.example/dashboard?embed=app#";
  private Backend.Account account;

  @Before
  public void signUp() throws Exception {
    account = Helper.signUp();
  }

  /**
   * The first WebView under root, or null when none has been created yet.
   */
  private static WebView web(View root) {
    return (WebView) Helper.find(root, v -> v instanceof WebView);
  }

  /**
   * Runs WebActivity through setup with the title extra, adding the hash extra only when it is not
   * null.
   */
  private static ActivityController<WebActivity> screen(String title, String hash) {
    Intent in = new Intent(app(), WebActivity.class).putExtra("title", title);
    if (hash != null) in.putExtra("hash", hash);
    return Robolectric.buildActivity(WebActivity.class, in).setup();
  }

  /** The page asks to go to url: true when the app handles it, false when the page loads it. */
  private static boolean route(WebView w, String url) {
    // Calls the registered WebViewClient with a main-frame GET made by a gesture; only the URL
    // changes between calls.
    return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test
  public void plannerLoadsTheDashboardWithTheSessionCookie() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // The planner's WebView does not exist until tab 2 is first selected.
    assertNull(web(main.planner.view));
    main.select(2);
    WebView w = web(main.planner.view);
    ShadowWebView sw = shadowOf(w);
    assertEquals(DASHBOARD + "planner", sw.getLastLoadedUrl());
    // The session is handed to the dashboard as a sid cookie for its host.
    assertTrue(CookieManager.getInstance().getCookie("https://link.studio.example")
        .contains("sid=" + Api.sid(app())));

    ViewGroup head = (ViewGroup) find(main.planner.view, "Planner").getParent().getParent();
    // The header's second child reloads, and selecting the tab again reloads too, giving two
    // reloads on the same WebView.
    head.getChildAt(1).performClick();
    main.select(2);
    assertEquals(2, sw.getReloadInvocations());
    assertEquals(w, web(main.planner.view));

    sw.pushEntryToHistory(DASHBOARD + "planner");
    sw.pushEntryToHistory(DASHBOARD + "planner/new");
    // While the WebView has history, back steps back in it and the planner tab stays; after that,
    // back returns home.
    main.onBackPressed();
    assertEquals(1, sw.getGoBackInvocations());
    assertEquals(View.VISIBLE, main.planner.view.getVisibility());
    main.onBackPressed();
    assertEquals(View.VISIBLE, main.home.view.getVisibility());
  }

  @Test
  public void webScreenShowsTitleLoadsHashAndGoesBackThroughHistory() {
    // Without a hash the screen loads the home section.
    assertEquals(DASHBOARD + "home", shadowOf(web(screen("Web", null).get().getWindow().getDecorView()))
        .getLastLoadedUrl());
    WebActivity a = screen("Insight", "stats").get();
    View root = a.getWindow().getDecorView();
    assertNotNull(find(root, "Insight"));
    ShadowWebView sw = shadowOf(web(root));
    assertEquals(DASHBOARD + "stats", sw.getLastLoadedUrl());

    sw.pushEntryToHistory(DASHBOARD + "stats");
    sw.pushEntryToHistory(DASHBOARD + "stats/links");
    // Back goes back through the WebView's history first and finishes the screen only when none is
    // left.
    a.onBackPressed();
    assertEquals(1, sw.getGoBackInvocations());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void webLinksAreRoutedInsideToPayToTheBrowserOrTheirApp() throws Exception {
    WebActivity a = screen("Web", null).get();
    WebView w = web(a.getWindow().getDecorView());
    // Pages and assets on the dashboard host load inside the WebView.
    assertFalse(route(w, "https://link.studio.example/dashboard/links"));
    assertFalse(route(w, "https://link.studio.example/static/app.js"));

    // Other hosts and non-http schemes are handled by the app and opened through a VIEW intent.
    assertTrue(route(w, "https://other.example/page"));
    assertEquals("https://other.example/page", started().getDataString());
    assertTrue(route(w, "whatsapp://send?text=hai"));
    assertEquals("whatsapp://send?text=hai", started().getDataString());

    // Backend links open in the browser through a one-time signed-in link from the stand-in.
    assertTrue(route(w, "https://link.studio.example/api/export?format=csv"));
    // A path under /api/ is exchanged for a one-time /open/ link on the Backend, opened in the
    // browser with a toast.
    assertEquals("Membuka di browser…", ShadowToast.getTextOfLatestToast());
    assertTrue(started().getDataString().startsWith(SERVER.base + "/open/"));
    // Downloads from the dashboard host's /api/ take the same path; a file from another host opens
    // as given.
    shadowOf(w).getDownloadListener().onDownloadStart("https://link.studio.example/api/qr.png", "", "", "image/png", 1);
    assertTrue(started().getDataString().startsWith(SERVER.base + "/open/"));
    shadowOf(w).getDownloadListener().onDownloadStart("https://cdn.example/a.pdf", "", "", "application/pdf", 1);
    assertEquals("https://cdn.example/a.pdf", started().getDataString());
    // A page-made file with no host, which no app can view, leaves the app running.
    shadowOf(app()).checkActivities(true);
    shadowOf(w).getDownloadListener().onDownloadStart("blob:https://link.studio.example/5e1f", "", "", "text/csv", 1);
    assertNull(shadowOf(app()).getNextStartedActivity());
    shadowOf(app()).checkActivities(false);

    // The file chooser's result reaches the page's callback.
    Uri[][] chosen = {null};
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
    // createIntent returns pick, the app starts an activity for its result, and the chosen URI
    // must reach the page's callback.
    assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, files -> chosen[0] = files,
        new WebChromeClient.FileChooserParams() {
          public int getMode() { return MODE_OPEN; }
          public String[] getAcceptTypes() { return new String[] {"image/*"}; }
          public boolean isCaptureEnabled() { return false; }
          public CharSequence getTitle() { return null; }
          public String getFilenameHint() { return null; }
          public Intent createIntent() { return pick; }
        }));
    Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
    Uri photo = Uri.parse("content://media/photo/1");
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
    assertEquals(photo, chosen[0][0]);

    // /pricing and the page's TakambangApp.openPlans open Pay.
    assertTrue(route(w, "https://link.studio.example/pricing"));
    assertNotNull(find(dialog(), "Pilih paket"));
    ShadowDialog.reset();
    Object bridge = shadowOf(w).getJavascriptInterface("TakambangApp");
    // openPlans on the TakambangApp bridge takes a plan name; "premium" preselects it, so the pay
    // button shows premium's yearly price.
    bridge.getClass().getMethod("openPlans", String.class).invoke(bridge, "premium");
    assertNotNull(find(dialog(), "Bayar Rp1.188.000 dengan QRIS"));

    // A failed signed-in link shows the server's error.
    Api.saveSid(app(), "stale");
    route(w, "https://link.studio.example/api/export");
    until(() -> "Sesi berakhir, silakan masuk lagi".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void billingOffOpensThePricingPage() throws Exception {
    // SERVER.config is shared, so billing is set back to true in finally; while it is off, Pay
    // opens the web pricing page instead of the sheet.
    SERVER.config.put("billing", false);
    try {
      Pay.open(Robolectric.setupActivity(WebActivity.class), null, null);
      assertEquals("https://app.example/pricing", started().getDataString());
    } finally {
      SERVER.config.put("billing", true);
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(qualifiers = "w360dp-h760dp-xhdpi")
  public void planSheetOffersPlansFromTheCurrentOneWithPricesAndSelection() throws Exception {
    // For a pro user the sheet marks the current plan, leaves out Starter and preselects yearly
    // billing.
    account.user.put("plan", "pro");
    Pay.open(Robolectric.setupActivity(WebActivity.class), null, null);
    View sheet = dialog();
    assertNotNull(find(sheet, "Upgrade atau perpanjang"));
    assertNotNull(find(sheet, "Paket kamu"));
    assertNull(find(sheet, "Starter"));
    assertNotNull(find(sheet, "Tahunan · hemat 17%"));
    assertNotNull(find(sheet, "/bln · Rp588.000/thn"));
    assertNotNull(find(sheet, "Bayar Rp588.000 dengan QRIS"));

    click(sheet, "Bulanan");
    // After switching to monthly the test waits for layout, then checks that each price fits on
    // one line.
    until(() -> !sheet.isLayoutRequested());
    for (String price : new String[] {"Rp59.000", "Rp129.000"}) {
      assertEquals(price, 1, find(sheet, price).getLayout().getLineCount());
    }
    // Choosing Premium shows its features and its monthly price on the pay button.
    click(sheet, "Premium");
    assertNotNull(find(sheet, "Integrasi AI"));
    assertNotNull(find(sheet, "Bayar Rp129.000 dengan QRIS"));
  }

  /** Opens Pay for a free account, picks the preselected Pro yearly and pays; returns the order. */
  private JSONObject checkout(boolean[] paid) throws Exception {
    // The third argument runs when payment succeeds; here it sets paid[0].
    Pay.open(Robolectric.setupActivity(WebActivity.class), null, () -> paid[0] = true);
    click(dialog(), "Bayar Rp588.000 dengan QRIS");
    // The latest dialog is checked directly because the payment dialog replaces the plan sheet.
    until(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Menunggu pembayaran…") != null);
    View pay = dialog();
    // The invoice id is not handed to the test, so each Backend invoice is matched against the
    // shown "Invoice" text.
    for (String invoice : SERVER.orders.keySet()) {
      if (find(pay, "Invoice " + invoice) != null) return SERVER.orders.get(invoice);
    }
    throw new AssertionError("no invoice shown");
  }

  private static void fourSeconds() {
    // Moves the main looper's clock ahead four seconds, running anything scheduled in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
  }

  @Test
  public void paymentDialogPollsUntilPaid() throws Exception {
    boolean[] paid = {false};
    JSONObject order = checkout(paid);
    View pay = dialog();
    assertNotNull(find(pay, "Pro 1 tahun · Rp588.000"));
    assertEquals("PENDING", order.getString("status"));

    // Two four-second steps with a short real sleep between them let a status answer come back;
    // the order is still pending, so the dialog keeps waiting.
    fourSeconds();
    Thread.sleep(300);
    fourSeconds();
    assertNotNull(find(pay, "Menunggu pembayaran…"));
    assertFalse(paid[0]);

    // Test code alone marks the order paid, as the payment provider would.
    order.put("status", "PAID");
    // The plan and plan_until are written to the user record, which the success message reads to
    // show the plan and its end date.
    account.user.put("plan", "pro").put("plan_until", 1830340800000L);
    fourSeconds();
    until(() -> find(pay, "Pembayaran berhasil") != null);
    assertTrue(paid[0]);
    assertNotNull(find(pay, "Paket Pro aktif sampai 1 Jan 2028. Selamat menikmati semua fiturnya!"));
  }

  @Test
  public void closingChecksOnceMoreAndAnExpiredOrderSaysSo() throws Exception {
    boolean[] paid = {false};
    JSONObject order = checkout(paid);
    View pay = dialog();
    // An expired order shows its message while the dialog stays open.
    order.put("status", "EXPIRED");
    fourSeconds();
    until(() -> find(pay, "Tagihan kedaluwarsa, tutup lalu coba lagi") != null);

    // The order is marked paid before closing; the close button checks the status once more, so
    // the success callback and toast still come.
    order.put("status", "PAID");
    click(pay, "✕");
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    until(() -> paid[0]);
    assertEquals("Pembayaran berhasil, paket aktif", ShadowToast.getTextOfLatestToast());
  }
}
