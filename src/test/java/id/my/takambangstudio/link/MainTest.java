/*
 * Exercises MainActivity's update notice, home tab, bottom navigation, links tab and Lainnya tab
 * against the Backend in Helper.SERVER, with a new account registered before every test. Tests set
 * up or break state by editing the account's Backend records directly (account.user,
 * account.profile, account.links, SERVER.config), then build MainActivity and wait in main() until
 * its me field holds the /api/me answer. Tabs are switched with select(index) or by clicking their
 * labels; in these tests index 0 is home, 1 the links tab, 2 the planner and 3 Lainnya. Results
 * are read from views found by text, the next started intent, the latest dialog and the latest
 * toast.
 */
package id.my.takambangstudio.link;

import static id.my.takambangstudio.link.Helper.SERVER;
import static id.my.takambangstudio.link.Helper.addLink;
import static id.my.takambangstudio.link.Helper.app;
import static id.my.takambangstudio.link.Helper.click;
import static id.my.takambangstudio.link.Helper.dialog;
import static id.my.takambangstudio.link.Helper.find;
import static id.my.takambangstudio.link.Helper.started;
import static id.my.takambangstudio.link.Helper.type;
import static id.my.takambangstudio.link.Helper.until;
import static id.my.takambangstudio.link.Helper.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import backend.Backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 to 16 and 21: update notice, home, navigation, the links tab and Lainnya. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * The Backend's live record of this test's account; tests edit it to set up state and read it to
   * see what the app saved.
   */
  private Backend.Account account;
  private String name;

  @Before
  public void signUp() throws Exception {
    // A unique username per test keeps each test's links, plan and profile separate from the
    // others.
    account = Helper.signUp();
    name = account.user.getString("username");
  }

  /** MainActivity once /api/me is shown. */
  private MainActivity main() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // The /api/me answer arrives through an Api callback, so this waits for main.me before any
    // view is checked.
    until(() -> main.me != null);
    return main;
  }

  private static View root(MainActivity main) {
    return main.getWindow().getDecorView();
  }

  private static void assertWeb(String title, String hash) {
    // Takes the next started intent and checks that it targets WebActivity with the given title
    // and hash extras.
    Intent web = started();
    assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
    assertEquals(title, web.getStringExtra("title"));
    assertEquals(hash, web.getStringExtra("hash"));
  }

  /** The titles of the stand-in's links, in page order. */
  private List<String> savedTitles() {
    List<String> titles = new ArrayList<>();
    // optString gives an empty title rather than throwing for entries saved without one.
    for (JSONObject l : account.links) titles.add(l.optString("title"));
    return titles;
  }

  @Test
  public void updateNoticeOpensOnlyForANewerVersion() throws Exception {
    MainActivity current = main();
    boolean[] answered = {false};
    // Waits for a /api/config answer of its own so that a config round trip has been processed
    // before checking that no dialog opened.
    Api.get(current, "/api/config", d -> answered[0] = true);
    until(() -> answered[0]);
    assertNull(ShadowDialog.getLatestDialog());

    // SERVER.config is shared by every test, so the finally block puts back versionCode 4 and
    // versionName 2.2.0 even when an assertion fails.
    JSONObject android = SERVER.config.getJSONObject("android");
    try {
      // versionCode 5 is newer than the app's, so the next MainActivity shows the update sheet
      // naming 2.3.0.
      android.put("versionCode", 5).put("versionName", "2.3.0");
      Robolectric.setupActivity(MainActivity.class);
      View sheet = dialog();
      assertNotNull(find(sheet, "Versi baru tersedia"));
      assertNotNull(Helper.find(sheet, v -> v instanceof TextView
          && ((TextView) v).getText().toString().contains(" 2.3.0 sudah keluar")));
      click(sheet, "Download update");
      assertEquals("https://app.example/download/android", started().getDataString());
      // Download update starts the download URL and also closes the sheet.
      assertFalse(ShadowDialog.getLatestDialog().isShowing());

      // Clearing the dialog record makes dialog() wait for the new sheet instead of returning the
      // one just closed.
      ShadowDialog.reset();
      Robolectric.setupActivity(MainActivity.class);
      // Nanti only closes the sheet and starts nothing.
      click(dialog(), "Nanti");
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
      assertNull(shadowOf(app()).getNextStartedActivity());
    } finally {
      android.put("versionCode", 4).put("versionName", "2.2.0");
    }
  }

  @Test
  public void homeShowsProfileStatsAndTopLinks() throws Exception {
    // A new account: @username, no badge, the initial, and the hint for no links.
    MainActivity fresh = main();
    assertNotNull(find(root(fresh), "@" + name));
    assertNull(find(root(fresh), "Free"));
    assertNotNull(find(root(fresh), "Belum ada link. Tambahkan link pertamamu di Halamanku."));
    AvatarView avatar = (AvatarView) Helper.find(root(fresh), v -> v instanceof AvatarView);
    // With no avatar the view draws the username's first letter in uppercase, read from its
    // private field letter.
    assertEquals(name.substring(0, 1).toUpperCase(), ReflectionHelpers.getField(avatar, "letter"));

    // The display name, data-URI avatar and pro plan are written straight to the Backend record,
    // so the next /api/me returns them.
    account.profile.put("display_name", "Rina Ayu").put("avatar", "data:image/png;base64,"
        + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    account.user.put("plan", "pro");
    // ids[0] stays unused so index i lines up with title "Link i" and clicks[i]; the header is
    // added first and its id is not kept.
    long[] ids = new long[7];
    addLink("header", "Sosial", "");
    for (int i = 1; i < ids.length; i++) ids[i] = addLink("link", "Link " + i, "https://example.com/" + i);
    // Clicks per link: Link 1 gets 1, Link 2 0, Link 3 4, Link 4 2, Link 5 3, Link 6 5, for 15
    // clicks in all.
    int[] clicks = {0, 1, 0, 4, 2, 3, 5};
    for (int i = 1; i < ids.length; i++) for (int k = 0; k < clicks[i]; k++) visit("/go/" + ids[i]);
    // Ten page views against those 15 clicks give the 150.0% figure, since 15 / 10 = 150%.
    for (int k = 0; k < 10; k++) visit("/" + name);

    MainActivity main = main();
    View home = root(main);
    // The stats arrive through an Api callback, so the test waits for the ratio before checking
    // the totals 10 and 15.
    until(() -> find(home, "150.0%") != null);
    assertNotNull(find(home, "Rina Ayu"));
    assertNotNull(find(home, "Pro"));
    assertNotNull(find(home, "app.example/" + name));
    assertNotNull(find(home, "10"));
    assertNotNull(find(home, "15"));
    // A non-null bitmap field shows that the data-URI avatar was decoded instead of the initial
    // being drawn.
    assertNotNull(ReflectionHelpers.getField(Helper.find(home, v -> v instanceof AvatarView), "bitmap"));

    // The top-links list is the second child of its heading's parent; rows are LinearLayouts with
    // the title at child 1 and the click count at child 2, and other children are skipped.
    LinearLayout top = (LinearLayout) ((ViewGroup) find(home, "Link teratas").getParent()).getChildAt(1);
    List<String> ranked = new ArrayList<>();
    for (int i = 0; i < top.getChildCount(); i++) {
      if (top.getChildAt(i) instanceof LinearLayout) {
        LinearLayout row = (LinearLayout) top.getChildAt(i);
        ranked.add(((TextView) row.getChildAt(1)).getText() + " " + ((TextView) row.getChildAt(2)).getText());
      }
    }
    // Rows are sorted by clicks from 5 down to 1, and Link 2, with no clicks, is left out.
    assertEquals(List.of("Link 6 5 klik", "Link 3 4 klik", "Link 5 3 klik", "Link 4 2 klik", "Link 1 1 klik"),
        ranked);
  }

  @Test
  public void homeActionsCopyShareOpenAndSwitch() throws Exception {
    // The pro plan makes home show the Pro badge, which later opens the plan sheet titled for
    // upgrading or renewing.
    account.user.put("plan", "pro");
    MainActivity main = main();
    View home = root(main);
    String page = "https://app.example/" + name;

    // Salin copies the full https address of the public page.
    click(home, "Salin");
    ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(page, clip.getPrimaryClip().getItemAt(0).getText().toString());
    click(home, "Lihat");
    assertEquals(page, started().getDataString());
    click(home, "Bagikan");
    // Bagikan wraps a SEND intent in a chooser whose text is "@name — address".
    Intent chooser = started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("@" + name + " — " + page, send.getStringExtra(Intent.EXTRA_TEXT));

    // Each shortcut starts WebActivity with a title and a hash that picks the dashboard section.
    click(home, "Detail");
    assertWeb("Insight", "stats");
    click(home, "Ubah desain");
    assertWeb("Desain", "links:design");
    click(home, "Balas otomatis");
    assertWeb("Balas otomatis", "igreply");

    click(home, "Pro");
    assertNotNull(find(dialog(), "Upgrade atau perpanjang"));
    ShadowDialog.getLatestDialog().dismiss();

    // Jadwalkan posting switches to the planner tab rather than starting an activity; select(0)
    // returns home before the next check.
    click(home, "Jadwalkan posting");
    assertEquals(View.VISIBLE, main.planner.view.getVisibility());
    main.select(0);
    // Tapping the avatar on home switches to the Lainnya tab.
    Helper.find(home, v -> v instanceof AvatarView).performClick();
    assertEquals(View.VISIBLE, main.more.view.getVisibility());
    main.select(0);
    // Tambah link switches to the links tab and opens its add sheet straight away.
    click(home, "Tambah link");
    assertEquals(View.VISIBLE, main.links.view.getVisibility());
    assertNotNull(find(dialog(), "Tambah ke halaman"));
  }

  @Test
  public void bottomNavigationBackAndRecreation() throws Exception {
    // A controller is kept so recreate() can rebuild the activity and show whether the chosen tab
    // survives.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = c.get();
    click(root(main), "Halamanku");
    assertEquals(View.VISIBLE, main.links.view.getVisibility());
    assertEquals(View.GONE, main.home.view.getVisibility());
    // Back from any tab other than home returns home instead of finishing.
    main.onBackPressed();
    assertEquals(View.VISIBLE, main.home.view.getVisibility());
    assertFalse(main.isFinishing());

    click(root(main), "Lainnya");
    c.recreate();
    MainActivity again = c.get();
    assertEquals(View.VISIBLE, again.more.view.getVisibility());
    assertEquals(View.GONE, again.home.view.getVisibility());
    // After recreation the restored Lainnya tab still goes home first; only a second back, from
    // home, finishes.
    again.onBackPressed();
    again.onBackPressed();
    assertTrue(again.isFinishing());
  }

  @Test
  public void linksTabShowsRowsOrTheEmptyCard() throws Exception {
    MainActivity empty = main();
    click(root(empty), "Halamanku");
    assertNotNull(find(root(empty), "Belum ada link"));

    // One entry of each kind: header, link, embed, and a form with an empty title and URL.
    addLink("header", "Sosial", "");
    long ig = addLink("link", "Instagram", "https://www.instagram.com/rina");
    addLink("embed", "Video", "https://youtube.com/watch?v=1");
    addLink("form", "", "");
    visit("/go/" + ig);
    visit("/go/" + ig);
    MainActivity main = main();
    View tab = main.links.view;
    main.select(1);
    until(() -> find(tab, "instagram.com/rina  ·  2 klik") != null);
    // Header titles are drawn in uppercase.
    assertNotNull(find(tab, "SOSIAL"));
    assertNotNull(find(tab, "Instagram"));
    // The row icon shows the title's first letter.
    assertNotNull(find(tab, "I"));
    assertNotNull(find(tab, "Embed · youtube.com/watch?v=1"));
    // An untitled form gets a default title and subtitle.
    assertNotNull(find(tab, "Form kontak"));
    assertNotNull(find(tab, "Form pengumpul kontak"));
    assertTrue(((Switch) Helper.find(tab, v -> v instanceof Switch)).isChecked());
    assertNull(find(tab, "Belum ada link"));

    // The page address line copies the full https address when tapped.
    click(tab, "app.example/" + name + "  ·  salin");
    ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("https://app.example/" + name, clip.getPrimaryClip().getItemAt(0).getText().toString());
    // The tab header sits two parents above its title; its children 1 and 2 are the share and open
    // buttons.
    ViewGroup head = (ViewGroup) find(tab, "Halamanku").getParent().getParent();
    head.getChildAt(1).performClick();
    assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    head.getChildAt(2).performClick();
    assertEquals("https://app.example/" + name, started().getDataString());
  }

  @Test
  public void addLinkAndSectionTitle() throws Exception {
    MainActivity main = main();
    main.select(1);
    click(main.links.view, "Tambah");
    View sheet = dialog();
    // With no URL the sheet shows the hint inline and sends nothing, so the Backend list is still
    // empty.
    click(sheet, "Tambah");
    assertNotNull(find(sheet, "Isi URL-nya dulu"));
    assertTrue(account.links.isEmpty());

    type(sheet, "https://…  atau  wa.me/62812…", "wa.me/62812");
    click(sheet, "Tambah");
    until(() -> find(main.links.view, "wa.me/62812") != null);
    assertEquals("https://wa.me/62812", account.links.get(0).getString("url"));
    assertEquals("wa.me/62812", account.links.get(0).getString("title"));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    // Cleared so dialog() returns the second sheet instead of the closed first one.
    ShadowDialog.reset();
    click(main.links.view, "Tambah");
    View second = dialog();
    // Judul bagian switches the sheet to a section title with its own hint field; it is saved as
    // kind header and drawn in uppercase.
    click(second, "Judul bagian");
    type(second, "Contoh: Pesan sekarang", "Toko");
    click(second, "Tambah");
    until(() -> find(main.links.view, "TOKO") != null);
    assertEquals("header", account.links.get(1).getString("kind"));
    assertEquals("Ditambahkan ke halaman", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void editLinkSavesTitleAndUrl() throws Exception {
    addLink("link", "Instagram", "https://instagram.com/rina");
    MainActivity main = main();
    main.select(1);
    click(main.links.view, "Instagram");
    View sheet = dialog();
    assertNotNull(find(sheet, "Edit link"));
    type(sheet, "Judul", "IG Rina");
    type(sheet, "https://…", "instagram.com/rina.ayu");
    click(sheet, "Simpan");
    until(() -> find(main.links.view, "IG Rina") != null);
    assertEquals("https://instagram.com/rina.ayu", account.links.get(0).getString("url"));
    assertEquals("IG Rina", account.links.get(0).getString("title"));
  }

  @Test
  public void switchSavesEnabledAndAFailureRedrawsTheSavedState() throws Exception {
    addLink("link", "Satu", "https://example.com/1");
    addLink("link", "Dua", "https://example.com/2");
    MainActivity main = main();
    main.select(1);
    View tab = main.links.view;
    ((Switch) Helper.find(tab, v -> v instanceof Switch)).setChecked(false);
    until(() -> !account.links.get(0).optBoolean("enabled"));
    until(() -> !main.me.optJSONArray("links").optJSONObject(0).optBoolean("enabled"));

    // The second link is gone from the stand-in, so saving its switch fails.
    account.links.remove(1);
    // A row's switch is child 2 of the row that sits two parents above its title.
    Switch second = (Switch) ((ViewGroup) find(tab, "Dua").getParent().getParent()).getChildAt(2);
    second.setChecked(false);
    until(() -> "Link tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
    // The row is looked up again because the failed save redraws the list, and the redrawn switch
    // shows the saved, still-enabled state while the first link stays off.
    Switch redrawn = (Switch) ((ViewGroup) find(tab, "Dua").getParent().getParent()).getChildAt(2);
    assertTrue(redrawn.isChecked());
    assertFalse(((Switch) Helper.find(tab, v -> v instanceof Switch)).isChecked());
  }

  @Test
  public void reorderSendsTheSwappedOrder() throws Exception {
    addLink("link", "A", "https://example.com/a");
    addLink("link", "B", "https://example.com/b");
    addLink("link", "C", "https://example.com/c");
    MainActivity main = main();
    main.select(1);
    click(main.links.view, "C");
    click(dialog(), "↑  Naikkan");
    // Raising C swaps it with the entry above, giving A, C, B both on the Backend and in main.me.
    until(() -> savedTitles().equals(List.of("A", "C", "B")));
    until(() -> main.me.optJSONArray("links").optJSONObject(1).optString("title").equals("C"));

    ShadowDialog.reset();
    click(main.links.view, "A");
    // Starting from A, C, B, lowering A swaps it with C, giving C, A, B.
    click(dialog(), "↓  Turunkan");
    until(() -> savedTitles().equals(List.of("C", "A", "B")));
  }

  @Test
  public void deleteTakesTwoTaps() throws Exception {
    addLink("link", "Hapus aku", "https://example.com/x");
    MainActivity main = main();
    main.select(1);
    click(main.links.view, "Hapus aku");
    View sheet = dialog();
    // The first tap only relabels the button to ask for a second tap; the Backend still holds the
    // link.
    click(sheet, "Hapus");
    assertNotNull(find(sheet, "Ketuk sekali lagi untuk menghapus"));
    assertEquals(1, account.links.size());
    // The second tap, on the relabelled button, deletes the link and brings back the empty card.
    click(sheet, "Ketuk sekali lagi untuk menghapus");
    until(() -> find(main.links.view, "Belum ada link") != null);
    assertTrue(account.links.isEmpty());
    assertEquals("Dihapus", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void moreTabShowsIdentityAndOpensEachScreen() throws Exception {
    account.profile.put("display_name", "Rina Ayu");
    MainActivity main = main();
    main.select(3);
    View more = main.more.view;
    assertNotNull(find(more, "Rina Ayu"));
    assertNotNull(find(more, "@" + name));
    assertNotNull(find(more, "Free"));
    assertNotNull(find(more, "Takambang Link 2.2.0"));

    // Each row's label is also the title WebActivity gets, and the second value is the hash it
    // must pass.
    String[][] rows = {{"Desain & tema", "links:design"}, {"Profil & ikon sosial", "links:header"},
        {"Kartu nama & QR", "qr"}, {"Insight", "stats"}, {"Audiens", "audience"},
        {"Balas otomatis Instagram", "igreply"}, {"Pengaturan", "settings"}};
    for (String[] row : rows) {
      click(more, row[0]);
      assertWeb(row[0], row[1]);
    }
    // Paket & harga opens the plan sheet in a dialog rather than a web screen.
    click(more, "Paket & harga");
    assertNotNull(find(dialog(), "Pilih paket"));
  }
}
