package pt.aldalor.utad_innovation.bengala;

/**
 * Started when a fix does not get closer to the route. SEND turns true when a later fix is on the
 * route again; after the delay an "incorrecttimer" broadcast lets MainActivity decide on SEND.
 */
public class IncorrectRouteTimer extends TimerService {

    public static boolean SEND = false;

    public IncorrectRouteTimer() {
        super("incorrecttimer");
    }

    @Override
    public void onCreate() {
        SEND = false;
        super.onCreate();
    }
}
