package com.baidu.location.indoor;

import java.util.TimerTask;

/**
 * The task o.a() schedules every 30 ms: one pass of the step detection.
 */
class StepUpdateTask extends TimerTask {
    private final o detector;

    StepUpdateTask(o detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        detector.l();
    }
}
