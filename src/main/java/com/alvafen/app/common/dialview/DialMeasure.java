/*
 * Converts between pixel positions and dial indices. The full circle is split into nickCount nicks
 * and sectionCount sections, and the whole dial is turned back by rotateOffset sections. update
 * must run with the view size before any geometry is used, because center, radius and
 * sectionLength stay zero until then.
 */
package com.alvafen.app.common.dialview;

import android.graphics.PointF;

import com.alvafen.utilities.misc.PointUtils;

/**
 * Measure class for mapping pixel positions on {@link com.alvafen.app.common.dialview.DialView}
 * to index or angle and vice versa.
 */
class DialMeasure {

    private static final float RADIUS_SCALE = 0.80f;
    private float RADIUS_TOLERANCE = 0.15f;

    private float rotateOffset;

    private PointF center;
    private double nickSize;
    private double sectionSize;
    private double initialRotation;
    private double radius;
    private double sectionLength;

    DialMeasure(float rotateOffset, int nickCount, int sectionCount) {
        this.rotateOffset = rotateOffset;
        nickSize = 2 * Math.PI / nickCount;
        sectionSize = 2 * Math.PI / sectionCount;
        // Minus pi/2 puts index 0 at the top of the screen, since screen y grows downward; the
        // offset then turns the dial back by whole sections.
        initialRotation =  -(Math.PI / 2) - (rotateOffset * sectionSize);
        center = new PointF();
    }

    private int angleIndex(PointF point, double interval) {
        // The angle is rounded to the nearest multiple of the interval; with an interval of pi/4,
        // an angle of 0.5 radians gives 0.64, which rounds to 1.
        double a = PointUtils.angle(point, center) + (rotateOffset * sectionSize);
        return (int) Math.round(a / interval);
    }

    private double distance(PointF point, int i) {
        PointF p = pointForIndex(i);
        return PointUtils.distance(point, p);
    }

    double angleFor(int i) {
        return initialRotation + (i * nickSize);
    }

    boolean closeTo(PointF point, int i) {
        double distance = distance(point, i);
        // sectionLength is the arc length of one section, so a touch counts as close when it is
        // within about one section of the point.
        return distance < sectionLength;
    }

    PointF getCenter() {
        return center;
    }

    double getRadius() {
        return radius;
    }

    int indexForPoint(PointF point) {
        return angleIndex(point, nickSize);
    }

    boolean isInBounds(PointF point) {
        double distance = PointUtils.distance(point, center);
        // The band is 15% of the radius on either side; a radius of 100 accepts distances from 85
        // to 115.
        double minRadius = radius * (1 - RADIUS_TOLERANCE);
        double maxRadius = radius * (1 + RADIUS_TOLERANCE);
        return distance >= minRadius && distance <= maxRadius;
    }

    int mainIndexForPoint(PointF point) {
        return angleIndex(point, sectionSize);
    }

    PointF pointForIndex(int i) {
        double a = angleFor(i);
        double x = center.x + (radius * Math.cos(a));
        double y = center.y + (radius * Math.sin(a));
        return new PointF((float) x, (float) y);
    }

    void update(int width, int height) {
        center.set(width / 2, height / 2);
        // The radius depends on width only: a width of 500 gives a center x of 250 and a radius of
        // 200.
        radius = center.x * RADIUS_SCALE;
        sectionLength = radius * sectionSize;
    }
}
