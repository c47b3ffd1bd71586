/*
 * Laid over the camera preview by ScannerActivity: dims the preview around a centred scan
 * rectangle and outlines that rectangle. It takes no touches, so the preview below still gets the
 * pinch-zoom gesture.
 */
package com.caldara.controlminegocio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class ScanOverlayView extends View {
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final Path shade = new Path();

    public ScanOverlayView(Context context) {
        super(context);
        dim.setColor(0x99000000);
        outline.setColor(Color.WHITE);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setContentDescription("Acercá el código al rectángulo");
    }

    /**
     * The rectangle is 80% of the width (at most 420 dp) and 60% as high as wide, centred.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        float density = getResources().getDisplayMetrics().density;
        float side = Math.min(width * 0.8f, 420 * density);
        float high = Math.min(side * 0.6f, height * 0.8f);
        frame.set((width - side) / 2f, (height - high) / 2f, (width + side) / 2f, (height + high) / 2f);
        shade.reset();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, width, height, Path.Direction.CW);
        shade.addRect(frame, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(shade, dim);
        canvas.drawRect(frame, outline);
    }
}
