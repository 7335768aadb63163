/*
 * Runs the in-app purchase flow. open fetches config and the current user. sheet shows plan cards
 * with a monthly/yearly toggle, and its pay button posts a checkout and passes the returned order
 * to payDialog. payDialog loads the order's checkout page in a WebView inside a bottom dialog and
 * polls the invoice status every 4 seconds. On PAID, poll runs onPaid and has success swap the
 * WebView for a confirmation. The body FrameLayout's tag records that the confirmation was shown,
 * and the static opening flag blocks overlapping opens.
 */
package id.my.takambangstudio.link;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

// Alur pembayaran in-app: sheet pilih paket + siklus → dialog "bayar" berisi WebView checkout.
// Polling /api/billing/status tiap 4 dtk; saat PAID, tampilkan konfirmasi & panggil onPaid.
final class Pay {
    /**
     * Order is rank: idx returns a position, and sheet compares positions to decide which plans
     * are offered; index 0 is the free plan.
     */
    private static final String[] TIERS = {"free","starter","pro","premium"};
    /**
     * Feature bullets indexed in step with TIERS; the free row is empty because cards start at
     * index 1 or higher.
     */
    private static final String[][] PITCH = {
      {},
      {"Link tanpa batas","Thumbnail & embed video/musik","Jadwal tayang link","Analitik 30 hari"},
      {"Tanpa branding Linkora","Desain kustom penuh","Form order & pengumpul kontak","Custom domain & pixel","Balas otomatis IG & FB (3 aturan)"},
      {"Auto-posting IG, FB, TikTok & YouTube","Integrasi AI","Aturan & routing link","Analitik sepanjang waktu + ekspor","Balas otomatis tanpa batas"}
    };
    /**
     * Set while open's requests are in flight, so repeated taps don't stack sheets; both failure
     * paths and the final success clear it.
     */
    private static boolean opening;

    /**
     * Uses Indonesian grouping, e.g. 150000 becomes Rp150.000.
     */
    static String rp(long n) { return "Rp" + NumberFormat.getInstance(new Locale("id")).format(n); }
    /**
     * Unknown names and null fall back to 0, so an unrecognised plan is treated like free.
     */
    private static int idx(String p) { for (int i=0;i<TIERS.length;i++) if (TIERS[i].equals(p)) return i; return 0; }
    private static void toast(Activity a, String s) { Toast.makeText(a, s, Toast.LENGTH_SHORT).show(); }

    /** preferPlan = paket yang ingin dipilih lebih dulu (opsional). */
    static void open(final Activity a, final String preferPlan, final Runnable onPaid) {
        // Returns at once while an earlier open is still waiting on the network.
        if (opening) return; opening = true;
        // Config comes first so its billing flag, prices and plans are in hand before /api/me
        // supplies the current plan.
        Api.get(a, "/api/config", new Api.Cb() { public void ok(final JSONObject cfg) {
            Api.get(a, "/api/me", new Api.Cb() { public void ok(JSONObject j) {
                opening = false;
                // The activity may have closed during the two requests, so no sheet is shown on it
                // then.
                if (a.isFinishing()) return;
                JSONObject u = j.optJSONObject("user");
                // A response without a user object counts as the free plan.
                sheet(a, cfg, u != null ? u.optString("plan","free") : "free", preferPlan, onPaid);
            } public void fail(int s, String m) { opening = false; toast(a, m); }});
        } public void fail(int s, String m) { opening = false; toast(a, m); }});
    }

    private static void sheet(final Activity a, final JSONObject cfg, final String curPlan,
                              final String preferPlan, final Runnable onPaid) {
        // With billing off, no sheet is built and the web pricing page opens in whatever app
        // handles the link.
        if (!cfg.optBoolean("billing")) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/pricing")));
            return;
        }
        final JSONObject prices = cfg.optJSONObject("prices"), plans = cfg.optJSONObject("plans");
        final int cur = idx(curPlan);
        // A preferred plan is used only if it will appear as a card (rank at least max(cur,1)).
        // Otherwise a free user gets pro (2), and a paid user gets their own plan clamped to 1..3.
        // Example: a pro user asking for starter gets pro. The one-element array lets click
        // lambdas change it.
        final String[] sel = {(preferPlan!=null && idx(preferPlan) >= Math.max(cur,1)) ? preferPlan
                : TIERS[Math.max(1, Math.min(cur==0?2:cur, 3))]};
        // Yearly is the default cycle; the array wrapper lets the toggle listeners change what
        // render reads.
        final boolean[] yearly = {true};
        final Sheet s = new Sheet(a, cur == 0 ? "Pilih paket" : "Upgrade atau perpanjang");

        // Segmen bulanan / tahunan
        LinearLayout seg = Ui.row(a);
        seg.setBackground(Ui.round(Ui.FIELD, Ui.dp(a,14)));
        seg.setPadding(Ui.dp(a,4),Ui.dp(a,4),Ui.dp(a,4),Ui.dp(a,4));
        final TextView mo = segBtn(a,"Bulanan"), yr = segBtn(a,"Tahunan  · hemat");
        seg.addView(mo, new LinearLayout.LayoutParams(0, Ui.dp(a,40),1));
        seg.addView(yr, new LinearLayout.LayoutParams(0, Ui.dp(a,40),1));
        s.add(seg, 0);

        final LinearLayout cards = Ui.col(a); s.add(cards, 6);
        final TextView go = Ui.button(a, "", true); s.add(go, 18);
        final TextView note = Ui.text(a, "QRIS, e-wallet & virtual account · paket aktif otomatis setelah lunas", 12, 4, Ui.INK2);
        note.setGravity(Gravity.CENTER); s.add(note, 10);

        // Kept in an array so the lambda can call itself from card click listeners it creates.
        final Runnable[] render = new Runnable[1];
        render[0] = () -> {
            segSel(a, mo, !yearly[0]); segSel(a, yr, yearly[0]);
            cards.removeAllViews();
            // Only tiers at or above the current one are listed, never free: a starter user sees
            // starter, pro and premium.
            for (int i = Math.max(cur,1); i < TIERS.length; i++) {
                String p = TIERS[i]; JSONObject tp = prices.optJSONObject(p);
                // The yearly price is per month; sub and the pay button multiply it by 12, e.g.
                // 50000 shows Rp600.000/thn.
                long monthly = tp.optLong("monthly"), ypm = tp.optLong("yearly");
                boolean sl = p.equals(sel[0]);
                LinearLayout card = Ui.col(a);
                float rr = Ui.dp(a,18);
                // Selected card: tinted fill with a 2dp red border; others: white with a 1.2dp
                // grey border.
                card.setBackground(Ui.ripple(Ui.round(sl?0xFFFFF6F7:Ui.SURFACE, rr, sl?Ui.BRAND:Ui.LINE, Ui.dp(a,sl?2f:1.2f)), rr, 0x12000000));
                card.setPadding(Ui.dp(a,16),Ui.dp(a,14),Ui.dp(a,16),Ui.dp(a,14));

                LinearLayout top = Ui.row(a);
                top.addView(Ui.text(a, plans.optJSONObject(p).optString("name"), 17, 7, Ui.INK));
                // The badge compares the raw plan name, so it marks only the user's current plan
                // card.
                if (p.equals(curPlan)) {
                    TextView bd = Ui.text(a,"Paket kamu",10.5f,7,0xFF8A5A00);
                    bd.setPadding(Ui.dp(a,8),Ui.dp(a,3),Ui.dp(a,8),Ui.dp(a,3));
                    bd.setBackground(Ui.round(Ui.GOLD_SOFT, Ui.dp(a,8)));
                    top.addView(bd, Ui.lpMargins(a,Ui.WRAP,Ui.WRAP,8,0,0,0));
                }
                // A zero-width spacer with weight 1 pushes the price column to the end.
                top.addView(new View(a), new LinearLayout.LayoutParams(0,1,1));
                LinearLayout pr = Ui.col(a); pr.setGravity(Gravity.END);
                long shown = yearly[0] ? ypm : monthly;
                TextView price = Ui.text(a, rp(shown), 17, 7, sl?Ui.BRAND:Ui.INK); price.setGravity(Gravity.END); pr.addView(price, new LinearLayout.LayoutParams(Ui.WRAP,Ui.WRAP));
                TextView sub = Ui.text(a, yearly[0] ? "/bln · "+rp(ypm*12)+"/thn" : "/bulan", 11, 5, Ui.INK2);
                sub.setGravity(Gravity.END); pr.addView(sub, Ui.lpMargins(a,Ui.WRAP,Ui.WRAP,0,3,0,0));
                top.addView(pr); card.addView(top);

                // Bullets appear only on the selected card, so picking another card expands it and
                // collapses the old one.
                if (sl) for (String f : PITCH[i]) {
                    LinearLayout r = Ui.row(a);
                    TextView ck = Ui.text(a,"✓",11,7,Ui.GREEN); ck.setGravity(Gravity.CENTER);
                    ck.setBackground(Ui.round(0xFFE6F6EC, Ui.dp(a,10)));
                    r.addView(ck, new LinearLayout.LayoutParams(Ui.dp(a,20),Ui.dp(a,20)));
                    r.addView(Ui.text(a,f,13.5f,4,Ui.INK), Ui.lpMargins(a,Ui.WRAP,Ui.WRAP,10,0,0,0));
                    card.addView(r, Ui.lpMargins(a,Ui.MATCH,Ui.WRAP,0,9,0,0));
                }
                card.setClickable(true);
                // Selecting rebuilds every card through render, so border, colours and bullets
                // move together.
                card.setOnClickListener(v -> { Ui.haptic(v); sel[0] = p; render[0].run(); });
                cards.addView(card, Ui.lpMargins(a,Ui.MATCH,Ui.WRAP,0,10,0,0));
            }
            JSONObject sp = prices.optJSONObject(sel[0]);
            long mo0 = sp.optLong("monthly"), y0 = sp.optLong("yearly");
            // A saving is shown only when monthly is positive and yearly is cheaper, e.g. 100000
            // vs 80000 gives hemat 20%.
            yr.setText(mo0 > 0 && y0 < mo0 ? "Tahunan · hemat " + Math.round((mo0-y0)*100.0/mo0) + "%" : "Tahunan");
            // Shows the amount charged: the full year (per-month yearly price × 12) or one month.
            go.setText("Bayar " + rp(yearly[0] ? y0*12 : mo0) + " dengan QRIS");
        };
        mo.setOnClickListener(v -> { yearly[0]=false; render[0].run(); });
        yr.setOnClickListener(v -> { yearly[0]=true; render[0].run(); });

        // The first render fills the cards, toggle styling and button label before the sheet is
        // shown.
        render[0].run();
        go.setOnClickListener(v -> {
            // Disabling blocks a second checkout while this request is pending.
            go.setEnabled(false); go.setAlpha(.6f); go.setText("Membuat tagihan…");
            JSONObject body = new JSONObject();
            // JSONObject.put declares a checked exception; with string values it is ignored.
            try { body.put("plan", sel[0]); body.put("cycle", yearly[0] ? "yearly" : "monthly"); } catch (Exception ignored) {}
            Api.post(a, "/api/billing/checkout", body, new Api.Cb() { public void ok(JSONObject j) {
                // The sheet closes before the payment dialog opens, so only one is on screen.
                s.dismiss();
                payDialog(a, j.optJSONObject("order"), plans, onPaid);
            } public void fail(int st, String m) {
                // Re-enables the button, and render restores the price label that the loading text
                // replaced.
                go.setEnabled(true); go.setAlpha(1f); render[0].run(); toast(a, m);
            }});
        });
        s.show();
    }

    private static TextView segBtn(Activity a, String t) { TextView b = Ui.text(a,t,14,6,Ui.INK2); b.setGravity(Gravity.CENTER); return b; }
    /**
     * Highlights the active segment with a white rounded background and slight elevation; the
     * other is left flat.
     */
    private static void segSel(Activity a, TextView b, boolean on) {
        b.setTextColor(on?Ui.INK:Ui.INK2);
        b.setBackground(on ? Ui.round(Ui.SURFACE, Ui.dp(a,11)) : null);
        b.setElevation(on ? Ui.dp(a,1) : 0);
    }

    // Dialog layar-penuh berisi WebView checkout + polling status.
    private static void payDialog(final Activity a, final JSONObject order, final JSONObject plans, final Runnable onPaid) {
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.col(a);
        GradientDrawable bg = new GradientDrawable();
        float t = Ui.dp(a,26);
        // Top corners are rounded 26dp and bottom corners square, because the window sits against
        // the bottom edge.
        bg.setCornerRadii(new float[]{t,t,t,t,0,0,0,0});
        // Clipping to the outline keeps the WebView inside the rounded corners.
        bg.setColor(Ui.SURFACE); root.setBackground(bg); root.setClipToOutline(true);

        LinearLayout head = Ui.row(a);
        head.setPadding(Ui.dp(a,20),Ui.dp(a,16),Ui.dp(a,8),Ui.dp(a,12));
        LinearLayout tc = Ui.col(a);
        String plan = order.optString("plan");
        // e.g. planName Pro, yearly cycle, amount 600000 gives "Pro 1 tahun · Rp600.000".
        TextView tt = Ui.text(a, order.optString("planName") + ("yearly".equals(order.optString("cycle")) ? " 1 tahun" : " 1 bulan") + " · " + rp(order.optLong("amount")), 16, 7, Ui.INK);
        tt.setSingleLine(true); tt.setEllipsize(TextUtils.TruncateAt.END);
        tc.addView(tt);
        tc.addView(Ui.text(a, "Invoice " + order.optString("invoice"), 12, 4, Ui.INK2), Ui.lpMargins(a,Ui.WRAP,Ui.WRAP,0,4,0,0));
        head.addView(tc, new LinearLayout.LayoutParams(0,Ui.WRAP,1));
        TextView close = Ui.text(a,"✕",18,6,Ui.INK2); close.setGravity(Gravity.CENTER);
        head.addView(close, new LinearLayout.LayoutParams(Ui.dp(a,44),Ui.dp(a,44)));
        root.addView(head);
        View hr = new View(a); hr.setBackgroundColor(Ui.LINE);
        root.addView(hr, Ui.lp(Ui.MATCH,1));

        final FrameLayout body = new FrameLayout(a);
        // Zero height with weight 1 gives the WebView all space between header and footer.
        root.addView(body, new LinearLayout.LayoutParams(Ui.MATCH,0,1));
        final WebView wv = new WebView(a);
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl(); String sc = String.valueOf(u.getScheme());
                // The host is compared with an https prefix whatever the link's scheme, so http
                // links to the same host match too.
                String host = "https://" + u.getHost();
                // Navigation back to the app's own host is not loaded; it triggers an immediate
                // status check instead.
                if ("https://app.example".equals(host)) { poll(a, d, order, plans, body, null, onPaid); return true; }
                // Other web links keep loading inside the WebView; any other scheme is handed to
                // an external app below.
                if (sc.equals("http") || sc.equals("https")) return false; // lanjut dalam WebView
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (Exception e) { toast(a,"Aplikasi pembayaran tidak ditemukan"); }
                return true; // buka app pembayaran lalu kembali via polling
            }
        });
        body.addView(wv, new FrameLayout.LayoutParams(Ui.MATCH,Ui.MATCH));
        wv.loadUrl(order.optString("url"));

        LinearLayout foot = Ui.row(a);
        foot.setPadding(Ui.dp(a,20),Ui.dp(a,12),Ui.dp(a,20),Ui.dp(a,14));
        ProgressBar sp = new ProgressBar(a); sp.setIndeterminateTintList(ColorStateList.valueOf(Ui.BRAND));
        foot.addView(sp, new LinearLayout.LayoutParams(Ui.dp(a,18),Ui.dp(a,18)));
        final TextView waiting = Ui.text(a,"Menunggu pembayaran…",14,6,Ui.INK);
        // Weight is set after adding so the status text fills the row and pushes "Buka browser" to
        // the end.
        foot.addView(waiting, Ui.lpMargins(a,0,Ui.WRAP,10,0,0,0)); ((LinearLayout.LayoutParams)waiting.getLayoutParams()).weight = 1;
        TextView via = Ui.text(a,"Buka browser",13,6,Ui.BRAND);
        via.setOnClickListener(v -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(order.optString("url")))));
        foot.addView(via);
        View hr2 = new View(a); hr2.setBackgroundColor(Ui.LINE);
        root.addView(hr2, Ui.lp(Ui.MATCH,1));
        // The footer must stay the last child of root, because success hides the last child.
        root.addView(foot);

        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            // 92% of screen height, anchored to the bottom like a sheet.
            w.setLayout(Ui.MATCH, (int)(a.getResources().getDisplayMetrics().heightPixels*.92));
            w.setGravity(Gravity.BOTTOM);
            w.setWindowAnimations(R.style.SheetAnim);
            w.setDimAmount(.5f);
        }

        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable tick = new Runnable() { public void run() {
            // Stops rescheduling once the dialog is gone.
            if (!d.isShowing()) return;
            poll(a, d, order, plans, body, waiting, onPaid);
            // Rescheduled right after firing, not after the response, so checks run every 4 s
            // however slow the server is.
            h.postDelayed(this, 4000);
        }};
        // Stops polling and closes, then checks once more with no dialog or body, so a payment
        // that just landed still runs onPaid and shows a toast.
        close.setOnClickListener(v -> { h.removeCallbacksAndMessages(null); d.dismiss();
            poll(a, null, order, plans, null, null, onPaid); /* cek sekali lagi bila sudah lunas */ });
        // Covers every way of dismissing, including back and the success button: polling stops and
        // the WebView is destroyed.
        d.setOnDismissListener(dd -> { h.removeCallbacksAndMessages(null); wv.destroy(); });
        d.show();
        // The first check runs 4 s after the dialog appears.
        h.postDelayed(tick, 4000);
    }

    /**
     * d, body and st may be null. The close button passes all three null, so the UI updates are
     * skipped and only onPaid and the toast remain.
     */
    private static void poll(final Activity a, final Dialog d, final JSONObject order, final JSONObject plans,
                             final FrameLayout body, final TextView st, final Runnable onPaid) {
        // The invoice is URL-encoded into the query string.
        Api.get(a, "/api/billing/status?invoice=" + Uri.encode(order.optString("invoice")), new Api.Cb() {
            public void ok(JSONObject j) {
                JSONObject ok2 = j.optJSONObject("order");
                // A missing order gives an empty status, which is neither PAID nor PENDING.
                String status = ok2 == null ? "" : ok2.optString("status");
                if ("PAID".equals(status)) {
                    // True on the close path (no body) or before the confirmation tag is set;
                    // later ticks after success skip onPaid.
                    boolean first = body == null || body.getTag() == null;
                    if (onPaid != null && first) onPaid.run();
                    // The tag is set before building the confirmation, so overlapping responses
                    // don't build it twice.
                    if (d != null && d.isShowing() && body != null && body.getTag() == null) {
                        body.setTag("done"); success(a, d, body, j, plans);
                    } else if (d == null) {
                        toast(a, "Pembayaran berhasil, paket aktif");
                    }
                } else if (!"PENDING".equals(status) && st != null) {
                    st.setText("Tagihan kedaluwarsa, tutup lalu coba lagi");
                }
            }
        });
    }

    private static void success(final Activity a, final Dialog d, FrameLayout body, JSONObject status, JSONObject plans) {
        // body's parent is the dialog's root column built in payDialog.
        LinearLayout root = (LinearLayout) body.getParent();
        // Hides the footer with the spinner and "Buka browser", which payDialog adds last.
        root.getChildAt(root.getChildCount()-1).setVisibility(View.GONE); // baris status bawah
        // Detaches the WebView; it is destroyed later by the dismiss listener.
        body.removeAllViews();
        LinearLayout col = Ui.col(a);
        col.setGravity(Gravity.CENTER);
        col.setPadding(Ui.dp(a,32),0,Ui.dp(a,32),0);
        TextView mark = Ui.text(a,"✓",44,7,Color.WHITE); mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.round(Ui.GREEN, Ui.dp(a,48)));
        col.addView(mark, new LinearLayout.LayoutParams(Ui.dp(a,96),Ui.dp(a,96)));
        // Starts small and transparent so the animation below pops the mark in with an overshoot
        // over 450 ms.
        mark.setScaleX(.3f); mark.setScaleY(.3f); mark.setAlpha(0f);
        mark.animate().scaleX(1).scaleY(1).alpha(1).setDuration(450).setInterpolator(new OvershootInterpolator(2f)).start();
        Ui.haptic(col);
        TextView t = Ui.text(a,"Pembayaran berhasil",22,7,Ui.INK); t.setGravity(Gravity.CENTER);
        col.addView(t, Ui.lpMargins(a,Ui.WRAP,Ui.WRAP,0,22,0,0));
        String p = status.optString("plan");
        // Falls back to the raw plan key when config has no entry for it.
        String planName = plans.optJSONObject(p) != null ? plans.optJSONObject(p).optString("name") : p;
        // Read as epoch milliseconds; 0 or missing leaves out the "sampai" date clause.
        long until = status.optLong("plan_until", 0);
        TextView m2 = Ui.text(a, "Paket " + planName + " aktif"
            + (until > 0 ? " sampai " + new SimpleDateFormat("d MMM yyyy", new Locale("id")).format(new Date(until)) : "")
            + ". Selamat menikmati semua fiturnya!", 15, 4, Ui.INK2);
        m2.setGravity(Gravity.CENTER); col.addView(m2, Ui.lpMargins(a,Ui.WRAP,Ui.WRAP,0,10,0,0));
        TextView ok = Ui.button(a, "Mantap", true);
        // Dismissing fires the dialog's dismiss listener, which stops polling and destroys the
        // WebView.
        ok.setOnClickListener(v -> d.dismiss());
        col.addView(ok, Ui.lpMargins(a, Ui.dp(a,200), Ui.WRAP, 0, 28, 0, 0));
        body.addView(col, new FrameLayout.LayoutParams(Ui.MATCH,Ui.MATCH));
    }
}
