/*
 * Creates and configures WebViews for the dashboard, routing navigation, progress, file uploads,
 * downloads and a JavaScript bridge back into the app. create writes the cookie from Api.sid
 * first, so the first request carries it, and then installs the clients. One static field holds
 * the file chooser callback for every WebView, and the host activity must forward onActivityResult
 * to onResult to finish uploads. Plan links and bridge calls go to plans, and backend paths go to
 * openSignedIn.
 */
package id.my.takambangstudio.link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONObject;

/** Shared WebView host: session cookie, JS bridge, file upload, downloads. */
final class WebScreen {
    static final int FILE_REQ = 4242;
    /**
     * Holds at most one pending upload callback, which is cleared whenever it is answered.
     */
    private static ValueCallback<Uri[]> pendingFiles;

    static void syncCookie(Activity a) {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setCookie("https://link.studio.example", "sid=" + Api.sid(a) + "; Path=/; Secure; HttpOnly");
        cm.flush();
    }

    static WebView create(Activity a, ProgressBar bar) {
        syncCookie(a);
        WebView w = new WebView(a);
        WebSettings st = w.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setMediaPlaybackRequiresUserGesture(false);
        st.setUserAgentString(st.getUserAgentString() + " TakambangAndroid/" + BuildConfig.VERSION_NAME);
        w.setOverScrollMode(View.OVER_SCROLL_NEVER);
        w.setBackgroundColor(Ui.BG);

        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // A link counts as same-origin when its host matches the dashboard host. A null
                // host compares as empty, so it never matches.
                boolean origin = "https://link.studio.example".equals("https://" + (u.getHost() == null ? "" : u.getHost()));
                String path = u.getPath() == null ? "/" : u.getPath();
                // Returning false keeps dashboard pages and static assets inside this WebView.
                // Every other branch returns true and handles the link itself.
                if (origin && (path.startsWith("/dashboard") || path.startsWith("/static/"))) return false;
                if (origin && (path.equals("/pricing") || path.equals("/pricing/"))) {
                    plans(a, v, null);
                    return true;
                }
                // backend API links open in the browser through a signed-in link
                if (origin && path.startsWith("/api/")) {
                    // The query is reattached still escaped, so for example /api/x?y=a%26b is sent
                    // as next exactly as written.
                    openSignedIn(a, path + (u.getEncodedQuery() != null ? "?" + u.getEncodedQuery() : ""));
                    return true;
                }
                if ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, u));
                    return true;
                }
                // Non-web schemes are handed to whatever app claims them. If no app does, the
                // exception is swallowed and the link goes nowhere.
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                if (bar != null) bar.setVisibility(View.GONE);
            }
        });

        w.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                if (bar == null) return;
                bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
                bar.setProgress(p);
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A new chooser answers any earlier pending callback with null first, so that
                // request is not left unanswered when the field is overwritten.
                if (pendingFiles != null) pendingFiles.onReceiveValue(null);
                pendingFiles = cb;
                try {
                    a.startActivityForResult(p.createIntent(), FILE_REQ);
                    return true;
                } catch (Exception e) {
                    // If no activity can take the chooser intent, returning false tells the
                    // WebView that no chooser was shown.
                    pendingFiles = null;
                    return false;
                }
            }
        });

        w.addJavascriptInterface(new Object() {
            @JavascriptInterface public void openPlans(String plan) {
                // Bridge calls arrive off the main thread, so plans runs on the UI thread. A null
                // or empty plan is passed on as null.
                a.runOnUiThread(() -> plans(a, w, (plan == null || plan.isEmpty()) ? null : plan));
            }
        }, "TakambangApp");

        w.setDownloadListener((url, ua, cd, mime, len) -> {
            Uri u = Uri.parse(url);
            // Downloads from the dashboard host go through openSignedIn with their path and query;
            // other hosts open in an external viewer. If no app can view one, such as a file the
            // page made itself, the exception is swallowed like a non-web link's.
            if ("https://link.studio.example".equals("https://" + u.getHost()))
                openSignedIn(a, u.getPath() + (u.getEncodedQuery() != null ? "?" + u.getEncodedQuery() : ""));
            else try { a.startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        });
        return w;
    }

    static void plans(Activity a, WebView w, String plan) {
        // The callback given to Pay reloads the page and, when the host is MainActivity, also
        // calls its load.
        Pay.open(a, plan, () -> { w.reload(); if (a instanceof MainActivity) ((MainActivity) a).load(); });
    }

    static boolean onResult(int req, int res, Intent data) {
        if (req == FILE_REQ && pendingFiles != null) {
            // parseResult turns the activity result into the Uri array that the page receives. The
            // field is then cleared for the next chooser.
            pendingFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            pendingFiles = null;
            return true;
        }
        return false;
    }

    /** Asks the backend for a signed-in link to the given path and opens it in the browser. */
    static void openSignedIn(Activity a, String next) {
        Toast.makeText(a, "Membuka di browser…", Toast.LENGTH_SHORT).show();
        JSONObject b = new JSONObject();
        try { b.put("next", next); } catch (Exception ignored) {}
        Api.post(a, "/api/app/weblink", b, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(d.optString("url"))));
            }
            @Override public void fail(int c, String m) {
                // Failures show the message from Api.post as a long toast; the code argument is
                // not used.
                Toast.makeText(a, m, Toast.LENGTH_LONG).show();
            }
        });
    }
}
