/*
 * Draws a circular emblem in a 62-unit design square scaled to the view's size. The layers are a
 * faint ring, then a dark disc clipped to an eye-shaped oval holding a bitmap mark, then a
 * scanning overlay or a check badge. ConnectionButton drives it only through frame(), which stores
 * the scanning flag, the confirming flag and the animation fraction, then invalidates. onDraw
 * derives every element from those three values.
 */
package world.toshibu.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Animated emblem shown on the connection button while connecting and once online. */
final class ConnectionEmblem extends View {
    /**
     * Centre of the 62-unit design square that all coordinates use.
     */
    private static final float CENTER = 31f;

    private final PhoneStyle style;
    private final Bitmap mark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path aperture = new Path();
    private final RectF eyeBounds = new RectF(0, 0, 62, 62);
    private final SweepGradient sweep;
    private final Drawable check;
    private float progress = 1f;
    private boolean scanning;
    private boolean confirming;

    ConnectionEmblem(PhoneStyle style) {
        super(style.context);
        this.style = style;
        mark = BitmapFactory.decodeResource(getResources(), R.drawable.toshibu_mark);
        // Accent with zero alpha, so the sweep runs from clear to full accent.
        int accent = style.accent & 0x00FFFFFF;
        // The sweep stays clear until 56% of the turn, is partly opaque at 73% and full at 98%,
        // then drops back to clear. This gives a tail that brightens toward a head.
        sweep = new SweepGradient(CENTER, CENTER, new int[]{
                accent, accent, 0x40000000 | accent, style.accent, accent
        }, new float[]{0f, .56f, .73f, .98f, 1f});
        check = style.icon(R.drawable.phone_check, style.onAccent, 12);
        // Bounds are in design units, inside the badge circles centred at 52.5.
        check.setBounds(47, 47, 58, 58);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void frame(boolean scanning, boolean confirming, float value) {
        this.scanning = scanning;
        this.confirming = confirming;
        progress = value;
        invalidate();
    }

    /**
     * Clears any shader first so the sweep set for the ring does not carry over to later shapes.
     */
    private void color(int value, Paint.Style paintStyle, float width) {
        paint.setShader(null);
        paint.setColor(value);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(width);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Scales the 62-unit drawing to the view, so the same coordinates fill any size.
        canvas.scale(getWidth() / 62f, getHeight() / 62f);

        // The aperture opens from a narrow slit to the full eye at the start of a scan.
        float scanProgress = scanning ? Math.min(1f, progress / .21f) : 1f;
        float ease = 1f - scanProgress;
        // Cubic ease-out from 22% to full height. Example: at progress 0.105, scanProgress is 0.5
        // and opening about 0.90, so ry is about 22.6; from 0.21 on, ry is 25.
        float opening = 1f - .78f * ease * ease * ease;
        float ry = 25f * opening;
        color((style.accent & 0x00FFFFFF) | 0x65000000, Paint.Style.STROKE, 1f);
        canvas.drawCircle(CENTER, CENTER, 29.5f, paint);

        canvas.save();
        aperture.rewind();
        aperture.addOval(6f, CENTER - ry, 56f, CENTER + ry, Path.Direction.CW);
        canvas.clipPath(aperture);
        color(0xFF14141C, Paint.Style.FILL, 0f);
        canvas.drawCircle(CENTER, CENTER, 25f, paint);
        color(0xFFFFFFFF, Paint.Style.FILL, 0f);
        canvas.drawBitmap(mark, null, eyeBounds, paint);
        if (scanning && progress >= .09f && progress < .82f) {
            // The diagonal line crosses the eye twice between 0.09 and 0.82, with a period of
            // 0.365. Its x runs from 4 to 59, and its alpha peaks at 92 mid-pass.
            float scanner = ((progress - .09f) / .365f) % 1f;
            float x = 4f + 55f * scanner;
            int alpha = Math.round(368f * scanner * (1f - scanner));
            color((alpha << 24) | 0x00D1FFF7, Paint.Style.STROKE, 2.5f);
            canvas.drawLine(x - 9f, 53f, x + 9f, 9f, paint);
        }
        canvas.restore();

        if (scanning && progress < 1f) {
            canvas.save();
            // Two full turns over the animation, offset -85 degrees; the ring and dot fade out
            // over the last 13%.
            canvas.rotate(progress * 720f - 85f, CENTER, CENTER);
            float fade = Math.min(1f, (1f - progress) / .13f);
            int alpha = Math.round(255f * fade);
            color(style.accent, Paint.Style.STROKE, 2.2f);
            paint.setShader(sweep);
            paint.setAlpha(alpha);
            canvas.drawCircle(CENTER, CENTER, 29.5f, paint);
            // Dot at the head of the rotating sweep.
            color((alpha << 24) | (style.accent & 0x00FFFFFF), Paint.Style.FILL, 0f);
            // Sits on the ring's radius at angle zero, where the sweep reaches full accent.
            canvas.drawCircle(60.5f, CENTER, 1.65f, paint);
            canvas.restore();
        } else if (!scanning) {
            int success = style.dark ? 0xFF72EFAA : 0xFF16704E;
            // One expanding, fading confirmation ripple.
            if (confirming) {
                // The ripple alpha falls from 184 to 0 while its radius grows from 24 to 30.
                color((success & 0x00FFFFFF)
                                | (Math.round(184f * (1f - progress)) << 24),
                        Paint.Style.STROKE, 1.4f);
                canvas.drawCircle(CENTER, CENTER, 24f + 6f * progress, paint);
            }
            // Check badge in the lower right corner.
            color(style.surface, Paint.Style.FILL, 0f);
            // The surface-coloured circle forms a rim around the smaller coloured badge disc.
            canvas.drawCircle(52.5f, 52.5f, 9f, paint);
            color(success, Paint.Style.FILL, 0f);
            canvas.drawCircle(52.5f, 52.5f, 7.3f, paint);
            check.draw(canvas);
        }
        canvas.restore();
    }
}
