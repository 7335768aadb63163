/*
 * Builds the home tab's scrollable layout once in the constructor and keeps references to the text
 * views, avatars, chart and top-links container that later calls fill in. bind() writes user and
 * profile data (name, plan badge, avatars, short URL), and bindStats() writes the 7-day counters
 * and chart series. Both finish by rebuilding the top-links list from a.me and a.clicks. Every
 * click handler delegates to MainActivity (switching tabs, opening web screens, copy and share),
 * so this class holds no state beyond its views. The constructor must run before bind or
 * bindStats, because they write into the fields it creates.
 */
package id.my.takambangstudio.link;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tab beranda — hero gradien, statistik, aksi cepat dan link teratas. */
final class HomeTab {
    /**
     * Root ScrollView for the caller to attach; all other views hang off the single vertical
     * content column inside it.
     */
    final View view;
    private final MainActivity a;
    private final TextView greet, name, plan;
    private final AvatarView topAv, heroAv;
    private final TextView heroName, heroUrl;
    private final TextView kViews, kClicks, kCtr;
    private final ChartView chart;
    private final LinearLayout topLinks;

    HomeTab(final MainActivity act) {
        a = act;
        ScrollView sc = new ScrollView(act);
        sc.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        LinearLayout content = Ui.col(act);
        content.setPadding(Ui.dp(act, 16), 0, Ui.dp(act, 16), Ui.dp(act, 28));
        sc.addView(content);
        view = sc;

        // Header: sapaan + nama kreator besar + avatar tap-able
        LinearLayout hdr = Ui.row(act);
        hdr.setPadding(Ui.dp(act, 4), Ui.dp(act, 18), 0, Ui.dp(act, 14));

        LinearLayout left = Ui.col(act);
        LinearLayout gRow = Ui.row(act);
        // The greeting is computed once here and bind() never refreshes it.
        greet = Ui.text(act, Ui.greeting() + ",", 14, 5, Ui.INK2);
        gRow.addView(greet);
        plan = Ui.text(act, "", 10.5f, 7, 0xFF8A5A00);
        plan.setPadding(Ui.dp(act, 8), Ui.dp(act, 3), Ui.dp(act, 8), Ui.dp(act, 3));
        plan.setBackground(Ui.round(Ui.GOLD_SOFT, Ui.dp(act, 10)));
        // Stays hidden until bind() sees a plan other than "free"; tapping it calls Pay.open with
        // a::load.
        plan.setVisibility(View.GONE);
        plan.setOnClickListener(v -> Pay.open(a, null, a::load));
        gRow.addView(plan, Ui.lpMargins(act, Ui.WRAP, Ui.WRAP, 8, 0, 0, 0));
        left.addView(gRow);
        name = Ui.text(act, "", 24, 7, Ui.INK);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        left.addView(name, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 4, 0, 0));
        // Width 0 with weight 1 lets the name column take only the space left beside the fixed
        // 46dp avatar, so a long name ellipsizes instead of pushing the avatar off screen.
        hdr.addView(left, new LinearLayout.LayoutParams(0, Ui.WRAP, 1f));

        topAv = new AvatarView(act);
        // Tapping the header avatar switches to tab index 3.
        topAv.setOnClickListener(v -> a.select(3));
        hdr.addView(topAv, new LinearLayout.LayoutParams(Ui.dp(act, 46), Ui.dp(act, 46)));
        content.addView(hdr);

        // Hero card gradien gelap — URL halaman + aksi
        LinearLayout hero = Ui.col(act);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1E1E24, 0xFF101013});
        g.setCornerRadius(Ui.dp(act, 26));
        hero.setBackground(g);
        hero.setPadding(Ui.dp(act, 20), Ui.dp(act, 20), Ui.dp(act, 20), Ui.dp(act, 18));
        hero.setElevation(Ui.dp(act, 4));

        LinearLayout hrow = Ui.row(act);
        heroAv = new AvatarView(act);
        heroAv.setRing(0x33FFFFFF, Ui.dp(act, 2));
        hrow.addView(heroAv, new LinearLayout.LayoutParams(Ui.dp(act, 60), Ui.dp(act, 60)));

        LinearLayout hleft = Ui.col(act);
        hleft.setPadding(Ui.dp(act, 14), 0, 0, 0);
        heroName = Ui.text(act, "", 18, 7, Color.WHITE);
        heroName.setSingleLine(true);
        heroName.setEllipsize(TextUtils.TruncateAt.END);
        heroUrl = Ui.text(act, "", 13, 5, 0xB3FFFFFF);
        heroUrl.setSingleLine(true);
        // MIDDLE ellipsizing keeps both the start and the end of a long URL visible.
        heroUrl.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        hleft.addView(heroName);
        hleft.addView(heroUrl, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 5, 0, 0));
        hrow.addView(hleft, new LinearLayout.LayoutParams(0, Ui.WRAP, 1f));
        hero.addView(hrow);

        LinearLayout hbtns = Ui.row(act);
        TextView copy = Ui.smallButton(act, "Salin", 0x24FFFFFF, Color.WHITE);
        TextView visit = Ui.smallButton(act, "Lihat", 0x24FFFFFF, Color.WHITE);
        TextView share = Ui.smallButton(act, "Bagikan", Ui.BRAND, Color.WHITE);
        copy.setOnClickListener(v -> a.copyPageUrl());
        visit.setOnClickListener(v -> a.openPage());
        share.setOnClickListener(v -> a.sharePage());
        // Weights 1 : 1 : 1.3 give Share 1.3/3.3, about 39% of the row; only the first button has
        // no left margin, and the others get 8dp through weight().
        hbtns.addView(copy, new LinearLayout.LayoutParams(0, Ui.WRAP, 1f));
        hbtns.addView(visit, weight(1f, 8));
        hbtns.addView(share, weight(1.3f, 8));
        hero.addView(hbtns, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 18, 0, 0));
        content.addView(hero);

        // Kartu statistik
        LinearLayout sCard = Ui.card(act);
        LinearLayout shdr = Ui.row(act);
        shdr.addView(Ui.text(act, "7 hari terakhir", 16, 7, Ui.INK),
                new LinearLayout.LayoutParams(0, Ui.WRAP, 1f));
        TextView detail = Ui.text(act, "Detail", 13, 6, Ui.BRAND);
        detail.setPadding(Ui.dp(act, 10), Ui.dp(act, 6), 0, Ui.dp(act, 6));
        detail.setOnClickListener(v -> a.openWeb("Insight", "stats"));
        shdr.addView(detail);
        sCard.addView(shdr);

        LinearLayout kpi = Ui.row(act);
        // kpi() returns the value TextView so bindStats can replace its "–" placeholder; the first
        // box has no start margin and the next two have 8dp.
        kViews = kpi(kpi, "Kunjungan", 0);
        kClicks = kpi(kpi, "Klik", 8);
        kCtr = kpi(kpi, "CTR", 8);
        sCard.addView(kpi, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 14, 0, 0));

        chart = new ChartView(act);
        // The chart gets a fixed 150dp height; its width follows the card.
        sCard.addView(chart, Ui.lpMargins(act, Ui.MATCH, Ui.dp(act, 150), 0, 18, 0, 0));
        LinearLayout legend = Ui.row(act);
        legend(legend, Ui.BRAND, "Kunjungan");
        legend(legend, Ui.GOLD, "Klik");
        sCard.addView(legend, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));
        content.addView(sCard, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 14, 0, 0));

        // Aksi cepat — grid 2×2
        LinearLayout aRow1 = Ui.row(act);
        LinearLayout aRow2 = Ui.row(act);
        // Switches to tab 1 before asking the links tab to open its add flow.
        aRow1.addView(action(R.drawable.ic_plus, "Tambah link", v -> {
            a.select(1);
            a.links.openAdd();
        }), new LinearLayout.LayoutParams(0, Ui.WRAP, 1f));
        aRow1.addView(action(R.drawable.ic_brush, "Ubah desain",
                v -> a.openWeb("Desain", "links:design")), weight(1f, 10));
        aRow2.addView(action(R.drawable.ic_calendar, "Jadwalkan posting", v -> a.select(2)),
                new LinearLayout.LayoutParams(0, Ui.WRAP, 1f));
        aRow2.addView(action(R.drawable.ic_chat, "Balas otomatis",
                v -> a.openWeb("Balas otomatis", "igreply")), weight(1f, 10));
        content.addView(aRow1, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 14, 0, 0));
        content.addView(aRow2, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));

        LinearLayout tCard = Ui.card(act);
        tCard.addView(Ui.text(act, "Link teratas", 16, 7, Ui.INK));
        topLinks = Ui.col(act);
        tCard.addView(topLinks, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 6, 0, 0));
        content.addView(tCard, Ui.lpMargins(act, Ui.MATCH, Ui.WRAP, 0, 14, 0, 0));
    }

    /**
     * Shared helper for the weighted rows (hero buttons, KPI boxes, action grid): zero width plus
     * weight w splits free space by ratio, and leftDp becomes the gap from the previous sibling.
     */
    private LinearLayout.LayoutParams weight(float w, int leftDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.WRAP, w);
        lp.leftMargin = Ui.dp(a, leftDp);
        return lp;
    }

    /**
     * Builds one rounded grey KPI box with a large value line over a small label, adds it to
     * parent with equal weight and returns the value view.
     */
    private TextView kpi(LinearLayout parent, String label, int startMargin) {
        LinearLayout box = Ui.col(a);
        box.setBackground(Ui.round(Ui.BG, Ui.dp(a, 16)));
        box.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12));
        TextView v = Ui.text(a, "–", 22, 7, Ui.INK);
        box.addView(v);
        box.addView(Ui.text(a, label, 12, 5, Ui.INK2), Ui.lpMargins(a, Ui.WRAP, Ui.WRAP, 0, 4, 0, 0));
        parent.addView(box, weight(1f, startMargin));
        return v;
    }

    private void legend(LinearLayout row, int color, String label) {
        View dot = new View(a);
        dot.setBackground(Ui.round(color, Ui.dp(a, 4)));
        // The row holds no children only before the first entry, so the first dot gets no left
        // margin. The second call sees 2 children (dot and label) and adds a 14dp gap.
        row.addView(dot, Ui.lpMargins(a, Ui.dp(a, 10), Ui.dp(a, 10), row.getChildCount() == 0 ? 0 : 14, 0, 6, 0));
        row.addView(Ui.text(a, label, 12, 5, Ui.INK2));
    }

    /**
     * Builds one quick-action tile: a tinted 36dp square holding an 18dp icon, then a label of up
     * to two lines, with ripple and press feedback. The whole row is the click target.
     */
    private View action(int icon, String label, View.OnClickListener click) {
        LinearLayout r = Ui.row(a);
        float rr = Ui.dp(a, 18);
        r.setBackground(Ui.ripple(Ui.round(Color.WHITE, rr), rr, 0x14000000));
        r.setPadding(Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14));
        r.setElevation(Ui.dp(a, 0.6f));
        FrameLayout iw = new FrameLayout(a);
        iw.setBackground(Ui.round(Ui.BRAND_SOFT, Ui.dp(a, 12)));
        iw.addView(Ui.icon(a, icon, Ui.BRAND, 18),
                new FrameLayout.LayoutParams(Ui.dp(a, 18), Ui.dp(a, 18), Gravity.CENTER));
        r.addView(iw, new LinearLayout.LayoutParams(Ui.dp(a, 36), Ui.dp(a, 36)));
        TextView t = Ui.text(a, label, 13, 6, Ui.INK);
        t.setMaxLines(2);
        r.addView(t, Ui.lpMargins(a, 0, Ui.WRAP, 10, 0, 0, 0));
        ((LinearLayout.LayoutParams) t.getLayoutParams()).weight = 1f;
        r.setClickable(true);
        r.setOnClickListener(click);
        Ui.pressable(r);
        return r;
    }

    /**
     * Refreshes the header and hero from a.user() and a.profile(); the display name feeds the
     * header, hero and both avatars.
     */
    void bind() {
        JSONObject u = a.user();
        JSONObject p = a.profile();

        name.setText(a.displayName());
        // A missing plan counts as "free". Other ids have only their first letter capitalized for
        // the badge, e.g. "pro" becomes "Pro".
        String planId = u.optString("plan", "free");
        plan.setVisibility("free".equals(planId) ? View.GONE : View.VISIBLE);
        plan.setText(planId.substring(0, 1).toUpperCase() + planId.substring(1));
        topAv.set(p.optString("avatar"), a.displayName());
        heroAv.set(p.optString("avatar"), a.displayName());
        heroName.setText(a.displayName());
        heroUrl.setText(a.shortUrl());
        renderTopLinks();
    }

    /**
     * Missing "views" or "clicks" show as 0. CTR is printed as the raw double plus "%", e.g. 3.5
     * becomes "3.5%" and a missing value "0.0%".
     */
    void bindStats(JSONObject s) {
        kViews.setText(Ui.fmt(s.optLong("views")));
        kClicks.setText(Ui.fmt(s.optLong("clicks")));
        kCtr.setText(s.optDouble("ctr", 0) + "%");
        JSONArray series = s.optJSONArray("series");
        // The chart changes only when a non-empty series arrives; otherwise it keeps whatever it
        // showed before.
        if (series != null && series.length() > 0) {
            // Two parallel arrays indexed by series position; the axis labels come from the first
            // and last entries' dates.
            int[] v = new int[series.length()], c = new int[series.length()];
            for (int i = 0; i < series.length(); i++) {
                v[i] = series.optJSONObject(i).optInt("views");
                c[i] = series.optJSONObject(i).optInt("clicks");
            }
            chart.set(v, c, day(series.optJSONObject(0).optString("date")),
                    day(series.optJSONObject(series.length() - 1).optString("date")));
        }
        renderTopLinks();
    }

    // "yyyy-MM-dd..." -> "dd/MM"
    private static String day(String d) {
        // Takes characters 8–9 as the day and 5–6 as the month. Strings shorter than 10 characters
        // are returned unchanged.
        return d.length() >= 10 ? d.substring(8, 10) + "/" + d.substring(5, 7) : d;
    }

    /**
     * Rebuilds the list from scratch on every call. If a.me is null it stays completely empty,
     * without even the hint.
     */
    private void renderTopLinks() {
        topLinks.removeAllViews();
        if (a.me == null) return;
        JSONArray links = a.me.optJSONArray("links");
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject l = links.optJSONObject(i);
            // Only entries whose kind is "link" are ranked; other kinds are skipped.
            if ("link".equals(l.optString("kind"))) list.add(l);
        }
        // Arguments are swapped to sort in descending order of click count. List.sort is stable,
        // so links with equal counts keep their order from a.me.
        list.sort((x, y) -> Integer.compare(count(y), count(x)));
        int shown = 0;
        for (JSONObject l : list) {
            // The test runs before the increment, so at most five rows are built, and shown
            // becomes the 1-based rank printed in the first column.
            if (shown++ >= 5) break;
            LinearLayout row = Ui.row(a);
            row.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 12));
            row.addView(Ui.text(a, String.valueOf(shown), 13, 7, Ui.INK3),
                    new LinearLayout.LayoutParams(Ui.dp(a, 22), Ui.WRAP));
            TextView t = Ui.text(a, l.optString("title", l.optString("url")), 14, 5, Ui.INK);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(t, new LinearLayout.LayoutParams(0, Ui.WRAP, 1f));
            row.addView(Ui.text(a, count(l) + " klik", 13, 6, Ui.INK2));
            // A 1px divider goes before every row except the first, so none appears above the top
            // entry or below the last.
            if (topLinks.getChildCount() > 0) {
                View div = new View(a);
                div.setBackgroundColor(Ui.LINE);
                topLinks.addView(div, Ui.lp(Ui.MATCH, 1));
            }
            topLinks.addView(row);
        }
        // Shown only when a.me exists but holds no "link" entries.
        if (shown == 0) {
            TextView hint = Ui.text(a, "Belum ada link. Tambahkan link pertamamu di Halamanku.", 13, 4, Ui.INK2);
            hint.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 4));
            topLinks.addView(hint);
        }
    }

    /**
     * Looks up clicks in a.clicks by the link's id (0 when "id" is absent). A link with no map
     * entry counts as 0 clicks.
     */
    private int count(JSONObject l) {
        Integer c = a.clicks.get(l.optLong("id"));
        return c == null ? 0 : c;
    }
}
