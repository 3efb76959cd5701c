package com.baidu.location.indoor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.baidu.location.indoor.mapversion.HeadingSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Step detector driven by the accelerometer. After each detected step it reports a step length and
 * a heading in degrees (0 to 360) to the listener.
 */
public class o {
    private int motionState = 1;
    private boolean moving = false;
    private boolean movingReported = false;
    boolean k = true;

    SensorManager d;
    private Sensor accelerometer;
    Sensor h;
    private Sensor gyroscope;
    private int sensorDelay;

    /**
     * Ring buffer of the last windowSize (31) magnitudes, used for the movement variance test.
     */
    private double[] magnitudes = new double[31];
    private int magnitudeIndex = 0;
    private long lastStepTime = 0L;
    private double maxMagnitude = 0.0D;
    private double minMagnitude = 100.0D;
    private int samplesSinceStep = 0;
    private float headingOffset = 0.0F;
    int v = 0;
    double[] P = new double[20];
    int N = 20;
    int O = 0;
    boolean Q = false;
    Timer a;
    private final long updatePeriod = 30L;
    private boolean started;
    private a listener;
    private String sensorMask = null;
    public SensorEventListener b = new StepSensorListener(this);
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
        magnitudes[magnitudeIndex] = magnitude;
        addRecent(magnitude);
        samplesSinceStep++;

        // maxMagnitude and minMagnitude hold the max and min magnitude since the last step. They
        // are reset to the current sample after each step.
        if (magnitude > maxMagnitude) {
            maxMagnitude = magnitude;
        } else if (magnitude < minMagnitude) {
            minMagnitude = magnitude;
        }

        magnitudeIndex++;
        if (magnitudeIndex == windowSize) {
            magnitudeIndex = 0;
            double variance = variance(magnitudes);
            // The state bit can only stay 0 if it was already 0 and the window is still (variance
            // below 0.3). Otherwise bit 1 is ORed into motionState.
            if (n == 0 && variance < 0.3D) {
                addMotionState(0);
                n = 0;
            } else {
                addMotionState(1);
                n = 1;
            }
        }

        // A step needs at least minStepInterval (440) ms since the last one, plus a drop of more
        // than stepDrop (1.6) from some recent sample to the newest one.
        if (now - lastStepTime > minStepInterval && hasDrop(stepDrop)) {
            stepCount++;
            lastStepTime = now;
            boolean hasAzimuth = false;
            double azimuth = orientationCopy[0];
            if (k && moving && HeadingSource.hasHeading()) {
                hasAzimuth = true;
                azimuth = HeadingSource.heading()[0];
                // Falls back to the orientation sensor heading when the other value is NaN or
                // negative.
                if (Double.isNaN(azimuth) || azimuth < 0.0D) {
                    azimuth = orientationCopy[0];
                }
            }

            // Step length is stepLengthFactor times the fourth root of the swing, clamped to
            // [minStepLength, maxStepLength]. Example: swing 4 gives 0.42 * 1.414, about 0.59. With
            // no samples counted, or 40 or more, minStepLength (0.5) is used.
            if (samplesSinceStep < 40 && samplesSinceStep > 0) {
                double range = maxMagnitude - minMagnitude;
                stepLength = stepLengthFactor * Math.sqrt(Math.sqrt(range));
                if (stepLength > maxStepLength) {
                    stepLength = maxStepLength;
                } else if (stepLength < minStepLength) {
                    stepLength = minStepLength;
                }
            } else {
                stepLength = minStepLength;
            }

            // A single add or subtract only brings back values that are at most one turn out of
            // range.
            azimuth += headingOffset;
            if (azimuth > 360.0D) {
                azimuth -= 360.0D;
            }
            if (azimuth < 0.0D) {
                azimuth += 360.0D;
            }

            samplesSinceStep = 1;
            minMagnitude = magnitude;
            maxMagnitude = magnitude;
            heading = azimuth;
            // stepCount and heading are updated even when the listener is not called.
            if (Q || hasAzimuth) {
                listener.a(stepLength, azimuth);
            }
        }
    }

    /**
     * Bits are only ever ORed in here. f() is the only place that clears them.
     */
    private synchronized void addMotionState(int state) {
        motionState |= state;
    }

    float[] q = new float[]{0.0F, 0.0F, 0.0F};
    double[] r = new double[]{0.0D, 0.0D, 0.0D};

    private boolean hasDrop(double threshold) {
        for (int i = 1; i <= 5; i++) {
            // recentIndex is the next write slot, so (recentIndex-1+6)%6 is the newest sample. The
            // other five slots are the older ones. Adding 12 keeps the left operand non-negative,
            // since recentIndex-1-i can be as low as -6.
            double diff = recentMagnitudes[(recentIndex - 1 - i + 6 + 6) % 6]
                    - recentMagnitudes[(recentIndex - 1 + 6) % 6];
            if (diff > threshold) {
                return true;
            }
        }
        return false;
    }

    private void addRecent(double value) {
        recentMagnitudes[recentIndex % 6] = value;
        recentIndex++;
        recentIndex %= 6;
    }

    private double[] recentMagnitudes = new double[6];
    private int recentIndex = 0;
    private double stepDrop = 1.6D;
    private int minStepInterval = 440;
    private int windowSize = 31;
    volatile int n = 1;
    private double stepLength = 0.5D;
    private double heading = -1.0D;
    private int stepCount = 0;
    private double minStepLength = 0.5D;
    private double maxStepLength = 0.85D;
    private double stepLengthFactor = 0.42D;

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
     * High-pass filter. lowPass is a low-pass estimate with a weight of 0.8, and the result is the
     * input minus that estimate. Example: with lowPass at 0 and an input of 10, lowPass becomes 2
     * and 8 is returned.
     */
    float[] highPass(float az, float ax, float ay) {
        float[] result = new float[3];
        lowPass[0] = 0.8F * lowPass[0] + 0.19999999F * az;
        lowPass[1] = 0.8F * lowPass[1] + 0.19999999F * ax;
        lowPass[2] = 0.8F * lowPass[2] + 0.19999999F * ay;
        result[0] = az - lowPass[0];
        result[1] = ax - lowPass[1];
        result[2] = ay - lowPass[2];
        return result;
    }

    private float[] lowPass = new float[3];

    /**
     * Sample variance, divided by length minus 1.
     */
    private double variance(double[] values) {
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
    double turnToward(double angle1, double angle2, double ratio) {
        double diff = angle2 - angle1;
        if (diff < -180.0D) {
            diff += 360.0D;
        } else if (diff > 180.0D) {
            diff -= 360.0D;
        }
        return angle1 + ratio * diff;
    }

    private void readSensorMask() {
        try {
            // -1 requests sensors of every type.
            List sensorList = d.getSensorList(Sensor.TYPE_ALL);
            HashMap typeMap = new HashMap();
            typeMap.put(Sensor.TYPE_ACCELEROMETER, 0);
            typeMap.put(Sensor.TYPE_LINEAR_ACCELERATION, 1);
            typeMap.put(Sensor.TYPE_GRAVITY, 2);
            typeMap.put(Sensor.TYPE_GYROSCOPE, 3);
            typeMap.put(Sensor.TYPE_MAGNETIC_FIELD, 4);
            typeMap.put(Sensor.TYPE_ROTATION_VECTOR, 5);
            typeMap.put(Sensor.TYPE_PRESSURE, 6);
            // Types 14 and 16 are only mapped on API level 18 and above, so the mask is 9 or 7
            // characters long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                typeMap.put(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 7);
                typeMap.put(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, 8);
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

            sensorMask = new String(mask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String h() {
        return sensorMask;
    }

    private void dropOtherHeading() {
        k = false;
    }

    public o(Context context, a listener) {
        this(context, 1);
        this.listener = listener;
    }

    /**
     * Any exception leaves the sensor fields null. a() checks accelerometer and h before
     * registering.
     */
    private o(Context context, int sensorDelay) {
        try {
            d = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.sensorDelay = sensorDelay;
            accelerometer = d.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            h = d.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (HeadingSource.hasHeading()) {
                gyroscope = d.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }

            readSensorMask();
        } catch (Exception e) {
            return;
        }
    }

    public void a() {
        if (!started) {
            if (accelerometer != null) {
                try {
                    d.registerListener(b, accelerometer, sensorDelay);
                } catch (Exception ex) {
                    dropOtherHeading();
                }

                // The timer starts only when an accelerometer exists. It first runs after 500 ms,
                // then every updatePeriod (30) ms.
                a = new Timer("UpdateData", false);
                StepUpdateTask timerTask = new StepUpdateTask(this);
                a.schedule(timerTask, 500L, updatePeriod);
                started = true;
            }

            if (h != null) {
                try {
                    d.registerListener(b, h, sensorDelay);
                } catch (Exception ex) {
                    dropOtherHeading();
                }
            }
        }
    }

    /**
     * movingReported makes dropOtherHeading() run only on the first true per start. b() clears
     * movingReported.
     */
    public void a(boolean isMoving) {
        moving = isMoving;
        if (moving && !movingReported) {
            dropOtherHeading();
            movingReported = true;
        }
    }

    /**
     * The timer is cancelled and dropped, so a() must create a new one on the next start.
     */
    public void b() {
        if (started) {
            try {
                d.unregisterListener(b);
            } catch (Exception ex) {
            }

            if (HeadingSource.hasHeading()) {
                HeadingSource.clear();
            }

            a.cancel();
            a.purge();
            a = null;
            started = false;
            movingReported = false;
        }

    }

    /**
     * Synchronized together with addMotionState(int) and f() because motionState is
     * read-modify-written.
     */
    public synchronized int c() {
        return v < 20 ? 1 : motionState;
    }

    public synchronized int d() {
        return v < 20 ? -1 : stepCount;
    }

    public double e() {
        return heading;
    }

    public synchronized void f() {
        motionState = 0;
    }

    public boolean g() {
        return moving;
    }

    /**
     * Receives the step length and the wrapped heading in degrees.
     */
    public interface a {
        void a(double stepLength, double heading);
    }
}
