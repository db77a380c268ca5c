// Stand-in for the reverse geocoder SendAddrTask asks: answers the nearest place of a small place list to the
// requested "lat,lng", in the JSON the plugin parses; a non-zero status when the request has no key or no valid
// location, or no place lies within 50 km.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GeocoderHandler implements HttpHandler {

    /** The path of the geocoder's address. */
    public static final String PATH = "/geocoder/v2/";

    private static final double MAX_KM = 50;

    /** lat, lng, country, province, city, district, street, street_number */
    private static final String[][] PLACES = {
            {"31.8206", "117.2272", "中国", "安徽省", "合肥市", "蜀山区", "望江西路", "666号"},
            {"39.9087", "116.3975", "中国", "北京市", "北京市", "东城区", "东长安街", "1号"},
            {"31.2304", "121.4737", "中国", "上海市", "上海市", "黄浦区", "人民大道", "200号"},
            {"23.1291", "113.2644", "中国", "广东省", "广州市", "越秀区", "府前路", "1号"},
    };

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject answer = new JsonObject();
        String[] place = null;
        String ak = query.get("ak");
        if (ak == null || ak.isEmpty()) {
            answer.addProperty("status", 101);
            answer.addProperty("message", "ak missing");
        } else {
            try {
                String[] latLng = query.get("location").split(",");
                place = nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                answer.addProperty("status", place == null ? 2 : 0);
                if (place == null) {
                    answer.addProperty("message", "no place within " + MAX_KM + " km");
                }
            } catch (RuntimeException e) {
                answer.addProperty("status", 1);
                answer.addProperty("message", "location must be lat,lng");
            }
        }
        if (place != null) {
            JsonObject comp = new JsonObject();
            String[] keys = {"country", "province", "city", "district", "street", "street_number"};
            for (int i = 0; i < keys.length; i++) {
                comp.addProperty(keys[i], place[i + 2]);
            }
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", place[3] + place[4] + place[5] + place[6] + place[7]);
            result.add("addressComponent", comp);
            answer.add("result", result);
        }
        UpdateServer.send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The place nearest to lat, lng, or null when none is within MAX_KM. */
    private static String[] nearest(double lat, double lng) {
        String[] best = null;
        double bestKm = MAX_KM;
        for (String[] p : PLACES) {
            double pLat = Double.parseDouble(p[0]);
            double dx = Math.toRadians(Double.parseDouble(p[1]) - lng) * Math.cos(Math.toRadians((pLat + lat) / 2));
            double km = 6371 * Math.hypot(dx, Math.toRadians(pLat - lat));
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }
}
