/*
 * Hosts the signed-in app as four tab views stacked in one FrameLayout, with a bottom bar that
 * shows one tab at a time by changing visibility. The tab objects are built with this activity.
 * Their bind methods are called whenever data arrives and can read the state kept here: me, the
 * /api/me response, and clicks, the per-link counts. load() fetches both on create and again on
 * each later resume once me is set. The activity also gives the tabs shared helpers for the page
 * URL, copying, sharing, opening the web screen, and building headers and round icon buttons.
 */
package id.my.takambangstudio.link;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Empat tab — Beranda, Halamanku, Planner, Lainnya — diganti lewat visibility, bukan
 * fragment.
 */
public class MainActivity extends Activity {

    /**
     * LABELS and ICONS run parallel by tab position, and that order must match screens[] and the
     * fixed indexes used elsewhere: 0 for the home tab, 2 for the planner.
     */
    private static final String[] LABELS =
            {"Beranda", "Halamanku", "Planner", "Lainnya"};
    private static final int[] ICONS  =
            {R.drawable.ic_home, R.drawable.ic_link, R.drawable.ic_calendar, R.drawable.ic_grid};

    private final View[] screens = new View[4];
    private final LinearLayout[] navItems = new LinearLayout[4];
    private FrameLayout content;
    /**
     * -1 means no tab is shown yet, so the first select() has no previous screen to hide.
     */
    private int current = -1;
    /**
     * onResume also runs right after onCreate, which has already called load(); skipping the first
     * resume avoids fetching everything twice.
     */
    private boolean firstResume = true;

    HomeTab home;
    LinksTab links;
    PlannerTab planner;
    MoreTab more;
    /**
     * Stays null until the first /api/me success; after that, a failed reload keeps the older
     * value.
     */
    JSONObject me;
    /** Jumlah klik 7 hari terakhir per id link. */
    final Map<Long, Integer> clicks = new HashMap<>();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.fonts(this);
        // Without a session the user is sent to the login screen and no views are built.
        if (!Api.loggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish(); return;
        }

        Ui.systemBars(this, Ui.BG);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        Ui.insets(root);

        content = new FrameLayout(this);
        // Zero height with weight 1 lets the tab area fill whatever space the divider and the nav
        // bar leave.
        root.addView(content, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        View div = new View(this);
        div.setBackgroundColor(Ui.LINE);
        root.addView(div, Ui.lp(Ui.MATCH, Ui.dp(this, 1)));

        LinearLayout nav = Ui.row(this);
        nav.setBackgroundColor(Color.WHITE);
        nav.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8));
        for (int i = 0; i < 4; i++) {
            // A copy of the loop index, because the click lambda can only capture an effectively
            // final variable.
            int idx = i;
            LinearLayout item = Ui.col(this);
            item.setGravity(Gravity.CENTER);
            // select() finds the pill as child 0 and the label as child 1 of each item, so this
            // insertion order must stay.
            FrameLayout pill = new FrameLayout(this);
            ImageView ic = Ui.icon(this, ICONS[i], Ui.INK2, 22);
            pill.addView(ic, new FrameLayout.LayoutParams(
                    Ui.dp(this, 22), Ui.dp(this, 22), Gravity.CENTER));
            item.addView(pill, new LinearLayout.LayoutParams(
                    Ui.dp(this, 60), Ui.dp(this, 32)));
            TextView lb = Ui.text(this, LABELS[i], 11.5f, 6, Ui.INK2);
            lb.setGravity(Gravity.CENTER);
            item.addView(lb, Ui.lpMargins(this, Ui.WRAP, Ui.WRAP, 0, 4, 0, 0));
            item.setOnClickListener(v -> { Ui.haptic(v); select(idx); });
            nav.addView(item, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
            navItems[i] = item;
        }
        root.addView(nav, Ui.lp(Ui.MATCH, Ui.WRAP));
        setContentView(root);

        home = new HomeTab(this);
        links = new LinksTab(this);
        planner = new PlannerTab(this);
        more = new MoreTab(this);
        screens[0] = home.view;
        screens[1] = links.view;
        screens[2] = planner.view;
        screens[3] = more.view;
        // All four views are attached once and hidden; select() then shows exactly one.
        for (View v : screens) {
            v.setVisibility(View.GONE);
            content.addView(v, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        }

        // Restores the tab saved in onSaveInstanceState, or opens the first tab on a fresh start.
        select(saved != null ? saved.getInt("tab", 0) : 0);
        load();
        // The update check runs only on a fresh start, not when the activity is recreated with
        // saved state.
        if (saved == null) checkUpdate();
    }

    /** Cek versi lewat /api/config; tampilkan sheet bila ada versi lebih baru. */
    private void checkUpdate() {
        Api.get(this, "/api/config", new Api.Cb() {
            public void ok(JSONObject d) {
                JSONObject a = d.optJSONObject("android");
                // A sheet appears only when the server's versionCode is strictly greater: with a
                // build code of 12, a server value of 12 does nothing and 13 shows it. A missing
                // versionCode reads as 0, and a finishing activity also skips it.
                if (a == null || a.optInt("versionCode") <= BuildConfig.VERSION_CODE
                        || isFinishing()) return;
                Sheet sh = new Sheet(MainActivity.this, "Versi baru tersedia");
                sh.add(Ui.text(MainActivity.this,
                        "Pagely " + a.optString("versionName")
                                + " sudah keluar. Update biar dapat fitur terbaru dan perbaikan.",
                        15, 4, Ui.INK2), 0);

                TextView go = Ui.button(MainActivity.this, "Download update", true);
                go.setOnClickListener(v -> {
                    sh.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://app.example/download/android")));
                });
                sh.add(go, 20);
                TextView no = Ui.button(MainActivity.this, "Nanti", false);
                no.setOnClickListener(v -> sh.dismiss());
                sh.add(no, 10);
                sh.show();
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", current);
    }

    @Override protected void onResume() {
        super.onResume();
        if (firstResume) { firstResume = false; return; }
        // Reloads only after /api/me has succeeded at least once, so if it never did, resuming
        // does not retry.
        if (me != null) load();
    }

    /** Muat ulang /api/me dan statistik klik 7 hari. */
    void load() {
        Api.get(this, "/api/me", new Api.Cb() {
            public void ok(JSONObject d) { me = d; home.bind(); links.bind(); more.bind(); }
            public void fail(int code, String msg) {
                // A 401 shows no toast; other failures toast the message and leave me unchanged.
                if (code != 401) toast(msg);
            }
        });
        Api.get(this, "/api/analytics?days=7", new Api.Cb() {
            public void ok(JSONObject d) {
                // Clearing before refilling drops links that no longer appear in the new response.
                // Each key is a link id as a decimal string, so {"15": 4} becomes 15L mapped to 4,
                // and a non-numeric key would make Long.parseLong throw.
                clicks.clear();
                JSONObject per = d.optJSONObject("perLink");
                if (per != null) {
                    Iterator<String> k = per.keys();
                    while (k.hasNext()) {
                        String key = k.next();
                        clicks.put(Long.parseLong(key), per.optInt(key));
                    }
                }
                home.bindStats(d);
                links.bind();
            }
        });
    }

    void select(int i) {
        if (i == current) {
            // Tapping the active Planner item reloads it; tapping any other active item does
            // nothing.
            if (i == 2) planner.reload();  // tombol aktif = refresh, bukan no-op
            return;
        }
        // All four items are restyled on every switch: the active one gets the brand color and a
        // rounded soft pill, and the others get the plain ink color with no background.
        for (int k = 0; k < 4; k++) {
            boolean on = k == i;
            LinearLayout item = navItems[k];
            FrameLayout pill = (FrameLayout) item.getChildAt(0);
            ((ImageView) pill.getChildAt(0)).setColorFilter(on ? Ui.BRAND : Ui.INK2);
            pill.setBackground(on ? Ui.round(Ui.BRAND_SOFT, Ui.dp(this, 16)) : null);
            ((TextView) item.getChildAt(1)).setTextColor(on ? Ui.INK : Ui.INK2);
        }
        View next = screens[i];
        if (current >= 0) screens[current].setVisibility(View.GONE);
        next.setVisibility(View.VISIBLE);
        // The new tab fades in from transparent while rising 10dp into place over 200 ms.
        next.setAlpha(0);
        next.setTranslationY(Ui.dp(this, 10));
        next.animate().alpha(1).translationY(0).setDuration(200).start();
        current = i;
        // ensure() is called every time the planner becomes the active tab, not just the first
        // time.
        if (i == 2) planner.ensure();
    }

    @Override public void onBackPressed() {
        // Planner menangani back sendiri lebih dulu.
        if (current == 2 && planner.back()) return;
        // Back from any other tab returns to the first tab; only on that tab does Back leave the
        // activity.
        if (current != 0) { select(0); return; }
        super.onBackPressed();
    }

    /** Objek kosong selama /api/me belum dimuat. */
    JSONObject user() { return me == null ? new JSONObject() : me.optJSONObject("user"); }
    /**
     * Like user(), this falls back to an empty object until me is loaded.
     */
    JSONObject profile() { return me == null ? new JSONObject() : me.optJSONObject("profile"); }

    String username() { return user().optString("username"); }
    String displayName() {
        String name = profile().optString("display_name");
        // Falls back to the handle, so an empty display_name with username "abc" gives "@abc".
        return name.isEmpty() ? "@" + username() : name;
    }

    String pageUrl() { return "https://app.example/" + username(); }
    /**
     * Drops only the scheme, so the result is the host and path of pageUrl().
     */
    String shortUrl() { return pageUrl().replace("https://", ""); }

    void copyPageUrl() {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("Link", pageUrl()));
        toast("Link disalin");
    }

    void sharePage() {
        Intent in = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, displayName() + " — " + pageUrl());
        startActivity(Intent.createChooser(in, "Bagikan halaman"));
    }

    void openPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl())));
    }

    void openWeb(String title, String hash) {
        Intent in = new Intent(this, WebActivity.class);
        in.putExtra("title", title);
        in.putExtra("hash", hash);
        startActivity(in);
        // The web screen slides in from the right while this screen is held in place by the hold
        // animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // WebScreen gets the result first, and the default handling runs only when it reports the
        // result as not its own.
        if (!WebScreen.onResult(req, res, data)) super.onActivityResult(req, res, data);
    }

    void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    LinearLayout header(String title, String sub) {
        LinearLayout h = Ui.row(this);
        h.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 10));

        LinearLayout col = Ui.col(this);
        col.addView(Ui.text(this, title, 26, 7, Ui.INK));
        if (sub != null) {
            TextView s = Ui.text(this, sub, 13, 5, Ui.INK2);
            // The subtitle is tagged "sub" so code holding the header can find it by tag later.
            s.setTag("sub");
            col.addView(s, Ui.lpMargins(this, Ui.WRAP, Ui.WRAP, 0, 4, 0, 0));
        }
        // The weight-1 column takes the remaining width, which leaves room for views added after
        // it, such as iconButton() results.
        h.addView(col, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        return h;
    }

    /** Tombol ikon bulat 44dp. */
    ImageView iconButton(int icon, View.OnClickListener go) {
        ImageView b = new ImageView(this);
        b.setImageResource(icon);
        b.setColorFilter(Ui.INK);
        int p = Ui.dp(this, 10);
        b.setPadding(p, p, p, p);
        // A 22dp radius on a 44dp square makes the background a full circle, and the 10dp padding
        // on each side leaves 24dp for the icon.
        float r = Ui.dp(this, 22);
        b.setBackground(Ui.ripple(Ui.round(Color.WHITE, r), r, 0x1A000000));
        // The 6 is a left margin that separates neighbouring buttons in a header row.
        b.setLayoutParams(Ui.lpMargins(this, Ui.dp(this, 44), Ui.dp(this, 44), 6, 0, 0, 0));
        b.setOnClickListener(go);
        return b;
    }

}
