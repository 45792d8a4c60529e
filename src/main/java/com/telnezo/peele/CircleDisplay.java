/*
 * Custom view that draws a value as a pie slice over a dimmed full disc, with a white hole that
 * turns the slice into a ring and the number printed in the middle. showValue stores value and
 * total and sets phase. Phase is a factor from 0 to 1 that onDraw multiplies into both the sweep
 * and the printed number, so animating it makes the ring and the number grow together. A touch
 * replaces value with one taken from the finger's angle and tells the SelectionListener. The
 * setters only store fields, and the change appears at the next draw.
 */
package com.telnezo.peele;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleDisplay extends View {

    /**
     * onSelectionUpdate fires for every touch event except finger lift, and onValueSelected fires
     * on lift. Both receive the new value and the current total.
     */
    public interface SelectionListener {
        void onSelectionUpdate(float val, float maxval);
        void onValueSelected(float val, float maxval);
    }

    private float value = 0f;
    private float total = 100f;
    /**
     * Fraction of value currently drawn, from 0 to 1. A touch or a non-animated showValue sets it
     * straight to 1.
     */
    private float phase = 1f;
    private float stepSize = 1f;
    /**
     * Ring thickness as a percentage of the radius. At 50 the hole has half the radius, and at 100
     * the hole has zero radius, so the slice stays a full wedge.
     */
    private float valueWidthPercent = 50f;
    private int animDuration = 1000;
    private int formatDigits = 0;
    /**
     * Alpha from 0 to 255 used for the background disc, which is drawn in the arc's colour. The
     * alpha is reset to 255 before the arc is drawn.
     */
    private int dimAlpha = 80;
    private boolean touchEnabled = true;
    private String unit = "";
    private SelectionListener listener;

    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF box = new RectF();

    public CircleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setColor(getResources().getColor(R.color.colorPrimary));
        holePaint.setColor(Color.WHITE);
        textPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAnimDuration(int duration) {
        animDuration = duration;
    }

    public void setValueWidthPercent(float percent) {
        valueWidthPercent = percent;
    }

    public void setFormatDigits(int digits) {
        formatDigits = digits;
    }

    public void setDimAlpha(int alpha) {
        dimAlpha = alpha;
    }

    public void setSelectionListener(SelectionListener l) {
        listener = l;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
    }

    // Draws value out of total; animated, the ring grows from nothing over animDuration.
    public void showValue(float value, float total, boolean animated) {
        this.value = value;
        this.total = total;
        if (animated) {
            // Each frame writes the animated fraction into phase and invalidates, so onDraw
            // redraws a slightly larger ring.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(animDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            phase = 1f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the smaller side so the circle fits the view. box is the square
        // around that circle, which drawArc needs.
        float radius = Math.min(cx, cy);
        box.set(cx - radius, cy - radius, cx + radius, cy + radius);

        arcPaint.setAlpha(dimAlpha);
        canvas.drawCircle(cx, cy, radius, arcPaint);
        arcPaint.setAlpha(255);
        // The sweep starts at 270°, which is 12 o'clock, and runs clockwise. For example, value 25
        // of total 100 at phase 1 gives 90°, a quarter ending at 3 o'clock. useCenter true draws a
        // wedge, and the hole circle drawn next cuts it into a ring.
        canvas.drawArc(box, 270f, 360f * value / total * phase, true, arcPaint);
        canvas.drawCircle(cx, cy, radius * (1f - valueWidthPercent / 100f), holePaint);

        textPaint.setTextSize(radius / 5f);
        // formatDigits sets the number of decimals. With 2 digits, value 12.5 at full phase prints
        // "12.50" followed by a space and the unit.
        String text = String.format("%." + formatDigits + "f", value * phase) + " " + unit;
        // Text size is a fifth of the radius. Moving the baseline down by a third of that size
        // puts the digits roughly at the vertical centre.
        canvas.drawText(text, cx, cy + textPaint.getTextSize() / 3f, textPaint);
    }

    // A touch sets the value from the angle round the centre, in whole steps of stepSize.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return super.onTouchEvent(event);

        // atan2(dx, -dy) measures clockwise from 12 o'clock, matching where the arc starts. A
        // touch straight to the right of the centre gives 90, and one to the left gives -90, which
        // becomes 270.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        if (angle < 0) angle += 360;
        // Example: with total 100, angle 90 and stepSize 5, 100·90/360/5 = 5, which rounds to 5
        // and gives value 25. With stepSize 1 the value is rounded to a whole number.
        value = Math.round(total * (float) angle / 360f / stepSize) * stepSize;
        phase = 1f;
        invalidate();

        if (listener != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onValueSelected(value, total);
            } else {
                listener.onSelectionUpdate(value, total);
            }
        }
        // Returning true claims the whole gesture, so move and up events keep coming to this view.
        return true;
    }
}
