package com.baidu.location.indoor.mapversion;

/**
 * The other heading source o asks for. Nothing in the project feeds it, so it has no heading and
 * o uses the orientation sensor.
 */
public class HeadingSource {
    /**
     * The heading, azimuth first; null while there is none.
     */
    private static float[] current = null;

    public static synchronized void clear() {
        current = null;
    }

    public static synchronized boolean hasHeading() {
        return current != null;
    }

    public static synchronized float[] heading() {
        return current;
    }
}
