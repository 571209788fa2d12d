/*
 * Plane geometry helpers on PointF: Euclidean distance, and the angle of a point around a center.
 */
package com.velsadex.slib.utils;

import android.graphics.PointF;

public class SGeometry {
    private static final String TAG = "SGeometry";
    private static final boolean DEBUG = false;

    public static double distance(PointF point1, PointF point2) {
        if (point1 == null || point2 == null) return 0.0;
        return Math.hypot(point2.x - point1.x, point2.y - point1.y);
    }

    /**
     * Returns the angle in radians in [0, 2π), measured from the positive x axis. atan gives a
     * value in (−π/2, π/2); points left of center add π, and negatives wrap by 2π, e.g. (1, −1)
     * from the origin gives 7π/4.
     */
    public static double radian(PointF pointCenter, PointF point) {
        double ret;
        if (point.x == pointCenter.x) {
            if (pointCenter.y > point.y)
                ret = 1.5 * Math.PI;
            else
                ret = 0.5 * Math.PI;
        } else {
            float dy = point.y - pointCenter.y;
            float dx = point.x - pointCenter.x;
            ret = Math.atan(dy / dx);
            if (pointCenter.x > point.x) ret += Math.PI;
            if (ret < 0) ret += 2 * Math.PI;
        }
        return ret;
    }

    public static double radian(PointF point) {
        return radian(new PointF(0, 0), point);
    }

    private static void log(String msg) {}
}
