/*
 * Builds the Planner tab: a header with a refresh button, a thin progress bar and an empty holder.
 * The WebView for the embedded dashboard is created only on the first ensure or reload. reload
 * calls WebScreen.syncCookie before reloading, and back lets the caller consume a back press for
 * in-page history.
 */
package id.my.takambangstudio.link;

import android.content.res.ColorStateList;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

// Tab Planner: dashboard web (?embed=app) dimuat dalam WebView, dibuat saat pertama dibutuhkan lewat ensure().
final class PlannerTab {
    private final MainActivity a;
    final View view;
    private final FrameLayout holder;
    private final ProgressBar progress;
    /**
     * Null until ensure runs; every method checks it first.
     */
    private WebView web;

    PlannerTab(MainActivity a) {
        this.a = a;
        LinearLayout col = Ui.col(a);
        LinearLayout h = a.header("Planner", "Jadwalkan posting ke IG, Facebook, TikTok, YouTube");
        h.addView(a.iconButton(R.drawable.ic_refresh, v -> reload()));
        col.addView(h);
        // Hidden at first; handed to WebScreen.create when the WebView is made.
        progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(Ui.BRAND));
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        col.addView(progress, Ui.lp(Ui.MATCH, Ui.dp(a,3)));
        holder = new FrameLayout(a);
        col.addView(holder, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        view = col;
    }

    void ensure() {
        // Repeated calls do nothing, so the page is created and loaded only once.
        if (web != null) return;
        web = WebScreen.create(a, progress);
        holder.addView(web, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        web.loadUrl("https://link.studio.example/dashboard?embed=app#planner");
    }

    void reload() {
        // Before the first load there is nothing to reload, so it just creates and loads the page.
        if (web == null) { ensure(); return; }
        WebScreen.syncCookie(a);
        web.reload();
    }

    /**
     * Returns false when there is no WebView or no history, so the caller handles back itself.
     */
    boolean back() { if (web != null && web.canGoBack())
        { web.goBack(); return true; } return false; }
}
