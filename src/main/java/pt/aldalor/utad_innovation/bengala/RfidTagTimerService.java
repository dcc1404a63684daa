package pt.aldalor.utad_innovation.bengala;

/**
 * Hold-off after a tag's POI was spoken: after the delay a "rfidtimer" broadcast lets the same tag
 * be spoken again.
 */
public class RfidTagTimerService extends TimerService {

    public RfidTagTimerService() {
        super("rfidtimer");
    }
}
