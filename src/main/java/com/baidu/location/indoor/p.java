package com.baidu.location.indoor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * The listener of o (field b). Accelerometer readings go to q as they come (gravity included, the
 * scale l() works on) and, through the high-pass filter, to the ring P that i() reads; each one
 * counts toward the warm-up v. Orientation readings (type 3) give the heading in r, azimuth first.
 */
class p implements SensorEventListener {
    private final o a;

    p(o detector) {
        a = detector;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        switch (event.sensor.getType()) {
            case 1: {
                a.q[0] = values[0];
                a.q[1] = values[1];
                a.q[2] = values[2];
                // The ring gets the size of the filtered reading, the movement with gravity taken out.
                float[] moved = o.access$3600(a, values[0], values[1], values[2]);
                a.P[a.O] = Math.sqrt(moved[0] * moved[0] + moved[1] * moved[1] + moved[2] * moved[2]);
                a.O = (a.O + 1) % a.N;
                a.v++;
                break;
            }
            case 3: {
                if (!a.Q) {
                    // The first heading is taken as it is, later ones are smoothed toward.
                    a.r[0] = values[0];
                    a.Q = true;
                } else {
                    double azimuth = o.access$3200(a, a.r[0], values[0], 0.3D);
                    if (azimuth >= 360.0D) {
                        azimuth -= 360.0D;
                    } else if (azimuth < 0.0D) {
                        azimuth += 360.0D;
                    }
                    a.r[0] = azimuth;
                }
                a.r[1] = values[1];
                a.r[2] = values[2];
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
