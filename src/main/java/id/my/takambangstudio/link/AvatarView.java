/*
 * Draws a circular avatar: a decoded data-URI image when one is set, otherwise a circle in bgColor
 * with one uppercase initial. An optional ring is stroked at the outer edge, and the inner circle
 * shrinks to leave a gap for it. set, setColors and setRing update state and invalidate; onDraw
 * derives all geometry from the current view size.
 */
package id.my.takambangstudio.link;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Base64;
import android.view.View;

// Avatar lingkaran: foto (base64) atau inisial huruf.
final class AvatarView extends View {
  private String letter = "";
  private Bitmap bitmap;
  /**
   * Ring stroke width in pixels; 0 means no ring and no gap.
   */
  private int ring = 0;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int bgColor = Ui.BRAND;
  private int fgColor = Color.WHITE;

  AvatarView(Context c) {
    super(c);
    textPaint.setTypeface(Ui.font(7));
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setColor(fgColor);
    ringPaint.setStyle(Paint.Style.STROKE);
  }

  void setColors(int bg, int fg) {
    bgColor = bg;
    fgColor = fg;
    textPaint.setColor(fg);
    invalidate();
  }

  void setRing(int color, int widthPx) {
    ring = widthPx;
    ringPaint.setColor(color);
    ringPaint.setStrokeWidth(widthPx);
    invalidate();
  }

  void set(String photo, String username) {
    // The initial is the first character left after removing '@'; a null or empty username gives
    // "?".
    letter = (username == null || username.isEmpty())
        ? "?"
        : username.replace("@", "").substring(0, 1).toUpperCase();
    // Reset before decoding so a missing or undecodable photo shows the initial instead of the
    // previous bitmap.
    bitmap = null;
    if (photo != null && photo.startsWith("data:image")) {
      try {
        // Decodes only the text after the first comma of the data URI; decode errors are swallowed
        // and a null decode result also falls back to the initial.
        byte[] raw = Base64.decode(photo.substring(photo.indexOf(',') + 1), Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
      } catch (Exception ignored) {}
    }
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
    // The gap is 1.8 ring widths: with r=50 and ring=4 the filled circle has radius 42.8 while the
    // ring is stroked at 48.
    float ringGap = ring > 0 ? ring * 1.8f : 0f;
    float radius = r - ringGap;
    if (bitmap != null) {
      BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      // Scales the shorter bitmap side to the circle's diameter and centers the image, so it
      // covers the circle with the longer side cropped.
      float scale = (radius * 2f) / Math.min(bitmap.getWidth(), bitmap.getHeight());
      Matrix m = new Matrix();
      m.setScale(scale, scale);
      m.postTranslate(w / 2f - (bitmap.getWidth() * scale) / 2f, h / 2f - (bitmap.getHeight() * scale) / 2f);
      shader.setLocalMatrix(m);
      paint.setShader(shader);
    } else {
      paint.setShader(null);
      paint.setColor(bgColor);
    }
    canvas.drawCircle(w / 2f, h / 2f, radius, paint);
    if (bitmap == null) {
      textPaint.setTextSize(radius * 0.9f);
      // Shifts the baseline by half of ascent plus descent so the glyph is centered vertically.
      float y = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
      canvas.drawText(letter, w / 2f, y, textPaint);
    }
    if (ring > 0) {
      // Stroking at r - ring/2 puts the ring's outer edge on the view's inscribed circle.
      canvas.drawCircle(w / 2f, h / 2f, r - ring / 2f, ringPaint);
    }
  }
}
