/*
 * Plans a walking route with GraphHopper over a map graph loaded from device storage. It turns the
 * route into a list of Point objects, each carrying a clock-hour turn, a leg length and a small
 * rectangle around the node, and then guides the user along that list by speech. calcPath resets
 * the progress state and routes in the background. When the route arrives, pointsDirection builds
 * geoPointList and ETL tags nodes near crossings or stairs. Each later location fix goes through
 * CorrectRouteOnePoint, which uses nodeNode, nextNode and distanceLastNodeLoc to decide whether
 * the user is closing in on the current node, has reached it, or has strayed.
 */
package pt.aldalor.utad_innovation.bengala;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.database.tables.bengala.CrossRoads;
import pt.aldalor.backend.database.tables.bengala.POI;
import pt.aldalor.backend.database.tables.bengala.Stairs;
import pt.aldalor.utad_innovation.App;
import pt.aldalor.utad_innovation.R;

public class OpenStreetNavigation {
    /**
     * Index in geoPointList of the node the user is heading to. nextNode always equals nodeNode +
     * 1, because calcPath resets both together and every step adds the same amount to each.
     */
    int nodeNode;
    int nextNode;
    String currentArea = "Utad_Inovation";
    private GraphHopper hopper;
    /**
     * Folder holding the map graphs; loadGraphStorage appends currentArea to it to find the graph
     * to load.
     */
    private File file_location = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/utad_inovation/maps/");

    //Lista de pontos que constituem a rota
    List<Point> geoPointList = new ArrayList<>();
    /**
     * distanceLastNodeLoc is the smallest distance in meters counted so far to the node being
     * approached, and -1 means no fix has been measured since calcPath. distanceNodeLoc is the
     * distance at the latest fix.
     */
    double distanceLastNodeLoc, distanceNextLoc, distanceLastNextNode, distanceNodeLoc;
    Bengala bengala;
    POI poi;

    // Cria Objeto que tem de existir caso o utilizador queira calcular uma rota
    public OpenStreetNavigation(DBHelper db, Context context, Bengala bengala) {
        this.bengala = bengala;
        poi = null;
        inside = new Inside();
        this.db = db;
        loadGraphStorage();
    }

    DBHelper db;

    /**
     * Loads the prebuilt graph and records the outcome in bengala.noMap. A thrown error or a false
     * load both leave hopper unchanged and set noMap to true.
     */
    void loadGraphStorage() {

        try {
            GraphHopper tmpHopp = new GraphHopper().forMobile();
            // A load that answers false, rather than throwing, leaves no map either
            if (!tmpHopp.load(new File(file_location, currentArea).getAbsolutePath())) {
                throw new IllegalStateException("No route map for " + currentArea);
            }
            hopper = tmpHopp;
            bengala.noMap = false;
        } catch (Exception e) {
            bengala.noMap = true;
        }
    }


    /**
     * Faz o calculo da rota a seguir utilizando o modo de andar a Pé através do algoritmo Dijkstra bidirecional
     *
     * @param fromLat Latitude do ponto inicial
     * @param fromLon Longitude do ponto inicial
     * @param toLat   Latitude do ponto final
     * @param toLon   Longitude do ponto final
     */
    public void calcPath
    (final double fromLat, final double fromLon, final double toLat, final double toLon, final Context context, final String poiDescrition, final TextToSpeech tts) {

        // Resets progress so the next location fix takes the first-fix branch of
        // CorrectRouteOnePoint and measures toward node 1.
        nodeNode = 0;
        nextNode = 1;
        distanceLastNodeLoc = -1;
        distanceLastNextNode = -1;
        distanceNodeLoc = -1;
        distanceNextLoc = -1;
        poi = null;


        try {
            // The POI is used only to name the destination in the arrival message. If the lookup
            // fails, the user hears an error but routing still goes ahead with poi left null.
            poi = db.getPoiWithID(poiDescrition);
        } catch (Exception e) {
            tts.speak(context.getString(R.string.CalcError), TextToSpeech.QUEUE_FLUSH, null);
        }

        new AsyncTask<Void, Void, PathWrapper>() {
            float time;

            // Runs the bidirectional Dijkstra foot query off the UI thread. Any exception from
            // getBest is turned into null, so onPostExecute takes the error branch.
            protected PathWrapper doInBackground(Void... v) {
                StopWatch sw = new StopWatch().start();
                GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).
                        setAlgorithm("dijkstrabi");
                req.getHints();
                req.setVehicle("foot");
                GHResponse resp = hopper.route(req);

                time = sw.stop().getSeconds();
                try {
                    return resp.getBest();
                } catch (Exception e) {
                    return null;
                }
            }

            // Runs on the UI thread. On success it replaces geoPointList, announces the route and
            // tags crossings and stairs; on null or an errored path it announces failure and
            // clears bengala.naviStart.
            protected void onPostExecute
                    (PathWrapper resp) {
                if (resp != null && !resp.hasErrors()) {
                    geoPointList = pointList(resp);

                    tts.speak(context.getString(R.string.CorrectRouteFirst), TextToSpeech.QUEUE_FLUSH, null);
                    try {
                        ETL(context);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    tts.speak(context.getString(R.string.CalcError), TextToSpeech.QUEUE_FLUSH, null);
                    bengala.naviStart = false;
                }


            }
        }.execute();

    }


    /**
     * Cria uma lista de pontos geograficos (Objeto do tipo PointList) para GeoPoint
     * O algoritmo percorre o objeto PointList e copia o segmento latitude e longitude ,para o objeto geoPoint
     * É uma operação que pode ser demorada em caso de ter muitos pontos.
     *
     * @param resp Objeto que contem os pontos da rota
     * @return Retorna a Lista de Pontos Geograficos
     */
    private List<Point> pointList(PathWrapper resp) {
        List<GeoPoint> geoPoints = new ArrayList<>();
        PointList pointList = resp.getPoints();
        for (int i = 0; i < pointList.getSize(); i++)
            geoPoints.add(new GeoPoint(pointList.getLatitude(i), pointList.getLongitude(i)));

        // Turn data and the node rectangles are added in pointsDirection.
        return pointsDirection(geoPoints);
    }

    /**
     * Calcula a diferença angular entre o ponto atual e o ponto anterior
     * A partir da diferença é atribuida uma hora do relógio (1 a 12)
     *
     * @param geoPoints Recebe a lista de todos os pontos
     * @return Devolve uma lista de pontos com toda a informação
     */
    public ArrayList<Point> pointsDirection(List<GeoPoint> geoPoints) {
        // Each node except the last is paired with the next one. The first node keeps angle -1 and
        // no turn, and the bearing of its leg becomes oldAngle. Every middle node gets the clock
        // hour of the turn between its incoming and outgoing legs, its incoming bearing as angle,
        // and the length of its outgoing leg as distancia. The last node has distance 0 and takes
        // its rectangle size from the final leg.
        ArrayList<Point> pointEndCalculated = new ArrayList<>();
        Point point = new Point();

        double oldAngle = 0.0, newAngle = 0.0;
        boolean primeiroNode = true;


        for (int i = 0; i < geoPoints.size(); i++) {
            if (i != geoPoints.size() - 1) {
                if (primeiroNode == true) {
                    oldAngle = calcAnglePoints(geoPoints.get(i),geoPoints.get(i+1));
                    point = new Point(geoPoints.get(i), null, calculaDistancia(geoPoints.get(i).getLatitude(), geoPoints.get(i).getLongitude(), geoPoints.get(i + 1).getLatitude(), geoPoints.get(i + 1).getLongitude()), -1, null, meters(geoPoints.get(i), geoPoints.get(i + 1), 1), meters(geoPoints.get(i), geoPoints.get(i + 1), 5), null, -1);
                    point.setPontoRecs(calculaQuatroPontos(point, null));
                    pointEndCalculated.add(point);
                    primeiroNode = false;
                } else {
                    newAngle = calcAnglePoints(geoPoints.get(i), geoPoints.get(i + 1));
                    // Example: an incoming bearing of 0 and an outgoing bearing of 90 give a
                    // clockwise change of 90, which maps to hour 3; an outgoing bearing of 270
                    // gives 270 and hour 9.
                    int angle = angleHour(calcDirection(oldAngle, newAngle));
                    // Hours 3 and 9, the sideways turns, get a 7 m by 7 m square (3.5 m each way).
                    // All other nodes get a rectangle 2 m long along the heading and 10 m wide
                    // across it.
                    if (angle == 3 || angle == 9) {
                        point = new Point(geoPoints.get(i), Integer.toString(angle), calculaDistancia(geoPoints.get(i).getLatitude(), geoPoints.get(i).getLongitude(), geoPoints.get(i + 1).getLatitude(), geoPoints.get(i + 1).getLongitude()), oldAngle, null, meters(geoPoints.get(i), geoPoints.get(i + 1), 3.5), meters(geoPoints.get(i), geoPoints.get(i + 1), 3.5), null, -1);
                    } else {
                        point = new Point(geoPoints.get(i), Integer.toString(angle), calculaDistancia(geoPoints.get(i).getLatitude(), geoPoints.get(i).getLongitude(), geoPoints.get(i + 1).getLatitude(), geoPoints.get(i + 1).getLongitude()), oldAngle, null, meters(geoPoints.get(i), geoPoints.get(i + 1), 1), meters(geoPoints.get(i), geoPoints.get(i + 1), 5), null, -1);

                    }
                    point.setPontoRecs(calculaQuatroPontos(point, null));
                    pointEndCalculated.add(point);
                    // The outgoing bearing becomes the incoming bearing of the next node.
                    oldAngle = newAngle;

                }

            } else {
                // The last node reuses the final leg for its rectangle size and the final bearing
                // for its orientation.
                point = new Point(geoPoints.get(i), null, 0, oldAngle, null, meters(geoPoints.get(i - 1), geoPoints.get(i), 1), meters(geoPoints.get(i - 1), geoPoints.get(i), 5), null, -1);
                point.setPontoRecs(calculaQuatroPontos(point, null));
                pointEndCalculated.add(point);
            }
        }

        return pointEndCalculated;
    }

    /*
    Calcula Angulo entre dois pontos
     */
    public double calcAnglePoints(GeoPoint initialPoint, GeoPoint finalPoint) {
        // Bearing in the flat lon/lat plane, measured clockwise from north. atan2 takes the
        // longitude change as x over the latitude change, so a step north gives 0 and a step east
        // gives 90. A step west gives atan2(-1, 0) = -90, which is shifted to 270 so results lie
        // in [0, 360).
        double deltaX = finalPoint.getLongitude() - initialPoint.getLongitude();
        double deltaY = finalPoint.getLatitude() - initialPoint.getLatitude();
        double angleInDegrees = Math.atan2(deltaX, deltaY) * 180 / Math.PI;


        if (angleInDegrees < 0) {
            angleInDegrees = angleInDegrees + 360;
        }


        return angleInDegrees;
    }


    /*
    Desloca a latitude segundo o angulo e a distancia indicados.
     */
    public double calculaX(double Angle, double MetrosFromPoint, double Xcurrent) {
        // MetrosFromPoint must already be in degrees (see meters). The cosine of the bearing moves
        // the latitude, so angle 0 shifts only north, while angle 90 shifts only the longitude in
        // calculaY.
        return (Xcurrent + (MetrosFromPoint) * Math.cos(Math.toRadians(Angle)));
    }

    /*
    Desloca a longitude segundo o angulo e a distancia indicados.
     */
    public double calculaY(double Angle, double MetrosFromPoint, double Ycurrent) {
        return (Ycurrent + (MetrosFromPoint) * Math.sin(Math.toRadians(Angle)));
    }

    /**
     * Calcula os quatro vértices do retângulo à volta de um ponto da rota
     * ou, caso não exista, à volta de um ponto geográfico isolado.
     *
     * @return Lista com os quatro vértices, ou null se ambos os pontos forem null
     */
    public ArrayList<GeoPoint> calculaQuatroPontos(Point point, GeoPoint point1) {
        // With a route node, P2 and P3 sit meters_c ahead of and behind the node along its angle.
        // Each is then pushed meters_l to both sides, giving a rectangle 2*meters_c long and
        // 2*meters_l wide. The list order P7, P5, P4, P6 walks its corners in turn: back-left,
        // front-left, front-right, back-right.
        if (point != null) {
            GeoPoint P2 = new GeoPoint(calculaX(point.getAngle(), point.getMeters_c(), point.getGeoPoint().getLatitude()), calculaY(point.getAngle(), point.getMeters_c(), point.getGeoPoint().getLongitude()));
            GeoPoint P3 = new GeoPoint(calculaX(point.getAngle() + 180, point.getMeters_c(), point.getGeoPoint().getLatitude()), calculaY(point.getAngle() + 180, point.getMeters_c(), point.getGeoPoint().getLongitude()));

            GeoPoint P4 = new GeoPoint(calculaX(point.getAngle() + 90, point.getMeters_l(), P2.getLatitude()), calculaY(point.getAngle() + 90, point.getMeters_l(), P2.getLongitude()));
            GeoPoint P5 = new GeoPoint(calculaX(point.getAngle() - 90, point.getMeters_l(), P2.getLatitude()), calculaY(point.getAngle() - 90, point.getMeters_l(), P2.getLongitude()));

            GeoPoint P6 = new GeoPoint(calculaX(point.getAngle() + 90, point.getMeters_l(), P3.getLatitude()), calculaY(point.getAngle() + 90, point.getMeters_l(), P3.getLongitude()));
            GeoPoint P7 = new GeoPoint(calculaX(point.getAngle() - 90, point.getMeters_l(), P3.getLatitude()), calculaY(point.getAngle() - 90, point.getMeters_l(), P3.getLongitude()));

            ArrayList<GeoPoint> pontoList = new ArrayList<>();
            pontoList.add(P7);
            pontoList.add(P5);
            pontoList.add(P4);
            pontoList.add(P6);

            return pontoList;

        } else if (point1 != null) {
            // P2, one degree north-east of point1, serves only as a reference for meters, which
            // turns 2.5 m into degrees along that diagonal. The result is a 5 m square aligned
            // north-south, listed P8 (south-west), P6 (north-west), P5 (north-east), P7
            // (south-east).
            GeoPoint P2 = new GeoPoint(point1.getLatitude() + 1, point1.getLongitude() + 1);
            GeoPoint P3 = new GeoPoint(calculaX(0, meters(point1, P2, 2.5), point1.getLatitude()), calculaY(0, meters(point1, P2, 2.5), point1.getLongitude()));
            GeoPoint P4 = new GeoPoint(calculaX(180, meters(point1, P2, 2.5), point1.getLatitude()), calculaY(180, meters(point1, P2, 2.5), point1.getLongitude()));


            GeoPoint P5 = new GeoPoint(calculaX(90, meters(point1, P2, 2.5), P3.getLatitude()), calculaY(90, meters(point1, P2, 2.5), P3.getLongitude()));
            GeoPoint P6 = new GeoPoint(calculaX(-90, meters(point1, P2, 2.5), P3.getLatitude()), calculaY(-90, meters(point1, P2, 2.5), P3.getLongitude()));

            GeoPoint P7 = new GeoPoint(calculaX(90, meters(point1, P2, 2.5), P4.getLatitude()), calculaY(90, meters(point1, P2, 2.5), P4.getLongitude()));
            GeoPoint P8 = new GeoPoint(calculaX(-90, meters(point1, P2, 2.5), P4.getLatitude()), calculaY(-90, meters(point1, P2, 2.5), P4.getLongitude()));

            ArrayList<GeoPoint> pontoList = new ArrayList<>();
            pontoList.add(P8);
            pontoList.add(P6);
            pontoList.add(P5);
            pontoList.add(P7);

            return pontoList;


        } else {
            return null;
        }
    }

    /*
    Converte uma distancia em metros para a escala de graus entre os dois pontos.
     */
    public double meters(GeoPoint Poriginal, GeoPoint Pcalculado, double meters) {
        // Scales meters by the ratio of the straight degree distance to the haversine meter
        // distance between the two points. Example: points 0.001 degrees of latitude apart are
        // about 111 m apart, so 5 m becomes 5 * 0.001 / 111 ≈ 0.000045 degrees. If the two points
        // coincide, both the numerator and dist are 0 and the result is NaN.
        double dist = calculaDistancia(Poriginal.getLatitude(), Poriginal.getLongitude(), Pcalculado.getLatitude(), Pcalculado.getLongitude());
        return meters * Math.sqrt(Math.pow(Pcalculado.getLatitude() - Poriginal.getLatitude(), 2) + Math.pow(Pcalculado.getLongitude() - Poriginal.getLongitude(), 2)) / dist;
    }


    /**
     * Calcula a distancia em metros
     *
     * @return Distancia em Metros
     */
    private double calculaDistancia(double lat1, double lon1, double lat2, double lon2) {
        // Haversine distance on a sphere of radius 6371 km, returned in meters; a step of 0.001
        // degrees of latitude gives about 111.2 m.
        int R = 6371; // km

        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c * 1000; // meters
        return d;
    }

    Inside inside;


    /**
     * Extract Transform Load: encarrega de completar a lista de rotas com um conjunto de informações especificas.
     * Procura se existe alguma passadeira ou algum tipo de obstaculo.
     *
     * @throws SQLException
     */

    public void ETL(Context context) throws SQLException {
        // Crossings are tagged before stairs, and a node keeps the first description it gets, so a
        // node within 1 m of both is marked as a crossing. Stairs store their own description,
        // which CorrectRouteOnePoint compares with escada_0 and escada_1.
        List<CrossRoads> crossRoadsList = db.getCRs();
        List<Stairs> stairsList = db.getSTs();
        for (CrossRoads crossRoad : crossRoadsList) {
            for (Point ponto : geoPointList) {
                if (calculaDistancia
                        (ponto.getGeoPoint().getLatitude(),
                                ponto.getGeoPoint().getLongitude(), crossRoad.getLat(), crossRoad.getLon()
                        ) < 1 && ponto.getDescricao() == null) {
                    ponto.setDescricao(context.getString(R.string.CrossRoad));
                }
            }

        }
        for (Stairs stairs : stairsList) {
            for (Point ponto : geoPointList) {
                if (calculaDistancia
                        (ponto.getGeoPoint().getLatitude(),
                                ponto.getGeoPoint().getLongitude(), stairs.getLat(), stairs.getLon()
                        ) < 1 && ponto.getDescricao() == null) {
                    ponto.setDescricao(stairs.getDescricao());
                }
            }

        }

    }


    /**
     * Correção da rota
     * Calcula a distancia entre o local actual e o ponto da rota em questão, para ver se está mais perto ou mais longe
     * Quando o utilizador chega ao ponto, anuncia a próxima instrução e incrementa nodeNode e nextNode para comparar com o proximo
     *
     * @param point
     * @param context
     * @param i
     */

    public void CorrectRouteOnePoint(GeoPoint point, Context context, Intent i, TextToSpeech tts) {

        //Não faz nada se a lista estiver vazia; esta é limpa quando chega ao destino
        if (geoPointList.size() > 0) {
            // Called for each location fix. Each branch compares the new distance with
            // distanceLastNodeLoc, so a fix counts as progress only when the user is closer to the
            // target node than at any earlier counted fix. Any exception, including an index past
            // the end of the list, is announced as a navigation problem and stops navigation.
            try {


                // The first fix after calcPath only records the distance to node 1 as the
                // baseline; this needs at least two nodes.
                if (distanceLastNodeLoc == -1) {

                    distanceNodeLoc = calculaDistancia(point.getLatitude(), point.getLongitude(), geoPointList.get(nodeNode + 1).getGeoPoint().getLatitude(), geoPointList.get(nodeNode + 1).getGeoPoint().getLongitude());
                    distanceLastNodeLoc = distanceNodeLoc;
                    return;


                } else if (nodeNode == 0) {
                    //1º Menor distancia

                    distanceNodeLoc = calculaDistancia(point.getLatitude(), point.getLongitude(), geoPointList.get(nodeNode + 1).getGeoPoint().getLatitude(), geoPointList.get(nodeNode + 1).getGeoPoint().getLongitude());
                    // Getting closer to node 1 confirms the direction. The user is told the route
                    // is right, and the target moves from node 0 to node 1, with the distance just
                    // measured as the baseline.
                    if (distanceNodeLoc < distanceLastNodeLoc) {
                        distanceLastNodeLoc = distanceNodeLoc;
                        //Correct
                        if (!tts.isSpeaking())
                            tts.speak(context.getString(R.string.CorrectRoute), TextToSpeech.QUEUE_FLUSH, null);

                        nodeNode++;
                        nextNode++;

                        IncorrectRouteTimer.SEND = true;

                    } else {
                        if (!tts.isSpeaking())
                            tts.speak(context.getString(R.string.MoveToCR), TextToSpeech.QUEUE_FLUSH, null);

                    }
                    return;
                } else if (nodeNode == geoPointList.size() - 1) {

                        // At the last node, arrival needs both a shorter distance and a fix inside
                        // the node's rectangle. Clearing geoPointList then makes every later call
                        // return at once.
                        distanceNodeLoc = calculaDistancia(point.getLatitude(), point.getLongitude(), geoPointList.get(nodeNode).getGeoPoint().getLatitude(), geoPointList.get(nodeNode).getGeoPoint().getLongitude());
                        if (distanceNodeLoc < distanceLastNodeLoc) {
                            distanceLastNodeLoc = distanceNodeLoc;
                            if (inside.isInsideAngle(geoPointList.get(nodeNode).getPontoRecs(), point))
                            {

                                if(poi != null){
                                    tts.speak("Chegou a " + poi.getDescricao() ,
                                            TextToSpeech.QUEUE_FLUSH,
                                            null);
                                }
                                else
                                 tts.speak("Chegou ao seu Destino" ,
                                         TextToSpeech.QUEUE_FLUSH,
                                         null);

                                geoPointList.clear();
                            }
                            else{
                                    IncorrectRouteTimer.SEND = true;
                            }
                        } else {
                            // Moving away starts the service in i, but only while nothing is being
                            // spoken.
                            if (!tts.isSpeaking())
                                context.startService(i);
                        }
                        return;

                } else  {
                    // Middle node: when the user is closer and inside its rectangle, the
                    // instruction for the leg that starts here is spoken, queued after any speech
                    // in progress.
                    distanceNodeLoc = calculaDistancia(point.getLatitude(), point.getLongitude(), geoPointList.get(nodeNode).getGeoPoint().getLatitude(), geoPointList.get(nodeNode).getGeoPoint().getLongitude());
                    if (distanceNodeLoc < distanceLastNodeLoc) {
                        distanceLastNodeLoc = distanceNodeLoc;
                        if (inside.isInsideAngle(geoPointList.get(nodeNode).getPontoRecs(), point)) {
                            if (nextNode <= geoPointList.size() - 1) {
                                // A crossing is skipped only when a point follows it
                                if (nextNode < geoPointList.size() - 1 && geoPointList.get(nextNode).getDescricao() != null && geoPointList.get(nextNode).getDescricao().equals
                                        (context.getString(R.string.CrossRoad))) {
                                    tts.speak(context.getString(R.string.Turn) + geoPointList.get(nodeNode).getTurn() + context.getString(R.string.CrossCR), TextToSpeech.QUEUE_ADD, null);
                                    // The crossing node itself is skipped, so the next target is
                                    // the node after the crossing.
                                    nodeNode = nodeNode + 2;
                                    nextNode = nextNode + 2;

                                } else if (geoPointList.get(nodeNode).getDescricao() != null && geoPointList.get(nextNode).getDescricao() != null && geoPointList.get(nodeNode).getDescricao().equals("escada_0") && geoPointList.get(nextNode).getDescricao().equals("escada_1")) {
                                    tts.speak(context.getString(R.string.Turn) + geoPointList.get(nodeNode).getTurn() + context.getString(R.string.UpStairs), TextToSpeech.QUEUE_ADD, null);
                                    nodeNode++;
                                    nextNode++;
                                } else if (geoPointList.get(nodeNode).getDescricao() != null && geoPointList.get(nextNode).getDescricao() != null && geoPointList.get(nextNode).getDescricao().equals("escada_0") && geoPointList.get(nodeNode).getDescricao().equals("escada_1")) {
                                    tts.speak(context.getString(R.string.Turn) + geoPointList.get(nodeNode).getTurn() + context.getString(R.string.DownStairs), TextToSpeech.QUEUE_ADD, null);
                                    nodeNode++;
                                    nextNode++;
                                } else {
                                    // Converte a distancia em passos de 0.65 m
                                    tts.speak(context.getString(R.string.Turn) + geoPointList.get(nodeNode).getTurn() + context.getString(R.string.MoveSteps) + (int) (Math.round(geoPointList.get(nodeNode).getDistancia()) / 0.65) + context.getString(R.string.Steps), TextToSpeech.QUEUE_ADD, null);
                                    nodeNode++;
                                    nextNode++;

                                }
                            }


                        } else {
                            // Closer but outside the rectangle counts as off course, and the
                            // target node is kept.
                            IncorrectRouteTimer.SEND = true;
                            return;

                        }
                    } else {
                        if (!tts.isSpeaking())
                            context.startService(i);
                        return;
                    }

                }
                // After advancing, the baseline is reset to the distance to the new target, so the
                // next fix is compared against it rather than against the old node.
                distanceNodeLoc = calculaDistancia(point.getLatitude(), point.getLongitude(), geoPointList.get(nodeNode).getGeoPoint().getLatitude(), geoPointList.get(nodeNode).getGeoPoint().getLongitude());

               distanceLastNodeLoc = distanceNodeLoc;


            } catch (Exception e) {
                tts.speak(context.getString(R.string.NavProblem), TextToSpeech.QUEUE_FLUSH, null);
                bengala.naviStart = false;
            }
        }

    }

    public void centerBengala(double metros, Location loc, Context context, TextToSpeech tts) {
        // Reads out every category 2 POI closer than metros to loc. The heading and each name are
        // queued one after another, while the empty case flushes anything already queued.
        List<POI> poiConhecer = null;
        try {

            poiConhecer = App.Companion.getInstance().getDatabase().getPoiWithCategory(2);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        ArrayList<POI> poiListComparada = new ArrayList<>(0);
        for (POI poiInsede : poiConhecer) {
            if (calculaDistancia(loc.getLatitude(), loc.getLongitude(), poiInsede.getLat(), poiInsede.getLon()) < metros) {
                poiListComparada.add(poiInsede);
            }
        }

        if (poiListComparada.size() != 0) {
            tts.speak(context.getString(R.string.Surroundings), TextToSpeech.QUEUE_ADD, null);
            for (POI poiOuvir : poiListComparada) {
                tts.speak(poiOuvir.getDescricao() + ", ", TextToSpeech.QUEUE_ADD, null);
            }
        } else {
            tts.speak(context.getString(R.string.NoneSurroundings), TextToSpeech.QUEUE_FLUSH, null);
        }

    }

    public int angleHour(double azimuth) {

        // Splits the clockwise turn into 30-degree sectors centred on clock hours: 90 gives 3, 100
        // gives 3 and 270 gives 9. Anything at most 15, above 345 or outside 0 to 360 gives 12,
        // including the 360 that a straight leg produces.
        if (azimuth > 15 && azimuth <= 45) {
            return 1;
        } else if (azimuth > 45 && azimuth <= 75) {
            return 2;

        } else if (azimuth > 75 && azimuth <= 105) {
            return 3;

        } else if (azimuth > 105 && azimuth <= 135) {
            return 4;

        } else if (azimuth > 135 && azimuth <= 165) {
            return 5;

        } else if (azimuth > 165 && azimuth <= 195) {
            return 6;

        } else if (azimuth > 195 && azimuth <= 225) {
            return 7;

        } else if (azimuth > 225 && azimuth <= 255) {
            return 8;

        } else if (azimuth > 255 && azimuth <= 285) {
            return 9;

        } else if (azimuth > 285 && azimuth <= 315) {
            return 10;

        } else if (azimuth > 315 && azimuth <= 345) {
            return 11;
        } else {
            return 12;
        }
    }

    public double calcDirection(double azimuth, double newAzimuth) {

        // Clockwise change from azimuth to newAzimuth, in (0, 360]: from 10 to 20 gives 10, from
        // 25 to 0 gives 335, from 350 to 20 gives 30, and equal bearings give 360.
        if (azimuth < newAzimuth) {
            // 10 com 20
            return newAzimuth - azimuth;

        } else {
            //25 com 0
            return newAzimuth - azimuth + 360;

        }

    }


    public void restart() {
        // With an empty list, CorrectRouteOnePoint ignores location fixes until calcPath builds a
        // new route.
        geoPointList.clear();
    }


}
