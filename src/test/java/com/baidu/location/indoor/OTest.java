/*
 * Tests the detector under Robolectric by pushing accelerometer and orientation events through the
 * shadow sensor manager and recording each callback's length and heading. setUp registers both
 * sensors before it constructs the detector, then calls a() and sends a 90° orientation reading.
 * tearDown calls b(). The first test lets the detector run on its own in real time against a
 * simulated walk. The other two cancel detector.a and step it by hand with pass(), so the count
 * depends only on the readings they send.
 */
package com.baidu.location.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The step detector fed through the sensor manager: steps, step length, heading, warm-up, 440 ms. */
@RunWith(RobolectricTestRunner.class)
public class OTest {
    private SensorManager sm;
    private Sensor acc;
    private Sensor ori;
    private o detector;
    /**
     * In the first test the callbacks come in while the test never calls l() itself, so they can
     * arrive off the test thread. A CopyOnWriteArrayList lets the test read the list while it is
     * being written.
     */
    private final List<double[]> steps = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ori = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(ori);
        detector = new o(context, (length, heading) -> steps.add(new double[]{length, heading}));
        detector.a();
        // This orientation reading is the heading that every recorded step must carry (90.0).
        send(ori, 90f, 0f, 0f);
    }

    @After
    public void tearDown() {
        detector.b();
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** One accelerometer reading of the given magnitude, then one pass of the detector by hand. */
    private void pass(float magnitude) {
        send(acc, 0f, 0f, magnitude);
        // One accelerometer event followed by exactly one manual call to l(). The hand-driven
        // tests count readings through this pairing.
        detector.l();
    }

    @Test
    public void walkingCountsStepsWithLengthAndHeadingAndStopStopsTheTimer() throws Exception {
        List<Integer> seen = new ArrayList<>();
        long start = System.nanoTime();
        double t;
        // Walking at 2 steps a second: the magnitude swings 9.8 +- 3, read every 10 ms for 2.5 s.
        while ((t = (System.nanoTime() - start) / 1e9) < 2.5) {
            // A 2 Hz sine around 9.8 with amplitude 3 gives five full swings in 2.5 s. Part of
            // that time is spent before the first counted step, so the test accepts 3 to 5 steps.
            send(acc, 0f, 0f, (float) (9.8 + 3 * Math.sin(2 * Math.PI * 2 * t)));
            send(ori, 90f, 0f, 0f);
            int count = detector.d();
            // Only changes of the count are recorded, so seen lists each distinct value in the
            // order it appeared.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != count) {
                seen.add(count);
            }
            Thread.sleep(10);
        }
        int last = seen.get(seen.size() - 1);
        assertTrue("steps " + seen, last >= 3 && last <= 5);
        for (int i = 0; i < seen.size(); i++) {
            // seen must read exactly -1, 0, 1, … in order. For a final count of 4 that is [-1, 0,
            // 1, 2, 3, 4], so the count starts at -1 and never skips a value.
            assertEquals("one step at a time " + seen, i - 1, (int) seen.get(i));
        }
        // Each counted step must have produced exactly one callback.
        assertEquals(last, steps.size());
        for (double[] step : steps) {
            assertTrue("length " + step[0], step[0] >= 0.5 && step[0] <= 0.85);
            assertEquals(90.0, step[1], 1e-6);
        }
        // The last step comes from a full 9.8 ± 3 swing, so its length must exceed 0.6 and not sit
        // at the 0.5 lower bound.
        assertTrue("a full swing gives more than the shortest step", steps.get(last - 1)[0] > 0.6);

        detector.b();
        // After b(), field a must be null, field b must no longer be registered with the sensor
        // manager, and any thread named UpdateData must end within 1 s.
        assertNull(detector.a);
        assertFalse(shadowOf(sm).hasListener(detector.b));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UpdateData")) {
                thread.join(1000);
                assertFalse("timer thread still runs", thread.isAlive());
            }
        }
    }

    @Test
    public void noStepBeforeTwentyReadings() {
        // Cancelling a leaves pass() as the only thing that advances the detector.
        detector.a.cancel();
        // Readings 1 to 19 alternate 13 and 7. The count stays -1 and no callback fires. Reading
        // 20 (13) brings the count to 0 with no callback, and reading 21 (7) gives count 1 and one
        // callback.
        for (int i = 0; i < 19; i++) {
            pass(i % 2 == 0 ? 13f : 7f);
        }
        assertEquals(-1, detector.d());
        assertEquals(0, steps.size());
        pass(13f);
        assertEquals(0, detector.d());
        pass(7f);
        assertEquals(1, detector.d());
        assertEquals(1, steps.size());
    }

    @Test
    public void stepsAreAtLeast440MsApart() throws Exception {
        detector.a.cancel();
        // Twenty flat 9.8 readings go in through send alone, without l(). That fills the warm-up
        // with no swing, so the next 13/7 pair is the first step.
        for (int i = 0; i < 20; i++) {
            send(acc, 0f, 0f, 9.8f);
        }
        pass(13f);
        pass(7f);
        assertEquals(1, detector.d());
        pass(13f);
        pass(7f);
        assertEquals("a second peak within 440 ms counts once", 1, detector.d());
        // 450 ms is just over the 440 ms gap, so the third 13/7 pair counts as step 2. The second
        // pair, sent right away, did not count.
        Thread.sleep(450);
        pass(13f);
        pass(7f);
        assertEquals(2, detector.d());
        assertEquals(2, steps.size());
    }
}
