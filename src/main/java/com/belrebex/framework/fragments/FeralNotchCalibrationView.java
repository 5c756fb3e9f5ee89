/*
 * Draws a calibration screen: a black fill, a 4-pixel yellow vertical line at lineX spanning the
 * full height, and a localised string centred horizontally with its top at the vertical middle.
 * onDraw reads lineX on every pass, so a new value shows only after the view redraws.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.belrebex.rometw.R;

class FeralNotchCalibrationView extends View
{
    public Paint linePaint;
    public Paint backgroundPaint;

    public TextPaint textPaint;
    /**
     * X position of the line in view pixels; the default of 0 puts it on the left edge.
     */
    public int lineX = 0;

    public FeralNotchCalibrationView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        linePaint = new Paint();
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(4.f);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        canvas.drawLine(lineX, 0, lineX, getHeight(), linePaint);

        // Rebuilt on every draw with the current width, so the text wraps to fit the view.
        final StaticLayout layout = new StaticLayout(getResources().getString(R.string.Startup_OverrideNotchSize), textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        // Moves the origin down to the middle so the text block starts there; restore undoes the
        // move.
        canvas.translate(0, getHeight() / 2);
        layout.draw(canvas);
        canvas.restore();
    }
}
