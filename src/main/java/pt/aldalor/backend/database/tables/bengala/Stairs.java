package pt.aldalor.backend.database.tables.bengala;

import com.j256.ormlite.field.DatabaseField;

/**
 * One end of a flight of stairs; descricao is "escada_0" at the bottom and "escada_1" at the top.
 */
public class Stairs {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String descricao;

    @DatabaseField
    private Double lat;

    @DatabaseField
    private Double lon;

    public Stairs() {
        // Used for bd
    }

    public String getDescricao() {
        return descricao;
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

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }
}
