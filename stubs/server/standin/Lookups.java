package standin;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The weather, insurance-quote and web-package services of the stand-in, each from its data file:
 * stubs/data/weather.json, insurance.json and webmodules.json (with each module's files in
 * webmodules/<module>/).
 */
final class Lookups {

    private Lookups() {
    }

    static void register() {
        // The forecast of the city asked for, its first day being the day before the request.
        StandIn.route("api.weather.example", "/weather.ashx", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                JSONArray days = new JSONObject(StandIn.data("weather.json")).optJSONArray(String.valueOf(request.param("city")));
                JSONArray forecast = new JSONArray();
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DATE, -1);
                for (int i = 0; days != null && i < days.length(); i++) {
                    JSONObject weather = new JSONObject(days.getJSONObject(i).toString());
                    weather.put("City", request.param("city"));
                    weather.put("Day", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
                    forecast.put(weather);
                    day.add(Calendar.DATE, 1);
                }
                return StandIn.json(forecast);
            }
        });
        // Quotes: each offer's price from the car's price, depreciated by its age, by the rule.
        StandIn.route("insurance-gateway.example", "/gateway", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                JSONObject rule = new JSONObject(StandIn.data("insurance.json"));
                double price;
                int year;
                try {
                    price = Double.parseDouble(request.param("price"));
                    year = Integer.parseInt(request.param("year"));
                } catch (RuntimeException bad) {
                    return StandIn.json(new JSONObject().put("result", false).put("message", "price and year are needed"));
                }
                int age = Math.max(0, Calendar.getInstance().get(Calendar.YEAR) - year);
                double value = price * Math.max(rule.getDouble("floor"), 1 - rule.getDouble("yearly") * age);
                JSONArray offers = rule.getJSONArray("offers");
                JSONArray data = new JSONArray();
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    long market = Math.round(offer.getDouble("base") + offer.getDouble("rate") * value);
                    data.put(new JSONObject().put("type", offer.getString("type")).put("scope", offer.getString("scope"))
                            .put("marketPrice", market).put("actualPrice", Math.round(market * rule.getDouble("discount"))));
                }
                StandIn.record("insurance", request.param("price") + " " + request.param("year"));
                return StandIn.json(new JSONObject().put("result", true).put("data", data));
            }
        });
        // Web packages: the modules newer than the versions posted, each zipped with its MD5.
        StandIn.route("webupdate.service.example", "/Gateway", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                JSONObject posted = new JSONObject(request.bodyText());
                JSONObject latest = new JSONObject(StandIn.data("webmodules.json"));
                JSONArray asked = posted.getJSONArray("data");
                JSONArray newer = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    String module = asked.getJSONObject(i).getString("module");
                    JSONObject known = latest.optJSONObject(module);
                    if (known != null && known.getInt("version") > asked.getJSONObject(i).getInt("version")) {
                        newer.put(new JSONObject().put("module", module).put("version", known.getInt("version"))
                                .put("url", "http://webupdate.service.example/module/" + module + ".zip")
                                .put("md5", known.optString("md5", StandIn.md5(Zips.zip("webmodules/" + module)))));
                    }
                }
                return StandIn.json(new JSONObject().put("result", true).put("data", newer));
            }
        });
        StandIn.route("webupdate.service.example", "/module/", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                String module = request.path.substring("/module/".length()).replace(".zip", "");
                return StandIn.dataFile("webmodules/" + module).isDirectory()
                        ? new StandIn.Response(200, "application/zip", Zips.zip("webmodules/" + module))
                        : StandIn.text(404, "no such module");
            }
        });
    }
}
