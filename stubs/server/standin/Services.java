package standin;

import org.json.JSONObject;

/**
 * The services of the stand-in server, each doing the work of the server it stands for, from the
 * data files in stubs/data.
 */
final class Services {

    private Services() {
    }

    static void register() {
        // The vendor's configuration server: the stored configuration of this app.
        StandIn.route("config.appvendor.example", "/api/open/config/check.htm", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                JSONObject answer = new JSONObject();
                answer.put("result", true);
                answer.put("data", new JSONObject(StandIn.data("config.json")));
                return StandIn.json(answer);
            }
        });
        // The city lookup: the city of the table nearest to the point, if one is near enough.
        StandIn.route("api.locate.example", "/ip.ashx", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                return StandIn.json(Cities.locate(request.param("lat"), request.param("lng")));
            }
        });
    }
}
