package com.baidu.location.indoor.mapversion;

/**
 * The other heading source o asks for. Nothing in the project feeds it, so it has no heading and
 * o uses the orientation sensor.
 */
public class a_2 {
    /**
     * The heading, azimuth first; null while there is none.
     */
    private static float[] d = null;

    public static synchronized void a() {
        d = null;
    }

    public static synchronized boolean b() {
        return d != null;
    }

    public static synchronized float[] c() {
        return d;
    }
}
