package pt.aldalor.utad_innovation.bengala;

import java.util.ArrayList;

import org.oscim.core.GeoPoint;

/**
 * Point-in-polygon tests over GeoPoint lists, treating latitude and longitude as plane
 * coordinates. The last vertex is always joined back to the first.
 */
public class Inside {
    double valor;
    /**
     * Reset on each isInside call, so they only hold the counts from the last call.
     */
    int    pos=0;
    int    neg=0;

    public boolean isInside(ArrayList<GeoPoint> r, GeoPoint ponto) {
    /*
     * Verificar se o ponto se encontra dentro da zona (poligono)
     */
        pos = 0;
        neg = 0;
        for (int i = 0; i <= r.size() - 1; i++) {

            /*
             * Verificar se o poligono e acabado ou nao
             */
            if (i != r.size() - 1) {
                // Cross product of the edge and the vertex-to-point vector; its sign tells which
                // side of the edge the point is on. E.g. edge (0,0)->(1,0), point (0.5,1): 1*1 -
                // 0*0.5 = 1, positive.
                valor = (r.get(i + 1).getLatitude() - r.get(i).getLatitude())
                        * (ponto.getLongitude() - r.get(i).getLongitude())
                        - (r.get(i + 1).getLongitude() - r.get(i).getLongitude())
                        * (ponto.getLatitude() - r.get(i).getLatitude());
            } else {
                // Here i - r.size() + 1 is 0, so this is the closing edge from the last vertex
                // to the first.
                valor = (r.get(i - r.size() + 1).getLatitude() - r.get(i).getLatitude())
                        * (ponto.getLongitude() - r.get(i).getLongitude())
                        - (r.get(i - r.size() + 1).getLongitude() - r.get(i).getLongitude())
                        * (ponto.getLatitude() - r.get(i).getLatitude());
            }

            // Zero, meaning the point is on an edge line, is counted neither way.
            if(valor>0){
                pos++;
            }else if(valor<0){
                neg++;
            }
        }

        // Inside means every edge gave the same sign, whichever way the polygon is wound. An empty
        // list counts nothing, so any point passes.
        return pos==0 || neg==0;
    }

    public int quadrante(GeoPoint ponto){
        if(ponto.getLatitude()>0 && ponto.getLongitude()>0)
            return 1;
        else if(ponto.getLatitude()<0 && ponto.getLongitude()>0)
            return 2;
        else if(ponto.getLatitude()<0 && ponto.getLongitude()<0)
            return 3;
        else if(ponto.getLatitude()>0 && ponto.getLongitude()<0)
            return 4;

        // Returned when latitude or longitude is exactly 0.
        return -1;
    }

    public boolean isInsideAngle(ArrayList<GeoPoint> r, GeoPoint ponto) {
		/*
		 * Verificar se o ponto se encontra dentro da zona (poligono)
		 * pela soma dos angulos formados com os vertices
		 */
        double result = 0;
        double a, b, c;
        for (int i = 0; i <= r.size() - 1; i++) {

			/*
			 * Verificar se o poligono e acabado ou nao
			 */
            if (i != r.size() - 1) {
                a = calculaDistancia(ponto.getLatitude(), ponto.getLongitude(),
                        r.get(i).getLatitude(), r.get(i).getLongitude());
                b = calculaDistancia(ponto.getLatitude(), ponto.getLongitude(),
                        r.get(i + 1).getLatitude(), r.get(i + 1).getLongitude());
                c = calculaDistancia(r.get(i).getLatitude(), r.get(i).getLongitude(),
                        r.get(i + 1).getLatitude(), r.get(i + 1).getLongitude());

                // The law of cosines gives the angle the edge subtends at the point. A point on a
                // vertex makes a or b 0 and the division NaN. Rounding past ±1 also makes acos
                // NaN. Either NaN makes the sum NaN and the result false.
                result = result
                        + Math.toDegrees(Math.acos(((b * b + a * a - c * c) / (2 * a * b))));
            } else {
                a = calculaDistancia(ponto.getLatitude(), ponto.getLongitude(),
                        r.get(i).getLatitude(), r.get(i).getLongitude());
                b = calculaDistancia(ponto.getLatitude(), ponto.getLongitude(),
                        r.get(i - r.size() + 1).getLatitude(), r.get(i - r.size() + 1).getLongitude());
                c = calculaDistancia(r.get(i).getLatitude(), r.get(i).getLongitude(),
                        r.get(i - r.size() + 1).getLatitude(), r.get(i - r.size() + 1).getLongitude());

                result = result
                        + Math.toDegrees(Math.acos(((b * b + a * a - c * c) / (2 * a * b))));
            }
        }
        // Seen from inside, the edges sum to about 360 degrees, e.g. 4 × 90 from the centre of a
        // square. 340–370 is the tolerance band.
        if (result > 340 && result < 370) {
            return true;
        }
        return false;
    }

    private double calculaDistanciaMeters(double lat1, double lon1, double lat2, double lon2) {

        int R = 6371; // Radius of the earth in km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.sin(dLon / 2) * Math.sin(dLon / 2) *
                                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Haversine result in meters; 1 degree of latitude comes to about 111,195 m.
        double d = R * c * 1000; // Distance in meters
        return d;
    }

    private double calculaDistancia(double lat1, double lon1, double lat2, double lon2) {

        // Plane distance in degrees, not meters.
        return Math.sqrt(Math.pow((lat2 - lat1), 2) + Math.pow((lon2 - lon1), 2));
    }
}
