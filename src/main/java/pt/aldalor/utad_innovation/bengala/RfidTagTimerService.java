package pt.aldalor.utad_innovation.bengala;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hold-off after a tag's POI was spoken: after DELAY a "rfidtimer" broadcast lets the same tag be
 * spoken again.
 */
public class RfidTagTimerService extends Service {

    static final long DELAY = 10000;

    private final Handler handler = new Handler();

    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            LocalBroadcastManager.getInstance(RfidTagTimerService.this).sendBroadcast(new Intent("rfidtimer"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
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
