package id.my.takambangstudio.link;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Masuk, daftar, dan OAuth.
 * Deep link: takambang://...?code=
 */
public class LoginActivity extends Activity {

    /**
     * Holds only the label and field pairs that render() rebuilds; it stays null until build()
     * runs, and handleDeepLink() uses that null as the "screen not built yet" test.
     */
    private LinearLayout form;
    /**
     * Created once in build(); render() only moves them in and out of form, which keeps whatever
     * the user typed.
     */
    private EditText fUser, fEmail, fPass;
    private TextView err, primary, switcher, title, sub;
    /**
     * False means login mode. The switcher flips it, and render(), submit() and busy() all read it
     * to pick texts, fields and the endpoint.
     */
    private boolean register;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.fonts(this);
        // A link is handled before the session check, so a code is still exchanged when the user
        // is already signed in.
        if (handleDeepLink(getIntent())) return;
        if (Api.loggedIn(this)) { openMain(); return; }
        build();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The return value is unused here; an intent that is not a takambang link leaves the
        // current screen untouched.
        handleDeepLink(intent);
    }

    // Kode dari deep link ditukar jadi sesi lewat /api/app/exchange.
    private boolean handleDeepLink(Intent i) {
        Uri uri = i == null ? null : i.getData();
        // No data or any other scheme counts as a normal launch, and false lets onCreate continue.
        if (uri == null || !"takambang".equals(uri.getScheme())) return false;
        String code = uri.getQueryParameter("code");
        if (code == null) return false;

        // busy() and showErr() touch primary and err, and showErr() has no null guard, so the
        // views must exist before the request starts.
        if (form == null) build();          // cold start lewat link, layar belum ada
        busy(true);
        JSONObject body = new JSONObject();
        try { body.put("code", code); } catch (Exception ignored) {}
        Api.post(this, "/api/app/exchange", body, new Api.Cb() {
            public void ok(JSONObject data) {
                // The sid from the exchange response is stored before MainActivity opens.
                Api.saveSid(LoginActivity.this, data.optString("sid"));
                openMain();
            }
            // The form built above stays on screen with the error, so the user can still sign in
            // by hand.
            public void fail(int status, String msg) { busy(false); showErr(msg); }
        });
        // True tells onCreate not to run the session check or build() a second time.
        return true;
    }

    private void build() {
        Ui.systemBars(this, Color.WHITE);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.WHITE);
        sv.setFillViewport(true);
        Ui.insets(sv);

        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 24), Ui.dp(this, 48), Ui.dp(this, 24), Ui.dp(this, 32));
        sv.addView(col);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        col.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)));

        title = Ui.text(this, "", 28, 7, Ui.INK);
        col.addView(title, Ui.lpMargins(this, Ui.MATCH, Ui.WRAP, 0, 28, 0, 0));
        sub = Ui.text(this, "", 15, 4, Ui.INK2);
        col.addView(sub, Ui.lpMargins(this, Ui.MATCH, Ui.WRAP, 0, 8, 0, 0));

        form = Ui.col(this);
        col.addView(form, Ui.lpMargins(this, Ui.MATCH, Ui.WRAP, 0, 28, 0, 0));

        // The TYPE_NULL type and empty hint are placeholders; render() sets the real type and hint
        // for each mode before the field is shown.
        fUser = Ui.field(this, "", InputType.TYPE_NULL);
        fEmail = Ui.field(this, "nama@email.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        fPass = Ui.field(this, "Minimal 8 karakter",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fPass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done key in the password field submits just like the primary button;
        // returning true consumes the action.
        fPass.setOnEditorActionListener((v, a, e) -> { submit(); return true; });

        err = Ui.text(this, "", 13, 5, Ui.BRAND);
        err.setVisibility(View.GONE);
        col.addView(err, Ui.lpMargins(this, Ui.MATCH, Ui.WRAP, 0, 12, 0, 0));

        primary = Ui.button(this, "", true);
        primary.setOnClickListener(v -> submit());
        col.addView(primary, Ui.lpMargins(this, Ui.MATCH, Ui.WRAP, 0, 20, 0, 0));

        // pemisah
        LinearLayout div = Ui.row(this);
        View l1 = new View(this), l2 = new View(this);
        l1.setBackgroundColor(Ui.LINE); l2.setBackgroundColor(Ui.LINE);
        TextView or = Ui.text(this, "atau", 13, 5, Ui.INK3);
        or.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        div.addView(l1, new LinearLayout.LayoutParams(0, Ui.dp(this, 1), 1));
        div.addView(or);
        div.addView(l2, new LinearLayout.LayoutParams(0, Ui.dp(this, 1), 1));
        col.addView(div, Ui.lpMargins(this, Ui.MATCH, Ui.WRAP, 0, 22, 0, 22));

        LinearLayout google = Ui.row(this);
        google.setGravity(Gravity.CENTER);
        float gr = Ui.dp(this, 28);
        // A 28dp corner radius on a button at least 52dp tall gives fully rounded ends.
        google.setBackground(Ui.ripple(Ui.round(Color.WHITE, gr, Ui.LINE, Ui.dp(this, 1.2f)),
                gr, 0x14000000));
        google.setMinimumHeight(Ui.dp(this, 52));
        google.setClickable(true);
        Ui.pressable(google);
        ImageView gico = new ImageView(this);
        gico.setImageResource(R.drawable.ic_google);
        google.addView(gico, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        TextView gt = Ui.text(this, "Lanjut dengan Google", 15, 6, Ui.INK);
        gt.setPadding(Ui.dp(this, 12), 0, 0, 0);
        google.addView(gt);
        google.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/api/auth/google?app=1"))));
        col.addView(google, Ui.lp(Ui.MATCH, Ui.WRAP));

        // A zero-height view with weight 1 soaks up the leftover height that setFillViewport gives
        // the column, pushing the switcher to the bottom on tall screens.
        col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

        switcher = Ui.text(this, "", 14, 5, Ui.INK2);
        switcher.setGravity(Gravity.CENTER);
        switcher.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 8));
        // Only the flag and the texts change; values already typed into fields shared by both
        // modes carry over.
        switcher.setOnClickListener(v -> { register = !register; render(); });
        col.addView(switcher, Ui.lp(Ui.MATCH, Ui.WRAP));

        FrameLayout root = new FrameLayout(this);
        root.addView(sv);
        setContentView(root);
        render();
    }

    private void render() {
        title.setText(register ? "Buat akun" : "Selamat datang");
        sub.setText(register ? "Satu link untuk semua kontenmu. Gratis."
                             : "Masuk untuk kelola halaman link dan media sosialmu.");
        primary.setText(register ? "Daftar" : "Masuk");
        switcher.setText(register ? "Sudah punya akun? Masuk" : "Belum punya akun? Daftar");

        // The labels are discarded here and made again by addField(); the EditTexts are reused.
        form.removeAllViews();
        // Any old error is hidden when the mode changes.
        err.setVisibility(View.GONE);

        if (register) {
            fUser.setHint("namakamu");
            fUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            addField("Username (jadi alamat halamanmu)", fUser);
            addField("Email", fEmail);
        } else {
            fUser.setHint("Email, no. HP, atau username");
            fUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            addField("Akun", fUser);
        }
        addField("Password", fPass);
    }

    private void addField(String label, EditText f) {
        TextView l = Ui.label(this, label);
        // Only the first child gets no top margin. In register mode the margins come out as 0 for
        // the username label, then 14 for the email label and 14 for the password label.
        form.addView(l, Ui.lpMargins(this, Ui.MATCH, Ui.WRAP, 0, form.getChildCount() == 0 ? 0 : 14, 0, 0));
        // addView throws IllegalStateException for a view that still has a parent, so the field is
        // detached from whichever LinearLayout holds it.
        if (f.getParent() != null) ((LinearLayout) f.getParent()).removeView(f);
        form.addView(f, Ui.lp(Ui.MATCH, Ui.WRAP));
    }

    private void submit() {
        // The account name is trimmed but the password is not, so leading or trailing spaces in
        // the password are sent.
        String u = fUser.getText().toString().trim();
        String p = fPass.getText().toString();
        // Email is required only in register mode, because login mode does not show that field.
        if (u.isEmpty() || p.isEmpty() || (register && fEmail.getText().toString().trim().isEmpty())) {
            showErr("Lengkapi dulu semua kolom");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            if (register) {
                // Register lowercases the username, while login sends the identifier as typed
                // after trimming.
                body.put("username", u.toLowerCase());
                body.put("email", fEmail.getText().toString().trim());
            } else body.put("identifier", u);
            body.put("password", p);
        } catch (Exception ignored) {}

        busy(true);
        Api.post(this, register ? "/api/register" : "/api/login", body, new Api.Cb() {
            // Unlike the link exchange, this success path saves no sid itself before opening the
            // main screen.
            public void ok(JSONObject data) { openMain(); }
            public void fail(int status, String msg) { busy(false); showErr(msg); }
        });
    }

    private void busy(boolean on) {
        // Returns quietly if build() has not created the button yet.
        if (primary == null) return;
        primary.setEnabled(!on);
        primary.setAlpha(on ? 0.6f : 1f);
        // When not busy, the label goes back to the one for the current mode.
        primary.setText(on ? "Tunggu…" : (register ? "Daftar" : "Masuk"));
    }

    private void showErr(String m) { err.setText(m); err.setVisibility(View.VISIBLE); Ui.haptic(err); }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() removes this screen, so Back from MainActivity does not return to the login
        // form.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
