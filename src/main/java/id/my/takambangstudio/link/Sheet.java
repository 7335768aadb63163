/*
 * Builds a bottom-anchored dialog whose root column holds a drag handle, an optional title and a
 * scrolling body column. The constructor assembles the views and styles the window. Callers then
 * chain add for each content view and call show, and dismiss closes the same dialog.
 */
package id.my.takambangstudio.link;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Bottom sheet with a top drag handle and rounded top corners. */
final class Sheet {
    final Dialog dialog;
    final LinearLayout body;

    Sheet(Context c, String title) {
        dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.col(c);
        GradientDrawable bg = new GradientDrawable();
        float rr = Ui.dp(c, 26);
        // Radii go in pairs per corner in the order top-left, top-right, bottom-right,
        // bottom-left, so only the two top corners are rounded.
        bg.setCornerRadii(new float[]{rr, rr, rr, rr, 0, 0, 0, 0});
        bg.setColor(Ui.SURFACE);
        root.setBackground(bg);
        root.setPadding(Ui.dp(c, 20), Ui.dp(c, 10), Ui.dp(c, 20), Ui.dp(c, 24));
        View handle = new View(c);
        handle.setBackground(Ui.round(0xFFD9D9DF, Ui.dp(c, 3)));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(Ui.dp(c, 40), Ui.dp(c, 5));
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        hp.bottomMargin = Ui.dp(c, 16);
        root.addView(handle, hp);
        // A null title adds no header text, so the handle sits directly above the body.
        if (title != null) {
            root.addView(Ui.text(c, title, 20, 7, Ui.INK), Ui.lpMargins(c, Ui.MATCH, Ui.WRAP, 0, 0, 0, 16));
        }
        body = Ui.col(c);
        // Content goes into body inside a ScrollView, so a sheet taller than the screen scrolls
        // instead of being clipped.
        ScrollView sv = new ScrollView(c);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(body);
        root.addView(sv);
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded root corners show. Resize mode
            // shrinks the window when the keyboard opens.
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.setWindowAnimations(R.style.SheetAnim);
            w.setDimAmount(0.45f);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Appends v at full width with a top margin of gapTopDp density pixels, and returns this so
     * calls can be chained.
     */
    Sheet add(View v, int gapTopDp) {
        body.addView(v, Ui.lpMargins(dialog.getContext(), Ui.MATCH, Ui.WRAP, 0, gapTopDp, 0, 0));
        return this;
    }

    void show() { dialog.show(); }
    void dismiss() { dialog.dismiss(); }
}
