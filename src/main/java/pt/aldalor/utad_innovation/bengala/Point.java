/*
 * Holds what pointsDirection computes for one node of a walking route and what
 * CorrectRouteOnePoint reads while guiding: the node position, the spoken clock-hour turn, the
 * length in meters of the leg to the next node, the incoming bearing in degrees, and the rectangle
 * corners used to detect arrival. meters_c and meters_l are the rectangle's half-length along the
 * bearing and half-width across it, already converted to degrees, and descricao is filled in later
 * by ETL for crossings and stairs.
 */
package pt.aldalor.utad_innovation.bengala;

import java.util.ArrayList;

import org.oscim.core.GeoPoint;

public class Point {
    GeoPoint geoPoint;
    /**
     * Clock hour as text; it is null for the first and last nodes of a route.
     */
    String turn;
    double distancia;
    /**
     * Bearing of the incoming leg; it is -1 for the first node of a route.
     */
    double angle;
    ArrayList<GeoPoint> PontoRecs;
    double meters_c;
    double meters_l;
    String descricao;
    /**
     * pointsDirection sets this to -1 for every node it builds.
     */
    int passadeira;


    public Point() {
    }

    public Point(GeoPoint geoPoint, String turn, double distancia, double angle, ArrayList<GeoPoint> pontoRecs, double meters_c, double meters_l, String descricao, int passadeira) {
        this.geoPoint = geoPoint;
        this.turn = turn;
        this.distancia = distancia;
        this.angle = angle;
        this.PontoRecs = pontoRecs;
        this.meters_c = meters_c;
        this.meters_l = meters_l;
        this.descricao = descricao;
        this.passadeira = passadeira;
    }

    public int getPassadeira() {
        return passadeira;
    }

    public void setPassadeira(int passadeira) {
        this.passadeira = passadeira;
    }

    public String getDescricao() {
        return descricao;

    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public String getTurn() {
        return turn;
    }

    public void setTurn(String turn) {
        this.turn = turn;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public ArrayList<GeoPoint> getPontoRecs() {
        return PontoRecs;
    }

    public void setPontoRecs(ArrayList<GeoPoint> pontoRecs) {
        this.PontoRecs = pontoRecs;
    }

    public double getMeters_c() {
        return meters_c;
    }

    public void setMeters_c(double meters_c) {
        this.meters_c = meters_c;
    }

    public double getMeters_l() {
        return meters_l;
    }

    public void setMeters_l(double meters_l) {
        this.meters_l = meters_l;
    }

}
