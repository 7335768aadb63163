/*
 * Drives sign-in, registration, Google sign-in, session expiry and logout under Robolectric
 * against the Backend in Helper.SERVER. Each test builds LoginActivity or MainActivity, types into
 * fields found by hint, clicks views found by their visible text, and checks the next started
 * intent with Helper.started and the stored session with Api.loggedIn. The stored session is
 * app-wide, so tests that want a signed-out form register through Helper.signUp, which stores a
 * session, and then drop it with Api.clear. Answers that arrive through Api callbacks are awaited
 * with Helper.until, which idles the main looper until a condition holds.
 */
package id.my.takambangstudio.link;

import static id.my.takambangstudio.link.Helper.SERVER;
import static id.my.takambangstudio.link.Helper.app;
import static id.my.takambangstudio.link.Helper.click;
import static id.my.takambangstudio.link.Helper.find;
import static id.my.takambangstudio.link.Helper.started;
import static id.my.takambangstudio.link.Helper.type;
import static id.my.takambangstudio.link.Helper.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 6: launch, sign in, register, Google sign-in, session expiry, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /**
   * Takes the next started intent off the queue, so two calls in one test check two separate
   * starts in order.
   */
  private static void assertOpens(Class<?> activity) {
    assertEquals(activity.getName(), started().getComponent().getClassName());
  }

  @Test
  public void launchShowsLoginSignedOutAndMainSignedIn() {
    LoginActivity out = Robolectric.setupActivity(LoginActivity.class);
    assertNotNull(find(out.getWindow().getDecorView(), "Masuk"));
    // Signed out, the login screen starts nothing; this reads the queue without waiting, so any
    // start made during setup would show here.
    assertNull(shadowOf(app()).getNextStartedActivity());

    // The Backend knows no session called "stored", yet LoginActivity still forwards to
    // MainActivity and finishes, so the launch check depends only on a sid being stored.
    Api.saveSid(app(), "stored");
    LoginActivity in = Robolectric.setupActivity(LoginActivity.class);
    assertOpens(MainActivity.class);
    assertTrue(in.isFinishing());
  }

  @Test
  public void signInPostsLoginAndOpensMain() throws Exception {
    Backend.Account account = Helper.signUp();
    // The account stays registered on the Backend while the app forgets its session, which gives a
    // signed-out form for a real account.
    Api.clear(app());
    View form = Robolectric.setupActivity(LoginActivity.class).getWindow().getDecorView();

    click(form, "Masuk");
    // The message is found without until, so the empty-form check runs synchronously on the click.
    assertNotNull(find(form, "Lengkapi dulu semua kolom"));

    type(form, "Email, no. HP, atau username", account.user.getString("email"));
    type(form, "Minimal 8 karakter", "salah-password");
    // The field is found again by its typed text to check that all 14 characters of
    // "salah-password" are masked as bullets and that it stays on one line.
    TextView password = find(form, "salah-password");
    assertEquals("••••••••••••••", password.getTransformationMethod().getTransformation(password.getText(), password).toString());
    assertEquals(1, password.getMaxLines());
    click(form, "Masuk");
    // A wrong password is rejected only after the HTTP round trip, so this waits for the error
    // text, and no session may be stored.
    until(() -> find(form, "Akun atau password salah") != null);
    assertFalse(Api.loggedIn(app()));

    // Only the password is retyped; the identifier field keeps the email, and "rahasia123" is the
    // password Helper.signUp registers.
    type(form, "Minimal 8 karakter", "rahasia123");
    click(form, "Masuk");
    assertOpens(MainActivity.class);
    assertTrue(Api.loggedIn(app()));
  }

  @Test
  public void registerPostsRegisterAndOpensMain() throws Exception {
    String taken = Helper.signUp().user.getString("username");
    Api.clear(app());
    View form = Robolectric.setupActivity(LoginActivity.class).getWindow().getDecorView();
    click(form, "Belum punya akun? Daftar");

    // An uppercased copy of a taken username is still refused, so the name check ignores case.
    type(form, "namakamu", taken.toUpperCase());
    // A fresh email rules out an email clash, so the message can only come from the username.
    type(form, "nama@email.com", "lain." + taken + "@example.com");
    type(form, "Minimal 8 karakter", "rahasia123");
    click(form, "Daftar");
    until(() -> find(form, "Username sudah dipakai") != null);

    type(form, "namakamu", "Baru" + taken);
    click(form, "Daftar");
    assertOpens(MainActivity.class);
    // The new account is keyed by the lowercased name although "Baru" was typed with a capital
    // letter.
    assertTrue(SERVER.accounts.containsKey("baru" + taken));
    assertTrue(Api.loggedIn(app()));
  }

  /** What the browser does with the app's Google link: the stand-in answers with the deep link. */
  private static Intent googleRedirect(Uri opened) throws Exception {
    // Replays the browser's request: the opened URL's path and query are kept, but the host is
    // swapped for SERVER.base, because the app's link points at the public host.
    HttpURLConnection h = (HttpURLConnection) new URL(SERVER.base + opened.getPath() + "?"
        + opened.getQuery()).openConnection();
    // Following redirects would make the connection fetch the deep link itself; turning it off
    // exposes the 302 and its Location header.
    h.setInstanceFollowRedirects(false);
    assertEquals(302, h.getResponseCode());
    // Wraps Location in a VIEW intent, the form in which LoginActivity receives the deep link.
    return new Intent(Intent.ACTION_VIEW, Uri.parse(h.getHeaderField("Location")));
  }

  @Test
  public void googleSignInExchangesTheDeepLinkCode() throws Exception {
    // The controller is kept so that this same login screen can later be handed intents through
    // newIntent.
    ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
    click(login.get().getWindow().getDecorView(), "Lanjut dengan Google");
    Intent browser = started();
    assertEquals("https://app.example/api/auth/google?app=1", browser.getDataString());

    // Cold start through the deep link.
    Intent link = googleRedirect(browser.getData());
    // Cold start: the deep link is the launch intent of a new LoginActivity, which exchanges the
    // code and opens MainActivity.
    Robolectric.buildActivity(LoginActivity.class, link).setup();
    assertOpens(MainActivity.class);
    assertTrue(Api.loggedIn(app()));

    // A running login screen gets the link through onNewIntent; a used code is refused.
    Api.clear(app());
    // Each googleRedirect call gets a fresh code from the Backend, so this exchange through the
    // running screen's onNewIntent succeeds.
    login.newIntent(googleRedirect(browser.getData()));
    assertOpens(MainActivity.class);
    Api.clear(app());
    // The first link's code was already used, so it is refused, the error shows on the login
    // screen and no session is stored.
    login.newIntent(link);
    until(() -> find(login.get().getWindow().getDecorView(), "Kode masuk tidak berlaku, coba lagi") != null);
    assertFalse(Api.loggedIn(app()));
  }

  @Test
  public void expiredSessionOpensLoginInAFreshTask() throws Exception {
    // A 401 from the login call itself leaves the stored session alone.
    Api.saveSid(app(), "kept");
    boolean[] failed = {false};
    // Wrong credentials sent straight to /api/login; only the fail callback with status 401
    // counts, and ok fails the test.
    Api.post(app(), "/api/login", new JSONObject().put("identifier", "nobody").put("password", "x"),
        new Api.Cb() {
          public void ok(JSONObject d) { org.junit.Assert.fail(); }
          public void fail(int status, String m) { failed[0] = status == 401; }
        });
    until(() -> failed[0]);
    // Unlike other 401 answers, this one neither clears the stored sid nor starts the login
    // screen.
    assertEquals("kept", Api.sid(app()));
    assertNull(shadowOf(app()).getNextStartedActivity());

    // The stand-in knows no such session, so /api/me answers 401.
    Robolectric.setupActivity(MainActivity.class);
    Intent login = started();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    // Masking with both flags checks that both are set and ignores any other flags the intent
    // carries.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
        login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    assertEquals("Sesi berakhir, silakan masuk lagi", ShadowToast.getTextOfLatestToast());
    assertFalse(Api.loggedIn(app()));
  }

  @Test
  public void logoutEndsTheSessionAndOpensLogin() throws Exception {
    Helper.signUp();
    // The live sid is saved so that after logout it can be restored to ask the Backend whether the
    // session still exists.
    String sid = Api.sid(app());
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // Logout sits in the Lainnya tab behind an AlertDialog; the positive button confirms it.
    click(main.getWindow().getDecorView(), "Lainnya");
    click(main.getWindow().getDecorView(), "Keluar");
    AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    Intent login = started();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertFalse(Api.loggedIn(app()));
    // Restoring the old sid and calling /api/me shows that logout ended the session on the Backend
    // and not only on the device: Api.request must throw HttpError with 401.
    Api.saveSid(app(), sid);
    try {
      Api.request(app(), "GET", "/api/me", null);
      fail("the stand-in still knows the session");
    } catch (Api.HttpError e) {
      assertEquals(401, e.status);
    }
  }
}
