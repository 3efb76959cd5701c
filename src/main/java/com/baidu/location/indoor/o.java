package com.baidu.location.indoor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.baidu.location.indoor.mapversion.a_2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Step detector driven by the accelerometer. After each detected step it reports a step length and
 * a heading in degrees (0 to 360) to the listener.
 */
public class o {
    private int o = 1;
    private boolean l = false;
    private boolean m = false;
    boolean k = true;

    SensorManager d;
    private Sensor g;
    Sensor h;
    private Sensor i;
    private int f;

    /**
     * Ring buffer of the last s (31) magnitudes, used for the movement variance test.
     */
    private double[] t = new double[31];
    private int u = 0;
    private long B = 0L;
    private double F = 0.0D;
    private double G = 100.0D;
    private int D = 0;
    private double E;
    private float M = 0.0F;
    int v = 0;
    double[] P = new double[20];
    int N = 20;
    int O = 0;
    boolean Q = false;
    Timer a;
    private final long j = 30L;
    private boolean e;
    private a c;
    private String S = null;
    public SensorEventListener b = new p(this);
    int w;

    /**
     * Does nothing until v reaches 20, so c() and d() keep returning their warm-up values until
     * then.
     */
    final void l() {
        if (v < 20) {
            return;
        }

        long now = System.currentTimeMillis();
        // Works on copies so later steps see one set of values even if the listener rewrites q and
        // r meanwhile.
        float[] accelCopy = new float[3];
        System.arraycopy(q, 0, accelCopy, 0, 3);
        double[] orientationCopy = new double[3];
        System.arraycopy(r, 0, orientationCopy, 0, 3);
        float gx = accelCopy[0];
        float gy = accelCopy[1];
        float gz = accelCopy[2];
        double magnitude = Math.sqrt(gx * gx + gy * gy + gz * gz);
        t[u] = magnitude;
        a(magnitude);
        D++;

        // F and G hold the max and min magnitude since the last step. They are reset to the
        // current sample after each step.
        if (magnitude > F) {
            F = magnitude;
        } else if (magnitude < G) {
            G = magnitude;
        }

        u++;
        if (u == s) {
            u = 0;
            double variance = a(t);
            // The state bit can only stay 0 if it was already 0 and the window is still (variance
            // below 0.3). Otherwise bit 1 is ORed into o.
            if (n == 0 && variance < 0.3D) {
                a(0);
                n = 0;
            } else {
                a(1);
                n = 1;
            }
        }

        // A step needs at least A (440) ms since the last one, plus a drop of more than z (1.6)
        // from some recent sample to the newest one.
        if (now - B > A && b(z)) {
            C++;
            B = now;
            boolean hasAzimuth = false;
            double azimuth = orientationCopy[0];
            if (k && l && a_2.b()) {
                hasAzimuth = true;
                azimuth = a_2.c()[0];
                // Falls back to the orientation sensor heading when the other value is NaN or
                // negative.
                if (Double.isNaN(azimuth) || azimuth < 0.0D) {
                    azimuth = orientationCopy[0];
                }
            }

            // Step length is K times the fourth root of the swing, clamped to [H, J]. Example:
            // swing 4 gives 0.42 * 1.414, about 0.59. With no samples counted, or 40 or more, H
            // (0.5) is used.
            if (D < 40 && D > 0) {
                double range = F - G;
                I = K * Math.sqrt(Math.sqrt(range));
                if (I > J) {
                    I = J;
                } else if (I < H) {
                    I = H;
                }
            } else {
                I = H;
            }

            // A single add or subtract only brings back values that are at most one turn out of
            // range.
            azimuth += M;
            if (azimuth > 360.0D) {
                azimuth -= 360.0D;
            }
            if (azimuth < 0.0D) {
                azimuth += 360.0D;
            }

            D = 1;
            G = magnitude;
            F = magnitude;
            R = azimuth;
            // C and R are updated even when the listener is not called.
            if (Q || hasAzimuth) {
                c.a(I, azimuth);
            }
        }
    }

    /**
     * Bits are only ever ORed in here. f() is the only place that clears them.
     */
    private synchronized void a(int state) {
        o |= state;
    }

    float[] q = new float[]{0.0F, 0.0F, 0.0F};
    double[] r = new double[]{0.0D, 0.0D, 0.0D};

    private boolean b(double threshold) {
        for (int i = 1; i <= 5; i++) {
            // y is the next write slot, so (y-1+6)%6 is the newest sample. The other five slots
            // are the older ones. Adding 12 keeps the left operand non-negative, since y-1-i can
            // be as low as -6.
            double diff = x[(y - 1 - i + 6 + 6) % 6] - x[(y - 1 + 6) % 6];
            if (diff > threshold) {
                return true;
            }
        }
        return false;
    }

    private void a(double value) {
        x[y % 6] = value;
        y++;
        y %= 6;
    }

    private double[] x = new double[6];
    private int y = 0;
    private double z = 1.6D;
    private int A = 440;
    private int s = 31;
    volatile int n = 1;
    private double I = 0.5D;
    private double R = -1.0D;
    private int L = -1;
    private int C = 0;
    private double H = 0.5D;
    private double J = 0.85D;
    private double K = 0.42D;

    /**
     * True once any of the first N entries of P is above 1e-7.
     */
    final boolean i() {
        for (int i = 0; i < N; i++) {
            if (P[i] > 1.0E-7D) {
                return true;
            }
        }
        return false;
    }

    /**
     * High-pass filter. p is a low-pass estimate with a weight of 0.8, and the result is the input
     * minus that estimate. Example: with p at 0 and an input of 10, p becomes 2 and 8 is returned.
     */
    private float[] a(float az, float ax, float ay) {
        float[] result = new float[3];
        p[0] = 0.8F * p[0] + 0.19999999F * az;
        p[1] = 0.8F * p[1] + 0.19999999F * ax;
        p[2] = 0.8F * p[2] + 0.19999999F * ay;
        result[0] = az - p[0];
        result[1] = ax - p[1];
        result[2] = ay - p[2];
        return result;
    }

    static float[] access$3600(o detector, float az, float ax, float ay) {
        return detector.a(az, ax, ay);
    }

    private float[] p = new float[3];

    /**
     * Sample variance, divided by length minus 1.
     */
    private double a(double[] values) {
        double sum = 0.0D;
        double sumSq = 0.0D;

        for (double v : values) {
            sum += v;
        }

        double mean = sum / values.length;

        for (double v : values) {
            sumSq += (v - mean) * (v - mean);
        }

        return sumSq / (values.length - 1);
    }

    /**
     * Moves from angle1 toward angle2 along the shorter arc. Example: 350 to 10 at 0.5 gives diff
     * +20, so the result is 360. The result is not wrapped.
     */
    private double a(double angle1, double angle2, double ratio) {
        double diff = angle2 - angle1;
        if (diff < -180.0D) {
            diff += 360.0D;
        } else if (diff > 180.0D) {
            diff -= 360.0D;
        }
        return angle1 + ratio * diff;
    }

    static double access$3200(o detector, double angle1, double angle2, double ratio) {
        return detector.a(angle1, angle2, ratio);
    }

    private void j() {
        try {
            // -1 requests sensors of every type.
            List sensorList = d.getSensorList(-1);
            HashMap typeMap = new HashMap();
            typeMap.put(1, 0);
            typeMap.put(10, 1);
            typeMap.put(9, 2);
            typeMap.put(4, 3);
            typeMap.put(2, 4);
            typeMap.put(11, 5);
            typeMap.put(6, 6);
            // Types 14 and 16 are only mapped on API level 18 and above, so the mask is 9 or 7
            // characters long.
            if (Build.VERSION.SDK_INT >= 18) {
                typeMap.put(14, 7);
                typeMap.put(16, 8);
            }

            // One character per mapped type, '1' if present. Example: accelerometer plus gyroscope
            // gives "100100000".
            int maxIndex = typeMap.size();
            char[] mask = new char[maxIndex];

            for (int i = 0; i < maxIndex; i++) {
                mask[i] = '0';
            }

            Iterator iter = sensorList.iterator();

            while (iter.hasNext()) {
                Sensor sensor = (Sensor) iter.next();
                int type = sensor.getType();
                Integer index = (Integer) typeMap.get(type);
                if (index != null && index < maxIndex) {
                    mask[index] = '1';
                }
            }

            S = new String(mask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String h() {
        return S;
    }

    private void k() {
        k = false;
    }

    public o(Context context, a listener) {
        this(context, 1);
        c = listener;
    }

    /**
     * Any exception leaves the sensor fields null. a() checks g and h before registering.
     */
    private o(Context context, int sensorDelay) {
        try {
            d = (SensorManager) context.getSystemService("sensor");
            this.f = sensorDelay;
            g = d.getDefaultSensor(1);
            h = d.getDefaultSensor(3);
            if (a_2.b()) {
                i = d.getDefaultSensor(4);
            }

            j();
        } catch (Exception e) {
            return;
        }
    }

    public void a() {
        if (!this.e) {
            if (g != null) {
                try {
                    d.registerListener(b, g, f);
                } catch (Exception ex) {
                    k();
                }

                // The timer starts only when an accelerometer exists. It first runs after 500 ms,
                // then every j (30) ms.
                a = new Timer("UpdateData", false);
                q timerTask = new q(this);
                a.schedule(timerTask, 500L, j);
                this.e = true;
            }

            if (h != null) {
                try {
                    d.registerListener(b, h, f);
                } catch (Exception ex) {
                    k();
                }
            }
        }
    }

    /**
     * m makes k() run only on the first true per start. b() clears m.
     */
    public void a(boolean isMoving) {
        l = isMoving;
        if (l && !m) {
            k();
            m = true;
        }
    }

    /**
     * The timer is cancelled and dropped, so a() must create a new one on the next start.
     */
    public void b() {
        if (this.e) {
            try {
                d.unregisterListener(b);
            } catch (Exception ex) {
            }

            if (a_2.b()) {
                a_2.a();
            }

            a.cancel();
            a.purge();
            a = null;
            this.e = false;
            m = false;
        }

    }

    /**
     * Synchronized together with a(int) and f() because o is read-modify-written.
     */
    public synchronized int c() {
        return v < 20 ? 1 : o;
    }

    public synchronized int d() {
        return v < 20 ? -1 : C;
    }

    public double e() {
        return R;
    }

    public synchronized void f() {
        o = 0;
    }

    public boolean g() {
        return l;
    }

    /**
     * Receives the step length and the wrapped heading in degrees.
     */
    public interface a {
        void a(double stepLength, double heading);
    }
}
