/*
 * Builds the scrollable "more" tab: an identity card, three grouped menu cards and a version line,
 * all assembled once in the constructor. Each menu row carries an action string that its click
 * handler routes. "!logout" asks for confirmation and then signs out locally. "!pricing" opens
 * Pay. Any other action goes to the activity's openWeb together with the row title. The identity
 * fields start empty and are filled only when bind() runs, which reads the current user and
 * profile from MainActivity, so bind() must be called again whenever that data changes.
 */
package id.my.takambangstudio.link;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Tab "Lainnya": kartu identitas lalu grup menu berkartu putih dengan divider inset,
 * ikon row dalam rounded tile, chevron abu, dan baris merah untuk Keluar.
 */
final class MoreTab {
    /**
     * Root ScrollView that the host places on screen; every other view hangs under it.
     */
    final View view;
    private final MainActivity a;
    private final AvatarView avatar;
    /**
     * Created blank here and written only by bind().
     */
    private final TextView name, handle, plan;

    MoreTab(MainActivity a) {
        this.a = a;
        ScrollView sv = new ScrollView(a);
        LinearLayout root = Ui.col(a);
        root.setPadding(0, 0, 0, Ui.dp(a, 28));
        sv.addView(root);
        view = sv;

        root.addView(a.header("Lainnya", null));

        // Kartu identitas: avatar 56 + nama & @handle + badge plan.
        LinearLayout idCard = Ui.card(a);
        LinearLayout me = Ui.row(a);
        avatar = new AvatarView(a);
        me.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(a, 56), Ui.dp(a, 56)));
        LinearLayout mid = Ui.col(a);
        mid.setPadding(Ui.dp(a, 14), 0, 0, 0);
        name = Ui.text(a, "", 17, 7, Ui.INK);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        handle = Ui.text(a, "", 13, 5, Ui.INK2);
        mid.addView(name);
        mid.addView(handle, Ui.lpMargins(a, Ui.WRAP, Ui.WRAP, 0, 4, 0, 0));
        me.addView(mid, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        plan = Ui.text(a, "", 11, 7, 0xFF8A5A00);
        plan.setPadding(Ui.dp(a, 10), Ui.dp(a, 5), Ui.dp(a, 10), Ui.dp(a, 5));
        plan.setBackground(Ui.round(Ui.GOLD_SOFT, Ui.dp(a, 12)));
        me.addView(plan);
        idCard.addView(me);
        root.addView(idCard, Ui.lpMargins(a, Ui.MATCH, Ui.WRAP, 16, 4, 16, 0));

        // Each row is {drawable id, title, action}, and group() casts the elements in exactly that
        // order, so a wrong type throws ClassCastException while the tab is being built.
        group(root, "Halaman", new Object[][]{
                {R.drawable.ic_brush, "Desain & tema", "links:design"},
                {R.drawable.ic_user, "Profil & ikon sosial", "links:header"},
                {R.drawable.ic_qr, "Kartu nama & QR", "qr"}});
        group(root, "Pertumbuhan", new Object[][]{
                {R.drawable.ic_chart, "Insight", "stats"},
                {R.drawable.ic_users, "Audiens", "audience"},
                {R.drawable.ic_chat, "Balas otomatis Instagram", "igreply"}});
        group(root, "Akun", new Object[][]{
                {R.drawable.ic_settings, "Pengaturan", "settings"},
                {R.drawable.ic_bolt, "Paket & harga", "!pricing"},
                {R.drawable.ic_logout, "Keluar", "!logout"}});

        TextView ver = Ui.text(a, "Takambang Link " + BuildConfig.VERSION_NAME, 12, 5, Ui.INK3);
        ver.setGravity(Gravity.CENTER);
        root.addView(ver, Ui.lpMargins(a, Ui.MATCH, Ui.WRAP, 0, 24, 0, 0));
    }

    /** Group: heading uppercase + kartu berudut berisi row dipisah divider inset. */
    private void group(LinearLayout root, String title, Object[][] rows) {
        TextView h = Ui.text(a, title.toUpperCase(), 12, 7, Ui.INK3);
        h.setLetterSpacing(0.08f);
        root.addView(h, Ui.lpMargins(a, Ui.MATCH, Ui.WRAP, 28, 24, 16, 8));

        LinearLayout card = Ui.col(a);
        card.setBackground(Ui.round(Ui.SURFACE, Ui.dp(a, 20)));
        card.setElevation(Ui.dp(a, 0.6f));
        card.setClipToOutline(true);
        // Dividers go only before rows after the first, so three rows get two dividers.
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                View div = new View(a);
                div.setBackgroundColor(Ui.LINE);
                // Inset dari tile ikon (14 pad + 36 ikon + 12 jarak).
                card.addView(div, Ui.lpMargins(a, Ui.MATCH, 1, 62, 0, 0, 0));
            }
            card.addView(row((int) rows[i][0], (String) rows[i][1], (String) rows[i][2]));
        }
        root.addView(card, Ui.lpMargins(a, Ui.MATCH, Ui.WRAP, 16, 0, 16, 0));
    }

    /**
     * The whole row is one clickable ripple surface, and the action string decides both its
     * styling and its click behaviour.
     */
    private View row(int icon, String title, String action) {
        LinearLayout r = Ui.row(a);
        r.setBackground(Ui.ripple(Ui.round(Ui.SURFACE, 0), 0, 0x12000000));
        r.setPadding(Ui.dp(a, 14), Ui.dp(a, 13), Ui.dp(a, 14), Ui.dp(a, 13));
        // Only the logout row is styled as danger: red tile and text, and no chevron.
        boolean danger = action.equals("!logout");

        FrameLayout tile = new FrameLayout(a);
        tile.setBackground(Ui.round(danger ? Ui.BRAND_SOFT : Ui.BG, Ui.dp(a, 11)));
        View ic = Ui.icon(a, icon, danger ? Ui.BRAND : Ui.INK, 18);
        tile.addView(ic, new FrameLayout.LayoutParams(Ui.dp(a, 18), Ui.dp(a, 18), Gravity.CENTER));
        r.addView(tile, new LinearLayout.LayoutParams(Ui.dp(a, 36), Ui.dp(a, 36)));

        TextView t = Ui.text(a, title, 15, 5, danger ? Ui.BRAND : Ui.INK);
        r.addView(t, Ui.lpMargins(a, 0, Ui.WRAP, 12, 0, 0, 0));
        ((LinearLayout.LayoutParams) t.getLayoutParams()).weight = 1;
        if (!danger)
            r.addView(Ui.icon(a, R.drawable.ic_chevron, Ui.INK3, 18));

        // Actions starting with "!" are handled locally; every other action string is passed to
        // openWeb with the row title.
        r.setOnClickListener(v -> {
            if (action.equals("!logout")) logout();
            else if (action.equals("!pricing")) Pay.open(a, null, a::load);
            else a.openWeb(title, action);
        });
        return r;
    }

    private void logout() {
        new AlertDialog.Builder(a)
                .setTitle("Keluar dari akun?")
                .setMessage("Kamu perlu masuk lagi untuk mengelola halamanmu.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Keluar", (d, w) -> Api.post(a, "/api/logout", new JSONObject(), new Api.Cb() {
                    @Override
                    public void ok(JSONObject r) {
                        done();
                    }

                    @Override
                    public void fail(int c, String m) {
                        done();
                    }

                    // Reached from both ok and fail, so the local session is cleared even if the
                    // logout request fails.
                    private void done() {
                        Api.clear(a);
                        CookieManager.getInstance().removeAllCookies(null);
                        Intent i = new Intent(a, LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes the existing back stack, so
                        // pressing back from the login screen cannot return to this tab.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        a.startActivity(i);
                    }
                }))
                .show();
    }

    /**
     * Only updates the existing views and never rebuilds the layout, so it is cheap to call
     * repeatedly.
     */
    void bind() {
        JSONObject user = a.user();
        avatar.set(a.profile().optString("avatar"), a.displayName());
        name.setText(a.displayName());
        handle.setText("@" + a.username());
        // When the key is absent the plan falls back to "free", and the next line capitalises only
        // its first letter, giving "Free".
        String p = user.optString("plan", "free");
        plan.setText(p.substring(0, 1).toUpperCase() + p.substring(1));
    }
}
