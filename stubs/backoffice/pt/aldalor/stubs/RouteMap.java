package pt.aldalor.stubs;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in: the route map archive that the data server hands out, a GraphHopper graph
 * for walking ("foot") imported from the small map data file route-map.osm with GraphHopper's own
 * OSM importer, zipped as the app unpacks it.
 */
class RouteMap {

    private static byte[] archive;

    static synchronized byte[] archive(File root) throws IOException {
        if (archive == null) {
            File graph = Files.createTempDirectory("route-map").toFile();
            GraphHopper hopper = new GraphHopperOSM().setOSMFile(new File(root, "route-map.osm").getPath());
            hopper.setGraphHopperLocation(graph.getPath());
            hopper.setEncodingManager(EncodingManager.create("foot"));
            hopper.importOrLoad();
            hopper.close();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (File file : graph.listFiles()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                    file.delete();
                }
            }
            graph.delete();
            archive = bytes.toByteArray();
        }
        return archive;
    }
}
