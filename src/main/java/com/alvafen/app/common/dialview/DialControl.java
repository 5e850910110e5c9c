/*
 * Turns touch gestures on the dial into selection changes on the model. On each press it chooses
 * which end of the range a drag will move, from whether the model has a start, whether its on/off
 * mode is ONOFF, and how near the press lies to the selected start and end points. Scrolls then
 * map the finger to a nick index through the measure and write it to the model, clearing the
 * sunrise and sunset markers when the moved end leaves their fixed indices. Taps select by main
 * section index. selectionMode is set in onDown and read in onScroll, so a press must come before
 * the drag that uses it.
 */
package com.alvafen.app.common.dialview;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;

/**
 * A gesture detector for touch interactions on {@link com.alvafen.app.common.dialview.DialView}.
 */
class DialControl extends GestureDetector.SimpleOnGestureListener {

    private enum SelectionMode {
        FROM,
        TO,
        BOTH,
        NONE
    }

    private SelectionMode selectionMode;

    private DialMeasure measure;
    private DialModel<?> model;

    DialControl(DialMeasure measure, DialModel<?> model) {
        this.measure = measure;
        this.model = model;
    }

    /**
     * Picks BOTH when there is no start or the mode is not ONOFF, and TO when only the start is
     * set; otherwise it picks whichever endpoint lies within one section length of the touch,
     * checking the start first, and falls back to NONE, which makes onScroll ignore the drag.
     */
    private void detectSelectionMode(MotionEvent e) {
        if (!model.hasFrom() || !Schedule.OnOffMode.ONOFF.equals(model.getOnOffMode())) {
            selectionMode = SelectionMode.BOTH;
        } else if (!model.hasTo()) {
            selectionMode = SelectionMode.TO;
        } else {
            PointF touch = new PointF(e.getX(), e.getY());
            if (measure.closeTo(touch, model.selectedFrom)) {
                selectionMode = SelectionMode.FROM;
            } else if (measure.closeTo(touch, model.selectedTo)) {
                selectionMode = SelectionMode.TO;
            } else {
                selectionMode = SelectionMode.NONE;
            }
        }
    }

    private boolean inBounds(MotionEvent e) {
        PointF point = new PointF(e.getX(), e.getY());
        return measure.isInBounds(point);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        detectSelectionMode(e);
        // The result reports whether the press lies on the ring band, not whether a mode was
        // chosen; the mode is set either way.
        return inBounds(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        PointF start = new PointF(e1.getX(), e1.getY());
        PointF end = new PointF(e2.getX(), e2.getY());
        // Both indices are at nick resolution; only the BOTH branch uses the start index.
        int startIndex = measure.indexForPoint(start);
        int endIndex = measure.indexForPoint(end);

        switch (selectionMode) {
            case FROM:
                model.setFrom(endIndex);
                // Sunrise survives only if the new start equals the sunrise start index or the
                // unchanged end equals the sunrise end index; for example, dragging the start onto
                // 120 keeps it.
                if(endIndex != model.getSunriseFromIndex() && model.selectedTo != model.getSunriseToIndex()){
                    model.setSunrise(SunsetSunriseType.NONE);
                }
                if(endIndex != model.getSunsetIndex() && model.selectedTo != model.getSunsetIndex()){
                    model.setSunset(SunsetSunriseType.NONE);
                }
                return true;
            case TO:
                model.setTo(endIndex);
                if(endIndex != model.getSunriseFromIndex() && model.selectedFrom != model.getSunriseToIndex()){
                    model.setSunrise(SunsetSunriseType.NONE);
                }
                if(endIndex != model.getSunsetIndex() && model.selectedFrom != model.getSunsetIndex()){
                    model.setSunset(SunsetSunriseType.NONE);
                }
                return true;
            case BOTH:
                // select only sets the start when none exists; the next two calls then force a
                // one-nick range ending under the finger, so a finger at index 30 gives start 29
                // and end 30.
                model.select(startIndex);
                model.setFrom(endIndex - 1);
                model.setTo(endIndex);
                selectionMode = SelectionMode.BOTH;
                model.setSunrise(SunsetSunriseType.NONE);
                model.setSunset(SunsetSunriseType.NONE);
                return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        PointF p = new PointF(e.getX(), e.getY());
        // Taps resolve to a section index, which the model converts to an item index before
        // selecting.
        int i = measure.mainIndexForPoint(p);
        model.selectMain(i);

        return true;
    }
}
