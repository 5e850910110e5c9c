package com.alvafen.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alvafen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring with arcs on it: one progress arc from a start angle, and any number of sections. Angles
 * are degrees, 0 at 3 o'clock, clockwise; progress is the fraction of the ring covered. The ring
 * itself is drawn while the bar has borders; arcs are in the main colour while selected, grey
 * otherwise.
 */
public class HoloCircularProgressBar extends View {

    /**
     * One arc: its start angle in degrees and the fraction of the ring it covers.
     */
    public static class Section {
        private final float angle;
        private final float progress;

        public Section(float angle, float progress) {
            this.angle = angle;
            this.progress = progress;
        }

        public float getAngle() {
            return angle;
        }

        public float getProgress() {
            return progress;
        }
    }

    protected final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private List<Section> sections = new ArrayList<>();
    private float startAngle = 270;
    private float progress;
    private boolean hasBorders = true;

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(stroke);
        backgroundPaint.setColor(getResources().getColor(R.color.grey_1, null));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
    }

    public static Section createSection(float angle, float progress) {
        return new Section(angle, progress);
    }

    public void setSectionsList(List<Section> sections) {
        this.sections = sections;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setHasBorders(boolean hasBorders) {
        this.hasBorders = hasBorders;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = backgroundPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        progressPaint.setColor(getResources().getColor(isSelected() ? R.color.main : R.color.grey_3, null));
        if (hasBorders) {
            canvas.drawArc(bounds, 0, 360, false, backgroundPaint);
        }
        canvas.drawArc(bounds, startAngle, progress * 360, false, progressPaint);
        for (Section section : sections) {
            canvas.drawArc(bounds, section.getAngle(), section.getProgress() * 360, false, progressPaint);
        }
    }
}
