package com.alvafen.utilities.misc;

import android.graphics.PointF;

/**
 * Plane geometry with y pointing down.
 */
public class PointUtils {

    public static double distance(PointF a, PointF b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Angle of point around center, in radians from 0 to 2π, measured clockwise from the top.
     */
    public static double angle(PointF point, PointF center) {
        double angle = Math.atan2(point.y - center.y, point.x - center.x) + Math.PI / 2;
        return angle < 0 ? angle + 2 * Math.PI : angle;
    }
}
