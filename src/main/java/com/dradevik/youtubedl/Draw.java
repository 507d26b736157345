package com.dradevik.youtubedl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** شوية رسم بيتحط فوق التصميم: علامة التحميل، ومساعدات ألوان وحدود مستديرة. */
public class Draw {

    // الألوان: كريمي وذهب.
    public static final int CREAM = 0xFFFFFDF6;   // الصفحة ذاتها
    public static final int CARD = 0xFFFBF8F5;    // لون الكروت
    public static final int INK = 0xFF4D3533;     // لون النص الأساسي
    public static final int MUTED = 0xFF8A7F7A;   // النص الفرعي
    public static final int WHITE = Color.WHITE;
    public static final int BORDER = 0xFFE6E1DC;  // لون الحدود
    // الذهب — لون الهوية.
    public static final int GOLD = 0xFFC1852A;
    // ذهبي فاتح.
    public static final int GOLD_LIGHT = 0xFFE2AC44;
    // ذهبي غامق.
    public static final int GOLD_DARK = 0xFFA06A13;
    public static final int BAD = 0xFFB4462F;     // لون الخطأ.

    /**
     * Example: 8dp at density 2.75 gives 22 px, rounded to the nearest pixel.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** مستطيل مستدير بلون واحد. */
    public static GradientDrawable box(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** مستطيل مستدير له حد جنب لون تعبئة. */
    public static GradientDrawable boxStroke(int color, int stroke,
                                             float radiusDp, float strokeDp, Context c) {
        GradientDrawable d = box(color, radiusDp, c);
        d.setStroke(dp(c, strokeDp), stroke);
        return d;
    }

    /** نفس اللون بشفافية جديدة (0-255). */
    public static int alpha(int color, int a) {
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** علامة التحميل: دايرتين شفافين + سهم ذهبي نازل + قوس تحت. */
    public static class Mark extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();

        public Mark(Context c) {
            super(c);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // r is half the shorter side so the mark stays round in a non-square view. Every
            // offset below is a fraction of r, so the drawing scales with the view.
            float r = Math.min(w, h) / 2f;
            float cx = w / 2f, cy = h / 2f;

            // ضوء ذهبي شفاف على الخلفية
            p.setStyle(Paint.Style.FILL);
            // Same as alpha(GOLD, 0x22): about 13% opacity (34/255). The inner circle below uses
            // 0x14, about 8%.
            p.setColor((0x22 << 24) | (GOLD & 0x00FFFFFF));
            canvas.drawCircle(cx, cy, r, p);
            p.setColor((0x14 << 24) | (GOLD_DARK & 0x00FFFFFF));
            canvas.drawCircle(cx, cy, r * 0.8f, p);

            // خط عمودي + سهم نازل
            p.setColor(GOLD);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.085f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawLine(cx, cy - r * 0.42f, cx, cy + r * 0.16f, p);
            arrow.reset();
            // The arrow tip sits at 0.20r below center, just past the shaft's end at 0.16r.
            arrow.moveTo(cx - r * 0.26f, cy - r * 0.06f);
            arrow.lineTo(cx, cy + r * 0.20f);
            arrow.lineTo(cx + r * 0.26f, cy - r * 0.06f);
            canvas.drawPath(arrow, p);

            // نور طالع (قوس تحت)
            RectF oval = new RectF(cx - r * 0.4f, cy + r * 0.26f,
                    cx + r * 0.4f, cy + r * 0.50f);
            p.setColor(GOLD_LIGHT);
            // Angles run clockwise from 3 o'clock, so 20° to 160° draws the lower curve of an oval
            // that spans 0.26r to 0.50r below center.
            canvas.drawArc(oval, 20f, 140f, false, p);
        }
    }
}
