/*
 * Draws a light-blue outline of rounded corner brackets with no fill. Each corner gets a quarter
 * arc plus one vertical and one horizontal stroke reaching inward from it. Both constructors set
 * up the stroke paint once, and every draw reuses it.
 */
package com.galvotra.vrkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class BorderView extends View {
    private Paint paint = new Paint();

    public BorderView(Context context) {
        super(context);
        initialize();
    }

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(dpToPx(2));
        this.paint.setColor(Color.parseColor("#ff3bc3ff"));
    }

    /**
     * Converts dp using the physical horizontal density xdpi, so at xdpi 320 a value of 2 becomes
     * Math.round(2 * 2) = 4 pixels.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * (getContext().getResources().getDisplayMetrics().xdpi / 160.0f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();
        int lineSkip = dpToPx(5);
        int lineRadius = dpToPx(12);
        // Strokes start halfway between the inset and the arc size: at xdpi 160, (5 + 12) / 2 = 8
        // pixels by integer division.
        int lineLength = (lineSkip + lineRadius) / 2;
        // Stroke length follows the view width for both directions, so a 400-pixel-wide view gets
        // 50-pixel strokes on the vertical edges too.
        int lineHeight = viewWidth / 8;
        // Start angles 180, 270, 90 and 0, each sweeping 90 degrees, give the top-left, top-right,
        // bottom-left and bottom-right quarter arcs.
        canvas.drawArc(new RectF(lineSkip, lineSkip, lineRadius, lineRadius), 180.0f, 90.0f, false, this.paint);
        canvas.drawArc(new RectF(viewWidth - lineRadius, lineSkip, viewWidth - lineSkip, lineRadius), 270.0f, 90.0f, false, this.paint);
        canvas.drawArc(new RectF(lineSkip, viewHeight - lineRadius, lineRadius, viewHeight - lineSkip), 90.0f, 90.0f, false, this.paint);
        canvas.drawArc(new RectF(viewWidth - lineRadius, viewHeight - lineRadius, viewWidth - lineSkip, viewHeight - lineSkip), 0.0f, 90.0f, false, this.paint);
        canvas.drawLine(lineSkip, lineLength, lineSkip, lineLength + lineHeight, this.paint);
        canvas.drawLine(lineLength, lineSkip, lineLength + lineHeight, lineSkip, this.paint);
        canvas.drawLine(viewWidth - lineSkip, lineLength, viewWidth - lineSkip, lineLength + lineHeight, this.paint);
        canvas.drawLine(viewWidth - lineLength, lineSkip, viewWidth - (lineLength + lineHeight), lineSkip, this.paint);
        canvas.drawLine(lineSkip, viewHeight - lineLength, lineSkip, viewHeight - (lineLength + lineHeight), this.paint);
        canvas.drawLine(lineLength, viewHeight - lineSkip, lineLength + lineHeight, viewHeight - lineSkip, this.paint);
        canvas.drawLine(viewWidth - lineSkip, viewHeight - lineLength, viewWidth - lineSkip, viewHeight - (lineLength + lineHeight), this.paint);
        canvas.drawLine(viewWidth - lineLength, viewHeight - lineSkip, viewWidth - (lineLength + lineHeight), viewHeight - lineSkip, this.paint);
    }
}
