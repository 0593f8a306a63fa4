/*
 * Replaces an ImageView's image with a drawable that strokes a 270-degree arc whose start angle
 * follows the clock and that asks for its own next frame. The arc therefore spins without any
 * animator or timer.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Turns an ImageView into a spinning arc, the page-loading indicator.
 */
public class CircularProgressHelper {

    /**
     * @param color       the arc's colour value
     * @param strokeWidth the arc's width in dp
     */
    public static void attach(ImageView view, int color, int strokeWidth) {
        // Converts the width from dp to pixels. For example, 3dp at density 2.0 gives 6px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth,
                view.getResources().getDisplayMetrics());
        view.setImageDrawable(new ArcDrawable(color, px));
    }

    private static class ArcDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        ArcDrawable(int color, float strokeWidth) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            // The stroke is drawn centred on the oval, so insetting by half its width keeps the
            // whole stroke inside the bounds.
            float inset = paint.getStrokeWidth() / 2;
            oval.set(getBounds());
            oval.inset(inset, inset);
            // One turn a second, redrawn while shown.
            float start = SystemClock.uptimeMillis() % 1000 * 0.36f;
            canvas.drawArc(oval, start, 270, false, paint);
            // Requesting the next frame from inside draw keeps the drawable redrawing for as long
            // as it is drawn.
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT, because only the arc's pixels are painted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
