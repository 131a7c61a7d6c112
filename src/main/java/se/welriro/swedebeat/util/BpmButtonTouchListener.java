/*
 * Turns pressing and holding a view into repeated calls of one Runnable: a down event runs it at
 * once and starts a Timer that repeats it, and an up or cancel event cancels that Timer.
 */
package se.welriro.swedebeat.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements OnTouchListener for BPM buttons. Every time the button is pressed ans held this listener
 * executes a {@code Runnable} every 100 milliseconds.
 */
public class BpmButtonTouchListener implements View.OnTouchListener {
    private Timer timer;
    private Runnable runnable;

    public BpmButtonTouchListener(Runnable runnable) {
        super();
        this.runnable = runnable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                runnable.run();
                timer = new Timer();
                // The first repeat comes 250 ms after the press and then every 100 ms, on the
                // Timer's own thread; a 600 ms hold runs the Runnable at 0, 250, 350, 450 and 550
                // ms.
                timer.schedule(new TimerChangeTask(runnable), 250, 100);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (timer != null) {
                    timer.cancel();
                }
                return true;
            default:
                break;
        }

        return false;
    }

    private static class TimerChangeTask extends TimerTask {

        private Runnable runnable;

        TimerChangeTask(Runnable runnable) {
            super();
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }

    }
}
