/*
 * Maps a tag record with an id, an internal id and lat, lon, z and zoffset values to ORMLite
 * columns, set through the constructor or the setters.
 */
package pt.aldalor.backend.database.tables.bengala;

import com.j256.ormlite.field.DatabaseField;

public class RfidTag {

    /**
     * The primary key is supplied by the caller because id = true and no generation is requested.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String internal_id;

    @DatabaseField
    private Double lat;

    @DatabaseField
    private Double lon;

    @DatabaseField
    private Double z;

    @DatabaseField
    private Double zoffset;

    /**
     * ORMLite needs this no-argument constructor to build instances from rows.
     */
    public RfidTag() {
        // Used for bd
    }

    /**
     * The four Double parameters share one type, so their order lat, lon, z, zoffset must be kept
     * by hand.
     */
    public RfidTag(int id, String internal_id, Double lat, Double lon, Double z, Double zoffset) {
        this.id = id;
        this.internal_id = internal_id;
        this.lat = lat;
        this.lon = lon;
        this.z = z;
        this.zoffset = zoffset;
    }

    public int getId() {
        return id;
    }

    public String getInternal_id() {
        return internal_id;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Double getZ() {
        return z;
    }

    public Double getZoffset() {
        return zoffset;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInternal_id(String internal_id) {
        this.internal_id = internal_id;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setZ(Double z) {
        this.z = z;
    }

    public void setZoffset(Double zoffset) {
        this.zoffset = zoffset;
    }
}
