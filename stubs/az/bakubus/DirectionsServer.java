package az.bakubus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the BakuBus directions service (https://bakubus.az/ajax/getDirections), which can't
 * be reached from here. An HTTPS server on 127.0.0.1:443 that the test JVM finds as bakubus.az
 * through the hosts file and key store beside this file. It plans on a few made-up bus lines: for
 * each line with a stop within walking reach of both places, one WALK-BUS-WALK itinerary in the
 * OpenTripPlanner form the app reads; when no line serves both, an error.
 */
public class DirectionsServer {
    static final double WALK_REACH = 500; // metres
    static final double WALK_SPEED = 1.3; // metres a second
    static final double BUS_SPEED = 6; // metres a second, stops included

    // Made-up lines: the route, then its stops in order as name:lat:lon
    static final String[][] LINES = {
            {"1", "Bayıl:40.3700:49.8200", "Sahil:40.3720:49.8400", "Fəvvarələr:40.3740:49.8600",
                    "Ağ şəhər:40.3760:49.8800", "Xətai:40.3780:49.9000"},
            {"2", "Sahil:40.3720:49.8400", "28 May:40.3850:49.8500", "Nərimanov:40.4000:49.8650",
                    "Gənclik:40.4100:49.8750", "Əhmədli:40.4150:49.9000"},
            {"3", "Bayıl:40.3700:49.8200", "Sahil:40.3720:49.8400", "Yasamal:40.3950:49.8300",
                    "Nərimanov:40.4000:49.8650", "Xətai:40.3780:49.9000"},
    };

    private static HttpsServer server;

    /** Starts the service, once for the whole JVM, with the key store that the JVM trusts. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream store = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        keys.load(store, password);
        store.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/ajax/getDirections", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // fromPlace=LAT,LNG&toPlace=LAT,LNG
                String[] query = exchange.getRequestURI().getQuery().split("[&=,]");
                byte[] body;
                try {
                    body = plan(Double.parseDouble(query[1]), Double.parseDouble(query[2]),
                            Double.parseDouble(query[4]), Double.parseDouble(query[5])).getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    static String plan(double latFrom, double lonFrom, double latTo, double lonTo) throws JSONException {
        JSONObject origin = place("Origin", latFrom, lonFrom);
        JSONObject destination = place("Destination", latTo, lonTo);
        JSONArray itineraries = new JSONArray();
        for (String[] line : LINES) {
            int board = nearest(line, origin);
            int alight = nearest(line, destination);
            JSONObject boardStop = stop(line[board]);
            JSONObject alightStop = stop(line[alight]);
            double walkIn = distance(origin, boardStop);
            double walkOut = distance(alightStop, destination);
            if (board == alight || walkIn > WALK_REACH || walkOut > WALK_REACH)
                continue;
            double ride = 0;
            for (int i = Math.min(board, alight); i < Math.max(board, alight); i++)
                ride += distance(stop(line[i]), stop(line[i + 1]));
            JSONArray legs = new JSONArray()
                    .put(leg("WALK", "", origin, boardStop, walkIn / WALK_SPEED))
                    .put(leg("BUS", line[0], boardStop, alightStop, ride / BUS_SPEED))
                    .put(leg("WALK", "", alightStop, destination, walkOut / WALK_SPEED));
            int duration = 0;
            for (int i = 0; i < legs.length(); i++)
                duration += legs.getJSONObject(i).getInt("duration");
            itineraries.put(new JSONObject().put("duration", duration).put("transfers", 0).put("legs", legs));
        }
        if (itineraries.length() == 0)
            return new JSONObject().put("error", new JSONObject().put("id", 404)
                    .put("msg", "No bus line has stops within " + (int) WALK_REACH + " m of both places")).toString();
        return new JSONObject().put("plan", new JSONObject().put("from", origin).put("to", destination)
                .put("itineraries", itineraries)).toString();
    }

    private static int nearest(String[] line, JSONObject place) throws JSONException {
        int nearest = 1;
        for (int i = 2; i < line.length; i++)
            if (distance(place, stop(line[i])) < distance(place, stop(line[nearest])))
                nearest = i;
        return nearest;
    }

    private static JSONObject stop(String stop) throws JSONException {
        String[] parts = stop.split(":");
        return place(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
    }

    private static JSONObject place(String name, double lat, double lon) throws JSONException {
        return new JSONObject().put("name", name).put("lat", lat).put("lon", lon);
    }

    private static JSONObject leg(String mode, String route, JSONObject from, JSONObject to, double seconds)
            throws JSONException {
        return new JSONObject().put("mode", mode).put("route", route).put("from", from).put("to", to)
                .put("duration", Math.round(seconds));
    }

    // Metres, on a flat map: good enough across one city
    private static double distance(JSONObject a, JSONObject b) throws JSONException {
        double north = (a.getDouble("lat") - b.getDouble("lat")) * 111195;
        double east = (a.getDouble("lon") - b.getDouble("lon")) * 111195 * Math.cos(Math.toRadians(a.getDouble("lat")));
        return Math.sqrt(north * north + east * east);
    }
}
