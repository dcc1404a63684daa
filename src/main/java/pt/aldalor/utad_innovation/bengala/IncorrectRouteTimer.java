package pt.aldalor.utad_innovation.bengala;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Started when a fix does not get closer to the route. SEND turns true when a later fix is on the
 * route again; after DELAY an "incorrecttimer" broadcast lets MainActivity decide on SEND.
 */
public class IncorrectRouteTimer extends Service {

    public static boolean SEND = false;

    static final long DELAY = 10000;

    private final Handler handler = new Handler();

    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            LocalBroadcastManager.getInstance(IncorrectRouteTimer.this).sendBroadcast(new Intent("incorrecttimer"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SEND = false;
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
