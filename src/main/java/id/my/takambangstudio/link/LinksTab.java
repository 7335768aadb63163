/*
 * Builds a scrolling tab that lists the page's entries from the "links" array of a.me, with a
 * floating add button and bottom sheets for adding, editing, reordering and deleting them. bind()
 * always throws away every row and rebuilds the list from that array. Each server reply that
 * carries an updated list goes through applyLinks, which writes the returned "links" back into
 * a.me and calls bind, so the UI is only ever drawn from that stored array. The enable switch is
 * the one path that stores the reply without redrawing. The constructor must run before bind,
 * because bind fills the views it creates.
 */
package id.my.takambangstudio.link;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tab LINKS — daftar link langsung bisa diedit. */
final class LinksTab {
    private final MainActivity a;
    /**
     * The root FrameLayout, so the floating button can sit over the ScrollView, which is added
     * first and therefore drawn underneath.
     */
    final View view;
    private final TextView sub;
    /**
     * The container that bind clears and refills on every call; the empty-state card also goes
     * here.
     */
    private final LinearLayout list;

    LinksTab(MainActivity act) {
        a = act;
        FrameLayout root = new FrameLayout(a);
        ScrollView sv = new ScrollView(a);
        LinearLayout body = Ui.col(a);
        // The large bottom padding lets the last row scroll clear of the floating button, which
        // takes 56 units of height plus an 18-unit margin at the bottom.
        body.setPadding(0, 0, 0, Ui.dp(a, 100));
        sv.addView(body);
        root.addView(sv);
        view = root;

        LinearLayout head = a.header("Halamanku", "");
        // Relies on a.header returning a layout that holds a view tagged "sub"; findViewWithTag
        // returns null otherwise, and the next line would then throw.
        sub = head.findViewWithTag("sub");
        // Tapping the subtitle copies the page URL, which matches the "· salin" suffix that bind
        // writes into it.
        sub.setOnClickListener(v -> a.copyPageUrl());
        head.addView(a.iconButton(R.drawable.ic_share, v -> a.sharePage()));
        head.addView(a.iconButton(R.drawable.ic_eye, v -> a.openPage()));
        body.addView(head);

        list = Ui.col(a);
        list.setPadding(Ui.dp(a, 16), Ui.dp(a, 6), Ui.dp(a, 16), 0);
        body.addView(list);

        // Pintasan ke editor web (ikon, thumbnail, jadwal).
        TextView more = Ui.text(a, "Ikon, thumbnail, jadwal & aturan link →", 13, 6, Ui.INK2);
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, Ui.dp(a, 18), 0, Ui.dp(a, 8));
        more.setOnClickListener(v -> a.openWeb("Kelola link", "links:content"));
        body.addView(more, Ui.lp(Ui.MATCH, Ui.WRAP));

        // Tombol mengambang berbentuk kapsul ("+ Tambah" kanan-bawah).
        LinearLayout fab = Ui.row(a);
        float fr = Ui.dp(a, 28);
        fab.setBackground(Ui.ripple(Ui.round(Ui.BRAND, fr), fr, 0x33FFFFFF));
        fab.setElevation(Ui.dp(a, 6));
        fab.setPadding(Ui.dp(a, 18), 0, Ui.dp(a, 22), 0);
        fab.addView(Ui.icon(a, R.drawable.ic_plus, Color.WHITE, 20));
        fab.addView(Ui.text(a, "Tambah", 15, 6, Color.WHITE), Ui.lpMargins(a, Ui.WRAP, Ui.WRAP, 8, 0, 0, 0));
        fab.setClickable(true);
        Ui.pressable(fab);
        fab.setOnClickListener(v -> openAdd());
        // The button wraps its width and is 56 units high, anchored to the bottom-end corner of
        // the frame so it floats over the content.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Ui.WRAP, Ui.dp(a, 56), Gravity.BOTTOM | Gravity.END);
        fp.setMargins(0, 0, Ui.dp(a, 18), Ui.dp(a, 18));
        root.addView(fab, fp);
    }

    void bind() {
        // Returns without touching the list, so any rows already shown stay on screen until a.me
        // is set.
        if (a.me == null) return;
        sub.setText(a.shortUrl() + "  ·  salin");
        list.removeAllViews();
        JSONArray links = a.me.optJSONArray("links");
        // A missing "links" key and an empty array both show the placeholder card instead of rows.
        if (links == null || links.length() == 0) { empty(); return; }
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.optJSONObject(i);
            // Only kind exactly "header" becomes a section title; every other kind, including
            // "form" and "embed", becomes a card.
            View row = "header".equals(l.optString("kind")) ? headerRow(l) : linkRow(l);
            // The first row gets no top margin and every later row gets 10, so spacing appears
            // only between rows.
            list.addView(row, Ui.lpMargins(a, Ui.MATCH, Ui.WRAP, 0, i == 0 ? 0 : 10, 0, 0));
        }
    }

    private void empty() {
        LinearLayout c = Ui.card(a);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = Ui.dp(a, 32); int ph = Ui.dp(a, 24);
        c.setPadding(ph, p, ph, p);
        FrameLayout badge = new FrameLayout(a);
        badge.setBackground(Ui.round(Ui.BRAND_SOFT, Ui.dp(a, 28)));
        badge.addView(Ui.icon(a, R.drawable.ic_link, Ui.BRAND, 26),
                new FrameLayout.LayoutParams(Ui.dp(a, 26), Ui.dp(a, 26), Gravity.CENTER));
        c.addView(badge, new LinearLayout.LayoutParams(Ui.dp(a, 56), Ui.dp(a, 56)));
        TextView t = Ui.text(a, "Belum ada link", 17, 7, Ui.INK);
        t.setGravity(Gravity.CENTER);
        c.addView(t, Ui.lpMargins(a, Ui.WRAP, Ui.WRAP, 0, 14, 0, 0));
        TextView d = Ui.text(a, "Tambahkan Instagram, WhatsApp, toko, atau link apa saja.", 13, 4, Ui.INK2);
        d.setGravity(Gravity.CENTER);
        c.addView(d, Ui.lpMargins(a, Ui.WRAP, Ui.WRAP, 0, 6, 0, 0));
        list.addView(c);
    }

    // Baris link: kartu putih, ikon, judul + alamat abu-abu, switch.
    private View linkRow(JSONObject l) {
        LinearLayout cr = Ui.row(a);
        float r = Ui.dp(a, 18);
        cr.setBackground(Ui.ripple(Ui.round(Ui.SURFACE, r), r, 0x12000000));
        cr.setElevation(Ui.dp(a, 0.6f));
        int pc = Ui.dp(a, 12); int pr = Ui.dp(a, 10);
        cr.setPadding(pc, pc, pr, pc);
        // A link with no "enabled" key counts as switched on.
        boolean on = l.optBoolean("enabled", true);

        FrameLayout icon = new FrameLayout(a);
        icon.setBackground(Ui.round(Ui.BG, Ui.dp(a, 13)));
        String glyph = l.optString("icon");
        String ttl = l.optString("title");
        TextView g = Ui.text(a, glyph(glyph, ttl.isEmpty() ? l.optString("url") : ttl),
                glyph.isEmpty() || glyph.contains(":") ? 16 : 20, 7, Ui.INK);
        g.setGravity(Gravity.CENTER);
        icon.addView(g, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        cr.addView(icon, new LinearLayout.LayoutParams(Ui.dp(a, 46), Ui.dp(a, 46)));

        LinearLayout col = Ui.col(a);
        col.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 6), 0);
        String kind = l.optString("kind");
        // An untitled "form" entry shows a fixed label; any other untitled entry shows its raw
        // URL.
        TextView t = Ui.text(a, ttl.isEmpty() ? (kind.equals("form") ? "Form kontak" : l.optString("url")) : ttl,
                15, 6, Ui.INK);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(t);
        String meta = kind.equals("embed") ? ("Embed · " + host(l.optString("url")))
                : kind.equals("form") ? "Form pengumpul kontak" : host(l.optString("url"));
        // Click counts are looked up by link id, and only positive counts are appended, e.g. 12
        // gives "ig.com  ·  12 klik".
        Integer cl = a.clicks.get(l.optLong("id"));
        if (cl != null && cl > 0) meta += "  ·  " + cl + " klik";
        TextView d = Ui.text(a, meta, 12.5f, 4, Ui.INK3);
        d.setSingleLine(true); d.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(d, Ui.lpMargins(a, Ui.MATCH, Ui.WRAP, 0, 4, 0, 0));
        cr.addView(col, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));

        Switch sw = new Switch(a);
        sw.setChecked(on);
        // The empty state set matches any state, so the second colour in each list applies
        // whenever the switch is not checked.
        int[][] st = { { android.R.attr.state_checked }, {} };
        sw.setThumbTintList(new ColorStateList(st, new int[] { Color.WHITE, Color.WHITE }));
        sw.setTrackTintList(new ColorStateList(st, new int[] { Ui.GREEN, 0xFFCFCFD6 }));
        // The listener is attached after setChecked, so setting the initial state does not send a
        // save.
        sw.setOnCheckedChangeListener((v, c) -> {
            Ui.haptic(v);
            // The card is dimmed at once, and only the "enabled" field is sent with fullReload
            // false, so the list is not rebuilt during the switch animation.
            cr.setAlpha(c ? 1f : 0.55f);
            JSONObject p = new JSONObject();
            try { p.put("enabled", c); } catch (Exception ignored) {}
            save(l.optLong("id"), p, false);
        });
        cr.addView(sw);
        cr.setAlpha(on ? 1f : 0.55f);
        // Tapping anywhere on the card except the switch opens the editor for this entry.
        cr.setOnClickListener(v -> openEdit(l));
        Ui.pressable(cr);
        return cr;
    }

    private View headerRow(JSONObject l) {
        LinearLayout cr = Ui.row(a);
        cr.setPadding(Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 4));
        TextView t = Ui.text(a, l.optString("title").toUpperCase(), 12, 7, Ui.INK2);
        t.setLetterSpacing(0.08f);
        cr.addView(t);
        View rule = new View(a); rule.setBackgroundColor(Ui.LINE);
        cr.addView(rule, Ui.lpMargins(a, 0, Ui.dp(a, 1), 12, 0, 0, 0));
        ((LinearLayout.LayoutParams) rule.getLayoutParams()).weight = 1;
        // Headers have no switch, so a disabled one is only dimmed and can be changed only through
        // the editor.
        cr.setAlpha(l.optBoolean("enabled", true) ? 1f : 0.5f);
        cr.setOnClickListener(v -> openEdit(l));
        return cr;
    }

    // Ikon teks dipakai apa adanya; selain itu huruf pertama judul/alamat.
    private static String glyph(String icon, String title) {
        // Any non-empty icon without a colon is used word for word as the glyph; icons with a
        // colon are skipped here.
        if (!icon.isEmpty() && !icon.contains(":")) return icon;
        String s = title.replaceFirst("^https?://(www\\.)?", "");
        return s.isEmpty() ? "•" : s.substring(0, 1).toUpperCase();
    }

    // Buang skema dan "www."; garis miring di ujung dipotong, path lain dibiarkan.
    private static String host(String url) {
        String s = url.replaceFirst("^https?://(www\\.)?", "");
        int i = s.indexOf('/');
        return (i > 0 && i < s.length() - 1) ? s : (i > 0 ? s.substring(0, i) : s);
    }

    // ===== Tambah: sheet kompak (link / judul bagian) =====
    void openAdd() {
        Sheet sh = new Sheet(a, "Tambah ke halaman");
        // A one-element array holds the selected kind so the lambdas below can change it.
        String[] kind = { "link" };

        LinearLayout seg = Ui.row(a);
        seg.setBackground(Ui.round(Ui.FIELD, Ui.dp(a, 14)));
        int sp = Ui.dp(a, 4);
        seg.setPadding(sp, sp, sp, sp);
        TextView s1 = segBtn("Link"), s2 = segBtn("Judul bagian");
        seg.addView(s1, new LinearLayout.LayoutParams(0, Ui.dp(a, 40), 1));
        seg.addView(s2, new LinearLayout.LayoutParams(0, Ui.dp(a, 40), 1));
        sh.add(seg, 0);

        EditText title = Ui.field(a, "Contoh: Chat WhatsApp", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        EditText field = Ui.field(a, "https://…  atau  wa.me/62812…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        TextView l1 = Ui.label(a, "Judul"); TextView l2 = Ui.label(a, "URL");
        sh.add(l2, 18).add(field, 0).add(l1, 14).add(title, 0);
        TextView err = Ui.text(a, "", 13, 5, Ui.BRAND); err.setVisibility(View.GONE); sh.add(err, 10);
        TextView add = Ui.button(a, "Tambah", true); sh.add(add, 20);

        // Judul bagian tidak punya URL: sembunyikan label dan field URL.
        Runnable re = () -> {
            boolean isLink = kind[0].equals("link");
            segSel(s1, isLink); segSel(s2, !isLink);
            l2.setVisibility(isLink ? View.VISIBLE : View.GONE); field.setVisibility(isLink ? View.VISIBLE : View.GONE);
            title.setHint(isLink ? "Contoh: Chat WhatsApp" : "Contoh: Pesan sekarang");
        };
        s1.setOnClickListener(v -> { kind[0] = "link"; re.run(); });
        s2.setOnClickListener(v -> { kind[0] = "header"; re.run(); });
        // Runs once to style the "Link" choice, which is selected when the sheet opens.
        re.run();

        add.setOnClickListener(v -> {
            String u = field.getText().toString().trim(), t = title.getText().toString().trim();
            boolean isLink = kind[0].equals("link");
            // Only links need a URL; a section title may be sent with an empty title, because the
            // title key is added only when it has text.
            if (isLink && u.isEmpty()) { err.setText("Isi URL-nya dulu"); err.setVisibility(View.VISIBLE); return; }
            if (isLink && !u.matches("(?i)^(https?://|mailto:|tel:).*")) u = "https://" + u;
            JSONObject body = new JSONObject();
            try { body.put("kind", kind[0]); if (!t.isEmpty()) body.put("title", t);
                if (isLink) { body.put("url", u); if (t.isEmpty()) body.put("title", host(u)); } } catch (Exception ignored) {}
            // The button is disabled until the reply arrives so a double tap cannot post twice;
            // only fail re-enables it, since success closes the sheet.
            add.setEnabled(false); add.setAlpha(0.6f);
            Api.post(a, "/api/links", body, new Api.Cb() {
                public void ok(JSONObject r) { applyLinks(r); sh.dismiss(); a.toast("Ditambahkan ke halaman"); }
                public void fail(int code, String m) { add.setEnabled(true); add.setAlpha(1f); err.setText(m); err.setVisibility(View.VISIBLE); }
            });
        });
        sh.show();
        field.requestFocus();
    }

    // ===== Edit: sheet kompak =====
    private void openEdit(JSONObject l) {
        boolean isHeader = "header".equals(l.optString("kind"));
        // isLink is true only for kind "link", so embed and form entries show the URL field but
        // their URL is never given a scheme.
        boolean isLink = "link".equals(l.optString("kind"));
        Sheet sh = new Sheet(a, isHeader ? "Edit judul bagian" : "Edit link");
        EditText title = Ui.field(a, "Judul", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        title.setText(l.optString("title"));
        sh.add(Ui.label(a, "Judul"), 0).add(title, 0);
        EditText field = Ui.field(a, "https://…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // For headers the URL field is created but never added or sent.
        if (!isHeader) { field.setText(l.optString("url")); sh.add(Ui.label(a, "URL"), 14).add(field, 0); }
        TextView err = Ui.text(a, "", 13, 5, Ui.BRAND); err.setVisibility(View.GONE); sh.add(err, 10);

        LinearLayout row = Ui.row(a);
        TextView up = Ui.smallButton(a, "↑  Naikkan", Ui.FIELD, Ui.INK);
        TextView down = Ui.smallButton(a, "↓  Turunkan", Ui.FIELD, Ui.INK);
        row.addView(up, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        LinearLayout.LayoutParams downParams = new LinearLayout.LayoutParams(0, Ui.WRAP, 1);
        downParams.leftMargin = Ui.dp(a, 10); row.addView(down, downParams);
        sh.add(row, 18);
        // The sheet closes at once; the list is redrawn only when the reorder reply reaches
        // applyLinks.
        up.setOnClickListener(v -> { move(l.optLong("id"), -1); sh.dismiss(); });
        down.setOnClickListener(v -> { move(l.optLong("id"), +1); sh.dismiss(); });

        TextView save = Ui.button(a, "Simpan", true); sh.add(save, 18);
        save.setOnClickListener(v -> {
            JSONObject body = new JSONObject();
            // The title is always sent, even when empty; an empty URL is sent empty, without a
            // scheme.
            try { body.put("title", title.getText().toString().trim());
                if (!isHeader) { String u = field.getText().toString().trim();
                    if (isLink && !u.isEmpty() && !u.matches("(?i)^(https?://|mailto:|tel:).*")) u = "https://" + u;
                    body.put("url", u); } } catch (Exception ignored) {}
            save.setEnabled(false); save.setAlpha(0.6f);
            Api.put(a, "/api/links/" + l.optLong("id"), body, new Api.Cb() {
                public void ok(JSONObject r) { applyLinks(r); sh.dismiss(); a.toast("Tersimpan"); }
                public void fail(int code, String m) { save.setEnabled(true); save.setAlpha(1f); err.setText(m); err.setVisibility(View.VISIBLE); }
            });
        });
        TextView del = Ui.text(a, "Hapus", 15, 6, Ui.BRAND);
        del.setGravity(Gravity.CENTER);
        del.setPadding(0, Ui.dp(a, 16), 0, Ui.dp(a, 4));
        // Deleting takes two taps: the first arms it and changes the label, the second sends the
        // request. The flag stays set after a failure, so the next tap deletes straight away.
        final boolean[] armed = { false };
        del.setOnClickListener(v -> {
            if (!armed[0]) { armed[0] = true; del.setText("Ketuk sekali lagi untuk menghapus"); Ui.haptic(v); return; }
            Api.delete(a, "/api/links/" + l.optLong("id"), new Api.Cb() {
                public void ok(JSONObject r) { applyLinks(r); sh.dismiss(); a.toast("Dihapus"); }
                public void fail(int code, String m) { a.toast(m); }
            });
        });
        sh.add(del, 4);
        sh.show();
    }

    private TextView segBtn(String text) {
        TextView t = Ui.text(a, text, 14, 6, Ui.INK2);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * The selected segment gets a white rounded background and a small elevation; the other has
     * both removed.
     */
    private void segSel(TextView t, boolean on) {
        t.setTextColor(on ? Ui.INK : Ui.INK2);
        t.setBackground(on ? Ui.round(Color.WHITE, Ui.dp(a, 11)) : null);
        t.setElevation(on ? Ui.dp(a, 1) : 0);
    }

    /**
     * Builds the current id order from the stored array, swaps the entry with its neighbour in
     * direction dir, and sends the whole order, e.g. ids [5, 8, 9] with 9 moved up (k=2, t=1) send
     * [5, 9, 8].
     */
    private void move(long id, int dir) {
        JSONArray arr = a.me.optJSONArray("links");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) ids.add(arr.optJSONObject(i).optLong("id"));
        int k = ids.indexOf(id); int t = k + dir;
        // Does nothing when the id is not found or the move would go past either end, such as
        // moving the first entry up (t = -1).
        if (k < 0 || t < 0 || t >= ids.size()) return;
        Collections.swap(ids, k, t);
        JSONObject body = new JSONObject();
        try { body.put("ids", new JSONArray(ids)); } catch (Exception ignored) {}
        Api.put(a, "/api/links/reorder", body, new Api.Cb() {
            public void ok(JSONObject r) { applyLinks(r); }
            public void fail(int code, String m) { a.toast(m); }
        });
    }

    /**
     * With fullReload false, the returned list is stored but not drawn. On failure bind redraws
     * from the stored array, which was not changed, so the switch goes back to its saved state.
     */
    private void save(long id, JSONObject body, boolean fullReload) {
        Api.put(a, "/api/links/" + id, body, new Api.Cb() {
            public void ok(JSONObject r) {
                if (fullReload) applyLinks(r);
                else { try { a.me.put("links", r.optJSONArray("links")); } catch (Exception ignored) {} }
            }
            public void fail(int code, String msg) { a.toast(msg); bind(); }
        });
    }

    private void applyLinks(JSONObject r) {
        // If the reply has no "links", optJSONArray gives null and org.json's put with null
        // removes the key, so bind then shows the empty card.
        try { a.me.put("links", r.optJSONArray("links")); } catch (Exception ignored) {}
        bind();
    }
}
