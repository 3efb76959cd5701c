package com.baidu.location.indoor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * The listener of o (field b). Accelerometer readings go to q as they come (gravity included, the
 * scale l() works on) and, through the high-pass filter, to the ring P that i() reads; each one
 * counts toward the warm-up v. Orientation readings give the heading in r, azimuth first.
 */
class StepSensorListener implements SensorEventListener {
    private final o detector;

    StepSensorListener(o detector) {
        this.detector = detector;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER: {
                detector.q[0] = values[0];
                detector.q[1] = values[1];
                detector.q[2] = values[2];
                // The ring gets the size of the filtered reading, the movement with gravity taken
                // out.
                float[] moved = detector.highPass(values[0], values[1], values[2]);
                detector.P[detector.O] =
                        Math.sqrt(moved[0] * moved[0] + moved[1] * moved[1] + moved[2] * moved[2]);
                detector.O = (detector.O + 1) % detector.N;
                detector.v++;
                break;
            }
            case Sensor.TYPE_ORIENTATION: {
                if (!detector.Q) {
                    // The first heading is taken as it is, later ones are smoothed toward.
                    detector.r[0] = values[0];
                    detector.Q = true;
                } else {
                    double azimuth = detector.turnToward(detector.r[0], values[0], 0.3D);
                    if (azimuth >= 360.0D) {
                        azimuth -= 360.0D;
                    } else if (azimuth < 0.0D) {
                        azimuth += 360.0D;
                    }
                    detector.r[0] = azimuth;
                }
                detector.r[1] = values[1];
                detector.r[2] = values[2];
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
