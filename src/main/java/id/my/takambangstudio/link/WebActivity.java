/*
 * Hosts the web dashboard full screen beneath a back button and the title passed in the intent.
 * onCreate builds the header, a thin progress bar and the WebView from WebScreen.create, then
 * loads the dashboard at the fragment taken from the hash extra. Back presses walk the page
 * history first. File chooser results are handed to WebScreen, and the WebView is destroyed along
 * with the activity.
 */
package id.my.takambangstudio.link;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** In-app browser for the web dashboard. */
public class WebActivity extends Activity {
    private WebView web;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.fonts(this);
        Ui.systemBars(this, Ui.BG);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        Ui.insets(root);

        // custom header
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(Ui.INK);
        int p = Ui.dp(this, 12);
        back.setPadding(p, p, p, p);
        float rr = Ui.dp(this, 24);
        back.setBackground(Ui.ripple(Ui.round(Ui.BG, rr), rr, 0x1A000000));
        back.setOnClickListener(v -> onBackPressed());
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        TextView title = Ui.text(this, getIntent().getStringExtra("title"), 18, 7, Ui.INK);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The title gets width 0 and weight 1, set through the cast because lpMargins gives no
        // weight. It therefore takes the space left after the back button and ellipsizes when it
        // is too long.
        bar.addView(title, Ui.lpMargins(this, 0, Ui.WRAP, 4, 0, 0, 0));
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 1;
        root.addView(bar);

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(Ui.BRAND));
        progress.setMax(100);
        // The bar is passed to the WebView clients, which show it while a page loads and hide it
        // when progress reaches 100 or the page finishes.
        root.addView(progress, Ui.lp(Ui.MATCH, Ui.dp(this, 3)));

        FrameLayout frame = new FrameLayout(this);
        web = WebScreen.create(this, progress);
        frame.addView(web, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // Height 0 with weight 1 lets the web frame fill whatever height remains below the header
        // and the bar.
        root.addView(frame, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        setContentView(root);

        String hash = getIntent().getStringExtra("hash");
        // A missing hash extra opens the home fragment.
        web.loadUrl("https://link.studio.example/dashboard?embed=app#" + (hash == null ? "home" : hash));
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else { super.onBackPressed(); overridePendingTransition(R.anim.hold, R.anim.slide_out_right); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Only results that the file chooser does not claim reach the default handling.
        if (!WebScreen.onResult(req, res, data)) super.onActivityResult(req, res, data);
    }

    @Override protected void onDestroy() {
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
