/*
 * Provides the app's palette, font loading and factory helpers that build styled views in code.
 * fonts must run before font or any text factory, because the typeface fields stay null until
 * then. The factories build on each other: text feeds button, smallButton and label; round feeds
 * ripple, card and field; col feeds card. Every size goes through dp, so callers pass sizes in
 * density pixels.
 */
package id.my.takambangstudio.link;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/** Shared minimalist design system — pure programmatic views. */
final class Ui {
    // palette
    static final int BG = 0xFFF5F5F7;
    static final int SURFACE = 0xFFFFFFFF;
    static final int BRAND = 0xFFE81B2C;
    static final int BRAND_SOFT = 0xFFFDE8EA;
    static final int GREEN = 0xFF1F9D55;
    static final int GOLD = 0xFFF0A830;
    static final int GOLD_SOFT = 0xFFFDF1DC;
    static final int INK = 0xFF16161A;
    static final int INK2 = 0xFF6B6B76;
    static final int INK3 = 0xFF9A9AA5;
    static final int LINE = 0xFFEAEAEF;
    static final int FIELD = 0xFFF2F2F5;
    static final int DARK = 0xFF16161A;

    static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * These fields are shared by all callers; fonts fills them and font reads them.
     */
    private static Typeface regular, medium, semi, bold;

    static void fonts(Context c) {
        // Loading is skipped once regular is set, so repeated calls from each activity do no work.
        if (regular != null) return;
        try {
            regular = Typeface.createFromAsset(c.getAssets(), "fonts/Poppins-Regular.ttf");
            medium = Typeface.createFromAsset(c.getAssets(), "fonts/Poppins-Medium.ttf");
            semi = Typeface.createFromAsset(c.getAssets(), "fonts/Poppins-SemiBold.ttf");
            bold = Typeface.createFromAsset(c.getAssets(), "fonts/Poppins-Bold.ttf");
        } catch (Exception e) {
            regular = Typeface.DEFAULT;
            medium = Typeface.DEFAULT;
            semi = Typeface.DEFAULT_BOLD;
            bold = Typeface.DEFAULT_BOLD;
        }
    }

    /**
     * Maps a numeric weight to a face: 7 and above is bold, 6 is semi, 5 is medium, and anything
     * lower is regular. For example, weight 4, used by field, gives regular.
     */
    static Typeface font(int weight) {
        if (weight >= 7) return bold;
        if (weight == 6) return semi;
        if (weight == 5) return medium;
        return regular;
    }

    /**
     * Converts density pixels to whole pixels using the display density. At density 2.0, dp(c, 26)
     * gives 52, and dp(c, 1.2f) gives 2.4, which rounds to 2.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    static TextView text(Context c, String t, float sp, int weight, int color) {
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextSize(sp);
        v.setTypeface(font(weight));
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        v.setLineSpacing(0f, 1.15f);
        return v;
    }

    static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    static GradientDrawable round(int color, float radius, int stroke, int strokeW) {
        GradientDrawable g = round(color, radius);
        g.setStroke(strokeW, stroke);
        return g;
    }

    /**
     * The rounded white mask limits the ripple to the same rounded outline as fill; only the
     * mask's shape matters, not its colour.
     */
    static Drawable ripple(Drawable fill, float radius, int rippleColor) {
        return new RippleDrawable(
                ColorStateList.valueOf(rippleColor), fill, round(0xFFFFFFFF, radius));
    }

    /** Subtle press scale animation for any view. */
    static void pressable(View v) {
        // Returning false leaves the event unconsumed, so the view's click and ripple handling
        // still run after the scale animation starts.
        v.setOnTouchListener((x, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
                x.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
            else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                x.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            return false;
        });
    }

    /** Pill button — filled (brand) or outlined. */
    static TextView button(Context c, String label, boolean filled) {
        // Filled buttons use white text on the brand colour with a light ripple. Outlined buttons
        // use ink text on the surface, with a thin line-coloured stroke and a dark ripple.
        TextView b = text(c, label, 15, 6, filled ? 0xFFFFFFFF : INK);
        b.setGravity(Gravity.CENTER);
        float r = dp(c, 28);
        b.setBackground(ripple(filled ? round(BRAND, r) : round(SURFACE, r, LINE, dp(c, 1.2f)),
                r, filled ? 0x33FFFFFF : 0x14000000));
        b.setMinHeight(dp(c, 52));
        b.setPadding(dp(c, 20), 0, dp(c, 20), 0);
        b.setClickable(true);
        b.setFocusable(true);
        pressable(b);
        return b;
    }

    /** Small pill button. */
    static TextView smallButton(Context c, String label, int fill, int textColor) {
        TextView b = text(c, label, 13, 6, textColor);
        b.setGravity(Gravity.CENTER);
        float r = dp(c, 20);
        b.setBackground(ripple(round(fill, r), r, 0x22000000));
        b.setMinHeight(dp(c, 40));
        b.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        b.setClickable(true);
        pressable(b);
        return b;
    }

    static EditText field(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(15);
        e.setTypeface(font(4));
        e.setTextColor(INK);
        e.setHintTextColor(INK3);
        e.setSingleLine(true);
        // An inputType of 0 means plain text, so callers can pass 0 to get the default.
        e.setInputType(inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType);
        e.setBackground(round(FIELD, dp(c, 14)));
        e.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        e.setMinHeight(dp(c, 52));
        return e;
    }

    static TextView label(Context c, String s) {
        TextView t = text(c, s, 13, 6, INK2);
        t.setPadding(dp(c, 4), 0, 0, dp(c, 8));
        return t;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** White rounded surface card with a faint shadow. */
    static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        l.setBackground(round(SURFACE, dp(c, 22)));
        l.setPadding(dp(c, 18), dp(c, 18), dp(c, 18), dp(c, 18));
        // Elevation casts the faint shadow, which follows the outline of the rounded background
        // set above.
        l.setElevation(dp(c, 0.6f));
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    /**
     * Width and height are raw layout values, so -1 is match parent and -2 is wrap content. The
     * four margins are in density pixels and are converted through dp.
     */
    static LinearLayout.LayoutParams lpMargins(Context c, int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static ImageView icon(Context c, int res, int color, int sizeDp) {
        ImageView i = new ImageView(c);
        i.setImageResource(res);
        // The colour filter tints the whole drawable a single colour, so icons can be recoloured
        // from the palette.
        i.setColorFilter(color);
        i.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return i;
    }

    static void haptic(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Configure status/nav bar: dark icons on a light background. */
    static void systemBars(Activity a, int color) {
        Window w = a.getWindow();
        w.setStatusBarColor(color);
        w.setNavigationBarColor(color);
        // Setting these flags replaces any other system UI visibility flags on the decor view.
        // Light navigation-bar icons need API 26, so older devices get only dark status icons.
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(flags);
    }

    /** Pad root view for status/nav bar insets (edge-to-edge). */
    static void insets(View root) {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // Insets are consumed after the root is padded, so child views do not pad for the same
            // bars again.
            return insets.consumeSystemWindowInsets();
        });
    }

    /**
     * Picks a greeting by the device's local hour: before 11, 11 to 14, 15 to 18, and 19 onward
     * each get their own string.
     */
    static String greeting() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 11) return "Selamat pagi";
        if (h < 15) return "Selamat siang";
        if (h < 19) return "Selamat sore";
        return "Selamat malam";
    }

    /**
     * Abbreviates counts: 1,240,000 becomes 1.2jt, 15,000 becomes 15.0rb, and 9,999 stays whole
     * with Indonesian grouping as 9.999. Values from 10,000 to 999,999 use the rb suffix.
     */
    static String fmt(long n) {
        if (n >= 1_000_000) return String.format(Locale.US, "%.1fjt", n / 1_000_000.0);
        if (n >= 10_000) return String.format(Locale.US, "%.1frb", n / 1000.0);
        return String.format(new Locale("id"), "%,d", n);
    }
}
