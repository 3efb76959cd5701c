package com.baidu.location.indoor;

import java.util.TimerTask;

/**
 * The task o.a() schedules every 30 ms: one pass of the step detection.
 */
class q extends TimerTask {
    private final o a;

    q(o detector) {
        a = detector;
    }

    @Override
    public void run() {
        a.l();
    }
}
