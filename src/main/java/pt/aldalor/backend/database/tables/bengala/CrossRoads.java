package pt.aldalor.backend.database.tables.bengala;

import com.j256.ormlite.field.DatabaseField;

/**
 * A pedestrian crossing on the routes, announced when a route passes within a meter of it.
 */
public class CrossRoads {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private Double lat;

    @DatabaseField
    private Double lon;

    public CrossRoads() {
        // Used for bd
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }
}
