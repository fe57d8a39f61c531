package standin;

import org.json.JSONObject;

/** The city lookup of the stand-in: the nearest city of stubs/data/cities.txt within MAX_KM. */
final class Cities {

    static final double MAX_KM = 100;

    private Cities() {
    }

    static JSONObject locate(String lat, String lng) throws Exception {
        JSONObject answer = new JSONObject();
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(lat);
            longitude = Double.parseDouble(lng);
        } catch (RuntimeException bad) {
            return answer.put("result", false).put("message", "lat and lng must be numbers");
        }
        String[] nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (String line : StandIn.data("cities.txt").split("\n")) {
            String[] city = line.trim().split(",");
            if (city.length != 5) {
                continue;
            }
            double km = distanceKm(latitude, longitude, Double.parseDouble(city[3]), Double.parseDouble(city[4]));
            if (km < nearestKm) {
                nearestKm = km;
                nearest = city;
            }
        }
        if (nearest == null || nearestKm > MAX_KM) {
            return answer.put("result", false).put("message", "no city near this point");
        }
        JSONObject data = new JSONObject();
        data.put("cityName", nearest[0]);
        data.put("cityCode", nearest[1]);
        data.put("province", nearest[2]);
        return answer.put("result", true).put("data", data);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
