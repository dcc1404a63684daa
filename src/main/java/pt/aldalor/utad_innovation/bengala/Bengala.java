package pt.aldalor.utad_innovation.bengala;

import android.content.Context;

import java.sql.SQLException;

import pt.aldalor.utad_innovation.App;
import pt.aldalor.utad_innovation.MainActivity;
import pt.aldalor.utad_innovation.R;

/**
 * Turns the electronic cane's messages into what is to be said or done. The stick sends its
 * buttons as UP, DOWN, LEFT, RIGHT and MIDDLE, and the id of each RFID tag it reads.
 */
public class Bengala {

    public static final String UP = "*BU#";
    public static final String DOWN = "*BD#";
    public static final String LEFT = "*BL#";
    public static final String RIGHT = "*BR#";
    public static final String MIDDLE = "*BM#";

    /**
     * True when the route graph could not be loaded.
     */
    public boolean noMap;

    /**
     * True while a route to a navigation entry is asked for or followed.
     */
    public boolean naviStart;

    /**
     * 0 until the first button after connecting, which (re)loads the menu; 1 after it.
     */
    public int flag = 0;

    public NavigationMenu navigationMenu;

    private final Context context;

    public Bengala(Context context) {
        this.context = context;
        loadMenu();
    }

    private void loadMenu() {
        try {
            navigationMenu = new NavigationMenu(context);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer to one message: text to speak, or one of the codes MainActivity acts on ("TAG",
     * "Center", StopStick, EnterNavigartion, MenuNavigation, NavStop, "CalcularCaminho;<POI>").
     * Null when there is nothing to do.
     */
    public String BengalaCommands(String message) {
        if (!message.startsWith("*B") || !message.endsWith("#")) {
            try {
                return App.Companion.getInstance().getDatabase().getRfidTagWithID(message) != null ? "TAG" : null;
            } catch (SQLException e) {
                return null;
            }
        }
        if (flag == 0) {
            flag = 1;
            loadMenu();
            // The reloaded menu starts at the root, outside navigation
            MainActivity.Companion.setNavigation(false);
            naviStart = false;
            return context.getString(R.string.EnterNavigartion);
        }
        IMenu head = navigationMenu.getCurrentHead();
        boolean inNavigation = context.getString(R.string.Navigation).equals(navigationMenu.getCurrentLayer().getTitle());
        switch (message) {
            case UP:
                navigationMenu.upMenu();
                return spoken(navigationMenu.getCurrentHead(), inNavigation);
            case DOWN:
                navigationMenu.downMenu();
                return spoken(navigationMenu.getCurrentHead(), inNavigation);
            case RIGHT:
                if (head == null) {
                    return null;
                }
                if (head instanceof Menu) {
                    Menu layer = navigationMenu.getCurrentLayer();
                    navigationMenu.rightMenu();
                    // rightMenu does not enter the submenu just left: nothing is announced then
                    if (navigationMenu.getCurrentLayer() == layer) {
                        return null;
                    }
                    if (context.getString(R.string.Navigation).equals(head.getTitle())) {
                        MainActivity.Companion.setNavigation(true);
                        return context.getString(R.string.MenuNavigation);
                    }
                    return head.getMensage();
                }
                if (inNavigation) {
                    // Without the route map (not yet downloaded when the app started) no route
                    // can be calculated
                    if (noMap) {
                        return context.getString(R.string.NoMap);
                    }
                    naviStart = true;
                    return context.getString(R.string.CalcularCaminho) + ";" + head.getTitle();
                }
                if (context.getString(R.string.TurnOffStick).equals(head.getTitle())) {
                    return context.getString(R.string.StopStick);
                }
                // Programme and speaker messages start with ", " and leave the title out
                return head.getMensage().startsWith(", ") ? head.getTitle() + head.getMensage() : head.getMensage();
            case LEFT:
                if (inNavigation && naviStart) {
                    naviStart = false;
                    return context.getString(R.string.NavStop);
                }
                if (inNavigation) {
                    MainActivity.Companion.setNavigation(false);
                }
                navigationMenu.leftMenu();
                return spoken(navigationMenu.getCurrentHead(), false);
            case MIDDLE:
                if (inNavigation) {
                    return "Center";
                }
                return head == null ? navigationMenu.getCurrentLayer().getMensage() : spoken(head, false);
            default:
                return null;
        }
    }

    /**
     * A navigation entry is said by its description, as its title is the POI's internal id.
     */
    private String spoken(IMenu element, boolean inNavigation) {
        if (element == null) {
            return null;
        }
        return element instanceof MenuEntry && inNavigation ? element.getMensage() : element.getTitle();
    }

    /**
     * Distance in meters between two coordinates.
     */
    public double calculaDistancia(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
