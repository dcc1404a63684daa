/*
 * Base for one-shot timers that run as started services. Creating the service schedules timeUp on
 * a main-thread Handler, and DELAY ms later it sends a local broadcast with the subclass's action.
 * onDestroy removes the pending Runnable first, so a timer stopped early sends nothing. onCreate
 * runs once per instance, so starting a running timer again does not reset its countdown; only a
 * stop followed by a start does.
 */
package pt.aldalor.utad_innovation.bengala;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A timer of the cane: DELAY after it starts, it broadcasts its action locally, unless it is
 * stopped before.
 */
abstract class TimerService extends Service {

    static final long DELAY = 10000;

    private final String action;

    private final Handler handler = new Handler();

    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            LocalBroadcastManager.getInstance(TimerService.this).sendBroadcast(new Intent(action));
        }
    };

    TimerService(String action) {
        this.action = action;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 10000 ms, so the broadcast comes 10 s after creation.
        handler.postDelayed(timeUp, DELAY);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeUp);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
