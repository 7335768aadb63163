/*
 * Plots two integer series as smoothed curves across the full width: the comparison series first,
 * then the current one in the main color with a gradient fill. Four horizontal grid lines sit
 * behind them, with the first and last labels along the bottom. Both series share one vertical
 * scale from their combined maximum plus headroom. set stores the data and starts a 650 ms
 * animation; each frame redraws with every value scaled by the animated factor, so points rise
 * from the baseline.
 */
package id.my.takambangstudio.link;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

// Grafik area/line: dua seri (sekarang vs pembanding) dengan animasi.
final class ChartView extends View {
  private int[] current = new int[0];
  private int[] previous = new int[0];
  private String first = "", last = "";
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Progress from 0 to 1 that multiplies every plotted value; 1 draws the data at full height.
   */
  private float anim = 1f;
  /** The animation that set started last, cancelled when set starts another. */
  private ValueAnimator animator;

  ChartView(Context c) {
    super(c);
    line.setStyle(Paint.Style.STROKE);
    line.setStrokeCap(Paint.Cap.ROUND);
    line.setStrokeJoin(Paint.Join.ROUND);
    grid.setColor(Ui.LINE);
    grid.setStrokeWidth(Ui.dp(c, 1f));
    label.setColor(Ui.INK3);
    label.setTextSize(Ui.dp(c, 10.5f));
    label.setTypeface(Ui.font(5));
  }

  void set(int[] current, int[] previous, String first, String last) {
    // The arrays are stored by reference, so later changes to them show up on the next redraw.
    this.current = current;
    this.previous = previous;
    this.first = first;
    this.last = last;
    // Starting at 0 makes each new dataset grow from the baseline.
    anim = 0f;
    animate().cancel();
    if (animator != null) animator.cancel();
    ValueAnimator va = ValueAnimator.ofFloat(0f, 1f).setDuration(650);
    va.setInterpolator(new DecelerateInterpolator());
    va.addUpdateListener(animation -> {
      anim = (float) animation.getAnimatedValue();
      invalidate();
    });
    va.start();
    animator = va;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float w = getWidth(), h = getHeight();
    float pad = Ui.dp(getContext(), 22f), top = Ui.dp(getContext(), 8f);
    // pad reserves the bottom strip for the labels and top is a small margin above the highest
    // line.
    float chartH = h - pad - top;
    // Starting at 1 keeps the divisor positive for empty or all-zero data.
    int max = 1;
    for (int v : current) max = Math.max(max, v);
    for (int v : previous) max = Math.max(max, v);
    // Adds 15% headroom: a peak of 100 gives max 115, so the peak sits about 87% of the way up.
    max = (int) Math.ceil(max * 1.15);
    // grid
    for (int i = 0; i <= 3; i++) {
      // i from 0 to 3 gives four lines splitting the plot into thirds, from top to baseline.
      float y = top + chartH * i / 3f;
      canvas.drawLine(0, y, w, y, grid);
    }
    // Drawn first so the current series paints over it.
    draw(canvas, previous, max, w, chartH, top, Ui.GOLD, false); // pembanding
    draw(canvas, current, max, w, chartH, top, Ui.BRAND, true); // merah (utama)
    label.setTextAlign(Paint.Align.LEFT);
    canvas.drawText(first, 0, h - Ui.dp(getContext(), 4f), label);
    label.setTextAlign(Paint.Align.RIGHT);
    canvas.drawText(last, w, h - Ui.dp(getContext(), 4f), label);
  }

  private void draw(Canvas c, int[] data, int max, float w, float chartH, float top, int color, boolean filled) {
    if (data.length == 0) return;
    // Points are evenly spaced from x=0 to x=w; a single point sits at x=0.
    float step = data.length > 1 ? w / (data.length - 1) : w;
    float[] xs = new float[data.length], ys = new float[data.length];
    for (int i = 0; i < data.length; i++) {
      xs[i] = i * step;
      // y is measured up from the baseline top+chartH; a value equal to max reaches top once anim
      // is 1.
      ys[i] = top + chartH - (data[i] * anim) * chartH / max;
    }
    Path path = new Path();
    path.moveTo(xs[0], ys[0]);
    for (int i = 1; i < data.length; i++) {
      // Both control points share the midpoint x and take each endpoint's y, giving a smooth S
      // curve that is flat at every data point.
      float cx = (xs[i - 1] + xs[i]) / 2f;
      path.cubicTo(cx, ys[i - 1], cx, ys[i], xs[i], ys[i]);
    }
    if (filled) {
      Path area = new Path(path);
      area.lineTo(xs[xs.length - 1], top + chartH);
      area.lineTo(xs[0], top + chartH);
      area.close();
      // The fill fades from the color at 0x33 alpha at the top to fully transparent at the
      // baseline.
      fill.setShader(new LinearGradient(0, top, 0, top + chartH, (color & 0xFFFFFF) | 0x33000000, color & 0xFFFFFF, Shader.TileMode.CLAMP));
      c.drawPath(area, fill);
    }
    line.setColor(color);
    line.setStrokeWidth(Ui.dp(getContext(), 2.4f));
    c.drawPath(path, line);
    dot.setColor(color);
    // A dot marks the last, most recent point of each series.
    c.drawCircle(xs[xs.length - 1], ys[ys.length - 1], Ui.dp(getContext(), 3.5f), dot);
  }
}
