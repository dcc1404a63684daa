/*
 * Maps a point record with an id, an internal id, a description, a category, and coordinate and
 * size values to ORMLite columns. There is no @DatabaseTable annotation, so the table name comes
 * from ORMLite's default for the class. Fields are set through the full constructor or the
 * setters, and the getters return them unchanged.
 */
package pt.aldalor.backend.database.tables.bengala;

import com.j256.ormlite.field.DatabaseField;

public class POI {

    /**
     * Marked id = true, so the caller supplies the primary key and ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String internal_id;

    @DatabaseField
    private String descricao;

    @DatabaseField
    private int categoria;

    /**
     * The coordinate and size values are boxed Doubles, so each column can hold null.
     */
    @DatabaseField
    private Double lat;

    @DatabaseField
    private Double lon;

    @DatabaseField
    private Double raio;

    @DatabaseField
    private Double altura;

    @DatabaseField
    private Double z;

    @DatabaseField
    private Double zoffset;

    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public POI() {
        // Used for bd
    }

    /**
     * The arguments follow the field order; lat, lon, raio, altura, z and zoffset are all Doubles,
     * so swapping any two of them still compiles.
     */
    public POI(int id, String internal_id, String descricao, int categoria, Double lat, Double lon, Double raio, Double altura, Double z, Double zoffset) {
        this.id = id;
        this.internal_id = internal_id;
        this.descricao = descricao;
        this.categoria = categoria;
        this.lat = lat;
        this.lon = lon;
        this.raio = raio;
        this.altura = altura;
        this.z = z;
        this.zoffset = zoffset;
    }

    public int getId() {
        return id;
    }

    public String getInternal_id() {
        return internal_id;
    }

    public String getDescricao() {
        return descricao;
    }

    public int getCategoria() {
        return categoria;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Double getRaio() {
        return raio;
    }

    public Double getAltura() {
        return altura;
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

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setCategoria(int categoria) {
        this.categoria = categoria;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setRaio(Double raio) {
        this.raio = raio;
    }

    public void setAltura(Double altura) {
        this.altura = altura;
    }

    public void setZ(Double z) {
        this.z = z;
    }

    public void setZoffset(Double zoffset) {
        this.zoffset = zoffset;
    }
}
